/*
 * Drives the app's home-screen calendar widgets by turning AppWidgetProvider callbacks and the
 * widgets' own button broadcasts into per-widget state changes, then re-rendering. updateAppWidget
 * measures a widget and queues a job for the nested UpdateService. That service reads the widget's
 * SharedPreferences file, picks the agenda, week, month, day or icon renderer by the stored type,
 * and hands the RemoteViews to AppWidgetManager. Three static maps keyed by widget id (start date,
 * bar state, day-list index) and the resetToToday flag are shared by the receiver and the service,
 * so a click writes its state in onReceive before the update that reads it. A separate path
 * answers launchers that host an alternative agenda list.
 */
package pelronor.bizcal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.welmerel.biztasks.plugin.BizTasksUtil;
import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.TaskList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import pelronor.bizcal.WidgetStyle.WidgetStyle;
import pelronor.bizcal.WidgetStyle.WidgetStyleStaticHandler;
import pelronor.bizcal.util.PermissionUtils;

/**
 * Base of the size-specific providers; it declares no abstract methods, so subclasses differ only
 * in their class identity and in receiveClass.
 */
public abstract class WidgetProvider extends AppWidgetProvider {

    /**
     * Per-widget first visible time in millis, keyed by the Integer widget id. A missing key or
     * the value 0 means no start has been chosen, and each renderer then substitutes its own
     * default (today, the configured week start, or the first of the month). Being static, the map
     * lasts only as long as the process.
     */
    private static Hashtable startDate = new Hashtable();
    /**
     * Per-widget Boolean shared by two renderers: the agenda uses it for whether the button bar is
     * shown, the month view for bar mode (true) versus text mode. ACTION_TOGGLE flips it, and a
     * missing key lets the renderer choose its configured default.
     */
    private static Hashtable showBar = new Hashtable();
    /**
     * Per-widget index of the first entry shown by the day widget. ACTION_DAY_MORE advances it by
     * a page, refresh resets it to 0, and getDayWidgetView clamps it to the list it loads.
     */
    private static Hashtable dayStartIndex = new Hashtable();
    /**
     * Provider class whose widget ids onReceive refreshes on user-present and WIDGET_UPDATE
     * broadcasts; it must be set before such a broadcast arrives because it is used to build the
     * ComponentName.
     */
    public Class receiveClass;
    /**
     * Time at which resetAllAlternativeAgendaWidgets last scheduled its work; compared with the
     * clock to allow at most one throttled reset every 3000 ms.
     */
    private static long lastResetTime = 0;
    /**
     * One flag for all widgets: onReceive sets it true on every broadcast and only the NEXT, PREV
     * and TOGGLE branches clear it. updateWidget reads it to decide whether to put the stored
     * start date back to 0, so its value at render time is whatever the latest broadcast left.
     */
    private static boolean resetToToday = false;


