/*
 * Robolectric tests for the settings screens and the screens they open: colour picker, theme
 * gallery, font sizes, widget fonts and widget list. Most tests change controls, leave the screen
 * through TestHost.back, and then check the "Preferences", "fontSizes", "Widget7" or
 * "WidgetsSelections" shared preferences, or the package manager's component states. Activities
 * started by a screen are built from the intents its shadow recorded, and results go back through
 * receiveResult. Spinners report selections only at their next layout, so a test that needs a
 * listener's effect calls idle() after setSelection.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.back;
import static pelronor.bizcal.TestHost.idle;

import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pelronor.bizcal.themes.selection.ThemeSelectionActivity;

/** Settings, themes, font sizes, day colours, offered widget sizes. */
@RunWith(RobolectricTestRunner.class)
public class JobSettingsTest {

    /**
     * The context returned by TestHost.start, used to read preferences, strings and package
     * manager state.
     */
    private Context context;

    @Before
    public void setUp() {
        // as on a device, a spinner reports a selection at its next layout, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        context = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** The settings screen saves its controls on back, and shows them again as stored. */
    @Test
    public void settingsSavedAndShownAgain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.start_view_spinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.week_start_day_spinner)).setSelection(0);
        ((CheckBox) settings.findViewById(R.id.show_week_numbers_checkbox)).setChecked(false);
        // Back is what saves: the controls changed above reach the preferences only here.
        back(settings);
        assertTrue(settings.isFinishing());

        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        assertEquals(1, prefs.getInt("start_view", -1));
        // Position 0 of the week-start spinner is stored as 1, so stored values are not always
        // spinner positions.
        assertEquals(1, prefs.getInt("week_start_day", -1));
        assertEquals(false, prefs.getBoolean("show_week_numbers", true));
        // every control shows its stored value: opened again and left, nothing changes
        Map<String, ?> saved = new HashMap<String, Object>(prefs.getAll());
        // The settings are read afresh before the screen is opened a second time.
        TestHost.newSettings();
        back(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals(saved, prefs.getAll());
    }

    /** The section list of the settings' bar opens the calendar colours and the widget list; a language restarts the screen in it. */
    @Test
    public void navigationAndLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner sections = settings.findViewById(R.id.navigation);
        // Position 8 of the section list opens the calendar colours and position 9 the widget
        // list; each needs idle to fire.
        sections.setSelection(8);
        idle();
        assertEquals(CalendarColorActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        sections.setSelection(9);
        idle();
        assertEquals(WidgetsSelectionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The current default locale is saved so that it can be restored in finally after the
        // language switch.
        Locale device = Locale.getDefault();
        try {
            ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(1);
            idle();
            assertEquals(1, context.getSharedPreferences("Preferences", 0).getInt("language", 0));
            // Choosing a language stores its position (1 here) and finishes the screen, which
            // starts itself again in that language; the restarted screen's resources resolve to
            // German.
            assertTrue(settings.isFinishing());
            SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }

    /** A custom default reminder typed in the minutes screen and a calendar chosen by position are saved as values. */
    @Test
    public void customReminderAndStandardCalendarSavedAsValues() {
        // The calendar is added before the screen is built, so the standard-calendar spinner lists
        // it at position 1.
        String calendarId = TestHost.addSelectedCalendar("Work");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner reminder = settings.findViewById(R.id.reminder_spinner);
        reminder.setSelection(1);
        idle();
        // Position 1 of the reminder spinner opens IndividualReminderActivity for a result instead
        // of choosing a preset.
        ShadowActivity.IntentForResult custom = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(IndividualReminderActivity.class.getName(), custom.intent.getComponent().getClassName());
        IndividualReminderActivity minutes = Robolectric.buildActivity(IndividualReminderActivity.class, custom.intent).setup().get();
        minutes.findViewById(R.id.button_5).performClick();
        // Digits 5 then 0 give 50 minutes.
        minutes.findViewById(R.id.button_0).performClick();
        minutes.findViewById(R.id.save_button).performClick();
        shadowOf(settings).receiveResult(custom.intent, shadowOf(minutes).getResultCode(), shadowOf(minutes).getResultIntent());
        ((Spinner) settings.findViewById(R.id.standard_calendar_spinner)).setSelection(1);
        back(settings);
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        assertEquals(50, prefs.getInt("standard_reminder_time", 0));
        // The calendar is stored as its id, not as the spinner position 1.
        assertEquals(Integer.parseInt(calendarId), prefs.getInt("standard_calendar", 0));

        // reopened, the screen shows both again and saves them unchanged
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.standard_calendar_spinner)).getSelectedItemPosition());
        // The custom 50 minutes show at position REMINDER_MINUTES.length.
        assertEquals(NewEditEventActivity.REMINDER_MINUTES.length, ((Spinner) again.findViewById(R.id.reminder_spinner)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.standard_calendar_spinner)).setSelection(0);
        back(again);
        assertEquals(50, prefs.getInt("standard_reminder_time", 0));
        // Position 0 is stored as -1, while the custom reminder is saved again unchanged.
        assertEquals(-1, prefs.getInt("standard_calendar", 0));
    }

    /** Midnight as the day's end is stored as 24 and shown as 12am; a start at or after the end pushes the end one hour past it. */
    @Test
    public void dayHoursKeepEndAfterStart() {
        // The 12-hour format makes the buttons read "6am" and "12am".
        ShadowSettings.set24HourTimeFormat(false);
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pickHour(settings, R.id.start_time_button, 6);
        pickHour(settings, R.id.end_time_button, 0);
        assertEquals("6am", ((TextView) settings.findViewById(R.id.start_time_button)).getText().toString());
        assertEquals("12am", ((TextView) settings.findViewById(R.id.end_time_button)).getText().toString());
        back(settings);
        assertEquals(6, prefs.getInt("start_time", 0));
        // An end picked as hour 0 is stored as 24, while the start keeps 6.
        assertEquals(24, prefs.getInt("end_time", 0));

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pickHour(settings, R.id.end_time_button, 10);
        pickHour(settings, R.id.start_time_button, 23);
        back(settings);
        assertEquals(23, prefs.getInt("start_time", 0));
        // Traced: the end is set to 10 and then a start of 23 is picked; since 23 is not before
        // 10, the end moves to 23 + 1 = 24.
        assertEquals(24, prefs.getInt("end_time", 0));
    }

    private static void pickHour(SettingsActivity settings, int button, int hour) {
        settings.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set and confirmed with its positive button, which is how the settings
        // screen receives the hour.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The picker opened from the settings' month Sunday swatch stores the typed colour; the settings spinner shows it. */
    @Test
    public void pickedDayColourStoredAndShown() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.color_picker_monsun).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The settings screen starts the colour picker with request code 343523; the picker
        // returns 862311 on back.
        assertEquals(343523, pick.requestCode);
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick.intent).setup().get();
        ((EditText) picker.findViewById(R.id.etxt_color_code)).setText("#3366CC");
        back(picker);
        assertEquals(862311, shadowOf(picker).getResultCode());
        // "#3366CC" is stored with full alpha, as 0xff3366cc.
        assertEquals(0xff3366cc, context.getSharedPreferences("Preferences", 0).getInt("month_sunday_color", 0));
        // The result carries no data, so the spinner must read the stored colour itself.
        shadowOf(settings).receiveResult(pick.intent, 862311, null);
        assertEquals(0xff3366cc, (int) (Integer) ((Spinner) settings.findViewById(R.id.month_bg_sun_spinner)).getSelectedItem());
        TestHost.newSettings();
        // After newSettings, the settings object reads the same value.
        assertEquals(0xff3366cc, Settings.getInstance(context).getMonthSundayColor());
    }

    /** Delete stores "no colour", not black; undo brings back the opened colours; the swatch list skips its custom header. */
    @Test
    public void pickerDeleteUndoAndCustomHeader() {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", 0);
        // The today colour is seeded before the screen opens, so the picker shows it.
        prefs.edit().putInt("week_today_color", 0xfffff8d8).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.color_picker_today).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick.intent).setup().get();
        EditText code = picker.findViewById(R.id.etxt_color_code);
        // Shown as six upper-case hex digits without the alpha byte.
        assertEquals("#FFF8D8", code.getText().toString());
        picker.findViewById(R.id.btn_delete_color_palette).performClick();
        // Undo brings back the colour the picker opened with, after the delete.
        picker.onMenuOptionSelected(R.id.menu_undo);
        assertEquals("#FFF8D8", code.getText().toString());

        Spinner day = picker.findViewById(R.id.day_spinner);
        // Position 2 switches the picker to the colour stored under "month_last_next_color";
        // deleting it stores 0.
        day.setSelection(2);
        idle();
        code.setText("#123456");
        picker.findViewById(R.id.btn_delete_color_palette).performClick();
        // Position 0 is the month Saturday colour; the code typed next is stored there and also as
        // "palette_1".
        day.setSelection(0);
        idle();
        code.setText("#654321");
        back(picker);
        // The today colour keeps its seeded value, because the undo reversed its delete.
        assertEquals(0xfffff8d8, prefs.getInt("week_today_color", 0));
        assertEquals(0, prefs.getInt("month_last_next_color", -1));
        assertEquals(0xff654321, prefs.getInt("month_saturday_color", 0));
        assertEquals(0xff654321, prefs.getInt("palette_1", 0));

        shadowOf(settings).receiveResult(pick.intent, 862311, null);
        idle();
        Spinner saturday = settings.findViewById(R.id.month_bg_sat_spinner);
        int picked = saturday.getSelectedItemPosition();
        // The entry just before the picked colour is the custom header.
        assertEquals(ColorAdapter.CUSTOM_HEADER, saturday.getItemAtPosition(picked - 1));
        saturday.setSelection(picked - 1);
        idle();
        // Selecting the header moves the selection back to the colour after it, so the header can
        // never stay selected.
        assertEquals(picked, saturday.getSelectedItemPosition());
    }

    /** The gallery opened from the settings saves the tapped theme; an open screen restarts in its style. */
    @Test
    public void chosenThemeAppliedToScreens() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.theme_button).performClick();
        ThemeSelectionActivity selection = Robolectric.buildActivity(ThemeSelectionActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        Gallery gallery = (Gallery) ((FrameLayout) selection.findViewById(R.id.preview_gallery)).getChildAt(0);
        // The gallery starts at position 0.
        assertEquals(0, gallery.getSelectedItemPosition());
        gallery.performItemClick(null, 1, 1);
        assertTrue(selection.isFinishing());
        // Tapping gallery item 1 stores theme value 0 and closes the gallery.
        assertEquals(0, context.getSharedPreferences("Preferences", 0).getInt("theme", -1));

        // Running the lifecycle from stop to resume makes the open screen notice the new theme; it
        // finishes and starts itself again.
        settings.pause().stop().restart().start().resume();
        assertTrue(settings.get().isFinishing());
        Intent restart = shadowOf(settings.get()).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        TypedValue name = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.theme_name, name, true);
        // The restarted screen's theme_name attribute resolves to the dark theme's name.
        assertEquals(context.getString(R.string.theme_name_dark), name.string.toString());
        // the day colours changed for the light theme turn into their dark counterparts
        assertEquals(0xff090939, (int) (Integer) ((Spinner) again.findViewById(R.id.month_bg_sun_spinner)).getSelectedItem());
        assertEquals(0xff372645, (int) (Integer) ((Spinner) again.findViewById(R.id.week_bg_today_spinner)).getSelectedItem());
    }

    /** Each tap moves every size by 10 %, within 50 % and 200 %; back saves them and the views' settings read them. */
    @Test
    public void fontSizesSavedWithinLimits() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MenuActions.startFontSizesActivity(settings);
        Intent open = shadowOf(settings).getNextStartedActivity();
        FontSizesActivity fonts = Robolectric.buildActivity(FontSizesActivity.class, open).setup().get();
        for (int i = 0; i < 3; i++) {
            fonts.findViewById(R.id.button_increase).performClick();
        }
        back(fonts);
        TestHost.newSettings();
        Settings read = Settings.getInstance(context);
        // Traced: three increases from 100 % give 130 % for every size.
        assertEquals(130, read.getFontMonthText());
        assertEquals(130, read.getFontWeekTitle());
        assertEquals(130, read.getFontEventInformation());

        fonts = Robolectric.buildActivity(FontSizesActivity.class, open).setup().get();
        SeekBar title = fonts.findViewById(R.id.week_view_event_title_seek_bar).findViewById(R.id.font_seek_bar);
        // Progress maps as 50 + 10 × progress, so 130 % is progress 8.
        assertEquals(8, title.getProgress());
        for (int i = 0; i < 10; i++) {
            fonts.findViewById(R.id.button_increase).performClick();
        }
        // Ten more taps would reach 18, but the bar stops at 15, which is 200 %.
        assertEquals(15, title.getProgress());
        assertEquals("200%", ((TextView) fonts.findViewById(R.id.week_view_event_title_seek_bar).findViewById(R.id.value_text_view)).getText().toString());
        for (int i = 0; i < 20; i++) {
            fonts.findViewById(R.id.button_decrease).performClick();
        }
        // Twenty decreases stop at 0, which is 50 %, for every bar.
        assertEquals(0, title.getProgress());
        title.setProgress(7);
        back(fonts);
        SharedPreferences prefs = context.getSharedPreferences("fontSizes", 0);
        // setProgress(7) changes only the title bar: 50 + 70 = 120; the other two stay at 50.
        assertEquals(120, prefs.getInt("font_week_title", 0));
        assertEquals(50, prefs.getInt("font_month_text", 0));
        assertEquals(50, prefs.getInt("font_event_information", 0));
    }

    /** One widget: a day widget's sizes go to its own prefs, the other types' keys stay; app sizes lock the bars. */
    @Test
    public void widgetFontSizesSavedForItsType() {
        // Widget id 7 selects the "Widget7" preferences, and type 3 shows only the day section.
        Intent intent = new Intent(context, WidgetFontSizesActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra("widget_type", 3);
        WidgetFontSizesActivity fonts = Robolectric.buildActivity(WidgetFontSizesActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, fonts.findViewById(R.id.font_settings_day).getVisibility());
        assertEquals(View.GONE, fonts.findViewById(R.id.font_settings_agenda).getVisibility());
        fonts.findViewById(R.id.button_decrease).performClick();
        fonts.findViewById(R.id.button_decrease).performClick();
        ((CheckBox) fonts.findViewById(R.id.useAppFontSizesCheckbox)).setChecked(true);
        assertFalse(fonts.findViewById(R.id.button_increase).isEnabled());
        fonts.findViewById(R.id.save_button).performClick();

        SharedPreferences prefs = context.getSharedPreferences("Widget7", 0);
        // Two decreases from 100 % give 80 % for both day sizes.
        assertEquals(80, prefs.getInt("font_day_days", 0));
        assertEquals(80, prefs.getInt("font_day_title", 0));
        assertTrue(prefs.getBoolean("use_app_font_sizes", false));
        // Keys of the other widget types are not written for a day widget.
        assertFalse(prefs.contains("font_agenda_date"));
        fonts = Robolectric.buildActivity(WidgetFontSizesActivity.class, intent).setup().get();
        assertTrue(((CheckBox) fonts.findViewById(R.id.useAppFontSizesCheckbox)).isChecked());
        // Reopened with the stored flag, the bars are locked again.
        assertFalse(fonts.findViewById(R.id.button_decrease).isEnabled());
    }

    /** The widget list opened from the settings turns the unticked sizes' providers off and the ticked ones on. */
    @Test
    public void widgetSizesChosenSetProviders() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.choose_widgets_button).performClick();
        WidgetsSelectionActivity widgets = Robolectric.buildActivity(WidgetsSelectionActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = widgets.findViewById(R.id.widgetsListview);
        // Row 13 is the 5x5 size, ticked by default; its checkbox is read from a freshly built row
        // view.
        CheckBox fiveByFive = list.getAdapter().getView(13, null, list).findViewById(R.id.widgetSelected);
        assertTrue(fiveByFive.isChecked());
        fiveByFive.performClick();
        back(widgets);

        // Back saves the unticked size as false and disables its provider component, while the
        // ticked sizes stay enabled.
        assertFalse(context.getSharedPreferences("WidgetsSelections", 0).getBoolean("widget_5x5", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(WidgetProvider5x5.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WidgetProvider4x4.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WidgetProvider2x1.class));
    }

    /** On first start: the help screen leaves only 1x1 and 4x4 offered, and the widget list shows just those ticked. */
    @Test
    public void firstStartOffersOnlyTwoSizes() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Building the help screen disables the 2x2 and 5x5 providers; 1x1 and 4x4 stay in the
        // DEFAULT state, meaning they were never changed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(WidgetProvider2x2.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(WidgetProvider5x5.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(WidgetProvider1x1.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(WidgetProvider4x4.class));

        // Its save button opens the widget list.
        help.findViewById(R.id.save_button).performClick();
        WidgetsSelectionActivity widgets = Robolectric.buildActivity(WidgetsSelectionActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        ListView list = widgets.findViewById(R.id.widgetsListview);
        boolean[] ticked = new boolean[list.getAdapter().getCount()];
        for (int i = 0; i < ticked.length; i++) {
            ticked[i] = ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.widgetSelected)).isChecked();
        }
        // Of the 14 rows, only rows 0 and 12, the two sizes left offered, are ticked.
        assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, false, false, false, false, false, true, false }, ticked);
    }

    private int state(Class<?> provider) {
        // Returns the provider component's enabled setting, where DEFAULT means it was never set.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, provider));
    }
}
