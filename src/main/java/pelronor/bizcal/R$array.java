/*
 * Holds IDs of array resources, all sharing the 0x7f03 prefix, for calls such as
 * Resources.getStringArray or getIntArray, which return the whole array in one lookup. A lookup
 * whose ID has no entry in the packaged resource table throws Resources.NotFoundException, so each
 * value here must match the compiled resources.
 */
package pelronor.bizcal;

/**
 * contains references for string arrays
 */
public abstract class R$array {
    /**
     * Like every field in these classes, this ID is a static int that is not final, so callers
     * read it at run time rather than having it inlined, it cannot label a switch case, and
     * assigning to it would change what every later lookup through it fetches.
     */
    public static int back_button_mode_array=0x7f030000;
    public static int calendar_icon_shows_array=0x7f030001;
    public static int day_widget_shows_array=0x7f030004;
    public static int email_answers_default=0x7f030006;
    public static int event_duration=0x7f030007;
    public static int expandable_descriptions_array=0x7f030008;
    public static int hide_events_array=0x7f03000d;
    public static int history_sort_order_array=0x7f03000f;
    public static int holo_widget_array_color_themes=0x7f030011;
    public static int languages_array=0x7f03001d;
    public static int link_contact_fill_in_array=0x7f03001e;
    public static int month_view_all_day_lines_array=0x7f03001f;
    public static int notification_mode_array=0x7f030020;
    public static int ongoing_notification_show_after_array=0x7f030021;
    public static int ongoing_notification_show_before_array=0x7f030022;
    public static int ordinal_number=0x7f030023;
    public static int popup_action_array=0x7f030024;
    public static int privacy_array=0x7f030025;
    public static int reminder_array=0x7f030026;
    public static int reminder_methods=0x7f030027;
    public static int repeat_sound_array=0x7f030028;
    public static int ringtone_filter_array=0x7f030029;
    public static int scroll_mode_event_array=0x7f03002a;
    public static int search_range_array=0x7f03002b;
    public static int show_description_array=0x7f03002c;
    public static int show_keyboard_array=0x7f03002d;
    public static int snooze_array=0x7f03002e;
    public static int start_view_array=0x7f03002f;
    public static int tap_contact_name=0x7f030030;
    public static int tasks_with_exact_time_array=0x7f030031;
    public static int templates_sort_order_array=0x7f030032;
    public static int text_below_icon_shows_array=0x7f030033;
    /**
     * The labels and values are two separate arrays; code that pairs them by index relies on both
     * having the same length and order in the resources, and an index past the shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int timezone_labels=0x7f030034;
    public static int timezone_values=0x7f030035;
    public static int transparency_array=0x7f030036;
    public static int transparency_array_galaxy_s=0x7f030037;
    public static int vibration_array=0x7f030038;
    public static int vibration_length_array=0x7f030039;
    public static int weekview_all_day_lines_array=0x7f03003a;
    public static int weekview_starts_at_array=0x7f03003b;
    public static int when_adding_new_event_array=0x7f03003c;
    public static int year_all_day_treatment_array=0x7f03003d;
    public static int year_coloring_mode_array=0x7f03003e;
    public static int year_tap_on_day_array=0x7f03003f;
}
