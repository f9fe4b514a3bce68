/*
 * Drives the free version's user activation flows under Robolectric. Each test builds real
 * activities, clicks their views, and then reads back what they started, which alert dialogs they
 * showed and what they wrote to the "Preferences" shared preferences. setUp starts TestHost and
 * backdates the install time to 90 days, so each test begins as a long-installed user unless it
 * moves that time itself. The started helper drains an activity's queue of started intents, and
 * laterStart builds a month view with the first-start flag cleared. Most tests alternate between
 * calling checkUpdate on that month view and draining its queue.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pelronor.bizcal.remoteconfig.SettingsUtil;
import pelronor.bizcal.useractivation.AdvertOrProActivity;
import pelronor.bizcal.useractivation.ContentStoreDialogActivity;
import pelronor.bizcal.useractivation.RateUsDialogActivity;
import pelronor.bizcal.useractivation.UserActivation;

/** The free version (no pro package installed): pro offer and ads consent, rating, sale, upgrade, content store; help, about and first start. */
@RunWith(RobolectricTestRunner.class)
public class JobUserActivationTest {

    /**
     * Milliseconds in a day, held as a long so that days * DAY is done in long arithmetic. For
     * example, 90 days is 7,776,000,000 ms, which is more than an int can hold.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;
    /**
     * This is the preferences file the app code reads and writes: tests seed flags such as
     * continue_with_ads here and assert on the values the app leaves in it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Set as a system property before TestHost.start, so it is already in place for every
        // activity the test builds afterwards.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        context = TestHost.start();
        // Mode 0 is Context.MODE_PRIVATE. The name must be the one the app uses, or the flags the
        // tests seed would not be seen by the code under test.
        prefs = context.getSharedPreferences("Preferences", 0);
        // With 90 days installed the rating offer is shown, while 10 days is too new for it;
        // laterStartsOfferRatingThenSaleThenUpgrade uses both ages.
        installedDaysAgo(90);
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /**
     * Overwrites firstInstallTime in Robolectric's package info for this app. This is the value
     * the offers react to, as the 10-day and 90-day cases show. For example, days = 10 sets it to
     * now minus 864,000,000 ms.
     */
    private void installedDaysAgo(int days) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * DAY;
    }

    /** The classes of the activities the given one started, in order. */
    private static List<String> started(Activity activity) {
        // Each getNextStartedActivity call removes the intent it returns, so a second call to
        // started on the same activity sees only the intents started in between.
        List<String> names = new ArrayList<String>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            // Explicit intents are recorded by their class name. Implicit ones, such as store page
            // views, have no component and are recorded by their data URI instead.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        }
        return names;
    }

    private MonthActivity laterStart() {
        // Clears the first-start flag before building. MonthActivity then takes the returning-user
        // path (offers and consent) instead of opening help. setup() runs create, start and
        // resume.
        Settings.getInstance(context).setFirstStart(false);
        return Robolectric.buildActivity(MonthActivity.class).setup().get();
    }

    /** The month view asks for the pro version or ads consent until the user agrees; "go pro" opens the store page. */
    @Test
    public void monthViewAsksForConsentUntilAgreed() {
        // A returning user with no consent stored, so the month view's own start already queues
        // the offer.
        MonthActivity month = laterStart();
        assertTrue(started(month).contains(AdvertOrProActivity.class.getName()));
        // This is the premise of the whole test: no pro package is present in the test package
        // manager.
        assertFalse(Settings.fullVersionInstalled(month));

        // Robolectric only records the queued intent and does not launch it, so the offer activity
        // is built separately here.
        AdvertOrProActivity offer = Robolectric.buildActivity(AdvertOrProActivity.class).setup().get();
        offer.findViewById(R.id.advert_or_pro_dialog_fab_go_pro).performClick();
        Intent store = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id=mikado.bizcalpro"));
        // Going pro leaves the offer open, so the user is still in front of it if they come back
        // without buying.
        assertFalse(offer.isFinishing());
        offer.findViewById(R.id.advert_or_pro_dialog_fab_i_aggree).performClick();
        // Agreeing both finishes the dialog and stores continue_with_ads, and later checks look at
        // that flag.
        assertTrue(offer.isFinishing());
        assertTrue(prefs.getBoolean("continue_with_ads", false));

        // started already drained the earlier intents, so anything found now comes from this
        // second check, and the offer is no longer among them.
        Settings.getInstance(context).checkUpdate(month);
        assertFalse(started(month).contains(AdvertOrProActivity.class.getName()));
    }

    /** With consent given, a new install gets no offer; later each start offers one thing: rating once, the sale while it runs, the upgrade every 30 days. */
    @Test
    public void laterStartsOfferRatingThenSaleThenUpgrade() {
        // Consent is stored up front, so the consent offer cannot take the place of the offers
        // this test follows.
        prefs.edit().putBoolean("continue_with_ads", true).commit();
        installedDaysAgo(10);
        MonthActivity month = laterStart();
        // At 10 days installed there is neither the rating activity nor any alert dialog.
        assertFalse(started(month).contains(RateUsDialogActivity.class.getName()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Back to 90 days, with a sale window running from yesterday to tomorrow so that today
        // falls inside it. After this, each checkUpdate call below yields exactly one offer.
        installedDaysAgo(90);
        // Julian day numbers turn the window into plain ints: if today is d, the start is d - 1
        // and the end is d + 1.
        int today = UserActivation.getJulianDay(Calendar.getInstance());
        SettingsUtil.setSaleDataJulianDayStart(context, today - 1);
        SettingsUtil.setSaleDataJulianDayEnd(context, today + 1);
        SettingsUtil.setSaleDataDaysShown(context, 3);
        Settings settings = Settings.getInstance(context);
        settings.checkUpdate(month);
        assertTrue(started(month).contains(RateUsDialogActivity.class.getName()));
        // The first check starts only the rating activity; the sale alert is not shown on the same
        // start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RateUsDialogActivity rate = Robolectric.buildActivity(RateUsDialogActivity.class).setup().get();
        // The positive button opens this app's store page and finishes the rating dialog. The next
        // check shows that rating is not offered again after this.
        rate.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=pelronor.bizcal", shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(rate.isFinishing());

        settings.checkUpdate(month);
        assertFalse(started(month).contains(RateUsDialogActivity.class.getName()));
        // On the second check the sale alert, titled with the sale headline, takes rating's place.
        AlertDialog sale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.sale_headline), shadowOf(sale).getTitle());
        sale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the test checks what it started.
        TestHost.idle();
        // The sale leads to the pro version's store page and not to this app's page.
        assertEquals("market://details?id=mikado.bizcalpro", shadowOf(month).getNextStartedActivity().getDataString());

        settings.checkUpdate(month);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.upgrade_headline), shadowOf(upgrade).getTitle());
        // The upgrade alert comes on the third check. Dismissing it with the negative button still
        // records today as the day it was shown.
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertEquals(today, prefs.getInt("lastDayUpgradeDialogShown", 0));

        // The fourth check is on the same day: the latest dialog is still the same upgrade object
        // and nothing was started, so no new offer appears until the upgrade interval has passed.
        settings.checkUpdate(month);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == upgrade);
        assertTrue(started(month).isEmpty());
    }

    /** On an update the start runs the migrations, shows what is new, stores the new version and asks for consent. */
    @Test
    public void updateShowsWhatsNewAndStoresVersion() {
        // A returning user whose stored version code, 30, is lower than the running build's, which
        // makes this start count as an update.
        prefs.edit().putBoolean("firstStart", false).putInt("last_version_code", 30).commit();
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.whatsnew), shadowOf(whatsNew).getTitle());
        // The start overwrites the stored code with the build's own, so the next start is no
        // longer an update.
        assertEquals(148411, prefs.getInt("last_version_code", 0));
        assertTrue(prefs.getBoolean("has_been_updated", false));
        // Consent is still asked for, because continue_with_ads was never set.
        assertTrue(started(month).contains(AdvertOrProActivity.class.getName()));
        // The 5x5 widget component left disabled is the visible effect checked for the migrations.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WidgetProvider5x5.class)));
    }

    /** The calendar list's store row offers the content store app, or opens it once installed. */
    @Test
    public void contentStoreOfferedThenOpened() {
        CalendarSelectionActivity calendars = Robolectric.buildActivity(CalendarSelectionActivity.class).setup().get();
        ListView list = calendars.findViewById(R.id.calendar_tasklists_listview);
        // The content store row is the adapter's last item, at count - 1. Its view is built
        // through getView and clicked directly.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.content_store_layout).performClick();
        Intent offer = shadowOf(calendars).getNextStartedActivity();
        assertEquals(ContentStoreDialogActivity.class.getName(), offer.getComponent().getClassName());
        // Built from the recorded intent, so the dialog receives whatever extras the list put in
        // it.
        ContentStoreDialogActivity dialog = Robolectric.buildActivity(ContentStoreDialogActivity.class, offer).setup().get();
        // While the store app is absent, the download button opens its store page and finishes the
        // dialog.
        dialog.findViewById(R.id.button_download).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.welmerel.calendarstore", shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());

        // Registers a MAIN/LAUNCHER activity for the store package in the shadow package manager,
        // so the package manager can now resolve an activity for that package.
        ComponentName store = new ComponentName("com.welmerel.calendarstore", "com.welmerel.calendarstore.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, launcher);
        // Once the package can be resolved, the same action starts an activity in the store app's
        // package instead of a store page.
        MenuActions.openContentStore(calendars);
        assertEquals("com.welmerel.calendarstore", shadowOf(calendars).getNextStartedActivity().getComponent().getPackageName());
    }

    /** On first start the month view shows help; "let's go" ends the first start, opens the calendar list, then asks for consent. */
    @Test
    public void firstStartHelpLeadsToCalendarsAndConsent() {
        // No firstStart flag is stored, and the month view treats this as a first start.
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        // Help is started for a result rather than as a plain start; the consent offer only comes
        // after that result is delivered below.
        ShadowActivity.IntentForResult help = shadowOf(month).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(42, help.requestCode);
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help.intent).setup().get();
        // The cancel button is the one that ends the first start. It clears firstStart, opens the
        // calendar list with firstTime set to true, and finishes help.
        helpScreen.findViewById(R.id.cancel_button).performClick();
        assertTrue(helpScreen.isFinishing());
        assertFalse(prefs.getBoolean("firstStart", true));
        Intent calendars = shadowOf(helpScreen).getNextStartedActivity();
        assertEquals(CalendarSelectionActivity.class.getName(), calendars.getComponent().getClassName());
        assertTrue(calendars.getBooleanExtra("firstTime", false));

        // Delivering the canceled result back to the month view is what makes it go on and queue
        // the consent offer.
        shadowOf(month).receiveResult(help.intent, Activity.RESULT_CANCELED, null);
        assertTrue(started(month).contains(AdvertOrProActivity.class.getName()));
    }

    /** "About" in the settings opens the help screen with the declared version, which later just closes; a screen's help menu shows its text; the policy opens in a browser. */
    @Test
    public void aboutHelpTextsAndPrivacyPolicy() {
        // With firstStart cleared, the help screen opened below acts as an about page;
        // line-by-line, the check that nothing is started on close follows from this.
        prefs.edit().putBoolean("firstStart", false).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.about_button).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), about.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, about).setup().get();
        // The footer is the version label followed by a space and the declared version name.
        assertEquals(context.getString(R.string.version) + " 1.0", ((TextView) help.findViewById(R.id.help_footer)).getText().toString());
        help.findViewById(R.id.cancel_button).performClick();
        assertTrue(help.isFinishing());
        // Unlike the first-start case, closing this screen opens nothing.
        assertNull(shadowOf(help).getNextStartedActivity());
        // The 2x2 widget component is left in its default state by this flow.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WidgetProvider2x2.class)));

        // The help menu item opens an alert titled with the screen's name. Its WebView is loaded
        // with the screen's help text through loadDataWithBaseURL.
        settings.onMenuOptionSelected(R.id.menu_help);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.menu_settings), shadowOf(dialog).getTitle());
        WebView text = dialog.findViewById(R.id.webview);
        assertEquals(context.getString(R.string.help_settings_activity), shadowOf(text).getLastLoadDataWithBaseURL().data);
        // The neutral button only dismisses the alert; the settings screen is not finished.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.idle();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isFinishing());

        // The policy is an ACTION_VIEW intent on a web page, so it opens in whichever browser
        // handles it; only the file name at the end of the URI is checked.
        settings.findViewById(R.id.show_privacy_policy_button).performClick();
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().endsWith("PrivacyPolicyBusinessCalendar.html"));
    }
}
