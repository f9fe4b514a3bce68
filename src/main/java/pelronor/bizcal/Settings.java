/*
 * Keeps one process-wide copy of the app's user settings, loaded when the first instance is built
 * from several SharedPreferences files and one SQLite table, and serves them through getters. Most
 * setters and save methods first update the field and then write the same value to its preference
 * key, so memory and storage agree without a reload. Calendar selection, favorites, custom colors
 * and custom names are held as raw map snapshots, and these are re-read from their files after
 * certain writes. The current theme decides whether colors use the plain keys or the "_dark" keys.
 * checkUpdate compares the stored version code with the installed one to run one-time migrations.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.welmerel.biztasks.plugin.ContentProviderUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import pelronor.bizcal.themes.ThemeHandler;
import pelronor.bizcal.useractivation.RateUsDialogActivity;
import pelronor.bizcal.useractivation.UserActivation;
import pelronor.bizcal.util.AdsUtil;

/**
 * Each preference is mirrored in a field that is filled when the object is built. Most preference
 * writes use the file "Preferences" in mode 0, which is Context.MODE_PRIVATE. Calendar maps, font
 * sizes, reminders and recent time zones each have their own file.
 */
public class Settings implements ColorCodes {

    public static int VERSION = 0;

    /**
     * Maps a recurring event id (String) to a Long duration. It is filled from the database table
     * once, in the constructor. addOrUpdateDurationForEvent changes only this map, and nothing in
     * this class writes entries back to the table.
     */
    private final HashMap mRecurrentEventsDurationHashMap;

    /**
     * Holds the application context passed in by getInstance. Every preference read and write
     * without its own context parameter goes through it.
     */
    private Context context;
    /**
     * Start and end values for the day view, read from "start_time" (default 8) and "end_time"
     * (default 22).
     */
    private int dayStartsAt;
    private int dayEndsAt;
    /**
     * Holds a java.util.Calendar day constant, read from "week_start_day" with Calendar.MONDAY as
     * the default.
     */
    private int weekStartDay;
    /**
     * These six colors are filled from the plain keys or the "_dark" keys, depending on the
     * current theme. The save methods write them back to the key set of that same theme.
     */
    private int monthSaturdayColor;
    private int monthSundayColor;
    private int monthLastNextColor;
    private int weekSaturdayColor;
    private int weekSundayColor;
    private int weekTodayColor;
    /**
     * These six palette slots follow the same theme-dependent key choice, with 0 as the default
     * when no value is stored.
     */
    private int palette_1;
    private int palette_2;
    private int palette_3;
    private int palette_4;
    private int palette_5;
    private int palette_6;
    private int startView;
    private int lastSelectedCalendar;
    private boolean showWeekNumbers;
    private boolean weekShowWeekNumbers;
    private boolean showNewEditEventDayOverview;
    private int monthMode;
    private boolean dragModeEnabled;
    private boolean timeFormat;
    private boolean popupOpensWeekView;
    private int standardReminderTime;
    private int standardCalendar;
    private int weekViewStartUpDays;
    private int weekViewStartsAt;
    private long standardEventTime;
    private int agendaShowDescription;
    private int dayViewShowDescription;
    private boolean monthShowSaturday;
    private boolean monthShowSunday;
    private int backButtonMode;
    private boolean firstStart;
    private int lastVersionCode;
    private int linkContactFillIn;
    private int showKeyboard;
    private int tapOnContactName;
    private int fontMonthText;
    private int fontMonthNumbers;
    private int fontMonthPopup;
    private int fontWeekTime;
    private int fontWeekTitle;
    private int fontWeekLocation;
    private int fontAgendaDate;
    private int fontAgendaTime;
    private int fontAgendaTitle;
    private int fontAgendaLocation;
    private int fontAgendaDescription;
    private int fontEventDate;
    private int fontEventTime;
    private int fontEventTitle;
    private int fontEventLocation;
    private int fontEventDescription;
    private int fontEventInformation;
    /**
     * A fixed string returned by getLongestDay. Nothing in this class changes it.
     */
    private String longestDay = "Donnerstag";
    private boolean autoCompleteTitel;
    private boolean autoCompleteLocation;
    private boolean autoCapitalize;
    private int standardPrivacy;
    private int standardShowMeAs;
    private int whenAddingNewEvent;
    private int favoriteBarHeight;
    private int favoriteBarRows;
    private int scrollModeEvent;
    private boolean collapseDescription;
    private boolean sliderVisible;
    private boolean agendaAlwaysReturnToToday;
    private int agendaSearchRange;
    private boolean agendaHighlightedHeader;
    private int yearViewNumberMonths;
    private boolean yearViewOnlyShowUpcomingMonths;
    private int yearViewDayCanBeTappedMonthNumber;
    private int yearViewColorLevels;
    private boolean yearViewColorBasedOnEventLength;
    private int yearViewAllDayEventsTreatment;
    private boolean yearViewShowHintTapMonthHeader;
    private int weekViewAllDayLines;
    private int monthViewAllDayLines;
    private boolean weekViewAllDayExpanded;
    private int language;
    private boolean tasksShowOverDueToday;
    private int tasksWithExactTimeMinutes;
    private boolean tasksHideCompleted;
    private boolean hideDeclinedEvents;

    /**
     * -1 means "not set yet". getDateToShow replaces it with the current time on first use.
     */
    private long dateToShow = -1;
    /**
     * Both arrows are decoded on the first getter call and then kept for the life of the instance.
     */
    private Bitmap arrow_up;
    private Bitmap arrow_down;
    /**
     * Holds a snapshot of the "calSelected" file. Only selected calendars have a key here, because
     * unselected ones are removed from the file.
     */
    private Map calendarMap;
    /**
     * Holds a snapshot of "calColors" that maps a calendar id to an int color. Only ids with a
     * custom color are present.
     */
    private Map calendarColors;
    /**
     * Holds a snapshot of "calNumberedFavorites" that maps an id to a position. If that file is
     * empty, the snapshot comes from the older "calFavorites" file instead, whose values may not
     * be integers.
     */
    private Map calendarFav;
    /**
     * Holds a snapshot of "calNames" that maps a calendar id to a custom display name.
     */
    private Map calendarNames;
    /**
     * Static, so the value outlives the instance and is shared by any instance. -1 means no
     * birthday calendar id has been stored.
     */
    private static long birthdayCalID=-1;
    /**
     * Stored as a count under "bday_account_arr_size" plus one key per index, "bday_account_0"
     * onward. This field is static as well.
     */
    private static String[] bdayHiddenAccounts;
    /**
     * Read from "bday_remind_time", with 60*60 = 3600 as the default when the key is missing.
     */
    private int bdayRemindMin;
    private String lastActivity = "";
    /**
     * For these three fields, -1 marks "not loaded yet". Their getters read the file on first use
     * instead of in initPreferences.
     */
    private int historySortOrder=-1;
    private int templatesSortOrder=-1;
    private int defaultTemplate=-1;
    private boolean tasksSupportEnabled;
    private boolean showSearchInAgenda;
    /**
     * Derived from how long initPreferences takes. It stays 0 unless loading takes more than 20
     * ms.
     */
    private int tasksWaitTime = 0;
    /**
     * Read from "last_cache_clear", with the current time as the default when the key is missing.
     */
    private long lastCacheClear;
    /**
     * Holds the device language captured once in the constructor. getLocale returns it when the
     * language setting is 0.
     */
    private String system_language;
    private boolean expireMessageAlreadyDisplayed;
    private boolean continueWithAdsSelected;
    private boolean showInterstitialOnResume;
    /**
     * Holds a snapshot of "recent_time_zones" that maps a time zone key to a timestamp. Each
     * value's toString must parse as a long for the sort to work.
     */
    private Map recentlyUsedTimeZones;
    /**
     * True on screens of at least the "xlarge" layout size. When true, it scales up the standard
     * text size and sets the default scroll mode.
     */
    private boolean high_resolution_tablet = false;

    /**
     * Static flags shared across the app. In this class, FORCE_CALENDAR_LOAD is set to true by
     * saveCalendarColors and saveCalendarList, and nothing here ever clears any of them.
     */
    public static int syncRefreshTimes;
    public static boolean FONT_SIZE_CHANGED;
    public static boolean FORCE_CALENDAR_LOAD;
    public static boolean refreshNow;
    public static boolean UPDATE_WIDGETS_ON_PAUSE;
    public static boolean WAIT_SOME_TIME_BEFORE_RESUME;
    public static boolean NAVIGATION_SPINNER_SELECTED;
    public static boolean LANGUAGE_CHANGED_TO_DEFAULT;

    /**
     * Loaded from "theme" (default 10) and written by saveTheme. The color key choice does not
     * read this field; it asks ThemeHandler each time.
     */
    public int current_theme_name = 0;
    /**
     * Holds the installed package's version code. It stays 0 if the package lookup fails, and then
     * checkUpdate never sees an upgrade.
     */
    private int versionCode;

    /**
     * These two are overwritten from the file on every getter call, so the field only mirrors the
     * most recent read or write.
     */
    private int lastDaySaleDialogShown;
    private int lastDayUpgradeDialogShown;
    /**
     * Holds a text size in pixels, worked out once in the constructor.
     */
    private int standardTextSize;
    private boolean hasBeenUpdated;

    private static Settings instance;

