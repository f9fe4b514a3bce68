/*
 * Builds the design page of the agenda widget configuration. It loads the placeholder XML and
 * gives each preference a key scoped to this widget. Each preference shows its stored value or a
 * default. Picking a theme copies one color row into the six pickers, and editing any picker
 * blanks the theme list.
 */
package pelronor.bizcal.appwidget.holo.configuration;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;

/**
 * This class is the fragment handling the visual settings of the agenda widget configuration.
 */
public class AgendaWidgetConfigureDesignFragment extends BaseWidgetConfigureFragment {

    /**
     * Read once from a boolean resource. It sets the enabled state of the color pickers, the task
     * button box, the font-size box and its seek bar.
     */
    private boolean mProVersion;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first, because the base onCreate sets mActivity and mAppWidgetId, which
        // every helper below uses.
        super.onCreate(savedInstanceState);

        mProVersion = getResources().getBoolean(R.bool.isProVersion);

        // The helpers find preferences by their placeholder keys, so this XML must be loaded
        // before any of them runs.
        addPreferencesFromResource(R.xml.pref_widget_holo_agenda_design);

        // Entries and values both come from one array, with default "0". On a pick, the p-th key
        // below gets column p of the chosen theme row, so the key order must match the column
        // order. Colors are applied only if the table has one row per entry and six columns.
        addPreference_ThemeChooser(
                "holo_widget_agenda_color_themes",
                "holo_widget_widget_color_theme",
                R.array.holo_widget_array_color_themes,
                R.array.holo_widget_array_color_themes,
                "0",
                new String[] {
                        "holo_widget_widget_color_background",
                        "holo_widget_widget_color_buttons",
                        "holo_widget_widget_color_text_date",
                        "holo_widget_widget_color_text_day",
                        "holo_widget_widget_color_text_title",
                        "holo_widget_widget_color_text_timeandlocation"
                },
                WidgetPreferenceUtils.HOLO_WIDGET_AGENDA_COLOR_THEMES);

        // The default 0x80000000 and the five defaults after it equal the dark theme row. The
        // theme key is passed unscoped because the listener scopes it with the widget id itself.
        addPreference_ColorPicker(
                "holo_widget_agenda_color_background",
                "holo_widget_widget_color_background",
                0x80000000,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_ColorPicker(
                "holo_widget_agenda_color_buttons",
                "holo_widget_widget_color_buttons",
                0xffffffff,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_ColorPicker(
                "holo_widget_agenda_color_text_date",
                "holo_widget_widget_color_text_date",
                0xffffffff,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_ColorPicker(
                "holo_widget_agenda_color_text_day",
                "holo_widget_widget_color_text_day",
                0x80ffffff,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_ColorPicker(
                "holo_widget_agenda_color_text_title",
                "holo_widget_widget_color_text_title",
                0xffffffff,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_ColorPicker(
                "holo_widget_agenda_color_text_timeandlocation",
                "holo_widget_widget_color_text_timeandlocation",
                0x80ffffff,
                "holo_widget_widget_color_theme",
                mProVersion);

        addPreference_CheckBox(
                "holo_widget_agenda_show_end_time",
                "holo_widget_show_end_time",
                true,
                true);
        addPreference_CheckBox(
                "holo_widget_agenda_show_location",
                "holo_widget_show_location",
                true,
                true);

        addPreference_CheckBox(
                "holo_widget_agenda_show_date",
                "holo_widget_agenda_widget_show_date",
                true,
                true);

        addPreference_ProCheckBox(
                "holo_widget_agenda_show_btn_task",
                "holo_widget_agenda_widget_button_task",
                false,
                mProVersion);
        addPreference_CheckBox(
                "holo_widget_agenda_show_btn_event",
                "holo_widget_agenda_widget_button_event",
                true,
                true);
        addPreference_CheckBox(
                "holo_widget_agenda_show_btn_config",
                "holo_widget_agenda_widget_button_config",
                true,
                true);

        // The inner call runs first and returns the font-size box with its key already scoped, so
        // the seek bar depends on that box.
        addPreference_SeekBar(
                "holo_widget_fontsizes_seekbar_pref",
                "holo_widget_fontsizes_seekbar_pref",
                addPreference_ProCheckBox(
                        "holo_widget_fontsizes_likeapp",
                        "holo_widget_fontsizes_likeapp",
                        false,
                        mProVersion).getKey(),
                mProVersion);

    }
}
