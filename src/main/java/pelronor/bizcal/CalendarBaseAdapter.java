package pelronor.bizcal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Check list of all calendars, each row a colour bar and a check box with the calendar name. The
 * checked state is kept here, so the cached CalendarClass objects stay untouched.
 */
public class CalendarBaseAdapter extends BaseAdapter {

	private Context context;
	private ArrayList calendarList;
	private boolean[] checked;

	/**
	 * @param allChecked whether every calendar starts checked
	 */
	public CalendarBaseAdapter(Context context, boolean allChecked) {
		this.context = context;
		calendarList = CalendarEntries.loadCalendar(context, false, false, false);
		checked = new boolean[calendarList.size()];
		java.util.Arrays.fill(checked, allChecked);
	}

	/**
	 * @return the checked CalendarClass objects, in list order
	 */
	public ArrayList getSelectedCalendars() {
		ArrayList selected = new ArrayList();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) selected.add(calendarList.get(i));
		}
		return selected;
	}

	@Override
	public int getCount() {
		return calendarList.size();
	}

	@Override
	public Object getItem(int position) {
		return calendarList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CalendarClass calendar = (CalendarClass) calendarList.get(position);
		float density = context.getResources().getDisplayMetrics().density;

		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		View colorView = new View(context);
		colorView.setBackgroundColor(calendar.getColor());
		row.addView(colorView, new LinearLayout.LayoutParams(Math.round(6 * density), Math.round(40 * density)));

		CheckBox checkBox = new CheckBox(context);
		checkBox.setId(R.id.calSelectedCheckbox);
		checkBox.setText(calendar.getName());
		checkBox.setChecked(checked[position]);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checked[position] = isChecked;
			}
		});
		row.addView(checkBox);
		return row;
	}
}
