package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.april;
import static pelronor.bizcal.TestHost.fromToday;
import static pelronor.bizcal.TestHost.started;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The month, week, day, agenda and year views and the search, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class JobCalendarViewsTest {

    private Application app;
    private String calendarId;

    @Before
    public void setUp() {
        app = TestHost.startIn("Europe/Berlin");
        // the agenda's loader runs at once; its result is handed over on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        calendarId = TestHost.addSelectedCalendar("Work");
        Settings.getInstance(app).setFirstStart(false);
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private void addEvent(String title, long start, long end, String location, String description) {
        TestHost.addEvent(calendarId, title, start, end, Events.EVENT_LOCATION, location, Events.DESCRIPTION, description);
    }

    /** An all-day event on the given days, stored in UTC as the provider expects. */
    private void addAllDay(String title, int year, int month, int day, int days) {
        long start = TestHost.utc(year, month, day);
        TestHost.addEvent(calendarId, title, start, start + days * 86400000L, Events.ALL_DAY, 1, Events.EVENT_TIMEZONE, "UTC");
    }

    private static void idle() {
        TestHost.idle(500);
    }

    /** A gesture on the view through the given points (view coordinates), 20 ms apart. */
    private static void gesture(View view, float... xy) {
        TestHost.gesture(view, 20, xy);
        idle();
    }

    /** The centre of a child in the coordinates of one of its ancestors. */
    private static float[] centre(View child, View ancestor) {
        int[] c = new int[2];
        int[] a = new int[2];
        child.getLocationInWindow(c);
        ancestor.getLocationInWindow(a);
        return new float[] { c[0] - a[0] + child.getWidth() / 2f, c[1] - a[1] + child.getHeight() / 2f };
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Title and time text of each entry row the list shows (loader rows are left out). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.entryTitle) != null) {
                rows.add(text(row, R.id.entryTitle) + " " + text(row, R.id.entryTime));
            }
        }
        return rows;
    }

    private static List<String> titles(List<?> entries) {
        List<String> titles = new ArrayList<>();
        for (Object entry : entries) {
            titles.add(((Entry) entry).getTitle());
        }
        return titles;
    }

    // ---- month view ----

    private MonthActivity month;

    private MonthLayout showMonth(long time) {
        Intent intent = new Intent(app, MonthActivity.class).putExtra("pelronor.bizcal.start_from_widget", true).putExtra("startTime", time);
        month = Robolectric.buildActivity(MonthActivity.class, intent).setup().get();
        idle();
        return (MonthLayout) ((ViewSwitcher) month.findViewById(R.id.viewswitcher)).getCurrentView();
    }

    @Test
    public void monthShowsEntriesInTheirCellAndTapOpensTheDay() {
        addEvent("Review", april(9, 10), april(9, 12), null, null);
        MonthLayout grid = showMonth(april(9, 0));

        // weeks start on Monday: the grid starts on 25 March, 9 April is cell 15
        assertEquals(25, grid.getMonthDay(0).getDay());
        MonthDay ninth = grid.getMonthDay(15);
        assertEquals(9, ninth.getDay());
        assertEquals(Arrays.asList("Review"), titles(ninth.getCalendarData()));
        assertEquals(0, grid.getMonthDay(16).getCalendarData().size());

        // a tap on the day shows its details; a tap on them opens the day view
        float[] at = centre(ninth, grid);
        gesture(grid, at[0], at[1], at[0], at[1]);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("Review 10:00-12:00"), rows((ListView) popup.getContentView().findViewById(R.id.dayDetailsListView)));
        gesture(popup.getContentView().getRootView(), 10, 10, 10, 10);
        Intent day = started(month, DayActivity.class);
        assertEquals(april(9, 0), day.getLongExtra("dayStartTime", 0));
    }

    @Test
    public void monthDragOpensMarkedDaysAndSwipeTurnsOverTheYear() {
        MonthLayout grid = showMonth(april(9, 0));
        // dragging from Tuesday 9 to Thursday 11 April shows these three days in the week view
        float[] from = centre(grid.getMonthDay(15), grid);
        float[] to = centre(grid.getMonthDay(17), grid);
        gesture(grid, from[0], from[1], (from[0] + to[0]) / 2, from[1], to[0], to[1], to[0], to[1]);
        Intent week = started(month, WeekActivity.class);
        assertEquals(april(9, 0), week.getLongExtra("startTime", 0));
        assertEquals(3, week.getIntExtra("daysToShow", 0));

        // a swipe up in December shows January of the next year with its entries
        addEvent("New year party", time(2025, Calendar.JANUARY, 2, 20, 0), time(2025, Calendar.JANUARY, 2, 23, 0), null, null);
        grid = showMonth(time(2024, Calendar.DECEMBER, 1, 0, 0));
        gesture(grid, 50, grid.getHeight() - 10, 50, grid.getHeight() / 2f, 50, 10);
        MonthLayout next = (MonthLayout) ((ViewSwitcher) month.findViewById(R.id.viewswitcher)).getCurrentView();
        assertEquals(Calendar.JANUARY, next.getMonth());
        assertEquals(2025, next.getYear());
        // 1 January 2025 is a Wednesday, so the grid starts on Monday 30 December
        assertEquals(Arrays.asList("New year party"), titles(next.getMonthDay(3).getCalendarData()));
    }

    // ---- week view ----

    private WeekActivity weekActivity;
    private WeekView week;
    private float dayWidth;

    /** The week of 8 April in WeekActivity, with "Review" on Tuesday 9 April, 10 to 12; returns its id. */
    private String showWeek() {
        String review = TestHost.addEvent(calendarId, "Review", april(9, 10), april(9, 12));
        Intent intent = new Intent(app, WeekActivity.class).putExtra("startTime", april(8, 0)).putExtra("daysToShow", 7);
        weekActivity = Robolectric.buildActivity(WeekActivity.class, intent).setup().get();
        TestHost.idle(100);
        week = weekActivity.findViewById(R.id.weekView);
        dayWidth = week.getWidth() / 7f;
        return review;
    }

    /** A touch held for the given time, then moved to the point "to" if given, and lifted. */
    private void press(float x, float y, long holdMillis, float... to) {
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        TestHost.idle(holdMillis);
        if (to.length > 0) {
            x = to[0];
            y = to[1];
            week.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        week.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle(1000);
    }

    /** y of an hour in the grid WidgetWeekView draws: from dayStartsAt to dayEndsAt below the two all-day rows. */
    private float y(float hour) {
        Settings settings = Settings.getInstance(app);
        float scale = settings.getStandardTextSize() / 21f;
        int allDay = Math.round((30f * scale * settings.getFontWeekTitle()) / 100f + 12f * scale);
        float top = allDay + week.get_v_space_top();
        float hourHeight = (week.getHeight() - top - week.get_v_space_bottom()) / (settings.getDayEndsAt() - settings.getDayStartsAt());
        return top + (hour - settings.getDayStartsAt()) * hourHeight;
    }

    @Test
    public void weekTouchHitsDayHourAndEntry() {
        showWeek();
        // a long press on Thursday at 14:30 offers a new event that day at 14:00
        press(3.5f * dayWidth, y(14.5f), 1000);
        weekActivity.onContextItemSelected(new RoboMenuItem(0));
        Intent newEvent = started(weekActivity, NewEditEventActivity.class);
        assertEquals(april(11, 0), newEvent.getLongExtra("startTime", 0));
        assertEquals(14, newEvent.getIntExtra("startHour", 0));

        // a tap on Tuesday at 11:00 opens the event there
        press(1.5f * dayWidth, y(11f), 0);
        assertNotNull(started(weekActivity, AppointmentViewActivity.class));
        assertEquals("Review", AppointmentViewActivity.entry.getTitle());

        // a fast swipe to the left turns over to the next seven days
        TestHost.gesture(week, 20, 6 * dayWidth, y(9), 3 * dayWidth, y(9), dayWidth, y(9));
        assertEquals(7, week.getDaysScrolled());
        assertEquals(april(15, 0), week.getVisibleStart());
    }

    /** In drag mode (the pro version's) an entry dropped a day and an hour later is moved there. */
    @Test
    public void weekDragModeMovesDroppedEntry() {
        String eventId = showWeek();
        week.setDragMode(true);
        press(1.5f * dayWidth, y(10.5f), 1000, 2.5f * dayWidth, y(11.5f));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.DTSTART, Events.DTEND },
                Events._ID + "=?", new String[] { eventId }, null)) {
            c.moveToFirst();
            assertEquals(april(10, 11), c.getLong(0));
            assertEquals(april(10, 13), c.getLong(1));
        }
    }

    // ---- day view ----

    @Test
    public void dayListsItsEntriesAndOpensTheTappedOne() {
        addEvent("Review", april(9, 10), april(9, 12), null, null);
        addAllDay("Holiday", 2024, Calendar.APRIL, 9, 1);
        addEvent("Other day", april(10, 10), april(10, 11), null, null);
        Intent intent = new Intent(app, DayActivity.class).putExtra("dayStartTime", april(9, 0));
        DayActivity day = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
        idle();
        DayEntriesListView list = ((DayLayout) ((ViewSwitcher) day.findViewById(R.id.day_activity_viewswitcher)).getCurrentView()).getListView();

        assertEquals(Arrays.asList("Holiday " + app.getString(R.string.allday), "Review 10:00-12:00"), rows(list));
        list.performItemClick(null, 1, 1);
        assertNotNull(started(day, AppointmentViewActivity.class));
        assertEquals("Review", AppointmentViewActivity.entry.getTitle());
    }

    @Test
    public void daySwipesToNeighbourDaysAndSplitsOvernightEntries() throws InterruptedException {
        addEvent("Night shift", april(9, 22), april(10, 2), null, null);
        Intent intent = new Intent(app, DayActivity.class).putExtra("dayStartTime", time(2024, Calendar.APRIL, 9, 15, 30));
        DayActivity day = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
        idle();
        ViewSwitcher switcher = day.findViewById(R.id.day_activity_viewswitcher);
        DayEntriesListView list = ((DayLayout) switcher.getCurrentView()).getListView();
        assertEquals(april(9, 0), list.getStartTime());
        assertEquals(Arrays.asList("Night shift 22:00- ... "), rows(list));

        // a level swipe to the left shows the next day, where the entry ends
        int w = list.getWidth();
        gesture(list, w - 10, 100, w / 2f, 100, 10, 100);
        list = ((DayLayout) switcher.getCurrentView()).getListView();
        assertEquals(april(10, 0), list.getStartTime());
        assertEquals(Arrays.asList("Night shift  ... -02:00"), rows(list));

        // two swipes to the right go back over the entry to an empty day (the app drops flings
        // within 250 ms of the last one, by the wall clock)
        Thread.sleep(300);
        gesture(list, 10, 100, w / 2f, 100, w - 10, 100);
        Thread.sleep(300);
        list = ((DayLayout) switcher.getCurrentView()).getListView();
        gesture(list, 10, 100, w / 2f, 100, w - 10, 100);
        list = ((DayLayout) switcher.getCurrentView()).getListView();
        assertEquals(april(8, 0), list.getStartTime());
        assertEquals(0, list.getCount());
    }

    // ---- agenda list ----

    private AppointmentListActivity agenda;

    private ListView showAgenda(Intent intent) {
        agenda = Robolectric.buildActivity(AppointmentListActivity.class, intent).setup().get();
        idle();
        return agenda.findViewById(R.id.dayEntriesListView);
    }

    /** The list position (loader rows counted) of the row with the given title. */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.entryTitle) != null && title.equals(text(row, R.id.entryTitle))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void agendaListsUpcomingEntriesUnderTheirDayAndOpensTheTappedOne() {
        addEvent("Standup", fromToday(3, 9), fromToday(3, 10), null, null);
        addEvent("Dentist", fromToday(1, 10), fromToday(1, 11), "Main St", null);
        addEvent("Conference", fromToday(60, 9), fromToday(60, 17), null, null);
        ListView list = showAgenda(new Intent(app, AppointmentListActivity.class));

        // the first load goes on past its three weeks until the screen is filled or the range ends
        assertEquals(Arrays.asList("Dentist 10:00-11:00", "Standup 09:00-10:00", "Conference 09:00-17:00"), rows(list));
        View dentist = list.getAdapter().getView(position(list, "Dentist"), null, list);
        assertEquals(View.VISIBLE, dentist.findViewById(R.id.date_layout).getVisibility());
        assertEquals(android.text.format.DateUtils.formatDateTime(app, fromToday(1, 0), android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY), text(dentist, R.id.dateText));

        int at = position(list, "Standup");
        list.performItemClick(null, at, at);
        assertNotNull(started(agenda, AppointmentViewActivity.class));
        assertEquals("Standup", AppointmentViewActivity.entry.getTitle());
        assertEquals(fromToday(3, 0), Settings.getInstance(app).getDateToShow());
    }

    @Test
    public void agendaKeepsToItsSearchRangeAndLooksBackWhenNothingIsAhead() {
        // the agenda reaches 12 months back and ahead of today
        addEvent("Too early", fromToday(-400, 9), fromToday(-400, 10), null, null);
        addEvent("Too late", fromToday(400, 9), fromToday(400, 10), null, null);
        ListView list = showAgenda(new Intent(app, AppointmentListActivity.class));
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, agenda.findViewById(android.R.id.empty).getVisibility());

        // with nothing ahead the first load turns round and shows the last entries before today
        addEvent("Last week", fromToday(-7, 9), fromToday(-7, 10), null, null);
        addEvent("Last spring", fromToday(-250, 9), fromToday(-250, 10), null, null);
        list = showAgenda(new Intent(app, AppointmentListActivity.class));
        assertEquals(Arrays.asList("Last spring 09:00-10:00", "Last week 09:00-10:00"), rows(list));
    }

    // ---- search ----

    /** The search item of the options menu the action bar built for the activity. */
    private static MenuItem searchItem(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return ((Menu) ReflectionHelpers.getField(panel, "menu")).findItem(R.id.menu_search);
    }

    private static android.widget.SearchView searchView(Activity activity) {
        return (android.widget.SearchView) searchItem(activity).getActionView();
    }

    @Test
    public void searchFromAViewListsEntriesMatchingTitleLocationOrDescription() {
        addEvent("Dentist", fromToday(1, 10), fromToday(1, 11), "Main St", null);
        addEvent("Lunch", fromToday(2, 12), fromToday(2, 13), null, null);
        addEvent("Standup", fromToday(3, 9), fromToday(3, 10), null, "Sync in the main room");
        showMonth(fromToday(0, 0));
        searchItem(month).expandActionView();
        searchView(month).setQuery("MAIN", true);
        Intent search = started(month, AppointmentListActivity.class);
        assertEquals("MAIN", search.getStringExtra("searchValue"));

        ListView list = showAgenda(search);
        assertEquals(Arrays.asList("Dentist 10:00-11:00", "Standup 09:00-10:00"), rows(list));

        // in the agenda a query filters the list in place; closing the search shows everything again
        searchView(agenda).setQuery("  lunch ", true);
        idle();
        assertNull(started(agenda, AppointmentListActivity.class));
        assertEquals(Arrays.asList("Lunch 12:00-13:00"), rows(list));
        searchItem(agenda).collapseActionView();
        idle();
        assertEquals(Arrays.asList("Dentist 10:00-11:00", "Lunch 12:00-13:00", "Standup 09:00-10:00"), rows(list));
    }

    // ---- year view and coloring mode ----

    private YearActivity year;

    /** The year view as main opens it, at the stored date to show; drawn once so its grid is measured. */
    private YearView showYear(long dateToShow) {
        Settings.getInstance(app).setDateToShow(dateToShow);
        year = Robolectric.buildActivity(YearActivity.class).setup().get();
        idle();
        return drawnYearView();
    }

    private Bitmap drawing;

    private YearView drawnYearView() {
        YearView view = (YearView) ((ViewSwitcher) year.findViewById(R.id.year_activity_viewswitcher)).getCurrentView();
        drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawing));
        return view;
    }

    /** Top left corner (inside the cell) of a day of the k-th month shown, as YearView lays out its months. */
    private static float[] cell(YearView view, int k, int day) {
        float hSpace = ReflectionHelpers.getField(view, "h_space");
        float vSpace = ReflectionHelpers.getField(view, "v_space");
        float border = ReflectionHelpers.getField(view, "border_top_bottom");
        float widthMonth = ReflectionHelpers.getField(view, "width_month");
        float heightMonth = ReflectionHelpers.getField(view, "height_month");
        float widthDay = ReflectionHelpers.getField(view, "width_day");
        float heightDay = ReflectionHelpers.getField(view, "height_day");
        float numberHeight = ReflectionHelpers.getField(view, "number_height");
        int columns = ReflectionHelpers.getField(view, "max_xx");
        float fontSpacing = ((Paint) ReflectionHelpers.getField(view, "paintNumber")).getFontSpacing();
        int startYear = ReflectionHelpers.getField(view, "start_year");
        int startMonth = ReflectionHelpers.getField(view, "start_month");

        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(startYear, startMonth, 1);
        c.add(Calendar.MONTH, k);
        int first = (c.get(Calendar.DAY_OF_WEEK) - Settings.getInstance(RuntimeEnvironment.getApplication()).getWeekStartDay() + 7) % 7;
        int col = (first + day - 1) % 7;
        int row = (first + day - 1) / 7;
        float left = (k % columns) * widthMonth + hSpace / 2 + col * widthDay;
        float top = (k / columns) * heightMonth + vSpace / 2 + border + heightDay * 2 + fontSpacing
                + (heightDay / 2 - numberHeight / 2) + (row - 1) * heightDay;
        return new float[] { left + 3, top + 3, widthDay, heightDay };
    }

    private int colour(YearView view, int k, int day) {
        float[] c = cell(view, k, day);
        return drawing.getPixel(Math.round(c[0]), Math.round(c[1]));
    }

    private void tap(YearView view, float x, float y) {
        gesture(view, x, y, x, y);
        SystemClock.sleep(400);
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void yearTapOnDayShowsItsEntriesAndTapOnMonthNameOpensTheMonth() {
        addEvent("Review", time(2024, Calendar.MAY, 9, 10, 0), time(2024, Calendar.MAY, 9, 12, 0), null, null);
        YearView view = showYear(april(20, 0));
        // the view starts with April; May is the second month shown
        float[] ninth = cell(view, 1, 9);
        tap(view, ninth[0] + ninth[2] / 2, ninth[1] + ninth[3] / 2);
        assertEquals(time(2024, Calendar.MAY, 9, 0, 0), view.getMarkedDayStartTime());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("Review 10:00-12:00"), rows((ListView) popup.getContentView().findViewById(R.id.dayDetailsListView)));
        // a new event starts on the marked day
        year.onMenuOptionSelected(R.id.menu_add_event);
        assertEquals(time(2024, Calendar.MAY, 9, 0, 0), started(year, NewEditEventActivity.class).getLongExtra("startTime", 0));

        // the name of the month above its first day opens the month view on that month
        float[] first = cell(view, 1, 1);
        tap(view, first[0], first[1] - 1.5f * first[3]);
        assertNotNull(started(year, MonthActivity.class));
        assertEquals(time(2024, Calendar.MAY, 1, 0, 0), Settings.getInstance(app).getDateToShow());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void yearColoursDaysByNumberOrLengthOfEntries() {
        // 9 April: three half hours; 10 April: 8 to 19 o'clock; 11 April: all day
        for (int hour = 9; hour < 12; hour++) {
            addEvent("Call", time(2024, Calendar.APRIL, 9, hour, 0), time(2024, Calendar.APRIL, 9, hour, 30), null, null);
        }
        addEvent("Workshop", april(10, 8), april(10, 19), null, null);
        addAllDay("Holiday", 2024, Calendar.APRIL, 11, 1);
        int least = 0xFFFFF181;
        int most = 0xFFFF7979;

        for (int mode = 0; mode < 2; mode++) {
            // the coloring screen opened from the year view's menu, left with back: 3 shades, all-day entries busiest
            YearView view = showYear(april(1, 0));
            year.onMenuOptionSelected(R.id.menu_coloring_mode);
            Intent coloring = started(year, YearColoringModeActivity.class);
            YearColoringModeActivity screen = Robolectric.buildActivity(YearColoringModeActivity.class, coloring).setup().get();
            ((Spinner) screen.findViewById(R.id.coloring_mode_spinner)).setSelection(mode);
            ((Spinner) screen.findViewById(R.id.number_color_shades_spinner)).setSelection(2);
            ((Spinner) screen.findViewById(R.id.all_day_events_treatment)).setSelection(1);
            TestHost.back(screen);
            assertTrue(screen.isFinishing());

            showYear(april(1, 0));
            view = drawnYearView();
            if (mode == 0) {
                // by number: one entry is the lightest shade, three the darkest
                assertEquals(most, colour(view, 0, 9));
                assertEquals(least, colour(view, 0, 10));
                assertEquals(least, colour(view, 0, 11));
            } else {
                // by length within the core hours 8 to 22: 90 minutes round down to the lightest shade,
                // 11 hours up to the darkest; an all-day entry is the darkest
                assertEquals(least, colour(view, 0, 9));
                assertEquals(most, colour(view, 0, 10));
                assertEquals(most, colour(view, 0, 11));
            }
        }
    }
}
