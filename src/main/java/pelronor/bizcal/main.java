package pelronor.bizcal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import java.util.Calendar;

import pelronor.bizcal.alerts.BizCalJobService;
import pelronor.bizcal.alerts.OngoingNotificationService;
import pelronor.bizcal.remoteconfig.RemoteConfigDataDownloadService;

/**
 * This class sets the start view based on the settings, or opens a map for the location passed in the intent
 */
public class main extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This activity never shows itself: it sets up state, starts the chosen target and
        // finishes.
        setVisible(false);
        // associate object
        settings = Settings.getInstance(this.getApplicationContext());
        // set the date to today for the start, to make sure this is set correctly on widget /wallpaper call
        settings.setDateToShow(Calendar.getInstance().getTimeInMillis());
        // mark this as last activity
        settings.setLastActivity("main");

        // On API 26 and newer this work is scheduled as jobs. Older versions update the ongoing
        // notification directly here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BizCalJobService.scheduleJob(this);
            HuaweiUpdateService.scheduleHuaweiUpdateJob(this);
        } else {
            Intent intent = new Intent();
            OngoingNotificationService.updateOngoingNotification(this, intent);
        }

        if (getIntent() != null && getIntent().getBooleanExtra("start.the.google.maps.intent", false)) {
            initMapIntent();
        } else {
            init();
        }

        RemoteConfigDataDownloadService.enqueueWork(this);

        // last item! This updates BizCal's ongoing or upcoming event in status bar
        Intent intent = new Intent();
        intent.setAction("pelronor.bizcal.custom.intent.action.UPDATE_ONGOING_NOTIFICATION");
        sendBroadcast(intent);
    }

    private void initMapIntent() {
        String location = getIntent().getStringExtra("alternativeLauncherExtra");
        // The extra is appended as the query of a geo URI centred at 0,0. This activity then
        // finishes without starting any calendar view.
        Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
        startActivity(i);
        finish();
    }

    private void init() {
        //also check events when his app starts
        if (!settings.needCalendarConfig()) {
            boolean searchMillis = true;
            CalendarEntries.checkSyncEvents(this,true, searchMillis, false);
        }

        if (getIntent()!=null && getIntent().getBooleanExtra("pelronor.bizcal.start_from_alternative_widget",false)) {
            // we have received intent from the alternative launcher
            String message = getIntent().getStringExtra("alternativeLauncherExtra");
            // The message is one view type digit, one separator character, then the payload from
            // index 2 on. For example "2,123456" gives view type 2 and time 123456.
            int viewType = Integer.parseInt(message.substring(0,1));
            Intent startIntent = null;
            if (viewType==5) {
                // view type 5 carries a filter, optionally followed by a comma and a time
                String date = message.substring(2);
                if (date.contains(",")) {
                    int commaPos = date.indexOf(",");
                    long timeToShow = Long.parseLong(date.substring(commaPos+1));
                    String filterToShow = date.substring(0,commaPos);
                    // A filter shorter than 10 characters is passed as a date filter.
                    boolean filterIsDate = filterToShow.length()<10;
                    startIntent = WidgetProvider.UpdateService.getViewIntent(timeToShow, this, 5,true, filterToShow,filterIsDate);
                } else {
                    long timeToShow = System.currentTimeMillis();
                    String filterToShow = date;
                    boolean filterIsDate = filterToShow.length()<10;
                    startIntent = WidgetProvider.UpdateService.getViewIntent(timeToShow, this, 5,true, filterToShow,filterIsDate);
                }
            } else {
                long timeToShow = Long.parseLong(message.substring(2));
                startIntent = WidgetProvider.UpdateService.getViewIntent(timeToShow, this, viewType, true, null, true);
            }
            startActivity(startIntent);
        } else {
            // start the app based on default start view setting
            int startView = settings.getStartView();
            // Only values 0 to 4 start a view. Any other value starts nothing and the app just
            // finishes.
            switch (startView) {
                case 0:
                    this.startActivity(new Intent(this, MonthActivity.class));
                    break;
                case 1:
                    this.startActivity(new Intent(this, WeekActivity.class));
                    break;
                case 2:
                    this.startActivity(new Intent(this, DayActivity.class));
                    break;
                case 3:
                    this.startActivity(new Intent(this, AppointmentListActivity.class));
                    break;
                case 4:
                    this.startActivity(new Intent(this, YearActivity.class));
                    break;
            }
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-marked on pause so the last activity stays "main" while this trampoline is in the
        // foreground.
        settings.setLastActivity("main");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private Settings settings;

}
