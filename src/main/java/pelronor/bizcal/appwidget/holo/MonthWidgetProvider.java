/*
 * Adds month navigation to the shared widget base. The previous and next actions shift the shown
 * month by one from the time sent in EXTRA_MONTH. The reset action and any size or options change
 * redraw the widget with -666 as the date. Each redraw goes straight to the month builder for a
 * single widget id, outside the base onUpdate loop.
 */
package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

import pelronor.bizcal.Settings;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MonthWidgetProvider extends BaseWidgetProvider {
    /**
     * Holds the currently shown time in milliseconds. When the extra is absent the current time is
     * used, so previous and next then move one month from now.
     */
    public static final String EXTRA_MONTH = "pelronor.bizcal.appwidget.holo.month.extra.month";

    public static final String ACTION_MONTH_WIDGET = "pelronor.bizcal.appwidget.holo.month.action";

    public static final String ACTION_PREVIOUS_MONTH =
            ACTION_MONTH_WIDGET + ".PREVIOUS_MONTH";

    public static final String ACTION_NEXT_MONTH =
            ACTION_MONTH_WIDGET + ".NEXT_MONTH";

    public static final String ACTION_RESET_MONTH =
            ACTION_MONTH_WIDGET + ".RESET_MONTH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set before super.onReceive, so that the base class can build its update intent
        // and choose the month builder.
        mClassname = MonthWidgetProvider.class;
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Intents without a widget id, such as the base's update broadcasts, skip navigation, and
        // any other action that carries an id is ignored.
        if (action != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Calendar cal;
            if (action.equals(ACTION_PREVIOUS_MONTH)) {
                cal = Calendar.getInstance();
                long dateInMillis = intent.getLongExtra(EXTRA_MONTH, cal.getTimeInMillis());
                cal.setTimeInMillis(dateInMillis);
                // Calendar.add rolls over the year and clamps the day, so the 31st moved back into
                // a 30-day month becomes the 30th.
                cal.add(Calendar.MONTH, -1);
                redrawMonthWidget(context, appWidgetId, cal.getTimeInMillis());
            } else if (action.equals(ACTION_NEXT_MONTH)) {
                cal = Calendar.getInstance();
                long dateInMillis = intent.getLongExtra(EXTRA_MONTH, cal.getTimeInMillis());
                cal.setTimeInMillis(dateInMillis);
                cal.add(Calendar.MONTH, 1);
                redrawMonthWidget(context, appWidgetId, cal.getTimeInMillis());
            } else if (action.equals(ACTION_RESET_MONTH)) {
                redrawMonthWidget(context, appWidgetId, -666);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        redrawMonthWidget(context, appWidgetId, -666);
    }

    /**
     * Every navigation redraw uses request code 0, unlike onUpdate, which starts from a random
     * code.
     */
    private void redrawMonthWidget(Context context, int appWidgetId, long dateInMillis) {
        BaseWidgetProviderMethods.updateMonthWidgetProvider(
                AppWidgetManager.getInstance(context),
                context,
                appWidgetId,
                0,
                dateInMillis,
                Settings.getInstance(context).getTasksSupportEnabled(),
                true,
                false);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
