/*
 * Holds IDs of menu resources with the 0x7f0c prefix, each inflated with MenuInflater.inflate into
 * a Menu; inflation appends items, so inflating the same ID twice into one Menu without clearing
 * it shows every item twice.
 */
package pelronor.bizcal;

public abstract class R$menu {
    public static int menu_appointment_view_activity=0x7f0c0002;
    public static int menu_appointmentlist_activity=0x7f0c0003;
    public static int menu_birthday_account_selection_activity=0x7f0c0004;
    public static int menu_calendar_selection_activity=0x7f0c0005;
    public static int menu_day_activity=0x7f0c0006;
    public static int menu_email_answers_activity=0x7f0c0007;
    public static int menu_month_activity=0x7f0c0008;
    public static int menu_new_edit_event_activity=0x7f0c0009;
    public static int menu_settings=0x7f0c000a;
    public static int menu_settings_colorpicker=0x7f0c000b;
    public static int menu_week_activity=0x7f0c000c;
    public static int menu_year_activity=0x7f0c000d;
}
