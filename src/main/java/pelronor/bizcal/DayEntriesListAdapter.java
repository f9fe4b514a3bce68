/*
 * Adapts calendar and task entries to a list, either for a single day or as an agenda covering
 * many days that grows in seven-day steps. In agenda mode, initMoreDays starts a
 * ProgressiveLoader, and loadMore starts further ones when a placeholder row at the top or bottom
 * comes into view. Each loader hands its results back through addEntries, which keeps two parallel
 * lists: the entries, and the start of the day each entry is shown under. A placeholder row sits
 * at each end until that end reaches the search-range bound. Multi-selection stores string tags
 * built from an event id, its begin time and a C or T type letter, so a selection can be matched
 * again after entries reload.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.biztasks.plugin.ContentProviderUtil;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.widget.PriorityCheckBox;

/**
 * A list adapter with three row types: calendar entry, task entry and empty loader placeholder.
 */
public class DayEntriesListAdapter extends BaseAdapter {
	
	/**
	 * Supplies the font percentages, description modes, theme id and search range read while
	 * building rows.
	 */
	private Settings settings;
	
	/**
	 * Number of days each loadMore call adds at the top or bottom of the agenda.
	 */
	private final int daysToLoadProgressive = 7;
	
	//UI components
	private Activity parentActivity;
	/**
	 * The list this adapter feeds; used to read and restore the selected position and to reach its
	 * hosting activity.
	 */
	private DayEntriesListView parent;
	private boolean searchMode;
	/**
	 * Caches the child views of one inflated row so a recycled row needs no fresh findViewById
	 * calls.
	 */
	private static class ViewHolder {
        public TextView entryTitle;
        public TextView entryDescription;
        public TextView entryLocation;
        public TextView entryTime;
        public TextView dateTextView;
        public TextView weekdayTextView;
        public View dateLayout;
        public View dateLayoutHeader;
        public View listItemContentLayout;
        public View entryColor;
        public View marginTopView;
        public View marginBottomView;
        public View marginBottomViewSmall;
        public CheckBox taskStatus;
        public LinearLayout colorAndCheckBoxLayout;
        public ImageView bellImageView;
        public CheckBox selectionCheckBox;
        /**
         * 0 for the calendar layout and 1 for the task layout; a recycled row is reused only when
         * this matches the entry's type. The task-only fields stay null in calendar rows.
         */
        public int viewType;
    }
	/**
	 * Theme background colour, resolved once in the constructor; it stays 0 if the attribute does
	 * not resolve.
	 */
	private int color_background;
	
	/**
	 * The load in progress; addEntries resets it to null when results arrive.
	 */
	ProgressiveLoader loader;
	
	//Date and time
	private int actualDayOfYear;
	/**
	 * Together with actualDayOfYear, a snapshot of today taken in initMoreDays and used to mark
	 * today's header and rows.
	 */
	private int actualYear;
	/**
	 * One shared calendar reused by getView, so rows don't each allocate one; it is only safe to
	 * use from the UI thread.
	 */
	private Calendar tmpCal = Calendar.getInstance();
	private String entryTimeStr;
	private long start_time;
	private long end_time;
	private long min_start_time;
	private long max_end_time;
	/**
	 * When true, the adapter shows one day's list with no placeholder rows and no date headers.
	 */
	private boolean onlyOneDay;
	/**
	 * The finished flags turn true once the loaded range reaches max_end_time (down) or
	 * min_start_time (up); each one removes its placeholder row.
	 */
	private boolean finishedLoadingDown;
	private boolean finishedLoadingUp;
	
	//Entries
	private ArrayList entries = new ArrayList();
	/**
	 * Parallel to entries: the element at each index is the start of the day under which the entry
	 * at that index is shown. Both lists must stay the same length.
	 */
	private ArrayList daysForEntries = new ArrayList();
	
	//Multi Selection mode
	private boolean multiSelectMode = false;
	/**
	 * Tags in the form eventId-begin followed by C or T, e.g. "7-5000C" for a calendar entry with
	 * id 7 that begins at 5000.
	 */
	private ArrayList checkedItemTags;
	
	//Filter
	private String filterText = "";
	
	/**
	 * List position restored after addEntries; -1 means no shift was computed.
	 */
	private int selection;
	private boolean scrollToToday = false;
	/**
	 * Set when a loader starts and cleared in addEntries; while it is set, loadMore does nothing,
	 * so at most one progressive load runs.
	 */
	private boolean loading;
	/**
	 * Request recorded by markRangeAfterReload and carried out by the next addEntries call, once
	 * the requested days have been loaded.
	 */
	private boolean markRangeAfterReload = false;
	private long mark_start_time = 0;
	private int mark_days = 0;
	/**
	 * Title and description text sizes taken from the first row inflated, before any scaling, so
	 * that percentage settings always scale from the layout default.
	 */
	private float default_text_size = 0;
	private float default_text_size_small = 0;
	