    /**
     * Lazily creates one shared instance. The application context of the first call is kept for
     * good, and later contexts are ignored.
     */
    public static synchronized Settings getInstance(Context ctx) {
        if (instance == null) {
            instance = new Settings(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when no duration is known for the id, because HashMap.get returns null for a
     * missing key.
     */
    public Long getDurationForRecurrentAllDayEvent(String recurringEventId) {
        return (Long) mRecurrentEventsDurationHashMap.get(recurringEventId);
    }

    /**
     * A later call for the same id replaces the earlier duration. The change stays in memory only.
     */
    public void addOrUpdateDurationForEvent(String recurringEventId, Long duration) {
        mRecurrentEventsDurationHashMap.put(recurringEventId, duration);
    }

    /**
     * Opens the table through OpenDBHelper and reads every row. Column index 1 becomes the key and
     * column index 2 the long duration, so the table must keep these positions. When two rows
     * share an id, the later row wins. If the database or the cursor is null, the result is an
     * empty map.
     */
    private static HashMap loadRecurrentEventDurations(Context context) {
        HashMap durationHashMap = new HashMap();
        SQLiteOpenHelper openDatabaseHelper = new OpenDBHelper(context);
        SQLiteDatabase openHelper = openDatabaseHelper.getWritableDatabase();
        if (openHelper != null) {
            Cursor cursor = openHelper.query("recurrent_all_day_events_duration", null, null, null, null, null, null);
            if (cursor != null) {
                // Places the cursor before the first row, so the first moveToNext lands on row 0
                // and no row is skipped.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    durationHashMap.put(cursor.getString(1), cursor.getLong(2));
                }
                cursor.close();
            }
            // Closes the database first and then its helper, after the cursor is already closed.
            openHelper.close();
        }
        openDatabaseHelper.close();
        return durationHashMap;
    }


    /**
     * The order of steps matters. high_resolution_tablet must be set before initPreferences,
     * because the default scroll mode reads isHighResolutionTablet. The duration map is assigned
     * last because the field is final and has to be set exactly once.
     */
    public Settings(Context context) {
        this.context = context;
        system_language = Locale.getDefault().getLanguage();

        try {
            // A failed lookup is ignored, which leaves versionCode at 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Before API 18, the size is taken from a default TextView's paint, with a floor of 12 px.
        // Otherwise it is 14 dp converted to pixels. For example, at density 2.0 the result is 28
        // px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            standardTextSize = Math.round(new TextView(context).getPaint().getTextSize());
            if (standardTextSize < 12)
                standardTextSize = 12;
        } else
            standardTextSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));

        // On xlarge screens the size grows by half after rounding. For example, 28 px becomes 42
        // px.
        high_resolution_tablet = context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (high_resolution_tablet)
            standardTextSize = Math.round(standardTextSize * 1.5f);

        // Loads the calendar maps first, then the main preferences, then the font sizes.
        checkTasksSupport(true);
        initCalendarSettings();
        initPreferences();
        initFontSettings();
        mRecurrentEventsDurationHashMap = loadRecurrentEventDurations(context);
    }

    /**
     * Always leaves tasks support turned off. The argument has no effect.
     */
    public void checkTasksSupport(boolean all) {
        tasksSupportEnabled = false;
    }

    public boolean getFirstStart() {
        return firstStart;
    }

