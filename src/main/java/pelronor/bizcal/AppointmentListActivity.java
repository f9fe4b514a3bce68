/*
 * Shows a scrolling agenda of calendar entries and tasks grouped by day, starting at today's
 * midnight, and lets the user search, open, edit, copy or delete entries and run batch operations
 * on a multi-selection. The list view loads itself, while this activity keeps the search state and
 * stores the day to return to in settings on pause, opening an entry or before a delete. onResume
 * reloads from that stored day, except on the first resume after onCreate. Batch work is started
 * through other activities whose results arrive in onActivityResult by request code, then handed
 * to a BatchOperationManager that calls batchOperationFinished when done.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.BizTasksUtil;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;

/**
 * The ActionbarHandler created in onCreate is given this activity as its listener, so action bar
 * buttons end up in onMenuOptionSelected just as options menu items do.
 */
public class AppointmentListActivity extends ThemeActivity implements
        ActionButtonListener {
    
    
    /**
     * Set at the end of onCreate and cleared by the first onResume, so the list that initList has
     * just loaded is not loaded a second time.
     */
    private boolean justCreated;
    private DayEntriesListView listView; 
    private TextView eventsSelectedCountTextView;
    private MenuItem menu_item_multi_selection;
    /**
     * Today's midnight in milliseconds, fixed in initList and reused by clearSearch, so leaving
     * search always goes back to the day the activity was created.
     */
    private long start_time;
    private LinearLayout appointmentListLayout;
    /**
     * Pixel height assumed for one list entry in getEntriesToLoad.
     */
    private final int min_space_entry = 60;
    /**
     * Together with searchValue, this decides whether reloads go through the filtered path of the
     * list view.
     */
    private boolean searchMode = false;
    String searchValue = "";
    /**
     * Tells the search handlers whether initSearch has already received the real search menu item;
     * if not, they call initSearch(null) before showing search.
     */
    boolean optionMenuHasBeenCreated = false;
    ActionbarHandler actionbarHandler;
    /**
     * Set when an entry is opened, so the next onPause keeps the day that loadAppointmentView
     * stored instead of overwriting it with the first visible day.
     */
    private boolean eventJustClicked = false;
    private boolean multiSelectionActive = false;
    /**
     * Non-null only while a batch operation is in progress. It is nulled in
     * batchOperationFinished, told on pause and resume whether this activity is running, and
     * needed by request code 22 in onActivityResult.
     */
    private BatchOperationManager batchOperationManager;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, which receives the layout id, because Android requires
        // window features to be requested before the content view is set.
        GeneralActionbar.prepareWindowFeatures(this);
       
        super.onCreate(savedInstanceState, R.layout.appointment_list_activity, 2);
        actionbarHandler = new ActionbarHandler(this, 3, false);
        CalendarNavigationAdapter naviagationAdapter = new CalendarNavigationAdapter(this, 3);
        actionbarHandler.initNavigation(naviagationAdapter, naviagationAdapter, 3, false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
       
        
        //Search mode
        Intent intent = getIntent();
        // A non-empty search value starts the activity in search mode. The extra is then emptied
        // on the stored intent, so a later getIntent in this activity no longer carries the
        // search.
        searchValue = intent.getStringExtra("searchValue");
        if ((searchValue != null) && (searchValue.length() != 0)) {
            searchMode = true;
            intent.putExtra("searchValue", "");
            setIntent(intent);
        }
        else {
            searchMode = false;
            // A missing extra becomes "", so trim and the list view never receive null.
            searchValue = "";
        }

        appointmentListLayout = (LinearLayout) this.findViewById(R.id.appointment_list_layout);
        
        listView = (DayEntriesListView) findViewById(R.id.dayEntriesListView);
        // Must run after listView and appointmentListLayout are looked up, because initList and
        // getEntriesToLoad use both.
        initList();
       
        //don't reload the listview in the onResume that follows onCreate
        justCreated = true; 
        settings.checkUpdate(this);
    }
    

    /**
     * Loads the list from today's midnight with the current search state, then attaches the empty
     * view and the context menu and wires up the buttons of the multi-selection bar.
     */
    private void initList() {
        Calendar dateToLoad = Calendar.getInstance();
        // Clears every time field, so for example 14:37:12.500 becomes 00:00:00.000 of the same
        // day.
        dateToLoad.set(Calendar.HOUR_OF_DAY, 0);
        dateToLoad.set(Calendar.MINUTE, 0);
        dateToLoad.set(Calendar.SECOND, 0);
        dateToLoad.set(Calendar.MILLISECOND, 0);
        start_time = dateToLoad.getTimeInMillis();
        listView.init(start_time, false, this, searchMode, searchValue);
        
       
        
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        // Without this registration a long press would not reach onCreateContextMenu.
        registerForContextMenu(listView);
        
        eventsSelectedCountTextView = (TextView) findViewById(R.id.events_selected_count);
        
        ImageButton cancel_multi_select_button = (ImageButton) findViewById(R.id.cancel_multi_select);
        cancel_multi_select_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endMultiSelection();
            }
        });
        
        ImageButton mark_all_or_range_button = (ImageButton) findViewById(R.id.mark_all_or_range);
        mark_all_or_range_button.setImageResource(R.drawable.mark_timespan);
        mark_all_or_range_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markRange();
            }
        });

        Button delete_selected_button = (Button) findViewById(R.id.delete_selected_button);
        delete_selected_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedEvents();
            }
        });
        Button move_selected_button = (Button) findViewById(R.id.move_selected_button);
        move_selected_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelectedEvents();
            }
        });
        Button copy_selected_button = (Button) findViewById(R.id.copy_selected_button);
        copy_selected_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedEvents();
            }
        });
        listView.setFocusableInTouchMode(true);
        listView.requestFocus();
    }
    
    
    /**
     * Estimates how many entries fit by dividing the layout height by min_space_entry and
     * rounding. For example 1000 px / 60 = 16.67, which gives 17. Before layout the height is 0,
     * so the result is 0.
     */
    public int getEntriesToLoad() {
        int count = appointmentListLayout.getHeight();
        float loadFloat = (float)count / (float)min_space_entry;
        return Math.round(loadFloat);
    }
    

    
    /**
     * Only startDay is shown, passed to the navigation adapter of the action bar.
     */
    public void updateDateRangeTextView(long startDay, long endDay) {
        CalendarNavigationAdapter naviagationAdapter = (CalendarNavigationAdapter) actionbarHandler.getNavigationAdapter();
        naviagationAdapter.setTime(startDay, 0);
    }

    
    /**
     * Falls back to the start of today. When the list has a first visible row, holds items and the
     * setting does not force a return to today, it uses the day of the top visible row so that a
     * resume lands where the user left off.
     */
    private long getDateToShowForResume() {
        long date = CalendarUtils.getStartOfToday();
        if ((listView.getFirstVisiblePosition() != -1) && (listView.getCount() > 0) && (!settings.getAgendaAlwaysReturnToToday())) {
            
            date = ((DayEntriesListAdapter) listView.getAdapter()).getDaysForEntriesAt(listView.getFirstVisiblePosition());
        }
        return date;
    }
    
    
  /**
   * Saves the day to return to, unless an entry was just opened; in that case loadAppointmentView
   * has already stored the day, and the flag is reset for the next pause.
   */
  @Override
  public void onPause() {
      super.onPause();
      long date = getDateToShowForResume();
      
      if (!eventJustClicked) {
          settings.setDateToShow(date); 
      }
      else {
          eventJustClicked = false;
      }
      settings.setLastActivity("AppointmentListActivity");
      
      // Tells a running batch operation that this activity is no longer in the foreground.
      if (batchOperationManager != null) batchOperationManager.setParentIsStillRunning(false);
  }
  
  
    /**
     * Shows the action bar search filled with the current term and returns false, meaning the
     * platform's own search UI is not reported as started.
     */
    @Override
    public boolean onSearchRequested() {
        
        if (optionMenuHasBeenCreated) {
            actionbarHandler.showSearch(searchValue);
        }
        else {
            actionbarHandler.initSearch(null);
            actionbarHandler.showSearch(searchValue);
        }
        return false;
    }    
    
    /**
     * Reloads from the day stored on pause, except right after onCreate. If the birthday calendar
     * was added or removed, the options menu is rebuilt so onCreateOptionsMenu can update the
     * birthday item.
     */
    @Override
    public void onResume() {
      super.onResume();
      settings.checkTasksSupport(false);
      
      //Don't reload the listview if it has just been created
      if (!justCreated) {
          long date = settings.getDateToShow();
          reloadListView(date, false, searchMode);
      }
      justCreated = false;
      actionbarHandler.resumeNavigation();
      Settings.NAVIGATION_SPINNER_SELECTED = false;
      
      if (batchOperationManager != null) batchOperationManager.setParentIsStillRunning(true);
      
      if (Birthday.calAddedOrRemoved(this)) {
          invalidateOptionsMenu();
      }
      
      Util.showInterstitialAd(this, settings);
    }
    
    
   
    /**
     * Calendar entries are handed to AppointmentViewActivity through its static entry field; tasks
     * are opened by their original task id through BizTasksUtil. Either way the return day is
     * stored first and eventJustClicked keeps onPause from replacing it. Entries of any other type
     * do nothing.
     */
    public void loadAppointmentView(Entry entry, long date) {
        if (entry instanceof CalendarEntry) {
            AppointmentViewActivity.entry = (CalendarEntry) entry;
            eventJustClicked = true;
            
            if (settings.getAgendaAlwaysReturnToToday()) {
                settings.setDateToShow(CalendarUtils.getStartOfToday()); 
            }
            else settings.setDateToShow(date); 
            
            Intent i = new Intent(this, AppointmentViewActivity.class);
            startActivity(i); 
        }
        else if (entry instanceof TaskEntry) {
            eventJustClicked = true;
            
            if (settings.getAgendaAlwaysReturnToToday()) {
                settings.setDateToShow(CalendarUtils.getStartOfToday());
            }
            else settings.setDateToShow(date);
            startActivity(BizTasksUtil.getViewTaskIntent(context, ((TaskEntry)entry).getOriginalTasksId()));
        }
        
    }
    
   
    
    
    /**
     * Stores the day of the row before deleting, so the later refresh returns to that day.
     */
    private void deleteEvent(int position) {
        long daysForEntry = ((DayEntriesListAdapter) listView.getAdapter()).getDaysForEntriesAt(position);
        settings.setDateToShow(daysForEntry);
        MenuActions.deleteEvent(this, ((DayEntriesListAdapter) listView.getAdapter()).getEntryAt(position));
    }
    
    
    
    /**
     * Mode 24 is both the request code and the extra, and onActivityResult maps it to
     * startCopyEventsToDay.
     */
    private void copySelectedEvents() {
        if (((DayEntriesListAdapter) listView.getAdapter()).getCheckedItemTagsSize() == 0) {
            Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
        }
        else {
            moveOrCopySelectedEventsToDay(24);
        }
    }
    
    
    private void moveSelectedEvents() {
        if (((DayEntriesListAdapter) listView.getAdapter()).getCheckedItemTagsSize() == 0) {
            Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
        }
        else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.move_events));
            alert.setCancelable(true);
            CharSequence[] options = new CharSequence[2];
            options[0] = getString(R.string.move_events_to_day);
            options[1] = getString(R.string.move_events_time);
            
            // Option 0 opens the date picker with request code 23, which ends in
            // startMoveEventsToDay. Option 1 asks for a time offset with request code 25.
            alert.setItems(options, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                moveOrCopySelectedEventsToDay(23);
                                break;
                            case 1:
                                moveSelectedEventsByTime();
                                break;
                        }
                    }
                }
            );
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }
    
    
    /**
     * Opens DateSelectionActivity with both from and to preset to the date of the first selected
     * item. operationMode is also the request code, which is how onActivityResult tells a move
     * from a copy.
     */
    private void moveOrCopySelectedEventsToDay(int operationMode) { 
        
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(((DayEntriesListAdapter) listView.getAdapter()).getDateForFirstSelectedItem());
        
        Intent intent = new Intent(this, DateSelectionActivity.class);
        intent.putExtra("fromYear", startDate.get(Calendar.YEAR));
        intent.putExtra("fromMonth", startDate.get(Calendar.MONTH));
        intent.putExtra("fromDay", startDate.get(Calendar.DATE));
        intent.putExtra("request_code", operationMode);
        intent.putExtra("toYear", startDate.get(Calendar.YEAR));
        intent.putExtra("toMonth", startDate.get(Calendar.MONTH));
        intent.putExtra("toDay", startDate.get(Calendar.DATE));

        startActivityForResult(intent,operationMode);
    }
    
    
    /**
     * Reuses IndividualReminderActivity with operation_mode 1 to ask for a minute count, which
     * comes back under request code 25.
     */
    private void moveSelectedEventsByTime() {
        Intent intent = new Intent(this, IndividualReminderActivity.class);
        intent.putExtra("operation_mode", 1);
        startActivityForResult(intent, 25);
    }
    
    
    /**
     * Each batch start builds a new manager from the items checked at that moment and keeps it in
     * the field, so lifecycle calls and request code 22 can reach it.
     */
    private void startMoveEventsByTime(int minuteCount) {
        ArrayList<Long> checkedItemTags = ((DayEntriesListAdapter) listView.getAdapter()).getAllCheckedItems();
        batchOperationManager = new BatchOperationManager(checkedItemTags, this);
        batchOperationManager.moveAllEventsByTime(minuteCount);
    }
    
    
    private void startMoveEventsToDay(long toDay) {
        ArrayList<Long> checkedItemTags = ((DayEntriesListAdapter) listView.getAdapter()).getAllCheckedItems();
        batchOperationManager = new BatchOperationManager(checkedItemTags, this);
        batchOperationManager.moveAllEventsToDay(toDay);
    }
    

    
    private void startCopyEventsToDay(long toDay) {
        ArrayList<Long> checkedItemTags = ((DayEntriesListAdapter) listView.getAdapter()).getAllCheckedItems();
        batchOperationManager = new BatchOperationManager(checkedItemTags, this);
        batchOperationManager.copyAllEventsToDay(toDay);
    }
    
    
    private void deleteSelectedEvents() {
        // Captured before the dialog opens, so a Yes deletes exactly the items that were counted
        // in the message.
        final ArrayList<Long> checkedItemTags = ((DayEntriesListAdapter) listView.getAdapter()).getAllCheckedItems();
        if (checkedItemTags.size() == 0) {
            Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
        }
        else {
            String message;
            // More than 9 items switches to the panic wording; for example, 10 selected items are
            // formatted into batch_delete_confirm_panic and 9 into batch_delete_confirm.
            if (checkedItemTags.size() > 9) message = String.format(getString(R.string.batch_delete_confirm_panic), checkedItemTags.size()); 
            else message = String.format(getString(R.string.batch_delete_confirm), checkedItemTags.size());
            
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(message);
            alert.setCancelable(true);
            
            alert.setPositiveButton(getString(R.string.yes), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        batchOperationManager = new BatchOperationManager(checkedItemTags, AppointmentListActivity.this);
                        batchOperationManager.deleteAllEvents();
                    }
                }
            );
            alert.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            
        }
    }
    
    
    /**
     * Drops the manager and clears every check mark, then stores the current top day. With startup
     * true it ends multi-selection and restarts the activity; otherwise it reloads the list in
     * place.
     */
    public void batchOperationFinished(boolean startup) {
        batchOperationManager = null;
        ((DayEntriesListAdapter) listView.getAdapter()).setCheckedItemTags(new ArrayList<Long>());
        settings.setDateToShow(getDateToShowForResume());
        if (startup) {
            endMultiSelection();
            MenuActions.restartActivity(this);
        }
        else refreshData();
    } 

  
    /**
     * Request codes: 22 continues a pending batch delete, 23 moves the selection to a day, 24
     * copies it to a day, 25 moves it by minutes and 30 marks a date range.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 22) {
            if (resultCode == RESULT_OK) {
                // Defaults are -1 and 3. A delete step is started only when action_mode is 0 and a
                // batch manager still exists.
                int which_event = data.getIntExtra("recurrent_event_mode", -1);
                int reminderType = data.getIntExtra("action_mode", 3);
                if (batchOperationManager != null) {
                    if (reminderType == 0) {
                        batchOperationManager.startDeleteTask(which_event);
                    }
                }
            }
        }  
        else if (requestCode == 23) {
            if (resultCode == RESULT_OK) {
                int year = data.getIntExtra("fromYear", 0);
                int month = data.getIntExtra("fromMonth", 0);
                int day = data.getIntExtra("fromDay", 0);
                
                Calendar newDate = Calendar.getInstance();
                // set() keeps the milliseconds of the current time, so getStartOfDay is what
                // normalises the value to midnight. The month is 0-based, as it was when it was
                // sent in moveOrCopySelectedEventsToDay.
                newDate.set(year, month, day, 0, 0, 0);
                
                long newDateLong = CalendarUtils.getStartOfDay(newDate.getTimeInMillis());
                startMoveEventsToDay(newDateLong);
            }
        }
        else if (requestCode == 25) {
            if (resultCode == RESULT_OK) {
                int minuteCount = data.getIntExtra("minutes", 0);
                // A minutes value of -1 is skipped. The sign comes from value_is_positive, so 30
                // with false becomes -30, and a result of 0 starts nothing.
                if (minuteCount != -1) {
                    boolean isPos = data.getBooleanExtra("value_is_positive", true);
                    if (!isPos) minuteCount = -minuteCount;
                    if (minuteCount != 0) startMoveEventsByTime(minuteCount);
                }
            }
        }
        else if (requestCode == 24) {
            if (resultCode == RESULT_OK) {
                int year = data.getIntExtra("fromYear", 0);
                int month = data.getIntExtra("fromMonth", 0);
                int day = data.getIntExtra("fromDay", 0);
               
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day, 0, 0, 0);
                
                long newDateLong = CalendarUtils.getStartOfDay(newDate.getTimeInMillis());
                startCopyEventsToDay(newDateLong);
            }
        }
        else if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                
                //start marking range
                int year = data.getIntExtra("fromYear", 0);
                int month = data.getIntExtra("fromMonth", 0);
                int day = data.getIntExtra("fromDay", 0);
                
                int toYear = data.getIntExtra("toYear", 0);
                int toMonth = data.getIntExtra("toMonth", 0);
                int toDay = data.getIntExtra("toDay", 0);
               
                Calendar startDate = Calendar.getInstance();
                startDate.set(year, month, day, 0, 0, 0);
                // Clearing milliseconds makes the difference a whole number of hours, and rounding
                // absorbs daylight saving shifts. For example, the 1st to the 3rd gives
                // 172,800,000 / 86,400,000 = 2.0, while a 47-hour gap gives 1.96, which rounds to
                // 2; adding 1 then yields 3 days.
                startDate.set(Calendar.MILLISECOND, 0);
                
                Calendar endDate = Calendar.getInstance();
                endDate.set(toYear, toMonth, toDay, 0, 0, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                
                float dayfloat = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 8.64E7f;
                int dayCount = Math.round(dayfloat);
                dayCount = dayCount + 1; //inclusive                
 
                startMarkRange(startDate.getTimeInMillis(), dayCount);
 
            }  
        }
    }
   
    
    
    /**
     * Jumps to today with smooth scrolling, keeping any active search filter.
     */
    private void gotoToday() {
        long today = CalendarUtils.getStartOfToday();
        reloadListView(today, true, searchMode);
    }
    
    
   
    
    
    public void refreshData() {
        //reload the list
        reloadListView(CalendarUtils.getStartOfDay(settings.getDateToShow()), false, searchMode);
    }

    /**
     * The filtered path uses the current searchValue; otherwise an unfiltered reload is done at
     * dateToGo.
     */
    private void reloadListView(long dateToGo, boolean smoothScroll, boolean filteredReload) {
        if (filteredReload) listView.reloadFilteredListView(searchValue, dateToGo, smoothScroll);
        else listView.reload(dateToGo, smoothScroll);
        
    }
    
  
    
    
    /**
     * The button bar and the counter are always shown or hidden together.
     */
    private void toggleVisibilityForMultiSelection(int visibilityCode) {
        View multi_selection_buttons_layout = findViewById(R.id.multi_selection_buttons_layout);
        multi_selection_buttons_layout.setVisibility(visibilityCode);
        View multi_selection_counter_layout = findViewById(R.id.multi_selection_counter_layout);
        multi_selection_counter_layout.setVisibility(visibilityCode);
    }
    
    
    private void endMultiSelection() {
        toggleVisibilityForMultiSelection(View.GONE);
        ((DayEntriesListAdapter) listView.getAdapter()).setMultiSelectMode(false);
        if (menu_item_multi_selection != null) {
            menu_item_multi_selection.setTitle(getString(R.string.start_multi_select));
        }
        multiSelectionActive = false;
    }
    
    
    /**
     * The long-pressed entry is preselected only when it is not read-only, and the counter starts
     * at 1 in that case, otherwise at 0. Passing null, as the options menu does, starts with
     * nothing selected.
     */
    private void startMultiSelection(Entry multiCalEntry) {
        toggleVisibilityForMultiSelection(View.VISIBLE);
        ((DayEntriesListAdapter) listView.getAdapter()).setMultiSelectMode(true);
        if (multiCalEntry != null) {
            if (!(multiCalEntry.isReadOnly())) {
                ((DayEntriesListAdapter) listView.getAdapter()).addToMultiSelection(multiCalEntry);
            }
        }
        int count = (multiCalEntry != null && !multiCalEntry.isReadOnly()) ? 1 : 0;
        setMultiSelectionCount(count);
        if (menu_item_multi_selection != null) {
            menu_item_multi_selection.setTitle(getString(R.string.end_multi_select));
        }
        multiSelectionActive = true;
    }
    
    
    /**
     * Uses the singular string only for exactly 1. For example, 3 gives "3 " + events + " " +
     * selected.
     */
    public void setMultiSelectionCount(int count) {
        String more = getString((count == 1) ? R.string.event : R.string.events);
        eventsSelectedCountTextView.setText(count + " " + more + " " + getString(R.string.selected)); 
    }
    
    
    
    /**
     * The chosen range comes back under request code 30 and is handled by startMarkRange.
     */
    public void markRange() {
        Intent intent = new Intent(this, BatchOperationMarkRangeDialog.class);
        startActivityForResult(intent, 30);
    }
    
    
    /**
     * Makes the list load the range size when the range exceeds the current day count, or when the
     * current count is above 21. For example, 14 with a 30-day range becomes 30, 28 with 5 becomes
     * 5, and 14 with 5 stays 14. The adapter marks the range only after the reload.
     */
    private void startMarkRange(long start, int dayCount) {
        if ((dayCount > listView.getDaysToLoad()) || (listView.getDaysToLoad() > 21)) {
            listView.setDaysToLoad(dayCount);
        }
        ((DayEntriesListAdapter) listView.getAdapter()).markRangeAfterReload(start, dayCount);
        reloadListView(start, false, searchMode);
    }
    

    
    
    /**
     * Connects search to the real menu item and reopens it without the keyboard when in search
     * mode. It hides multi-select in ad mode and the add-task item without task support, and hides
     * the birthday item when the birthday calendar id is -2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_appointmentlist_activity, menu);
        actionbarHandler.initSearch(menu.findItem(R.id.menu_search));
        actionbarHandler.filterMenu(menu);
        
        if (searchMode) {
            actionbarHandler.showSearch(searchValue);
            actionbarHandler.closeKeyboard();
        }
        
        optionMenuHasBeenCreated = true;
        menu_item_multi_selection = menu.findItem(R.id.menu_multi_selection);
        if (Settings.getAdMode()) menu_item_multi_selection.setVisible(false);
        if (multiSelectionActive) menu_item_multi_selection.setTitle(getString(R.string.end_multi_select));
        else menu_item_multi_selection.setTitle(getString(R.string.start_multi_select));
        
        if (!(settings.getTasksSupportEnabled())) {
            menu.findItem(R.id.menu_add_task).setVisible(false);
        }
        else {
            menu.findItem(R.id.menu_calendar).setTitle(R.string.select_calendars_and_lists);
        }
        
        if (birthday.getCalID() == -2L) {
            menu.findItem(R.id.menu_new_birthday).setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }
  
    /**
     * Shared by the options menu and the action bar buttons. It returns false for any id not
     * listed, so the selection counts as unhandled.
     */
    @Override
    public boolean onMenuOptionSelected(int id) {
     
        if (id == R.id.menu_new_birthday) {
            birthday.newBirthday(this);
            return true;
        }
        else if (id == R.id.menu_calendar) {
            MenuActions.startCalendarSelectionActivity(this, false, false);
            return true;
        }
        else if (id == R.id.menu_today) {
            gotoToday();
            return true;
        }
        else if (id == R.id.menu_settings) {
            MenuActions.startSettingsActivity(this);
            return true;
        }
        else if (id == R.id.menu_help) {
            showHelp();
            return true;
        }
        else if (id == R.id.menu_sync_now) {
            MenuActions.syncNow(this);
            return true;
        }
        else if (id == R.id.menu_add_event) {
            MenuActions.startNewEventActivity(this, 0);
            return true;
        }
        else if (id == R.id.menu_search) {
            if (optionMenuHasBeenCreated) {
                actionbarHandler.showSearch(searchValue);
            }
            else {
                actionbarHandler.initSearch(null);
                actionbarHandler.showSearch(searchValue);
            }
            return true;
        }
        else if (id == R.id.menu_multi_selection) {
            if (!multiSelectionActive) startMultiSelection(null);
            else endMultiSelection();
            return true;
        }
        else if (id == R.id.menu_add_task) {
            MenuActions.addTask(this, 0);
            return true;
        }
        else if (id == R.id.menu_upgrade) {
            MenuActions.showUpgradeMessage(this);
            return true;
        }
       
        return false;
    }
    
    /**
     * Events and tasks use the same item ids (2 edit, 3 delete, 4 copy), so onContextItemSelected
     * handles both through MenuActions. An entry of neither type gets only the new-event, new-task
     * and multi-select items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo){
        if (v.getId()==R.id.dayEntriesListView) {
            menu.setHeaderTitle(R.string.choose_action);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Entry entry = ((DayEntriesListAdapter) listView.getAdapter()).getEntryAt(info.position);
            menu.add(0, 0, 0, getString(R.string.newEvent));
            if (settings.getTasksSupportEnabled()) {
                menu.add(0, 5, 0, getString(R.string.menu_add_new_task));
            }

            //Event specific menu items
            if (entry instanceof CalendarEntry) {
                menu.add(0, 2, 0, getString(R.string.editEvent));
                menu.add(0, 3, 0, getString(R.string.deleteEvent));
                menu.add(0, 4, 0, getString(R.string.copyEvent));
            }
            
            //Task Specific menu items
            else if (entry instanceof TaskEntry) {
                menu.add(0, 2, 0, getString(R.string.menu_edit_task));
                menu.add(0, 3, 0, getString(R.string.menu_delete_task));
                menu.add(0, 4, 0, getString(R.string.menu_copy_task));
            }
            
            //Generic menu items
            if (!Settings.getAdMode()) {
                menu.add(0, 10, 0, getString(R.string.start_multi_select));
            }
        }
    }
    
    /**
     * The position comes from the context menu info of the list row that was long-pressed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case 0:
            // Create new calendar entry
            long daysForEntry = ((DayEntriesListAdapter) listView.getAdapter()).getDaysForEntriesAt(info.position);
            MenuActions.startNewEventActivity(this, daysForEntry);
            break;
        case 5:
            // Create new task entry
            long daysForEntry3 = ((DayEntriesListAdapter) listView.getAdapter()).getDaysForEntriesAt(info.position);
            MenuActions.addTask(this, daysForEntry3);
            break;
        case 2:
            // Edit entry
            Entry entryToShow = ((DayEntriesListAdapter) listView.getAdapter()).getEntryAt(info.position);
            MenuActions.editEvent(this, entryToShow);
            break;
        case 3:
            // Delete entry
            deleteEvent(info.position);
            break;
        case 4:
            // Copy entry
            Entry entryToShow2 = ((DayEntriesListAdapter) listView.getAdapter()).getEntryAt(info.position);
            MenuActions.startCopyEventActivity(this, entryToShow2, true);
            break;
        case 10:
            // Start multi select
            Entry entry = ((DayEntriesListAdapter) listView.getAdapter()).getEntryAt(info.position);
            startMultiSelection(entry);
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public String getActivityName() {
      return "AppointmentListActivity"; 
    }
    
    /**
     * Trims the term and reloads the filtered list, passing 0 as the date.
     */
    public void filterList(String search) {
        searchMode = true;
        searchValue = search.trim();
        listView.reloadFilteredListView(searchValue, 0, false);
        
    }
    
    /**
     * Leaves search by re-initialising the list from start_time with an empty filter, not from the
     * stored day.
     */
    public void clearSearch() {
        searchMode = false;
        searchValue = "";
        listView.init(start_time, false, this, false, "");
    }
    
    /**
     * Returns theme attribute ids for the add-event and search buttons and 0 for any other button.
     */
    @Override
    public int getInitialIconForActionButton(int actionButtonID) {
        if (actionButtonID == R.id.menu_add_event) {
            return R.attr.icon_action_addEvent;
        }
        else if (actionButtonID == R.id.menu_search) {
            return R.attr.icon_action_search;
        }
        else return 0;
    }


    @Override
    public void onStart() {
        super.onStart();
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * When the start view setting is 3 an interstitial is shown right away; otherwise a flag asks
     * for it to be shown on the next resume.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (settings != null) {
            if (settings.getStartView() == 3) {
                AdsUtil.showInterstitialOnBackPress(this);
            } else {
                settings.setShowInterstitialOnResume(true);
            }
        }
    }
}