	/**
	 * Resolves the theme's background colour up front so getView can repaint recycled rows without
	 * another theme lookup.
	 */
	public DayEntriesListAdapter(DayEntriesListView parent, boolean searchMode, Activity parentActivity) {
		this.parentActivity = parentActivity;
		this.parent = parent;
		this.searchMode = searchMode;
		settings = Settings.getInstance(parentActivity);
		checkedItemTags = new ArrayList();
		
		Resources.Theme theme = parentActivity.getTheme();
        TypedValue typedvalueattr = new TypedValue();
        // The final true resolves references, so an attribute that points at a colour resource
        // yields the colour itself.
        if (theme.resolveAttribute(R.attr.color_background, typedvalueattr, true))
        	color_background = typedvalueattr.data;
	}

	/**
	 * Single-day mode: keeps the given list itself rather than a copy and leaves daysForEntries
	 * alone, since getView dates every row with start_time in this mode. It also clears any
	 * filter.
	 */
	public void initOneDay(ArrayList dayEntries, long start_time, long end_time) {
		entries = dayEntries;
		this.start_time = start_time;
		this.end_time = end_time;
		onlyOneDay = true;
		filterText = "";
		notifyDataSetChanged();
	}
	
	/**
	 * Starts agenda mode around start_time: it sets the outer bounds the list may ever grow to,
	 * sets the first window to load, and starts the first loader.
	 */
	public void initMoreDays(long start_time, int days, int days_pre, boolean scroll_to_today) {
		onlyOneDay = false;
		scrollToToday = scroll_to_today;
		finishedLoadingDown = false;
		finishedLoadingUp = false;
		
		
		// Snapshots today for the "today" marking done in getView.
		Calendar cal = Calendar.getInstance();
		actualDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		actualYear = cal.get(Calendar.YEAR);
		
		//Find absolute start & end time by agenda search range this can be changed later on
		cal.setTimeInMillis(CalendarUtils.getStartOfToday());
		// The bounds are today minus and plus this many months; e.g. a range of 3 gives three
		// months back and three months ahead.
		int range = settings.getAgendaSearchRange();
		cal.add(Calendar.MONTH, -range);
		min_start_time = cal.getTimeInMillis();
		
		cal.add(Calendar.MONTH, range*2);
		max_end_time = cal.getTimeInMillis();
		
		// A start time outside the bounds pushes the matching bound out, so the requested day can
		// always be loaded.
		if (min_start_time > start_time)
			min_start_time = start_time;
		else if (max_end_time < start_time)
			max_end_time = start_time;
		
		//range to load around the start time
		cal.setTimeInMillis(start_time);
		// The first window begins days_pre days before start_time and spans days days; e.g.
		// days_pre 2 and days 10 loads from two days before to eight days after.
		cal.add(Calendar.DAY_OF_YEAR, -days_pre);
		this.start_time = cal.getTimeInMillis();
		
		cal.add(Calendar.DAY_OF_YEAR, days);
		this.end_time = cal.getTimeInMillis();
		
		//extend range so old checked entries are loaded again
		if (checkedItemTags.size() > 0) {
			for (Object o : checkedItemTags) {
				// Strips the type letter and takes the text after the first dash to get the begin
				// time; e.g. "7-5000C" gives "7-5000" and then 5000. The window is then widened to
				// whole days so that checked entries come back after a reload.
				String tag = (String)o;
				if (tag.length() > 0)
					tag = tag.substring(0, tag.length()-1);
				String time = tag.substring(tag.indexOf("-") + 1);
				long bglong = Long.parseLong(time); 
				if (bglong < this.start_time)
					this.start_time = CalendarUtils.getStartOfDay(bglong);
				else if (bglong > this.end_time)
					this.end_time = CalendarUtils.getStartOfNextDay(bglong);
			}
			
		}
		
		//in search mode only start asyncTask when there is a filter text specified 
		if (!searchMode || filterText.length() != 0) {
			// The parent's activity is cast to AppointmentListActivity here, so agenda mode
			// expects to be hosted by that activity.
			loader = new ProgressiveLoader(this.start_time, this.end_time, false, true, this, (AppointmentListActivity)parent.getParentActivity(),
				min_start_time, max_end_time, filterText, parentActivity);
			loading = true;
			loader.execute(this);
		}
		
		notifyDataSetChanged();
	}
	