    /**
     * Writes the flag and then saveVersionCode. As a result, last_version_code equals the
     * installed version, and a later checkUpdate sees no pending upgrade.
     */
    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
        SharedPreferences prefsCal = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editorCal = prefsCal.edit();
        editorCal.putBoolean("firstStart", firstStart);
        editorCal.commit();
        saveVersionCode();
    }

    /**
     * Replaces all four calendar map snapshots with fresh getAll results. The save methods call
     * this after a commit so that the getters see the new state.
     */
    private void initCalendarSettings() {
        SharedPreferences prefsCal = context.getSharedPreferences("calSelected", 0);
        SharedPreferences prefsFav = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences prefsColors = context.getSharedPreferences("calColors", 0);
        SharedPreferences prefsNames = context.getSharedPreferences("calNames", 0);

        calendarMap = prefsCal.getAll();
        calendarFav = prefsFav.getAll();
        calendarColors = prefsColors.getAll();
        calendarNames = prefsNames.getAll();

        // Falls back only when the numbered file is completely empty. One stored numbered favorite
        // is enough to stop the older file from being read.
        if (calendarFav.isEmpty()) {
            prefsFav = context.getSharedPreferences("calFavorites", 0); //No numbered favorites stored, fall back to the old favorites prefs
            calendarFav = prefsFav.getAll();
        }
    }

    /**
     * Reads seventeen font size values from the "fontSizes" file. Any key that is missing defaults
     * to 100.
     */
    private void initFontSettings() {
        SharedPreferences prefsFont = context.getSharedPreferences("fontSizes", 0);
        fontMonthText = prefsFont.getInt("font_month_text", 100);
        fontMonthNumbers = prefsFont.getInt("font_month_numbers", 100);
        fontMonthPopup = prefsFont.getInt("font_month_popup", 100);
        fontWeekTime = prefsFont.getInt("font_week_time", 100);
        fontWeekTitle = prefsFont.getInt("font_week_title", 100);
        fontWeekLocation = prefsFont.getInt("font_week_location", 100);
        fontAgendaDate = prefsFont.getInt("font_agenda_date", 100);
        fontAgendaTime = prefsFont.getInt("font_agenda_time", 100);
        fontAgendaTitle = prefsFont.getInt("font_agenda_title", 100);
        fontAgendaLocation = prefsFont.getInt("font_agenda_location", 100);
        fontAgendaDescription = prefsFont.getInt("font_agenda_description", 100);
        fontEventDate = prefsFont.getInt("font_event_date", 100);
        fontEventTime = prefsFont.getInt("font_event_time", 100);
        fontEventTitle = prefsFont.getInt("font_event_title", 100);
        fontEventLocation = prefsFont.getInt("font_event_location", 100);
        fontEventDescription = prefsFont.getInt("font_event_description", 100);
        fontEventInformation = prefsFont.getInt("font_event_information", 100);
    }

    /**
     * Public so that callers can reload every field from "Preferences". Fields not covered by a
     * branch keep their previous values. The start time is taken here so the total load time can
     * be measured at the end.
     */
    public void initPreferences() {
        long startTs = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);

        dayStartsAt = prefs.getInt("start_time", 8);
        dayEndsAt = prefs.getInt("end_time", 22);
        weekStartDay = prefs.getInt("week_start_day", Calendar.MONDAY);
        startView = prefs.getInt("start_view", 0);

        showWeekNumbers = prefs.getBoolean("show_week_numbers", true);
        weekShowWeekNumbers = prefs.getBoolean("week_show_week_numbers", true);
        showNewEditEventDayOverview = prefs.getBoolean("show_day_overview", true);
        showSearchInAgenda = prefs.getBoolean("show_search_in_agenda", false);

        firstStart = prefs.getBoolean("firstStart", true);
        lastVersionCode = prefs.getInt("last_version_code", 1);

        // Comes from the system's 24-hour setting on each load and is not stored in preferences.
        timeFormat = DateFormat.is24HourFormat(context);

        // The stored theme number is read into the field. The branch below instead uses the
        // resource id that ThemeHandler reports for the current theme. Themes that match neither
        // branch leave the colors and palettes at their previous values, which are 0 on the first
        // load.
        current_theme_name = prefs.getInt("theme", 10);
        int theme = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(context));

        // The old-school theme reads the plain keys directly, each with its own default.
        if (theme == R.string.theme_name_old_school) {
            monthSaturdayColor = prefs.getInt("month_saturday_color", 0);
            monthSundayColor = prefs.getInt("month_sunday_color", Color.parseColor("#eff7fa"));
            monthLastNextColor = prefs.getInt("month_last_next_color", 0);
            weekSaturdayColor = prefs.getInt("week_saturday_color", 0);
            weekSundayColor = prefs.getInt("week_sunday_color", Color.parseColor("#eff7fa"));
            weekTodayColor = prefs.getInt("week_today_color", Color.parseColor("#fff8d8"));

            palette_1 = prefs.getInt("palette_1", 0);
            palette_2 = prefs.getInt("palette_2", 0);
            palette_3 = prefs.getInt("palette_3", 0);
            palette_4 = prefs.getInt("palette_4", 0);
            palette_5 = prefs.getInt("palette_5", 0);
            palette_6 = prefs.getInt("palette_6", 0);
        } else if (theme == R.string.theme_name_dark) {
            // Reaches this branch only while "month_saturday_color_dark" has never been written.
            // Each color is then set to a fixed value only where the matching plain key holds a
            // non-zero color; otherwise the field keeps its previous value.
            if (!prefs.contains("month_saturday_color_dark")) {
                if (prefs.getInt("month_saturday_color", 0) != 0)
                    monthSaturdayColor = Color.parseColor("#07072c");
                if (prefs.getInt("month_sunday_color", 0) != 0)
                    monthSundayColor = Color.parseColor("#090939");
                if (prefs.getInt("month_last_next_color", 0) != 0)
                    monthLastNextColor = Color.parseColor("#141414");
                if (prefs.getInt("week_saturday_color", 0) != 0)
                    weekSaturdayColor = Color.parseColor("#07072c");
                if (prefs.getInt("week_sunday_color", 0) != 0)
                    weekSundayColor = Color.parseColor("#090939");
                if (prefs.getInt("week_today_color", 0) != 0)
                    weekTodayColor = Color.parseColor("#372645");

            } else {
                // Once the "_dark" keys exist, all six colors come from them, each with its own
                // default. The save methods always write all six together.
                monthSaturdayColor = prefs.getInt("month_saturday_color_dark", Color.parseColor("#303030"));
                monthSundayColor = prefs.getInt("month_sunday_color_dark", Color.parseColor("#404040"));
                monthLastNextColor = prefs.getInt("month_last_next_color_dark", 0);
                weekSaturdayColor = prefs.getInt("week_saturday_color_dark", Color.parseColor("#303030"));
                weekSundayColor = prefs.getInt("week_sunday_color_dark", Color.parseColor("#404040"));
                weekTodayColor = prefs.getInt("week_today_color_dark", Color.parseColor("#0a3646"));
            }

            // Dark palettes always come from their "_dark" keys, whichever sub-branch ran above.
            palette_1 = prefs.getInt("palette_1_dark", 0);
            palette_2 = prefs.getInt("palette_2_dark", 0);
            palette_3 = prefs.getInt("palette_3_dark", 0);
            palette_4 = prefs.getInt("palette_4_dark", 0);
            palette_5 = prefs.getInt("palette_5_dark", 0);
            palette_6 = prefs.getInt("palette_6_dark", 0);

        }

        popupOpensWeekView = prefs.getBoolean("popup_opens_weekview", false);
        // -1 is the default for the reminder time and the standard calendar when the keys were
        // never written.
        standardReminderTime = prefs.getInt("standard_reminder_time", -1);
        standardCalendar = prefs.getInt("standard_calendar", -1);

        lastSelectedCalendar = prefs.getInt("last_selected_calendar", -1);

        weekViewStartUpDays = prefs.getInt("week_view_startup_days", 7);
        weekViewStartsAt = prefs.getInt("week_view_starts_at", 0);

        standardEventTime = prefs.getLong("standard_event_time", 3600000);
        agendaShowDescription = prefs.getInt("agenda_show_description", 2);
        dayViewShowDescription = prefs.getInt("day_view_show_description", 1);
        monthShowSaturday = prefs.getBoolean("month_show_saturday", true);
        monthShowSunday = prefs.getBoolean("month_show_sunday", true);
        backButtonMode = prefs.getInt("back_button_mode", 2);

        monthMode = prefs.getInt("month_mode", MonthActivity.MODE_SHOW_BARS);
        dragModeEnabled = prefs.getBoolean("drag_mode_enabled", false);
        linkContactFillIn = prefs.getInt("link_contact_fill_in", 0);

        showKeyboard = prefs.getInt("show_keyboard", 1);
        tapOnContactName = prefs.getInt("tap_on_contact_name", 0);

        autoCompleteTitel = prefs.getBoolean("auto_complete_titel", false);
        autoCompleteLocation = prefs.getBoolean("auto_complete_location", false);
        autoCapitalize = prefs.getBoolean("auto_capitalize", true);

        standardPrivacy = prefs.getInt("standard_privacy", 0);
        standardShowMeAs = prefs.getInt("standard_show_me_as", 0);
        whenAddingNewEvent = prefs.getInt("when_adding_new_event", 0);

        favoriteBarHeight = prefs.getInt("favorite_bar_height", 20);
        favoriteBarRows = prefs.getInt("favorite_bar_rows", 1);

        // The screen-based default is computed only when "scroll_mode_event" is missing. A stored
        // value always wins.
        scrollModeEvent = prefs.getInt("scroll_mode_event", getDefaultScrollModeEvent());
        collapseDescription = prefs.getBoolean("collapse_description", true);
        sliderVisible = prefs.getBoolean("slider_visible", true);

        agendaAlwaysReturnToToday = prefs.getBoolean("agenda_always_return_to_today", false);
        agendaSearchRange = prefs.getInt("agenda_search_range", 12);
        agendaHighlightedHeader = prefs.getBoolean("agenda_highlighted_header", false);

        // -1 means no month count has been chosen. initNumberMonthsForYearView stores a
        // screen-based value.
        yearViewNumberMonths = prefs.getInt("year_view_number_months", -1);
        yearViewOnlyShowUpcomingMonths = prefs.getBoolean("year_view_only_show_upcoming_months", false);
        // Defaults to 12, 6 or 4 depending on the longer side of the display, as worked out by
        // getSuitableMonthNumberForYearView.
        yearViewDayCanBeTappedMonthNumber = prefs.getInt("year_view_day_can_be_tapped_month_number", getSuitableMonthNumberForYearView());
        yearViewColorLevels = prefs.getInt("year_view_color_levels", 5);
        yearViewColorBasedOnEventLength = prefs.getBoolean("year_view_color_based_on_event_length", false);
        yearViewAllDayEventsTreatment = prefs.getInt("year_view_all_day_events_treatment", 1);
        yearViewShowHintTapMonthHeader = prefs.getBoolean("year_view_show_hint_tap_month_header", true);

        weekViewAllDayLines = prefs.getInt("week_view_all_day_lines", 2);
        monthViewAllDayLines = prefs.getInt("month_view_all_day_lines", 2);
        weekViewAllDayExpanded = prefs.getBoolean("week_view_all_day_expanded", false);
        language = prefs.getInt("language", 0);

        tasksShowOverDueToday = prefs.getBoolean("tasks_show_overdue_today", false);
        tasksWithExactTimeMinutes = prefs.getInt("tasks_with_exact_time_minutes", -1);
        tasksHideCompleted = prefs.getBoolean("tasks_hide_completed", false);
        hideDeclinedEvents = prefs.getBoolean("hide_declined_events", false);

        // Loads the birthday calendar id into the static field, overwriting whatever an earlier
        // load or save left there.
        birthdayCalID = prefs.getLong("bday_cal_id", -1);
        // Rebuilds the hidden account array from its count and indexed keys. A missing index key
        // yields an empty string at that position. With a count of 0, the array is empty rather
        // than null.
        int size=prefs.getInt("bday_account_arr_size", 0);
        bdayHiddenAccounts= new String[size];
        for (int i=0; i < size; i++)
            bdayHiddenAccounts[i] = prefs.getString("bday_account_"+i, "");
        bdayRemindMin = prefs.getInt("bday_remind_time", 60*60);

        // Recent time zones live in their own file. Nothing in this class writes to it; it is only
        // read here.
        SharedPreferences prefs_tz = context.getSharedPreferences("recent_time_zones", 0);
        recentlyUsedTimeZones = prefs_tz.getAll();

        hasBeenUpdated = prefs.getBoolean("has_been_updated", false);
        expireMessageAlreadyDisplayed = prefs.getBoolean("expire_displayed", false);
        lastCacheClear = prefs.getLong("last_cache_clear", System.currentTimeMillis());
        continueWithAdsSelected = prefs.getBoolean("continue_with_ads", false);

        // Derive the tasks wait time from how long loading the preferences took
        long duration = System.currentTimeMillis() - startTs;
        // Only a load longer than 20 ms sets a wait time. The current time is read again, so the
        // excess can be slightly larger than duration. For example, 35 ms gives (35 − 20) × 20 =
        // 300, and 50 ms gives 600, which is capped at 400. At 20 ms or less, the field keeps its
        // previous value.
        if (duration > 20l) {
            tasksWaitTime = (int) (System.currentTimeMillis() - startTs - 20l);
            tasksWaitTime *= 20l;

            if (tasksWaitTime > 400)
                tasksWaitTime = 400;
        }


    }

    /**
     * Pairs a time zone key with its last-use timestamp so the recent list can be sorted by time.
     */
    private class tzEntry {
        String key;
        long timeStamp;

        private tzEntry(String key, long timeStamp) {
            this.key = key;
            this.timeStamp = timeStamp;
        }

        private String getKey() {
            return key;
        }

        private long getTimeStamp() {
            return timeStamp;
        }
    }

    /**
     * Builds one entry per map key, parsing the stored value's text as a long. A value that is not
     * numeric throws a NumberFormatException here. An empty map gives an empty list.
     */
    private LinkedList getTzMapAsSortedList() {

        LinkedList<tzEntry> tzMapAsSortedList = new LinkedList();

        for (Object key : recentlyUsedTimeZones.keySet())
            tzMapAsSortedList.add(new tzEntry(key.toString(), Long.parseLong(recentlyUsedTimeZones.get(key.toString()).toString())));

        // Most recently used first
        Collections.sort(tzMapAsSortedList, new Comparator<tzEntry>() {
            // Returns -1 when o1 is newer, so larger timestamps sort first. Comparing the values,
            // instead of subtracting them, keeps a long difference from being cut down to an int.
            public int compare(tzEntry o1, tzEntry o2) {
                return o1.getTimeStamp() > o2.getTimeStamp() ? -1 : (o1.getTimeStamp() < o2.getTimeStamp() ? 1 : 0);
            }
        });

        return tzMapAsSortedList;
    }

    /**
     * Copies the keys out in sorted order. For example, entries A=100, B=300 and C=200 produce [B,
     * C, A].
     */
    public String[] getSortedRecentlyUsedTimeZones() {

        LinkedList<tzEntry> sortedList = getTzMapAsSortedList();
        String list[] = new String[sortedList.size()];
        for (int i = 0; i < sortedList.size(); i++)
            list[i] = sortedList.get(i).getKey();

        return list;
    }

    public boolean getTimeFormat() {
        return timeFormat;
    }

    /**
     * True only when the id is a key in the selected map. The stored value itself is not read.
     */
    public boolean isCalendarSelected(String id) {
        return calendarMap.containsKey(id);
    }

    public boolean isCalendarFavorite(String id) {
        return calendarFav.containsKey(id);
    }

    /**
     * Unboxes the stored position. A missing id (null) or a value that is not an Integer, such as
     * an entry from the older favorites file, throws, and the catch turns that into 0. A stored
     * position of 0 is therefore indistinguishable from these cases.
     */
    public int getCalendarFavoritePosition(String id) {
        try {
            return (int) calendarFav.get(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the snapshot map itself, not a copy.
     */
    public Map getSelectedCalendars() {
        return calendarMap;
    }

    public boolean hasCustomColor(String id) {
        return calendarColors.containsKey(id);
    }

    /**
     * Call hasCustomColor first. For an id with no entry, unboxing the null value throws a
     * NullPointerException.
     */
    public int getCustomColor(String id) {
        return (int) calendarColors.get(id);
    }

    public boolean hasCustomName(String id) {
        return calendarNames.containsKey(id);
    }

    /**
     * Returns null for an id without a custom name.
     */
    public String getCustomName(String id) {
        return (String) calendarNames.get(id);
    }

    /**
     * True only when there is no selected calendar and no favorite entry at all.
     */
    public boolean needCalendarConfig() {
        return (calendarMap.size() == 0 && calendarFav.size() == 0);
    }

    public int getStandardTextSize() {
        return standardTextSize;
    }

    /**
     * Only a scheme value of 1 turns on coloring by event length; any other value turns it off.
     * Writes three values with one commit.
     */
    public void saveYearColoringDetails(int yearViewColorScheme, int yearViewColorAllDayEvents, int yearViewColorBaseColorLevels) {

        this.yearViewColorBasedOnEventLength = yearViewColorScheme == 1;
        this.yearViewAllDayEventsTreatment = yearViewColorAllDayEvents;
        this.yearViewColorLevels = yearViewColorBaseColorLevels;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("year_view_color_levels", yearViewColorLevels);
        editor.putBoolean("year_view_color_based_on_event_length", yearViewColorBasedOnEventLength);
        editor.putInt("year_view_all_day_events_treatment", yearViewAllDayEventsTreatment);
        editor.commit();
    }


    /**
     * Updates both fields, then stores them with a single commit.
     */
    public void saveFavoriteBarSetup(int favoriteBarHeight, int favoriteBarRows) {
        this.favoriteBarHeight = favoriteBarHeight;
        this.favoriteBarRows = favoriteBarRows;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("favorite_bar_height", this.favoriteBarHeight);
        editor.putInt("favorite_bar_rows", this.favoriteBarRows);
        editor.commit();
    }

    /**
     * Updates all seventeen font fields, then writes them to "fontSizes" with one commit, so the
     * file never holds a partial set.
     */
    public void saveFontSettings(int fontMonthText, int fontMonthNumbers, int fontMonthPopup, int fontWeekTime, int fontWeekTitle,
                                 int fontWeekLocation, int fontAgendaDate, int fontAgendaTime, int fontAgendaTitle, int fontAgendaLocation,
                                 int fontAgendaDescription, int fontEventDate, int fontEventTime, int fontEventTitle, int fontEventLocation,
                                 int fontEventDescription, int fontEventInformation) {

        this.fontMonthText = fontMonthText;
        this.fontMonthNumbers = fontMonthNumbers;
        this.fontMonthPopup = fontMonthPopup;
        this.fontWeekTime = fontWeekTime;
        this.fontWeekTitle = fontWeekTitle;
        this.fontWeekLocation = fontWeekLocation;
        this.fontAgendaDate = fontAgendaDate;
        this.fontAgendaTime = fontAgendaTime;
        this.fontAgendaTitle = fontAgendaTitle;
        this.fontAgendaLocation = fontAgendaLocation;
        this.fontAgendaDescription = fontAgendaDescription;
        this.fontEventDate = fontEventDate;
        this.fontEventTime = fontEventTime;
        this.fontEventTitle = fontEventTitle;
        this.fontEventLocation = fontEventLocation;
        this.fontEventDescription = fontEventDescription;
        this.fontEventInformation = fontEventInformation;

        SharedPreferences prefsCal = context.getSharedPreferences("fontSizes", 0);
        SharedPreferences.Editor editorCal = prefsCal.edit();
        editorCal.putInt("font_month_text", this.fontMonthText);
        editorCal.putInt("font_month_numbers", this.fontMonthNumbers);
        editorCal.putInt("font_month_popup", this.fontMonthPopup);
        editorCal.putInt("font_week_time", this.fontWeekTime);
        editorCal.putInt("font_week_title", this.fontWeekTitle);
        editorCal.putInt("font_week_location", this.fontWeekLocation);
        editorCal.putInt("font_agenda_date", this.fontAgendaDate);
        editorCal.putInt("font_agenda_time", this.fontAgendaTime);
        editorCal.putInt("font_agenda_title", this.fontAgendaTitle);
        editorCal.putInt("font_agenda_location", this.fontAgendaLocation);
        editorCal.putInt("font_agenda_description", this.fontAgendaDescription);
        editorCal.putInt("font_event_date", this.fontEventDate);
        editorCal.putInt("font_event_time", this.fontEventTime);
        editorCal.putInt("font_event_title", this.fontEventTitle);
        editorCal.putInt("font_event_location", this.fontEventLocation);
        editorCal.putInt("font_event_description", this.fontEventDescription);
        editorCal.putInt("font_event_information", this.fontEventInformation);
        editorCal.commit();
    }

    /**
     * Writes the reminder options to the "reminderSettings" file only. No field in this class
     * holds them.
     */
    public void saveReminderSettings(int notification_mode, int vibration, int vibration_length, String ringtone,
                                     int ringtone_filter, int repeat_sound, int repeat_sound_max, int snooze_all,
                                     int snooze_individual, boolean use_led) {

        SharedPreferences prefsReminder = context.getSharedPreferences("reminderSettings", 0);
        SharedPreferences.Editor editorReminder = prefsReminder.edit();
        editorReminder.putInt("notification_mode", notification_mode);
        editorReminder.putInt("vibration", vibration);
        editorReminder.putInt("vibration_length", vibration_length);
        editorReminder.putString("ringtone", ringtone);
        editorReminder.putInt("ringtone_filter", ringtone_filter);
        editorReminder.putInt("repeat_sound", repeat_sound);
        editorReminder.putInt("repeat_sound_max", repeat_sound_max);
        editorReminder.putInt("snooze_all", snooze_all);
        editorReminder.putInt("snooze_individual", snooze_individual);
        editorReminder.putBoolean("use_led", use_led);
        editorReminder.commit();
    }

    /**
     * Sets "notification_mode" to 1 and leaves every other reminder key unchanged.
     */
    public void enableReminders() {
        SharedPreferences prefsReminder = context.getSharedPreferences("reminderSettings", 0);
        SharedPreferences.Editor editorReminder = prefsReminder.edit();
        editorReminder.putInt("notification_mode", 1);
        editorReminder.commit();
    }

    /**
     * Every element must be a CalendarClass, or the cast in the loop throws. Colors are written or
     * removed per calendar. The maps are then reloaded, and FORCE_CALENDAR_LOAD signals that
     * calendars must be loaded again.
     */
    public void saveCalendarColors(ArrayList data) {
        SharedPreferences settings = context.getSharedPreferences("calColors", 0);
        SharedPreferences.Editor editor = settings.edit();

        Iterator<CalendarClass> iterator = data.iterator();
        while (iterator.hasNext()) {
            CalendarClass cal = iterator.next();
            if (cal.hasCustomColor()) {
                editor.putInt(cal.getID(), cal.getColor());
            } else {
                editor.remove(cal.getID());
            }
        }
        editor.commit();
        initCalendarSettings();
        FORCE_CALENDAR_LOAD = true;
    }

    /**
     * Refreshes only the colors snapshot, so the other three maps stay as they were.
     */
    public void saveCalendarColor(String id, int color, boolean hasCustomColor) {
        SharedPreferences settings = context.getSharedPreferences("calColors", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (hasCustomColor) {
            editor.putInt(id, color);
        } else {
            editor.remove(id);
        }
        editor.commit();
        calendarColors = settings.getAll();
    }

    /**
     * Stores or removes one custom name, then refreshes only the names snapshot.
     */
    public void saveCalendarName(String id, String name, boolean hasCustomName) {
        SharedPreferences settings = context.getSharedPreferences("calNames", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (hasCustomName) {
            editor.putString(id, name);
        } else {
            editor.remove(id);
        }
        editor.commit();
        calendarNames = settings.getAll();
    }

    /**
     * Stores a favorite at position 0 or removes it. The in-memory favorites map is not reloaded
     * here, so isCalendarFavorite keeps the old answer until a later reload. For task lists, the
     * change is also sent through ContentProviderUtil, and any exception from that call is
     * ignored.
     */
    public void updateFavoriteStateWithoutPosition(DisplayList cal) {

        SharedPreferences settingsNew = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences.Editor editorNew = settingsNew.edit();
        int i = 0;
        if (cal.isFavorite()) {
            editorNew.putInt(cal.getID(), i);
        } else {
            editorNew.remove(cal.getID());
        }
        editorNew.commit();


        if (cal instanceof TaskListClass) {
            try {
                ContentProviderUtil.changeFavoriteList(context, cal.getID(), cal.isFavorite());
            } catch (Exception e) {
            }
        }
    }


    /**
     * Removes the id and refreshes the favorites snapshot from the numbered file.
     */
    public void removeFromFavorites(String id) {
        SharedPreferences settingsNew = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences.Editor editorNew = settingsNew.edit();
        editorNew.remove(id);
        editorNew.commit();
        calendarFav = settingsNew.getAll();
    }

    /**
     * Places the new favorite after the current count. For example, with three stored entries the
     * new one gets position 4. Re-adding an id that is already stored still counts that id, so its
     * position moves to the current count plus one.
     */
    public void addToFavorites(String id) {
        SharedPreferences settingsNew = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences.Editor editorNew = settingsNew.edit();
        int i = settingsNew.getAll().size() + 1;
        editorNew.putInt(id, i);
        editorNew.commit();
        calendarFav = settingsNew.getAll();
    }

    /**
     * Clears all numbered favorites, then numbers the list from 1 in list order, so the list order
     * becomes the stored order. An empty list leaves no favorites. The in-memory map is not
     * reloaded here.
     */
    public void saveFavorites(ArrayList favList) {

        SharedPreferences settingsNew = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences.Editor editorNew = settingsNew.edit();
        editorNew.clear();

        Iterator<DisplayList> iterator = favList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            DisplayList cal = iterator.next();
            i++;
            editorNew.putInt(cal.getID(), i);
        }
        editorNew.commit();
    }

    /**
     * Calendars are written to "calSelected", where only selected ones keep a key. Task lists go
     * to ContentProviderUtil instead, with errors ignored. Entries of any other type are skipped.
     * After the commit, the maps are reloaded and FORCE_CALENDAR_LOAD is set.
     */
    public void saveCalendarList(ArrayList data) {
        SharedPreferences settings = context.getSharedPreferences("calSelected", 0);
        SharedPreferences.Editor editor = settings.edit();

        Iterator<DisplayList> iterator = data.iterator();
        while (iterator.hasNext()) {
            DisplayList cal = iterator.next();
            if (cal instanceof CalendarClass) {
                if (cal.isSelected())
                    editor.putBoolean(cal.getID(), true);
                else
                    editor.remove(cal.getID());
            } else if (cal instanceof TaskListClass) {
                try {
                    ContentProviderUtil.changeVisibleList(context, cal.getID(), cal.isSelected());
                } catch (Exception e) {
                }
            }
        }
        editor.commit();
        initCalendarSettings();
        FORCE_CALENDAR_LOAD = true;
    }

    /**
     * Does the same work as saveCalendarList for a single entry, but does not set
     * FORCE_CALENDAR_LOAD. The commit still runs even when only a task list changed.
     */
    public void saveSelectedState(DisplayList list) {

        SharedPreferences settings = context.getSharedPreferences("calSelected", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (list instanceof CalendarClass) {
            if (list.isSelected()) {
                editor.putBoolean(list.getID(), true);
            } else {
                editor.remove(list.getID());
            }
        } else if (list instanceof TaskListClass) {
            try {
                ContentProviderUtil.changeVisibleList(context, list.getID(), list.isSelected());
            } catch (Exception e) {
            }
        }

        editor.commit();
        initCalendarSettings();
    }

    /**
     * All twelve fields are updated in memory. Only the current theme's key set is written, and
     * when the theme matches neither branch, nothing is stored, so the next initPreferences
     * restores the old values.
     */
    public void savePickedCustomColors(int palette_1, int palette_2, int palette_3, int palette_4, int palette_5, int palette_6, int monthSaturdayColor, int monthSundayColor, int monthLastNextColor, int weekSaturdayColor, int weekSundayColor, int weekTodayColor) {

        this.palette_1 = palette_1;
        this.palette_2 = palette_2;
        this.palette_3 = palette_3;
        this.palette_4 = palette_4;
        this.palette_5 = palette_5;
        this.palette_6 = palette_6;

        this.monthSaturdayColor = monthSaturdayColor;
        this.monthSundayColor = monthSundayColor;
        this.monthLastNextColor = monthLastNextColor;
        this.weekSaturdayColor = weekSaturdayColor;
        this.weekSundayColor = weekSundayColor;
        this.weekTodayColor = weekTodayColor;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();

        int theme = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(context));
        if (theme == R.string.theme_name_old_school) {
            editor.putInt("palette_1", palette_1);
            editor.putInt("palette_2", palette_2);
            editor.putInt("palette_3", palette_3);
            editor.putInt("palette_4", palette_4);
            editor.putInt("palette_5", palette_5);
            editor.putInt("palette_6", palette_6);

            editor.putInt("month_saturday_color", monthSaturdayColor);
            editor.putInt("month_sunday_color", monthSundayColor);
            editor.putInt("month_last_next_color", monthLastNextColor);
            editor.putInt("week_saturday_color", weekSaturdayColor);
            editor.putInt("week_sunday_color", weekSundayColor);
            editor.putInt("week_today_color", weekTodayColor);
        } else if (theme == R.string.theme_name_dark) {
            editor.putInt("palette_1_dark", palette_1);
            editor.putInt("palette_2_dark", palette_2);
            editor.putInt("palette_3_dark", palette_3);
            editor.putInt("palette_4_dark", palette_4);
            editor.putInt("palette_5_dark", palette_5);
            editor.putInt("palette_6_dark", palette_6);

            editor.putInt("month_saturday_color_dark", monthSaturdayColor);
            editor.putInt("month_sunday_color_dark", monthSundayColor);
            editor.putInt("month_last_next_color_dark", monthLastNextColor);
            editor.putInt("week_saturday_color_dark", weekSaturdayColor);
            editor.putInt("week_sunday_color_dark", weekSundayColor);
            editor.putInt("week_today_color_dark", weekTodayColor);
        }
        editor.commit();
    }

    /**
     * Works like savePickedCustomColors but leaves the palette slots untouched.
     */
    public void saveColors(int monthSaturdayColor, int monthSundayColor, int monthLastNextColor, int weekSaturdayColor, int weekSundayColor, int weekTodayColor) {

        this.monthSaturdayColor = monthSaturdayColor;
        this.monthSundayColor = monthSundayColor;
        this.monthLastNextColor = monthLastNextColor;
        this.weekSaturdayColor = weekSaturdayColor;
        this.weekSundayColor = weekSundayColor;
        this.weekTodayColor = weekTodayColor;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();

        int theme = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(context));
        if (theme == R.string.theme_name_old_school) {
            editor.putInt("month_saturday_color", monthSaturdayColor);
            editor.putInt("month_sunday_color", monthSundayColor);
            editor.putInt("month_last_next_color", monthLastNextColor);
            editor.putInt("week_saturday_color", weekSaturdayColor);
            editor.putInt("week_sunday_color", weekSundayColor);
            editor.putInt("week_today_color", weekTodayColor);
        } else if (theme == R.string.theme_name_dark) {
            editor.putInt("month_saturday_color_dark", monthSaturdayColor);
            editor.putInt("month_sunday_color_dark", monthSundayColor);
            editor.putInt("month_last_next_color_dark", monthLastNextColor);
            editor.putInt("week_saturday_color_dark", weekSaturdayColor);
            editor.putInt("week_sunday_color_dark", weekSundayColor);
            editor.putInt("week_today_color_dark", weekTodayColor);
        }
        editor.commit();
    }

    /**
     * Sets every field from its argument and then writes them all in one commit. The six colors go
     * to the key set of the current theme, and a theme matching neither branch skips storing them.
     */
    public void save(int dayStartsAt, int dayEndsAt, int weekStartDay, int startView, boolean showWeekNumbers,
                     int monthSaturdayColor, int monthSundayColor, int weekSaturdayColor, int weekSundayColor, int weekTodayColor,
                     boolean popupOpensWeekView, int standardReminderTime, int standardCalendar, int weekViewStartUpDays,
                     int weekViewStartsAt, long standardEventTime, int agendaShowDescription, int dayViewShowDescription,
                     boolean monthShowSaturday, boolean monthShowSunday, int backButtonMode, boolean weekShowWeekNumbers,
                     int showKeyboard, int linkContactFillIn, int tapOnContactName, boolean autoCompleteTitel, boolean autoCompleteLocation,
                     int monthLastNextColor, boolean autoCapitalize, int standardPrivacy, int standardShowMeAs, int whenAddingNewEvent,
                     int scrollModeEvent, boolean collapseDescription, boolean agendaAlwaysReturnToToday, int agendaSearchRange, boolean yearViewOnlyShowUpcomingMonths, int yearViewDayCanBeTappedMonthNumber, boolean agendaHighlightedHeader, int weekViewAllDayLines, int monthViewAllDayLines, int language, boolean tasksShowOverDueToday, int tasksWithExactTimeMinutes, boolean tasksHideCompleted,
                     boolean hideDeclinedEvents) {

        this.dayStartsAt = dayStartsAt;
        this.dayEndsAt = dayEndsAt;
        this.weekStartDay = weekStartDay;
        this.startView = startView;
        this.showWeekNumbers = showWeekNumbers;
        this.weekShowWeekNumbers = weekShowWeekNumbers;

        this.monthSaturdayColor = monthSaturdayColor;
        this.monthSundayColor = monthSundayColor;
        this.monthLastNextColor = monthLastNextColor;
        this.weekSaturdayColor = weekSaturdayColor;
        this.weekSundayColor = weekSundayColor;
        this.weekTodayColor = weekTodayColor;
        this.popupOpensWeekView = popupOpensWeekView;
        this.standardReminderTime = standardReminderTime;
        this.standardCalendar = standardCalendar;
        this.weekViewStartUpDays = weekViewStartUpDays;
        this.weekViewStartsAt = weekViewStartsAt;
        this.standardEventTime = standardEventTime;
        this.agendaShowDescription = agendaShowDescription;
        this.dayViewShowDescription = dayViewShowDescription;
        this.monthShowSaturday = monthShowSaturday;
        this.monthShowSunday = monthShowSunday;
        this.backButtonMode = backButtonMode;
        this.showKeyboard = showKeyboard;
        this.linkContactFillIn = linkContactFillIn;
        this.tapOnContactName = tapOnContactName;
        this.autoCompleteTitel = autoCompleteTitel;
        this.autoCompleteLocation = autoCompleteLocation;
        this.autoCapitalize = autoCapitalize;
        this.standardPrivacy = standardPrivacy;
        this.standardShowMeAs = standardShowMeAs;
        this.whenAddingNewEvent = whenAddingNewEvent;
        this.scrollModeEvent = scrollModeEvent;
        this.collapseDescription = collapseDescription;
        this.agendaAlwaysReturnToToday = agendaAlwaysReturnToToday;
        this.agendaSearchRange = agendaSearchRange;
        this.yearViewOnlyShowUpcomingMonths = yearViewOnlyShowUpcomingMonths;
        this.yearViewDayCanBeTappedMonthNumber = yearViewDayCanBeTappedMonthNumber;
        this.agendaHighlightedHeader = agendaHighlightedHeader;
        this.weekViewAllDayLines = weekViewAllDayLines;
        this.monthViewAllDayLines = monthViewAllDayLines;
        this.language = language;
        this.tasksShowOverDueToday = tasksShowOverDueToday;
        this.tasksWithExactTimeMinutes = tasksWithExactTimeMinutes;
        this.tasksHideCompleted = tasksHideCompleted;
        this.hideDeclinedEvents = hideDeclinedEvents;

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("start_time", dayStartsAt);
        editor.putInt("end_time", dayEndsAt);
        editor.putInt("week_start_day", weekStartDay);
        editor.putInt("start_view", startView);
        editor.putBoolean("show_week_numbers", showWeekNumbers);
        editor.putBoolean("week_show_week_numbers", this.weekShowWeekNumbers);

        int theme = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(context));
        if (theme == R.string.theme_name_old_school) {
            editor.putInt("month_saturday_color", monthSaturdayColor);
            editor.putInt("month_sunday_color", monthSundayColor);
            editor.putInt("month_last_next_color", monthLastNextColor);
            editor.putInt("week_saturday_color", weekSaturdayColor);
            editor.putInt("week_sunday_color", weekSundayColor);
            editor.putInt("week_today_color", weekTodayColor);
        } else if (theme == R.string.theme_name_dark) {
            editor.putInt("month_saturday_color_dark", monthSaturdayColor);
            editor.putInt("month_sunday_color_dark", monthSundayColor);
            editor.putInt("month_last_next_color_dark", monthLastNextColor);
            editor.putInt("week_saturday_color_dark", weekSaturdayColor);
            editor.putInt("week_sunday_color_dark", weekSundayColor);
            editor.putInt("week_today_color_dark", weekTodayColor);
        }

        editor.putBoolean("popup_opens_weekview", this.popupOpensWeekView);
        editor.putInt("standard_reminder_time", this.standardReminderTime);
        editor.putInt("standard_calendar", this.standardCalendar);
        editor.putInt("week_view_startup_days", this.weekViewStartUpDays);
        editor.putInt("week_view_starts_at", this.weekViewStartsAt);
        editor.putLong("standard_event_time", this.standardEventTime);
        editor.putInt("agenda_show_description", this.agendaShowDescription);
        editor.putInt("day_view_show_description", this.dayViewShowDescription);
        editor.putBoolean("month_show_saturday", this.monthShowSaturday);
        editor.putBoolean("month_show_sunday", this.monthShowSunday);
        editor.putInt("back_button_mode", this.backButtonMode);

        editor.putInt("show_keyboard", this.showKeyboard);
        editor.putInt("link_contact_fill_in", this.linkContactFillIn);
        editor.putInt("tap_on_contact_name", this.tapOnContactName);

        editor.putBoolean("auto_complete_titel", this.autoCompleteTitel);
        editor.putBoolean("auto_complete_location", this.autoCompleteLocation);
        editor.putBoolean("auto_capitalize", this.autoCapitalize);

        editor.putInt("standard_privacy", this.standardPrivacy);
        editor.putInt("standard_show_me_as", this.standardShowMeAs);
        editor.putInt("when_adding_new_event", this.whenAddingNewEvent);

        editor.putInt("scroll_mode_event", this.scrollModeEvent);
        editor.putBoolean("collapse_description", this.collapseDescription);
        editor.putBoolean("agenda_always_return_to_today", this.agendaAlwaysReturnToToday);
        editor.putInt("agenda_search_range", this.agendaSearchRange);
        editor.putBoolean("year_view_only_show_upcoming_months", this.yearViewOnlyShowUpcomingMonths);
        editor.putInt("year_view_day_can_be_tapped_month_number", this.yearViewDayCanBeTappedMonthNumber);
        editor.putBoolean("agenda_highlighted_header", this.agendaHighlightedHeader);
        editor.putInt("week_view_all_day_lines", this.weekViewAllDayLines);
        editor.putInt("month_view_all_day_lines", this.monthViewAllDayLines);
        editor.putInt("language", this.language);
        editor.putBoolean("tasks_show_overdue_today", tasksShowOverDueToday);
        editor.putInt("tasks_with_exact_time_minutes", tasksWithExactTimeMinutes);
        editor.putBoolean("tasks_hide_completed", tasksHideCompleted);
        editor.putBoolean("hide_declined_events", this.hideDeclinedEvents);


        editor.commit();
    }

    /**
     * Writes the same "theme" key that getTheme reads and that initPreferences loads into
     * current_theme_name.
     */
    public void saveTheme(int current_theme_name) {
        this.current_theme_name = current_theme_name;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("theme", current_theme_name);
        editor.commit();
    }
    public long getBirthdayCalID(){
        return birthdayCalID;
    }
    public String[] getHiddenBdayAccounts(){
        return bdayHiddenAccounts;
    }
    /**
     * Commits the id before updating the static field, so the file and the field agree once the
     * commit has run.
     */
    public void saveBirthdayCallID(long ID){
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("bday_cal_id", ID);
        editor.commit();
        birthdayCalID = ID;
    }
    /**
     * Writes the new count and one key per entry. Keys left over from a longer earlier array
     * remain in the file, but reads stop at the count, so they are ignored. The field keeps the
     * caller's array itself.
     */
    public void saveHiddenBdayAccounts(String[] array){
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("bday_account_arr_size", array.length);

        for (int i=0; i < array.length; i++)
            editor.putString("bday_account_"+i, array[i]);

        editor.commit();
        bdayHiddenAccounts = array;
    }
    public int getBirthdayRemindTime(){
        return bdayRemindMin;
    }

    /**
     * Stores the value under "bday_remind_time", the same key initPreferences reads with 3600 as
     * its default.
     */
    public void saveBirthdayRemindTime(int value){
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bday_remind_time", value);
        editor.commit();
        bdayRemindMin = value;
    }

    public int getDayStartsAt() {
        return dayStartsAt;
    }

    public int getDayEndsAt() {
        return dayEndsAt;
    }

    public int getWeekStartDay() {
        return weekStartDay;
    }

    public int getMonthSaturdayColor() {
        return monthSaturdayColor;
    }

    /**
     * Reads the file, not the field. A theme argument of 0 selects the "_dark" key, and any other
     * value selects the plain key. A missing key gives 0.
     */
    public int getThemeMonthSaturdayColor(int theme) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        if (theme != 0)
            return prefs.getInt("month_saturday_color", 0);
        return prefs.getInt("month_saturday_color_dark", 0);
    }

    public int getMonthSundayColor() {
        return monthSundayColor;
    }

    /**
     * Uses the same choice between the "_dark" and plain keys as getThemeMonthSaturdayColor, here
     * for the Sunday color.
     */
    public int getThemeMonthSundayColor(int theme) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        if (theme != 0)
            return prefs.getInt("month_sunday_color", 0);
        return prefs.getInt("month_sunday_color_dark", 0);
    }

    public int getMonthLastNextColor() {
        return monthLastNextColor;
    }

    public int getWeekSaturdayColor() {
        return weekSaturdayColor;
    }

    public int getWeekSundayColor() {
        return weekSundayColor;
    }

    public int getWeekTodayColor() {
        return weekTodayColor;
    }

    /**
     * Uses the same choice between the "_dark" and plain keys for the today color.
     */
    public int getThemeWeekTodayColor(int theme) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        if (theme != 0)
            return prefs.getInt("week_today_color", 0);
        return prefs.getInt("week_today_color_dark", 0);
    }

    public int getPalette_1() {
        return palette_1;
    }

    public int getPalette_2() {
        return palette_2;
    }

    public int getPalette_3() {
        return palette_3;
    }

    public int getPalette_4() {
        return palette_4;
    }

    public int getPalette_5() {
        return palette_5;
    }

    public int getPalette_6() {
        return palette_6;
    }


    /**
     * These color setters change memory only. The next initPreferences replaces them with the
     * stored values unless a save method has written them.
     */
    public void setMonthSaturdayColor(int monthSaturdayColor) {
        this.monthSaturdayColor = monthSaturdayColor;
    }

    public void setMonthSundayColor(int monthSundayColor) {
        this.monthSundayColor = monthSundayColor;
    }

    public void setMonthLastNextColor(int monthLastNextColor) {
        this.monthLastNextColor = monthLastNextColor;
    }

    public void setWeekSaturdayColor(int weekSaturdayColor) {
        this.weekSaturdayColor = weekSaturdayColor;
    }

    public void setWeekSundayColor(int weekSundayColor) {
        this.weekSundayColor = weekSundayColor;
    }

    public void setWeekTodayColor(int weekTodayColor) {
        this.weekTodayColor = weekTodayColor;
    }

    public String getLongestDay() {
        return longestDay;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public boolean getShowWeekNumbers() {
        return showWeekNumbers;
    }

    public boolean getWeekShowWeekNumbers() {
        return weekShowWeekNumbers;
    }

    public int getStartView() {
        return startView;
    }

    /**
     * Returns the id of the default time zone used by a new Calendar instance.
     */
    public String getHomeTimeZone() {
        return Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * Always returns false.
     */
    public boolean getHomeTimeZoneStatus() {
        return false;
    }

    public boolean getShowNewEditEventDayOverview() {
        return showNewEditEventDayOverview;
    }

    public int getMonthMode() {
        return monthMode;
    }

    public boolean getDragModeEnabled() {
        return dragModeEnabled;
    }

    public boolean getPopupOpensWeekView() {
        return popupOpensWeekView;
    }

    public int getStandardReminderTime() {
        return standardReminderTime;
    }

    public int getStandardCalendar() {
        return standardCalendar;
    }

    public int getLastSelectedCalendar() {
        return lastSelectedCalendar;
    }

    public int getWeekViewStartUpDays() {
        return weekViewStartUpDays;
    }

    public int getWeekViewStartsAt() {
        return weekViewStartsAt;
    }

    public long getStandardEventTime() {
        return standardEventTime;
    }

    public int getAgendaShowDescription() {
        return agendaShowDescription;
    }

    public int getDayViewShowDescription() {
        return dayViewShowDescription;
    }

    public boolean getMonthShowSaturday() {
        return monthShowSaturday;
    }

    public boolean getMonthShowSunday() {
        return monthShowSunday;
    }

    public int getBackButtonMode() {
        return backButtonMode;
    }

    public int getLinkContactFillIn() {
        return linkContactFillIn;
    }

    public int getShowKeyboard() {
        return showKeyboard;
    }

    public int getTapOnContactName() {
        return tapOnContactName;
    }

    public int getFontMonthText() {
        return fontMonthText;
    }

    public int getFontMonthNumbers() {
        return fontMonthNumbers;
    }

    public int getFontMonthPopup() {
        return fontMonthPopup;
    }

    public int getFontWeekTime() {
        return fontWeekTime;
    }

    public int getFontWeekTitle() {
        return fontWeekTitle;
    }

    public int getFontWeekLocation() {
        return fontWeekLocation;
    }

    public int getFontAgendaDate() {
        return fontAgendaDate;
    }

    public int getFontAgendaTime() {
        return fontAgendaTime;
    }

    public int getFontAgendaTitle() {
        return fontAgendaTitle;
    }

    public int getFontAgendaLocation() {
        return fontAgendaLocation;
    }

    public int getFontAgendaDescription() {
        return fontAgendaDescription;
    }

    public int getFontEventDate() {
        return fontEventDate;
    }

    public int getFontEventTime() {
        return fontEventTime;
    }

    public int getFontEventTitle() {
        return fontEventTitle;
    }

    public int getFontEventLocation() {
        return fontEventLocation;
    }

    public int getFontEventDescription() {
        return fontEventDescription;
    }

    public int getFontEventInformation() {
        return fontEventInformation;
    }

    public boolean isHighResolutionTablet() {
        return high_resolution_tablet;
    }

    public boolean getAutoCompleteTitel() {
        return autoCompleteTitel;
    }

    public boolean getAutoCompleteLocation() {
        return autoCompleteLocation;
    }

    public boolean getAutoCapitalize() {
        return autoCapitalize;
    }

    public int getStandardPrivacy() {
        return standardPrivacy;
    }

    public int getStandardShowMeAs() {
        return standardShowMeAs;
    }

    public int getWhenAddingNewEvent() {
        return whenAddingNewEvent;
    }

    public int getFavoriteBarHeight() {
        return favoriteBarHeight;
    }

    public int getFavoriteBarRows() {
        return favoriteBarRows;
    }

    public int getScrollModeEvent() {
        return scrollModeEvent;
    }

    public boolean getCollapseDescription() {
        return collapseDescription;
    }

    public boolean getSliderVisible() {
        return sliderVisible;
    }

    public boolean getAgendaAlwaysReturnToToday() {
        return agendaAlwaysReturnToToday;
    }

    public int getAgendaSearchRange() {
        return agendaSearchRange;
    }

    public boolean getAgendaHighlightedHeader() {
        return agendaHighlightedHeader;
    }

    public int getYearViewNumberMonths() {
        return yearViewNumberMonths;
    }

    public boolean getYearViewOnlyShowUpcomingMonths() {
        return yearViewOnlyShowUpcomingMonths;
    }

    public int getYearViewDayCanBeTappedMonthNumber() {
        return yearViewDayCanBeTappedMonthNumber;
    }

    public int getYearViewColorLevels() {
        return yearViewColorLevels;
    }

    public boolean getYearViewColorBasedOnEventLength() {
        return yearViewColorBasedOnEventLength;
    }

    public int getYearViewAllDayEventsTreamtment() {
        return yearViewAllDayEventsTreatment;
    }

    public boolean getYearViewShowHintTapMonthHeader() {
        return yearViewShowHintTapMonthHeader;
    }

    public int getWeekViewAllDayLines() {
        return weekViewAllDayLines;
    }

    public int getMonthViewAllDayLines() {
        return monthViewAllDayLines;
    }

    public boolean getWeekViewAllDayExpanded() {
        return weekViewAllDayExpanded;
    }

    public int getLanguage() {
        return language;
    }

    public boolean getTasksShowOverdueToday() {
        return tasksShowOverDueToday;
    }

    public int getTasksWithExactTimeMinutes() {
        return tasksWithExactTimeMinutes;
    }

    public boolean getTasksHideCompleted() {
        return tasksHideCompleted;
    }

    public boolean getHideDeclinedEvents() {
        return hideDeclinedEvents;
    }

    /**
     * The bitmap is decoded from the resources of the context passed on the first call. Later
     * calls return the cached bitmap whatever context they pass.
     */
    public Bitmap getArrowUp(Context context) {
        if (arrow_up == null)
            arrow_up = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up_big);
        return arrow_up;
    }

    public Bitmap getArrowDown(Context context) {
        if (arrow_down == null)
            arrow_down = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down_big);
        return arrow_down;
    }

    /**
     * The first call with no date set fixes the date to the current time. Later calls return that
     * same time until setDateToShow changes it.
     */
    public long getDateToShow() {
        if (dateToShow == -1) {
            dateToShow = Calendar.getInstance().getTimeInMillis();
        }
        return dateToShow;
    }

    public void setDateToShow(long dateToShow) {
        this.dateToShow = dateToShow;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean getTasksSupportEnabled() {
        return tasksSupportEnabled;
    }

    /**
     * Updates the field and commits it, like the other single-value setters that follow.
     */
    public void setNewEditEventDayOverView(boolean value) {
        showNewEditEventDayOverview = value;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_day_overview", showNewEditEventDayOverview);
        editor.commit();
    }

    public void setMonthMode(int value) {
        this.monthMode = value;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("month_mode", this.monthMode);
        editor.commit();
    }

    public void setDragModeEnabled(boolean value) {
        this.dragModeEnabled = value;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("drag_mode_enabled", this.dragModeEnabled);
        editor.commit();
    }

    public void setWeekViewAllDayExpanded(boolean value) {
        this.weekViewAllDayExpanded = value;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("week_view_all_day_expanded", this.weekViewAllDayExpanded);
        editor.commit();
    }

    public void setSliderVisible(boolean sliderVisible) {
        this.sliderVisible = sliderVisible;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("slider_visible", this.sliderVisible);
        editor.commit();
    }

    /**
     * Stores the number of months to show in the year view. initNumberMonthsForYearView feeds it a
     * screen-based default.
     */
    public void setYearViewNumberMonths(int months) {
        this.yearViewNumberMonths = months;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("year_view_number_months", months);
        editor.commit();
    }


    public void setYearViewShowHintTapMonthHeader(boolean yearViewShowHintTapMonthHeader) {
        this.yearViewShowHintTapMonthHeader = yearViewShowHintTapMonthHeader;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("year_view_show_hint_tap_month_header", yearViewShowHintTapMonthHeader);
        editor.commit();
    }

    /**
     * Stores the id in "last_selected_calendar", which initPreferences reads with -1 as the
     * default.
     */
    public void setLastSelectedCalendar(int lastSelectedCalendar) {
        this.lastSelectedCalendar = lastSelectedCalendar;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_selected_calendar", lastSelectedCalendar);
        editor.commit();
    }

    public void setHistorySortOrder(int order) {
        this.historySortOrder = order;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("history_sort_order", historySortOrder);
        editor.commit();
    }

    /**
     * Reads "history_sort_order" (default 0) only while the field still holds -1. A stored value
     * of -1 therefore causes a file read on every call.
     */
    public int getHistorySortOrder() {
        if (historySortOrder == -1) {
            historySortOrder = context.getSharedPreferences("Preferences", 0).getInt("history_sort_order", 0);
        }

        return historySortOrder;
    }

    public void setTemplatesSortOrder(int order) {
        this.templatesSortOrder = order;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("templates_sort_order", templatesSortOrder);
        editor.commit();
    }

    /**
     * Uses the same lazy read as getHistorySortOrder, here with the "templates_sort_order" key.
     */
    public int getTemplatesSortOrder() {
        if (templatesSortOrder == -1) {
            templatesSortOrder = context.getSharedPreferences("Preferences", 0).getInt("templates_sort_order", 0);
        }

        return templatesSortOrder;
    }

    public void setLastDayUpgradeDialogShown(int lastDayUpgradeDialog) {
        this.lastDayUpgradeDialogShown = lastDayUpgradeDialog;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastDayUpgradeDialogShown", lastDayUpgradeDialogShown);
        editor.commit();
    }

    /**
     * Re-reads the file on every call and overwrites the field, so an earlier set is always
     * visible here after its commit.
     */
    public int getLastDayUpgradeDialogShown() {
        lastDayUpgradeDialogShown = context.getSharedPreferences("Preferences", 0).getInt("lastDayUpgradeDialogShown", 0);

        return lastDayUpgradeDialogShown;
    }

    public void setLastDaySaleDialogShown(int lastDaySaleDialog) {
        this.lastDaySaleDialogShown = lastDaySaleDialog;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastDaySaleDialogShown", lastDaySaleDialogShown);
        editor.commit();
    }

    /**
     * Re-reads the stored sale dialog day on every call, just as the upgrade dialog getter does.
     */
    public int getLastDaySaleDialogShown() {
        lastDaySaleDialogShown = context.getSharedPreferences("Preferences", 0).getInt("lastDaySaleDialogShown", 0);

        return lastDaySaleDialogShown;
    }

    public void setDefaultTemplate(int id) {
        this.defaultTemplate = id;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("default_template", defaultTemplate);
        editor.commit();
    }

    /**
     * Here -1 is both the "not loaded" marker and the stored default. While no template is set,
     * every call reads the file again.
     */
    public int getDefaultTemplate() {

        if (defaultTemplate == -1)
            defaultTemplate = context.getSharedPreferences("Preferences", 0).getInt("default_template", -1);

        return defaultTemplate;
    }

    /**
     * Tablets get mode 0. Otherwise, a short side of 480 px or less in the current orientation
     * gives 1, and anything larger gives 2. For example, a portrait 320×480 screen gives 1, and a
     * portrait 480×800 screen gives 2. An orientation that is neither portrait nor landscape gives
     * 2.
     */
    private int getDefaultScrollModeEvent() {
        if (isHighResolutionTablet()) {
            return 0;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && metrics.heightPixels <= 480) || (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && context.getResources().getDisplayMetrics().widthPixels <= 480)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Uses the longer side of the display. For example, 1280×720 checks 1280 and returns 12,
     * 854×480 returns 6, and 480×320 returns 4.
     */
    public int getSuitableMonthNumberForYearView() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int valueToCheck;
        if (metrics.heightPixels > metrics.widthPixels)
            valueToCheck = metrics.heightPixels;
        else
            valueToCheck = metrics.widthPixels;

        if (valueToCheck >= 1024)
            return 12;
        else if (valueToCheck >= 800)
            return 6;
        else
            return 4;
    }

    /**
     * Stores the screen-based month count as the year view setting, both in memory and in the
     * file.
     */
    public void initNumberMonthsForYearView() {
        setYearViewNumberMonths(getSuitableMonthNumberForYearView());
    }

    /**
     * Copies every id from the older "calFavorites" file into "calNumberedFavorites" at position
     * 0, then clears the older file. The in-memory favorites map is not reloaded here.
     */
    private void convertFavoriteSettings() {

        SharedPreferences settingsOld = context.getSharedPreferences("calFavorites", 0);
        Map oldMap = settingsOld.getAll();


        SharedPreferences settingsNew = context.getSharedPreferences("calNumberedFavorites", 0);
        SharedPreferences.Editor editorNew = settingsNew.edit();

        for (Object id : oldMap.keySet()) {
            int i = 0;
            editorNew.putInt(id.toString(), i);
        }
        editorNew.commit();

        SharedPreferences.Editor editorOld = settingsOld.edit();
        editorOld.clear();
        editorOld.commit();
    }

    /**
     * Makes the installed version the stored one, so checkUpdate's upgrade branch does not run
     * again for this version.
     */
    private void saveVersionCode() {
        lastVersionCode = versionCode;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_version_code", lastVersionCode);
        editor.commit();
    }

    /**
     * These three timestamp pairs read and write through the context argument instead of the
     * stored one. They save with apply, which writes to disk asynchronously, unlike the commit
     * calls elsewhere.
     */
    public long getRateUsDialogShownTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        return prefs.getLong("rate_us_dialog_shown_time", 0);
    }

    public void setRateUsDialogShownTime(Context context, long systemTime) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("rate_us_dialog_shown_time", systemTime);
        editor.apply();
    }

    public long getLastTimeInterstitialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        return prefs.getLong("last_time_interstitial_shown", 0);
    }

    public void setLastTimeInterstitialShown(Context context, long systemTime) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_time_interstitial_shown", systemTime);
        editor.apply();
    }


    public long getLastTimeInterstitialAdRequested(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        return prefs.getLong("last_time_interstitial_ad_requested", 0);
    }

    public void setLastTimeInterstitialAdRequested(Context context, long systemTime) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_time_interstitial_ad_requested", systemTime);
        editor.apply();
    }



    /**
     * Creates a random UUID the first time it is called and stores it under "user_id". Later calls
     * return the stored id. The value is returned at once, even though apply writes it to disk in
     * the background.
     */
    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);

        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_id", id);
            editor.apply();
        }
        return id;
    }

    /**
     * Stores the flag under "has_been_updated". checkUpdate sets it to true after an upgrade.
     */
    public void setHasBeenUpdated(boolean hasBeenUpdated) {
        this.hasBeenUpdated = hasBeenUpdated;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_been_updated", this.hasBeenUpdated);
        editor.commit();
    }

    /**
     * Only ever sets the flag to true. Nothing in this class clears it.
     */
    public void setContinueWithAdsSelected() {
        this.continueWithAdsSelected = true;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("continue_with_ads", continueWithAdsSelected);
        editor.commit();
    }

    public boolean getContinueWithAdsSelected() {
        return this.continueWithAdsSelected;
    }

    /**
     * The upgrade branch runs only when the stored version is lower than the installed one. Each
     * migration checks its own threshold, so moving across several thresholds at once runs every
     * matching step in order. Saving the version afterwards keeps the migrations from repeating.
     * Without an upgrade, the dialogs are tried in turn until one is shown.
     */
    public void checkUpdate(Activity act) {
        if (lastVersionCode < versionCode) {
            // For versions below 35, and only when MenuActions.is_Galaxy_Note returns false, the
            // 5x5 widget is marked as not selected and its provider component is disabled without
            // killing the app.
            if (lastVersionCode < 35 && !MenuActions.is_Galaxy_Note()) {
                SharedPreferences prefs = act.getSharedPreferences("WidgetsSelections", act.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("widget_5x5", false);
                editor.commit();

                ComponentName provider = new ComponentName(act.getApplicationContext(), WidgetProvider5x5.class);
                PackageManager pm = act.getPackageManager();
                pm.setComponentEnabledSetting(provider, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }

            // Runs the local calendar conversion only when the stored version is exactly 38 or 39
            // and the manufacturer string contains a fixed name.
            if ((lastVersionCode == 38 || lastVersionCode == 39) && Build.MANUFACTURER.contains("HTC")) {
                LocalCalendarActivity.convertLocalCalendarsHTC(act);
            }

            // Moves favorites into the numbered file. After this, initCalendarSettings finds
            // numbered entries and stops falling back.
            if (lastVersionCode < 42) {
                convertFavoriteSettings();
            }
            if (lastVersionCode < 45) {
                ColorReplacer.ConvertColors(context);
            }
            if (lastVersionCode < 147000) {
                Birthday.getInstance(act).initBirthdayCalendar(act);
            }
            // Resetting the stored day to 0 makes the upgrade dialog's last-shown day start over.
            if (lastVersionCode <= 148410) {
                setLastDayUpgradeDialogShown(0);
            }
            showConsentDialog(act);
            saveVersionCode();
            MenuActions.showHelp("Update", act, false, false);
            setHasBeenUpdated(true);
            WidgetProvider.resetAllAlternativeAgendaWidgets(act, false);
        } else {
            showConsentDialog(act);
            // The rate-us check gets 60 days in milliseconds, which is 60 × 24 × 60 × 60 × 1000 =
            // 5,184,000,000. The sale dialog is tried only if no rate-us dialog was shown, and the
            // upgrade dialog only if neither was.
            if (!RateUsDialogActivity.showDialog(act, 60L*24*60*60*1000) && !UserActivation.showSaleDialog(act, this))
                UserActivation.showUpgradeDialogBCPro(act, this, 30);
        }
    }

    /**
     * Starts the advert-or-pro activity only when the full version package is absent and AdsUtil
     * reports no consent.
     */
    public void showConsentDialog(Activity act){

        if (!fullVersionInstalled(act) &&
                !AdsUtil.consentGiven(act))
            MenuActions.startAdvertOrProActivity(act);
    }

    /**
     * A setting of 0 returns the language captured at construction, and 10 returns simplified
     * Chinese. Values from 1 to 9 index the array at language − 1, so 2 gives "en". These are the
     * only values the array covers.
     */
    public Locale getLocale() {
        String[] localeValues = {"de", "en", "es", "fr", "it", "pl", "ru", "ko", "ja"};

        if (language == 0)
            return new Locale(system_language);
        else if (language == 10)
            return Locale.SIMPLIFIED_CHINESE;
        else
            return new Locale(localeValues[language - 1]);
    }

    /**
     * Reads the "theme" key from the file on every call, defaulting to 10. It does not use the
     * field.
     */
    public int getTheme(){
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        return prefs.getInt("theme", 10);
    }

    /**
     * Returns true when the package manager can find a fixed package name, and false when the
     * lookup throws NameNotFoundException.
     */
    public static boolean fullVersionInstalled(Context context){
        boolean fullVersionInstalled=false;

        try {
            context.getPackageManager().getPackageInfo("mikado.bizcalpro", PackageManager.GET_ACTIVITIES);
            fullVersionInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            fullVersionInstalled = false;
        }
        return fullVersionInstalled;
    }

    /**
     * This flag is kept in memory only and is not stored in preferences.
     */
    public void setShowInterstitialOnResume(boolean show) {
        showInterstitialOnResume = show;
    }

    public boolean getShowInterstitialOnResume() {
        return showInterstitialOnResume;
    }
    /**
     * Always returns true.
     */
    public static boolean getAdMode(){
        return true;
    }

}
