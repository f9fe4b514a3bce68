/*
 * Reads and writes widget settings in the app's default SharedPreferences, storing each one under
 * its base key with the widget id appended. Getters given INVALID_APPWIDGET_ID read the bare base
 * key instead. Setters given it write nothing and return false. The three key arrays list the
 * font-size settings for the agenda, day and month widgets.
 */
package pelronor.bizcal.appwidget.holo;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pelronor.bizcal.appwidget.holo.agenda.WidgetPreferenceColorThemesAgenda;
import pelronor.bizcal.appwidget.holo.day.WidgetPreferenceColorThemesDay;
import pelronor.bizcal.appwidget.holo.month.WidgetPreferenceColorThemesMonth;

/**
 * WidgetPreferenceUtils is for getting and setting the preferences of the widgets.
 *
 */
public abstract class WidgetPreferenceUtils
        implements WidgetPreferenceColorThemesAgenda, WidgetPreferenceColorThemesDay, WidgetPreferenceColorThemesMonth {
    /**
     * These are base keys, not per-widget keys, so pass each one through getWidgetPreferenceKey or
     * a getter together with the widget id. The agenda and day lists share the time-and-location
     * and title keys.
     */
    public static final String[] HOLO_WIDGET_KEYS_FONTSIZES_AGENDA = {
            "holo_widget_fontsizes_day",
            "holo_widget_fontsizes_timeandlocation",
            "holo_widget_fontsizes_title",
    };

    public static final String[] HOLO_WIDGET_KEYS_FONTSIZES_DAY = {
            "holo_widget_fontsizes_timeandlocation",
            "holo_widget_fontsizes_title",
    };

    public static final String[] HOLO_WIDGET_KEYS_FONTSIZES_MONTH = {
            "holo_widget_fontsizes_eventtitle",
            "holo_widget_fontsizes_dayofmonth",
    };

    /**
     * Appends the id in decimal, so key holo_widget_list_layout with id 7 gives
     * holo_widget_list_layout7.
     */
    public static String getWidgetPreferenceKey(String key, int widgetId) {
        StringBuilder builder = new StringBuilder(key).append(widgetId);
        return builder.toString();
    }

    public static boolean getBooleanPreferenceValue(Context context, String key, int widgetId, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the chosen key holds a value of another type, SharedPreferences throws
        // ClassCastException instead of returning the default.
        return prefs.getBoolean((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) ? getWidgetPreferenceKey(key, widgetId) : key,
                defaultValue);
    }

    public static boolean setBooleanPreferenceValue(Context context, String key, int widgetId, boolean value) {
        boolean result = false;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefsEditor.putBoolean(getWidgetPreferenceKey(key, widgetId), value);
            // commit writes synchronously and returns whether the write reached storage, and that
            // flag becomes the result.
            result = prefsEditor.commit();
        }
        return result;
    }

    public static boolean setIntegerPreferenceValue(Context context, String key, int widgetId, int value) {
        boolean result = false;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefsEditor.putInt(getWidgetPreferenceKey(key, widgetId), value);
            result = prefsEditor.commit();
        }
        return result;
    }

    public static String getListPreferenceValue(Context context, String key, int widgetId, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Used for list preferences, which keep their choice as a string, such as the "0" or "1"
        // layout value that WidgetPreviewUpdater reads.
        return prefs.getString((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) ? getWidgetPreferenceKey(key, widgetId) : key, defaultValue);
    }

    public static boolean setListPreferenceValue(Context context, String key, int widgetId, String value) {
        boolean result = false;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            prefsEditor.putString(getWidgetPreferenceKey(key, widgetId), value);
            result = prefsEditor.commit();
        }
        return result;
    }

    public static int getColorPickerPreferenceValue(Context context, String key, int widgetId, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) ? getWidgetPreferenceKey(key, widgetId) : key, defaultValue);
    }

    /**
     * Get SeekBarPreference value for a widget. The stored value is offset by 50.
     *
     * @param context the context
     * @param key the key
     * @param widgetId the widget id
     * @param defaultValue the default value
     * @return the stored value plus 50
     */
    public static int getSeekBarPreferenceValue(Context context, String key, int widgetId, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is offset as well. A missing key with default 0 yields 50, and a stored 25
        // yields 75.
        return 50 + prefs.getInt((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) ? getWidgetPreferenceKey(key, widgetId) : key, defaultValue);
    }
}