	public void loadMore(boolean earlier) {
		if (!loading) {
			//in search mode only load more if there is a filter text
			if (!searchMode || filterText.length() != 0) {
				// Each branch first moves the matching bound to the new edge, so the next call
				// goes on from there even before the results arrive.
				Calendar cal = Calendar.getInstance();
				//loadMore earlier
				if (earlier && start_time > min_start_time) {
					cal.setTimeInMillis(start_time);
					cal.add(Calendar.DAY_OF_YEAR, -daysToLoadProgressive);
					if (cal.getTimeInMillis() < min_start_time)
						cal.setTimeInMillis(min_start_time);
					// Loads up to one millisecond before the current start, so the new window
					// never overlaps days already loaded.
					loader = new ProgressiveLoader(cal.getTimeInMillis(), this.start_time-1, earlier, false, this, (AppointmentListActivity)parent.getParentActivity(),
							min_start_time, max_end_time, filterText, parentActivity);
					start_time = cal.getTimeInMillis();
					loading = true;
					loader.execute(this);
					return;
		        } //load later
		        else if (!earlier && end_time < max_end_time){
		        	// Mirrors the earlier branch: it loads from one millisecond past end_time up
		        	// to seven days later, clamped to max_end_time.
		        	cal.setTimeInMillis(end_time);
		        	cal.add(Calendar.DAY_OF_YEAR, daysToLoadProgressive);
		        	if (cal.getTimeInMillis() > max_end_time)
		        		cal.setTimeInMillis(max_end_time);
		        	loader = new ProgressiveLoader(this.end_time+1, cal.getTimeInMillis(), earlier, false, this, (AppointmentListActivity)parent.getParentActivity(),
							min_start_time, max_end_time, filterText, parentActivity);
					end_time = cal.getTimeInMillis();
					loading = true;
					loader.execute(this);
		        }
			}
		}
	}
	
	public void setFilter(String filterText) {
		this.filterText = filterText;
	}

	/**
	 * Callback from a finished loader. It merges the new rows in, updates the finished flags and
	 * the date range shown by the activity, reapplies selection state, and restores the scroll
	 * position. It also clears the loading flag that guards loadMore.
	 */
	public void addEntries(ArrayList newEntries_, ArrayList newDaysForEntries, boolean earlier, long start_time, long end_time, boolean only_current_date) {
		selection = -1;
		this.start_time = Math.min(this.start_time, start_time);
		this.end_time = Math.max(this.end_time, end_time);
		// Reaching a bound sets the matching finished flag, which drops that placeholder row from
		// getCount and getView.
		if (this.start_time <= min_start_time)
			finishedLoadingUp = true;
		if (this.end_time >= max_end_time)
			finishedLoadingDown = true;
		// Rows inserted above would push the visible item down, so the selection moves by the
		// number of rows added plus one; e.g. a selection of 3 with 5 new entries becomes 9.
		if (earlier && newEntries_.size() > 0) {
			if (parent.getSelectedItemPosition() > 0)
				selection = parent.getSelectedItemPosition();
			else
				selection = 0;
			
			//Shift selection to keep selection on same element 
			selection += newEntries_.size()+1;
		}
		else if (!earlier && newEntries_.size() > 0 && only_current_date)
			selection = 1;
		
		// Earlier results go in at the front and later results at the end, and both lists get the
		// same insertion so their indices stay aligned.
		int pos = 0;
		if (!earlier)
			pos = entries.size();
		
		entries.addAll(pos, newEntries_);
		daysForEntries.addAll(pos, newDaysForEntries);

		loader = null;
		// With no entries the loaded window is shown; otherwise the days of the first and last
		// entries are shown.
		if (entries.size() == 0)
			((AppointmentListActivity)parent.getParentActivity()).updateDateRangeTextView(this.start_time, this.end_time);
		else 
			((AppointmentListActivity)parent.getParentActivity()).updateDateRangeTextView((Long)daysForEntries.get(0), (Long)daysForEntries.get(entries.size()-1));
		
		
		// With a filter active, tags for entries the filter excluded are dropped, so the selection
		// count matches what is visible.
		if (filterText.length() > 0 && checkedItemTags.size() > 0)
			updateCheckedItems();
		
		// Adds the index of the first entry dated today or later to selection. If every entry is
		// earlier than today, nothing is added.
		if (scrollToToday) {
			long today = CalendarUtils.getStartOfToday() ;
			int counter = 0;
			for (counter = 0; counter < daysForEntries.size(); counter++) {
				if (((Long)daysForEntries.get(counter)) >= today)
					break;
			}
			//no day from today on found
			if (counter == daysForEntries.size())
				counter = 0;
			if (counter > 0)
				selection += counter;
		}
		// Scrolling to today happens only on the first load after initMoreDays, not on later
		// progressive loads.
		scrollToToday = false;
		
		if (markRangeAfterReload)
			doMarkRangeAfterReload();
		
		notifyDataSetChanged();
		// Runs after notifyDataSetChanged, so the list already holds the new rows when the
		// position is applied.
		parent.setSelectionFromTop(selection, 0);
		loading = false;
	}
	
	/**
	 * Keeps only the tags that match a loaded entry, in entry order, and then updates the count
	 * shown by the activity.
	 */
	private void updateCheckedItems() {
		ArrayList checked = new ArrayList();
		for (Object ae : entries) {
			char type = ae instanceof CalendarEntry ? 'C' : 'T';
			String tag = ((Entry)ae).getEventId()+"-"+((Entry)ae).getBegin()+type;
			if (checkedItemTags.contains(tag))
				checked.add(tag);
		}
		
		//reset
		checkedItemTags = checked;
		
		updateMultiSelectionCounter();	
	}

