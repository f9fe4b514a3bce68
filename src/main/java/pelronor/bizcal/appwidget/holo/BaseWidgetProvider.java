/*
 * Shared base for the holo widget providers. Subclasses set mClassname, and onReceive uses it to
 * turn the app's custom WIDGET_UPDATE broadcast into a standard update intent that carries every
 * id of that provider. onUpdate uses the same field to pick the agenda, day or month builder for
 * each id, and does nothing while it is null. The static helpers let other code refresh one widget
 * or all widgets by sending explicit ACTION_APPWIDGET_UPDATE broadcasts. Those broadcasts come
 * back through onReceive and the framework's dispatch to onUpdate.
 */
package pelronor.bizcal.appwidget.holo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.WidgetProvider1x1;
import pelronor.bizcal.WidgetProvider4x4;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * A subclass must set this before calling super.onReceive, as MonthWidgetProvider does,
     * because both onReceive and onUpdate read it.
     */
    public Class mClassname;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction()
                .equals("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE")) {
            // The custom action carries no widget ids, so it is swapped for an update intent that
            // lists all ids of this provider. AppWidgetProvider then hands those ids to onUpdate,
            // and only does so when the array is non-empty.
            intent = getIntent(context, mClassname);
        }
        super.onReceive(context, intent);
    }

    /**
     * Refresh the full widget and its list.
     */
    public static void updateWidget(Context context, int appWidgetId, Class<?> cl) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Tells the list's RemoteViewsFactory to reload its data; the broadcast below then
        // rebuilds the rest of the layout for this one id only.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.holo_widget_list);
        if (cl != null) {
            Intent intent = new Intent(context, cl);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = new int[] { appWidgetId };
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (mClassname != null) {
            // Starts at a random value from 0 to 9999, and each later widget in the loop starts at
            // the current code plus the value the previous update returned. For example, a start
            // of 1234 and a returned 5 give the next widget 1239.
            int requestCode = (int) (Math.random() * 10000);
            boolean processTasks = Settings.getInstance(context).getTasksSupportEnabled();

            for (int i = 0; i < appWidgetIds.length; i++) {
                // Classes are compared by identity, so a subclass of these providers matches none
                // of the branches and its widgets are left untouched.
                if (mClassname == AgendaWidgetProvider.class) {
                    BaseWidgetProviderMethods.RemoteViewsData remoteViewsData =
                            BaseWidgetProviderMethods.updateAgendaWidgetProvider(appWidgetManager, context, appWidgetIds[i], requestCode,
                                    processTasks, true);
                    requestCode += remoteViewsData.getRequestCode();
                } else if (mClassname == DayWidgetProvider.class) {
                    BaseWidgetProviderMethods.RemoteViewsData remoteViewsData =
                            BaseWidgetProviderMethods.updateDayWidgetProvider(appWidgetManager, context, appWidgetIds[i], requestCode, true);
                    requestCode += remoteViewsData.getRequestCode();
                } else if (mClassname == MonthWidgetProvider.class) {
                    BaseWidgetProviderMethods.RemoteViewsData remoteViewsData =
                            BaseWidgetProviderMethods.updateMonthWidgetProvider(appWidgetManager, context, appWidgetIds[i], requestCode, -666,
                                    processTasks, true, false);
                    requestCode += remoteViewsData.getRequestCode();
                }
            }
        }
    }

    /**
     * Broadcasts an update to all five provider classes, including the 1x1 and 4x4 providers from
     * pelronor.bizcal.
     */
    public static void updateAllWidgets(Context context) {
        updateAllWidgets(context, AgendaWidgetProvider.class);
        updateAllWidgets(context, DayWidgetProvider.class);
        updateAllWidgets(context, MonthWidgetProvider.class);
        updateAllWidgets(context, WidgetProvider1x1.class);
        updateAllWidgets(context, WidgetProvider4x4.class);
    }

    /**
     * Send updates to this widget.
     */
    public static void updateAllWidgets(Context context, Class<?> cl) {
        // The intent is addressed to the provider's own component, so only that provider receives
        // it.
        Intent intent = getIntent(context, cl);
        context.sendBroadcast(intent);
    }

    private static Intent getIntent(Context context, Class<?> cl) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, cl);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        Intent intent = new Intent(context, cl);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }
}
