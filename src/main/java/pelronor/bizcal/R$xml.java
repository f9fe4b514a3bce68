/*
 * Maps XML resource names to int IDs; each name joins pref_widget_holo_ with a view word and a
 * section word.
 */
package pelronor.bizcal;

public abstract class R$xml {
    /**
     * The ID is only a handle; reading the XML itself goes through Resources.getXml(int) or an API
     * taking an XML resource ID.
     */
    public static int pref_widget_holo_agenda_advanced = 2131886084;
    public static int pref_widget_holo_agenda_appearance = 2131886085;
    public static int pref_widget_holo_agenda_features = 2131886086;
    public static int pref_widget_holo_day_advanced = 2131886087;
    public static int pref_widget_holo_day_appearance = 2131886088;
    public static int pref_widget_holo_day_features = 2131886089;
    public static int pref_widget_holo_month_advanced = 2131886090;
    public static int pref_widget_holo_month_appearance = 2131886091;
    public static int pref_widget_holo_month_appearance_backgroundcolors = 2131886092;
    public static int pref_widget_holo_month_features = 2131886093;
}
