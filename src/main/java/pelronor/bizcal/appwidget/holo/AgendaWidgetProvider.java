package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AgendaWidgetProvider extends BaseWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before super.onReceive, so the base class can turn the custom update action into an
        // update for this class and onUpdate draws the agenda widget.
        mClassname = AgendaWidgetProvider.class;
        super.onReceive(context, intent);
    }
}