	/**
	 * Adds one row for each end whose loader placeholder is still shown; e.g. 3 entries with
	 * neither end finished gives 5 rows.
	 */
	public int getCount() {
		if (onlyOneDay)
			return entries.size();
		else if ((finishedLoadingUp && !finishedLoadingDown) || 
			(!finishedLoadingUp && finishedLoadingDown))
			return entries.size() + 1;
		else if (finishedLoadingUp && finishedLoadingDown)
			return entries.size();
		else 
			return entries.size() + 2;
	}

	public Object getItem(int position) {
		return entries.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Returns 0 for calendar, 1 for task and 2 for placeholder, which is why getViewTypeCount
	 * returns 3.
	 */
	@Override
	public int getItemViewType(int position) {
		if (onlyOneDay)
			return (entries.get(position) instanceof CalendarEntry ? 0 : 1);
		//Loader only shows on first or last position
		
		int last_position = 0;
		
		// The bottom placeholder's index is entries.size() plus one when a top placeholder exists;
		// e.g. 3 entries with neither end finished puts the placeholders at 0 and 4.
		if (!finishedLoadingUp)
			last_position = entries.size()+1;
		else 
			last_position = entries.size();
		
		if ((position == 0 && !finishedLoadingUp) || (position == last_position && !finishedLoadingDown))
			return 2;
		
		// The top placeholder takes position 0, so list positions are one ahead of entry indices.
		if (!finishedLoadingUp)
			position--;
		
		//Guard against getView calls for an invalid position
		if (position >= entries.size())
			return 2;
			
		return (entries.get(position) instanceof CalendarEntry ? 0 : 1);
	}
	
	/**
	 * Maps a list position to an entry, skipping the top placeholder, and clamps out-of-range
	 * positions to the first or last entry.
	 */
	public Entry getEntryAt(int position) {
		if (!finishedLoadingUp && !onlyOneDay)
			position--;
		
		if (position < 0)
			position = 0;
		else if (position >= entries.size())
			position = entries.size()-1;
		
		return (Entry)entries.get(position);
	}
	
	/**
	 * Like getEntryAt but returns the row's day, and falls back to the start of today when nothing
	 * is loaded.
	 */
	public long getDaysForEntriesAt(int position) {
		if (daysForEntries.size() == 0)
			return CalendarUtils.getStartOfToday();
		
		if (!finishedLoadingUp && !onlyOneDay)
			position--;
		
		if (position < 0)
			position = 0;
		else if (position >= entries.size())
			position = entries.size()-1;
		
		return ((Long)daysForEntries.get(position)).longValue();
	}

	/**
	 * Builds one row. Placeholder rows get an empty view. Entry rows reuse a matching recycled
	 * view or inflate the right layout, then fill in the date header, time, title, task status,
	 * location, description, margins, colour and selection checkbox.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {	
		View v;	
		
		int last_position = 0;
		
		if (!finishedLoadingUp)
			last_position = entries.size()+1;
		else 
			last_position = entries.size();
		
		// Placeholder rows carry a null tag, so a recycled placeholder is never taken as a
		// ViewHolder and an entry row is inflated in its place.
		if (!onlyOneDay && ((position == 0 && !finishedLoadingUp) || (position == last_position && !finishedLoadingDown))) {
			//Return a dummy view for the loading positions
			v = new View(parentActivity);
			v.setTag(null);
			return v;
		}
		else {
			long date_in_millis;
			// From here on, position is an index into entries and daysForEntries.
			if (!onlyOneDay && !finishedLoadingUp)
				position--;
			
			Entry entry = (Entry)entries.get(position);
			final boolean is_calendar_entry = (entry instanceof CalendarEntry);
			
			//only spawn a new View if it is an other type of view
			ViewHolder holder = null;
	        // Inflates anew when there is nothing to recycle, when the recycled view is a
	        // placeholder, or when its layout is for the other entry type.
	        if (convertView == null || ((ViewHolder)convertView.getTag()) == null || (((ViewHolder)convertView.getTag()).viewType != (is_calendar_entry ? 0 : 1))) {
	        	holder = new ViewHolder();
	        	final LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

	        	//Load different xml views for different types of entries
	        	if (is_calendar_entry) {
	        		v = inflater.inflate(R.layout.day_entries_listitem, null);
	        		holder.viewType = 0;
	        	}
	        	else {
	        		v = inflater.inflate(R.layout.day_entries_task_listitem, null);
	        		holder.taskStatus = (CheckBox)v.findViewById(R.id.taskStatusCheckbox);
	        		holder.colorAndCheckBoxLayout = (LinearLayout)v.findViewById(R.id.color_and_checkbox_layout);
	        		holder.marginTopView = (View)v.findViewById(R.id.marginTopView);
	        		holder.viewType = 1;
	        	}

	        	holder.entryTitle = (TextView)v.findViewById(R.id.entryTitle);
	        	holder.entryTime = (TextView)v.findViewById(R.id.entryTime);
	        	holder.entryLocation = (TextView)v.findViewById(R.id.entryLocation);
	        	holder.entryDescription = (TextView)v.findViewById(R.id.entryDescription);
	        	holder.dateTextView = (TextView)v.findViewById(R.id.dateText);
	        	holder.weekdayTextView = (TextView)v.findViewById(R.id.weekdayText);
	        	holder.dateLayout = v.findViewById(R.id.date_layout);
	        	holder.dateLayoutHeader = v.findViewById(R.id.date_layout_header);
	        	holder.listItemContentLayout = (View)v.findViewById(R.id.list_item_content_layout);
	        	holder.marginBottomView = (View)v.findViewById(R.id.marginBottomView);
	        	holder.marginBottomViewSmall = (View)v.findViewById(R.id.marginBottomViewSmall);
	        	holder.entryColor = v.findViewById(R.id.entryColor);
	        	holder.bellImageView = (ImageView)v.findViewById(R.id.bellImage);
	        	holder.selectionCheckBox = (CheckBox)v.findViewById(R.id.eventSelectionCheckbox);

	        	v.setTag(holder);
	        	
	        	// The sizes are taken only once, from the first row created, so later scaling of
	        	// shared paints is not mistaken for the default.
	        	if (default_text_size == 0) {
	        		default_text_size = holder.entryTitle.getPaint().getTextSize();
	        		default_text_size_small = holder.entryDescription.getPaint().getTextSize();
	        	}
	        }
	        else {
	        	holder = (ViewHolder)convertView.getTag();
	        	v = convertView;
	        }
			 
			if (onlyOneDay)
				date_in_millis = start_time;
			else
				date_in_millis = ((Long)daysForEntries.get(position)).longValue();
			
			//Set date header in multi-day mode
	        if (!onlyOneDay) {
	        	boolean new_day = false;
	        	// A header is shown only on the first row or when the day differs from the row
	        	// above; repeated days collapse it. Recycled rows must be set either way because
	        	// they may carry the other state.
	        	if (position <= 0 || date_in_millis == ((Long)daysForEntries.get(position-1)).longValue()) {
	        		//only collapse if not the first position
	        		if (position != 0) {
	        			holder.dateLayout.setVisibility(View.GONE);
	        		}
                }
	        	else {
	        		new_day = true;
	        	}
	        	
	        	if (position == 0 || new_day) {
		        	// Font settings are percentages of the default title size; e.g. 120 with a
		        	// default of 30 px gives 36 px.
		        	if (settings.getFontAgendaDate() != 100) {
		        		float size = default_text_size * ((float)settings.getFontAgendaDate()) / 100;
						holder.dateTextView.getPaint().setTextSize(size);
		        	}
		        	
		        	String drawText = DateUtils.formatDateTime(parentActivity, date_in_millis, DateUtils.FORMAT_SHOW_WEEKDAY);        	
		        	String dateText = DateUtils.formatDateTime(parentActivity, date_in_millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY);
		        	
		        	//Check if this date is today
			        tmpCal.setTimeInMillis(date_in_millis);
			        // The label gets the localised "today" suffix only when both day-of-year and
			        // year match the snapshot from initMoreDays.
			        int day = tmpCal.get(Calendar.DAY_OF_YEAR);
			        int year = tmpCal.get(Calendar.YEAR);
			        if (day == actualDayOfYear && year == actualYear)
			        	drawText += " - " + parentActivity.getString(R.string.menu_today);
	        
			        holder.dateTextView.setText(dateText);
			        holder.weekdayTextView.setText(drawText);
			        holder.dateLayout.setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Only sets the grey colour; a recycled header is not reset when the setting is
	        	// off.
	        	if (settings.getAgendaHighlightedHeader())
					holder.dateLayoutHeader.setBackgroundColor(parentActivity.getResources().getColor(R.color.grey_tombstone));
		        
				tmpCal.setTimeInMillis(date_in_millis);
		        int day = tmpCal.get(Calendar.DAY_OF_YEAR);
		        int year = tmpCal.get(Calendar.YEAR);
		        if (day == actualDayOfYear && year == actualYear) {
		        	// Only theme 10 paints the row background, using the today colour for today
		        	// and the theme background otherwise, so recycled rows don't keep the other
		        	// colour.
		        	if (settings.current_theme_name == 10)
		        		holder.listItemContentLayout.setBackgroundColor(settings.getWeekTodayColor());
		        }
		        else if (settings.current_theme_name == 10)
		        	holder.listItemContentLayout.setBackgroundColor(color_background);
	        }
	        
	        if (settings.getFontAgendaTime() != 100) {
	        	float size = default_text_size * ((float)settings.getFontAgendaTime()) / 100;
	        	holder.entryTime.getPaint().setTextSize(size);
	        }
	        
			if (is_calendar_entry) {
	        	holder.entryTime.setVisibility(View.VISIBLE);
	        	// The day is passed in because an entry spanning several days can be all-day on
	        	// some of them and timed on others. Calendar rows ask for format 1 and task rows
	        	// for format 0.
	        	if (!((entry).isAllDay(date_in_millis))) { 
        			entryTimeStr = (entry).getTimeString(1, date_in_millis, settings.getTimeFormat());
        			holder.entryTime.setText(entryTimeStr);
	        	}
	        	else
	        		holder.entryTime.setText(parentActivity.getString(R.string.allday));
	        }
	        else if (entry instanceof TaskEntry) {
	        	// All-day tasks hide the time altogether, while all-day calendar entries show the
	        	// all-day label.
	        	if ((entry).getAllDayFlag())
    				holder.entryTime.setVisibility(View.GONE);
    			else {
    				holder.entryTime.setVisibility(View.VISIBLE);
    				
    				entryTimeStr = (entry).getTimeString(0, date_in_millis, settings.getTimeFormat());
	        		holder.entryTime.setText(entryTimeStr);
    			}
	        }
			
			if (entry.hasAlarm())
				holder.bellImageView.setVisibility(View.VISIBLE);
			else
				holder.bellImageView.setVisibility(View.GONE);
	        
	        if (settings.getFontAgendaTitle() != 100) {
	        	float size = default_text_size * ((float)settings.getFontAgendaTitle()) / 100;
	        	holder.entryTitle.getPaint().setTextSize(size);
	        }
	        
			holder.entryTitle.setText((entry).getTitle());
			
			final boolean is_task = (entry instanceof TaskEntry); 
			if (is_task) {
				final ViewHolder holder_final = holder;
				// The old listener is removed before setChecked, so a recycled checkbox does not
				// write the new task's state to the task it showed before.
				holder.taskStatus.setOnCheckedChangeListener(null);
				holder.taskStatus.setChecked(((TaskEntry)entry).getIsDone());
				((PriorityCheckBox)holder.taskStatus).setTaskPriority(((TaskEntry)entry).getPriority());
				
				if (((TaskEntry)entry).getIsDone()) {
	    			if ((holder.entryTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != Paint.STRIKE_THRU_TEXT_FLAG) {
	    				//strike through
	    				holder.entryTitle.setPaintFlags(holder.entryTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	    			}
	    		}
	    		else {
	    			if ((holder.entryTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
	    				//remove strike through
	    				holder.entryTitle.setPaintFlags(holder.entryTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	    			}
	    		}
				
				// Ticking the box updates the entry in memory, toggles strike-through, and writes
				// the done state to the tasks provider by the task's own id.
				holder.taskStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    			public void onCheckedChanged(CompoundButton buttonView,
	    					boolean isChecked) {	
	    				((TaskEntry)entry).setIsDone(isChecked);

						if (isChecked) {
			    			if ((holder_final.entryTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != Paint.STRIKE_THRU_TEXT_FLAG) {
			    				//strike through
			    				holder_final.entryTitle.setPaintFlags(holder_final.entryTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			    			}
			    		}
			    		else {
			    			if ((holder_final.entryTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
			    				//remove strike through
			    				holder_final.entryTitle.setPaintFlags(holder_final.entryTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			    			}
			    		}
						
						ContentProviderUtil.updateTask(parentActivity.getApplicationContext(), ((TaskEntry)entry).getOriginalTasksId(),
							isChecked);
	    			}
	    		});
				
				holder.colorAndCheckBoxLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//big click area for task checkbox
					}
				});
				
				// Done status can't be toggled while rows are being selected.
				if (multiSelectMode)
	        		holder.taskStatus.setEnabled(false);
	    		else
	    			holder.taskStatus.setEnabled(true);
			}
			
			if (settings.getFontAgendaLocation() != 100) {
	        	float size = default_text_size_small * ((float)settings.getFontAgendaLocation()) / 100;
	        	holder.entryLocation.getPaint().setTextSize(size);
	        }
	        
			if (!((entry).getLocation()==null) && (entry).getLocation().length() > 0) {
				holder.entryLocation.setText((entry).getLocation());
				holder.entryLocation.setVisibility(View.VISIBLE);
			}
			else
				holder.entryLocation.setVisibility(View.GONE);
			
			// Unlike the other fonts, the description size is always set, even at 100 percent.
			float descriptionSize = default_text_size_small * ((float)settings.getFontAgendaDescription()) / 100;
			holder.entryDescription.getPaint().setTextSize(descriptionSize);
			
			int show_desc;
			
			if (onlyOneDay)
				show_desc = settings.getDayViewShowDescription();
			else 
				show_desc = settings.getAgendaShowDescription();
			
			// Stays empty when the description is hidden or absent, and the margin logic below
			// reads it as "no description shown".
			String drawText = "";
			if (!((entry).getDescription()==null) && (entry).getDescription().length() > 0 && 
				show_desc != 0) {
				String tempString = (entry).getDescription();
				final String find_pre = parentActivity.getString(R.string.linked_to_message);
				final String find_post = "[ID";
				final String find_after = "]";
				
				//Remove the linked task reference up to the closing bracket, keep the rest
				int start_index = tempString.indexOf(find_pre);
				// The text is cut from the linked-to marker up to the "]" that follows "[ID",
				// keeping what comes before and after; e.g. "Notes <marker> x [ID 5] more" becomes
				// "Notes  more" after the trim.
				if (start_index != -1) {
					// If "[ID" or "]" is missing, indexOf returns -1 and substring throws, so the
					// whole description is shown instead.
					try {
						String linkText = tempString.substring(start_index);
						linkText = linkText.substring(linkText.indexOf(find_post));
						linkText = linkText.substring(linkText.indexOf(find_after));
						if (start_index > 0)
							drawText = tempString.substring(0, start_index);
						
						if (linkText.length() > 1)
							drawText += linkText.substring(1);
						drawText = drawText.trim();
					}
					catch (Exception e) {
						//nothing to do just display the whole description
						drawText = (entry).getDescription();
					}
				}
				else
					drawText = tempString;
				
				if (drawText.length()==0)
					holder.entryDescription.setVisibility(View.GONE);
				else {
					holder.entryDescription.setText(AppointmentViewActivity.fromHtmlDescription(drawText, false));
					holder.entryDescription.setVisibility(View.VISIBLE);
				}
			}
			else
				holder.entryDescription.setVisibility(View.GONE);
			
			//Set max description height if needed
			if (show_desc == 2) {
				// Mode 2 caps the description at two lines of height and mode 3 at five; other
				// modes set no height here.
				holder.entryDescription.setHeight(Math.round(holder.entryDescription.getPaint().getFontSpacing()*2));
			}
			else if (show_desc == 3){
				holder.entryDescription.setHeight(Math.round(holder.entryDescription.getPaint().getFontSpacing()*5));
			}
			
			// Large bottom margin with nothing below the title, small margin with only a location,
			// none with a description. The top margin exists only in the task layout, hence the
			// is_task checks.
			if (((entry).getLocation()==null || (entry).getLocation().length() == 0) && drawText.length()==0) {
				holder.marginBottomView.setVisibility(View.VISIBLE);
				holder.marginBottomViewSmall.setVisibility(View.GONE);
				if (is_task)
					holder.marginTopView.setVisibility(View.VISIBLE);
			}
			else if (drawText.length()==0) {
				holder.marginBottomView.setVisibility(View.GONE);
				holder.marginBottomViewSmall.setVisibility(View.VISIBLE);
				if (is_task)
					holder.marginTopView.setVisibility(View.GONE);
			}
			else {
				holder.marginBottomView.setVisibility(View.GONE);
				holder.marginBottomViewSmall.setVisibility(View.GONE);
				if (is_task)
					holder.marginTopView.setVisibility(View.GONE);
			}
			
			holder.entryColor.setBackgroundColor((entry).getColor());
			
			if (multiSelectMode) {
				//Disable last onCheckedChange listener for recycling of view
				holder.selectionCheckBox.setOnCheckedChangeListener(null);
				// Read-only entries show a disabled box and so cannot be selected by tapping.
				holder.selectionCheckBox.setVisibility(View.VISIBLE);
				holder.selectionCheckBox.setEnabled(!(entry).isReadOnly());
				final Entry entry2 = entry;
				String type = (entry2 instanceof CalendarEntry ? "C" : "T");
				final String tag_checkbox = entry2.getEventId()+"-"+entry2.getBegin()+type;
				//get actual checked state
				holder.selectionCheckBox.setChecked(checkedItemTags.contains(tag_checkbox));
				// Selection state lives in checkedItemTags rather than in the view, so recycling
				// can't lose it.
				holder.selectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							checkedItemTags.add(tag_checkbox);
						else
							checkedItemTags.remove(tag_checkbox);
						
						updateMultiSelectionCounter();

						// An entry whose begin and end fall on different days may show on several
						// rows that share one tag, so the whole list is redrawn to keep those rows
						// in step.
						if (!CalendarUtils.isSameDay(entry2.getBegin(), entry2.getEnd())) {
							notifyDataSetChanged();
						}
					}
				});
			}
			else {
				holder.selectionCheckBox.setVisibility(View.GONE);
			}
		}
        return v;
	}
	
	/**
	 * Pushes the selected count to the hosting activity. Only the exact classes
	 * AppointmentListActivity and DayActivity are matched, so a subclass or any other host gets no
	 * update.
	 */
	private void updateMultiSelectionCounter() {
		Activity parent_activity = parent.getParentActivity();
		if (parent_activity.getClass().equals(AppointmentListActivity.class))
			((AppointmentListActivity)parent_activity).setMultiSelectionCount(getCheckedItemTagsSize());
		else if (parent_activity.getClass().equals(DayActivity.class))
			((DayActivity)parent_activity).setMultiSelectionCount(getCheckedItemTagsSize());
	}
	
	public boolean getLoading() {
		return loading;
	}
	
	/**
	 * Entering or leaving selection mode always starts with an empty selection.
	 */
	public void setMultiSelectMode(boolean multiSelect) {
		checkedItemTags.clear();
		multiSelectMode = multiSelect;
		notifyDataSetChanged();
	}
	
	public boolean getMultiSelectMode() {
		return multiSelectMode;
	}
	
	/**
	 * Selects one entry by building its tag, and redraws so its checkbox shows as ticked.
	 */
	public void addToMultiSelection(Entry entry) {
		String type = entry instanceof CalendarEntry ? "C" : "T";
		String tag = entry.getEventId()+"-"+entry.getBegin()+type;
		checkedItemTags.add(tag);
		notifyDataSetChanged();
	}
	
	/**
	 * Only records the request; doMarkRangeAfterReload applies it from the next addEntries call.
	 */
	public void markRangeAfterReload(long start, int days) {
		markRangeAfterReload = true;
		mark_start_time = start;
		mark_days = days;
	}
	
	public boolean getMarkRangeAfterReload() {
		return markRangeAfterReload;
	}
	
	public long getMarkStartTime() {
		return mark_start_time;
	}
	
	public int getMarkDays() {
		return mark_days;
	}
	
	/**
	 * Selects every writable entry that begins within mark_days whole days from mark_start_time
	 * and skips tags already present. The flag is cleared first, so each request runs only once.
	 */
	private void doMarkRangeAfterReload() {
		markRangeAfterReload = false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mark_start_time);
		cal.add(Calendar.DAY_OF_YEAR, mark_days);
		// The end is one millisecond before the day after the range, so an entry that begins
		// exactly at that next day is left out; e.g. 1 day covers only the first day.
		long end_time = (cal.getTimeInMillis()-1);
		String type;
		for (Object ae : entries) {
			//only check entries in range ignore others.
			if (((Entry)ae).getBegin() >= mark_start_time && ((Entry)ae).getBegin() <= end_time &&
				!((Entry)ae).isReadOnly()) {
				type = ((ae instanceof CalendarEntry) ? "C" : "T");
				String tag = ((Entry)ae).getEventId()+"-"+((Entry)ae).getBegin()+type;
				if (!checkedItemTags.contains(tag))
					checkedItemTags.add(tag);
			}
		}
		updateMultiSelectionCounter();
	}
	
