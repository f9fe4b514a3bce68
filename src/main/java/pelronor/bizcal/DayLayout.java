/*
 * Wraps the inflated day layout and sets up its entry list in single-day, non-search mode with an
 * empty filter, showing the empty text when there are no entries. setNewDayStartTime runs init
 * again for another day.
 */
package pelronor.bizcal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DayLayout extends LinearLayout {
	private DayEntriesListView listView;
	private DayActivity parentActivity;

	public DayLayout(long time, DayActivity parentActivity) {
		super(parentActivity.getApplicationContext());
		this.parentActivity = parentActivity;

        LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);       
        View view = inflater.inflate(R.layout.day_layout, null, true);
        addView(view);
        
    	listView = (DayEntriesListView)view.findViewById(R.id.dayEntriesListView);
		listView.init(time, true, parentActivity, false, "");
    	listView.setEmptyView(((TextView) view.findViewById(android.R.id.empty)));

	}

	public DayEntriesListView getListView() {
		return listView;
	}
	
	public void setNewDayStartTime(long time){
		// init builds a new adapter and reloads that day each time it is called.
		listView.init(time, true, parentActivity, false, "");
		((DayEntriesListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
}
