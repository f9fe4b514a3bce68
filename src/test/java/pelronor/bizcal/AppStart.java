/*
 * Runs the app's cold start inside Robolectric and records the first screen a user would reach.
 * start() sets up providers, permissions and calendar data before the launch, because the launcher
 * activity reads them while it is set up. follow() then walks the chain of activities that start
 * one another, keeping a stack of their controllers and tapping through the first-start screens.
 * It returns the activity left on top once that activity starts no other. printText lists that
 * activity's visible text, and its decor view is drawn into a bitmap that is written out as a PNG.
 */
package pelronor.bizcal;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;
import host.provider.ContactsProviderStandIn;
import host.provider.TasksProviderStandIn;
import pelronor.bizcal.useractivation.AdvertOrProActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: does what the device does and no more. It
 * registers the system providers' stand-ins, creates the app's declared providers, puts the
 * events given on the command line (-Devents="Title@yyyy-MM-dd HH:mm;...", one hour each) into a
 * synced account's calendar, grants the permissions, starts the launcher activity pelronor.bizcal.main, follows the activities it
 * starts (answering the first-start screens as a user does), prints the visible screen's text and
 * saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The authorities are registered before main is built, so every query the first screens
        // make already finds a provider.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        Robolectric.setupContentProvider(TasksProviderStandIn.class, "com.welmerel.biztasks.taskprovider");
        TestHost.createDeclaredProviders(app);
        // Granting these up front means the app finds the permissions already allowed, as for a
        // user who allowed them earlier.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // With no events property the empty string splits into one empty entry, which addEvents
        // skips for lacking '@'; the Work calendar is still created.
        addEvents(app, System.getProperty("events", ""));

        // The action and category match a launcher tap, and the explicit class lets Robolectric
        // build main directly.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, main.class);
        Activity shown = follow(Robolectric.buildActivity(main.class, launch));

        View screen = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        printText(screen);
        // The bitmap takes the decor view's laid-out size; a full-screen window on the configured
        // 360dp by 640dp xhdpi screen is 720 by 1280 pixels at xhdpi's scale of 2.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Keeps the activity stack as the device does: shows each activity the app starts on top of
     * the one below (paused and stopped meanwhile), hands a finished activity's result back to it
     * and resumes it. On the first-start screens it taps what a user taps to get to the calendar.
     */
    private static Activity follow(ActivityController<? extends Activity> first) throws Exception {
        // The top of the stack is the activity currently shown; the launcher activity is set up
        // and made visible first, as the bottom entry.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(first.setup().visible());
        // Only these three screens are answered, each with the id of the view a user taps there;
        // any other started activity is left as it shows itself.
        Map<Class<?>, Integer> firstStartTaps = new HashMap<>();
        firstStartTaps.put(HelpActivity.class, R.id.cancel_button);
        firstStartTaps.put(CalendarSelectionActivity.class, R.id.finish_setup_button);
        firstStartTaps.put(AdvertOrProActivity.class, R.id.advert_or_pro_dialog_fab_i_aggree);
        ShadowActivity.IntentForResult next;
        // Only the top activity's recorded starts are read, and reading one consumes it, so each
        // start is followed once and the loop ends when the top starts nothing more.
        while ((next = shadowOf(stack.peek().get()).getNextStartedActivityForResult()) != null) {
            // The started intent must name its component, because the class is loaded from that
            // name.
            Class<? extends Activity> target = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            // An activity that already finished while starting the next is destroyed further down,
            // so it skips pause and stop here.
            if (!stack.peek().get().isFinishing()) {
                stack.peek().pause().stop();
            }
            // The child is built from the very intent its parent started, so its extras arrive
            // unchanged.
            ActivityController<? extends Activity> child = Robolectric.buildActivity(target, next.intent).setup().visible();
            stack.push(child);
            Integer tap = firstStartTaps.get(target);
            if (tap != null) {
                child.get().findViewById(tap).performClick();
                // Idling runs the work the click posted, such as finish(), before the isFinishing
                // check below.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The bottom entry is never popped, so peek() always has an activity. Finished
            // activities are popped one after another until an unfinished one is uncovered.
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().destroy().get();
                // A result goes back only for startActivityForResult (a plain start records a
                // negative request code), only from the child just started, and only to a parent
                // that is not finishing itself.
                if (next.requestCode >= 0 && done == child.get() && !stack.peek().get().isFinishing()) {
                    shadowOf(stack.peek().get()).receiveResult(next.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (!stack.peek().get().isFinishing()) {
                    // The uncovered activity runs restart, start and resume, as on a device when
                    // the activity above it closes.
                    stack.peek().restart().start().resume().visible();
                }
            }
        }
        // The final idle runs the work posted by the last resume, so the returned screen shows its
        // loaded content.
        shadowOf(Looper.getMainLooper()).idle();
        return stack.peek().get();
    }

    /** One synced account's calendar, as a sync adapter writes it, with an event per "title@time". */
    private static void addEvents(Application app, String events) throws Exception {
        Account account = new Account("me@example.com", "com.google");
        // The calendar contract lets only sync adapters create calendars, so the URI names the
        // caller as one and gives the account name and type.
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build();
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        cal.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.name);
        cal.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        cal.put(CalendarContract.Calendars.VISIBLE, 1);
        cal.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        cal.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The inserted row's URI ends with its new id, which every event below references.
        long calendarId = Long.parseLong(app.getContentResolver().insert(calendars, cal).getLastPathSegment());

        // Parsing uses the default time zone, the same zone stored as the calendar's and each
        // event's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String event : events.split(";")) {
            // lastIndexOf lets a title contain '@': "Tea @ home@<day> 09:30" gives the title "Tea
            // @ home".
            int at = event.lastIndexOf('@');
            if (at < 0) {
                continue;
            }
            // A malformed time throws ParseException and ends the run. The end is 3,600,000 ms,
            // that is one hour, after the start.
            long start = format.parse(event.substring(at + 1).trim()).getTime();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.substring(0, at).trim());
            values.put(CalendarContract.Events.DTSTART, start);
            values.put(CalendarContract.Events.DTEND, start + 3600000L);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        }
    }

    private static void printText(View view) {
        // A hidden or gone view ends the walk of its whole subtree, because its children cannot be
        // seen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as Button and EditText are printed too; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
