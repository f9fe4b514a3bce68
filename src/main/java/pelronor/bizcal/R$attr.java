/*
 * Holds IDs of theme attributes, all with the 0x7f04 prefix. An attribute ID names a slot that the
 * current theme fills rather than a value, so it is read through Theme.resolveAttribute or
 * obtainStyledAttributes, and the same ID can yield different colors or icons under different
 * themes.
 */
package pelronor.bizcal;

/**
 * Passing one of these IDs straight to Resources.getColor or getDrawable treats the attribute ID
 * itself as a resource and throws Resources.NotFoundException instead of reading the themed value.
 */
public abstract class R$attr {
    public static int border_color=0x7f040006;
    public static int btn_colorpicker_background=0x7f040007;
    public static int color_background=0x7f040015;
    public static int color_background_dialog=0x7f040016;
    public static int color_background_dim=0x7f040018;
    public static int color_foreground=0x7f04001e;
    public static int color_highlight_monthview=0x7f04001f;
    public static int color_highlight_on_bg=0x7f040020;
    public static int color_weekview_allday=0x7f040023;
    public static int divider_color=0x7f040029;
    /**
     * When the theme points an icon attribute at a drawable, resolveAttribute with resolveRefs
     * true leaves that drawable's ID in TypedValue.resourceId, which then needs its own
     * getDrawable call.
     */
    public static int icon_action_add=0x7f04003d;
    public static int icon_action_addEvent=0x7f04003e;
    public static int icon_action_add_person=0x7f04003f;
    public static int icon_action_copy=0x7f040042;
    public static int icon_action_delete=0x7f040043;
    public static int icon_action_drag=0x7f040044;
    public static int icon_action_drag_off=0x7f040045;
    public static int icon_action_edit=0x7f040046;
    public static int icon_action_help=0x7f040048;
    public static int icon_action_number_months=0x7f04004a;
    public static int icon_action_search=0x7f04004c;
    public static int icon_action_share=0x7f04004d;
    public static int icon_action_toggle_bars=0x7f04004f;
    public static int icon_action_toggle_text=0x7f040050;
    public static int icon_action_undo=0x7f040051;
    public static int icon_collapse=0x7f040056;
    public static int icon_expand=0x7f040057;
    public static int icon_perhaps=0x7f040064;
    public static int icon_spinner=0x7f040069;
    public static int text_color=0x7f040088;
    public static int text_color_disabled=0x7f04008b;
    public static int text_color_monthday_popup=0x7f04008d;
    public static int text_color_spinner=0x7f04008e;
    public static int text_color_spinner_dropdown=0x7f04008f;
    public static int theme_name=0x7f040090;
}
