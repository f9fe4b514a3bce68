/*
 * Builds and pushes the RemoteViews for three home-screen widget styles (an agenda list, a day
 * list and a month grid) from per-widget preferences read through WidgetPreferenceUtils. Each
 * static builder colours the header parts and shows or hides them, attaches click PendingIntents
 * only when updateViews is true, calls AppWidgetManager.updateAppWidget and returns a
 * RemoteViewsData. The caller passes in a starting request code. Every PendingIntent created takes
 * the current code and then increments it, and the next free code comes back in the result, so
 * successive calls keep their codes distinct. The two list widgets hand their rows to
 * WidgetService through a remote adapter. The month widget lays out its own grid, either painting
 * event bars into one shared bitmap or nesting text rows in each day cell.
 */
package pelronor.bizcal.appwidget.holo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.DummyActivity;
import pelronor.bizcal.Entry;
import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.WidgetProvider;
import pelronor.bizcal.appwidget.holo.agenda.AgendaWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.day.DayWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.month.MonthWidgetConfigureActivity;
import pelronor.bizcal.main;
import pelronor.bizcal.preference.ColorPickerPreference;
import pelronor.bizcal.util.Util;

/**
 * Holds only static builders, so nothing is shared between calls, and every call re-reads all
 * per-widget settings.
 */
public abstract class BaseWidgetProviderMethods  {

    /**
     * Result of a builder: the views that were pushed, the first request code not yet used by a
     * PendingIntent, and whether list rows use the single-line layout.
     */
    public static class RemoteViewsData {
        private RemoteViews views;
        private int requestCode;
        /**
         * Set only through the constructor; the month builder always passes false here.
         */
        private boolean useSingleLineLayout;

        public RemoteViewsData(RemoteViews v, int r, boolean u) {
            setViews(v);
            setRequestCode(r);
            this.useSingleLineLayout = u;
        }

        public void setViews(RemoteViews v) {
            this.views = v;
        }
        public RemoteViews getViews() {
            return this.views;
        }
        public void setRequestCode(int r) {
            this.requestCode = r;
        }
        public int getRequestCode() {
            return this.requestCode;
        }
    }

