/*
 * Turns the widget intent's extras into display settings and text sizes, then serves the list to
 * the launcher. onDataSetChanged fills two parallel lists, entries and times, walking forward day
 * by day from startTime. getViewAt reads both lists at the same position: a plain Object becomes a
 * date header row and an Entry becomes an entry row. Each row gets a click fill-in intent that
 * carries its day start and a launcher string built from widgetStarts.
 */
package pelronor.bizcal;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows of the legacy agenda widget's list: one date header per day that has entries, followed by
 * that day's entries, as WidgetAgendaAlternativeDataProvider builds them for launcher-drawn lists.
 * The settings come as extras of the service intent that WidgetProvider builds.
 */
public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private int appWidgetId;
    private int hideEvents;
    private int hideAllDay;
    private boolean useAppCalendars;
    private boolean showEndtime;
    private boolean showLocation;
    /**
     * First day of the list; NEXT and PREV of the widget move it.
     */
    private long startTime;
    private int widgetStarts;
    private int colorDate;
    private int colorText;
    private float fontSizeDate;
    private float fontSizeTime;
    private float fontSizeTitle;
    /**
     * Headers (plain Objects) and Entry objects; times holds the day start for every row.
     */
    private ArrayList<Object> entries = new ArrayList<Object>();
    private ArrayList<Long> times = new ArrayList<Long>();

    public AgendaRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        hideEvents = intent.getIntExtra("hideEvents", 1);
        hideAllDay = intent.getIntExtra("hideAllDay", 0);
        useAppCalendars = intent.getBooleanExtra("useAppCalendars", true);
        showEndtime = intent.getBooleanExtra("showEndtime", false);
        showLocation = intent.getBooleanExtra("showLocation", false);
        // Without a "startTime" extra the list begins at the start of today.
        startTime = intent.getLongExtra("startTime", CalendarUtils.getStartOfToday());
        widgetStarts = intent.getIntExtra("widgetStarts", 4);
        // The style passes colour resource ids.
        colorDate = context.getResources().getColor(intent.getIntExtra("colorH2", R.color.white));
        colorText = context.getResources().getColor(intent.getIntExtra("colorGeneral", R.color.white));

        // Same scaling as the launcher-drawn list: 100 percent keeps 14, other values scale the
        // app's standard text size.
        Settings settings = Settings.getInstance(context);
        // The app's standard text size is divided by the screen density; on a high-resolution
        // tablet it is first divided by 1.5, so those sizes come out smaller.
        float densityScaleFactor;
        if (settings.isHighResolutionTablet()) {
            densityScaleFactor = (settings.getStandardTextSize() / 1.5f) / context.getResources().getDisplayMetrics().density;
        } else {
            densityScaleFactor = settings.getStandardTextSize() / context.getResources().getDisplayMetrics().density;
        }
        fontSizeDate = getFontSize(densityScaleFactor, intent.getIntExtra("fontAgendaDate", 100));
        fontSizeTime = getFontSize(densityScaleFactor, intent.getIntExtra("fontAgendaTime", 100));
        fontSizeTitle = getFontSize(densityScaleFactor, intent.getIntExtra("fontAgendaTitle", 100));
    }

    /**
     * Any percent other than 100 scales the factor linearly: a factor of 20 at 120 percent gives
     * 24, and at 50 percent gives 10.
     */
    private static float getFontSize(float densityScaleFactor, int percent) {
        if (percent == 100) {
            return 14;
        }
        return (densityScaleFactor * percent) / 100;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        // ce answers the per-day lookups in the loop below, so every day's rows come from this one
        // load.
        CalendarEntries ce = CalendarEntries.loadScrollingAgendaData(cal.getTimeInMillis(), hideEvents, hideAllDay, 40, context, useAppCalendars, appWidgetId);
        ArrayList<Object> newEntries = new ArrayList<Object>();
        ArrayList<Long> newTimes = new ArrayList<Long>();

        ArrayList<Entry> allEntries = ce.getAllEntries();
        // With no entries the day loop never runs and the list shows its empty view.
        long end = 0;
        if (allEntries.size() > 0) {
            // The walk runs through the day that holds this begin time: starting Monday 00:00 with
            // a last begin of Wednesday 10:00, it visits Monday, Tuesday and Wednesday, because
            // Thursday 00:00 is past end.
            end = allEntries.get(allEntries.size() - 1).getBegin();
        }
        // loops caps the walk at 365 days, however far away end lies.
        int loops = 0;
        while (cal.getTimeInMillis() <= end && loops < 365) {
            loops++;
            ArrayList<Entry> dayEntries = ce.getDayEntries(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            if (dayEntries.size() > 0) {
                // placeholder object for the date header row
                newTimes.add(cal.getTimeInMillis());
                newEntries.add(new Object());
                newEntries.addAll(dayEntries);
                for (int i = 0; i < dayEntries.size(); i++) {
                    newTimes.add(cal.getTimeInMillis());
                }
            }
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // see WeekViewTop: a DST switch can leave the calendar an hour off midnight
            if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                // At 23:00 the calendar sits at the previous date's late evening, so one more day
                // and hour 0 reach the intended midnight; this keeps the times equal to day
                // starts, which getViewAt compares exactly.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
            } else if (cal.get(Calendar.HOUR_OF_DAY) == 1) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
        }
        // Both lists are swapped in only after they are complete, so getCount and getViewAt see
        // either the old or the new pair, never a half-built one.
        entries = newEntries;
        times = newTimes;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_one_event_scroll);
        // A position beyond the current list, such as one from before a reload that shrank it,
        // gets the bare layout instead of an exception.
        if (position >= entries.size()) {
            return rv;
        }
        Object obj = entries.get(position);
        long time = times.get(position);
        String launcherExtra;
        if (obj instanceof Entry) {
            Entry e = (Entry) obj;
            rv.setViewVisibility(R.id.dateFrameLayout, View.GONE);
            rv.setViewVisibility(R.id.one_event_layout, View.VISIBLE);
            rv.setInt(R.id.entryColorView, "setBackgroundColor", e.getColor());
            // All-day entries hide the time view; timed entries show their time for this row's
            // day, with the end time only when showEndtime is set.
            if (!e.getAllDayFlag()) {
                rv.setTextViewText(R.id.entryTime, e.getTimeString(showEndtime ? 1 : 0, time, Settings.getInstance(context).getTimeFormat()));
                rv.setViewVisibility(R.id.entryTime, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.entryTime, View.GONE);
            }
            String title = e.getTitle();
            // With showLocation, a title "Lunch" and location "Cafe" appear as "Lunch, Cafe"; a
            // null location leaves the title alone.
            if (showLocation && e.getLocation() != null) {
                title += ", " + e.getLocation();
            }
            rv.setTextViewText(R.id.entryTitle, title);
            rv.setFloat(R.id.entryTime, "setTextSize", fontSizeTime);
            rv.setFloat(R.id.entryTitle, "setTextSize", fontSizeTitle);
            rv.setTextColor(R.id.entryTime, colorText);
            rv.setTextColor(R.id.entryTitle, colorText);
            // "widgetStarts,time", or "5,id,time" to open the entry itself
            if (widgetStarts != 5) {
                launcherExtra = widgetStarts + "," + time;
            } else {
                // Any Entry that is not a CalendarEntry is cast to TaskEntry here, so in mode 5 a
                // task row opens by its original task id.
                String id = e instanceof CalendarEntry ? e.getEventId() : ((TaskEntry) e).getOriginalTasksId();
                launcherExtra = widgetStarts + "," + id + "," + time;
            }
        } else {
            rv.setViewVisibility(R.id.dateFrameLayout, View.VISIBLE);
            rv.setViewVisibility(R.id.one_event_layout, View.GONE);
            // "Today" and "tomorrow" match only when time equals those day starts exactly; other
            // days use date format 1.
            long today = CalendarUtils.getStartOfToday();
            String date;
            if (time == today) {
                date = context.getString(R.string.menu_today);
            } else if (time == CalendarUtils.getStartOfNextDay(today)) {
                date = context.getString(R.string.tomorrow);
            } else {
                date = CalendarUtils.getDateAsString(time, 1, context);
            }
            rv.setTextViewText(R.id.dateTextView, date);
            rv.setFloat(R.id.dateTextView, "setTextSize", fontSizeDate);
            rv.setTextColor(R.id.dateTextView, colorDate);
            // a header opens the day view in mode 5
            launcherExtra = (widgetStarts != 5 ? widgetStarts : 2) + "," + time;
        }
        // The template is main (mode 5), which reads alternativeLauncherExtra, or the chosen view,
        // which reads the day to show.
        Intent fillInIntent = new Intent();
        // startTime and dayStartTime carry the same day start, so the opened view shows the day of
        // the row that was tapped.
        fillInIntent.putExtra("alternativeLauncherExtra", launcherExtra);
        fillInIntent.putExtra("startTime", time);
        fillInIntent.putExtra("dayStartTime", time);
        // The whole row, agenda_item, is the click target, for headers and entries alike.
        rv.setOnClickFillInIntent(R.id.agenda_item, fillInIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.widget_agenda_loading_view);
    }

    @Override
    public int getViewTypeCount() {
        // Headers and entries share one layout and differ only in which of dateFrameLayout and
        // one_event_layout is visible, so one view type is enough.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; because onDataSetChanged rebuilds both lists on each
        // reload, ids are not stable, as hasStableIds reports.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