	/**
	 * Selects every loaded writable entry, skipping tags that are already present so the count
	 * does not grow twice.
	 */
	public void markAll() {
		if (entries != null) {
			String type;
			for (Object ae : entries) {
				//only check entries that are not read-only
				if (!((Entry)ae).isReadOnly()) {
					type = ((ae instanceof CalendarEntry) ? "C" : "T");
					String tag = ((Entry)ae).getEventId()+"-"+((Entry)ae).getBegin()+type;
					if (!checkedItemTags.contains(tag))
						checkedItemTags.add(tag);
				}
			}
			updateMultiSelectionCounter();
			notifyDataSetChanged();
		}	
	}
	
	/**
	 * Empties both parallel lists together, so their indices stay aligned.
	 */
	public void clearEntrys() {
		entries.clear();
		daysForEntries.clear();
	}
	
	/**
	 * Returns the live list, not a copy, so callers that change it change the selection.
	 */
	public ArrayList getCheckedItemTags() {
		return checkedItemTags;
	}
	
	public int getCheckedItemTagsSize() {
		return checkedItemTags.size();
	}
	
	/**
	 * Keeps the given list itself; later selection changes update the caller's list too.
	 */
	public void setCheckedItemTags(ArrayList checked) {
		checkedItemTags = checked;
		updateMultiSelectionCounter();
	}
	
