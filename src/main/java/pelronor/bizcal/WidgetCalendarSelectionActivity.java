/*
 * Lets the user pick which calendars, and task lists when tasks support is on, feed one
 * home-screen widget or the ongoing notification. onCreate reads the intent extras to choose the
 * preference files, then builds a CalendarAdapter that queries the Calendars provider and the
 * task-list plugin and groups rows under account headers. The two toolbar buttons call changeMode,
 * which swaps the adapter's active list. Eye buttons only flip flags on the row objects;
 * saveAndFinish then writes the use_app_calendars choice and, when it is off, one key per row id.
 */
package pelronor.bizcal;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.biztasks.plugin.Account;
import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.TaskList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pelronor.bizcal.alerts.OngoingNotificationSettings;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

public class WidgetCalendarSelectionActivity extends ThemeActivity {
	
	private CalendarAdapter adapter;
	private CheckBox useAppCalendarsCheckbox;
	/**
	 * Holds use_app_calendars: the shared ongoing-notification file when type is 1, otherwise a
	 * per-widget file such as Widget7 for widget id 7.
	 */
	protected SharedPreferences shaPref;
	/**
	 * File whose keys are the manually selected row ids, e.g. WidgetCals7 for widget 7 or
	 * ongoing_cals for the notification.
	 */
	private String calsPreferenceFilename;
	/**
	 * Eye icon drawables picked by theme and used by updateImageButton.
	 */
	private int selected_on_res, selected_off_res;
	/**
	 * When true the selection follows the app's own calendar selection and the eye buttons are
	 * disabled.
	 */
	private boolean useAppCalendars;
	private ImageButton show_calendars, show_tasks;
	/**
	 * 0 shows calendars, 1 shows task lists; read by setActiveList and setActiveButton.
	 */
	private int mode = 0;
	/**
	 * From the "type" extra; 1 means the ongoing notification, anything else a widget.
	 */
	private int type;
	protected int appWidgetId, widgetType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.widget_calendar_selection_activity, 0);
		initSaveCancelButtons();
		
		// Theme: 0 = dark, 10 = light
		int theme = ThemeHandler.getCurrentThemeName(this);
		if(theme == 0){
			selected_on_res = R.drawable.action_visible_on_dark;
			selected_off_res = R.drawable.action_visible_off_dark;
		}else if(theme == 10){
			selected_on_res = R.drawable.action_visible_on_light;
			selected_off_res = R.drawable.action_visible_off_light;
		}
		
		// A missing extra leaves INVALID_APPWIDGET_ID, so the widget branch would use files named
		// with that value.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		widgetType = getIntent().getIntExtra("widget_type", 0);
		type = getIntent().getIntExtra("type", 0);
		// The ongoing notification uses fixed file names, so every caller with type 1 shares one
		// selection.
		if(type == 1){ // 1 = type == ongoing
			shaPref = context.getSharedPreferences("ongoing_notification_preferences", Context.MODE_PRIVATE);
			calsPreferenceFilename = "ongoing_cals";
			
			TextView title = (TextView) findViewById(R.id.headline);
			title.setText(R.string.select_calendar);
		} else {
			shaPref = context.getSharedPreferences("Widget" + appWidgetId, Context.MODE_PRIVATE);
			calsPreferenceFilename = "WidgetCals" + appWidgetId;
		}
		// Defaults to true, so with nothing saved yet the widget follows the app's calendars.
		useAppCalendars = shaPref.getBoolean("use_app_calendars", true);
		
		useAppCalendarsCheckbox = (CheckBox) findViewById(R.id.useAppCalendarsCheckbox);
		useAppCalendarsCheckbox.setChecked(useAppCalendars);
		// Toggling only redraws rows to grey the names and enable or disable the eyes; nothing is
		// stored until saveAndFinish.
		useAppCalendarsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				useAppCalendars = isChecked;
				if(adapter!=null) adapter.notifyDataSetChanged();
			}
		});
		
		ListView list = (ListView) this.findViewById(R.id.calendarListView);
		// Created only after shaPref, calsPreferenceFilename and useAppCalendars are set, because
		// the constructor reads all three.
		adapter = new CalendarAdapter();
		list.setAdapter(adapter);
		list.setScrollbarFadingEnabled(false);
		
		// Without tasks support the buttons are never looked up and mode stays 0, so
		// setActiveButton must not run.
		if(settings.getTasksSupportEnabled()){
			findViewById(R.id.calendar_tasks_layout).setVisibility(View.VISIBLE);
			show_calendars = (ImageButton) findViewById(R.id.calendar_button);
			show_calendars.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					changeMode(0); // calendars
				}
			});
			show_tasks = (ImageButton) findViewById(R.id.tasks_button);
			show_tasks.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					changeMode(1); // task lists
				}
			});
			
			setActiveButton();
		}
	}

	/**
	 * Loads all rows once at construction, then serves whichever list is active to the ListView.
	 */
	private class CalendarAdapter extends BaseAdapter {
		
		/**
		 * Calendar rows, including account headers after sorting.
		 */
		private ArrayList calendarList = new ArrayList();
		/**
		 * Stays empty unless tasks support is enabled.
		 */
		private ArrayList taskListsList = new ArrayList();
		/**
		 * Points at calendarList or taskListsList, never a copy.
		 */
		private ArrayList activeList;
		/**
		 * Keys are selected ids; values are not read.
		 */
		private Map calendarMap;
		private Resources.Theme rtheme;
		private TypedValue styleId;
		
		public CalendarAdapter() {
			rtheme = getTheme();
			styleId = new TypedValue();
			// Theme: 0 = dark, 10 = light
			int theme = ThemeHandler.getCurrentThemeName(WidgetCalendarSelectionActivity.this);
			if(theme == 0){
				selected_on_res = R.drawable.action_visible_on_dark;
				selected_off_res = R.drawable.action_visible_off_dark;
			}else if(theme == 10){
				selected_on_res = R.drawable.action_visible_on_light;
				selected_off_res = R.drawable.action_visible_off_light;
			}
			SharedPreferences calsPref = context.getSharedPreferences(calsPreferenceFilename, Context.MODE_PRIVATE);
			
			// Chosen once here, so toggling the checkbox later does not reload which rows start
			// selected.
			if(useAppCalendars)
				calendarMap = settings.getSelectedCalendars();
			else
				calendarMap = calsPref.getAll();
			
			// Database query
			try{
				// Projection order fixes the indexes read below: 0 id, 1 name, 3 color, 4 owner, 5
				// account name, 6 account type, 7 time zone, 8 access level.
				Cursor calCursor = context.getContentResolver().query(
						Calendars.CONTENT_URI,
						new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.VISIBLE, Calendars.CALENDAR_COLOR,
								Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_TIME_ZONE, Calendars.CALENDAR_ACCESS_LEVEL},
								null,	null, null);
				while(calCursor.moveToNext()){
					String displayName = calCursor.getString(1);
					String owner = calCursor.getString(4);
					String accountName = calCursor.getString(5);
					String accountType = calCursor.getString(6);
					String calendarTimezone = calCursor.getString(7);
					int accessLevel = calCursor.getInt(8);
					// Name falls back to the account name, then the owner; a row with none of the
					// three is skipped.
					if(displayName == null && accountName != null){
						displayName = accountName;
					}else if(displayName == null && owner != null){
						displayName = owner;
					}
					if(displayName == null){
						continue;
					}					
					String id = calCursor.getString(0);
					int color;
					// App-level custom color and name override the provider values.
					if(settings.hasCustomColor(id))
						color = settings.getCustomColor(id);
					else
						color = calCursor.getInt(3);
					
					if(settings.hasCustomName(id))
						displayName = settings.getCustomName(id);
					
					boolean selected = isCalendarSelected(id);
				
					calendarList.add(new CalendarClass(context, displayName, owner, id,	color, selected, accountName, accountType, calendarTimezone, accessLevel));
				}
				calCursor.close();
			}catch(Exception e){
				// Calendars that cannot be read are left out
			}
			// Rebuilds the list with an AccountHeader before each account's calendars.
			calendarList = sortCalendarListByAccount(calendarList); // group by account

			
			activeList = calendarList;
			
			// Read once here; changeMode later just switches between the two lists.
			if(settings.getTasksSupportEnabled()){
				taskListsList = getTaskListsSortedByAccount();
			}
		}
		/**
		 * Walks task lists in plugin order and adds a header whenever the owner changes to a known
		 * account. Lists owned A, A, B give header A, list, list, header B, list. An owner with no
		 * matching account adds no header and keeps the previous tag and type. Any exception
		 * returns the rows gathered so far.
		 */
		private ArrayList getTaskListsSortedByAccount() {
			ArrayList sortedList = new ArrayList();
			
			try{
				ArrayList taskLists = ContentProviderUtil.getTasklists(context);
				
				Account[] accounts = ContentProviderUtil.getAccounts(context);
				String lastAccount = "";
				int type = 0;
				String accountTag = "";
				
				for(TaskList list : (ArrayList<TaskList>) taskLists){
					if(!list.getOwner().equals(lastAccount)){
						for(int i=0; i<accounts.length; i++){
							if(accounts[i].getId().equals(list.getOwner())){
								accountTag = accounts[i].getTitle();
								sortedList.add(new AccountHeader(accounts[i].getTitle(), accounts[i].getType(),""));
								lastAccount = list.getOwner();
								type = accounts[i].getType();
								break;
							}
						}
					}
					sortedList.add(new TaskListClass(list.getTitle(), accountTag, list.getOwner(), list.getId(), list.getColor(), isTaskListSelected(list), type));
				}
				
			}catch(Exception e){}
			
			return sortedList;
		}
		/**
		 * First maps each sync account to the type of its first calendar, then emits a header with
		 * type -1 followed by that account's calendars in query order.
		 */
		private ArrayList sortCalendarListByAccount(ArrayList calendarList) {
			ArrayList sortedList = new ArrayList();
			Map headerMap = new HashMap();
			for(DisplayList cal : (ArrayList<DisplayList>) calendarList){
				if(!headerMap.containsKey(cal.getSyncAccount()))
					headerMap.put(cal.getSyncAccount(), ((CalendarClass) cal).getSyncAccountType());
			}
			
			for(String account : (ArrayList<String>) getHeadersInSpecialOrder(headerMap)){
				sortedList.add(new AccountHeader(account,-1,""));
				
				for(DisplayList cal : (ArrayList<DisplayList>) calendarList){
					if(cal.getSyncAccount().equals(account)){
						sortedList.add(cal);
					}
				}
			}
			return sortedList;
		}
		/**
		 * Orders accounts by type substring: google first, then eas, exchange, and local. For
		 * example, types LOCAL and com.google put the google account first. Accounts matching none
		 * follow in HashMap key order.
		 */
		private ArrayList getHeadersInSpecialOrder(Map headerMap) {
			ArrayList keysInSpecialOrder = new ArrayList();

			Set keys = headerMap.keySet();
			
			String[] valuesInSpecialOrder = {"com.google", "eas", "exchange", "LOCAL"};

            // On HTC devices the last slot matches com.htc.pcsc instead of LOCAL.
            if(Build.MANUFACTURER.contains("HTC"))
            	valuesInSpecialOrder[3] = "com.htc.pcsc";
			
			for(String type : valuesInSpecialOrder){
				for(String key : (Set<String>)keys){
					if(((String) headerMap.get(key)).contains(type)){
						keysInSpecialOrder.add(key);
					}
				}
			}
			
			for(String key : (Set<String>)keys){
				if(!keysInSpecialOrder.contains(key)){
					keysInSpecialOrder.add(key);
				}
			}
			
			return keysInSpecialOrder;
		}
		public int getCount() {
			return activeList.size();
		}
		public Object getItem(int position) {
			return activeList.get(position);
		}
		/**
		 * all refers to calendarList itself, so after this call calendarList also holds the
		 * task-list rows; saveAndFinish calls it just before finish.
		 */
		public ArrayList getAllListItems() {
			ArrayList all = calendarList;
			all.addAll(taskListsList);
			return all;
		}
		/**
		 * Switches rows to match mode and redraws the ListView.
		 */
		public void setActiveList(){
			if(mode == 1)
				activeList = taskListsList;
			else
				activeList = calendarList;
			notifyDataSetChanged();
		}
		/**
		 * A key's presence marks selection; its value is not checked.
		 */
		public boolean isCalendarSelected(String id){
			return calendarMap.containsKey(id);
		}
		/**
		 * Following the app uses the plugin's own visibility flag; otherwise the list id must be a
		 * key in calendarMap.
		 */
		public boolean isTaskListSelected(TaskList list){
			if(useAppCalendars)
				return list.isVisible();
			else
				return calendarMap.containsKey(list.getId());
		}
		// Creates each row: an account header or a calendar/task list item
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final DisplayList list_item = (DisplayList) activeList.get(position);
            final ViewHolder holder;
           
            LayoutInflater inflater=(LayoutInflater)getSystemService(
  				       Context.LAYOUT_INFLATER_SERVICE );

            // Header rows are always inflated fresh with a null tag, so the holder check below
            // never reuses a header view as an item row.
            if(list_item instanceof AccountHeader){
                row = inflater.inflate(R.layout.account_header_item, null);
                row.setTag(null);
                       
                TextView header = (TextView) row.findViewById(R.id.account_name);
                // Only the first row drops the top spacer.
                if(position == 0)
                	row.findViewById(R.id.optional_margin_top_view).setVisibility(View.GONE);
                else
                	row.findViewById(R.id.optional_margin_top_view).setVisibility(View.VISIBLE);
                header.setText(list_item.getName());
             
            }else{
         
	            // A recycled view is reused only if it carries a ViewHolder.
	            if(row == null || row.getTag() == null){
	            	holder = new ViewHolder();
	            	
	            	row = inflater.inflate(R.layout.calendar_list_item, null);
	                holder.calColor = (View) row.findViewById(R.id.calColor);
	                holder.calName = (TextView) row.findViewById(R.id.calName);
	                holder.calEmail = (TextView) row.findViewById(R.id.calEmail);
	                holder.calSelectedEye = (ImageButton) row.findViewById(R.id.calSelectedEye);
	                holder.toggleFav = (ImageButton) row.findViewById(R.id.calFavoriteStar);
	                
	                row.setTag(holder);
	            }else{
	            	holder = (ViewHolder) row.getTag();
	            }
	                
	            holder.calColor.setBackgroundColor(list_item.getColor());
	            
	            // Set themed disabled color for textView
	            if(useAppCalendars){
	                // If the theme attribute cannot be resolved, the name's enabled state is used
	                // for the look instead.
	                if(rtheme.resolveAttribute(R.attr.text_color_disabled, styleId, true)) {
	                	holder.calName.setTextColor(styleId.data);
	                } else {
	                	holder.calName.setEnabled(false);
	                }
	            }else{
	                if(rtheme.resolveAttribute(R.attr.text_color, styleId, true)) {
	                	holder.calName.setTextColor(styleId.data);
	                } else {
	                	holder.calName.setEnabled(true);
	                }
	            }
	            
	            holder.calName.setText(list_item.getName());
	            
	            // Access levels at or below read access, such as free/busy, get the read-only
	            // suffix.
	            if(list_item instanceof CalendarClass)
	            	if(((CalendarClass) list_item).getAccessLevel() <= Calendars.CAL_ACCESS_READ)
	            		holder.calName.setText(holder.calName.getText()+" ("+getString(R.string.read_only)+")");
	            
	            holder.calEmail.setVisibility(View.GONE);
	
	            // Disabled while following the app's selection, so the eye then only shows state.
	            holder.calSelectedEye.setEnabled(!useAppCalendars);
	            updateImageButton(holder.calSelectedEye, selected_on_res, selected_off_res, list_item.isSelected());
	            // A new listener is set on every bind because recycled rows change item; the
	            // flipped flag is saved only by saveAndFinish.
	            holder.calSelectedEye.setOnClickListener(new View.OnClickListener(){
	                public void onClick(View v) {
	                	list_item.setSelected(!list_item.isSelected());
	                    updateImageButton(holder.calSelectedEye, selected_on_res, selected_off_res, list_item.isSelected());
	                }
	            });
	            
	            // Disable favorite
	            holder.toggleFav.setVisibility(View.GONE);
            }
            
            return row;
        }

        /**
         * Caches the child views of an item row so a recycled row skips findViewById.
         */
        protected class ViewHolder{
        	protected View calColor;
            protected TextView calName, calEmail;
            protected ImageButton calSelectedEye, toggleFav;
        }
 
        /**
         * Positions serve as ids since rows are rebuilt from the active list.
         */
        public long getItemId(int position) {
            return position;
        }

	}
	/**
	 * Highlights the button for the current mode and gives the other the dark icon for theme 0,
	 * otherwise the light one.
	 */
	private void setActiveButton() {
		int theme = ThemeHandler.getCurrentThemeName(this);
		if(mode == 0){
			show_calendars.setImageResource(R.drawable.action_calendar_activated);
			if(theme == 0) show_tasks.setImageResource(R.drawable.action_tasks_dark);
			else show_tasks.setImageResource(R.drawable.action_tasks_light);
		}else if(mode == 1){
			show_tasks.setImageResource(R.drawable.action_tasks_activated);
			if(theme == 0) show_calendars.setImageResource(R.drawable.action_calendar_dark);
			else  show_calendars.setImageResource(R.drawable.action_calendar_light);
		}
	}
	
	/**
	 * Sets mode before both calls, since each reads it.
	 */
	private void changeMode(int newMode) {
		mode = newMode;
		setActiveButton();
		adapter.setActiveList();
	}
	
	/**
	 * Example with use_app_calendars off: selected id 3 is stored as key 3 true, and deselected id
	 * 5 has its key removed. With it on, calsPref is left as it was, so earlier manual picks
	 * remain for later.
	 */
	public void saveAndFinish(){
		// Transfer selected calendars to shared preferences
		ArrayList allCalendars = adapter.getAllListItems();
		if(type == 1){ // = ongoing Notifications!
			// The ongoing notification stores the flag through its settings object, not through
			// shaPref.
			OngoingNotificationSettings.getInstance(this).saveUseAppCalendar(useAppCalendars);
		}else{
			SharedPreferences.Editor shaEditor = shaPref.edit();
			shaEditor.putBoolean("use_app_calendars", useAppCalendars);
			shaEditor.commit();
		}
		
		if(!useAppCalendars){
			SharedPreferences calsPref = context.getSharedPreferences(calsPreferenceFilename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = calsPref.edit();
			for(DisplayList list : (ArrayList<DisplayList>)allCalendars){
				if(list.isSelected()){
					editor.putBoolean(list.getID(), true);
				}else{
					editor.remove(list.getID());
				}
			}
			editor.commit();
		}
		
		finish();
	}

	/**
	 * Shows the on drawable when isOn is true, otherwise the off one.
	 */
	private void updateImageButton(ImageButton button, int on, int off, boolean isOn){
		if(isOn){
			button.setImageDrawable(getResources().getDrawable(on));
		}else{
			button.setImageDrawable(getResources().getDrawable(off));
		}
	}
	
	@Override
	public String getActivityName() {
		// Fixed name returned to the base activity.
		return "WidgetCalendarSelectionActivity";
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	  @Override
	  public void onStop()
	  {
	    super.onStop();
	  }
	
	@Override
	public int getInitialIconForActionButton(int position) {
		// Returns 0 for every position.
		return 0;
	}

	@Override
	public boolean onMenuOptionSelected(int index) {
		// Returns false for every index.
		return false;
	}	
}
