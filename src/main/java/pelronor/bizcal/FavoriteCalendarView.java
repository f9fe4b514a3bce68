/*
 * Draws one calendar or task list as a coloured tile with its name centred in white, and lets the
 * user change which lists are shown. init copies the list's selected state, colour and name, and
 * it must run before the first draw because onDraw reads that text. A tap flips this list alone. A
 * long tap makes it the only selected list, or reselects all lists. Both kinds of tap store the
 * new state through Settings, update the widgets and refresh the hosting screen, which is found by
 * its class name.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class FavoriteCalendarView extends View {
	private Paint paint = new Paint();
	private Paint paintText = new Paint();
	private boolean selected;
	private int original_color;
	private final int COLOR_ALPHA = 175;
	private float space_top;
	private float space_left;
	private String text;
	private Activity parentActivity;
	private DisplayList calendar;
	/**
	 * Text scale relative to a standard text size of 21. A standard size of 21 gives 1, so the
	 * name is drawn at 16; a standard size of 42 gives 2 and a name size of 32.
	 */
	private float faktor;
	private Settings settings;
	private Context context;
	

	public FavoriteCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		settings = Settings.getInstance(context);
		faktor = settings.getStandardTextSize()/21f;
	}

	public FavoriteCalendarView(Context context) {
		super(context);
		this.context = context;
		settings = Settings.getInstance(context);
		faktor = settings.getStandardTextSize()/21f;
	}

	public void init(DisplayList calendar, Activity parentActivity, boolean disableClickListener) {
		this.calendar = calendar;
		this.parentActivity = parentActivity;
		selected = calendar.isSelected();
		original_color = calendar.getColor();
		text = calendar.getName();

		// A selected list is painted in its full colour. An unselected one keeps the same RGB but
		// gets alpha 175 of 255, so it looks faded.
		int color = selected ? original_color : Color.argb(COLOR_ALPHA, Color.red(original_color),
				Color.green(original_color), Color.blue(original_color));
		paint.setColor(color);
		paintText.setColor(Color.WHITE);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setAntiAlias(true);
		paintText.setTypeface(null);
		paintText.setTextSize(16*faktor);
		space_left = 0;
		space_top = 0;

		// With the flag set, the tile only displays; neither a tap nor a long tap does anything.
		if (!disableClickListener){
			this.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					toggleCalendar();	
				}
			});
			this.setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					showSelectedCalendarOnly();
					return true;
				}
			});
		}
	}

	/**
	 * Keeps the local flag and the list's own flag in step and saves the state in Settings.
	 * Calendars are saved through CalendarEntries as well. invalidate then redraws the tile with
	 * the new colour and underline.
	 */
	private void toggleCalendar() {
		selected = !selected;
		int color = selected ? original_color : Color.argb(COLOR_ALPHA, Color.red(original_color),
				Color.green(original_color), Color.blue(original_color));
		paint.setColor(color);
		calendar.setSelected(selected);
		settings.saveSelectedState(calendar);
		if (calendar instanceof CalendarClass)
			CalendarEntries.saveSelectedStateSQL((CalendarClass) calendar, context);
		refreshParentActivity(false);
		MenuActions.updateWidgets(context, 0, "toggleCalendar");
		invalidate();	
	}

	/**
	 * The host's refresh is chosen by its simple class name. Only a long tap also rebuilds the
	 * favourite bar, because a long tap can change every tile, not just this one. Any exception is
	 * swallowed, and by then the new state is already saved.
	 */
	private void refreshParentActivity(boolean isLongClick) {
		try{
			if (parentActivity.getClass().getSimpleName().equals("MonthActivity")){
				((MonthActivity) parentActivity).refreshData();
				if (isLongClick)
					((MonthActivity) parentActivity).refreshFavoriteBar();
			}
			else if (parentActivity.getClass().getSimpleName().equals("WeekActivity")){
				((WeekActivity) parentActivity).refreshData();
				if (isLongClick)
					((WeekActivity) parentActivity).refreshFavoriteBar();
			}
			else if (parentActivity.getClass().getSimpleName().equals("FavoriteBarSetupActivity")){
				((FavoriteBarSetupActivity) parentActivity).updatePreview();
			}
		}
		catch (Exception e){
		}
		
	}

	/**
	 * Builds the full list of calendars and, when task support is on, adds the favourite task
	 * lists. It then applies the solo rule to all of them and saves each state.
	 */
	private void showSelectedCalendarOnly() {
		ArrayList<DisplayList> calendarList = new ArrayList<DisplayList>();
		ArrayList<CalendarClass> calListClass = (ArrayList<CalendarClass>) CalendarEntries.loadCalendar(context, false, true, false);
		for (CalendarClass cal : calListClass){
			calendarList.add(cal);
		}
		if (Settings.getInstance(context).getTasksSupportEnabled()){
			ArrayList<TaskListClass> taskLists = (ArrayList<TaskListClass>) CalendarEntries.getAllFavoriteTasklists(context);
			for (TaskListClass list : taskLists){
				calendarList.add(list);
			}
		}
		// all lists are shown again only if this one is the only selected one
		boolean allCalendarsVisible = calendar.isSelected();
		// Example with lists A, B and C. If only A is selected, a long tap on A finds no other
		// selected list, so all three become selected. If A and B are selected, B stops that, and
		// only A stays selected. An unselected A is always made the only selected list.
		if (calendar.isSelected()){
			for (DisplayList cal : calendarList){
				if (cal.isSelected() && !cal.getID().equals(calendar.getID())){
					allCalendarsVisible = false;
					break;
				}
			}
		}
		if (!allCalendarsVisible){
			for (DisplayList cal : calendarList){
				cal.setSelected(cal.getID().equals(calendar.getID()));
				settings.saveSelectedState(cal);
			}
			
		}
		else{
			for (DisplayList cal : calendarList){
				cal.setSelected(true);
				settings.saveSelectedState(cal);
			}
		}
		CalendarEntries.checkSyncEvents(context, true, true, false);
		MenuActions.updateWidgets(context, 0, "toggleCalendar");
		refreshParentActivity(true);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The layout is measured once, on the first draw, while both offsets are still 0. init
		// resets them, so the next draw measures again. The name is cut to fit the width minus a
		// margin of 8*faktor, and the cut text is kept.
		if (space_top == 0 && space_left == 0){
			Rect textBounds = new Rect();
			int end_index = paintText.breakText(text, true, getWidth() - Math.round(8*faktor), null);
			if (end_index < text.length()){
				text = text.substring(0, end_index);
			}
			paintText.getTextBounds(text, 0, text.length(), textBounds);
			// space_top is the text baseline: the text box is centred, then its height is added
			// back. Example: a 100x40 tile with 60x12 text gives space_left 20 and space_top 14+12
			// = 26.
			space_top = ((getHeight() - textBounds.height())/2.0f) + textBounds.height();
			space_left = (getWidth() - textBounds.width())/2.0f;
		}
		canvas.drawRect(new RectF(0,0, getWidth(), getHeight()), paint);
		if (selected)
			paintText.setUnderlineText(true);
		else
			paintText.setUnderlineText(false);
		canvas.drawText(text, space_left, space_top, paintText);
	}
}