	/**
	 * Returns the selected Entry objects in list order rather than their tags.
	 */
	public ArrayList getAllCheckedItems() {
		ArrayList allCheckedItemTags = new ArrayList();
		
		// Works on a copy so each matched tag can be struck out, so one tag yields only one entry
		// even if several rows share it, and the real selection stays intact.
		ArrayList checkedItemTagsClone = (ArrayList)checkedItemTags.clone();
		
		for (Object ae : entries) {
			String type = ((ae instanceof CalendarEntry) ? "C" : "T");
			String tag = ((Entry)ae).getEventId()+"-"+((Entry)ae).getBegin()+type;
			if (checkedItemTagsClone.contains(tag)) {
				allCheckedItemTags.add(ae);
				checkedItemTagsClone.remove(tag);
			}
		}
		
		return allCheckedItemTags;
	}
	
	/**
	 * Returns the begin time of the first selected entry in list order, or the start of today when
	 * no loaded entry is selected.
	 */
	public long getDateForFirstSelectedItem() {
		for (Object ae : entries) {
			String type = ((ae instanceof CalendarEntry) ? "C" : "T");
			String tag = ((Entry)ae).getEventId()+"-"+((Entry)ae).getBegin()+type;
			if (checkedItemTags.contains(tag))
				return ((Entry)ae).getBegin();
		}
		
		return CalendarUtils.getStartOfToday();
	}
}
