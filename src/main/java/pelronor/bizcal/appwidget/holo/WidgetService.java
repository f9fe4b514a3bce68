/*
 * Hands each list widget its RemoteViewsFactory, based on extras in the binding intent. Code 23
 * gives a DayWidgetFactory for the given date, and code 42 gives an AgendaWidgetFactory. Both
 * factories get the requested single- or double-line layout.
 */
package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import pelronor.bizcal.appwidget.holo.agenda.AgendaWidgetFactory;
import pelronor.bizcal.appwidget.holo.day.DayWidgetFactory;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        RemoteViewsFactory remoteViewsFactory = null;
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        int viewsFactoryService = intent.getIntExtra("which.factory.to.start.from.the.service", -99);
        boolean useSingleLineLayout = intent.getBooleanExtra("use.single.layout.or.double.layout.for.listitems", false);
        long dateInMillis = intent.getLongExtra("current.calendar.time.in.milliseconds", 0);
        // A missing id defaults to 0, which equals INVALID_APPWIDGET_ID. Such an id, like any
        // unknown factory code, yields null.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (viewsFactoryService == 23) {
                remoteViewsFactory = new DayWidgetFactory(this, appWidgetId, useSingleLineLayout, dateInMillis);
            } else if (viewsFactoryService == 42) {
                remoteViewsFactory = new AgendaWidgetFactory(this, appWidgetId, useSingleLineLayout, true);
            }
        }
        return remoteViewsFactory;
    }
}
