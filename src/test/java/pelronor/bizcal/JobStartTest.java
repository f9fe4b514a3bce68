package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import pelronor.bizcal.remoteconfig.RemoteConfigDataDownloadService;
import pelronor.bizcal.remoteconfig.SettingsUtil;
import pelronor.bizcal.useractivation.UserActivation;
import server.RemoteConfigServer;

/** The launcher activity main: the start view it opens, the work it schedules and the remote-config download it starts. */
@RunWith(RobolectricTestRunner.class)
public class JobStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private RemoteConfigServer server;

    @Before
    public void setUp() {
        app = TestHost.start();
        // a selected calendar, so the app needs no calendar configuration
        TestHost.addSelectedCalendar("Work");
        Settings.getInstance(app).setFirstStart(false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        TestHost.tearDown();
    }

    /** Launches main as the launcher does and returns the intent of the activity it started. */
    private Intent launch() {
        main activity = Robolectric.buildActivity(main.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheStoredStartView() {
        // the start view as the settings screen stores it; a value it does not know opens nothing
        Class<?>[] views = { MonthActivity.class, WeekActivity.class, DayActivity.class, AppointmentListActivity.class, YearActivity.class, null };
        for (int view = 0; view < views.length; view++) {
            app.getSharedPreferences("Preferences", 0).edit().putInt("start_view", view).commit();
            TestHost.newSettings();
            Intent started = launch();
            assertEquals(views[view] == null ? null : views[view].getName(), started == null ? null : started.getComponent().getClassName());
        }

        // on the way it scheduled the calendar-change job (the hourly widget job is for EMUI devices only)
        // and told the ongoing notification
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(42) != null && jobs.getPendingJob(48) == null);
        boolean notified = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            notified |= "pelronor.bizcal.custom.intent.action.UPDATE_ONGOING_NOTIFICATION".equals(sent.getAction());
        }
        assertTrue(notified);
    }

    /** Serves the given JSON as the remote config, launches main and runs the download it starts. */
    private void download(String json) throws Exception {
        File file = new File(folder.getRoot(), "full-repo/remoteconfig_bc1.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = new RemoteConfigServer(folder.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remote_config_base_url", server.getBaseUrl()).commit();

        launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteConfigDataDownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RemoteConfigDataDownloadService.class, started).create().get().onHandleIntent(started);
    }

    /** The sale part of the remote config: from yesterday to tomorrow (UTC), or to the given month. */
    private static String sale(Integer endMonth) {
        Calendar start = UserActivation.getCalendarUTCInstance();
        start.add(Calendar.DAY_OF_YEAR, -1);
        Calendar end = UserActivation.getCalendarUTCInstance();
        end.add(Calendar.DAY_OF_YEAR, 1);
        return "\"bc1_sale\": {\"start_year\": " + start.get(Calendar.YEAR) + ", \"start_month\": " + (start.get(Calendar.MONTH) + 1)
                + ", \"start_day\": " + start.get(Calendar.DAY_OF_MONTH) + ", \"end_year\": " + end.get(Calendar.YEAR)
                + ", \"end_month\": " + (endMonth == null ? end.get(Calendar.MONTH) + 1 : endMonth) + ", \"end_day\": " + end.get(Calendar.DAY_OF_MONTH)
                + ", \"price_in_percent\": 40, \"days_shown\": 3}";
    }

    @Test
    public void downloadStoresSaleAndAdvertisingOncePerDay() throws Exception {
        download("{" + sale(null) + ", \"playstore_google_advertising\": "
                + "{\"show_in_year_view\": 30, \"show_in_agenda_view\": 70, \"bc_pro_ads_in_percent\": 25}}");

        main activity = Robolectric.buildActivity(main.class).get();
        assertTrue(UserActivation.isSaleActive(activity));
        assertEquals(3, SettingsUtil.getSaleDataDaysShown(app));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(40, prefs.getInt("sale_data_price_in_percent", -1));
        assertEquals(30, prefs.getInt("advertising_data_show_ads_in_year_view", -1));
        assertEquals(70, prefs.getInt("advertising_data_show_ads_in_agenda_view", -1));
        assertEquals(0, prefs.getInt("advertising_data_show_ads_in_month_view", -1));
        assertEquals(25, prefs.getInt("bc_pro_ads", -1));

        // a second start on the same day downloads nothing
        launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void invalidSaleDateStoresNoSale() throws Exception {
        // month 13 does not exist; the advertising part is still taken
        download("{" + sale(13) + ", \"playstore_google_advertising\": {\"show_in_year_view\": 30}}");

        assertFalse(UserActivation.isSaleActive(Robolectric.buildActivity(main.class).get()));
        assertEquals(0, SettingsUtil.getSaleDataDaysShown(app));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("sale_data_price_in_percent", -1));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("advertising_data_show_ads_in_year_view", -1));
    }
}
