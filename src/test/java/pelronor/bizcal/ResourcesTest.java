/*
 * Checks the resources and layouts the app code relies on. The first test compares R constants
 * with fixed numbers. It then reads those raw numbers through Resources, to show that each one
 * still resolves to a usable string, array, style or drawable. It also resolves the theme_name and
 * icon_action_help attributes under two styles. The second test uses assertViews to inflate each
 * main screen's layout under both styles, and checks that every listed id is there as the view
 * class its activity expects. concat joins a shared id list with a layout's own ids, so the
 * multi-select bar and event-view ids are written once.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.ex.chips.RecipientEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: resources keep the ids the first commit's R files pinned. Issue 4: the main screens' layouts hold the views their activities look up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedIdsReadBackTheResourcesTheCodeUses() {
        // The numbers given by the first commit's R$string, R$array, R$style and R$drawable (attrs take
        // aapt's attr type id, so they are looked up by name).
        assertEquals(2131690413, R.string.widget_agenda_no_events);
        assertEquals(2131690334, R.string.theme_name_dark);
        assertEquals(2131690338, R.string.theme_name_old_school);
        // Array ids are written in hex and string and style ids in decimal; both are compared as
        // plain ints.
        assertEquals(0x7f030007, R.array.event_duration);
        assertEquals(0x7f03002f, R.array.start_view_array);
        assertEquals(2131755028, R.style.Dark_Holo);
        assertEquals(2131755066, R.style.OldSchool_Light);
        assertEquals(0x7f0801e4, R.drawable.widget_add);

        // Reading a string through its raw id shows the number resolves in the packaged resources;
        // a non-empty result is enough to show it is a real string entry.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertFalse(res.getString(2131690413).isEmpty());
        // The settings spinner position indexes EVENT_TIMES; main starts one of five views.
        assertEquals(NewEditEventActivity.EVENT_TIMES.length, res.getStringArray(0x7f030007).length);
        // Five start views means valid spinner positions 0 to 4.
        assertEquals(5, res.getStringArray(0x7f03002f).length);
        // ThemeActivity compares the theme's theme_name with the theme's name string; the action bar resolves its icons.
        int[][] themes = {{2131755028, 2131690334}, {2131755066, 2131690338}};
        for (int[] theme : themes) {
            Resources.Theme t = res.newTheme();
            // The theme is fresh, so applying with force true just loads the style's values into
            // it.
            t.applyStyle(theme[0], true);
            TypedValue value = new TypedValue();
            // Passing true as the third argument makes resolveAttribute follow references, so
            // value.string holds the final text rather than a reference id.
            assertTrue(t.resolveAttribute(R.attr.theme_name, value, true));
            assertEquals(res.getString(theme[1]), value.string.toString());
            // The same TypedValue is reused. After the icon attribute resolves, its resourceId
            // names a drawable, and that drawable must load with this theme applied.
            assertTrue(t.resolveAttribute(R.attr.icon_action_help, value, true));
            assertNotNull(res.getDrawable(value.resourceId, t));
        }
        // Passing null as the theme loads the widget drawable without any theme attributes.
        assertNotNull(res.getDrawable(0x7f0801e4, null));
    }

    /** Inflates the layout under the theme, as setContentView does, and checks each id is there with the type the code casts to. */
    private static void assertViews(int style, int layout, Object... idsAndTypes) {
        // The wrapper applies the style as an activity theme would, so views that read theme
        // attributes inflate the same way they do on screen.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
        // A FrameLayout root gives the inflated views layout params from a real parent.
        // attachToRoot true puts the tree under root, so findViewById searches it.
        ViewGroup root = new FrameLayout(themed);
        LayoutInflater.from(themed).inflate(layout, root, true);
        // Entry names make failure messages readable, for example "month_activity/day1" rather
        // than two raw numbers.
        String name = themed.getResources().getResourceEntryName(layout);
        // idsAndTypes alternates an id and a class. With an odd length, the i + 1 read would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            // The R.id ints were autoboxed when passed as varargs, so they are unboxed here.
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            View view = root.findViewById(id);
            String what = name + "/" + themed.getResources().getResourceEntryName(id);
            // A missing id fails here with its layout/id name, before the view.getClass() call
            // below could throw NullPointerException.
            assertNotNull(what, view);
            // isInstance also accepts subclasses. Listing View.class therefore only checks that
            // the view is present, and ViewGroup.class that it can hold children.
            assertTrue(what + " is " + view.getClass().getName(), type.isInstance(view));
        }
    }

    @Test
    public void mainScreenLayoutsHoldTheViewsTheirActivitiesLookUp() {
        // Id and class pairs shared by both event-view layouts; each class is the one the event
        // screen code casts that view to.
        Object[] eventView = {R.id.entryTitle, TextView.class, R.id.entryTime, TextView.class, R.id.entryDate, TextView.class,
                R.id.repeatRule, TextView.class, R.id.entryLocationLayout, View.class, R.id.entryLocation, TextView.class,
                R.id.entryLocationImage, View.class, R.id.entryDescription, TextView.class, R.id.linkedContactGeneralLayout, View.class,
                R.id.linkedContactLayout, LinearLayout.class, R.id.linkedContactTextView, TextView.class,
                R.id.linked_contact_badge, QuickContactBadge.class, R.id.scrollView, ScrollView.class,
                R.id.entryDescriptionLayout, ViewGroup.class, R.id.collapseExpand, ViewGroup.class, R.id.entryCalendarName, TextView.class,
                R.id.alarmsLayout, ViewGroup.class, R.id.add_reminder, ImageButton.class, R.id.attendeeLayout, LinearLayout.class,
                R.id.organizerLayout, LinearLayout.class, R.id.selfAttendeeLayout, LinearLayout.class, R.id.mailAttendeesLayout, LinearLayout.class,
                R.id.allAttendeesLayout, View.class, R.id.entryOrganizer, TextView.class, R.id.org_badge, QuickContactBadge.class,
                R.id.attendingRadioGroup, RadioGroup.class, R.id.attending_yes, RadioButton.class, R.id.attending_no, RadioButton.class,
                R.id.attending_maybe, RadioButton.class, R.id.mail_all_attendees_text_view, TextView.class};
        // The multi-selection bar, which day_activity and appointment_list_activity both contain.
        Object[] multiSelect = {R.id.events_selected_count, TextView.class, R.id.cancel_multi_select, ImageButton.class,
                R.id.mark_all_or_range, ImageButton.class, R.id.delete_selected_button, Button.class, R.id.move_selected_button, Button.class,
                R.id.copy_selected_button, Button.class, R.id.multi_selection_buttons_layout, View.class, R.id.multi_selection_counter_layout, View.class};
        // Every layout is inflated under both styles, so a view whose inflation depends on a theme
        // attribute is checked under each theme.
        for (int style : new int[]{R.style.Dark_Holo, R.style.OldSchool_Light}) {
            // Custom views such as FavoriteCalendarLayout and WeekView are matched by their own
            // classes, so this also shows that their constructors accept the themed context and
            // the layout attributes.
            assertViews(style, R.layout.month_activity, R.id.viewswitcher, ViewSwitcher.class, R.id.favCalLayout, FavoriteCalendarLayout.class,
                    R.id.day1, TextView.class, R.id.day2, TextView.class, R.id.day3, TextView.class, R.id.day4, TextView.class,
                    R.id.day5, TextView.class, R.id.day6, TextView.class, R.id.day7, TextView.class);
            assertViews(style, R.layout.week_activity, R.id.seekBarDays, SeekBar.class, R.id.weekView, WeekView.class,
                    R.id.weekViewTop, WeekViewTop.class, R.id.weekViewLeft, WeekViewLeft.class, R.id.favCalLayout, FavoriteCalendarLayout.class,
                    R.id.seekBarDaysLayout, View.class);
            // concat puts the shared bar first and this layout's own pairs after it.
            assertViews(style, R.layout.day_activity, concat(multiSelect, R.id.day_layout, LinearLayout.class,
                    R.id.day_activity_viewswitcher, ViewSwitcher.class));
            assertViews(style, R.layout.appointment_list_activity, concat(multiSelect, R.id.appointment_list_layout, LinearLayout.class,
                    R.id.dayEntriesListView, DayEntriesListView.class, android.R.id.empty, TextView.class));
            assertViews(style, R.layout.year_activity, R.id.year_activity_viewswitcher, ViewSwitcher.class);
            // The two event-view variants share eventView and differ only in the container that
            // holds the body.
            assertViews(style, R.layout.appointment_view_activity, concat(eventView, R.id.appointment_view_body, View.class));
            assertViews(style, R.layout.appointment_view_activity_scroll_complete, concat(eventView, R.id.appointment_view_body_and_header, View.class));
            // The new-event form holds both an autocomplete view and a plain edit view for the
            // title and for the location, and all four must be present.
            assertViews(style, R.layout.new_edit_event_activity, R.id.title_autocomplete_view, AutoCompleteTextView.class,
                    R.id.title_edit_view, EditText.class, R.id.title_history, ImageButton.class, R.id.location_autocomplete_view, AutoCompleteTextView.class,
                    R.id.location_edit_view, EditText.class, R.id.location_history, ImageButton.class, R.id.description, TextView.class,
                    R.id.guests_chips_ui, RecipientEditTextView.class, R.id.dateFromButton, Button.class, R.id.timeFromButton, Button.class,
                    R.id.dateTilButton, Button.class, R.id.timeTilButton, Button.class, R.id.allDayCheckBox, CheckBox.class,
                    R.id.color_button, ImageButton.class, R.id.calendarSpinner, Spinner.class, R.id.day_overview, NewEditEventDayOverview.class,
                    R.id.day_overview_layout, LinearLayout.class, R.id.repeatSpinner, Spinner.class, R.id.repeatLayout, LinearLayout.class,
                    R.id.repeatDetailsLayout, LinearLayout.class, R.id.repeatSummary, TextView.class, R.id.repeatLastWeekLayout, LinearLayout.class,
                    R.id.repeatLastWeekCountCheckBox, CheckBox.class, R.id.repeatLastWeekCountTextView, TextView.class,
                    R.id.repeatLastWeekLastCheckBox, CheckBox.class, R.id.repeatLastWeekLastTextView, TextView.class,
                    R.id.repeatOptionLayout, LinearLayout.class, R.id.repeatOptionSpinner, Spinner.class, R.id.repeatOptionText, TextView.class,
                    R.id.mondayCheckbox, CheckBox.class, R.id.tuesdayCheckbox, CheckBox.class, R.id.wednesdayCheckbox, CheckBox.class,
                    R.id.thursdayCheckbox, CheckBox.class, R.id.fridayCheckbox, CheckBox.class, R.id.saturdayCheckbox, CheckBox.class,
                    R.id.sundayCheckbox, CheckBox.class, R.id.weekDayTextLayout, LinearLayout.class, R.id.mondayText, TextView.class,
                    R.id.tuesdayText, TextView.class, R.id.wednesdayText, TextView.class, R.id.thursdayText, TextView.class,
                    R.id.fridayText, TextView.class, R.id.saturdayText, TextView.class, R.id.sundayText, TextView.class,
                    R.id.fixedNumberCheckBox, CheckBox.class, R.id.repeatFixedNumberLayout, LinearLayout.class, R.id.fixedNumberSpinner, Spinner.class,
                    R.id.endDateCheckBox, CheckBox.class, R.id.repeatsUntilLayout, LinearLayout.class, R.id.endDateButton, Button.class,
                    R.id.allReminderLayout, LinearLayout.class, R.id.newReminderButton, ImageButton.class, R.id.newReminderTextView, TextView.class,
                    R.id.transparencySpinner, Spinner.class, R.id.privacySpinner, Spinner.class, R.id.banner_admob, LinearLayout.class,
                    R.id.pro_ad_layout, LinearLayout.class, R.id.banner_space, View.class, R.id.linked_to_layout, LinearLayout.class,
                    R.id.linked_to_name, TextView.class, R.id.remove_contact_link, ImageButton.class, R.id.newReminderLayout, View.class,
                    R.id.inputElementsScrollView, ScrollView.class, R.id.default_template_layout, View.class, R.id.template_name, TextView.class);
            // The settings screen: each button, checkbox, spinner and section layout that the
            // settings code looks up.
            assertViews(style, R.layout.settings_activity, R.id.placeForActionbar, ViewSwitcher.class, R.id.settings_scrollview, ScrollView.class,
                    R.id.start_time_button, Button.class, R.id.end_time_button, Button.class, R.id.show_week_numbers_checkbox, CheckBox.class,
                    R.id.week_show_week_numbers_checkbox, CheckBox.class, R.id.month_show_saturday_checkbox, CheckBox.class,
                    R.id.month_show_sunday_checkbox, CheckBox.class, R.id.auto_complete_title_checkbox, CheckBox.class,
                    R.id.auto_complete_location_checkbox, CheckBox.class, R.id.auto_capitalize_checkbox, CheckBox.class,
                    R.id.agenda_return_to_today_checkbox, CheckBox.class, R.id.agenda_highlight_header_checkbox, CheckBox.class,
                    R.id.hide_declined_events_checkbox, CheckBox.class, R.id.show_overdue_today_checkbox, CheckBox.class,
                    R.id.hide_completed_tasks_checkbox, CheckBox.class, R.id.year_view_only_upcoming_checkbox, CheckBox.class,
                    R.id.color_picker_monsat, ImageButton.class, R.id.color_picker_monsun, ImageButton.class, R.id.color_picker_lastnext, ImageButton.class,
                    R.id.color_picker_weeksat, ImageButton.class, R.id.color_picker_weeksun, ImageButton.class, R.id.color_picker_today, ImageButton.class,
                    R.id.language_spinner, Spinner.class, R.id.week_start_day_spinner, Spinner.class, R.id.start_view_spinner, Spinner.class,
                    R.id.popup_action_spinner, Spinner.class, R.id.reminder_spinner, Spinner.class, R.id.event_time_spinner, Spinner.class,
                    R.id.standard_privacy_spinner, Spinner.class, R.id.standard_show_me_as_spinner, Spinner.class,
                    R.id.standard_calendar_spinner, Spinner.class, R.id.back_button_spinner, Spinner.class,
                    R.id.tasks_with_exact_time_spinner, Spinner.class, R.id.month_bg_sat_spinner, Spinner.class, R.id.month_bg_sun_spinner, Spinner.class,
                    R.id.month_bg_last_next_spinner, Spinner.class, R.id.week_bg_sat_spinner, Spinner.class, R.id.week_bg_sun_spinner, Spinner.class,
                    R.id.week_bg_today_spinner, Spinner.class, R.id.startup_days_spinner, Spinner.class, R.id.weekview_starts_at_spinner, Spinner.class,
                    R.id.weekview_all_day_lines_spinner, Spinner.class, R.id.month_view_all_day_lines_spinner, Spinner.class,
                    R.id.agenda_search_range_spinner, Spinner.class, R.id.agenda_show_description_spinner, Spinner.class,
                    R.id.day_view_show_description_spinner, Spinner.class, R.id.show_keyboard_spinner, Spinner.class,
                    R.id.link_contact_fill_in_spinner, Spinner.class, R.id.tap_on_contact_name_spinner, Spinner.class,
                    R.id.scroll_mode_spinner, Spinner.class, R.id.expandable_descriptions_spinner, Spinner.class,
                    R.id.when_adding_new_event_spinner, Spinner.class, R.id.year_view_tap_on_day_spinner, Spinner.class,
                    R.id.year_view_coloring_details_button, Button.class, R.id.appearance_favorite_bar_button, Button.class,
                    R.id.change_calendar_colors, Button.class, R.id.edit_font_sizes, Button.class, R.id.reminder_settings_button, Button.class,
                    R.id.import_export_button, Button.class, R.id.manage_templates_button, Button.class, R.id.theme_button, Button.class,
                    R.id.ongoing_notification_settings_button, Button.class, R.id.choose_widgets_button, Button.class,
                    R.id.about_button, Button.class, R.id.show_privacy_policy_button, Button.class, R.id.tasks_settings_button, Button.class,
                    R.id.edit_quick_responses_button, Button.class, R.id.tasks_layout, View.class, R.id.font_sizes_layout, View.class,
                    R.id.link_contact_fill_in_layout, View.class, R.id.auto_complete_title_layout, View.class,
                    R.id.auto_complete_location_layout, View.class, R.id.reminder_settings_layout, View.class, R.id.maintenance_layout, View.class,
                    R.id.import_export_layout, View.class, R.id.manage_templates_layout, View.class, R.id.when_adding_new_events_layout, View.class,
                    R.id.theme_selection_layout, View.class, R.id.quick_responses_layout, View.class, R.id.choose_widgets_layout, View.class,
                    R.id.bday_accounts_button, View.class, R.id.bday_remind_time_button, View.class, R.id.core_hours_layout, View.class,
                    R.id.setting_month_view_layout, View.class, R.id.settings_week_view_layout, View.class,
                    R.id.settings_agenda_day_view_layout, View.class, R.id.settings_event_details_view_layout, View.class,
                    R.id.settings_new_event_layout, View.class, R.id.settings_year_view_layout, View.class,
                    R.id.settings_general_layout, View.class, R.id.birthday_title, View.class, R.id.tasks_settings_textview, View.class);
        }
    }

    /**
     * Copies shared and then own into a new array, leaving both inputs as they were. For example,
     * multiSelect's 16 entries plus day_activity's 4 make a 20-entry array, with the own pairs
     * starting at index 16.
     */
    private static Object[] concat(Object[] shared, Object... own) {
        Object[] all = new Object[shared.length + own.length];
        System.arraycopy(shared, 0, all, 0, shared.length);
        System.arraycopy(own, 0, all, shared.length, own.length);
        return all;
    }
}
