/*
 * Lets the user choose which device calendars are shown and which are favorites. When task support
 * is enabled, it does the same for task lists, then saves those choices to settings. The inner
 * adapter queries the calendar provider and the tasks plugin once, when it is built. It groups the
 * rows under account headers and fills the shared favorites list in stored order, while the mode
 * field picks whether calendar rows or task list rows are displayed. Tapping a row opens
 * LocalCalendarActivity, and onActivityResult writes its changes back into the adapter lists and
 * the favorite bar. Back, home and the finish-setup button all save the favorites and the list,
 * check synced events, update widgets and finish.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.biztasks.plugin.Account;
import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.TaskList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;
import pelronor.bizcal.util.PermissionUtils;

public class CalendarSelectionActivity extends ThemeActivity {
	private CalendarAdapter adapter;
	/**
	 * Shared by the adapter, which inserts entries in stored-position order while loading, and by
	 * the star buttons, which append or remove entries. The favorite bar is drawn from this list,
	 * and saveChanges stores it.
	 */
	private ArrayList favorites;
	private ImageButton showCalendarsButton;
	private ImageButton showTasksButton;
	private FavoriteCalendarLayout favCalLayout;
	private ActionbarHandler actionbarHandler;

	/**
	 * The adapter's addItem, setItemAtPosition and getListItemsOnActiveTab read this, so it must
	 * name the list currently displayed.
	 */
	private int mode = 0;	//0 = calendar mode, 1 = tasklist mode

	/**
	 * Set when onCreate had to ask for calendar access, so that onResume can run init again once
	 * access is granted.
	 */
	private boolean noCalendarPermissionOnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.calendar_selection_activity, 1);

		// The request is answered later, while init still runs now. Without access the adapter's
		// provider query throws, that exception is caught, and the calendar list stays empty until
		// the rebuild in onResume.
		if (!PermissionUtils.hasPermission(this, PermissionUtils.CALENDAR_PERMISSIONS)) {
			noCalendarPermissionOnStart = true;
			PermissionUtils.requestPermissions(this, PermissionUtils.CALENDAR_PERMISSIONS, 4001);
		}

		init();
	}

	/**
	 * Builds the whole screen: action bar, favorite bar, adapter (which runs the provider queries)
	 * and mode buttons. It can run twice, from onCreate and onResume, so each run starts with a
	 * fresh favorites list.
	 */
	private void init() {
		actionbarHandler = new ActionbarHandler(this, 6, false);
		if (settings.getTasksSupportEnabled()) {
			actionbarHandler.setTitle(R.string.select_calendars_and_lists);
		} else {
			actionbarHandler.setTitle(R.string.select_calendar);
		}

		// firstTime marks the setup run. The adapter then takes selection from the provider's
		// VISIBLE column and makes every visible calendar a favorite, and the finish-setup button
		// is shown.
		boolean showingForTheFirstTime = getIntent().getBooleanExtra("firstTime", false);

		birthday = Birthday.getInstance(this);
		// The birthday calendar is set up only on the setup run, only while the stored ID is -1,
		// and only with calendar access.
		if (showingForTheFirstTime && birthday.getCalID() == -1) {
			if (PermissionUtils.hasPermission(context, PermissionUtils.CALENDAR_PERMISSIONS)) {
				Birthday.getInstance(this).initBirthdayCalendar(this);
			}
		}

		// Must be emptied before the adapter is built, because the adapter constructor inserts
		// favorites into it.
		favorites = new ArrayList();
		favCalLayout = (FavoriteCalendarLayout) findViewById(R.id.favCalLayout);
		favCalLayout.init(this, -1, -1, true);

		ListView listView = (ListView) findViewById(R.id.calendar_tasklists_listview);
		// favCalLayout has to be initialized first, because the adapter constructor ends by
		// drawing the favorite bar.
		adapter = new CalendarAdapter(showingForTheFirstTime);
		listView.setAdapter(adapter);
		listView.setScrollbarFadingEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (mode == 0) {	//calendar mode
					// getCount reports one row more than the list holds, so in calendar mode the
					// last position is the content store row rather than a calendar.
					if (position == adapter.getCount() - 1) {	//last item
						MenuActions.openContentStore(CalendarSelectionActivity.this);
					} else {
						// Account headers are list rows but not CalendarClass, so tapping a header
						// does nothing.
						if (adapter.getItem(position) instanceof CalendarClass) {
							editCalendarDetails((CalendarClass) adapter.getItem(position));
						}
					}
				} else if (mode == 1) {	//tasklist mode
					// In task mode the trailing row is a plain Object from getItem, so tapping it
					// falls through this check.
					if (adapter.getItem(position) instanceof TaskListClass) {
						editTaskListDetails((TaskListClass) adapter.getItem(position));
					}
				}
			}
		});

		// Finishing setup from this button needs calendar access, since saveAndFinish stores the
		// loaded list.
		if (showingForTheFirstTime && PermissionUtils.hasPermission(this, PermissionUtils.CALENDAR_PERMISSIONS)) {
			final Button finishSetupButton = (Button) findViewById(R.id.finish_setup_button);
			finishSetupButton.setVisibility(View.VISIBLE);
			finishSetupButton.setOnClickListener(v -> saveAndFinish());
		}

		showCalendarsButton = (ImageButton) findViewById(R.id.calendar_button);
		showTasksButton = (ImageButton) findViewById(R.id.tasks_button);
		if (settings.getTasksSupportEnabled()) {
			findViewById(R.id.calendar_tasks_layout).setVisibility(View.VISIBLE);
			showCalendarsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeMode(0);
				}
			});
			showTasksButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeMode(1);
				}
			});
			// Only reached with task support; without it the mode buttons keep their layout icons
			// and mode stays 0.
			setActiveButton();
		}
	}

	/**
	 * The button for the current mode gets the activated icon. The other gets the dark icon when
	 * the theme value is 0 and the light icon for any other value.
	 */
	private void setActiveButton() {
		int theme = ThemeHandler.getCurrentThemeName(this);
		if (mode == 0) {	//calendar mode
			showCalendarsButton.setImageResource(R.drawable.action_calendar_activated);
			if (theme == 0) {
				showTasksButton.setImageResource(R.drawable.action_tasks_dark);
			} else {
				showTasksButton.setImageResource(R.drawable.action_tasks_light);
			}
		} else if (mode == 1) {	//tasklist mode
			showTasksButton.setImageResource(R.drawable.action_tasks_activated);
			if (theme == 0) {
				showCalendarsButton.setImageResource(R.drawable.action_calendar_dark);
			} else {
				showCalendarsButton.setImageResource(R.drawable.action_calendar_light);
			}
		}
	}

	/**
	 * Both lists stay loaded, so switching mode only swaps which list the adapter shows and
	 * redraws the buttons.
	 */
	private void changeMode(int newMode) {
		mode = newMode;
		setActiveButton();
		adapter.setActiveList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a start without calendar permission, the first resume with access rebuilds the
		// screen once. This lets the list fill once access is granted.
		if (noCalendarPermissionOnStart && PermissionUtils.hasPermission(this, PermissionUtils.CALENDAR_PERMISSIONS)) {
			noCalendarPermissionOnStart = false;
			init();
		}
	}

	/**
	 * The new calendar's data comes back in onActivityResult under request code 0.
	 */
	private void createLocalCalendar() {
		Intent intent = new Intent(this, LocalCalendarActivity.class);
		intent.putExtra("BirthdayCal", false);
		startActivityForResult(intent, 0);
	}

	/**
	 * Needs contact access. Without it, the request goes out with code 2, and
	 * onRequestPermissionsResult calls this method again once access is granted. The creation
	 * screen opens only while the stored birthday ID is -2, the same test that decides whether the
	 * menu item is shown.
	 */
	private void createBirthdayCalendar() {
		String[] permissions = PermissionUtils.CONTACT_PERMISSIONS;
		if (PermissionUtils.hasPermission(this, permissions)) {
			if (Birthday.getInstance(this).getCalID() == -2L) {
				Intent intent = new Intent(this, LocalCalendarActivity.class);
				intent.putExtra("BirthdayCal", true);
				startActivityForResult(intent, 0);
			}
		} else {
			PermissionUtils.requestPermissions(this, permissions, 2);
		}
	}

	private void editCalendarDetails(CalendarClass cal) {
		// A calendar counts as local if it is the birthday calendar. It also counts if its account
		// type is LOCAL, or com.htc.pcsc on devices whose manufacturer contains HTC, and its
		// account name equals the app's local account name. The null checks come before each
		// equals call.
		boolean isLocalCalendar = (cal.getID().equals(String.valueOf(birthday.getCalID())) ||
				(cal.getSyncAccountType() != null &&
						(cal.getSyncAccountType().equals("LOCAL") || (Build.MANUFACTURER.contains("HTC") && cal.getSyncAccountType().equals("com.htc.pcsc"))) &&
						cal.getSyncAccount() != null && cal.getSyncAccount().equals(getString(R.string.local_account_name))));

		Intent intent = new Intent(this, LocalCalendarActivity.class);
		intent.putExtra("item_id", cal.getID());
		intent.putExtra("is_local_calendar", isLocalCalendar);
		intent.putExtra("item_type", 0);
		// Request code 1 sends the edit result to the second branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * No is_local_calendar extra is sent here; the result branch uses that flag only for
	 * calendars, where item_type is 0.
	 */
	private void editTaskListDetails(TaskListClass taskList) {
		Intent intent = new Intent(this, LocalCalendarActivity.class);
		intent.putExtra("item_id", taskList.getID());
		intent.putExtra("item_type", 1);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new local calendar is added as selected and favorite, saved, and the activity is
		// restarted so the lists reload from the provider.
		if (requestCode == 0 && resultCode == RESULT_OK) {	//calendar created
			String id = data.getStringExtra("item_id");
			String name = data.getStringExtra("item_name");
			int color = data.getIntExtra("item_color", 0);
			String timezone = data.getStringExtra("calendar_time_zone");
			boolean hasCustomColor = data.getBooleanExtra("has_custom_color", false);

			if (id != null) {
				// Switching to calendar mode first makes addItem put the new entry into the
				// calendar list, whatever tab was showing.
				changeMode(0);
				// This is the same account type that editCalendarDetails and
				// getHeadersInSpecialOrder treat as local.
				String accountType = Build.MANUFACTURER.contains("HTC") ? "com.htc.pcsc" : "LOCAL";
				CalendarClass cc = new CalendarClass(context, name, name, id, color, true, getString(R.string.local_account_name), accountType, timezone, 700); //full access to local calendars
				cc.setFavorite(true);
				cc.setCustomColor(hasCustomColor);
				favorites.add(cc);

				adapter.addItem(cc);
				adapter.notifyDataSetChanged();
				saveChanges(true);

				MenuActions.restartActivity(this);
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {  //calendar details edited
			String id = data.getStringExtra("item_id");
			String name = data.getStringExtra("item_name");
			int color = data.getIntExtra("item_color", 0);
			boolean isLocalCalendar = data.getBooleanExtra("is_local_calendar", true);
			boolean hasCustomColor = data.getBooleanExtra("has_custom_color", false);
			int itemType = data.getIntExtra("item_type", 0);
			
			boolean deleted = data.getBooleanExtra("calendar_deleted", false);
			// After a deletion the in-memory lists are not searched; the current state is saved
			// and the activity restarts to reload everything.
			if (deleted) {
				saveChanges(true);
				MenuActions.restartActivity(this);
			} else if (id != null) {
				// Only the tab currently shown is searched. That is the tab the edited row was
				// tapped on, and index i matches the list that setItemAtPosition writes to in the
				// same mode.
				ArrayList itemsOnCurrentTab = adapter.getListItemsOnActiveTab();
				for (int i = 0; i < itemsOnCurrentTab.size(); i++) {
					if (((DisplayList)itemsOnCurrentTab.get(i)).getID().equals(id)) {
						DisplayList item = ((DisplayList) itemsOnCurrentTab.get(i));
						
						item.setName(name);						
						
						// Calendars take the returned color, custom-color flag and, when local,
						// time zone; task lists only get the new name.
						if (itemType == 0) {	//calendar
							item.setColor(color);
							((CalendarClass)item).setCustomColor(hasCustomColor);
							if (isLocalCalendar) {
								((CalendarClass)item).setTimezone(data.getStringExtra("calendar_time_zone"));
							}
						}

						// The item was changed in place, so this stores the same reference.
						// favorites holds those same objects, which is why redrawing the bar shows
						// the new name and color.
						adapter.setItemAtPosition(i, item);							
						adapter.notifyDataSetChanged();
						favCalLayout.createFavoriteBar(favorites);
						break;
					}
				}
			}
		}
	}

	/**
	 * recreateFavBar only decides whether favorites are saved; the full list from getAllListItems,
	 * task lists included, is saved every time.
	 */
	private void saveChanges(boolean recreateFavBar) {
		ArrayList calendarList = adapter.getAllListItems();
		if (recreateFavBar) {
			settings.saveFavorites(favorites);
		}
		settings.saveCalendarList(calendarList);
	}

	@Override
	public void saveAndFinish() {
		saveChanges(true);
		CalendarEntries.checkSyncEvents(context, true, false, false);
		MenuActions.updateWidgets(context, 0);
		finish();
	}

	/**
	 * Chooses the checked or unchecked drawable for a toggle button from the selected flag.
	 */
	private void updateImageButton(ImageButton button, int resID_check, int resID_uncheck, boolean selected) {
		if (selected) {
			button.setImageDrawable(getResources().getDrawable(resID_check));
		} else {
			button.setImageDrawable(getResources().getDrawable(resID_uncheck));
		}
	}

	/**
	 * Linear scan by ID that returns the first matching index in favorites, or -1 when no entry
	 * matches.
	 */
	private int getPositionInFavoriteArrayList(String id) {
		for (int i=0; i<favorites.size(); i++) {
			if (((DisplayList)favorites.get(i)).getID().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_calendar_selection_activity, menu);
		// The birthday menu item stays visible only while the stored ID is -2, matching the test
		// in createBirthdayCalendar.
		if (birthday.getCalID() != -2L) {
			menu.findItem(R.id.menu_new_birthday_calendar).setVisible(false);
		}
		actionbarHandler.filterMenu(menu);
		return true;
	}

	@Override
	public boolean onMenuOptionSelected(int item) {
		if(item == R.id.menu_create_local_calendar) {
			createLocalCalendar();
			return true;
		} else if (item == R.id.menu_help) {
			MenuActions.showHelp("CalendarSelectionActivity", this, false, false);
			return true;
		} else if (item == R.id.menu_calendar_setup_instructions) {
			MenuActions.showHelp("CalendarSetupInstructions", this, false, false);
			return true;
		} else if (item == R.id.menu_new_birthday_calendar) {
			createBirthdayCalendar();
			return true;
		} else if (item == android.R.id.home) {
			saveAndFinish();
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}

	@Override
	public String getActivityName() {
		return "CalendarSelectionActivity";
	}

	@Override
	public int getInitialIconForActionButton(int action_id) {
		if (action_id == R.id.menu_help) {
			return R.attr.icon_action_help;
		} else {
			return -1;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed here so leaving always saves. The repeat-count check keeps a
	    // held key from running saveAndFinish more than once.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        saveAndFinish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds two row lists, calendars and task lists, each mixing AccountHeader rows with item
	 * rows. activeList points at the one for the current mode, and getCount and getItem add a
	 * trailing content store row.
	 */
	private class CalendarAdapter extends BaseAdapter {
		private ArrayList calendarList;
		private ArrayList taskListsList;
		private ArrayList activeList;
		/**
		 * Set only for theme values 0 and 10; any other value leaves these at 0.
		 */
		private int favorite_on_res, favorite_off_res;
		private int selected_on_res, selected_off_res;

		public CalendarAdapter(boolean showingForTheFirstTime) {
			calendarList = new ArrayList();
			taskListsList = new ArrayList();

			int theme = ThemeHandler.getCurrentThemeName(CalendarSelectionActivity.this);

			if (theme == 0) {
				favorite_on_res = R.drawable.ic_action_favorite_on_dark;
				favorite_off_res = R.drawable.ic_action_favorite_off_dark;
				selected_on_res = R.drawable.action_visible_on_dark;
				selected_off_res = R.drawable.action_visible_off_dark;
			} else if (theme == 10) {
				favorite_on_res = R.drawable.ic_action_favorite_on_light;
				favorite_off_res = R.drawable.ic_action_favorite_off_light;
				selected_on_res = R.drawable.action_visible_on_light;
				selected_off_res = R.drawable.action_visible_off_light;
			}

			// Any exception, such as missing calendar access or a null cursor, stops loading. What
			// was read up to that point is kept, so calendarList may be empty or partial.
			try {
				Uri CALENDARS_URI = CalendarContract.Calendars.CONTENT_URI;
				// The getString and getInt calls below read columns by these positions, so the
				// order here must not change.
				String[] CALENDARS_INITIAL_PROJECTION = new String[]{
						CalendarContract.Calendars._ID,           // 0
						CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, //1
						CalendarContract.Calendars.VISIBLE,       // 2
						CalendarContract.Calendars.CALENDAR_COLOR,       // 3
						CalendarContract.Calendars.OWNER_ACCOUNT,	  // 4
						CalendarContract.Calendars.ACCOUNT_NAME,	//5
						CalendarContract.Calendars.ACCOUNT_TYPE, //6
						CalendarContract.Calendars.CALENDAR_TIME_ZONE, //7
						CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL //8
				};
				Cursor cursor = CalendarSelectionActivity.this.context.getContentResolver().query(CALENDARS_URI, CALENDARS_INITIAL_PROJECTION, null, null, null);
				while (cursor.moveToNext()) {
					String calDisplayName = cursor.getString(1);
					String ownerAccount = cursor.getString(4);
					String syncAccount = cursor.getString(5);
					String syncAccountType = cursor.getString(6);
					String timezone = cursor.getString(7);
					int accessLevel = cursor.getInt(8);

					// A calendar without a display name is named after its sync account, or else
					// its owner account. Rows with none of the three are skipped.
					if (calDisplayName == null && syncAccount != null) { //local, exchangeeas
						calDisplayName = syncAccount;
					} else if (calDisplayName == null && ownerAccount != null) { //feiertage
						calDisplayName = ownerAccount; 
					}

					if (calDisplayName != null) {
						String id = cursor.getString(0);

						int color;
						// Custom color and custom name from settings override the provider's
						// values, keyed by calendar ID.
						if (CalendarSelectionActivity.this.settings.hasCustomColor(id)) {
							color = CalendarSelectionActivity.this.settings.getCustomColor(id);
						} else {
							color = cursor.getInt(3);
						}

						String displayName;
						if (CalendarSelectionActivity.this.settings.hasCustomName(id)) {
							displayName = CalendarSelectionActivity.this.settings.getCustomName(id);
						} else {
							displayName = calDisplayName;
						}

						boolean isSelected;
						// On the setup run, selection comes from the provider's VISIBLE flag;
						// later runs use the stored selection.
						if (showingForTheFirstTime) {
							isSelected = cursor.getInt(2) != 0;
						} else {
							isSelected = CalendarSelectionActivity.this.settings.isCalendarSelected(id);
						}

						CalendarClass item = new CalendarClass(CalendarSelectionActivity.this.context, displayName, ownerAccount,
								id, color, isSelected, syncAccount, syncAccountType, timezone, accessLevel);

						calendarList.add(item);

						// Each favorite goes in after every entry whose stored position is less
						// than or equal to its own. This keeps favorites ordered by stored
						// position whatever order the rows arrive in. For example, with entries at
						// positions 0 and 2, a calendar at position 1 is inserted at index 1.
						if (CalendarSelectionActivity.this.settings.isCalendarFavorite(id) || (showingForTheFirstTime && isSelected)) {
							item.setFavorite(true);
							int pos = CalendarSelectionActivity.this.settings.getCalendarFavoritePosition(id);
							int i = 0;
							while (i < CalendarSelectionActivity.this.favorites.size() && CalendarSelectionActivity.this.settings.getCalendarFavoritePosition(((DisplayList) CalendarSelectionActivity.this.favorites.get(i)).getID()) <= pos) {  //right position
								i++;
							}
							CalendarSelectionActivity.this.favorites.add(i, item);
							if (showingForTheFirstTime) {
								// On the setup run, the new favorite flag is written to settings
								// right away, without a position.
								CalendarSelectionActivity.this.settings.updateFavoriteStateWithoutPosition(item);
							}
						}
					} 
				}
				cursor.close();
			} catch (Exception e) {
			}

			// Grouping runs after the loop, so favorites keep the order built above and only the
			// displayed list is rearranged.
			calendarList = sortCalendarListByAccount(calendarList);
			activeList = calendarList;

			if (CalendarSelectionActivity.this.settings.getTasksSupportEnabled()) {
				taskListsList = getTaskListsSortedByAccount();
			}

			// Drawn once, after calendars and task lists have both been added to favorites.
			CalendarSelectionActivity.this.favCalLayout.createFavoriteBar(CalendarSelectionActivity.this.favorites);
		}

		/**
		 * A header is added each time a task list's owner differs from the previous one's, so task
		 * lists come out grouped only as far as the plugin returns them grouped. An owner that
		 * matches no account adds no header, and its items take the previous account's name and
		 * type.
		 */
		private ArrayList getTaskListsSortedByAccount() {
			ArrayList taskListsSortedByAccount = new ArrayList();

			try {
				ArrayList taskListsList = ContentProviderUtil.getTasklists(CalendarSelectionActivity.this.context);
				Account[] accounts = ContentProviderUtil.getAccounts(CalendarSelectionActivity.this.context);

				String currentAccount = "";
				String accountName = "";
				int accountType = 0;
				for (Iterator iterator = taskListsList.iterator(); iterator.hasNext(); ) {
					TaskList taskList = (TaskList)iterator.next();

					if (!taskList.getOwner().equals(currentAccount)) {
						for (int i=0; i<accounts.length; i++) {
							if (accounts[i].getId().equals(taskList.getOwner())) {
								taskListsSortedByAccount.add(new AccountHeader(accounts[i].getTitle(), accounts[i].getType(), ""));
								currentAccount = taskList.getOwner();
								accountName = accounts[i].getTitle();
								accountType = accounts[i].getType();
								break;
							}
						}
					}

					DisplayList item = new TaskListClass(taskList.getTitle(), accountName, taskList.getOwner(), taskList.getId(), taskList.getColor(), taskList.isVisible(), accountType);
					taskListsSortedByAccount.add(item);

					// Task list favorites use the same stored-position insertion as calendars, so
					// both kinds share one order in favorites.
					if (CalendarSelectionActivity.this.settings.isCalendarFavorite(taskList.getId())) {
						item.setFavorite(true);
						int pos = CalendarSelectionActivity.this.settings.getCalendarFavoritePosition(taskList.getId());
						int i = 0;
						while (i < CalendarSelectionActivity.this.favorites.size() && CalendarSelectionActivity.this.settings.getCalendarFavoritePosition(((DisplayList) CalendarSelectionActivity.this.favorites.get(i)).getID()) <= pos) {  //right position
							i++;
						}
						CalendarSelectionActivity.this.favorites.add(i, item);
					}
				}
			} catch (Exception e) {}

			return taskListsSortedByAccount;
		}

		// sortiert die Listenelemente nach dem Account, also sind alle Elemente eines Accounts miteinander gruppiert
		private ArrayList sortCalendarListByAccount(ArrayList items) {
			// Maps each account name to the type of the first item seen for it. It then emits one
			// header per account, in getHeadersInSpecialOrder's order, followed by that account's
			// items in their original order; headers get type -1.
			ArrayList sorted = new ArrayList();

			Map accountHeaders = new HashMap();

			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				DisplayList item = (DisplayList)iterator.next();

				if(!accountHeaders.containsKey(item.getSyncAccount())){
					accountHeaders.put(item.getSyncAccount(), ((CalendarClass)item).getSyncAccountType());
				}
			}

			ArrayList sortedAccountHeaders = getHeadersInSpecialOrder(accountHeaders);
			for(Iterator iterator1 = sortedAccountHeaders.iterator(); iterator1.hasNext();) {
				String accountName1 = (String)iterator1.next();
				sorted.add(new AccountHeader(accountName1, -1, ""));

				for(Iterator<DisplayList> iterator2 = items.iterator(); iterator2.hasNext(); ){
					DisplayList item1 = (DisplayList)iterator2.next();
					if (item1.getSyncAccount().equals(accountName1)) {
						sorted.add(item1);
					}
				}
			}

			return sorted;
		}

		// Get accounts in this order :
		// 1) Google account
		// 2) Exchange account
		// 3) Local account
		private ArrayList getHeadersInSpecialOrder(Map accounts) {
			// Account names are taken pattern by pattern, with each pattern matched as a substring
			// of the account type, so a type of com.google comes first. Names matching no pattern,
			// including those with a null type, follow in HashMap key order, which is not fixed.
			ArrayList l = new ArrayList();

			Set keys = accounts.keySet();
			String[] list = new String[4];
			list[0] = "com.google";
			list[1] = "eas";
			list[2] = "exchange";
			list[3] = "LOCAL";
			// Devices whose manufacturer contains HTC use com.htc.pcsc for local calendars, so
			// that type takes the last pattern slot.
			if (Build.MANUFACTURER.contains("HTC")) {
				list[3] = "com.htc.pcsc";
			}

			for(int i = 0; i < list.length; i++) {
				String key1 = list[i];

				for(Iterator iterator1 = keys.iterator(); iterator1.hasNext();) {
					String key2 = ((String)iterator1.next());
					if(accounts.get(key2) != null && ((String)accounts.get(key2)).contains(key1))
						l.add(key2);
				}

			}

			for (Iterator iterator2 = keys.iterator(); iterator2.hasNext();) {
				String key = (String)iterator2.next();
				if(!l.contains(key))
					l.add(key);
			}

			return l;
		}

		/**
		 * Appends to the list for the current mode and makes that list the shown one.
		 */
		public void addItem(DisplayList item) {
			if (mode == 0) {
				calendarList.add(item);
				activeList = calendarList;
			} else if (mode == 1) {
				taskListsList.add(item);
				activeList = taskListsList;
			}
		}

		public void setItemAtPosition(int pos, DisplayList item) {
			if (mode == 0) {
				calendarList.set(pos, item);
				activeList = calendarList;
			} else if (mode == 1) {
				taskListsList.set(pos, item);
				activeList = taskListsList;
			}
		}

		public int getCount(){
			return activeList.size() + 1;	// the content store row after the list
		}

		/**
		 * The trailing index returns a bare Object, so the instanceof checks in the click listener
		 * reject it.
		 */
		public Object getItem(int i){
			if (i == activeList.size()) { // add calendar
				return new Object();
			} else {
				return activeList.get(i);
			}
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Returns calendar rows followed by task list rows, headers included, in the form
		 * saveChanges stores.
		 */
		public ArrayList getAllListItems() {
			ArrayList calendarList = this.calendarList;
			calendarList.addAll(taskListsList);
			return calendarList;
		}

		public ArrayList getListItemsOnActiveTab() {
			if (mode == 0) {
				return calendarList;
			} else {
				return taskListsList;
			}
		}

		public void setActiveList() {
			if (mode == 1) {
				activeList = taskListsList;
			} else {
				activeList = calendarList;
			}
			notifyDataSetChanged();
		}

		public View getView(final int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The trailing row is inflated fresh each time. Its button shows only when
			// Settings.VERSION is 0 and calendar access is present.
			if (position == activeList.size()) {		//when we are at the position where the last item is drawn
				View add_calendar_button = inflater.inflate(R.layout.content_store_button, null);
				LinearLayout contentStoreLayout = (LinearLayout) add_calendar_button.findViewById(R.id.content_store_layout);
				contentStoreLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MenuActions.openContentStore(CalendarSelectionActivity.this);
					}
				});

				// Show button only in version 0 and with calendar permission
				if (Settings.VERSION != 0 || !PermissionUtils.hasPermission(context, PermissionUtils.CALENDAR_PERMISSIONS)) {
					contentStoreLayout.setVisibility(View.GONE);
				} else {
					contentStoreLayout.setVisibility(View.VISIBLE);
				}

				return add_calendar_button;
			} else {
				final DisplayList item = (DisplayList)activeList.get(position);

				if (item instanceof AccountHeader) {
					// Header views are inflated fresh and tagged null, so the tag check below
					// never reuses a header as an item row.
					convertView = inflater.inflate(R.layout.account_header_item, null);
					convertView.setTag(null);
					TextView accountTitle = (TextView) convertView.findViewById(R.id.account_name);

					if (position == 0) {//dont show the margin for in the first item
						convertView.findViewById(R.id.optional_margin_top_view).setVisibility(View.GONE);
					} else {
						convertView.findViewById(R.id.optional_margin_top_view).setVisibility(View.VISIBLE);
					}

					accountTitle.setText(item.getName());
				} else {
					final ViewHolder holder;
					if (convertView == null || convertView.getTag() == null) {	//inflate each list item only once
						holder = new ViewHolder();
						convertView = inflater.inflate(R.layout.calendar_list_item, null);
						holder.calColor = convertView.findViewById(R.id.calColor);
						holder.calName = (TextView)convertView.findViewById(R.id.calName);
						holder.calEmail = (TextView)convertView.findViewById(R.id.calEmail);
						holder.calSelectedEye = (ImageButton)convertView.findViewById(R.id.calSelectedEye);
						holder.toggleFav = (ImageButton)convertView.findViewById(R.id.calFavoriteStar);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					holder.calColor.setBackgroundColor(item.getColor());
					holder.calName.setText(item.getName());

					//for calendars, show a little note behind the name when the calendar is readonly.
					if (item instanceof CalendarClass && ((CalendarClass)item).getAccessLevel() <= CalendarContract.Calendars.CAL_ACCESS_READ) {
						holder.calName.setText(holder.calName.getText() + " (" + getString(R.string.read_only) + ")");
					}

					// The email field is hidden for every row.
					holder.calEmail.setVisibility(View.GONE);
					updateImageButton(holder.calSelectedEye, selected_on_res, selected_off_res, item.isSelected());
					// Listeners are set again on each bind and close over this row's item and
					// holder, so a recycled view acts on the item it now shows.
					holder.calSelectedEye.setOnClickListener(new View.OnClickListener() {	//selected/deselected
						public void onClick(View v) {
							item.setSelected(!item.isSelected());

							// The favorite entry with the same ID, found in favorites, gets the
							// same selected state before the bar is redrawn.
							int pos = getPositionInFavoriteArrayList(item.getID());
							if(pos != -1)
								((DisplayList) favorites.get(pos)).setSelected(item.isSelected());

							CalendarSelectionActivity.this.updateImageButton(holder.calSelectedEye, selected_on_res, selected_off_res, item.isSelected());
							CalendarSelectionActivity.this.favCalLayout.createFavoriteBar(favorites);
						}
					});
					if (item.isFavorite()) {
						holder.toggleFav.setImageDrawable(CalendarSelectionActivity.this.getResources().getDrawable(favorite_on_res));
					} else {
						holder.toggleFav.setImageDrawable(CalendarSelectionActivity.this.getResources().getDrawable(favorite_off_res));
					}
					holder.toggleFav.setOnClickListener(new View.OnClickListener() {		//favorite/not favorite
						public void onClick(View v) {
							// Making an item a favorite also selects it and appends it to the end
							// of favorites. Removing it as a favorite deletes the first entry with
							// its ID.
							item.setFavorite(!item.isFavorite());
							if (item.isFavorite()) {
								holder.toggleFav.setImageDrawable(CalendarSelectionActivity.this.getResources().getDrawable(favorite_on_res));
								item.setSelected(true);
								CalendarSelectionActivity.this.updateImageButton(holder.calSelectedEye, selected_on_res, selected_off_res, item.isSelected());
								favorites.add(item); 
							} else {
								holder.toggleFav.setImageDrawable(CalendarSelectionActivity.this.getResources().getDrawable(favorite_off_res));
								int pos = getPositionInFavoriteArrayList(item.getID());
								if (pos != -1) {
									favorites.remove(pos);
								}
							}
							// The favorite flag is stored at once without a position. The order of
							// favorites is written later by saveChanges.
							settings.updateFavoriteStateWithoutPosition(item);
							favCalLayout.createFavoriteBar(favorites);
						}
					});

				}
				return convertView;
			}
		}
	}
	
	/**
	 * Keeps the views of one calendar_list_item row in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	static private class ViewHolder {
		View calColor;
		TextView calName;
		TextView calEmail;
		ImageButton calSelectedEye;
		ImageButton toggleFav;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 4001 is the calendar request from onCreate and is passed to PermissionUtils; the reload
		// after a grant happens in onResume. 2 is the contacts request from
		// createBirthdayCalendar, retried only when the first result is granted.
		if (requestCode == 4001) {
			PermissionUtils.handlePermissionResult(this, requestCode, permissions, grantResults);
		} else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createBirthdayCalendar();
		}
	}
}
