/*
 * Shows one calendar day as a list of entries inside a ViewSwitcher that holds two DayLayout
 * views; a horizontal fling loads the next or previous day into the hidden view and animates it
 * in. The day on screen is written to the shared settings in onPause and read back in onResume, so
 * other screens and a later restart reopen the same day. A multi-selection mode lets the user
 * delete, move or copy checked entries: the target day or time shift comes back through
 * onActivityResult by request code and is handed to a BatchOperationManager, which calls
 * batchOperationFinished when done. After a manual or pending sync, a short timed loop reloads the
 * day while sync status changes.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welmerel.biztasks.plugin.BizTasksUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;

public class DayActivity extends ThemeActivity
implements ViewSwitcher.ViewFactory, 
Animation.AnimationListener,
GestureDetector.OnGestureListener, 
View.OnTouchListener,
ActionButtonListener {
	
	/**
	 * Holds the two DayLayout views built by makeView; the visible one is the current view, and
	 * the other is reloaded and shown by doNext and doPrev.
	 */
	private ViewSwitcher viewSwitcher;
	private GestureDetector gestureDetector;
	private Animation inAnimNext;
	private Animation outAnimNext;
	private Animation outAnimPrev;
	private Animation inAnimPrev;
	/**
	 * Midnight of the day taken from the launching intent; makeView gives it to every DayLayout it
	 * builds, so it must be set before the factory is installed.
	 */
	private long day_start_time;
	private LinearLayout dayLayout;
	/**
	 * True from onCreate until the end of the first onResume, so that first resume does not reload
	 * a view that was just built with the right day.
	 */
	private boolean justCreated;
	/**
	 * Time in milliseconds of the last fling that changed the day; a fling within 250 ms of it is
	 * ignored.
	 */
	private long lastFlingTime;
	/**
	 * Minimum horizontal travel in pixels for a fling to count; onCreate replaces the 100 with
	 * half the screen density, e.g. 480 dpi gives 240 px.
	 */
	private int swipe_x_min_distance=100;
	/**
	 * Zone seen at creation or at the last zone change; onResume compares it with the current zone
	 * to catch a device zone change.
	 */
	private TimeZone currentTimeZone;
	private Handler handlerRefresh;
	private Runnable runnableRefresh;
	/**
	 * Handle of the registered sync status listener; it is non-null only while the listener is
	 * registered, and onPause removes it and sets it back to null.
	 */
	private Object handleStatusChangeListener;
	/**
	 * Operation started by delete, move or copy; it is replaced on each new start and cleared in
	 * batchOperationFinished.
	 */
	private BatchOperationManager batchOperationManager;
	private TextView eventsSelectedCountTextView;
	private boolean multiSelectionActive=false;
	private ActionbarHandler actionbar;
	/**
	 * Set once the options menu exists; until then search must call initSearch(null) before
	 * showSearch.
	 */
	private boolean optionMenuHasBeenCreated=false;
	/**
	 * Stays null until the options menu is built, which is why every title change first checks it.
	 */
	private MenuItem menu_item_multi_selection;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	GeneralActionbar.prepareWindowFeatures(this);
        super.onCreate(savedInstanceState, R.layout.day_activity, 2);
        
        
        // The action bar must exist before updateDayTextView runs, because that method reads its
        // navigation adapter.
        actionbar = new ActionbarHandler(this, 0, false);
        CalendarNavigationAdapter navigationAdapter = new CalendarNavigationAdapter(this,2);
        actionbar.initNavigation(navigationAdapter,navigationAdapter,2,false);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        lastFlingTime=0l;
        Intent intent = getIntent();
        // A widget launch stores its day, or the start of today, as the day to show, then clears
        // the flag and stores the intent back so a later read of the same intent does not repeat
        // this.
        if (intent.getBooleanExtra("pelronor.bizcal.start_from_widget",false)) {
        	long startTime = intent.getLongExtra("dayStartTime", CalendarUtils.getStartOfToday());
        	settings.setDateToShow(startTime);            
        	intent.putExtra("pelronor.bizcal.start_from_widget", false);
        	setIntent(intent);
        }
        
        // Must come before setFactory, since the ViewSwitcher calls makeView for both child views
        // as soon as the factory is set, and makeView reads day_start_time.
        this.getStartTimeFromIntent(intent);
        dayLayout = (LinearLayout) findViewById(R.id.day_layout);
        
        this.updateDayTextView(day_start_time);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.day_activity_viewswitcher);
        viewSwitcher.setFactory(this);
        View currentView = viewSwitcher.getCurrentView();
        currentView.requestFocus();
        
        inAnimPrev = AnimationUtils.loadAnimation(this, R.anim.left_to_right_in);
        outAnimPrev = AnimationUtils.loadAnimation(this, R.anim.left_to_right_out);
        inAnimNext = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
        outAnimNext = AnimationUtils.loadAnimation(this, R.anim.right_to_left_out);
        
        // Touches on the day layout go through onTouch to the gesture detector, which reports
        // flings to onFling.
        dayLayout.setOnTouchListener(this);
        gestureDetector = new GestureDetector(this);
        currentTimeZone = Calendar.getInstance().getTimeZone();
        
        eventsSelectedCountTextView = (TextView) findViewById(R.id.events_selected_count);
        
        ImageButton cancelMultiSelectImageButton = (ImageButton) findViewById(R.id.cancel_multi_select);
        cancelMultiSelectImageButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		endMultiSelection();
        	}
		});
        
        ImageButton markAllImageButton = (ImageButton) findViewById(R.id.mark_all_or_range);
        markAllImageButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		markAll();
        	}
		});
        
        Button deleteSelectedButton = (Button) findViewById(R.id.delete_selected_button);
        deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		deleteSelectedEvents();
        	}
		});
        
        Button moveSelectedButton = (Button) findViewById(R.id.move_selected_button);
        moveSelectedButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		moveSelectedEvents();
        	}
		});
        
        Button copySelectedButton = (Button) findViewById(R.id.copy_selected_button);
        copySelectedButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		copySelectedEvents();
        	}
		});

        this.settings.checkUpdate(this);

        justCreated = true;

    	// Example: a 320 dpi screen needs a 160 px swipe.
    	swipe_x_min_distance = getResources().getDisplayMetrics().densityDpi / 2;

    }

	/**
	 * Sets day_start_time to local midnight of the intent's dayStartTime, or of the present moment
	 * when that extra is absent; e.g. 14:35 on some day becomes 00:00:00.000 on that day.
	 */
	private void getStartTimeFromIntent(Intent intent) {
		
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(intent.getLongExtra("dayStartTime", cal.getTimeInMillis()));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        day_start_time = cal.getTimeInMillis();         
	}

	/**
	 * Passes the day to the navigation adapter, with 0 as its second value, so the action bar
	 * title shows that day.
	 */
	public void updateDayTextView(long time) {
		
		CalendarNavigationAdapter navigationAdapter = (CalendarNavigationAdapter) actionbar.getNavigationAdapter();
		navigationAdapter.setTime(time,0L);
	}

	/**
	 * Both views start on day_start_time; registering the list for a context menu makes a long
	 * press on an entry reach onCreateContextMenu.
	 */
	@Override
	public View makeView() {
		DayLayout dl = new DayLayout(day_start_time,this);
        dl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT));
        DayEntriesListView lv = dl.getListView();
        if (lv != null)
        	registerForContextMenu(lv);
		return dl;
	}
	
	/**
	 * Multi-selection is ended first, while the view being left is still current, so its adapter
	 * leaves selection mode and the selection buttons hide. The next day is computed from the
	 * current view's start, written to the hidden view, and that view is shown. With only two
	 * views, showNext always flips to the other one, so the direction comes only from the
	 * animation pair.
	 */
	public void doNext() {
		endMultiSelection();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		// a daylight saving shift can leave the time at 23:00 of the previous day
        if (cal.get(Calendar.HOUR_OF_DAY)==23) {
			// Example: a start that lands on 23:00 of day D is pushed to 23:00 of D+1 and then set
			// to 00:00 of D+1.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
        }
		((DayLayout) viewSwitcher.getNextView()).getListView().setStartTime(cal.getTimeInMillis(),false);
		viewSwitcher.setInAnimation(inAnimNext);
		viewSwitcher.setOutAnimation(outAnimNext);
		viewSwitcher.showNext();		
	}
	
	/**
	 * Same flow as doNext but one day back and with the left-to-right animations; it has no 23:00
	 * correction.
	 */
	public void doPrev() {
		endMultiSelection();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		((DayLayout) viewSwitcher.getNextView()).getListView().setStartTime(cal.getTimeInMillis(),false);
		viewSwitcher.setInAnimation(inAnimPrev);
		viewSwitcher.setOutAnimation(outAnimPrev);
		viewSwitcher.showNext();
	}

	
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/**
	 * Always returns true, and any exception inside is swallowed, so a bad event never leaves this
	 * method. Example with a 240 px minimum: a move from x 500 to x 200 is 300 px leftward and,
	 * with enough speed, shows the next day.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A finger moving left (start x greater than end x) goes to the next day, and moving
			// right goes to the previous day. Both also need a horizontal speed above 30.
			if (e1.getX() - e2.getX() > swipe_x_min_distance && Math.abs(velocityX) > 30) {
				// Debounce: only one day change per 250 ms.
				if (Math.abs(System.currentTimeMillis()- lastFlingTime) > 250) {
					lastFlingTime = System.currentTimeMillis();
					doNext();
				}
			}  else if (e2.getX() - e1.getX() > swipe_x_min_distance && Math.abs(velocityX) > 30) {
				if (Math.abs(System.currentTimeMillis()- lastFlingTime) > 250) {
					lastFlingTime = System.currentTimeMillis();
					doPrev();
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, 
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent event) {
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Every touch on the day layout is fed to the detector and reported as consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onResume() {
		super.onResume();

		settings.checkTasksSupport(false);

		// Later resumes reload the current view with the stored day, which another screen may have
		// changed while this one was paused.
		if (!justCreated)
			((DayLayout) viewSwitcher.getCurrentView()).getListView().setStartTime(settings.getDateToShow(),false);
		
		// Restarts the refresh loop if an earlier sync countdown had not run out when the activity
		// paused.
		if (Settings.syncRefreshTimes > 0)
			this.checkActiveSync();
		
		// After a device zone change the stored day is adjusted from the old zone to the new one,
		// the view reloads, the new zone is recorded and the activity is restarted.
		if (!currentTimeZone.equals(Calendar.getInstance().getTimeZone())) {
			MenuActions.adjustDateToShow(currentTimeZone, Calendar.getInstance().getTimeZone(), this);
			((DayLayout) viewSwitcher.getCurrentView()).getListView().setStartTime(settings.getDateToShow(),false);
			currentTimeZone = Calendar.getInstance().getTimeZone();
			MenuActions.restartActivity(this);
		}

        actionbar.resumeNavigation();
        // onPause skips saving the day while this flag is true; resetting it here limits that skip
        // to a navigation choice made after this resume.
        Settings.NAVIGATION_SPINNER_SELECTED=false;

		justCreated=false;
		if (batchOperationManager!=null) {
			// Tells a running batch operation that this activity is in the foreground again;
			// onPause sets it to false.
			batchOperationManager.setParentIsStillRunning(true);
		}
		// Rebuilding the menu reruns onCreateOptionsMenu, which decides whether the new-birthday
		// item shows.
		if (Birthday.calAddedOrRemoved(this))
			invalidateOptionsMenu();
        
        Util.showInterstitialAd(this, settings);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        settings.setShowInterstitialOnResume(true);
		// Unregisters the sync listener and drops pending refresh runs; the null handle lets
		// checkActiveSync register again on resume.
		if (handleStatusChangeListener != null) {
			ContentResolver.removeStatusChangeListener(handleStatusChangeListener);
			handlerRefresh.removeCallbacks(runnableRefresh);
			handleStatusChangeListener = null;
		}
		DayLayout currentView = (DayLayout) viewSwitcher.getCurrentView();
		// Saves the shown day to settings and into the intent, so a recreated activity opens on
		// it, unless a navigation choice is in progress.
		if (!Settings.NAVIGATION_SPINNER_SELECTED) {
			settings.setDateToShow(currentView.getListView().getStartTime());
			Intent intent = getIntent();
			if (intent!=null)
				intent.putExtra("dayStartTime", currentView.getListView().getStartTime());
		}
		settings.setLastActivity("DayActivity");
		if (batchOperationManager!=null) {
			batchOperationManager.setParentIsStillRunning(false);
		}
        if (Settings.UPDATE_WIDGETS_ON_PAUSE)
        	MenuActions.updateWidgets(context, 500);
	}
	
	/**
	 * Round-trips the shown day through settings and reloads it in place; if the reloaded list
	 * then has no entries, multi-selection is ended since nothing is left to select.
	 */
	public void refreshData() {
		DayLayout currentView = (DayLayout) viewSwitcher.getCurrentView();
		settings.setDateToShow(currentView.getListView().getStartTime());
		currentView.getListView().setStartTime(settings.getDateToShow(),false);
		if (multiSelectionActive && currentView.getListView().getCount()==0)
			endMultiSelection();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Before the options menu exists search is not set up, so it is initialised with no menu
		// item first.
		if (optionMenuHasBeenCreated) 
			actionbar.showSearch("");
		else {
			actionbar.initSearch(null);
			actionbar.showSearch("");
		}
		return false;
	}	
	
	
	/**
	 * Calendar entries reach the appointment screen through a static field on
	 * AppointmentViewActivity, not through the intent; tasks open through BizTasksUtil by their
	 * original task id. Any other entry type is ignored.
	 */
	public void loadAppointmentView(Entry entry) {

		if (entry instanceof CalendarEntry) {
			AppointmentViewActivity.entry = (CalendarEntry) entry;
			startActivity(new Intent(DayActivity.this,AppointmentViewActivity.class));
		} else if (entry instanceof TaskEntry) {
			startActivity(BizTasksUtil.getViewTaskIntent(context, ((TaskEntry)entry).getOriginalTasksId()));
		}
	}
	



    /**
     * Reloads only the visible view, without animation; the hidden view gets its day on the next
     * swipe, computed from this one.
     */
    private void showDay(long selectedDay) {
    	DayLayout currentView = (DayLayout) viewSwitcher.getCurrentView();
		currentView.setNewDayStartTime(selectedDay);
		this.updateDayTextView(selectedDay);
		currentView.invalidate();
	}    
    
	/**
	 * The picker opens on the current view's day; the chosen date is cut to midnight before
	 * showing it. Month is zero-based as in Calendar, so it goes in and out unchanged.
	 */
	private void gotoDate() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int monthDay) {
                Calendar selectedCal = Calendar.getInstance();
                selectedCal.set(year, month, monthDay);
                selectedCal.set(Calendar.HOUR_OF_DAY, 0);
                selectedCal.set(Calendar.MINUTE, 0);
                selectedCal.set(Calendar.SECOND, 0);
                selectedCal.set(Calendar.MILLISECOND, 0);
                showDay(selectedCal.getTimeInMillis());
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(this,onDateSetListener, 
        		cal.get(Calendar.YEAR), 
        		cal.get(Calendar.MONTH),
        		cal.get(Calendar.DAY_OF_MONTH));
        dpd.show();
	}
	
	private void gotoToday() {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(Calendar.HOUR_OF_DAY, 0);
        selectedCal.set(Calendar.MINUTE, 0);
        selectedCal.set(Calendar.SECOND, 0);
        selectedCal.set(Calendar.MILLISECOND, 0);
        showDay(selectedCal.getTimeInMillis());
	}

	/**
	 * Copy uses request code 24, move-to-day uses 23 and move-by-time uses 25; onActivityResult
	 * tells them apart by these codes.
	 */
	private void copySelectedEvents() {
		DayEntriesListAdapter listAdapter = (DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter();
		if (listAdapter.getCheckedItemTagsSize()==0) {
			Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
			return;
		}
		moveOrCopySelectedEventsToDay(24);
	}
	
	private void moveSelectedEvents() {
		DayEntriesListAdapter listAdapter = (DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter();
		// Nothing checked shows a short notice and opens no dialog.
		if (listAdapter.getCheckedItemTagsSize()==0) {
			Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
			return;
		}
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.move_events));
        b.setCancelable(true);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int index) {
				// Item 0 picks a target day, item 1 picks a time shift.
				if (index==0) {
					moveOrCopySelectedEventsToDay(23);
				} else if (index==1) {
					moveSelectedEventsByTime();
				}
			}
		};
		String[] itemArray = new String[2];
		itemArray[0] = getString(R.string.move_events_to_day);
		itemArray[1] = getString(R.string.move_events_time);
		b.setItems(itemArray, listener);
		b.create().show();

	}

	/**
	 * The current day is sent as both the from and the to date; onActivityResult reads the chosen
	 * day back from the fromYear, fromMonth and fromDay extras.
	 */
	private void moveOrCopySelectedEventsToDay(int requestCode) {
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());
        Intent intent = new Intent(this, DateSelectionActivity.class);
        intent.putExtra("fromYear", cal.get(Calendar.YEAR));
        intent.putExtra("fromMonth", cal.get(Calendar.MONTH));
        intent.putExtra("fromDay", cal.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("request_code", requestCode);
        intent.putExtra("toYear", cal.get(Calendar.YEAR));
        intent.putExtra("toMonth", cal.get(Calendar.MONTH));
        intent.putExtra("toDay", cal.get(Calendar.DAY_OF_MONTH));
        startActivityForResult(intent, requestCode);
	}

	/**
	 * The reminder screen in operation mode 1 returns a minute count and a sign, read under
	 * request code 25.
	 */
	private void moveSelectedEventsByTime() {
		Intent intent = new Intent(this, IndividualReminderActivity.class);
        intent.putExtra("operation_mode",1);
        startActivityForResult(intent,25);
	}

	/**
	 * Builds a fresh manager over the checked entries, replacing any earlier one; it reports back
	 * through batchOperationFinished.
	 */
	private void startMoveEventsByTime(int minuteshift) {
		ArrayList<Entry> selectedItems = ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getAllCheckedItems();
		batchOperationManager = new BatchOperationManager(selectedItems, this);
		batchOperationManager.moveAllEventsByTime(minuteshift);
	}
	
	private void startCopyEventsToDay(long toStartTime) {
		ArrayList<Entry> selectedItems = ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getAllCheckedItems();
		batchOperationManager = new BatchOperationManager(selectedItems, this);
		batchOperationManager.copyAllEventsToDay(toStartTime);
	}	
	
	/**
	 * Clears the manager and all checked tags before reloading, so the reloaded list shows no
	 * stale checks.
	 */
	public void batchOperationFinished() {
		batchOperationManager = null;
		((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).setCheckedItemTags(new ArrayList<String>());
		this.refreshData();
	}

	private void deleteSelectedEvents() {
		// The checked entries are captured now, so the Yes button deletes exactly the ones counted
		// in the message.
		final ArrayList<Entry> selectedItems = ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getAllCheckedItems();
		if (selectedItems.size()==0) {
			Toast.makeText(this, getString(R.string.no_events_selected), Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(String.format(getString(R.string.batch_delete_confirm),selectedItems.size()));
		b.setCancelable(true);
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
     		
     		public void onClick(DialogInterface dialog, int id) {
     			batchOperationManager = new BatchOperationManager(selectedItems, DayActivity.this);
     			batchOperationManager.deleteAllEvents();
     		}
     	};
     	b.setPositiveButton(getString(R.string.yes), yesListener);
     	DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
     		
     		public void onClick(DialogInterface dialog, int id) {
     			dialog.cancel();
     		}
     	};
     	b.setNegativeButton(getString(R.string.no), noListener);
     	b.create().show();		
	}	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// Code 22 returns a recurrence mode and an action mode; only action mode 0 with a running
		// manager starts the delete.
		if (requestCode == 22) {
			if (resultCode == Activity.RESULT_OK) {
				int deleteRecurrentMode = intent.getIntExtra("recurrent_event_mode", -1);
				int actionMode = intent.getIntExtra("action_mode", 3);
				if (batchOperationManager != null && actionMode == 0)
					batchOperationManager.startDeleteTask(deleteRecurrentMode);
			}
		} else if (requestCode == 23) {
			if (resultCode == Activity.RESULT_OK) {
				int year  = intent.getIntExtra("fromYear", 0);
				int month = intent.getIntExtra("fromMonth", 0);
				int day   = intent.getIntExtra("fromDay", 0);
				Calendar selectedTime = Calendar.getInstance();
		        selectedTime.set(year, month, day, 0, 0, 0);
				long origTime = ((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime();
				long newTime  = selectedTime.getTimeInMillis();
				// whole days between the shown day and the chosen one
				int days = Math.round((((float)(newTime-origTime))/86400000f));
				// Choosing the shown day gives 0 days, and nothing is moved.
				if (days!=0)
					startMoveEventsByTime(days*24*60);
			}
		} else if (requestCode == 25) {
			if (resultCode == Activity.RESULT_OK) {
				int minutes  = intent.getIntExtra("minutes", 0);
				// A result of -1 minutes means no shift; otherwise value_is_positive gives the
				// sign, and zero is skipped.
				if (minutes != -1) {
					boolean addValue = intent.getBooleanExtra("value_is_positive", true);
					if (!addValue)
						minutes = -minutes;
					if (minutes!=0)
						startMoveEventsByTime(minutes);
				}
			}
    	} else if (requestCode == 24) {
    		if (resultCode == Activity.RESULT_OK) {
				int year  = intent.getIntExtra("fromYear", 0);
				int month = intent.getIntExtra("fromMonth", 0);
				int day   = intent.getIntExtra("fromDay", 0);
				Calendar selectedTime = Calendar.getInstance();
		        selectedTime.set(year, month, day, 0, 0, 0);
		        // Unlike a move, a copy starts even when the chosen day is the shown day.
		        long toStartTime = CalendarUtils.getStartOfDay(selectedTime.getTimeInMillis());
				startCopyEventsToDay(toStartTime);
			}
    	}
	}
	
	private void toggleVisibilityForMultiSelection(int visibility) {
		findViewById(R.id.multi_selection_buttons_layout).setVisibility(visibility);
		findViewById(R.id.multi_selection_counter_layout).setVisibility(visibility);
	}

	/**
	 * Hides the selection bars, takes the current adapter out of selection mode and sets the menu
	 * title back to the start label.
	 */
	private void endMultiSelection() {
		toggleVisibilityForMultiSelection(View.GONE);
		((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).setMultiSelectMode(false);
		if (menu_item_multi_selection!=null)
			menu_item_multi_selection.setTitle(getString(R.string.start_multi_select));
		multiSelectionActive=false;
	}

	/**
	 * A read-only first entry is not checked, so the counter starts at 0 for it; a writable one
	 * starts at 1, and a null one, from the options menu, at 0.
	 */
	private void startMultiSelection(Entry firstEntry) {
		toggleVisibilityForMultiSelection(View.VISIBLE);
		((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).setMultiSelectMode(true);
		if (firstEntry!=null && !firstEntry.isReadOnly())
			((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).addToMultiSelection(firstEntry);
		setMultiSelectionCount((firstEntry!=null) ? ((!firstEntry.isReadOnly()) ? 1 : 0) : 0);
		if (menu_item_multi_selection!=null)
			menu_item_multi_selection.setTitle(getString(R.string.end_multi_select));
		multiSelectionActive=true;
	}

	public void setMultiSelectionCount(int count) {
		// Only a count of exactly 1 takes the singular word; 0 and 2 take the plural.
		String events = (count==1) ? getString(R.string.event) : getString(R.string.events);
		eventsSelectedCountTextView.setText(count + " " + events + " " + getString(R.string.selected));
	}	
	
	public void markAll() {
		DayEntriesListAdapter listAdapter = (DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter();
		listAdapter.markAll();
	}	

	// while a sync is running, reload the shown day a few times whenever the sync status changes
	private void checkActiveSync() {
		// Returns while a countdown is still running with its listener registered, so a second
		// call, for example from "sync now", does not register a second listener or start a
		// second refresh loop.
		if (Settings.syncRefreshTimes > 0 && handleStatusChangeListener != null) return;
		// The handler posts to the thread that calls this method, the UI thread here.
		handlerRefresh = new Handler();
		runnableRefresh = new Runnable() {
	        public void run() {
	        	// Each pass lowers the shared counter; starting from 5 with the first pass at 5 s,
	        	// passes run at 5, 13, 21, 29 and 37 s, and the last one reaches 0 and stops. Only
	        	// the first four can reload.
	        	Settings.syncRefreshTimes--;
	        	if (Settings.syncRefreshTimes > 0) {
	        		// The list reloads only if the sync status changed since the last pass, and
	        		// the flag is cleared after the reload is scheduled.
	        		if (Settings.refreshNow) {
	        			runOnUiThread(new Runnable() {
							public void run() {
								DayLayout currentView = (DayLayout) viewSwitcher.getCurrentView();
								currentView.getListView().setStartTime(currentView.getListView().getStartTime(),false);
							}
	        			});
	        			Settings.refreshNow = false;
	        			handlerRefresh.postDelayed(this, 8 * 1000);
	        		} else
	        			handlerRefresh.postDelayed(this, 8 * 1000);
	        	}
	        }
	    };
	    Settings.syncRefreshTimes = 5;
		Settings.refreshNow = false;
	    handlerRefresh.postDelayed(runnableRefresh, 5 * 1000);
		// The guard above lets a call through once the counter has run out while a listener is
		// still registered, so the old one is removed before its handle is replaced.
		if (handleStatusChangeListener != null)
			ContentResolver.removeStatusChangeListener(handleStatusChangeListener);
		handleStatusChangeListener = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
				new SyncStatusObserver() { 

					// Only raises a flag; the reload happens on the next pass of the runnable.
					public void onStatusChanged(int which) {
						Settings.refreshNow = true; 
					}
				});
	}	
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        	getMenuInflater().inflate(R.menu.menu_day_activity, menu);
        	
        	actionbar.initSearch(menu.findItem(R.id.menu_search));
        	actionbar.filterMenu(menu);
        optionMenuHasBeenCreated = true;
        menu_item_multi_selection = menu.findItem(R.id.menu_multi_selection);
        // Ad mode hides multi-selection here and in the context menu.
        if (Settings.getAdMode())
        	menu_item_multi_selection.setVisible(false);
	    // The menu can be rebuilt while selection is on, so the title follows the current state.
	    if (multiSelectionActive)
	    	menu_item_multi_selection.setTitle(getString(R.string.end_multi_select));
	    else 
	    	menu_item_multi_selection.setTitle(getString(R.string.start_multi_select));

	    if (settings.getTasksSupportEnabled()) {
	    	MenuItem calendarMenuItem = menu.findItem(R.id.menu_calendar);
	    	calendarMenuItem.setTitle(R.string.select_calendars_and_lists);
	    } else {
	    	MenuItem addTaskMenuItem = menu.findItem(R.id.menu_add_task);
	    	addTaskMenuItem.setVisible(false);
	    }

		// A birthday calendar id of -2 hides the new-birthday item.
		if (birthday.getCalID()==-2L) {
			MenuItem item = menu.findItem(R.id.menu_new_birthday);
			item.setVisible(false);
		}        

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        return onMenuOptionSelected(aItem.getItemId());
    }

    /**
     * Returns true for each id it knows and false for any other, so callers can pass on unknown
     * ids.
     */
    @Override 
    public boolean onMenuOptionSelected(int itemId) {
	    if (itemId == R.id.menu_new_birthday) {
	    	birthday.newBirthday(this);
	    } else if (itemId == R.id.menu_add_event) {
            MenuActions.startNewEventActivity(this, ((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());
    	} else if (itemId == R.id.menu_goto) {
    		gotoDate();
		} else if (itemId == R.id.menu_today) {
			gotoToday();
		} else if (itemId == R.id.menu_calendar) {
    		MenuActions.startCalendarSelectionActivity(this, false, false);
    	} else if (itemId == R.id.menu_settings) {
            MenuActions.startSettingsActivity(this);
        } else if (itemId == R.id.menu_help) {
            showHelp();
        } else if (itemId == R.id.menu_sync_now) {
            MenuActions.syncNow(this);
            // A manual sync also starts the refresh loop, so the day reloads as the sync reports
            // progress.
            checkActiveSync();
        } else if (itemId == R.id.menu_multi_selection) {
        	if (!multiSelectionActive)
        		startMultiSelection(null);
        	else 
        		endMultiSelection();
        } else if (itemId == R.id.menu_search) {
        	if (optionMenuHasBeenCreated) 
    			actionbar.showSearch("");
    		else {
    			actionbar.initSearch(null);
    			actionbar.showSearch("");
    		}
        	return true;
        } else if(itemId == R.id.menu_add_task) {
        	MenuActions.addTask(this, ((DayLayout) viewSwitcher.getCurrentView()).getListView().getStartTime());
        } else if (itemId == R.id.menu_upgrade) {
        	MenuActions.showUpgradeMessage(this);        	  	
        } else return false;
        return true;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		int menuId = v.getId();
		// Item ids 2, 3, 4 and 10 must match the cases in onContextItemSelected; entries that are
		// neither events nor tasks get only the multi-select item, and that only outside ad mode.
		if (menuId == R.id.dayEntriesListView) {
			menu.setHeaderTitle(R.string.choose_action);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Entry entry = ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getEntryAt(info.position);
			if (entry instanceof CalendarEntry) {
		    	menu.add(0,2,0,getString(R.string.editEvent));
		    	menu.add(0,3,0,getString(R.string.deleteEvent));
		    	menu.add(0,4,0,getString(R.string.copyEvent));
			} else if (entry instanceof TaskEntry) {
				menu.add(0, 2, 0, getString(R.string.menu_edit_task));
				menu.add(0, 3, 0, getString(R.string.menu_delete_task));
				menu.add(0, 4, 0, getString(R.string.menu_copy_task));
			}
			if (!Settings.getAdMode())
	            menu.add(0, 10, 0, getString(R.string.start_multi_select));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position indexes the current view's adapter, the one whose list opened the menu; ids
		// not handled here go to the superclass.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 2:
			MenuActions.editEvent(this, ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getEntryAt(info.position));
			return true;
		case 4:
			MenuActions.startCopyEventActivity(this, ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getEntryAt(info.position), true);
			return true;
		case 3:
			MenuActions.deleteEvent(this, ((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getEntryAt(info.position));
			return true;
		case 10:
			startMultiSelection(((DayEntriesListAdapter)((DayLayout) viewSwitcher.getCurrentView()).getListView().getAdapter()).getEntryAt(info.position));
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public String getActivityName() {
		return "DayActivity";
	}

	/**
	 * Returns 0 for any button other than add-event and search.
	 */
	public int getInitialIconForActionButton(int buttonId) {
	    if (buttonId == R.id.menu_add_event) {
	    	return R.attr.icon_action_addEvent;
	    } else if (buttonId == R.id.menu_search) {
	    	return R.attr.icon_action_search;
	    } else return 0;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        if (settings != null) {
            // Start view 2 shows the interstitial at once; any other start view sets the flag to
            // show it on the next resume.
            if (settings.getStartView() == 2)
                AdsUtil.showInterstitialOnBackPress(this);
            else settings.setShowInterstitialOnResume(true);
        }
	}

}
