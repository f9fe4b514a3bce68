/*
 * Read-only content provider that serves the rows of an agenda widget as a cursor. A query on
 * data/<widgetId> loads that widget's settings from its own SharedPreferences file into static
 * fields: time and location display, hiding options, start action, style colours and font
 * percentages. It then calls loadNewData, which walks the days from today to the last loaded
 * entry. That walk builds a flat list of date-header placeholders and entries with a parallel list
 * of day times, then turns each item into a row for the requested projection. Three-column
 * projections get the simpler API 1 layout. loadNewData relies on the static fields and context
 * set by onCreate and the latest query.
 */
package pelronor.bizcal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.WidgetStyle.WidgetStyle;
import pelronor.bizcal.WidgetStyle.WidgetStyleStaticHandler;

/**
 * Content Provider to deliver the agenda rows of the agenda widgets.
 */
public class WidgetAgendaAlternativeDataProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://pelronor.bizcal.provider");
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data").build();
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    /**
     * Set in onCreate; the static methods notifyDatabaseModification and loadNewData use it, so
     * they need the provider to have been created.
     */
    private static Context context;
    private static boolean showEndtime;
    private static boolean useAppCalendars;
    private static boolean showLocation;
    private static int hideEvents;
    private static int hideAllDay;
    private static int widgetStarts;
    private static int colorDate;
    private static int colorText;
    /**
     * Font sizes as percentages, where 100 keeps the default 14 in loadNewData.
     */
    private static int font_agenda_date = 100;
    private static int font_agenda_time = 100;
    private static int font_agenda_title = 100;
    /**
     * Column names of the full layout, in the same order as the DataProviderColumns constants.
     */
    public static final String[] PROJECTION_APPWIDGETS = {DataProviderColumns.dateFrameVisibility.toString(), DataProviderColumns.eventVisibility.toString(),
            DataProviderColumns.date.toString(), DataProviderColumns.color.toString(),
            DataProviderColumns.time.toString(), DataProviderColumns.timeVisibility.toString(), DataProviderColumns.title.toString(),
            DataProviderColumns.intentExtra.toString(), DataProviderColumns.fontDate.toString(), DataProviderColumns.fontTime.toString(), DataProviderColumns.fontTitle.toString(),
            DataProviderColumns.colorDate.toString(), DataProviderColumns.colorText.toString() };
    /**
     * Three-column layout; any projection of this length is served as API 1.
     */
    public static final String[] PROJECTION_APPWIDGETS_API_1 = {DataProviderColumns_API_1.date.toString(), DataProviderColumns_API_1.time.toString(), DataProviderColumns_API_1.title.toString()};

    static {
        // URIS for Query
        URI_MATCHER.addURI("pelronor.bizcal.provider", "data/*", 0);
    }

    /**
     * Writes are not supported: delete and update report 0 rows and insert returns null.
     */
    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        return false;
    }

    /**
     * Synchronized because each call rewrites the shared static settings that loadNewData then
     * reads.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String widgetID = uri.getLastPathSegment();
        SharedPreferences sp = context.getSharedPreferences("Widget" + widgetID, Context.MODE_PRIVATE);
        // Any projection with exactly three columns gets the API 1 format; every other length gets
        // the full format.
        boolean api_1 = projection.length == PROJECTION_APPWIDGETS_API_1.length ? true : false;
        showEndtime = sp.getBoolean("show_end_time", false);
        showLocation = sp.getBoolean("show_location", false);
        hideEvents = sp.getInt("hide_events", 1);
        hideAllDay = sp.getInt("hide_all_day", 0);
        useAppCalendars = sp.getBoolean("use_app_calendars", true);
        // widget starts
        widgetStarts = sp.getInt("widget_starts", 4);
        int widget_style = sp.getInt("style", 0);

        // get colors of the widget style
        WidgetStyle style = WidgetStyleStaticHandler.getStyleForID(widget_style);

        // The style supplies colour resource ids, which are resolved to colour ints here.
        colorDate = context.getResources().getColor(style.getH2TextColor());
        colorText = context.getResources().getColor(style.getGeneralTextColor());

        boolean use_app_font_sizes = sp.getBoolean("use_app_font_sizes", false);
        // Per-widget font percentages are used unless the widget is set to follow the app-wide
        // agenda font sizes.
        if (!use_app_font_sizes) {
            font_agenda_date = sp.getInt("font_agenda_date", 100);
            font_agenda_time = sp.getInt("font_agenda_time", 100);
            font_agenda_title = sp.getInt("font_agenda_title", 100);
        } else {
            Settings settings = Settings.getInstance(context);
            font_agenda_date = settings.getFontAgendaDate();
            font_agenda_time = settings.getFontAgendaTime();
            font_agenda_title = settings.getFontAgendaTitle();
        }

        switch (URI_MATCHER.match(uri)) {
            case 0:
                return loadNewData(this, projection, widgetID, api_1);
            default:
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }
    }

    /**
     * Use this method to notify calendar changes
     */
    public static void notifyDatabaseModification(int appWidgetId) {
        // Builds data/<appWidgetId>, for example .../data/17, so observers of that widget's URI
        // are told to query again.
        Uri uri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
        context.getContentResolver().notifyChange(uri, null);
    }

    public static MatrixCursor loadNewData(ContentProvider contentProvider, String[] projection, String widgetID, boolean api_1) {
        long start = CalendarUtils.getStartOfToday();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);

        long end = 0;
        // Integer.parseInt runs outside the try block, so a non-numeric last path segment throws
        // NumberFormatException from query.
        CalendarEntries ce = CalendarEntries.loadScrollingAgendaData(cal.getTimeInMillis(), hideEvents, hideAllDay, 40, context, useAppCalendars, Integer.parseInt(widgetID));
        ArrayList<Object> entries = new ArrayList<Object>();
        ArrayList<Long> times = new ArrayList<Long>();

        ArrayList<Entry> cal_entries = ce.getAllEntries();
        // With no entries, end stays 0, the day loop never runs, and the single "no events" row is
        // produced.
        if (cal_entries.size() > 0) {
            // get the begin of the last entry as long
            end = cal_entries.get(cal_entries.size() - 1).getBegin();
        }

        int loops = 0;

        // Steps one day at a time from today's midnight until it passes the begin of the last
        // entry, for at most 365 days.
        while (cal.getTimeInMillis() <= end && loops < 365) {
            loops++;
            ArrayList<Entry> day_entries = ce.getDayEntries(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // Each day with entries adds a bare Object as its header, then the entries; times gets
            // that day's midnight once per added item, so both lists stay index-aligned. A day
            // with two entries adds three items to each list.
            if (day_entries.size() > 0) {
                // placeholder object for the date header row
                times.add(Long.valueOf(cal.getTimeInMillis()));
                entries.add(new Object());
                // put the day_entries to the ArrayList
                entries.addAll(day_entries);
                for (int i = 0; i < day_entries.size(); i++) {
                    times.add(Long.valueOf(cal.getTimeInMillis()));
                }
            }
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // see WeekViewTop
            if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
            } else if (cal.get(Calendar.HOUR_OF_DAY) == 1) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
            }
        }

        // Turns the standard text size from pixels into density-independent units, reduced by a
        // factor of 1.5 on high-resolution tablets. Example: size 21 at density 2 gives 10.5, and
        // a title at 120 percent becomes 12.6.
        float density_scale_factor;
        float default_size = 14;
        if (Settings.getInstance(context).isHighResolutionTablet()) {
            density_scale_factor = (Settings.getInstance(context).getStandardTextSize() / 1.5f) / context.getResources().getDisplayMetrics().density;
        } else {
            density_scale_factor = Settings.getInstance(context).getStandardTextSize() / context.getResources().getDisplayMetrics().density;
        }

        float font_size_date = default_size;
        float font_size_time = default_size;
        float font_size_title = default_size;

        // Exactly 100 percent keeps the fixed default of 14 instead of the scaled size.
        if (font_agenda_date != 100) {
            font_size_date = (density_scale_factor * font_agenda_date) / 100;
        }
        if (font_agenda_time != 100) {
            font_size_time = (density_scale_factor * font_agenda_time) / 100;
        }
        if (font_agenda_title != 100) {
            font_size_title = (density_scale_factor * font_agenda_title) / 100;
        }

        // Columns follow the caller's projection, so each cell is filled by matching the column
        // name; in the full layout an unmatched cell stays null.
        MatrixCursor matrixCursor = new MatrixCursor(projection);

        Object[] temp;
        try {
            if (entries.size() > 0) {
                for (int pos = 0; pos < entries.size(); pos++) {
                    Object obj = entries.get(pos);
                    long time = times.get(pos).longValue();
                    temp = new Object[projection.length];
                    int count;
                    if (!api_1) {
                        // not API 1
                        if (obj.getClass().equals(CalendarEntry.class) || obj.getClass().equals(TaskEntry.class)) {
                            boolean timevisible;
                            Entry e = (Entry) obj;
                            // timevisible starts true for each row. The time column clears it for
                            // all-day entries and the timeVisibility column reads it, so time must
                            // come before timeVisibility, as it does in PROJECTION_APPWIDGETS.
                            for (count = 0, timevisible = true; count < projection.length; ++count) {
                                String proname = projection[count];
                                if (DataProviderColumns.color.toString().equals(proname)) {
                                    // color
                                    temp[count] = e.getColor();
                                } else if (DataProviderColumns.time.toString().equals(proname)) {
                                    // time
                                    if (!e.getAllDayFlag()) {
                                        timevisible = true;
                                        // Passes 1 when the end time is shown and 0 otherwise,
                                        // along with the day's midnight and the app time format.
                                        temp[count] = showEndtime ? e.getTimeString(1, time, Settings.getInstance(context).getTimeFormat()) : e.getTimeString(0, time, Settings.getInstance(context).getTimeFormat());
                                    } else timevisible = false;
                                } else if (DataProviderColumns.timeVisibility.toString().equals(proname)) {
                                    // Visibility
                                    temp[count] = timevisible ? View.VISIBLE : View.GONE;
                                } else if (DataProviderColumns.dateFrameVisibility.toString().equals(proname)) {
                                    // Visibility
                                    temp[count] = View.GONE;
                                } else if (DataProviderColumns.eventVisibility.toString().equals(proname)) {
                                    // Visibility
                                    temp[count] = View.VISIBLE;
                                } else if (DataProviderColumns.title.toString().equals(proname)) {
                                    // title
                                    String h = e.getTitle();
                                    // The location, when present, follows the title after a comma.
                                    if (showLocation) {
                                        if (e.getLocation() != null) {
                                            h += ", " + e.getLocation();
                                        }
                                    }
                                    temp[count] = h;
                                } else if (DataProviderColumns.fontTime.toString().equals(proname)) {
                                    // size
                                    temp[count] = String.valueOf(font_size_time);
                                } else if (DataProviderColumns.fontTitle.toString().equals(proname)) {
                                    // size
                                    temp[count] = String.valueOf(font_size_title);
                                } else if (DataProviderColumns.colorText.toString().equals(proname)) {
                                    // color
                                    temp[count] = String.valueOf(colorText);
                                } else if (DataProviderColumns.intentExtra.toString().equals(proname)) {
                                    // The extra is "start action,day time", for example
                                    // "4,<midnight millis>"; with action 5 it becomes "5,<event or
                                    // original task id>,<day time>".
                                    if (widgetStarts != 5) {
                                        temp[count] = widgetStarts + "," + String.valueOf(time);
                                    } else {
                                        String pos_data;
                                        if (e instanceof CalendarEntry) {
                                            pos_data = e.getEventId();
                                        } else {
                                            TaskEntry t = (TaskEntry) e;
                                            pos_data = t.getOriginalTasksId();
                                        }
                                        temp[count] = widgetStarts + "," + pos_data + "," + String.valueOf(time);
                                    }
                                }
                            }
                        } else {
                            //title and date
                            for (count = 0; count < projection.length; ++count) {
                                String proname = projection[count];
                                if (DataProviderColumns.date.toString().equals(proname)) {
                                    // date
                                    Calendar cal_offset = Calendar.getInstance();
                                    cal_offset.setTimeInMillis(time);
                                    // The label is the "today" string when the header day equals
                                    // today's start, the "tomorrow" string for the next day's
                                    // start, and a formatted date otherwise.
                                    temp[count] = cal_offset.getTimeInMillis() == start ? context.getString(R.string.menu_today) : cal_offset.getTimeInMillis() == CalendarUtils.getStartOfNextDay(start) ? context.getString(R.string.tomorrow) : CalendarUtils.getDateAsString((cal_offset.getTimeInMillis()), 1, context);
                                } else if (DataProviderColumns.dateFrameVisibility.toString().equals(proname)) {
                                    // Visibility
                                    temp[count] = View.VISIBLE;
                                } else if (DataProviderColumns.eventVisibility.toString().equals(proname)) {
                                    // Visibility
                                    temp[count] = View.GONE;
                                } else if (DataProviderColumns.fontDate.toString().equals(proname)) {
                                    // size
                                    temp[count] = String.valueOf(font_size_date);
                                } else if (DataProviderColumns.colorDate.toString().equals(proname)) {
                                    // color
                                    temp[count] = String.valueOf(colorDate);
                                } else if (DataProviderColumns.intentExtra.toString().equals(proname)) {
                                    // date/time
                                    if (widgetStarts != 5) {
                                        temp[count] = widgetStarts + "," + String.valueOf(time);
                                    } else {
                                        // Header rows have no entry id, so with action 5 they send
                                        // action 2 with the day time.
                                        temp[count] = "2" + "," + String.valueOf(time);
                                    }
                                }
                            }
                        }
                    } else {
                        // API 1
                        if (obj.getClass().equals(CalendarEntry.class) || obj.getClass().equals(TaskEntry.class)) {
                            Entry e = (Entry) obj;
                            for (count = 0; count < projection.length; ++count) {
                                String proname = projection[count];
                                if (DataProviderColumns_API_1.time.toString().equals(proname)) {
                                    // time
                                    if (!e.getAllDayFlag()) {
                                        // The API 1 time text ends with two spaces; all-day
                                        // entries get an empty string.
                                        String whitespace = "  ";
                                        temp[count] = showEndtime ? e.getTimeString(1, time, Settings.getInstance(context).getTimeFormat()) + whitespace : e.getTimeString(0, time, Settings.getInstance(context).getTimeFormat()) + whitespace;
                                    } else temp[count] = "";
                                } else if (DataProviderColumns_API_1.title.toString().equals(proname)) {
                                    // title
                                    String h = e.getTitle();
                                    if (showLocation) {
                                        if (e.getLocation() != null) {
                                            h += ", " + e.getLocation();
                                        }
                                    }
                                    temp[count] = h;
                                } else {
                                    // unused columns
                                    temp[count] = " ";
                                }
                            }
                        } else {
                            //title and date
                            for (count = 0; count < projection.length; ++count) {
                                String proname = projection[count];
                                if (DataProviderColumns_API_1.date.toString().equals(proname)) {
                                    // date
                                    Calendar cal_offset = Calendar.getInstance();
                                    cal_offset.setTimeInMillis(time);
                                    temp[count] = cal_offset.getTimeInMillis() == start ? context.getString(R.string.menu_today) : cal_offset.getTimeInMillis() == CalendarUtils.getStartOfNextDay(start) ? context.getString(R.string.tomorrow) : CalendarUtils.getDateAsString((cal_offset.getTimeInMillis()), 1, context);
                                } else {
                                    // unused columns
                                    temp[count] = " ";
                                }
                            }
                        }
                    }
                    matrixCursor.addRow(temp);
                }
            } else {
                // When there are no entries, one row carries the "no events" title, the text
                // colour, and an extra that opens today.
                temp = new Object[projection.length];
                for (int count = 0; count < projection.length; count++) {
                    String proname = projection[count];
                    if (DataProviderColumns.title.toString().equals(proname)) {
                        temp[count] = context.getString(R.string.widget_agenda_no_events);
                    } else if (DataProviderColumns.colorText.toString().equals(proname)) {
                        temp[count] = String.valueOf(colorText);
                    } else if (DataProviderColumns.intentExtra.toString().equals(proname)) {
                        temp[count] = widgetStarts + "," + String.valueOf(CalendarUtils.getStartOfToday());
                    } else {
                        // unused columns
                        temp[count] = " ";
                    }
                }
                matrixCursor.addRow(temp);
            }
        } catch (Exception e) {}

        // If building rows throws, the cursor is still returned, holding the rows added before the
        // exception.
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String arg2, String[] arg3) {
        return 0;
    }

    public enum DataProviderColumns_API_1 {
        date, time, title
    }

    /**
     * Matrix Cursor projection for this Widget.
     */
    public enum DataProviderColumns {
        /**
         * toString of each constant gives the column name used in projections and row matching.
         */
        dateFrameVisibility, eventVisibility, date, color, time, timeVisibility, title, intentExtra, fontDate, fontTime, fontTitle, colorDate, colorText;
    }
}
