/*
 * Refreshes every widget of all five provider classes whenever it receives a broadcast, without
 * checking the intent's action.
 */
package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class GoogleCalendarChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseWidgetProvider.updateAllWidgets(context);
    }
}