    /**
     * Builds the agenda list widget. pro gates the add-task button. With updateViews false no
     * click intents or list adapter are attached, so only colours, texts and visibilities are
     * refreshed and the request code comes back unchanged.
     */
    public static RemoteViewsData updateAgendaWidgetProvider(AppWidgetManager mgr, Context context, int appWidgetId, int requestCode, boolean pro, boolean updateViews) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_holo_agenda_list);
        // Preferences are keyed per widget id; until the user picks colours these defaults give a
        // half-transparent black background and white header text and buttons.
        int backgroundColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background", appWidgetId, 0x80000000);
        int headerTextColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_text_date", appWidgetId, Color.WHITE);
        int backgroundColorButtons = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_buttons", appWidgetId, Color.WHITE);
        String listLayout = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_list_layout", appWidgetId, "1");
        // The stored value "0" selects single-line list rows; any other value, including the
        // default "1", gives two-line rows.
        boolean useSingleLineLayout = listLayout.equals("0");
        views.setInt(R.id.widget_agenda_header, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.holo_widget_list, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_agenda_empty, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_agenda_empty, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_agenda_weekday, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_agenda_day, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_agenda_month, "setTextColor", headerTextColor);
        // Only a non-white button colour needs tinted bitmaps. With white, the plain drawable
        // resources are set directly and no bitmap is rendered.
        if(backgroundColorButtons != Color.WHITE) {
            Resources resources = context.getResources();
            // Icons are rendered square at the header dimension, truncated to whole pixels.
            int size = (int) resources.getDimension(R.dimen.holo_widget_agenda_header);
            Bitmap flatIcon = ColorPickerPreference.flattenExtensionIcon(resources.getDrawable(R.drawable.action_config_gear_dark), backgroundColorButtons, size, size);
            views.setImageViewBitmap(R.id.widget_agenda_configure, flatIcon);
            flatIcon = ColorPickerPreference.flattenExtensionIcon(resources.getDrawable(R.drawable.action_config_addtask_dark), backgroundColorButtons, size, size);
            views.setImageViewBitmap(R.id.widget_agenda_add_task, flatIcon);
            flatIcon = ColorPickerPreference.flattenExtensionIcon(resources.getDrawable(R.drawable.action_addevent_white), backgroundColorButtons, size, size);
            views.setImageViewBitmap(R.id.widget_agenda_add_event, flatIcon);
        } else {
            views.setImageViewResource(R.id.widget_agenda_configure, R.drawable.action_config_gear_dark);
            views.setImageViewResource(R.id.widget_agenda_add_task, R.drawable.action_config_addtask_dark);
            views.setImageViewResource(R.id.widget_agenda_add_event, R.drawable.action_addevent_white);
        }

        // The header shows today's date, taken from the start of today, with weekday and month
        // names in the default locale.
        long now = CalendarUtils.getStartOfToday();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        Locale locale = Locale.getDefault();
        String weekday = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        String day = String.valueOf(cal.get(Calendar.DATE));
        // Pads the day of month to two digits, so 7 becomes "07".
        if (day.length() == 1) {
            day = '0' + day;
        }
        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        views.setTextViewText(R.id.widget_agenda_weekday, weekday);
        views.setTextViewText(R.id.widget_agenda_day, day);
        views.setTextViewText(R.id.widget_agenda_month, month);

        boolean showButtonAddTask = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_task", appWidgetId, false);
        // The add-task button needs both pro and its own preference, which defaults to off.
        // Otherwise it is GONE and takes no header space.
        if(pro) {
            if (showButtonAddTask) {
                if (updateViews) {
                    Intent intent = new Intent(context, DummyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Each PendingIntent gets its own request code. Two getActivity calls with the
                    // same code and an equal intent return the same PendingIntent, and
                    // FLAG_UPDATE_CURRENT would then replace the first one's extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.widget_agenda_add_task, pendingIntent);
                    requestCode++;
                }
                views.setViewVisibility(R.id.widget_agenda_add_task, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_agenda_add_task, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.widget_agenda_add_task, View.GONE);
        }
        // When switched off, the date block is made INVISIBLE rather than GONE, so its space stays
        // reserved; the buttons below use GONE instead.
        boolean enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                // The stored value must parse as an integer. It is passed unchanged as the target
                // view to WidgetProvider.UpdateService.getViewIntent, opened at the start of
                // today.
                String dateStartsSetting = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_agenda_widget_date_starts", appWidgetId, "4");
                int targetView = Integer.parseInt(dateStartsSetting);
                Intent intent = WidgetProvider.UpdateService.getViewIntent(CalendarUtils.getStartOfToday(), context, targetView, true, null, true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_agenda_day_date, pendingIntent);
                requestCode++;
            }
            views.setViewVisibility(R.id.widget_agenda_day_date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_agenda_day_date, View.INVISIBLE);
        }
        enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_event", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                // Opens the event editor with an extra that marks the launch as coming from a
                // widget.
                Intent intent = new Intent(context, NewEditEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("pelronor.bizcal.start_from_widget", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_agenda_add_event, pendingIntent);
                requestCode++;
            }
            views.setViewVisibility(R.id.widget_agenda_add_event, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_agenda_add_event, View.GONE);
        }

        enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_config", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                // Carries the widget id so the configure screen works on this widget's
                // preferences. Unlike the other intents it is created without FLAG_UPDATE_CURRENT,
                // so if a matching PendingIntent already exists its extras stay as they were.
                Intent intent = new Intent(context, AgendaWidgetConfigureActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_agenda_configure, pendingIntent);
                requestCode++;
            }
            views.setViewVisibility(R.id.widget_agenda_configure, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_agenda_configure, View.GONE);
        }

        // The whole header is hidden only when all four parts are switched off. The preferences
        // are read again with the same defaults as above, so the result agrees with the individual
        // checks.
        if( !(WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_task", appWidgetId, false) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_event", appWidgetId, true) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_config", appWidgetId, true)) ) {
            views.setViewVisibility(R.id.widget_agenda_header, View.GONE);
        } else {
            views.setViewVisibility(R.id.widget_agenda_header, View.VISIBLE);
        }

        // The item click template and the remote adapter are attached only on a full update.
        if (updateViews) {
            Intent clickIntent = new Intent(context, main.class);
            clickIntent.setPackage(context.getPackageName());
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.putExtra("pelronor.bizcal.start_from_alternative_widget", true);
            // The template must be FLAG_MUTABLE because each list row supplies a fill-in intent
            // that the system merges into it when the row is tapped, and an immutable
            // PendingIntent does not take fill-ins.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.holo_widget_list, clickPendingIntentTemplate);
            requestCode++;

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Tells WidgetService which factory to create; the day widget passes 23 under the same
            // key.
            intent.putExtra("which.factory.to.start.from.the.service", 42);
            intent.putExtra("use.single.layout.or.double.layout.for.listitems", useSingleLineLayout);

            // Encoding the intent, extras included, into its data URI makes the intents of
            // different widgets unequal under Intent.filterEquals, which ignores extras. The
            // remote adapter service matches intents that way when it reuses factories.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            if(Util.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("nonce", new Random().nextInt());
            }

            views.setRemoteAdapter(R.id.holo_widget_list, intent);
            // Asks the factory behind the list to reload its data, so a full update also picks up
            // changed entries.
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.holo_widget_list);
        }
        // Set on every call, so the empty text appears whenever the adapter reports no rows.
        views.setEmptyView(R.id.holo_widget_list, R.id.widget_agenda_empty);
        mgr.updateAppWidget(appWidgetId, views);
        return new RemoteViewsData(views, requestCode, useSingleLineLayout);
    }

    /**
     * Builds the day list widget. It uses the same colouring, date header and list adapter as the
     * agenda widget but has no action buttons. Tapping the date opens either this widget's
     * configure screen or a calendar view.
     */
    public static RemoteViewsData updateDayWidgetProvider(AppWidgetManager mgr, Context context, int appWidgetId, int requestCode, boolean updateViews) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_holo_day_list);

        int backgroundColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background", appWidgetId, 0x80000000);
        int headerTextColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_text_date", appWidgetId, Color.WHITE);
        String listLayout = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_list_layout", appWidgetId, "1");
        boolean useSingleLineLayout = listLayout.equals("0");
        // The configure frame holds the date header. It is coloured like the list and hidden as a
        // whole when the date is switched off.
        views.setInt(R.id.widget_day_configure_frame, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.holo_widget_list, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_day_empty, "setBackgroundColor", backgroundColor);

        views.setInt(R.id.widget_day_empty, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_day_month, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_day_day, "setTextColor", headerTextColor);
        views.setInt(R.id.widget_day_weekday, "setTextColor", headerTextColor);

        long now = CalendarUtils.getStartOfToday();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        Locale locale = Locale.getDefault();
        String weekday = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        String day = String.valueOf(cal.get(Calendar.DATE));
        if (day.length() == 1) {
            day = '0' + day;
        }
        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        views.setTextViewText(R.id.widget_day_weekday, weekday);
        views.setTextViewText(R.id.widget_day_day, day);
        views.setTextViewText(R.id.widget_day_month, month);

        // Reuses the agenda's show-date key but reads its own date-starts key, whose default is
        // "7".
        boolean enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                Intent intent;
                String dateStartsSetting = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_day_widget_date_starts", appWidgetId, "7");
                int targetView = Integer.parseInt(dateStartsSetting);
                // The value 7 opens this widget's configure screen. Any other integer goes to
                // getViewIntent as the target view, as in the agenda widget.
                if (targetView == 7) {
                    intent = new Intent(context, DayWidgetConfigureActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                } else {
                    intent = WidgetProvider.UpdateService.getViewIntent(CalendarUtils.getStartOfToday(), context, targetView, true, null, true);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_day_date, pendingIntent);
                requestCode++;
            }
            views.setViewVisibility(R.id.widget_day_configure_frame, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_day_configure_frame, View.GONE);
        }

        if (updateViews) {
            Intent clickIntent = new Intent(context, main.class);
            clickIntent.setPackage(context.getPackageName());
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.putExtra("pelronor.bizcal.start_from_alternative_widget", true);
            PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.holo_widget_list, clickPendingIntentTemplate);
            requestCode++;

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("which.factory.to.start.from.the.service", 23);

            intent.putExtra("use.single.layout.or.double.layout.for.listitems", useSingleLineLayout);
            // cal was set from getStartOfToday, so this extra tells the factory which day to list.
            intent.putExtra("current.calendar.time.in.milliseconds", cal.getTimeInMillis());
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            if(Util.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("nonce", new Random().nextInt());
            }

            views.setRemoteAdapter(R.id.holo_widget_list, intent);
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.holo_widget_list);
        }
        views.setEmptyView(R.id.holo_widget_list, R.id.widget_day_empty);

        mgr.updateAppWidget(appWidgetId, views);
        return new RemoteViewsData(views, requestCode, useSingleLineLayout);
    }

    /**
     * Builds the month grid widget. currentMonth is a time inside the month to show, with -666
     * meaning the current month. adjustForTablet switches to a fixed three-row grid instead of the
     * size-based mini view. The grid is an optional header row of weekday names plus numRows week
     * rows of day-cell RemoteViews. With list layout 0 the event bars are painted into one bitmap
     * behind the grid; with layout 1 the titles are nested as text rows in each cell.
     */
    public static RemoteViewsData updateMonthWidgetProvider(AppWidgetManager mgr, Context context, int appWidgetId, int requestCode, long currentMonth, boolean pro, boolean updateViews, boolean adjustForTablet) {
        Resources res = context.getResources();

        // Without an options bundle the sizes stay 0, the full month label is used and the grid
        // keeps six rows.
        int minWidth = 0;
        int minHeight = 0;
        boolean miniView = false;
        boolean useShortMonthName = false;
        int numRows = 6;

        Bundle options = mgr.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // Narrow widgets, with a min width at or below the resource limit in dp, get an
            // abbreviated month and a two-digit year.
            useShortMonthName = (minWidth <= res.getInteger(R.integer.max_width_short_month_label_dp));
            if (!adjustForTablet) {
                // Short widgets become a mini view of one or two weeks starting with the current
                // week. Tablets skip this check and get three rows further down.
                miniView = (minHeight <= res.getInteger(R.integer.max_height_mini_view_dp));
                if (miniView) {
                    // Heights at or below the one-row limit show only the current week; heights
                    // between that limit and the mini-view limit show two weeks.
                    if ( (minHeight <= res.getInteger(R.integer.max_height_mini_view_1_row_dp)) ) {
                        numRows = 1;
                    } else {
                        numRows = 2;
                    }
                }
            }
        }

        String listLayout = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_list_layout", appWidgetId, "1");
        // 0 selects painted bars and 1 selects text titles in each cell; the stored string must
        // parse as an integer.
        int listLayoutInt = Integer.parseInt(listLayout);

        // This flag lives in a plain SharedPreferences file named after the widget id, not behind
        // WidgetPreferenceUtils. true means the app's own calendar selection is used.
        SharedPreferences prefs = context.getSharedPreferences("Widget" + appWidgetId, Context.MODE_PRIVATE);
        boolean useAppCalendars = prefs.getBoolean("use_app_calendars", true);

        // The month defaults differ from the list widgets: a mostly opaque white background with
        // black text and buttons.
        int backgroundColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background", appWidgetId, 0xddffffff);
        int todayWidgetBackgroundColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_today", appWidgetId, Color.WHITE);

        int backgroundColorButtons = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_buttons", appWidgetId, Color.BLACK);
        int dateColor = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_text_date", appWidgetId, Color.BLACK);

        int dayOfMonthColorInt = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_text_dayofmonth", appWidgetId, 0xff000000);
        // The weekday header text defaults to black at about one third opacity (alpha 0x55).
        int weekdayColorInt = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_text_weekdays", appWidgetId, 0x55000000);

        boolean bgColorsAsDefault = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_backgrouncolors_as_default_BOOL", appWidgetId, true);
        boolean bgDimNonSameMonth = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_background_dim_prev_next_BOOL", appWidgetId, true);
        int bgColorMonday = 0, bgColorTuesday = 0, bgColorWednesday = 0, bgColorThursday = 0, bgColorFriday = 0, bgColorSaturday = 0, bgColorSunday = 0;
        // The per-weekday background colours are read only when the shared background is switched
        // off. Otherwise they stay 0, and the cell styling below never uses them.
        if(!bgColorsAsDefault) {
            bgColorMonday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_monday", appWidgetId, 0xddffffff);
            bgColorTuesday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_tuesday", appWidgetId, 0xddffffff);
            bgColorWednesday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_wednesday", appWidgetId, 0xddffffff);
            bgColorThursday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_thursday", appWidgetId, 0xddffffff);
            bgColorFriday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_friday", appWidgetId, 0xddffffff);
            bgColorSaturday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_saturday", appWidgetId, 0xddffffff);
            bgColorSunday = WidgetPreferenceUtils.getColorPickerPreferenceValue(context, "holo_widget_widget_color_background_sunday", appWidgetId, 0xddffffff);
        }

        int bgColorMondayAlpha = 0, bgColorTuesdayAlpha = 0, bgColorWednesdayAlpha = 0, bgColorThursdayAlpha = 0, bgColorFridayAlpha = 0, bgColorSaturdayAlpha = 0, bgColorSundayAlpha = 0;
        int dayOfMonthColorAlpha = dayOfMonthColorInt;
        int backgroundColorAlpha = backgroundColor;
        // Builds dimmed variants for days outside the shown month, with
        // ColorPickerPreference.reduceAlphaOfColor applying the factor 0.7. With dimming off they
        // equal the undimmed colours, or stay 0 for the weekday ones. That is consistent because
        // the text and background choices below take the undimmed colour whenever dimming is off.
        if(bgDimNonSameMonth) {
            if(!bgColorsAsDefault) {
                bgColorMondayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorMonday, (float) 0.7);
                bgColorTuesdayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorTuesday, (float) 0.7);
                bgColorWednesdayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorWednesday, (float) 0.7);
                bgColorThursdayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorThursday, (float) 0.7);
                bgColorFridayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorFriday, (float) 0.7);
                bgColorSaturdayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorSaturday, (float) 0.7);
                bgColorSundayAlpha = ColorPickerPreference.reduceAlphaOfColor(bgColorSunday, (float) 0.7);
            }
            dayOfMonthColorAlpha = ColorPickerPreference.reduceAlphaOfColor(dayOfMonthColorInt, (float) 0.7);
            backgroundColorAlpha = ColorPickerPreference.reduceAlphaOfColor(backgroundColor, (float) 0.7);
        }

        Settings settings = Settings.getInstance(context);
        // A Calendar day constant, from Sunday = 1 to Saturday = 7. It sets both the header order
        // and the grid start.
        int weekStart = settings.getWeekStartDay();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month);

        rv.setInt(R.id.month_bar, "setBackgroundColor", backgroundColor);
        rv.setInt(R.id.widget_month_label_month, "setTextColor", dateColor);
        rv.setInt(R.id.widget_month_label_year, "setTextColor", dateColor);

        float scale = res.getDisplayMetrics().density;
        // The int cast applies before the doubling, so a 13.5 px dimension gives 26 px icons.
        int iconSize = (int) res.getDimension(R.dimen.holo_widget_cell_textsize_small) * 2;
        int iconSizeHeader = (int) res.getDimension(R.dimen.holo_widget_agenda_header);
        // Font sizes start as the dimension in px divided by density, which gives dp values; the
        // setTextSize calls below take a float in sp.
        float fontSizeDefaultEventTitle = res.getDimension(R.dimen.holo_widget_cell_textsize_small) / scale;
        float fontSizeDefaultDayOfMonth = res.getDimension(R.dimen.holo_widget_cell_textsize_small) / scale;
        float fontSizeDefaultWeekNumber = res.getDimension(R.dimen.holo_widget_cell_textsize_extrasmall) / scale;

        boolean fontsizeslikeapp = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_fontsizes_likeapp", appWidgetId, false);
        // Scales the sizes by a percentage taken either from the app's own month font settings or
        // from this widget's seek bars. The seek bar default of 50 halves the base size, so a 12
        // dp base becomes 6. Week numbers follow the day-of-month percentage.
        if(fontsizeslikeapp) {
            fontSizeDefaultEventTitle *= settings.getFontMonthText() / 100f;
            fontSizeDefaultDayOfMonth *= settings.getFontMonthNumbers() / 100f;
            fontSizeDefaultWeekNumber *= settings.getFontMonthNumbers() / 100f;
        } else {
            int fontsizesEventtitle = WidgetPreferenceUtils.getSeekBarPreferenceValue(context, "holo_widget_fontsizes_eventtitle", appWidgetId, 50);
            int fontsizesDayofmonth = WidgetPreferenceUtils.getSeekBarPreferenceValue(context, "holo_widget_fontsizes_dayofmonth", appWidgetId, 50);
            fontSizeDefaultEventTitle *= fontsizesEventtitle / 100f;
            fontSizeDefaultDayOfMonth *= fontsizesDayofmonth / 100f;
            fontSizeDefaultWeekNumber *= fontsizesDayofmonth / 100f;
        }

        // The number of all-day strip rows reserved at the top of each painted cell. A value of 2
        // also selects the two-bar cell layout; any other value selects the four-bar layout.
        int lines = settings.getMonthViewAllDayLines();

        // The hour range that the painted time bar of each cell covers, taken from the app
        // settings.
        int dayMinHour  = settings.getDayStartsAt();
        int dayMaxHour  = settings.getDayEndsAt();

        boolean enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                // Reuses the agenda's date-starts key and its default "4".
                String dateStartsSetting = WidgetPreferenceUtils.getListPreferenceValue(context, "holo_widget_agenda_widget_date_starts", appWidgetId, "4");
                int targetView = Integer.parseInt(dateStartsSetting);
                // A one-row grid drops the month bar and attaches no label click. The block after
                // the buttons sets the bar's final visibility either way.
                if(numRows <= 1) {
                    rv.setViewVisibility(R.id.month_bar, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.month_bar, View.VISIBLE);
                    Intent intent;
                    PendingIntent pendingIntent;
                    // The value 7 sends RESET_MONTH for this widget id as a broadcast to
                    // MonthWidgetProvider instead of starting an activity, which is why
                    // getBroadcast is used.
                    if(targetView == 7) {
                        intent = new Intent(context, MonthWidgetProvider.class);
                        intent.setAction("pelronor.bizcal.appwidget.holo.month.action.RESET_MONTH");
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        intent = WidgetProvider.UpdateService.getViewIntent(CalendarUtils.getStartOfToday(), context, targetView, true, null, true);
                        pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    rv.setOnClickPendingIntent(R.id.widget_month_label, pendingIntent);
                    requestCode++;
                }
            }
            rv.setViewVisibility(R.id.widget_month_label, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.widget_month_label, View.INVISIBLE);
        }

        enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_event", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                Intent intent = new Intent(context, NewEditEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("pelronor.bizcal.start_from_widget", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.widget_month_add_event, pendingIntent);
                requestCode++;
            }
            rv.setViewVisibility(R.id.widget_month_add_event, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.widget_month_add_event, View.GONE);
        }

        // Same gating as in the agenda widget: the task button needs pro and its own preference,
        // which defaults to off.
        enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_task", appWidgetId, false);
        if(pro) {
            if (enabled) {
                if (updateViews) {
                    Intent intent = new Intent(context, DummyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    rv.setOnClickPendingIntent(R.id.widget_month_add_task, pendingIntent);
                    requestCode++;
                }
                rv.setViewVisibility(R.id.widget_month_add_task, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.widget_month_add_task, View.GONE);
            }
        } else {
            rv.setViewVisibility(R.id.widget_month_add_task, View.GONE);
        }

        enabled = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_config", appWidgetId, true);
        if (enabled) {
            if (updateViews) {
                Intent intent = new Intent(context, MonthWidgetConfigureActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.widget_month_configure, pendingIntent);
                requestCode++;
            }
            rv.setViewVisibility(R.id.widget_month_configure, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.widget_month_configure, View.GONE);
        }

        // Decides the month bar's final visibility: hidden when all four header parts are off,
        // otherwise shown only for grids of more than one row. It overrides what the label block
        // set above.
        if( !(WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_task", appWidgetId, false) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_event", appWidgetId, true) ||
                WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_config", appWidgetId, true)) ) {
            rv.setViewVisibility(R.id.month_bar, View.GONE);
        } else {
            rv.setViewVisibility(R.id.month_bar, numRows > 1 ? View.VISIBLE : View.GONE);
        }

        // Unlike in the agenda widget, the header icons here are always tinted, with black as the
        // default button colour.
        Bitmap flatIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.action_config_gear_dark), backgroundColorButtons, iconSizeHeader, iconSizeHeader);
        rv.setImageViewBitmap(R.id.widget_month_configure, flatIcon);
        flatIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.action_config_addtask_dark), backgroundColorButtons, iconSizeHeader, iconSizeHeader);
        rv.setImageViewBitmap(R.id.widget_month_add_task, flatIcon);
        flatIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.action_addevent_white), backgroundColorButtons, iconSizeHeader, iconSizeHeader);
        rv.setImageViewBitmap(R.id.widget_month_add_event, flatIcon);

        // tempTime starts at the current moment. Today's day of year, year and month are captured
        // before it is moved.
        Calendar tempTime = Calendar.getInstance();
        tempTime.setFirstDayOfWeek(weekStart);
        int todayJulianDay = tempTime.get(Calendar.DAY_OF_YEAR);
        int todayYear = tempTime.get(Calendar.YEAR);
        int todayMonth = tempTime.get(Calendar.MONTH);
        long firstDay = tempTime.getTimeInMillis();
        // -666 means no month was chosen, and the mini view always stays on the current week
        // whatever currentMonth holds. firstDay keeps a time in the shown month and is later sent
        // with the previous and next month broadcasts.
        if(!miniView && currentMonth != -666) {
            tempTime.setTimeInMillis(currentMonth);
            todayMonth = tempTime.get(Calendar.MONTH);
            firstDay = tempTime.getTimeInMillis();
        }

        // Labels are taken now, while tempTime still lies in the shown month. A narrow widget gets
        // the abbreviated month name followed by a two-digit year.
        rv.setTextViewText(R.id.widget_month_label_month, DateFormat.format(useShortMonthName ? "MMM " : "MMMM ", tempTime));
        rv.setTextViewText(R.id.widget_month_label_year, DateFormat.format(useShortMonthName ? "yy" : "yyyy", tempTime));

        int daysOffset = 0;
        // Full view: moves back from the 1st of the month to the nearest earlier week start. When
        // the 1st already falls on the week start the offset becomes -7, so the grid always begins
        // 1 to 7 days before the 1st. Example with weekStart Monday (2): a 1st on Wednesday (4)
        // gives -2, a 1st on Sunday (1) gives 1 - 7 = -6, and a 1st on Monday gives -7.
        if(!miniView) {
            tempTime.set(Calendar.DAY_OF_MONTH, 1);
            int firstDayOfWeek = tempTime.get(Calendar.DAY_OF_WEEK);
            daysOffset = (weekStart - firstDayOfWeek);
            if (firstDayOfWeek <= weekStart)
                daysOffset -= 7;
            tempTime.add(Calendar.DATE, daysOffset);
        } else {
            // Mini view: moves back from today to the most recent week start, or stays on today if
            // today is the week start. Example with weekStart Monday (2): Wednesday (4) gives -2
            // and Sunday (1) gives 1 - 7 = -6.
            int firstDayOfWeek = tempTime.get(Calendar.DAY_OF_WEEK);
            daysOffset = (weekStart - firstDayOfWeek);
            if(daysOffset > 0) {
                daysOffset = daysOffset - 7;
            }
            tempTime.add(Calendar.DATE, daysOffset);
        }

        // On tablets only three weeks are shown; skip ahead three weeks once today lies beyond them
        if(adjustForTablet) {
            long daysToToday = CalendarUtils.getDailyDifferenceBetween(tempTime, Calendar.getInstance());
            daysOffset += 21;
            if (daysToToday >= 21) {
                tempTime.add(Calendar.DATE, 21);
            }
            // The grid gets three rows whatever the widget size. miniView is still false on
            // tablets because it is computed only when adjustForTablet is false.
            numRows = 3;
        }

        // Clears any children that the layout gives the calendar container, so it holds only the
        // rows added below.
        rv.removeAllViews(R.id.calendar);

        RemoteViews wkView;
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_row_header);
        row.setInt(R.id.widget_month_row_container, "setBackgroundColor", backgroundColor);

        boolean showSaturdays = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_month_widget_show_saturday", appWidgetId, true);
        boolean showSundays = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_month_widget_show_sunday", appWidgetId, true);

        // Visible columns per week are 7 less one for each hidden weekend day, so 5 when both are
        // hidden. totalCells counts the visible cells of the whole grid.
        int days = 7;
        if(!showSaturdays) {
            days--;
        }
        if(!showSundays) {
            days--;
        }
        int totalCells = days * numRows;

        boolean enableWeekDaysRow = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_month_widget_show_weekdaybar", appWidgetId, true);
        if(enableWeekDaysRow) {
            // getShortWeekdays is indexed by the Calendar day constants 1 to 7, and index 0 is
            // unused.
            String[] days_of_week = DateFormatSymbols.getInstance().getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                // Maps the column to a Calendar day constant, turning the 0 that % gives for 7
                // back into Saturday (7). With weekStart Monday (2), columns 0 to 5 give 2 to 7
                // and column 6 gives (6 + 2) % 7 = 1, Sunday.
                int tempWeekday = (i + weekStart) % 7;
                if (tempWeekday == 0)
                    tempWeekday = 7;

                if(tempWeekday == Calendar.SATURDAY && !showSaturdays) {
                    continue;
                }
                if(tempWeekday == Calendar.SUNDAY && !showSundays) {
                    continue;
                }
                wkView = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_header);
                wkView.setInt(R.id.widget_holo_month_cell_header_txt, "setBackgroundColor", Color.TRANSPARENT);
                // Names are shown upper-cased with every period stripped.
                wkView.setTextViewText(R.id.widget_holo_month_cell_header_txt, days_of_week[tempWeekday].toUpperCase().replace(".", ""));
                wkView.setInt(R.id.widget_holo_month_cell_header_txt, "setTextColor", weekdayColorInt);
                row.addView(R.id.widget_month_row_container, wkView);
            }
            // The header row is added only when enabled; otherwise the week rows come first in the
            // calendar container.
            rv.addView(R.id.calendar, row);
        }

        // Truncates the grid start to midnight so cell dates, day-hour bounds and the entry range
        // all line up with day boundaries.
        tempTime.set(Calendar.HOUR_OF_DAY, 0);
        tempTime.set(Calendar.MINUTE, 0);
        tempTime.set(Calendar.SECOND, 0);
        tempTime.set(Calendar.MILLISECOND, 0);

        // Entries are loaded for 42 days from the grid start, six weeks whatever numRows is, and
        // tempTime is then moved back to the start.
        long generateEntriesFrom = tempTime.getTimeInMillis();
        tempTime.add(Calendar.DAY_OF_YEAR, 42);
        long generateEntriesTo = tempTime.getTimeInMillis();
        tempTime.add(Calendar.DAY_OF_YEAR, -42);


        ArrayList<Integer> calendarIds = new ArrayList<Integer>();
        ArrayList<Integer> calendarTaskLists = new ArrayList<Integer>();

        // When the app's calendars are used, both id lists stay empty; otherwise this widget's own
        // calendar and task list selections are loaded.
        if (!useAppCalendars) {
            calendarIds = WidgetProvider.loadWidgetCalendar(context, appWidgetId, 0);
            calendarTaskLists = WidgetProvider.loadWidgetTaskLists(context, appWidgetId, 0);
        }
        CalendarEntries entryMap = new CalendarEntries(generateEntriesFrom, generateEntriesTo, 2, 0, context, useAppCalendars, calendarIds, calendarTaskLists);


        Bitmap bm = null;
        Bitmap taskBitmap = null;;
        Canvas canvas = null;
        Bitmap pointer = null;
        boolean showStarttime = false;

        // Layout 0 paints every bar into one bitmap that covers the whole grid, so the bitmap size
        // has to be worked out from the widget options.
        if(listLayoutInt == 0) {
            int defaultWidth, defaultHeight;
            if (!settings.isHighResolutionTablet()) {
                // Fallback sizes in px, used when the options give a zero size. 320 × 400 dp at
                // density 2 becomes 640 × 800.
                defaultWidth = Math.round(320 * scale);
                defaultHeight = Math.round(400 * scale);
            } else {
                defaultWidth = Math.round(392 * scale );
                defaultHeight = Math.round(572 * scale);
            }
            Configuration configuration = res.getConfiguration();
            // In landscape the fallback becomes wider and lower, so 640 × 800 turns into 848 ×
            // 592.
            if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                defaultWidth =  Math.round(defaultWidth * 1.325f);
                defaultHeight =  Math.round(defaultHeight * 0.740f);
            }

            Bundle bundle = mgr.getAppWidgetOptions(appWidgetId);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width;
            int height = 0;
            // Screens whose smaller side is at most 720 dp take the min width with the max height;
            // larger screens take the max width with the min height. All four values are in dp.
            float smallestWidth = Math.min((float) metrics.widthPixels / metrics.density, (float) metrics.heightPixels / metrics.density);
            if (smallestWidth <= 720) {
                width = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                width = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
            int widthDp = width;
            int heightDp = height;
            width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics()));
            height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics()));
            // Fall back to the minimum size when the reported size does not fit on the screen
            if ((android.os.Build.MANUFACTURER.contains("Sony") && width > (metrics.widthPixels)) || (height > metrics.heightPixels)) {
                width = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics()));
                height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics()));
                // If even the min sizes exceed the screen once converted, the first dp values are
                // kept unconverted as a last resort.
                if ((width > (metrics.widthPixels)) || (height > metrics.heightPixels)) {
                    width = widthDp;
                    height = heightDp;
                }
            }
            int newWidth = width;
            int newHeight = height;
            // Clamps the size to the screen in pixels. A 0 in either direction, as when the
            // options carry no size, switches to the fallback size.
            if(newWidth > metrics.widthPixels) {
                newWidth = metrics.widthPixels;
            }
            if(newHeight > metrics.heightPixels) {
                newHeight = metrics.heightPixels;
            }

            if(newWidth == 0 || newHeight == 0) {
                newWidth = defaultWidth;
                newHeight = defaultHeight;
            }
            height = newHeight;
            width = newWidth;

            int heightOffset = 0;
            // heightOffset is 0 or negative, so subtracting it makes the bitmap taller: by the
            // header height when the whole header is hidden, and by 26 dp when the weekday row is
            // shown. At density 2, a 96 px header that is hidden plus the weekday row give -96 -
            // 52 = -148, so the height grows by 148.
            if (!(WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_show_date", appWidgetId, true) ||
                    WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_task", appWidgetId, false) ||
                    WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_event", appWidgetId, true) ||
                    WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_agenda_widget_button_config", appWidgetId, true))) {
                heightOffset = (int) (0 - res.getDimension(R.dimen.holo_widget_agenda_header));
            }

            if(enableWeekDaysRow) {
                heightOffset -= (int) (26.0f * scale);
            }
            height -= heightOffset;

            // On tablets the three-row grid uses half the height and 60 dp less width.
            if(adjustForTablet) {
                height = height / 2;
                width = (int)(width - 60.0f*scale);
            }

            Log.d("LOGGA", "New height: " + Integer.toString(height));
            Log.d("LOGGA", "New width:  " + Integer.toString(width));

            // createBitmap needs both sizes above 0. The whole grid is drawn into this one ARGB
            // bitmap.
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bm);
            // The current-time marker for today's cell, tinted with the day-of-month text colour.
            pointer = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.holo_pointer_time), dayOfMonthColorInt, 0, 0);
        } else if(listLayoutInt == 1) {
            // Layout 1: start times are optional, and tasks get a small white outlined square as
            // their marker.
            showStarttime = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_show_start_time", appWidgetId, false);

            Paint taskPaint = new Paint();
            taskPaint.setAntiAlias(true);
            taskPaint.setColor(Color.WHITE);
            taskPaint.setStyle(Paint.Style.STROKE);
            taskPaint.setStrokeWidth(2.0f);
            // The square's side is the event title size truncated to an int, so 6.5 gives 6 × 6,
            // and the stroke is 2 px wide.
            taskBitmap = Bitmap.createBitmap((int)fontSizeDefaultEventTitle, (int)fontSizeDefaultEventTitle, Bitmap.Config.ARGB_8888);
            Canvas taskCanvas = new Canvas(taskBitmap);
            taskCanvas.drawRect(0, 0, taskCanvas.getWidth(), taskCanvas.getHeight(), taskPaint);
        }

        Paint mSolidBackground = new Paint();
        mSolidBackground.setColor(backgroundColor);
        mSolidBackground.setStyle(Paint.Style.FILL);

        // Paint for the entry colour. Its alpha is set for each cell after setColor, because
        // setColor also replaces the alpha.
        Paint mDefaultBackground = new Paint();
        mDefaultBackground.setStyle(Paint.Style.FILL);
        // Painted white under every bar so the translucent entry colour blends over white instead
        // of over whatever the bitmap already holds.
        Paint mClearBackground = new Paint();
        mClearBackground.setStyle(Paint.Style.FILL);

        Paint mDefaultBorder = new Paint();
        mDefaultBorder.setStyle(Paint.Style.STROKE);

        // A 1 dp border separates cells, and each neighbour gives up half of it.
        float border = 1.0f * scale;
        float halfBorder = border / 2.0f;

        // Cells divide the bitmap evenly. Without a bitmap, as in layout 1, all of this geometry
        // is 0 and goes unused.
        float cellWidth = bm == null ? 0 : bm.getWidth() / (float)days;
        float cellHeight = bm == null ? 0 : (bm.getHeight() / (float)numRows);

        // At density 2 with two lines: padding 8, allDaySpace 10, and allDayHeight 2 × 10 + 2 = 22
        // px for the all-day strip.
        float cellPadding = 4*scale;
        float allDaySpace = cellPadding + border;
        float allDayHeight = lines * allDaySpace + border;

        // The drawable's intrinsic height is added to the space left free below the time bar;
        // without the drawable, two paddings are kept instead.
        final Drawable pointer_after = res.getDrawable(R.drawable.holo_pointer_before);
        float timeBarSpace = 2.5f * cellPadding  + border;
        float timeBarStart;
        if(pointer_after != null) {
            timeBarStart = timeBarSpace + pointer_after.getIntrinsicHeight();
        } else {
            timeBarStart = timeBarSpace + 2*cellPadding;
        }
        // Pixels per hour of the time bar. cellHeight 200, allDayHeight 22, timeBarStart 38 and
        // hours 8 to 20 give 140 / 12, about 11.67 px per hour. Equal start and end hours make
        // this float division give infinity or NaN rather than throw.
        int timeBarDuration = dayMaxHour - dayMinHour;
        float timeBarHeight = cellHeight - (allDayHeight + timeBarStart);
        float timeBarStep = timeBarHeight / timeBarDuration;
        // Timed bars are narrower than the all-day strip and move by one indent per overlap slot.
        // cellWidth 100 and padding 8 give 60, bars about 34.3 wide and an indent of about 8.6.
        float cellWidthAll_Day = cellWidth - 5 * cellPadding;
        float cellWidthEvents = cellWidthAll_Day / 1.75f ;
        float cellWidthEventsIndent = (cellWidthAll_Day - cellWidthEvents) / 3.0f ;

        boolean showPrevNextButtons = WidgetPreferenceUtils.getBooleanPreferenceValue(context, "holo_widget_month_widget_show_prevnext_icons", appWidgetId, true);
        // Grids of one or two rows never get the previous and next month cells.
        if(numRows <= 2) {
            showPrevNextButtons = false;
        }
        // Counts visible cells only, so a hidden weekend day never takes the first or last button
        // cell.
        int totalCellsCounter = 0;
        for (int week = 1; week <= numRows; week++) {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_row_week);
            int weekColumnCount = 0;
            for (int day = 1; day <= 7; day++) {
                int currentWeekday = (day - 1 + weekStart) % 7;
                if (currentWeekday == 0)
                    currentWeekday = 7;

                // weekColumnCount is still the 0-based index of this visible column here; it is
                // incremented only after hidden days have been skipped.
                float cellLeft = weekColumnCount * cellWidth;
                float cellTop = (week-1) * cellHeight + halfBorder;
                float cellLeftIndent = 0;
                float cellRightIndent = 0;
                float cellTopIndent = 0;
                float cellBottomIndent = 0;


                float cellRight = cellLeft + cellWidth;
                float cellBottom = cellTop + cellHeight;

                // Insets by half a border on inner edges only: always the top, the bottom unless
                // in the last row, the left unless in the first column, and the right unless in
                // the last visible column. Neighbouring cells are left a full border apart.
                if (week != numRows) {
                    cellBottom -= halfBorder;
                }

                if (weekColumnCount != 0) {
                    cellLeft += halfBorder;
                }

                if (weekColumnCount != days - 1) {
                    cellRight -= halfBorder;
                }

                mClearBackground.setColor(Color.WHITE);

                // The painted day runs from dayMinHour to dayMaxHour on this cell's date; tempTime
                // is at midnight, so the minutes are zero.
                Calendar temp1 = (Calendar) tempTime.clone();
                temp1.set(Calendar.HOUR_OF_DAY, dayMinHour);
                long beginOfDay = temp1.getTimeInMillis();
                temp1.set(Calendar.HOUR_OF_DAY, dayMaxHour);
                long endOfDay = temp1.getTimeInMillis();

                boolean prevNextMonth = false;
                // The first and last visible cells become the previous and next month buttons. The
                // check runs before the counter is incremented, so the first cell sees 0 and the
                // last sees totalCells - 1.
                if(showPrevNextButtons) {
                    if(totalCellsCounter == 0 || totalCellsCounter == (totalCells-1)) {
                        prevNextMonth = true;
                    }
                }
                // Hidden weekend days still move the date on but take no cell, column or count.
                if((currentWeekday == Calendar.SATURDAY && (!showSaturdays))) {
                    tempTime.add(Calendar.DATE, 1);
                    continue;
                }
                if(currentWeekday == Calendar.SUNDAY && (!showSundays)) {
                    tempTime.add(Calendar.DATE, 1);
                    continue;
                }
                totalCellsCounter++;

                weekColumnCount++;
                // sameMonth compares only the month field against the shown month. isToday also
                // requires today's day of year and year.
                boolean sameMonth = tempTime.get(Calendar.MONTH) == todayMonth;
                boolean isToday = sameMonth && (tempTime.get(Calendar.DAY_OF_YEAR) == todayJulianDay) && (tempTime.get(Calendar.YEAR) == todayYear);
                if(listLayoutInt == 0) {
                    if(lines == 2) {
                        wkView = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_day_bars_two);
                    } else {
                        wkView = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_day_bars_four);
                    }

                    // The mini view and the two button cells show no entries.
                    if(!miniView && !prevNextMonth) {
                        ArrayList<Entry> allEntriesByDay = entryMap.getDayEntries(tempTime.get(Calendar.YEAR), tempTime.get(Calendar.MONTH), tempTime.get(Calendar.DATE));
                        allEntriesByDay = CalendarEntries.addSlotNumbersAndSortEntries(allEntriesByDay, tempTime.getTimeInMillis());
                        boolean hasLeftHidden = false;
                        boolean hasRightHidden = false;
                        int beforeColor = dayOfMonthColorInt;
                        int afterColor = dayOfMonthColorInt;
                        if (allEntriesByDay != null && allEntriesByDay.size() > 0) {
                            Calendar cal = Calendar.getInstance();
                            float allDayEventHeight = 0;
                            int lineCount = 0;
                            for (Entry entry : allEntriesByDay) {
                                // Completed tasks are left out in both layouts.
                                if((entry instanceof TaskEntry && ((TaskEntry) entry).getIsDone())) {
                                    continue;
                                }
                                // All-day entries and all tasks fill at most lines stacked strips
                                // at the top of the cell; any further ones are not drawn.
                                if (entry.isAllDay(tempTime.getTimeInMillis()) || (entry instanceof TaskEntry)) {
                                    if(lineCount < lines) {
                                        cal.setTimeInMillis(entry.getBegin());
                                        // start_today compares only the day of year, not the year.
                                        boolean start_today = (cal.get(Calendar.DAY_OF_YEAR) == tempTime.get(Calendar.DAY_OF_YEAR));
                                        cal.setTimeInMillis(beginOfDay);
                                        cal.set(Calendar.HOUR_OF_DAY, 23);
                                        // An entry counts as ending today when it ends before
                                        // 03:00 of the next day: cal is set to 23:00 on the cell's
                                        // date and four hours are added.
                                        boolean end_today = (entry.getEnd() < (cal.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS * 4));

                                        // A multi-day strip runs over the half border on its
                                        // continuing side so it joins the strip in the neighbour
                                        // cell. Tasks are always inset by the padding on both
                                        // sides.
                                        float cellLeftAllDay = start_today || (entry instanceof TaskEntry) ? (cellLeft + cellPadding) : (cellLeft - halfBorder);
                                        float cellRightAllDay = end_today || (entry instanceof TaskEntry) ? (cellRight - cellPadding) : (cellRight + halfBorder);

                                        mDefaultBackground.setColor(entry.getColor());
                                        // Alpha is 210 inside the shown month and 180 outside,
                                        // applied after setColor because setColor resets it.
                                        if (sameMonth) {
                                            mDefaultBackground.setAlpha(210);
                                        } else {
                                            mDefaultBackground.setAlpha(180);
                                        }

                                        canvas.drawRect(cellLeftAllDay, cellTop + allDayEventHeight, cellRightAllDay, (cellTop + allDayEventHeight) + cellPadding, mClearBackground);
                                        canvas.drawRect(cellLeftAllDay, cellTop + allDayEventHeight, cellRightAllDay, (cellTop + allDayEventHeight) + cellPadding, mDefaultBackground);

                                        allDayEventHeight += allDaySpace;
                                        lineCount++;
                                    }
                                } else {
                                    // Timed entries are clipped to the painted hour range; a
                                    // clipped begin later than the clipped end means the entry
                                    // lies wholly outside that range.
                                    long eventBegin = entry.getBegin();
                                    if (eventBegin < beginOfDay) {
                                        eventBegin = beginOfDay;
                                    }

                                    long eventEnd = entry.getEnd();
                                    if (eventEnd > endOfDay) {
                                        eventEnd = endOfDay;
                                    }

                                    if (eventBegin <= eventEnd) {
                                        float durationHours = (eventEnd - eventBegin) / (float) DateUtils.HOUR_IN_MILLIS;
                                        float eventStartsAt = (eventBegin - beginOfDay) / (float) DateUtils.HOUR_IN_MILLIS;
                                        float eventHeight = durationHours * timeBarStep;
                                        // Short events still get a bar at least 4 px tall.
                                        if (eventHeight < 4.0f) {
                                            eventHeight = 4.0f;
                                        }

                                        // Bars line up from the right: slot 1 ends at cellRight +
                                        // halfBorder - padding, and each further slot moves one
                                        // indent left. The top is the hours since dayMinHour times
                                        // the step, below the all-day strip. With hours from 8 and
                                        // about 11.67 px per hour, an event from 10:00 to 11:30
                                        // starts about 23.3 px below the strip and is about 17.5
                                        // px tall.
                                        cellRightIndent = cellPadding;
                                        cellRightIndent += cellWidthEvents;
                                        cellRightIndent += ((entry.getSlotInWeekView()-1) * cellWidthEventsIndent);

                                        cellLeftIndent = cellRight + halfBorder - cellRightIndent;
                                        cellTopIndent = cellTop + allDayHeight + (eventStartsAt * timeBarStep);
                                        cellBottomIndent = cellTopIndent + eventHeight;

                                        RectF flipReckt = new RectF(cellLeftIndent, cellTopIndent, (cellLeftIndent + cellWidthEvents), cellBottomIndent);
                                        mDefaultBackground.setColor(entry.getColor());
                                        mDefaultBorder.setColor(entry.getColor());
                                        if (sameMonth) {
                                            mDefaultBackground.setAlpha(210);
                                            mDefaultBorder.setAlpha(255);
                                        } else {
                                            mDefaultBackground.setAlpha(180);
                                            mDefaultBorder.setAlpha(210);
                                        }

                                        // Draws a white fill, then the translucent colour, then an
                                        // outline in the same colour at a higher alpha.
                                        canvas.drawRect(flipReckt, mClearBackground);
                                        canvas.drawRect(flipReckt, mDefaultBackground);
                                        canvas.drawRect(flipReckt, mDefaultBorder);
                                    } else {
                                        // Entries wholly before or after the hour range appear
                                        // only as arrows at the bottom of the cell, and each arrow
                                        // takes the colour of the last such entry on its side.
                                        if (eventEnd < beginOfDay) {
                                            beforeColor = entry.getColor();
                                            hasLeftHidden = true;
                                        } else {
                                            if (eventBegin > endOfDay) {
                                                afterColor = entry.getColor();
                                                hasRightHidden = true;
                                            }
                                        }
                                    }
                                }
                                // In the bar layout the cell's text container stays hidden.
                                wkView.setViewVisibility(R.id.widget_holo_month_cell_text_entry_container, View.GONE);
                            }

                        }

                        // Today's cell gets a marker at the current time, drawn only while that
                        // time is between dayMinHour and dayMaxHour. It is centred vertically on
                        // the time and set against the cell's right edge.
                        if(isToday) {
                            Calendar c = Calendar.getInstance();
                            long correctTimeMillies = (c.getTimeInMillis() - beginOfDay);
                            if (correctTimeMillies > 0) {
                                float percentOfHoursGone = correctTimeMillies / (float) DateUtils.HOUR_IN_MILLIS;
                                float numberOfHoursOfDaySet = (dayMaxHour - dayMinHour);
                                if (percentOfHoursGone < numberOfHoursOfDaySet) {
                                    if (pointer != null) {
                                        canvas.drawBitmap(pointer, cellRight + halfBorder - pointer.getWidth(), cellTop + allDayHeight + (percentOfHoursGone * timeBarStep) - (pointer.getHeight() / 2.0f), null);
                                    }
                                }
                            }
                        }
                        // The earlier-hours arrow sits to the left of the later-hours arrow, and
                        // both sit above the bottom padding.
                        if(hasLeftHidden) {
                            Bitmap beforeIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.holo_pointer_before), beforeColor, 0, 0);
                            canvas.drawBitmap(beforeIcon, cellRight - (cellPadding*2.0f) - (beforeIcon.getWidth() * 2), (cellBottom-(cellPadding*2.0f)) - beforeIcon.getHeight(), null );
                        }
                        if(hasRightHidden) {
                            Bitmap afterIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.holo_pointer_after), afterColor, 0, 0);
                            canvas.drawBitmap(afterIcon, cellRight - (cellPadding*1.0f) - afterIcon.getWidth(), (cellBottom-(cellPadding*2.0f)) - afterIcon.getHeight(), null );
                        }
                    }
                } else if(listLayoutInt == 1) {
                    // Layout 1 nests one text row per entry into the cell.
                    wkView = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_day_text);
                    if(!miniView && !prevNextMonth) {
                        ArrayList<Entry> allEntriesByDay = entryMap.getDayEntries(tempTime.get(Calendar.YEAR), tempTime.get(Calendar.MONTH), tempTime.get(Calendar.DATE));
                        allEntriesByDay = CalendarEntries.addSlotNumbersAndSortEntries(allEntriesByDay, tempTime.getTimeInMillis());
                        if (allEntriesByDay != null && allEntriesByDay.size() > 0) {
                            for (Entry entry : allEntriesByDay) {
                                if((entry instanceof TaskEntry && ((TaskEntry) entry).getIsDone())) {
                                    continue;
                                }
                                String time = "";
                                boolean all_day = entry.isAllDay(tempTime.getTimeInMillis());
                                RemoteViews dayTextEntry = null;
                                if (entry instanceof CalendarEntry) {
                                    dayTextEntry = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_text_entry_event);
                                    // The start time, in the app's time format, is put before the
                                    // title only for timed calendar events and only when the
                                    // option is on.
                                    if(showStarttime && !all_day) {
                                        time += entry.getTimeString(0, entry.getBegin(), Settings.getInstance(context).getTimeFormat()) + " ";
                                    }
                                } else if (entry instanceof TaskEntry) {
                                    dayTextEntry = new RemoteViews(context.getPackageName(), R.layout.widget_holo_month_cell_text_entry_task);
                                    if(taskBitmap != null) {
                                        dayTextEntry.setImageViewBitmap(R.id.widget_holo_month_cell_week_txt_color, taskBitmap);
                                    }
                                }
                                String txtEntry = time + entry.getTitle();

                                dayTextEntry.setTextViewText(R.id.widget_holo_month_cell_week_txt_entry, txtEntry);
                                dayTextEntry.setFloat(R.id.widget_holo_month_cell_week_txt_entry, "setTextSize", fontSizeDefaultEventTitle);

                                // Timed events get coloured text; all-day events and tasks get a
                                // coloured background with white text.
                                if (!all_day && !(entry instanceof TaskEntry)) {
                                    dayTextEntry.setInt(R.id.widget_holo_month_cell_week_txt_entry, "setTextColor", entry.getColor());
                                } else {
                                    dayTextEntry.setInt(R.id.widget_holo_month_cell_week_txt_background, "setBackgroundColor", entry.getColor());
                                    dayTextEntry.setInt(R.id.widget_holo_month_cell_week_txt_entry, "setTextColor", Color.WHITE);
                                }
                                wkView.addView(R.id.widget_holo_month_cell_text_entry_container, dayTextEntry);
                                wkView.setViewVisibility(R.id.widget_holo_month_cell_text_entry_container, View.VISIBLE);
                            }
                        }
                    }
                } else {
                    wkView = null;
                }

                // Today's cell ignores month dimming and the per-weekday colours and uses its own
                // background colour.
                if(isToday) {
                    wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", todayWidgetBackgroundColor);

                    wkView.setInt(R.id.widget_holo_month_cell_day_txt, "setTextColor", dayOfMonthColorInt);
                    wkView.setFloat(R.id.widget_holo_month_cell_day_txt, "setTextSize", fontSizeDefaultDayOfMonth);
                    wkView.setInt(R.id.widget_holo_month_cell_week_txt, "setTextColor", dayOfMonthColorInt);
                    wkView.setFloat(R.id.widget_holo_month_cell_week_txt, "setTextSize", fontSizeDefaultWeekNumber);
                } else {
                    // Days outside the shown month get the dimmed text only when dimming is on.
                    if(sameMonth || !bgDimNonSameMonth) {
                        wkView.setInt(R.id.widget_holo_month_cell_day_txt, "setTextColor", dayOfMonthColorInt);
                        wkView.setInt(R.id.widget_holo_month_cell_week_txt, "setTextColor", dayOfMonthColorInt);
                    } else {
                        wkView.setInt(R.id.widget_holo_month_cell_day_txt, "setTextColor", dayOfMonthColorAlpha);
                        wkView.setInt(R.id.widget_holo_month_cell_week_txt, "setTextColor", dayOfMonthColorAlpha);
                    }
                    wkView.setFloat(R.id.widget_holo_month_cell_day_txt, "setTextSize", fontSizeDefaultDayOfMonth);
                    wkView.setFloat(R.id.widget_holo_month_cell_week_txt, "setTextSize", fontSizeDefaultWeekNumber);

                    // With the shared background, dimming chooses between backgroundColor and its
                    // dimmed form; otherwise each column takes its weekday's colour, again dimmed
                    // outside the month.
                    if(bgColorsAsDefault) {
                        if(sameMonth || !bgDimNonSameMonth) {
                            wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", backgroundColor);
                        } else {
                            wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", backgroundColorAlpha);
                        }
                    } else {
                        if(currentWeekday == Calendar.MONDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorMonday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorMondayAlpha);
                            }
                        } else if(currentWeekday == Calendar.TUESDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorTuesday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorTuesdayAlpha);
                            }
                        } else if(currentWeekday == Calendar.WEDNESDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorWednesday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorWednesdayAlpha);
                            }
                        } else if(currentWeekday == Calendar.THURSDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorThursday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorThursdayAlpha);
                            }
                        } else if(currentWeekday == Calendar.FRIDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorFriday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorFridayAlpha);
                            }
                        } else if(currentWeekday == Calendar.SATURDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorSaturday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorSaturdayAlpha);
                            }
                        } else if(currentWeekday == Calendar.SUNDAY) {
                            if(sameMonth || !bgDimNonSameMonth) {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorSunday);
                            } else {
                                wkView.setInt(R.id.widget_holo_month_cell_day_container, "setBackgroundColor", bgColorSundayAlpha);
                            }
                        }
                    }
                }

                // The first visible cell of row 1 becomes the previous-month button, and the last
                // visible cell of the last row becomes the next-month button. Both are tinted with
                // the dimmed day colour, and a tap on the day text sends a broadcast to
                // MonthWidgetProvider carrying firstDay, the time in the shown month.
                if(week == 1 && (totalCellsCounter == 1 && showPrevNextButtons) ) {
                    wkView.setViewVisibility(R.id.prev_next_month_button, miniView ? View.GONE : View.VISIBLE);
                    Bitmap flatIcon1b = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.navigation_previous_item), dayOfMonthColorAlpha, iconSize, iconSize);
                    wkView.setImageViewBitmap(R.id.prev_next_month_button, flatIcon1b);
                    if (updateViews) {
                        Intent intent = new Intent(context, MonthWidgetProvider.class);
                        intent.setAction("pelronor.bizcal.appwidget.holo.month.action.PREVIOUS_MONTH");
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        intent.putExtra("pelronor.bizcal.appwidget.holo.month.extra.month", firstDay);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        wkView.setOnClickPendingIntent(R.id.widget_holo_month_cell_day_txt, pendingIntent);
                        requestCode++;
                    }
                } else if(week == numRows && (totalCellsCounter == totalCells && showPrevNextButtons)) {
                    wkView.setViewVisibility(R.id.prev_next_month_button, miniView ? View.GONE : View.VISIBLE);
                    Bitmap flatIconStop = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.navigation_next_item), dayOfMonthColorAlpha, iconSize, iconSize);
                    wkView.setImageViewBitmap(R.id.prev_next_month_button, flatIconStop);
                    if (updateViews) {
                        Intent intent = new Intent(context, MonthWidgetProvider.class);
                        intent.setAction("pelronor.bizcal.appwidget.holo.month.action.NEXT_MONTH");
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        intent.putExtra("pelronor.bizcal.appwidget.holo.month.extra.month", firstDay);
                        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        wkView.setOnClickPendingIntent(R.id.widget_holo_month_cell_day_txt, pendingIntentStop);
                        requestCode++;
                    }
                } else {
                    // In every other cell, tapping the day number opens target view 2 at the start
                    // of that day.
                    wkView.setViewVisibility(R.id.prev_next_month_button, View.GONE);
                    if (updateViews) {
                        long dayStart = CalendarUtils.getStartOfDay(tempTime.getTimeInMillis());
                        Intent intent = WidgetProvider.UpdateService.getViewIntent(dayStart, context, 2, true, null, true);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        wkView.setOnClickPendingIntent(R.id.widget_holo_month_cell_day_txt, pendingIntent);
                        requestCode++;
                    }
                }

                // Button cells get no day number. The week number goes only on loop column 1, so
                // none is written for a row whose first weekday is hidden or whose first cell is
                // the previous-month button.
                if(!prevNextMonth) {
                    wkView.setTextViewText(R.id.widget_holo_month_cell_day_txt, Integer.toString(tempTime.get(Calendar.DAY_OF_MONTH)));
                    if (day == 1) {
                        wkView.setTextViewText(R.id.widget_holo_month_cell_week_txt, Integer.toString(tempTime.get(Calendar.WEEK_OF_YEAR)));
                    }
                }

                row.addView(R.id.widget_month_row_container, wkView);

                // Moves on one day for every loop column, hidden or not, so each row covers seven
                // days.
                tempTime.add(Calendar.DATE, 1);
            }
            rv.addView(R.id.calendar, row);
        }

        // The painted bitmap is attached once every cell has been drawn; layout 1 has none.
        if(bm != null) {
            rv.setImageViewBitmap(R.id.widget_month_canvas, bm);
        }

        mgr.updateAppWidget(appWidgetId, rv);
        // The month builder always reports false for single-line rows.
        return new RemoteViewsData(rv, requestCode, false);
    }
}