    /**
     * Dispatches on the action in four groups: refresh all widgets of receiveClass, per-widget
     * button actions that adjust the static maps and re-render that one widget,
     * alternative-launcher agenda callbacks, and everything else, which the base class routes to
     * onUpdate, onDeleted, onEnabled or onAppWidgetOptionsChanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaulting to true means every broadcast that is not a navigation or toggle click,
        // including the system's periodic update, makes the next render start from today again.
        resetToToday = true; // default - reset start time to today
        // Screen unlock and the custom WIDGET_UPDATE action refresh every widget of this provider
        // class rather than a single id.
        if (intent.getAction() != null && (
                intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                intent.getAction().equals("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE"))) {
            // update widget!
            final ComponentName theWidget = new ComponentName(context, receiveClass);
            final AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(theWidget);
            // onUpdate renders each id through updateAppWidget with afterConfig false.
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else if (intent.getAction() != null &&
                (intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_NEXT") ||
                        intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_PREV") ||
                        intent.getAction().equals("pelronor.bizcal.custom.intent.action.ACTION_REFRESH") ||
                        intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_TOGGLE") ||
                        intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_DAY_MORE"))) {
            // update widget!
            Bundle extras = intent.getExtras();
            // Button broadcasts carry the widget id in extras; without extras or with an invalid
            // id nothing is stored and no update is queued.
            if (extras != null) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // If they gave us an intent without the widget id, just bail.
                    if (intent.getAction() != null) {
                        // NEXT does not compute a date here: the PendingIntent built by
                        // addDayChangeIntent (or the agenda's up button) already holds the target
                        // time in start_date, and the start of today is only the fallback when
                        // that extra is missing.
                        if (intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_NEXT")) {
                            // next
                            startDate.put(appWidgetId, extras.getLong("start_date", CalendarUtils.getStartOfToday()));
                            // Clearing the flag stops updateWidget from overwriting the date just
                            // stored with 0.
                            resetToToday = false;
                        } else if (intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_PREV")) {
                            // previous
                            startDate.put(appWidgetId, extras.getLong("start_date", CalendarUtils.getStartOfToday()));
                            resetToToday = false;
                        } else if (intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_TOGGLE")) {
                            // toggle
                            if (showBar.get(appWidgetId) != null) {
                                // Flips the stored Boolean. On a widget with no entry yet the
                                // first toggle stores false, which treats the unset state as
                                // shown.
                                showBar.put(appWidgetId, !(boolean) showBar.get(appWidgetId));
                            } else {
                                // not set yet - hide
                                showBar.put(appWidgetId, false);
                            }
                            // Toggling must not reset the date, otherwise the month or agenda view
                            // would jump back to today on every tap.
                            resetToToday = false;
                        } else if (intent.getAction().equals("pelronor.bizcal.custom.intent.ACTION_DAY_MORE")) {
                            // DAY_MORE with no stored index only initialises it to 0; with an
                            // index it advances by one page, recomputing the page size from the
                            // same preference keys the day widget uses. The refresh action below
                            // instead puts the index back to 0 and leaves resetToToday true, so
                            // the date also returns to today.
                            if (dayStartIndex.get(appWidgetId) != null) {
                                // really show more
                                SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);
                                // Font sizes are percentages with 100 as the neutral default; only
                                // values other than 100 change the page size.
                                int fontDayDays = prefs.getInt("font_day_days", 100);
                                int fontDayTitle = prefs.getInt("font_day_title", 100);
                                // calculate the needed font size
                                float factor = 1;
                                // The larger of the two percentages gives the factor; when the
                                // app's standard text size is more than 2.8% of the screen height
                                // in portrait, or of the width in landscape, 0.08 is added. With
                                // both fonts at 100 the factor stays 1.
                                if (fontDayDays != 100 || fontDayTitle != 100) {
                                    if (fontDayDays > fontDayTitle) {
                                        factor = ((float) fontDayDays / 100);
                                    } else {
                                        factor = ((float) fontDayTitle / 100);
                                    }
                                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        if (((float) Settings.getInstance(context).getStandardTextSize() / (float) context.getResources().getDisplayMetrics().heightPixels) > 0.028f) {
                                            factor += 0.08;
                                        }
                                    } else {
                                        if (((float) Settings.getInstance(context).getStandardTextSize() / (float) context.getResources().getDisplayMetrics().widthPixels) > 0.028f) {
                                            factor += 0.08;
                                        }
                                    }
                                }
                                // The step is round(3 / factor). Example: fonts 150 and 100 give
                                // factor 1.5 (or 1.58 with the screen bonus), and round(2.0) or
                                // round(1.9) moves the index by 2; with both at 100 it moves by 3.
                                // Overshooting the end is handled later by getDayWidgetView, which
                                // wraps the index back to 0.
                                dayStartIndex.put(appWidgetId, (int) dayStartIndex.get(appWidgetId) + Math.round(3 / factor));
                            } else {
                                // First DAY_MORE on a widget whose index was never stored just
                                // starts at the top.
                                dayStartIndex.put(appWidgetId, 0);
                            }
                        } else {
                            // refresh
                            dayStartIndex.put(appWidgetId, 0);
                        }
                    }
                    final AppWidgetManager appWidgetManager =
                            AppWidgetManager.getInstance(context);
                    // Only the clicked widget is re-rendered, unlike the user-present branch.
                    int[] appWidgetIds = {appWidgetId};
                    // The update is queued after the maps are written, so the service sees the new
                    // start date, bar state or index.
                    onUpdate(context, appWidgetManager, appWidgetIds);
                }
            }
        } else if (intent.getAction() != null && intent.getAction().startsWith("mobi.intuitit")) {
            // alternative launcher agenda stuff
            if (TextUtils.equals(intent.getAction(), "mobi.intuitit.android.hpp.ACTION_READY")) {
                // The launcher's ready broadcast, also sent by resetAlternativeAgendaWidget, is
                // passed on to WidgetListViewManager with the original intent.
                WidgetListViewManager.onAppWidgetReady(context, intent);
            } else if (TextUtils.equals(intent.getAction(), "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) {
                // Item clicks and view clicks are treated the same: both resolve the tapped row
                // position to a day and possibly an entry, then open the app.
                onAlternativeAgendaItemClick(context, intent);
            } else if (TextUtils.equals(intent.getAction(), "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
                onAlternativeAgendaItemClick(context, intent);
            }

        } else {
            // Standard widget broadcasts reach the overridden callbacks below through the base
            // class.
            super.onReceive(context, intent);
        }
    }

    /**
     * Maps a row position from the launcher's list back to a day and entry. It rebuilds a row
     * sequence of one placeholder header per non-empty day followed by that day's entries, from
     * today up to the day of the last loaded entry (at most 365 days), recording each row's day
     * start, then sends an intent for that day or entry straight away.
     */
    private void onAlternativeAgendaItemClick(Context context, Intent intent) {
        // The position arrives as a string extra and is parsed to an int.
        int index = Integer.parseInt(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS"));
        // A missing widget id defaults to 0, which selects the preferences file of id 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // find start time
        SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);
        int widgetStarts = prefs.getInt("widget_starts", 4);
        int hideEvents = prefs.getInt("hide_events", 1);
        int hideAllDay = prefs.getInt("hide_all_day", 0);
        // Only hide_events, hide_all_day and use_app_calendars influence which rows are rebuilt;
        // widget_starts decides what the click opens.
        boolean useAppCalendars = prefs.getBoolean("use_app_calendars", true);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CalendarUtils.getStartOfToday());
        // the day after the last entry
        CalendarEntries ce = CalendarEntries.loadScrollingAgendaData(cal.getTimeInMillis(), hideEvents, hideAllDay, 40, context, useAppCalendars, appWidgetId);
        List<Object> data = new ArrayList<>();
        List<Long> startTime = new ArrayList<>();
        ArrayList<Entry> entrys = ce.getAllEntries();
        long lastEntryTime = 0;
        // With no entries lastEntryTime stays 0, the day loop does not run, and every position
        // falls back to today below.
        if (entrys.size() > 0) {
            Entry entry = entrys.get(entrys.size() - 1);
            lastEntryTime = entry.getBegin();
        }
        // fill data and remember realtimes
        int day = 0;
        // Walks day starts until the day passes the last entry's begin or 365 days have been
        // examined; days without entries add no rows at all.
        while (cal.getTimeInMillis() <= lastEntryTime && day < 365) {
            ArrayList<Entry> entries = ce.getDayEntries(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            if (entries.size() > 0) {
                // add header item
                startTime.add(cal.getTimeInMillis());
                // A bare Object marks the day header row, so header rows are neither CalendarEntry
                // nor TaskEntry when the position is looked up later.
                data.add(new Object());
                // add entries
                data.addAll(entries);
                // Each entry row of the day maps to the same day start as its header.
                for (int entry = 0; entry < entries.size(); entry++) {
                    startTime.add(cal.getTimeInMillis());
                }
            }
            // next day - careful if there is a DST switch
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // After adding a day the hour is checked: 23 moves the time to 0:00 of the following
            // day, 1 moves it back to 0:00 of the same day, so the loop stays on day starts across
            // daylight-saving changes.
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour == 23) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
            } else if (hour == 1) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
            // Counts days examined, not days with entries, for the 365-day cap.
            day++;
        }
        // start time

        long start;
        // A position beyond the rebuilt rows opens today instead.
        if (index < startTime.size()) {
            start = startTime.get(index);
        } else {
            // not one of the items, use today
            start = CalendarUtils.getStartOfToday();
        }

        // create intent
        Intent viewIntent;
        // widgetStarts 5 is the single-entry choice; every other value opens a view at the row's
        // day without an entry id.
        if (widgetStarts != 5) {
            viewIntent = UpdateService.getViewIntent(start,
                    context, widgetStarts, true, null, true);
        } else {
            // maybe we clicked on an existing entry?
            Object entry = null;
            // A position past the data list yields null and falls through to the day view.
            if (index < data.size()) {
                entry = data.get(index);
            }
            // Exact class comparison: only rows whose class is exactly CalendarEntry or TaskEntry
            // open as entries; header placeholders and other classes open the day view.
            if (entry != null && (entry.getClass().equals(CalendarEntry.class) || entry.getClass().equals(TaskEntry.class))) {
                // Calendar rows pass the event id with isCalendarEvent true; task rows pass the
                // original task id with false, which makes getViewIntent build a task intent.
                viewIntent = UpdateService.getViewIntent(start,
                        context, widgetStarts, true, (entry instanceof CalendarEntry ? ((CalendarEntry) entry).getEventId() : ((TaskEntry) entry).getOriginalTasksId()), (entry instanceof CalendarEntry));
            } else {
                // Header rows open the day view (case 2) at the row's day.
                viewIntent = UpdateService.getViewIntent(start,
                        context, 2, true, null, true);
            }
        }
        // Request code is the widget's base (30 * id mod 10000) plus 4; FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                ((30 * appWidgetId) % 10000) + 4, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            // Sent immediately rather than attached to a view; a cancelled PendingIntent is
            // ignored without any feedback.
            pendingIntent.send(0);
        } catch (PendingIntent.CanceledException e) {
        }

    }

    /**
     * This is called to update the remote views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // afterConfig false: a plain update keeps the toggled bar state and lets resetToToday
            // decide the start date.
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    /**
     * Removes both preference files of each deleted widget (its settings and its calendar
     * selection) and the PNG recorded in image_url, if any.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // clear prefs
            SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);
            File imgFile;
            // The image path is read before clear(), because clearing the file would lose it.
            String filename = prefs.getString("image_url", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            SharedPreferences prefsC = context.getSharedPreferences("WidgetCals" + appWidgetId, 0);
            editor = prefsC.edit();
            editor.clear();
            editor.commit();
            // delete old image
            try {
                // An empty path means no image file was written; delete failures are ignored.
                if (filename.length() > 0) {
                    imgFile = new File(filename);
                    imgFile.delete();
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * Runs when the first widget of this provider is placed; on a recognised alternative launcher
     * the agenda widgets are re-announced, throttled to one reset per 3 s.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        int alternativeLauncherApiStatus = getAlternativeLauncherStatus(context);
        if (alternativeLauncherApiStatus > 0) {
            resetAllAlternativeAgendaWidgets(context, true);
        }
    }

    /**
     * Any resize or option change re-measures the widget and queues a new render with afterConfig
     * false.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateAppWidget(context, appWidgetManager, appWidgetId, false);
    }

    /**
     * Takes the size the launcher reports in dp, chooses which min/max pair to trust, converts to
     * pixels, clamps to the screen and queues the render. The drawing itself runs in
     * UpdateService's background work, not on the broadcast thread.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, boolean afterConfig) {
        int w = 0;
        int h = 0;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Obtain appropriate widget and update it.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On screens whose smallest side is at most 720 dp, MIN_WIDTH with MAX_HEIGHT is used, the
        // pair the platform reports for portrait; larger screens use MAX_WIDTH with MIN_HEIGHT.
        // Example: a 411 x 891 dp screen takes MIN_WIDTH and MAX_HEIGHT.
        if (Math.min((float) metrics.widthPixels / metrics.density,
                (float) metrics.heightPixels / metrics.density) <= 720) {
            w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        }
        int pxWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                w, metrics));
        int pxHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                h, metrics));

        // do most likely some tests, if sizes are correct, when not use min size
        if ((Build.MANUFACTURER.contains("Sony") && pxWidth > metrics.widthPixels) ||
                pxHeight > metrics.heightPixels) {
            // use min values instead
            int minWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), metrics));
            // Reached when the chosen size does not fit the screen: the height is checked on every
            // device, the width only for one manufacturer. The min width and min height are then
            // tried as a pair.
            int minHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), metrics));

            if (minWidth <= metrics.widthPixels &&
                    minHeight <= metrics.heightPixels) {
                // The min pair replaces the size only when both fit the screen.
                w = minWidth;
                h = minHeight;
            }
        } else {
            w = pxWidth;
            h = pxHeight;
        }
        // the update itself runs in a service
        if (w > metrics.widthPixels) {
            w = metrics.widthPixels;
        }
        if (h > metrics.heightPixels) {
            h = metrics.heightPixels;
        }
        // Queued work renders later; the size travels as extras of the job intent.
        WidgetProvider.UpdateService.enqueueWork(context, appWidgetId, afterConfig, w, h);
    }

    /**
     * Loads entries for the day and icon widgets. Offsets 0, 1 and 2 return everything from ts
     * until just before the start of the first, second or third day after ts. Offsets 3, 4 and 5
     * widen the range until at least 3, 6 or 9 entries are found, sort them by begin and trim.
     * Calendar and task-list selections come from the widget's own prefs only when app calendars
     * are not used.
     */
    public static ArrayList loadDataDay(long ts, int hideEvents, int hideAllDay, int offset, Context context, boolean useAppCalendars, int appWidgetId) {
        ArrayList<CalendarClass> calendars = new ArrayList<CalendarClass>();
        ArrayList<TaskList> taskLists = new ArrayList<>();
        // With app calendars in use both lists stay empty and only the useAppCalendars flag is
        // passed on.
        if (!useAppCalendars) {
            // get calendar list
            calendars = loadWidgetCalendar(context, appWidgetId, 0);
            taskLists = loadWidgetTaskLists(context, appWidgetId, 0);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        // Example with ts at 09:00 on some day D: offset 0 ends the range at the start of D+1,
        // offset 1 at the start of D+2, offset 2 at the start of D+3; the end handed to
        // CalendarEntries is one millisecond earlier, so the boundary day is left out. Other
        // offsets leave cal at ts.
        if (offset == 0) { // today
            cal.setTimeInMillis(CalendarUtils.getStartOfNextDay(ts));
        } else if (offset == 1) { // tomorrow
            cal.add(Calendar.DATE, 2);
            cal.setTimeInMillis(CalendarUtils.getStartOfDay(cal.getTimeInMillis()));
        } else if (offset == 2) { // day after tomorrow.
            cal.add(Calendar.DATE, 3);
            cal.setTimeInMillis(CalendarUtils.getStartOfDay(cal.getTimeInMillis()));
        }

        // get start and end time
        if (offset == 0 || offset == 1 || offset == 2) { // only TODAY/Tomorrow/overmorrow
            CalendarEntries ce = new CalendarEntries(ts, cal.getTimeInMillis() - 1, hideEvents, hideAllDay, context, useAppCalendars, calendars, taskLists);
            return ce.getAllEntries();
        } else {
            // Show 3,6 or 9
            int expectedCount = 0;
            // Minimum counts for the count-based modes: 3 shows at least 3, 4 at least 6, 5 at
            // least 9 entries.
            if (offset == 3) {
                expectedCount = 3;
            } else if (offset == 4) {
                expectedCount = 6;
            } else if (offset == 5) {
                expectedCount = 9;
            }
            int daysToAdd = 1;
            CalendarEntries ce;
            // The range grows by doubling steps from ts: cal moves by 1, 2, 4, 8 … days, so after
            // n queries it spans 2^n − 1 days. The loop stops once enough entries are loaded or
            // the range reaches 365 days. Example: if six entries first appear within 7 days,
            // three queries run (1, 3 and 7 days).
            while (true) {
                cal.add(Calendar.DATE, daysToAdd);
                ce = new CalendarEntries(ts, cal.getTimeInMillis() - 1, hideEvents, hideAllDay, context, useAppCalendars, calendars, taskLists);
                daysToAdd *= 2;
                if (ce.getAllEntries().size() >= expectedCount) {
                    break;
                }
                // The trailing l makes the product a long; as an int, 365 * 24 * 3600000 would
                // overflow.
                if (cal.getTimeInMillis() - ts >= 365 * 24 * 3600000l) {
                    break;
                }
            }
            // Sorting first makes the kept entries the earliest ones.
            List entries = sortEntries(ce.getAllEntries());
            int lastIncluded = entries.size();
            // Trims to expectedCount only when the first entry past the limit begins on a later
            // day than ts; if it still begins on ts's day, the whole loaded list is kept. Example:
            // expecting 3 with the fourth entry also on ts's day keeps all; with the fourth on the
            // next day keeps 3.
            if (entries.size() > expectedCount
                    && ((Entry) entries.get(expectedCount)).getBegin() >= CalendarUtils.getStartOfNextDay(ts)) {
                // cut after the expected count, if the first cut entry is not today
                lastIncluded = expectedCount;
            }
            // delete the rest
            entries.subList(lastIncluded, entries.size()).clear();
            // subList().clear() removes the tail in place; the cast holds because sortEntries
            // returns an ArrayList.
            return (ArrayList) entries;
        }
    }

    /**
     * Builds a new list ordered by begin. An entry not earlier than the current last element is
     * appended; otherwise it is inserted before the first element whose begin is equal or later.
     */
    private static ArrayList sortEntries(ArrayList entries) {
        ArrayList sortedEntries = new ArrayList();
        for (int e = 0; e < entries.size(); e++) {
            Entry entry = (Entry) entries.get(e);
            if (sortedEntries.size() == 0 || entry.getBegin() >= ((Entry) sortedEntries.get(sortedEntries.size() - 1)).getBegin()) {
                sortedEntries.add(entry);
            } else {
                // sort into list
                int pos = 0;
                // This scan stops within the list, because the branch runs only when the last
                // element begins later than the entry being placed.
                while (entry.getBegin() > ((Entry) sortedEntries.get(pos)).getBegin()) {
                    pos++;
                }
                sortedEntries.add(pos, entry);
            }
        }
        return sortedEntries;
    }

    /**
     * Returns the calendars from the provider whose ids are keys in the selection prefs (per
     * widget, or the shared file when ongoing is 1), each with its provider color unless Settings
     * holds a custom one. As a side effect, selected calendars with syncing off are switched on in
     * one batch. Any exception ends the work and returns the calendars collected so far.
     */
    public static ArrayList loadWidgetCalendar(Context context, int widgetId, int ongoing) {
        // ongoing 1 reads a shared selection file; every other value reads the widget's own
        // WidgetCals file.
        SharedPreferences prefs = context.getSharedPreferences(ongoing == 1 ? "ongoing_cals" : "WidgetCals" + widgetId, 0);
        Map<String, ?> saved = prefs.getAll();
        Settings settings = Settings.getInstance(context);

        // get calendars and names
        ArrayList<CalendarClass> calendars = new ArrayList<CalendarClass>();
        // Projection order fixes the cursor indices used below: 0 id, 1 color, 2 sync flag, 4
        // account type.
        final String[] PROJECTION = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.SYNC_EVENTS,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.ACCOUNT_TYPE
        };
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        Cursor cursor = null;
        ContentResolver cr = null;
        try {
            cr = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            cursor = cr.query(uri, PROJECTION, null, null, null);
            try {
                // A calendar is taken when its _ID string is a key in the saved prefs; the stored
                // values are not read.
                while (cursor.moveToNext()) {
                    final String calendarId = cursor.getString(0);
                    if (saved.containsKey(calendarId)) {
                        int color = cursor.getInt(1);
                        // A custom color from Settings overrides the provider color for that
                        // calendar id.
                        if (settings.hasCustomColor(calendarId)) {
                            color = settings.getCustomColor(calendarId);
                        }
                        calendars.add(new CalendarClass(context,
                                "",
                                "",
                                calendarId,
                                color, true, "", cursor.getString(4), "", 700));
                        // make sure all visible calendars are switched on
                        ContentValues values = new ContentValues();
                        // Only the sync flag is changed; for calendars already syncing values
                        // stays empty and no operation is queued.
                        if (cursor.getInt(2) == 0) {
                            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                        }
                        if (values.size() > 0) {
                            // The row URI uses the same _ID column, read as an int this time.
                            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI,
                                    cursor.getInt(0));
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newUpdate(updateUri)
                                    .withValues(values);
                            ops.add(builder.build());
                        }
                    }
                }
                if (ops.size() > 0) {
                    // All updates go in one applyBatch after the scan, using the authority
                    // returned by CalendarEntries.
                    cr.applyBatch(CalendarEntries.getCalendarContentProvider(), ops);
                }
            } finally {
                try {
                    // The cursor is closed before the outer catch runs, even when applyBatch
                    // throws; close failures are ignored.
                    cursor.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return calendars;
    }


    /**
     * Filters the task lists reported by ContentProviderUtil to those whose ids are keys in the
     * same selection prefs used for calendars. Returns an empty list when task support is off, and
     * whatever was collected when an exception occurs.
     */
    public static ArrayList loadWidgetTaskLists(Context context, int widgetId, int ongoing) {
        String prefsName = ongoing == 1 ? "ongoing_cals" : "WidgetCals" + widgetId;
        ArrayList<TaskList> activeTaskLists = new ArrayList<>();
        try {
            Settings settings = Settings.getInstance(context);
            if (settings.getTasksSupportEnabled()) {
                Map<String, ?> saved = context.getSharedPreferences(prefsName, 0).getAll();

                // get task lists
                ArrayList<TaskList> availableTaskLists = ContentProviderUtil.getTasklists(context);

                for (TaskList taskList : availableTaskLists) {
                    if (saved.containsKey(taskList.getId())) {
                        activeTaskLists.add(taskList);
                    }
                }
            }
        } catch (Exception e) {
            return activeTaskLists;
        }
        return activeTaskLists;
    }

    /**
     * Updates all alternative agenda widget providers. Important for screen orientation changes.
     * <code>seriously</code> true, to skip the update if the last one was less than three seconds ago
     */
    public static void resetAllAlternativeAgendaWidgets(final Context context, boolean seriously) {
        // With seriously true, calls within 3000 ms of the previous scheduling return at once;
        // with false the reset is always scheduled.
        if (seriously && System.currentTimeMillis() <= lastResetTime + 3000) {
            return;
        }
        // Handler() binds to the calling thread's Looper, so callers need one; onEnabled and the
        // service's configuration receiver run on the main thread. The work runs 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only these ten provider classes are re-announced; each widget is still checked
                // against its own alternative_launcher pref.
                Class[] widgets = {WidgetProvider2x2.class, WidgetProvider2x3.class, WidgetProvider2x4.class,
                        WidgetProvider3x2.class, WidgetProvider3x3.class, WidgetProvider3x4.class,
                        WidgetProvider4x2.class, WidgetProvider4x3.class, WidgetProvider4x4.class, WidgetProvider5x5.class};
                for (int provider = 0; provider < widgets.length; provider++) {
                    Class theClass = widgets[provider];
                    ComponentName theWidget = new ComponentName(context, theClass);
                    AppWidgetManager appWidgetManager =
                            AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(theWidget);
                    for (int widget : appWidgetIds) {
                        // checkPref true skips widgets not configured for the alternative
                        // launcher.
                        resetAlternativeAgendaWidget(widget, context, true);
                    }
                }

            }
        }, 1000);
        // Recorded when the work is scheduled, not when it runs, so the throttle window starts a
        // second before the widgets are reset.
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Broadcasts the launcher protocol's ready action for one widget, carrying its id under both
     * the protocol's extra name and the platform's. With checkPref false the widget's
     * alternative_launcher flag is not consulted.
     */
    public static void resetAlternativeAgendaWidget(int appWidgetId, Context context, boolean checkPref) {
        boolean alternativeAgenda = false;
        if (checkPref) {
            alternativeAgenda = context.getSharedPreferences("Widget" + appWidgetId, 0).getBoolean("alternative_launcher", false);
        } else {
            alternativeAgenda = true;
        }
        if (alternativeAgenda) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

            Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_READY");
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // With provider info the broadcast is addressed to that provider component, which
            // handles the ready action in onReceive; for an unknown id it goes out unaddressed.
            if (info != null) {
                intent.setComponent(info.provider);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns the needed API Levels for the alternative launcher.
     *
     * @return 1 = API 1, 2 = API 2
     */
    public static int getAlternativeLauncherApiLevel(Context context) {
        // get alternative launcher status
        String[] apiOne = {"com.fede."};
        // Launcher packages are matched by prefix: the first list gives 1, the second gives 2, and
        // an unknown or unresolvable launcher also gives 1.
        String[] apiTwo = {"com.gau.go.", "org.adwfreak.", "org.adw.", "com.mo.android.livehome", "com.android.dxtop.",
                "com.nemustech.", "com.jiubang.goscreenlock", "com.mobint.hololauncher"};
        String packageName = getLauncherPackageName(context);
        if (packageName != null) {
            // basic tests
            for (int api = 0; api < apiOne.length; api++) {
                if (packageName.startsWith(apiOne[api])) {
                    return 1;
                }
            }
            for (int api = 0; api < apiTwo.length; api++) {
                if (packageName.startsWith(apiTwo[api])) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * Returns the alternative launcher status
     *
     * @param context context
     * @return <code>0</code> = no alternative launcher, <code>1</code> = alternative launcher, but support for alternative agenda views (API 1), <code>2</code> = alternative launcher, but no support for alternative agenda views (API 1)
     */
    public static int getAlternativeLauncherStatus(Context context) {
        // Classifies the home app by package name. A null name gives 0; the two ignored prefixes
        // give 0 although they also appear in supported; a name without a dot gives 0; a supported
        // prefix gives 1; anything else gives 0. The method therefore returns only 0 or 1.
        String[] supported = {"com.fede.", "com.gau.go.", "org.adwfreak.", "org.adw.", "com.mo.android.livehome",
                "com.android.dxtop.", "com.nemustech.", "com.jiubang.goscreenlock", "com.mobint.hololauncher"};

        String packageName = getLauncherPackageName(context);
        // package is only valid, if it's not empty and a real android app (cannot be without . )
        if (packageName == null) {
            return 0;
        }
        // these launchers use the "normal" widget
        String[] ignore = {"com.fede.", "com.nemustech."};
        // Checked before the supported list so these prefixes win.
        for (int s = 0; s < ignore.length; s++) {
            if (packageName.startsWith(ignore[s])) {
                return 0;
            }
        }
        // A home package without a dot is not treated as an app package.
        if (!packageName.contains(".")) {
            return 0;
        }
        for (int s = 0; s < supported.length; s++) {
            if (packageName.startsWith(supported[s])) {
                return 1; // hit
            }
        }
        if (!packageName.contains(".")) {
            return 2; // unsupported launcher cause is not a "real" app
        } else {
            return 0; // no alternative launcher at all
        }
    }

    /**
     * Resolves the activity that handles the home intent and returns its package name. A null
     * resolution fails on activityInfo, and that or any other exception yields null.
     */
    private static String getLauncherPackageName(Context context) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final String currentHomePackage = context.getPackageManager().
                    resolveActivity(intent, 0).activityInfo.packageName;
            return currentHomePackage;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Background renderer: enqueueWork packs the widget id, afterConfig flag and pixel size into
     * an intent, onHandleWork passes it to updateWidget, which loads the widget's prefs, builds
     * the RemoteViews for its type and hands them to AppWidgetManager. It reads and writes the
     * provider's static maps, which live in the same process.
     */
    public static class UpdateService extends JobIntentService {

        public static void enqueueWork(Context context, int appWidgetId, boolean afterConfig, int width, int height) {
            // Without calendar permission no job is queued, so the widget keeps whatever it showed
            // before.
            if (!PermissionUtils.hasPermission(context, PermissionUtils.CALENDAR_PERMISSIONS)) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("updateAfterConfig", afterConfig);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            // JobIntentService identifies work by this id, and all widget renders share it, so
            // they run one after another on the service's worker.
            JobIntentService.enqueueWork(context, UpdateService.class, 47, intent);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // On launchers of API level 1, a receiver for configuration changes such as rotation
            // re-announces every alternative agenda widget, without throttling.
            final int alternativeLauncherAPIStatus = getAlternativeLauncherStatus(this);
            if (alternativeLauncherAPIStatus > 0 && getAlternativeLauncherApiLevel(this) == 1) {
                // make sure we get notifications about configuration changes
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // false bypasses the 3-second throttle so each configuration change
                        // triggers a reset.
                        resetAllAlternativeAgendaWidgets(context, false);
                    }
                }, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            }
        }

        @Override
        protected void onHandleWork(Intent intent) {
            // Each queued job renders exactly one widget.
            updateWidget(intent);
        }

        /**
         * Reads every setting the chosen renderer needs into locals with type-specific defaults,
         * resolves the concrete provider class from rows and columns, and dispatches on
         * widget_type: 0 agenda, 1 week, 2 month, 3 day, 4 icon, any other non-negative value a
         * plain template. Returns early while the type is -1.
         */
        public void updateWidget(Intent intent) {
            if (intent == null) return;
            // A missing id defaults to 0; width or height 0 sends the week and month renderers to
            // the stored pref size instead.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            final boolean afterConfig = intent.getBooleanExtra("updateAfterConfig", false);
            int width = intent.getIntExtra("width", 0);
            int height = intent.getIntExtra("height", 0);
            // Each widget keeps its settings in a file named after its id; onDeleted clears it.
            SharedPreferences prefs = getSharedPreferences("Widget" + appWidgetId, 0);
            int widgetType = prefs.getInt("widget_type", -1);
            boolean useAppCalendars = prefs.getBoolean("use_app_calendars", true);
            Settings settings = Settings.getInstance(UpdateService.this);
            if (!settings.needCalendarConfig() && useAppCalendars) {
                CalendarEntries.checkSyncEvents(UpdateService.this, true, true, true);
            }

            int prefWidth = 0;
            int prefHeight = 0;
            String oldImage = "";
            int hideEvents = 0;
            int hideAllDay = 0;
            boolean showEndtime = false;
            boolean showLocation = false;

            // day
            int plusDaysColor = 0;
            int calendarTextStarts = 0;
            int dayWidgetShows = 0;
            int fontDayDays = 100;
            int fontDayTitle = 100;
            boolean showCalendarIcon = true;
            // week
            int daysToShow = 0;
            int daysToMove = 7;
            int fontWeekTitle = 100;
            int fontWeekTime = 100;
            int fontWeekLocation = 100;
            // month
            int fontMonthText = 100;
            int fontMonthNumbers = 100;
            int initialView = MonthActivity.MODE_SHOW_BARS;
            boolean showSaturday = true;
            boolean showSunday = true;
            // agenda
            int fontAgendaDate = 100;
            int fontAgendaTime = 100;
            int fontAgendaTitle = 100;
            boolean alternativeAgendaWidget = false; // default

            // icon
            int iconShows = 0;
            int textBelowIconShows = 0;
            boolean textShowsBackground = true;

            boolean useAppFontSettings = prefs.getBoolean("use_app_font_sizes", false);

            // update offset
            int row = prefs.getInt("rows", 3);
            // rows and cols default to 3, which maps to the 3x3 provider class below.
            int column = prefs.getInt("cols", 3);

            // a single row with more than one column is a day widget
            if (row == 1 && column > 1) {
                // This override happens before the -1 check, so a one-row widget with more than
                // one column renders as a day widget even when no type was stored.
                widgetType = 3;
            }

            if (widgetType == -1) {
                return; // invalid widget type - widget update not finished
            }

            // identify type
            if (widgetType == 0 || widgetType == 3) {
                // End time, location and hide filters are read only for agenda (0) and day (3)
                // widgets; the week widget sets hideAllDay from its own boolean below.
                showEndtime = prefs.getBoolean("show_end_time", false);
                showLocation = prefs.getBoolean("show_location", false);
                hideEvents = prefs.getInt("hide_events", 1);
                hideAllDay = prefs.getInt("hide_all_day", 0);
            }
            if (widgetType == 0) {
                // agenda
                if (!useAppFontSettings) {
                    // useAppFontSettings chooses the app-wide sizes from Settings over the
                    // widget's own percentages; the same switch applies to the week, month and day
                    // types.
                    fontAgendaDate = prefs.getInt("font_agenda_date", 100);
                    fontAgendaTime = prefs.getInt("font_agenda_time", 100);
                    fontAgendaTitle = prefs.getInt("font_agenda_title", 100);
                } else {
                    fontAgendaDate = settings.getFontAgendaDate();
                    fontAgendaTime = settings.getFontAgendaTime();
                    fontAgendaTitle = settings.getFontAgendaTitle();
                }
                alternativeAgendaWidget = prefs.getBoolean("alternative_launcher", false);
            }
            // Week and month are drawn as bitmaps, so they also read a stored size used when the
            // launcher gave none.
            if (widgetType == 1 || widgetType == 2) {
                // week or month widget - will both need height/width
                prefWidth = prefs.getInt("width", 320);
                prefHeight = prefs.getInt("height", 480);
                Configuration config = getResources().getConfiguration();
                int orientation = config.orientation;
                // In landscape the stored size is stretched by 1.325 in width and shrunk to 0.74
                // in height; the defaults 320 x 480 become 424 x 355.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    prefWidth = Math.round(((float) prefWidth * 1.325f));
                    prefHeight = Math.round(((float) prefHeight * 0.74f));
                }
                // Path of the last written PNG, deleted after a new one is written on API levels
                // below 19.
                oldImage = prefs.getString("image_url", "");
                if (widgetType == 1) {
                    daysToShow = prefs.getInt("days_to_show", 7);
                    daysToMove = prefs.getInt("days_to_move", 7);
                    // The week widget stores hide-all-day as a boolean and converts it to the 0/1
                    // code used elsewhere.
                    hideAllDay = prefs.getBoolean("week_hide_all_day", false) ? 1 : 0;
                    if (!useAppFontSettings) {
                        fontWeekTitle = prefs.getInt("font_week_title", 100);
                        fontWeekTime = prefs.getInt("font_week_time", 100);
                        fontWeekLocation = prefs.getInt("font_week_location", 100);
                    } else {
                        fontWeekTitle = settings.getFontWeekTitle();
                        fontWeekTime = settings.getFontWeekTime();
                        fontWeekLocation = settings.getFontWeekLocation();
                    }
                } else {
                    initialView = prefs.getInt("initial_view", MonthActivity.MODE_SHOW_BARS);
                    showSaturday = prefs.getBoolean("show_saturday", true);
                    showSunday = prefs.getBoolean("show_sunday", true);
                    if (!useAppFontSettings) {
                        fontMonthNumbers = prefs.getInt("font_month_numbers", 100);
                        fontMonthText = prefs.getInt("font_month_text", 100);
                    } else {
                        fontMonthNumbers = settings.getFontMonthNumbers();
                        fontMonthText = settings.getFontMonthText();
                    }
                }
            }
            if (widgetType == 3) {
                // Defaults to mode 3 of loadDataDay, which shows at least three entries.
                dayWidgetShows = prefs.getInt("day_widget_shows", 3);
                // Wider day widgets default to showing the calendar icon, narrower ones do not; a
                // stored value wins either way.
                if (column > 2) {
                    // default for landscape
                    showCalendarIcon = prefs.getBoolean("show_calendar_icon", true);
                } else {
                    // default for portrait
                    showCalendarIcon = prefs.getBoolean("show_calendar_icon", false);
                }
                calendarTextStarts = prefs.getInt("widget_text_starts", 2);
                // The text tap target gets no entry id, so getViewIntent would fall back to the
                // day view for 5; 6 opens the year view instead.
                if (calendarTextStarts == 5) { // cannot open a single entry here
                    calendarTextStarts = 6;
                }
                plusDaysColor = prefs.getInt("plus_days_color", Color.parseColor("#31b9f1"));
                if (!useAppFontSettings) {
                    fontDayDays = prefs.getInt("font_day_days", 100);
                    fontDayTitle = prefs.getInt("font_day_title", 100);
                } else {
                    fontDayDays = settings.getFontAgendaDate();
                    fontDayTitle = settings.getFontAgendaTitle();
                }
            }
            if (widgetType == 4) {
                textShowsBackground = prefs.getBoolean("show_text_background", true);
                iconShows = prefs.getInt("calendar_icon_shows", 0);
                textBelowIconShows = prefs.getInt("text_below_icon_shows", 3);
            }

            int widget_starts = prefs.getInt("widget_starts", 4);
            // Same rule for the main tap target: only the agenda passes entry ids, so every other
            // type turns 5 into 6.
            if (widget_starts == 5 && widgetType != 0) { // only the agenda widget can open single entries
                widget_starts = 6;
            }
            // button bar
            boolean showNav1 = prefs.getInt("show_nav1", 1) == 1;
            boolean showNav2 = prefs.getInt("show_nav2", 1) == 1;
            boolean showRefresh = prefs.getInt("show_refresh", 1) == 1;
            boolean showConfig = prefs.getInt("show_config", 1) == 1;
            boolean showAddEvent = prefs.getInt("show_add_event", 1) == 1;
            // The add-task default follows task support, and task support must be on for the
            // button to show whatever value is stored.
            boolean showAddTask = prefs.getInt("show_add_task", (settings.getTasksSupportEnabled() ? 1 : 0)) == 1;
            // only with task support enabled
            showAddTask = showAddTask && settings.getTasksSupportEnabled();

            // reset to today?
            if (resetToToday || afterConfig) { // guarantee to reset with config
                // afterConfig forces the reset so a freshly configured widget starts from its
                // default date; otherwise the flag left by the latest onReceive decides. Storing 0
                // rather than removing the key lets each renderer's null-or-0 check pick its own
                // default.
                startDate.put(appWidgetId, 0l);
            }

            Class theClass;
            // Maps the configured grid to a concrete provider class; the renderers address their
            // navigation, refresh, toggle and DAY_MORE broadcasts to it. Sizes without a match
            // fall back to WidgetProvider itself.
            if (row == 3 && column == 4) {
                theClass = WidgetProvider4x3.class;
            } else if (row == 3 && column == 3) {
                theClass = WidgetProvider3x3.class;
            } else if (row == 2 && column == 3) {
                theClass = WidgetProvider3x2.class;
            } else if (row == 2 && column == 4) {
                theClass = WidgetProvider4x2.class;
            } else if (row == 1 && column == 4) {
                theClass = WidgetProvider4x1.class;
            } else if (row == 1 && column == 3) {
                theClass = WidgetProvider3x1.class;
            } else if (row == 1 && column == 2) {
                theClass = WidgetProvider2x1.class;
            } else if (row == 3 && column == 2) {
                theClass = WidgetProvider2x3.class;
            } else if (row == 2 && column == 2) {
                theClass = WidgetProvider2x2.class;
            } else if (row == 4 && column == 4) {
                theClass = WidgetProvider4x4.class;
            } else if (row == 4 && column == 3) {
                theClass = WidgetProvider3x4.class;
            } else if (row == 4 && column == 2) {
                theClass = WidgetProvider2x4.class;
            } else if (row == 1 && column == 1) {
                theClass = WidgetProvider1x1.class;
            } else if (row == 5 && column == 5) {
                theClass = WidgetProvider5x5.class;
            } else {
                // just a backup - should not be needed!
                theClass = WidgetProvider.class;
            }

            // A null result, which the week renderer returns when it cannot allocate the bitmap,
            // leaves the widget unchanged.
            RemoteViews updateViews = null;
            if (widgetType == 0) {
                updateViews = getAgendaWidgetView(UpdateService.this, appWidgetId, theClass, row, column, showEndtime, showLocation,
                        hideEvents, hideAllDay, widget_starts, showNav1, showNav2, showRefresh, showConfig, showAddEvent, showAddTask,
                        useAppCalendars, useAppFontSettings, fontAgendaDate, fontAgendaTime, fontAgendaTitle,
                        alternativeAgendaWidget, afterConfig);
            } else if (widgetType == 1) {
                updateViews = getWeekWidgetView(UpdateService.this, appWidgetId, theClass, row, column, width, height, prefWidth, prefHeight,
                        daysToShow, daysToMove, hideAllDay == 1, widget_starts, showNav1, showNav2, showRefresh, showConfig,
                        showAddEvent, showAddTask, oldImage, useAppCalendars,
                        useAppFontSettings, fontWeekLocation, fontWeekTime, fontWeekTitle);
            } else if (widgetType == 3) {
                updateViews = getDayWidgetView(UpdateService.this, appWidgetId, theClass, row, column, showEndtime, showLocation, hideEvents,
                        hideAllDay, widget_starts, dayWidgetShows, showCalendarIcon, calendarTextStarts, useAppCalendars,
                        useAppFontSettings, fontDayDays, fontDayTitle, plusDaysColor);
            } else if (widgetType == 2) {
                updateViews = getMonthWidgetView(UpdateService.this, appWidgetId, theClass, row, column, width, height, prefWidth, prefHeight, widget_starts,
                        showNav1, showNav2, showRefresh, showConfig, showAddEvent, showAddTask,
                        oldImage, initialView == MonthActivity.MODE_SHOW_BARS, afterConfig,
                        showSaturday, showSunday, useAppCalendars,
                        useAppFontSettings, fontMonthNumbers, fontMonthText);
            } else if (widgetType == 4) {
                updateViews = getIconWidgetView(UpdateService.this, appWidgetId, theClass, row, column, iconShows, textBelowIconShows, textShowsBackground, widget_starts, useAppCalendars);
            } else {
                // template
                updateViews = new RemoteViews(getPackageName(),
                        R.layout.widget_layout);
            }
            // Instruct the widget manager to update the widget
            if (updateViews != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(UpdateService.this);
                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            }
        }

        /**
         * Renders the week widget: resolves the start day, sets style, header text, navigation and
         * action buttons and one header button per shown day, then draws WidgetWeekView into a
         * bitmap sized to the widget minus its header. On API 19 and above the bitmap is set
         * directly; below, it goes through a PNG file.
         */
        private RemoteViews getWeekWidgetView(Context context, int appWidgetId, Class theClass, int row, int column,
                                              int width, int height, int prefWidth, int prefHeight,
                                              int daysToShow, int daysToMove, boolean hideAllDay,
                                              int widget_starts, boolean showNav1, boolean showNav2,
                                              boolean showRefresh, boolean showConfig,
                                              boolean showAddEvent, boolean showAddTask,
                                              String oldImage, boolean useAppCalendars,
                                              boolean useAppFonts, int fontWeekLocation, int fontWeekTime, int fontWeekTitle) {
            String filename = "";
            // Base request code for this widget's PendingIntents; each button adds its own offset,
            // with day headers at 7 + i. Example: widget 412 gives 12360 % 10000 = 2360.
            int id = (30 * appWidgetId) % 10000;
            // true, if any button of the bar is shown
            boolean isWeekWidgetWithButtonbar = (showNav2 || showNav1 || showRefresh || showConfig || showAddEvent);
            SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);

            Calendar cal = Calendar.getInstance();
            // The default start only applies when no date is stored or it was reset to 0; after
            // navigation a non-zero date is used unchanged.
            if (startDate.get(appWidgetId) == null || (long) startDate.get(appWidgetId) == 0) {
                // default - start today
                // load first visible day
                int weekViewStartsAt = Settings.getInstance(context).getWeekViewStartsAt();
                cal.setTimeInMillis(CalendarUtils.getStartOfToday());
                // Modes 1–3 align to the configured first weekday; add is how many days today lies
                // after it (0–6), and mode 3, or mode 2 on a weekend day, subtracts 7 so the
                // negated value moves forward instead. Example: weeks start Monday (2), today
                // Thursday (5): add 3 moves back to Monday; in mode 3 add becomes −4 and negated
                // moves 4 days forward to next Monday. When today is the start day nothing moves.
                if (weekViewStartsAt == 1 || weekViewStartsAt == 2 || weekViewStartsAt == 3) {
                    // go to the start of the week
                    int startDay = Settings.getInstance(context).getWeekStartDay();
                    int start_day = cal.get(Calendar.DAY_OF_WEEK);
                    if (startDay != start_day) {
                        int add = start_day - startDay;
                        if (add < 0) {
                            add = 7 + add;
                        }
                        if (weekViewStartsAt == 3 || (weekViewStartsAt == 2 && (start_day == Calendar.SATURDAY || start_day == Calendar.SUNDAY))) { // use the start of the next week instead
                            add = add - 7;
                        }
                        add *= -1;
                        cal.add(Calendar.DAY_OF_MONTH, add);
                    }
                } else if (weekViewStartsAt == 4) {
                    // yesterday
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                } else if (weekViewStartsAt == 5) {
                    // two days ago
                    cal.add(Calendar.DAY_OF_MONTH, -2);
                } else if (weekViewStartsAt == 6) {
                    // three days ago
                    cal.add(Calendar.DAY_OF_MONTH, -3);
                } else if (weekViewStartsAt == 7) {
                    // tomorrow
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Stored so the header text, navigation intents and drawing below all use the same
                // start.
                startDate.put(appWidgetId, cal.getTimeInMillis());
            }
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_week_layout);
            // Clears any children the layout already has in the header row before the day buttons
            // are added.
            updateViews.removeAllViews(R.id.weekViewTopButtonLayout);

            updateViews.setViewVisibility(R.id.widget_error_message, View.GONE);


            // Week and month widgets default to style 10, agenda and day widgets to style 0.
            WidgetStyle style = WidgetStyleStaticHandler.getStyleForID(prefs.getInt("style", 10));

            updateViews.setImageViewResource(R.id.widgetBackground, style.getBGRessource());
            updateViews.setImageViewResource(R.id.widget_header, style.getHeaderRessource());
            updateViews.setImageViewResource(R.id.widget_footer, style.getFooterRessource());

            // One alpha (0–255, default opaque here) is applied to background, header and footer
            // so they fade together.
            int alpha = prefs.getInt("alpha", 255);
            updateViews.setInt(R.id.widgetBackground, "setAlpha", alpha);
            // update alpha for header and footer
            updateViews.setInt(R.id.widget_header, "setAlpha", alpha);
            updateViews.setInt(R.id.widget_footer, "setAlpha", alpha);


            if (style.useDarkIconsOnHeader()) {
                updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add_dark);
                updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config_dark);
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_dark);
                updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task_dark);
            } else {
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh);
                updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config);
                updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add);
                updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task);
            }

            if (showNav2 && showNav1) {
                updateViews.setViewVisibility(R.id.button_bar_line, View.VISIBLE); // show line between them
            } else {
                updateViews.setViewVisibility(R.id.button_bar_line, View.GONE); // no line
            }

            if (!showNav2 && !showNav1) {
                updateViews.setViewVisibility(R.id.widget_footer, View.GONE); // completely hidden (no date text!)
            } else {
                updateViews.setViewVisibility(R.id.widget_footer, View.VISIBLE);
            }

            updateViews.setTextColor(R.id.date, context.getResources().getColor(style.getH1TextColor()));

            // header date text
            Calendar now = Calendar.getInstance();
            // The header compares the short month names of the first and last shown day. Example:
            // starting on the 29th with 7 days ends in the next month of the same year, giving the
            // narrow "Short/Short 'yy" form on widgets of three columns or fewer and the wider
            // "Short / Short year" form otherwise; the two-digit year is year % 2000.
            now.setTimeInMillis((long) startDate.get(appWidgetId));
            String month1 = DateUtils.getMonthString(now.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
            String month2 = DateUtils.getMonthString(now.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
            int year1 = now.get(Calendar.YEAR);
            // now is reused: after this add it points at the last visible day.
            now.add(Calendar.DATE, daysToShow - 1);
            String month3 = DateUtils.getMonthString(now.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
            int year2 = now.get(Calendar.YEAR);
            String dateText = "";
            if (month1.equals(month3)) {
                // same month
                if (column > 3) {
                    dateText = month2 + " " + year1;
                } else {
                    dateText = month1 + " " + year1;
                }
            } else if (year1 == year2) {
                // same year
                if (column > 3) {
                    dateText = month1 + " / " + month3 + " " + year1;
                } else {
                    dateText = month1 + "/" + month3 + " '" + (year1 % 2000);
                }
            } else {
                // two years
                dateText = month1 + " '" + (year1 % 2000) + " / " + month3 + " '" + (year2 % 2000);
            }

            if (!showNav1) {
                // hide left button
                updateViews.setViewVisibility(R.id.widget_button_left, View.GONE);
            } else {
                // left button
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_left, R.drawable.widget_button_left_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_left, R.drawable.widget_button_left);
                }
                updateViews.setViewVisibility(R.id.widget_button_left, View.VISIBLE);
                // The left arrow carries start − daysToMove; onReceive stores that date as it is.
                // The arrows use request codes base and base + 1 so their intents stay apart.
                addDayChangeIntent(-daysToMove, 0, "pelronor.bizcal.custom.intent.ACTION_PREV",
                        updateViews, R.id.widget_button_left, showNav1, theClass, appWidgetId, id, context);
            }

            updateViews.setTextViewText(R.id.date, dateText);

            if (!showNav2) {
                // hide right button
                updateViews.setViewVisibility(R.id.widget_button_right, View.GONE);
            } else {
                // right button
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_right, R.drawable.widget_button_right_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_right, R.drawable.widget_button_right);
                }
                updateViews.setViewVisibility(R.id.widget_button_right, View.VISIBLE);
                addDayChangeIntent(daysToMove, 0, "pelronor.bizcal.custom.intent.ACTION_NEXT",
                        updateViews, R.id.widget_button_right, showNav2, theClass, appWidgetId, id + 1, context);
            }

            // refresh
            addRefreshIntent(updateViews, showRefresh, theClass, appWidgetId, id + 2, context);

            // config
            addConfigIntent(updateViews, row, column, showConfig, appWidgetId, id + 3, context);

            // add event
            addNewEventIntent(updateViews, showAddEvent, appWidgetId, id + 4, context);

            // add task
            addNewTaskIntent(updateViews, showAddTask, appWidgetId, id + 5, context);

            // dpi is the standard text size divided by 21, further divided by 1.5 on
            // high-resolution tablets; it scales the old-widget header and the all-day strip.
            // Example: a standard size of 42 gives 2.0, and an old widget with a button bar loses
            // round(40 × 2) = 80 px of height.
            float dpi = (float) Settings.getInstance(context).getStandardTextSize() / (float) 21;
            if (Settings.getInstance(context).isHighResolutionTablet()) {
                dpi = dpi / 1.5f;
            }

            // Without a launcher size, the stored (possibly landscape-adjusted) size is used,
            // minus a header of 40 units with a button bar or 18 without.
            if (width == 0 || height == 0) { // old widgets
                int headerSize = isWeekWidgetWithButtonbar ? 40 : 18;
                height = prefHeight - Math.round((float) headerSize * dpi);
                width = prefWidth;
            } else {
                // new widgets have a fixed header size in dip
                int headerSize = 70;
                // Launcher-sized widgets lose a fixed 70 dp header, which is 140 px at density
                // 2.0.
                height = height - Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        headerSize, context.getResources().getDisplayMetrics()));

                // small adjustments of fonts on large screens
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                float smallestWidth = Math.min((float) metrics.widthPixels / metrics.density,
                        (float) metrics.heightPixels / metrics.density);
                // On screens whose smallest side exceeds 720 dp, a widget whose smaller side
                // covers more than 75% of that side gets +20 on all three font percentages, more
                // than 60% gets +10. Example: a 1000 dp smallest side and a 700 dp widget side
                // give 0.7, so +10.
                if (smallestWidth > 720) {
                    float targetWidth = width;
                    float targetHeight = height;

                    float widthPercent = Math.min(targetWidth / metrics.density, targetHeight / metrics.density) / smallestWidth;
                    int increaseSize = 0;
                    if (widthPercent > 0.75) {
                        increaseSize = 20;
                    } else if (widthPercent > 0.6) {
                        increaseSize = 10;
                    }

                    if (increaseSize > 0) {
                        fontWeekTitle += increaseSize;
                        fontWeekTime += increaseSize;
                        fontWeekLocation += increaseSize;
                    }
                }
            }
            Bitmap bm;
            try {
                // createBitmap throws IllegalArgumentException for a non-positive width or height
                // as well; returning null makes updateWidget skip the update.
                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException ex) {
                // probably too large for a bitmap
                return null;
            }
            Canvas canvas = new Canvas(bm);
            // WidgetWeekView receives the font sizes after any large-screen boost.
            WidgetWeekView widgetView1 = new WidgetWeekView(fontWeekTitle, fontWeekTime, fontWeekLocation, context, style);
            // All-day strip height is 30 units scaled by the title percentage plus 12 units.
            // Example: dpi 2.0 and title 100 give round(60 + 24) = 84 px; hiding all-day events
            // sets it to 0.
            int allDayHeight = Math.round(30 * dpi * ((float) fontWeekTitle) / (float) 100 + 12 * dpi);
            if (hideAllDay) {
                allDayHeight = 0; // all day events are hidden
            }
            // get header and write to button
            Calendar cal1 = Calendar.getInstance();
            // cal1 walks from the start date, one day per header button.
            cal1.setTimeInMillis((long) startDate.get(appWidgetId));

            String dayText = "";
            int format = DateUtils.LENGTH_SHORTER;

            // proz is days per column and picks the header format: up to 0.5 long weekday names
            // with a space, below 1 medium names with a space, from 1 to below 2 shorter names
            // without space, from 2 upwards the shortest names, and above 2.5 no weekday at all,
            // only the day number. Example: 7 days on 4 columns gives 1.75, so shorter names
            // without space.
            float proz = (float) daysToShow / (float) column;
            String seperator = " ";
            if (proz <= 0.5) {
                format = DateUtils.LENGTH_LONG;
            } else if (proz < 1) {
                format = DateUtils.LENGTH_MEDIUM;
            } else {
                if (!(proz < 2)) {
                    format = DateUtils.LENGTH_SHORTEST;
                }
                seperator = "";
            }
            boolean showWeekday = !(proz > 2.5);

            for (int i = 0; i < daysToShow; i++) {
                RemoteViews updateButtonTop = new RemoteViews(context.getPackageName(),
                        R.layout.widget_week_top_button);

                // A single-day widget shows the full formatted weekday and date instead.
                if (daysToShow == 1) {
                    dayText = DateUtils.formatDateTime(getApplicationContext(), cal1.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
                } else if (showWeekday) {
                    dayText = DateUtils.getDayOfWeekString(cal1.get(Calendar.DAY_OF_WEEK), format) + seperator + cal1.get(Calendar.DAY_OF_MONTH);
                } else {
                    dayText = String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
                }
                updateButtonTop.setTextViewText(R.id.widget_week_header_item_text, dayText);
                updateButtonTop.setTextColor(R.id.widget_week_header_item_text, context.getResources().getColor(style.getH1TextColor()));
                updateViews.addView(R.id.weekViewTopButtonLayout, updateButtonTop);
                // Each header opens its own day with request code base + 7 + i, giving daysToShow
                // distinct intents; FLAG_IMMUTABLE keeps the host from altering them.
                PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                        ((30 * appWidgetId) % 10000) + 7 + i,
                        getViewIntent(cal1.getTimeInMillis(), context, widget_starts, true, null, true),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateButtonTop.setOnClickPendingIntent(R.id.widget_week_header_item, pendingButtonIntent);
                // raise day by one
                cal1.add(Calendar.DAY_OF_MONTH, 1);
                // Keeps cal1 on a day start when adding a day lands on 23:00 or 01:00 around a
                // daylight-saving change.
                if (cal1.get(Calendar.HOUR_OF_DAY) == 23) {
                    // winter time adjustment!
                    cal1.add(Calendar.DAY_OF_MONTH, 1);
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                } else if (cal1.get(Calendar.HOUR_OF_DAY) == 1) {
                    // summer time adjustment
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                }

            }

            // The view is initialised with the same stored start as the headers, so header buttons
            // and columns refer to the same days.
            widgetView1.init((long) startDate.get(appWidgetId), daysToShow, allDayHeight, hideAllDay, appWidgetId);
            widgetView1.draw(canvas);
            // use files below KITKAT and the bitmap otherwise
            if (Build.VERSION.SDK_INT < 19) {
                // Below API 19 the bitmap is written as a PNG to the app's external files
                // directory, the file named by oldImage is deleted, and the new path is stored in
                // image_url for the next render and for onDeleted.
                OutputStream fOut = null;
                File file;
                filename = "";
                Uri uri = null;
                boolean error = false;
                try {
                    final String FILENAME = context.getExternalFilesDir(null).toString();
                    // The widget id and current time in the name give each render its own file and
                    // URI.
                    file = new File(FILENAME, "widget_week" + appWidgetId + System.currentTimeMillis() + ".png");
                    fOut = new FileOutputStream(file);
                    uri = Uri.fromFile(file);
                    filename = file.toString();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    error = true;
                    updateViews.setViewVisibility(R.id.widget_error_message, View.VISIBLE);
                }
                // remove old file
                try {
                    if (oldImage.length() > 0) {
                        File imgFile2 = new File(oldImage);
                        imgFile2.delete();
                    }
                } catch (Exception ex) {
                    // ignore
                }
                // On failure image_url keeps its old value and the error message view is shown
                // instead of a new image.
                if (!error) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("image_url", filename);
                    editor.commit();
                    updateViews.setImageViewUri(R.id.widget_week_content, uri);
                }
            } else {
                updateViews.setImageViewBitmap(R.id.widget_week_content, bm);
            }
            // Tapping the drawn area opens the app at the stored start with request code base + 6.
            PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                    ((30 * appWidgetId) % 10000) + 6,
                    getViewIntent((long) startDate.get(appWidgetId), context, widget_starts, true, null, true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget_week_content, pendingButtonIntent);
            return updateViews;

        }

        /**
         * Renders a month grid of 42 days: WidgetMonthDay draws them into one bitmap and 42 cell
         * views on top carry a click intent each for their own date. The shown month comes from
         * the stored start date, which defaults to the first of the current month; the arrows move
         * it by one month and the toggle switches between bar and text drawing.
         */
        private RemoteViews getMonthWidgetView(Context context, int appWidgetId, Class theClass, int row, int column,
                                               int width, int height, int prefWidth, int prefHeight, int widget_starts,
                                               boolean showNav1, boolean showNav2, boolean showRefresh,
                                               boolean showConfig, boolean showAddEvent,
                                               boolean showAddTask, String oldImage, boolean showBars,
                                               boolean afterConfig, boolean showSaturday, boolean showSunday,
                                               boolean useAppCalendars, boolean useAppFonts, int fontMonthNumbers, int fontMonthText) {
            String filename = "";
            // Cell view ids in grid order, row by row, matching the 42 days walked below.
            int ids[] = {R.id.monthDay1, R.id.monthDay2, R.id.monthDay3, R.id.monthDay4, R.id.monthDay5, R.id.monthDay6, R.id.monthDay7,
                    R.id.monthDay8, R.id.monthDay9, R.id.monthDay10, R.id.monthDay11, R.id.monthDay12, R.id.monthDay13, R.id.monthDay14,
                    R.id.monthDay15, R.id.monthDay16, R.id.monthDay17, R.id.monthDay18, R.id.monthDay19, R.id.monthDay20, R.id.monthDay21,
                    R.id.monthDay22, R.id.monthDay23, R.id.monthDay24, R.id.monthDay25, R.id.monthDay26, R.id.monthDay27, R.id.monthDay28,
                    R.id.monthDay29, R.id.monthDay30, R.id.monthDay31, R.id.monthDay32, R.id.monthDay33, R.id.monthDay34, R.id.monthDay35,
                    R.id.monthDay36, R.id.monthDay37, R.id.monthDay38, R.id.monthDay39, R.id.monthDay40, R.id.monthDay41, R.id.monthDay42};

            int id = (30 * appWidgetId) % 10000;
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_month_layout);

            updateViews.setViewVisibility(R.id.widget_error_message, View.GONE);

            // always show toggle button
            updateViews.setViewVisibility(R.id.bars_text_button, View.VISIBLE);

            // prefs
            SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);

            // Style 10 is the default for month widgets, as for week widgets.
            WidgetStyle style = WidgetStyleStaticHandler.getStyleForID(prefs.getInt("style", 10));

            updateViews.setImageViewResource(R.id.widgetBackground, style.getBGRessource());
            updateViews.setImageViewResource(R.id.widget_footer, style.getFooterRessource());
            updateViews.setImageViewResource(R.id.widget_header, style.getHeaderRessource());

            int alpha = prefs.getInt("alpha", 255);
            updateViews.setInt(R.id.widgetBackground, "setAlpha", alpha);
            // update alpha for header and footer
            updateViews.setInt(R.id.widget_footer, "setAlpha", alpha);
            updateViews.setInt(R.id.widget_header, "setAlpha", alpha);

            if (style.useDarkIconsOnHeader()) {
                updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add_dark);
                updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config_dark);
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_dark);
                updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task_dark);
            } else {
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh);
                updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config);
                updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add);
                updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task);
            }

            if (showNav1 && showNav2) {
                updateViews.setViewVisibility(R.id.button_bar_line, View.VISIBLE); // show line between them
            } else {
                updateViews.setViewVisibility(R.id.button_bar_line, View.GONE); // no line
            }

            if (!showNav1 && !showNav2) {
                updateViews.setViewVisibility(R.id.widget_footer, View.GONE); // completely hidden (no date text)
            } else {
                updateViews.setViewVisibility(R.id.widget_footer, View.VISIBLE);
            }

            // weekdays
            int weekStartDay = Settings.getInstance(getApplicationContext()).getWeekStartDay();
            // startId shifts the weekday labels so column 0 is the configured first weekday.
            // Example: weeks starting Monday (2) give startId 0 and ((1 + 0) % 7) + 1 = 2 for
            // column 0; Sunday (1) gives startId −1 and ((1 − 1) % 7) + 1 = 1.
            int startId = weekStartDay - 2;
            int[] dayIds = new int[]{R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
            // fill text
            for (int day = 0; day < 7; day++) {
                int dayOfWeek = (((day + 1) + startId) % 7) + 1;
                if ((dayOfWeek == Calendar.SATURDAY && !showSaturday) || (dayOfWeek == Calendar.SUNDAY && !showSunday)) {
                    // hide weekday
                    updateViews.setViewVisibility(dayIds[day], View.GONE);
                } else {
                    updateViews.setViewVisibility(dayIds[day], View.VISIBLE);
                    updateViews.setTextViewText(dayIds[day], DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_MEDIUM));
                    updateViews.setTextColor(dayIds[day], context.getResources().getColor(style.getH1TextColor()));
                }
            }

            // header date text
            Calendar cal = Calendar.getInstance();
            // The default is the first of the current month at the current time of day; only month
            // and year matter, since the grid start below clears the time.
            if (startDate.get(appWidgetId) == null || (long) startDate.get(appWidgetId) == 0) {
                // today
                cal.set(Calendar.DAY_OF_MONTH, 1);
                startDate.put(appWidgetId, cal.getTimeInMillis());
            } else {
                cal.setTimeInMillis((long) startDate.get(appWidgetId));
            }
            int month = cal.get(Calendar.MONTH);
            String month1 = DateUtils.getMonthString(month, DateUtils.LENGTH_SHORT);
            int year1 = cal.get(Calendar.YEAR);
            updateViews.setTextViewText(R.id.date, month1 + " " + year1);
            updateViews.setTextColor(R.id.date, context.getResources().getColor(style.getH1TextColor()));

            if (!showNav1) {
                updateViews.setViewVisibility(R.id.widget_button_left, View.GONE); // remove buttons left to text
            } else {
                // left button
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_left, R.drawable.widget_button_left_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_left, R.drawable.widget_button_left);
                }
                updateViews.setViewVisibility(R.id.widget_button_left, View.VISIBLE);
                // Month arrows shift the stored date by one calendar month with no day offset.
                addDayChangeIntent(0, -1, "pelronor.bizcal.custom.intent.ACTION_PREV",
                        updateViews, R.id.widget_button_left, showNav1, theClass, appWidgetId, id, context);
            }

            if (!showNav2) {
                updateViews.setViewVisibility(R.id.widget_button_right, View.GONE); // remove buttons right to text
            } else {
                // right button
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_right, R.drawable.widget_button_right_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_right, R.drawable.widget_button_right);
                }

                updateViews.setViewVisibility(R.id.widget_button_right, View.VISIBLE);
                addDayChangeIntent(0, 1, "pelronor.bizcal.custom.intent.ACTION_NEXT",
                        updateViews, R.id.widget_button_right, showNav2, theClass, appWidgetId, id + 1, context);
            }

            // refresh
            addRefreshIntent(updateViews, showRefresh, theClass, appWidgetId, id + 2, context);

            // config
            addConfigIntent(updateViews, row, column, showConfig, appWidgetId, id + 3, context);

            // add event
            addNewEventIntent(updateViews, showAddEvent, appWidgetId, id + 4, context);

            // tasks
            addNewTaskIntent(updateViews, showAddTask, appWidgetId, id + 5, context);

            // 42 days shall be shown
            // calculate first day
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // start is how many days to step back from the first of the month to the week start,
            // forced into 1–7, so a month beginning on the week start shows a whole previous week
            // first. Example: weeks start Monday and the first is a Wednesday (4): start is 2, and
            // the grid begins on the Monday before.
            int start = day - weekStartDay;
            if (start <= 0) {
                // start in the previous week
                start += 7;
            }
            cal.add(Calendar.DAY_OF_MONTH, -(start));
            // The time is cleared after stepping back, giving the grid's first midnight.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long start1 = cal.getTimeInMillis();

            // end lies 42 days after the grid start, six full weeks.
            cal.add(Calendar.DAY_OF_MONTH, 42);
            long end = cal.getTimeInMillis();

            // The configured mode is applied on the first render and whenever configuration
            // finishes; otherwise the toggled value is kept.
            if (showBar.get(appWidgetId) == null || afterConfig) {
                // set, after config is finished
                showBar.put(appWidgetId, showBars);
            }

            boolean isMode = (boolean) showBar.get(appWidgetId);
            // draw
            int mode = MonthActivity.MODE_SHOW_TEXT;
            // In bar mode the button shows the text-mode drawable, and the reverse in text mode.
            if (isMode) {
                mode = MonthActivity.MODE_SHOW_BARS;
                updateViews.setImageViewResource(R.id.bars_text_button, R.drawable.toggle_month_mode_text);
            } else {
                updateViews.setImageViewResource(R.id.bars_text_button, R.drawable.toggle_month_mode_bars);
            }
            // widgetview
            if (width != 0 && height != 0) { // new widgets
                // Launcher-sized widgets lose a 70 dp header and get the same large-screen font
                // boost as the week widget: +20 above 75% and +10 above 60%.
                int headerSize = 70; // dspx
                height = height - Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        headerSize, context.getResources().getDisplayMetrics()));

                // small adjustments of fonts on large screens
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                float smallestWidth = Math.min((float) metrics.widthPixels / metrics.density,
                        (float) metrics.heightPixels / metrics.density);
                if (smallestWidth > 720) {
                    float targetWidth = width;
                    float targetHeight = height;

                    float widthPercent = Math.min(targetWidth / metrics.density, targetHeight / metrics.density) / smallestWidth;
                    int increaseSize = 20;
                    if (!(widthPercent > 0.75)) {
                        if (widthPercent > 0.6) {
                            increaseSize = 10;
                        } else {
                            increaseSize = 0;
                        }
                    }

                    if (increaseSize > 0) {
                        fontMonthText += increaseSize;
                        fontMonthNumbers += increaseSize;
                    }
                }


            } else { // old widgets
                width = prefWidth;
                height = prefHeight;
            }
            // no usable size, fall back to the screen size
            if (width <= 0 || height <= 0) {
                // When neither source gives a positive size, including a height made negative by
                // the header, 95% of the screen width and 80% of its height are used so the bitmap
                // can be created.
                width = Math.round(0.95f * (float) context.getResources().getDisplayMetrics().widthPixels);
                height = Math.round(0.8f * (float) context.getResources().getDisplayMetrics().heightPixels);
            }
            WidgetMonthDay monthDay = new WidgetMonthDay(fontMonthText, fontMonthNumbers, context, style);
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            monthDay.drawAllDays(width, height, month, start1, end,
                    canvas, mode, column, showSaturday, showSunday, context, useAppCalendars, appWidgetId, false);

            // use files below KITKAT and the bitmap otherwise
            if (Build.VERSION.SDK_INT < 19) {
                OutputStream fOut = null;

                File file;
                filename = "";
                Uri uri = null;
                boolean error = false;
                try {
                    final String FILENAME = context.getExternalFilesDir(null).toString();
                    file = new File(FILENAME, "widget_month" + appWidgetId + System.currentTimeMillis() + ".png");
                    fOut = new FileOutputStream(file);
                    uri = Uri.fromFile(file);
                    filename = file.toString();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    error = true;
                    updateViews.setViewVisibility(R.id.widget_error_message, View.VISIBLE);
                }
                // remove old file
                try {
                    if (oldImage.length() > 0) {
                        File imgFile2 = new File(oldImage);
                        imgFile2.delete();
                    }
                } catch (Exception ex) {
                    // ignore
                }

                if (!error) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("image_url", filename);
                    editor.commit();
                    updateViews.setImageViewUri(R.id.monthViewImage, uri);
                }
            } else {
                updateViews.setImageViewBitmap(R.id.monthViewImage, bm);
            }

            // cal is rewound to the grid start so the click targets walk the same 42 days as the
            // drawing.
            cal.setTimeInMillis(start1);
            // now pick the buttons
            for (int i = 0; i < 42; i++) {

                // remove saturday if needed
                if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !showSaturday) ||
                        (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !showSunday)) {
                    // remove in view
                    updateViews.setViewVisibility(ids[i], View.GONE);
                } else {
                    // Each visible cell opens its own day with request code base + 7 + i; hidden
                    // Saturday or Sunday cells get no intent.
                    updateViews.setViewVisibility(ids[i], View.VISIBLE);
                    PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                            ((30 * appWidgetId) % 10000) + 7 + i,
                            getViewIntent(cal.getTimeInMillis(), context, widget_starts, true, null, true),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    updateViews.setOnClickPendingIntent(ids[i], pendingButtonIntent);
                }
                // raise day by one
                cal.add(Calendar.DAY_OF_MONTH, 1);
                // Keeps cal on a day start across daylight-saving changes, as in the week header
                // loop.
                if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                    // winter time adjustment!
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                } else if (cal.get(Calendar.HOUR_OF_DAY) == 1) {
                    // summer time adjustment
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                }
            }

            // The toggle broadcast goes to the concrete provider class; onReceive flips showBar
            // and re-renders this widget.
            Intent toggle = new Intent(context, theClass);
            toggle.setAction("pelronor.bizcal.custom.intent.ACTION_TOGGLE");
            toggle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The toggle uses request code base + 6.
            PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, id + 6, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // add pending intent to the toggle text button
            updateViews.setOnClickPendingIntent(R.id.bars_text_button, pendingButtonIntent);
            return updateViews;

        }

        /**
         * Builds the agenda widget: either a collection list filled through WidgetAgendaService,
         * or the alternative-launcher layout whose data provider is notified instead. Around the
         * list it sets the style, an optional date header, the collapsible button bar, navigation
         * buttons and the action buttons.
         */
        private RemoteViews getAgendaWidgetView(Context context, int appWidgetId, Class theClass, int row, int column,
                                                boolean showEndtime, boolean showLocation, int hideEvents, int hideAllDay, int widget_starts,
                                                boolean showNav1, boolean showNav2, boolean showRefresh,
                                                boolean showConfig, boolean showAddEvent,
                                                boolean showAddTask, boolean useAppCalendars, boolean useAppFontSettings,
                                                int fontAgendaDate, int fontAgendaTime, int fontAgendaTitle,
                                                boolean alternativeAgendaWidget, boolean afterConfig) {
            SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);

            int id = (30 * appWidgetId) % 10000;

            RemoteViews updateViews;
            // The alternative layout is used when the widget is configured for an alternative
            // launcher; it gets no remote adapter below.
            if (alternativeAgendaWidget) {
                updateViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_alternative_agenda_layout);
            } else {
                updateViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_agenda_layout_scroll);
            }

            // Agenda widgets default to style 0, unlike week and month widgets.
            WidgetStyle style = WidgetStyleStaticHandler.getStyleForID(prefs.getInt("style", 0));

            Integer[] toShow = style.getVisibleViews();

            for (int i = 0; i < toShow.length; i++) {
                updateViews.setViewVisibility(toShow[i], View.VISIBLE);
            }

            // set images
            updateViews.setImageViewResource(WidgetStyle.RESSOURCE_BG, style.getBGRessource());
            updateViews.setImageViewResource(WidgetStyle.RESSOURCE_HEADER, style.getHeaderRessource());
            updateViews.setImageViewResource(WidgetStyle.RESSOURCE_FOOTER, style.getFooterRessource());

            boolean showHeader; // fixed header

            // An explicit showHeader pref wins; without one, widgets taller than two rows show the
            // header.
            if (prefs.contains("showHeader")) {
                showHeader = prefs.getBoolean("showHeader", false);
            } else { // default
                showHeader = row > 2;
            }

            // set icons
            boolean darkHeader = ((showHeader && style.useDarkIconsOnHeader()) || (!showHeader && style.useDarkIconsOnGeneralBackground()));

            // The bar is forced hidden when both navigation buttons are off; otherwise it starts
            // visible on the first render and after configuration, and keeps its toggled state
            // between renders.
            if (!showNav2 && !showNav1) {
                showBar.put(appWidgetId, false);
            } else if (showBar.get(appWidgetId) == null || afterConfig) {
                showBar.put(appWidgetId, true);
            }

            if ((boolean) showBar.get(appWidgetId)) {
                updateViews.setViewVisibility(R.id.widget_footer, View.VISIBLE);
                updateViews.setViewVisibility(R.id.button_bar_layout, View.VISIBLE);
                updateViews.setViewVisibility(R.id.button_bar_line, View.VISIBLE);
                updateViews.setImageViewResource(R.id.toggle_visibility, R.drawable.visible);
            } else {
                updateViews.setViewVisibility(R.id.widget_footer, View.GONE);
                updateViews.setViewVisibility(R.id.button_bar_layout, View.GONE);
                updateViews.setViewVisibility(R.id.button_bar_line, View.GONE);
                updateViews.setImageViewResource(R.id.toggle_visibility, R.drawable.invisible);
            }

            // The separator line is dropped unless both navigation buttons are on, even when the
            // bar is shown.
            if (!showNav1 || !showNav2) {
                updateViews.setViewVisibility(R.id.button_bar_line, View.GONE); // no line
            }

            // currentDayOfWidget is the start of today; the up button and the header tap use it,
            // while the list uses the stored start date.
            long currentDayOfWidget = CalendarUtils.getStartOfToday();
            Calendar cal = Calendar.getInstance();

            if (showHeader) {
                // day widget header
                updateViews.setViewVisibility(R.id.widget_agenda_layout_header, View.VISIBLE);
                updateViews.setViewVisibility(R.id.widget_header, View.VISIBLE);
                updateViews.setViewVisibility(R.id.header_date_layout, View.VISIBLE);
                updateViews.setViewVisibility(R.id.buttomHeader_placeHolder, View.VISIBLE);
                updateViews.setViewVisibility(R.id.widget_content_placeholder, View.GONE);
                // set day text and color
                if (column > 2) {
                    // The header shows today's weekday, month and day: cal still holds the current
                    // time here and is moved to the stored start only afterwards.
                    updateViews.setTextViewText(R.id.widget_textview_weekday, DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG));
                } else {
                    updateViews.setTextViewText(R.id.widget_textview_weekday, DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT));
                }
                updateViews.setTextColor(R.id.widget_textview_weekday, getResources().getColor(style.getH1TextColor()));
                // set month text and color
                updateViews.setTextViewText(R.id.widget_textview_month, DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
                updateViews.setTextColor(R.id.widget_textview_month, getResources().getColor(style.getH1TextColor()));
                // set day number and color
                updateViews.setTextViewText(R.id.widget_textview_day, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                updateViews.setTextColor(R.id.widget_textview_day, getResources().getColor(style.getH1TextColor()));
            } else {
                // no day widget header
                updateViews.setViewVisibility(R.id.widget_agenda_layout_header, View.GONE);
                updateViews.setViewVisibility(R.id.widget_header, View.GONE);
                updateViews.setViewVisibility(R.id.header_date_layout, View.GONE);
                updateViews.setViewVisibility(R.id.buttomHeader_placeHolder, View.GONE);
                updateViews.setViewVisibility(R.id.widget_content_placeholder, View.VISIBLE);
            }
            // set some prefs for resolution updates because we use more button images
            if (showHeader && Settings.getInstance(context).isHighResolutionTablet()) {
                // hide bottom header
                updateViews.setViewVisibility(R.id.buttomHeader_placeHolder, View.GONE);
                // replace images with larger ones
                if (darkHeader) {
                    // On high-resolution tablets with a header, the bottom spacer is removed and
                    // the larger xl icons are used, dark or light as darkHeader decides.
                    updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_xl_dark);
                    updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config_xl_dark);
                    updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add_xl_dark);
                    updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task_xl_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_xl);
                    updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config_xl);
                    updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add_xl);
                    updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task_xl);
                }
            } else {

                if (darkHeader) {
                    updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add_dark);
                    updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config_dark);
                    updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_dark);
                    updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh);
                    updateViews.setImageViewResource(R.id.widget_config, R.drawable.widget_button_config);
                    updateViews.setImageViewResource(R.id.widget_add_event, R.drawable.widget_add);
                    updateViews.setImageViewResource(R.id.widget_add_task, R.drawable.widget_add_task);
                }
            }



            // Set transparency
            int alphaValue = prefs.getInt("alpha", 178);
            // Agenda and day widgets default to alpha 178 (about 70% opaque); header and footer
            // only receive it while they are shown.
            updateViews.setInt(WidgetStyle.RESSOURCE_BG, "setAlpha", alphaValue);
            if (showHeader) {
                updateViews.setInt(WidgetStyle.RESSOURCE_HEADER, "setAlpha", alphaValue);
            }
            if ((boolean) showBar.get(appWidgetId)) {
                updateViews.setInt(WidgetStyle.RESSOURCE_FOOTER, "setAlpha", alphaValue);
            }


            if (startDate.get(appWidgetId) == null || (long) startDate.get(appWidgetId) == 0) {
                // today
                cal.setTimeInMillis(currentDayOfWidget);
                startDate.put(appWidgetId, cal.getTimeInMillis());
            } else {
                // get time
                cal.setTimeInMillis((long) startDate.get(appWidgetId));
            }
            if (!alternativeAgendaWidget) {
                // Everything the list factory needs travels as extras of this intent; current_time
                // makes each render's intent different.
                Intent intent = new Intent(context, WidgetAgendaService.class);
                //Set the app widget id
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra("hideEvents", hideEvents);
                intent.putExtra("hideAllDay", hideAllDay);
                intent.putExtra("useAppCalendars", useAppCalendars);
                intent.putExtra("showEndtime", showEndtime);
                intent.putExtra("showLocation", showLocation);
                // startTime is the stored start date, so the list begins at the navigated day.
                intent.putExtra("startTime", cal.getTimeInMillis());
                intent.putExtra("fontAgendaDate", fontAgendaDate);
                intent.putExtra("fontAgendaTime", fontAgendaTime);
                intent.putExtra("fontAgendaTitle", fontAgendaTitle);
                intent.putExtra("current_time", System.currentTimeMillis());
                intent.putExtra("colorGeneral", style.getGeneralTextColor());
                intent.putExtra("colorH2", style.getH2TextColor());
                intent.putExtra("widgetStarts", widget_starts);
                // Intent.filterEquals ignores extras, so encoding the whole intent into its data
                // URI keeps adapters for different widgets or settings distinct when the service
                // is bound.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                updateViews.setRemoteAdapter(
                        appWidgetId, R.id.agenda_listview,
                        intent);

                // The host shows empty_view whenever the adapter reports no items.
                updateViews.setEmptyView(R.id.agenda_listview, R.id.empty_view);

                Intent startActivityIntent = null;

                // Rows fill in this template. Outside mode 5 it opens the configured view at the
                // start date with a content URI keyed by that time; in mode 5 it starts main with
                // the alternative-widget flag. FLAG_MUTABLE lets the rows' fill-in intents add
                // their extras.
                if (widget_starts != 5) {
                    // openDate false leaves the start time out of the extras; it appears only in
                    // the data URI set just below.
                    startActivityIntent = getViewIntent(cal.getTimeInMillis(),
                            context, widget_starts, false, null, true);
                    startActivityIntent.setPackage(context.getPackageName());
                    String uri2 = String.valueOf(cal.getTimeInMillis());
                    startActivityIntent.setData(Uri.parse("content://pelronor.bizcal/" + uri2));
                } else {
                    startActivityIntent = new Intent(context, main.class);
                    startActivityIntent.setPackage(context.getPackageName());
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityIntent.putExtra("pelronor.bizcal.start_from_alternative_widget", true);
                }
                PendingIntent startActivityPendingIntent = null;
                // build intent
                startActivityPendingIntent = PendingIntent
                        .getActivity(context, id + 8, startActivityIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                updateViews.setPendingIntentTemplate(R.id.agenda_listview, startActivityPendingIntent);
            }

            if (!showNav1) {
                updateViews.setViewVisibility(R.id.widget_button_down, View.GONE);
            } else {
                // Button down
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_down, R.drawable.widget_button_down_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_down, R.drawable.widget_button_down);
                }

                updateViews.setViewVisibility(R.id.widget_button_down, View.VISIBLE);
                // The down button moves the stored start forward by one day; the up button below
                // sends today's start, which returns the list to today.
                addDayChangeIntent(1, 0, "pelronor.bizcal.custom.intent.ACTION_NEXT",
                        updateViews, R.id.widget_button_down, showNav1, theClass, appWidgetId, id, context);
            }

            if (showNav2) {
                // button up
                if (style.useDarkIconsOnHeader()) {
                    updateViews.setImageViewResource(R.id.widget_button_up, R.drawable.widget_button_up_dark);
                } else {
                    updateViews.setImageViewResource(R.id.widget_button_up, R.drawable.widget_button_up);
                }
                updateViews.setViewVisibility(R.id.widget_button_up, View.VISIBLE);
                Intent toggle = new Intent(context, theClass);
                toggle.setAction("pelronor.bizcal.custom.intent.ACTION_NEXT");
                // Despite being the up button it uses the NEXT action, so onReceive stores the
                // carried date and clears resetToToday.
                toggle.putExtra("start_date", currentDayOfWidget);
                toggle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, id + 1, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_button_up, pendingButtonIntent);
            } else {
                updateViews.setViewVisibility(R.id.widget_button_up, View.GONE);
            }

            // refresh
            addRefreshIntent(updateViews, showRefresh, theClass, appWidgetId, id + 2, context);

            // config
            addConfigIntent(updateViews, row, column, showConfig, appWidgetId, id + 3, context);

            // add event
            addNewEventIntent(updateViews, showAddEvent, appWidgetId, id + 4, context);

            // add task
            addNewTaskIntent(updateViews, showAddTask, appWidgetId, id + 5, context);

            if (showHeader) {
                // header
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        ((30 * appWidgetId) % 10000) + 6,
                        getViewIntent(currentDayOfWidget, context, widget_starts, true, null, true),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                updateViews.setOnClickPendingIntent(R.id.header_date_layout, pendingIntent);
            }
            // toggle
            boolean buttons = showNav1 || showNav2;
            if (!buttons) {
                updateViews.setViewVisibility(R.id.toggle_visibility, View.GONE);
            } else {
                // toggle visibility
                if (darkHeader) {
                    updateViews.setImageViewResource(R.id.toggle_visibility, R.drawable.visible_normal_dark);
                } else {
                    updateViews.setImageViewResource(R.id.toggle_visibility, R.drawable.visible_normal);
                }

                updateViews.setViewVisibility(R.id.toggle_visibility, View.VISIBLE);
                Intent toggle = new Intent(context, theClass);
                toggle.setAction("pelronor.bizcal.custom.intent.ACTION_TOGGLE");
                toggle.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Toggle uses base + 7; the agenda's buttons span offsets 0 to 8 of this widget's
                // base.
                PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, id + 7, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.toggle_visibility, pendingButtonIntent);
            }

            if (alternativeAgendaWidget) {
                // notify
                WidgetAgendaAlternativeDataProvider.notifyDatabaseModification(appWidgetId);
            }
            return updateViews;

        }

        /**
         * Builds a broadcast to the concrete provider carrying a target start date computed now
         * from the stored date plus day and month offsets, so each click moves relative to the
         * date of the last render. Callers store startDate for the widget first, since it is
         * unboxed here. Example: stored first of a month with month 1 gives the first of the next
         * month; day −7 gives a week earlier.
         */
        private void addDayChangeIntent(int day, int month, String action, RemoteViews updateViews, int button, boolean showNav, Class theClass, int appWidgetId, int id, Context context) {
            updateViews.setViewVisibility(button, View.VISIBLE);
            Intent day_back = new Intent(context, theClass);
            day_back.setAction(action);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((long) startDate.get(appWidgetId));
            if (day != 0) {
                cal.add(Calendar.DAY_OF_MONTH, day);
            }
            if (month != 0) {
                cal.add(Calendar.MONTH, month);
            }
            day_back.putExtra("start_date", cal.getTimeInMillis());
            day_back.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, id, day_back, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(button, pendingButtonIntent);
        }

        /**
         * The refresh broadcast makes onReceive reset the day-list index and, because resetToToday
         * stays true, the start date. The request code adds 2 to the id passed in.
         */
        private void addRefreshIntent(RemoteViews updateViews, boolean showRefresh, Class theClass, int appWidgetId, int id, Context context) {
            if (showRefresh) {
                updateViews.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
                Intent day_back = new Intent(context, theClass);
                day_back.setAction("pelronor.bizcal.custom.intent.action.ACTION_REFRESH");
                day_back.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, id + 2, day_back, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_refresh, pendingButtonIntent);
            } else {
                updateViews.setViewVisibility(R.id.widget_refresh, View.GONE);
            }
        }

        /**
         * Opens the event editor in a new task, flagged as started from a widget; the request code
         * is the passed id plus 3.
         */
        private void addNewEventIntent(RemoteViews updateViews, boolean showAddEvent, int appWidgetId, int id, Context context) {
            if (showAddEvent) {
                updateViews.setViewVisibility(R.id.widget_add_event, View.VISIBLE);
                Intent activityIntent = new Intent(context, NewEditEventActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                        id + 3,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_add_event, pendingButtonIntent);
            } else {
                updateViews.setViewVisibility(R.id.widget_add_event, View.GONE);
            }
        }

        /**
         * Opens DummyActivity in a new task; the request code is the passed id plus 3.
         */
        private void addNewTaskIntent(RemoteViews updateViews, boolean showAddTask, int appWidgetId, int id, Context context) {
            if (showAddTask) {
                updateViews.setViewVisibility(R.id.widget_add_task, View.VISIBLE);
                Intent activityIntent = new Intent(context, DummyActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                        id + 3,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_add_task, pendingButtonIntent);
            } else {
                updateViews.setViewVisibility(R.id.widget_add_task, View.GONE);
            }
        }


        /**
         * Picks the configuration activity matching the grid size, falling back to
         * WidgetConfigurationActivity for sizes without a dedicated one, such as one-row widgets.
         * The request code is the passed id plus 5.
         */
        private void addConfigIntent(RemoteViews updateViews, int row, int column, boolean showConfig,
                                     int appWidgetId, int id, Context context) {
            if (showConfig) {
                Class configClass = WidgetConfigurationActivity.class;
                if (row == 3 && column == 4) {
                    configClass = WidgetConfig4x3.class;
                } else if (row == 3 && column == 3) {
                    configClass = WidgetConfig3x3.class;
                } else if (row == 2 && column == 3) {
                    configClass = WidgetConfig3x2.class;
                } else if (row == 2 && column == 4) {
                    configClass = WidgetConfig4x2.class;
                } else if (row == 3 && column == 2) {
                    configClass = WidgetConfig2x3.class;
                } else if (row == 2 && column == 2) {
                    configClass = WidgetConfig2x2.class;
                } else if (row == 4 && column == 4) {
                    configClass = WidgetConfig4x4.class;
                } else if (row == 4 && column == 3) {
                    configClass = WidgetConfig3x4.class;
                } else if (row == 4 && column == 2) {
                    configClass = WidgetConfig2x4.class;
                } else if (row == 5 && column == 5) {
                    configClass = WidgetConfig5x5.class;
                }
                updateViews.setViewVisibility(R.id.widget_config, View.VISIBLE);
                Intent activityIntent = new Intent(context, configClass);
                // The fixed action and the widget id extra travel with the intent to the
                // configuration activity.
                activityIntent.setAction("pelronor.bizcal.dummyaction");
                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingButtonIntent = PendingIntent.getActivity(context,
                        id + 5,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_config, pendingButtonIntent);
            } else {
                updateViews.setViewVisibility(R.id.widget_config, View.GONE);
            }
        }

        /**
         * Builds an intent to view a specific day
         *
         * @param openDate true, if the date shall be passed as extra
         * @return intent
         */
        public static Intent getViewIntent(long millis, Context context, int widget_starts, boolean openDate, String eventId, boolean isCalendarEvent) {

            // Maps widget_starts to an activity: 0 month, 1 week, 2 day, 3 appointment list, 5 a
            // single event, a task or the day view, 6 year. Value 4 first becomes the app's start
            // view from Settings, and if that is also 4 it becomes 6.
            Intent activityIntent = null;
            // open app with the specific layout

            if (widget_starts == 4) { // widget_starts == 4 is "default setting"
                widget_starts = Settings.getInstance(context).getStartView();
                if (widget_starts == 4) {
                    widget_starts = 6; // year view
                }
            }

            // For values outside 0–6 this bare intent, holding only the new-task flag and a data
            // URI keyed by millis, is what gets returned; the listed cases replace it with a new
            // intent.
            activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // make intent unique
            String uri = String.valueOf(millis);
            activityIntent.setData(Uri.parse("content://pelronor.bizcal/" + uri));
            switch (widget_starts) {
                case 0:
                    activityIntent = new Intent(context, MonthActivity.class);
                    activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                    if (openDate) {
                        activityIntent.putExtra("startTime", millis);
                    }
                    break;
                case 1:
                    activityIntent = new Intent(context, WeekActivity.class);
                    activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                    if (openDate) {
                        activityIntent.putExtra("startTime", millis);
                    }
                    break;
                case 2:
                    activityIntent = new Intent(context, DayActivity.class);
                    activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                    if (openDate) {
                        activityIntent.putExtra("dayStartTime", millis);
                    }
                    break;
                case 3:
                    activityIntent = new Intent(context, AppointmentListActivity.class);
                    break;
                case 4: // default - but not possible due to default setting!
                    break;
                case 5:
                    // open calendar event
                    if (eventId != null) {
                        if (isCalendarEvent) {
                            activityIntent = new Intent(context, AppointmentViewActivity.class);
                            activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                            // The event id string must parse as a long, and it keys the data URI
                            // of the event view.
                            activityIntent.setData(Uri.parse("content://pelronor.bizcal/" + Long.parseLong(eventId)));
                            if (openDate) {
                                Calendar endTime = Calendar.getInstance();
                                endTime.setTimeInMillis(millis);
                                // With openDate the event view receives a window from millis to
                                // two days later.
                                endTime.add(Calendar.DAY_OF_MONTH, 2);
                                activityIntent.putExtra("beginTime", millis);
                                activityIntent.putExtra("endTime", endTime.getTimeInMillis());
                            }
                        } else {
                            // open task
                            activityIntent = BizTasksUtil.getViewTaskIntent(context, eventId);
                        }
                    } else {
                        // open day view
                        activityIntent = new Intent(context, DayActivity.class);
                        activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                        if (openDate) {
                            activityIntent.putExtra("dayStartTime", millis);
                        }
                    }
                    break;
                case 6:
                    activityIntent = new Intent(context, YearActivity.class);
                    activityIntent.putExtra("pelronor.bizcal.start_from_widget", true);
                    if (openDate) {
                        activityIntent.putExtra("startTime", millis);
                    }
                    break;
            }
            return activityIntent;

        }

        /**
         * Returns the day widget view
         */
        private RemoteViews getDayWidgetView(Context context, int appWidgetId, Class theClass, int row, int column,
                                             boolean showEndtime, boolean showLocation, int hideEvents, int hideAllDay, int widget_starts,
                                             int dayWidgetShows, boolean showCalendarIcon, int calendarTextStarts, boolean useAppCalendars,
                                             boolean useFixedFonts, int fontDayDays, int fontDayTitle, int plusDaysColor) {
            // Renders the day widget: a calendar-icon graphic, one page of up to maxShow entries
            // from loadDataDay starting at dayStartIndex, a down arrow to the next page when more
            // exist, and a refresh button shown regardless of the show_refresh pref.
            int id = (30 * appWidgetId) % 10000;

            // calculate the needed font size
            float textSize;
            float factor = 1;

            // factor is the larger font percentage over 100, plus 0.08 when the standard text size
            // exceeds 2.7% of the screen height in portrait or width in landscape; with both at
            // 100 it stays 1. maxShow = round(3 / factor): 1 gives 3, 1.5 and 1.58 give 2, 2.0
            // gives round(1.5) = 2, and 2.08 gives 1.
            if (fontDayDays != 100 || fontDayTitle != 100) {
                if (fontDayDays > fontDayTitle) {
                    factor = ((float) fontDayDays / 100);
                } else {
                    factor = ((float) fontDayTitle / 100);
                }
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (((float) Settings.getInstance(context).getStandardTextSize() / (float) context.getResources().getDisplayMetrics().heightPixels) > 0.027f) {
                        factor += 0.08;
                    }
                } else {
                    if (((float) Settings.getInstance(context).getStandardTextSize() / (float) context.getResources().getDisplayMetrics().widthPixels) > 0.027f) {
                        factor += 0.08;
                    }
                }
            }
            int maxShow = Math.round(3 / factor);


            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.bizcal_appwidget);
            // prefs
            SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, 0);

            WidgetStyle style = WidgetStyleStaticHandler.getStyleForID(prefs.getInt("style", 0));

            // On API 17 and above, one particular launcher on screens at least 1280 px tall gets
            // extra paddings of 16, 4 and 13 dp around the background and the button bar.
            if (Build.VERSION.SDK_INT >= 17) { // Android 4.2 JB
                // the HTC launcher needs different paddings on high resolutions
                String packageName = getLauncherPackageName(context);
                if (packageName != null) {
                    if (packageName.equals("com.htc.launcher")) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        if (metrics.heightPixels >= 1280) {
                            int larger = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    16, metrics));
                            int smaller = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    4, metrics));
                            int buttonBarMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    13, metrics));
                            updateViews.setViewPadding(R.id.imageView, 0, larger, 0, larger);
                            updateViews.setViewPadding(R.id.widget_button_bar, 0, buttonBarMargin, smaller, buttonBarMargin);
                        }
                    }
                }
            }
            // The style only supplies the background here; the day widget has no header or footer
            // images.
            updateViews.setImageViewResource(R.id.imageView, style.getBGRessource());

            // set icons
            if (style.useDarkIconsOnGeneralBackground()) {
                updateViews.setImageViewResource(R.id.widget_button_next, R.drawable.widget_button_down_dark);
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh_dark);
            } else {
                updateViews.setImageViewResource(R.id.widget_button_next, R.drawable.widget_button_down);
                updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.widget_button_refresh);
            }

            // Set transparency
            int alphaValue = prefs.getInt("alpha", 178);
            updateViews.setInt(R.id.imageView, "setAlpha", alphaValue);

            // actual time
            long current_time = CalendarUtils.getStartOfToday();
            // All date work below uses the start of today, so the +n prefix counts whole days from
            // today.
            Calendar displayTime = Calendar.getInstance();
            displayTime.setTimeInMillis(current_time);


            // dayWidgetShows is the offset mode of loadDataDay: 0–2 are day ranges, 3–5 minimum
            // counts of 3, 6 or 9 entries.
            ArrayList entries = WidgetProvider.loadDataDay(current_time, hideEvents, hideAllDay, dayWidgetShows, context, useAppCalendars, appWidgetId);

            // one is on widget, the other on text
            if (showCalendarIcon) {
                // The icon opens widget_starts at today with request code base; the text area
                // below opens calendarTextStarts with base + 1.
                PendingIntent startActivityPendingIntent = PendingIntent
                        .getActivity(context, id,
                                getViewIntent(CalendarUtils.getStartOfToday(),
                                        context, widget_starts, true, null, true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_graphic,
                        startActivityPendingIntent);
            }


            PendingIntent startActivityPendingIntent = PendingIntent
                    .getActivity(context, id + 1,
                            getViewIntent(CalendarUtils.getStartOfToday(),
                                    context, calendarTextStarts, true, null, true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget_touch_layout,
                    startActivityPendingIntent);

            if (showCalendarIcon) {
                updateViews.setTextViewText(R.id.widget_month, DateUtils.getMonthString(
                        displayTime.get(Calendar.MONTH), DateUtils.LENGTH_SHORTER).toUpperCase());

                updateViews.setTextViewText(R.id.widget_day_number,
                        String.valueOf(displayTime.get(Calendar.DAY_OF_MONTH)));
            } else {
                // no graphic
                updateViews.setViewVisibility(R.id.widget_graphic, View.GONE);
                // use margin
                updateViews.setViewVisibility(R.id.margin_left, View.VISIBLE);
            }

            // remove all views
            updateViews.removeAllViews(R.id.widget_day_text);

            int size = entries.size();

            // Clamps the page index to the loaded list: past the end wraps to 0, a page running
            // past the end is pulled back to the last full page, and negatives become 0. Example:
            // 7 entries, maxShow 3, index 6: 6 + 3 ≥ 7 so it becomes 4, showing entries 4–6; the
            // next DAY_MORE stores 7, which is ≥ 7 and wraps to 0.
            if (dayStartIndex.get(appWidgetId) == null) {
                dayStartIndex.put(appWidgetId, 0);
            }

            if ((int) dayStartIndex.get(appWidgetId) >= size) {
                dayStartIndex.put(appWidgetId, 0); // reset
            } else if ((int) dayStartIndex.get(appWidgetId) + maxShow >= size) {
                dayStartIndex.put(appWidgetId, size - maxShow); // set to last day
            }
            if ((int) dayStartIndex.get(appWidgetId) <= 0) {
                dayStartIndex.put(appWidgetId, 0);
            }

            if (entries.size() > 0) {
                // add view text as long as height says
                if (Settings.getInstance(context).isHighResolutionTablet()) {
                    // The standard text size in pixels is divided by density (and by 1.5 on
                    // high-resolution tablets) before the percentages apply; 100 keeps the
                    // layout's 14. Example: 42 px at density 2 gives 21, and a title of 120 gives
                    // 25.2.
                    textSize = (float) Settings.getInstance(context).getStandardTextSize() / 1.5f;
                    textSize = textSize / getResources().getDisplayMetrics().density;
                } else {
                    textSize = (float) Settings.getInstance(context).getStandardTextSize();
                    textSize = textSize / getResources().getDisplayMetrics().density;
                }
                float dayDayTextSize = 14;
                if (fontDayDays != 100) {
                    dayDayTextSize = textSize * ((float) fontDayDays) / (float) 100;
                }
                float titleTextSize = 14;
                if (fontDayTitle != 100) {
                    titleTextSize = textSize * ((float) fontDayTitle) / (float) 100;
                }

                // Only indices below size are drawn, so the page is short when the list holds
                // fewer than maxShow entries.
                for (int i = (int) dayStartIndex.get(appWidgetId); i < (int) dayStartIndex.get(appWidgetId) + maxShow; i++) {
                    if (i < size) {
                        Entry entry = (Entry) entries.get(i);
                        RemoteViews updateViewsChild = new RemoteViews(context.getPackageName(),
                                R.layout.widget_one_event);
                        updateViews.addView(R.id.widget_day_text, updateViewsChild);

                        if (fontDayDays != 100) {
                            updateViewsChild.setFloat(R.id.plus_days, "setTextSize", dayDayTextSize);
                        }

                        String begin = "";
                        // The day prefix appears only for entries beginning on a later day than
                        // today; entries of today get none.
                        if (!CalendarUtils.isSameDay(current_time, entry.getBegin()) && current_time < entry.getBegin()) {
                            // future - check settings how to show (default = +n)
                            int dateFormat = prefs.getInt("dateformat", 0);
                            switch (dateFormat) {
                                case 0: // +n
                                    // Example: an entry at 15:00 two days ahead has a day start 48
                                    // h after today's start, giving +2; Math.round absorbs the 23-
                                    // or 25-hour days around a daylight-saving change.
                                    begin = "+" + String.valueOf(Math.round((float) (CalendarUtils.getStartOfDay(entry.getBegin()) - current_time) / (24 * 3600000l)));
                                    break;
                                case 1: // dd.MM.
                                    // Both date patterns are fixed strings, formatted with the
                                    // default locale.
                                    begin += new SimpleDateFormat("dd.MM.").format(entry.getBegin());
                                    break;
                                case 2: // MM/dd
                                    begin += new SimpleDateFormat("MM/dd").format(entry.getBegin());
                                    break;
                            }
                            updateViewsChild.setTextViewText(R.id.plus_days, begin + " ");
                            updateViewsChild.setTextColor(R.id.plus_days, plusDaysColor);
                        }

                        // set time for begin
                        String end = "";
                        String from = "";
                        // isAllDay is evaluated relative to today; entries it reports as all-day
                        // get no time, others get the begin time and, with showEndtime and a
                        // non-zero duration, the end time after a dash.
                        if (!entry.isAllDay(current_time)) { // all day entries have no time
                            int flag = DateUtils.FORMAT_SHOW_TIME;
                            if (DateFormat.is24HourFormat(context)) {
                                flag |= DateUtils.FORMAT_24HOUR;
                            } else {
                                flag |= DateUtils.FORMAT_12HOUR;
                            }
                            flag |= DateUtils.FORMAT_ABBREV_ALL;
                            from = DateUtils.formatDateTime(context, entry.getBegin(), flag);
                            if (showEndtime && entry.getBegin() != entry.getEnd()) {
                                flag = DateUtils.FORMAT_SHOW_TIME;
                                if (DateFormat.is24HourFormat(context)) {
                                    flag |= DateUtils.FORMAT_24HOUR;
                                } else {
                                    flag |= DateUtils.FORMAT_12HOUR;
                                }
                                flag |= DateUtils.FORMAT_ABBREV_ALL;
                                end = DateUtils.formatDateTime(context, entry.getEnd(), flag);
                                from = from + "-" + end;
                            }
                        }
                        if (from.length() > 0) {
                            from += " ";
                        }

                        from = from + entry.getTitle();
                        if (showLocation) {
                            // show location
                            if (entry.getLocation() != null) {
                                from = from + ", " + entry.getLocation();
                            }
                        }


                        if (fontDayTitle != 100) {
                            updateViewsChild.setFloat(R.id.event_infos, "setTextSize", titleTextSize);
                        }
                        updateViewsChild.setTextViewText(R.id.event_infos, from);
                        updateViewsChild.setTextColor(R.id.event_infos, getResources().getColor(style.getH2TextColor()));
                    }
                }

            } else { // add view "no entries"
                RemoteViews updateViewsChild = new RemoteViews(context.getPackageName(),
                        R.layout.widget_no_event);
                updateViews.addView(R.id.widget_day_text, updateViewsChild);
            }

            // should we add arrows?
            if (size <= maxShow) {
                // The arrow appears only when there are more entries than one page holds;
                // otherwise a spacer keeps the layout aligned.
                updateViews.setViewVisibility(R.id.widget_button_next, View.GONE);
                updateViews.setViewVisibility(R.id.spacer_for_button, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.widget_button_next, View.VISIBLE);
                updateViews.setViewVisibility(R.id.spacer_for_button, View.GONE);
                // buttonbar
                Intent activityIntent = new Intent(context, theClass);
                // DAY_MORE goes to the concrete provider; onReceive advances dayStartIndex with
                // its own page-size calculation and re-renders.
                activityIntent.setAction("pelronor.bizcal.custom.intent.ACTION_DAY_MORE");

                activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context,
                        id + 2,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.widget_button_next, pendingButtonIntent);
            }
            // Passing id + 3 gives request code base + 5 after the 2 added inside
            // addRefreshIntent.
            addRefreshIntent(updateViews, true, theClass, appWidgetId, id + 3, context);
            return updateViews;

        }


        /**
         * Returns the single cell icon widget view
         */
        private RemoteViews getIconWidgetView(Context context, int appWidgetId, Class theClass, int row, int column,
                                              int iconShows, int textBelowIconShows, boolean textShowsBackground,
                                              int widgetStarts, boolean useAppCalendars) {
            // Renders the one-cell icon: today's day number with the month or weekday, and a text
            // line chosen by textBelowIconShows, all opening widgetStarts at today. The same text
            // goes into the background and no-background text views, and visibility decides which
            // one is seen.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_icon_layout);
            PendingIntent startActivityPendingIntent = PendingIntent
                    .getActivity(context, (30 * appWidgetId) % 10000,
                            getViewIntent(CalendarUtils.getStartOfToday(),
                                    context, widgetStarts, true, null, true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget_icon_layout,
                    startActivityPendingIntent);

            // show bg
            if (textShowsBackground) {
                updateViews.setViewVisibility(R.id.text_bg_layout, View.VISIBLE);
                updateViews.setViewVisibility(R.id.text_no_bg_layout, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.text_bg_layout, View.GONE);
                updateViews.setViewVisibility(R.id.text_no_bg_layout, View.VISIBLE);
            }
            // special settings
            boolean notProperly = false;
            try {
                // Device and launcher checks pick the padding views; any exception, including a
                // null launcher name, falls back to the generic rules below.
                if (Build.MANUFACTURER.toLowerCase().contains("samsung") && !Build.BRAND.toLowerCase().equals("google")) {
                    // must be twlauncher (touchwiz), or a real app (maybe samsung galaxy)
                    String packageName = getLauncherPackageName(context);
                    if (packageName.toLowerCase().contains("twlauncher") || !packageName.contains(".")) {
                        // Samsung with Touchwiz
                        updateViews.setViewVisibility(R.id.padding_top_layout, View.GONE);
                        updateViews.setViewVisibility(R.id.margin_icon_text_layout, View.GONE);
                        updateViews.setViewVisibility(R.id.padding_bottom_layout, View.VISIBLE);
                    } else {
                        notProperly = true;
                    }
                } else {
                    notProperly = true;
                }
            } catch (Exception ex) {
                notProperly = true;
            }
            // Generic rules: two launcher packages get margins, with extra top and bottom padding
            // at densityDpi 320 or more; otherwise, except on launchers of status 1 and one device
            // model, the top padding is removed.
            if (notProperly) {
                int api = Build.VERSION.SDK_INT;

                String packageName = getLauncherPackageName(context);
                if (packageName != null && (packageName.toLowerCase().contains("com.htc.launcher") || (packageName.equals("com.sec.android.app.launcher") && api > 17))) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    updateViews.setViewVisibility(R.id.margin_icon_text_layout, View.VISIBLE);
                    if (metrics.densityDpi >= 320) {
                        updateViews.setViewVisibility(R.id.padding_top_layout, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.additional_margin_icon_text_layout, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.padding_bottom_layout, View.VISIBLE);
                    } else {
                        updateViews.setViewVisibility(R.id.padding_top_layout, View.GONE);
                    }
                } else if (WidgetProvider.getAlternativeLauncherStatus(context) != 1 && !Build.MODEL.contains("Nexus 5")) {
                    // no padding on top
                    updateViews.setViewVisibility(R.id.padding_top_layout, View.GONE);
                    updateViews.setViewVisibility(R.id.margin_icon_text_layout, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.additional_margin_icon_text_layout, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.padding_bottom_layout, View.VISIBLE);
                } else {
                    // padding on top
                    updateViews.setViewVisibility(R.id.padding_top_layout, View.VISIBLE);
                    updateViews.setViewVisibility(R.id.margin_icon_text_layout, View.VISIBLE);
                }
            }

            // current day and month
            Calendar cal = Calendar.getInstance();
            updateViews.setTextViewText(R.id.widget_day_number, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            // iconShows 1 puts the medium weekday on the icon's upper line; any other value puts
            // the short upper-case month.
            if (iconShows == 1) { // day of week
                updateViews.setTextViewText(R.id.widget_month, DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
            } else {
                updateViews.setTextViewText(R.id.widget_month, DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_SHORTER).toUpperCase());
            }

            // text below
            String text = "";
            // Case 0 switches to the no-background view whatever show_text_background says and
            // leaves the text empty; unknown values also leave it empty.
            switch (textBelowIconShows) {
                case 0: // nothing
                    updateViews.setViewVisibility(R.id.text_bg_layout, View.GONE);
                    updateViews.setViewVisibility(R.id.text_no_bg_layout, View.VISIBLE);
                    break;
                case 1: // month
                    text = DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
                    break;
                case 2: // day of week
                    text = DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
                    break;
                case 3: // number of entries today (excluding overlapping)
                    // Case 3 counts entries from the start of today with hideEvents 2 and
                    // hideAllDay 0; case 4 counts from now with 0 and 1. Both use offset 0, so the
                    // range ends at the start of tomorrow.
                    ArrayList entries = WidgetProvider.loadDataDay(CalendarUtils.getStartOfToday(), 2, 0, 0, context, useAppCalendars, appWidgetId);
                    text = String.valueOf(entries.size()) + " ";
                    if (entries.size() == 1) {
                        text += getString(R.string.event);
                    } else {
                        text += getString(R.string.events);
                    }
                    break;
                case 4: // number of current entries (including overlapping)
                    ArrayList entriesOverlap = WidgetProvider.loadDataDay(System.currentTimeMillis(), 0, 1, 0, context, useAppCalendars, appWidgetId);
                    text = String.valueOf(entriesOverlap.size()) + " ";
                    if (entriesOverlap.size() == 1) {
                        text += getString(R.string.event);
                    } else {
                        text += getString(R.string.events);
                    }
                    break;
                case 5: // next entries title
                    // Cases 5–7 take the first entry loaded from now to the start of tomorrow;
                    // loadDataDay sorts only for offsets 3–5, so this is whichever entry
                    // CalendarEntries lists first.
                    ArrayList entriesNext = WidgetProvider.loadDataDay(System.currentTimeMillis(), 0, 1, 0, context,
                            useAppCalendars, appWidgetId);
                    if (entriesNext.size() > 0) {
                        text = ((Entry) entriesNext.get(0)).getTitle(); // first entry
                    } else {
                        // no entry
                        text = getString(R.string.icon_no_event);
                    }
                    break;
                case 6: // next entries time only
                    ArrayList entriesNext2 = WidgetProvider.loadDataDay(System.currentTimeMillis(), 0, 1, 0, context,
                            useAppCalendars, appWidgetId);

                    if (entriesNext2.size() > 0) {
                        long eventTime = ((Entry) entriesNext2.get(0)).getBegin(); // first entry
                        if (!((Entry) entriesNext2.get(0)).getAllDayFlag()) {
                            // add time
                            Time t = new Time();
                            // The time is formatted in the local zone, and the 24-hour choice
                            // comes from the app's Settings rather than the system setting the day
                            // widget uses.
                            t.set(eventTime);
                            if (Settings.getInstance(context).getTimeFormat()) {
                                text = t.format("%H:%M"); // 24 hour
                            } else {
                                text = t.format("%I:%M%P"); // 12 hour
                            }
                        } else {
                            // all day event
                            text = context.getString(R.string.alldayCheckBox).toLowerCase();
                        }
                    } else {
                        // no entry
                        text = getString(R.string.icon_no_event);
                    }
                    break;
                case 7: // next entries time and title
                    ArrayList entriesNext3 = WidgetProvider.loadDataDay(System.currentTimeMillis(), 0, 1, 0, context,
                            useAppCalendars, appWidgetId);

                    if (entriesNext3.size() > 0) {
                        long eventTime = ((Entry) entriesNext3.get(0)).getBegin(); // first entry
                        if (!((Entry) entriesNext3.get(0)).getAllDayFlag()) {
                            // add time
                            Time t = new Time();
                            t.set(eventTime);
                            if (Settings.getInstance(context).getTimeFormat()) {
                                text = t.format("%H:%M") + " " + ((Entry) entriesNext3.get(0)).getTitle(); // 24 hour
                            } else {
                                text = t.format("%I:%M%P") + " " + ((Entry) entriesNext3.get(0)).getTitle(); // 12 hour
                            }
                        } else {
                            // all day event as it is
                            text = ((Entry) entriesNext3.get(0)).getTitle();
                        }
                    } else {
                        // no entry
                        text = getString(R.string.icon_no_event);
                    }
                    break;
            }
            // Both text views get the same string; the visibility set earlier decides which one is
            // visible.
            updateViews.setTextViewText(R.id.widget_text, text);
            updateViews.setTextViewText(R.id.widget_text2, text);
            return updateViews;
        }
    }
}
