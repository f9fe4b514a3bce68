/*
 * Holds IDs of drawable resources, all with the 0x7f08 prefix, taken by ContextCompat.getDrawable,
 * ImageView.setImageResource, View.setBackgroundResource and, for app widgets,
 * RemoteViews.setImageViewResource. Many names come in plain and _dark pairs or with an _xl size;
 * that pairing exists only in the names, since each field is an independent int, so code that
 * picks a variant per theme or size must choose the matching field itself.
 */
package pelronor.bizcal;

/**
 * drawables
 */
public abstract class R$drawable {
    public static int action_addevent_white=0x7f080002;
    public static int action_calendar_activated=0x7f080003;
    public static int action_calendar_dark=0x7f080004;
    public static int action_calendar_light=0x7f080005;
    public static int action_config_addtask_dark=0x7f080008;
    public static int action_config_gear_dark=0x7f08000a;
    public static int action_config_navigateto_dark=0x7f08000c;
    public static int action_copy_white=0x7f08000f;
    public static int action_tasks_activated=0x7f08001b;
    public static int action_tasks_dark=0x7f08001c;
    public static int action_tasks_light=0x7f08001d;
    public static int action_toggle_bars_white=0x7f08001e;
    public static int action_visible_off_dark=0x7f080021;
    public static int action_visible_off_light=0x7f080022;
    public static int action_visible_on_dark=0x7f080023;
    public static int action_visible_on_light=0x7f080024;
    /**
     * A drawable used as a background through setBackgroundResource replaces the view's whole
     * background, including any padding the earlier background drawable supplied.
     */
    public static int actionbar_background_dark=0x7f080027;
    public static int actionbar_background_simple_dark=0x7f080028;
    public static int arrow_down=0x7f08002b;
    public static int arrow_down_big=0x7f08002c;
    public static int arrow_small_down_dark=0x7f080032;
    public static int arrow_small_down_white=0x7f080035;
    public static int arrow_small_up_dark=0x7f080038;
    public static int arrow_small_up_white=0x7f08003b;
    public static int arrow_up=0x7f08003c;
    public static int arrow_up_big=0x7f08003d;
    public static int btn_check_holo_dark=0x7f080044;
    public static int btn_check_holo_light=0x7f080045;
    /**
     * Drawables loaded from the same ID share one constant state, so code that tints one or
     * changes its alpha should call mutate() first, or the change shows on every other view using
     * that ID.
     */
    public static int btn_priority_high=0x7f080070;
    public static int btn_priority_low_dark=0x7f080071;
    public static int btn_priority_low_light=0x7f080072;
    public static int btn_priority_veryhigh=0x7f080075;
    public static int btn_priority_verylow_dark=0x7f080076;
    public static int btn_priority_verylow_light=0x7f080077;
    public static int calendar_down_big=0x7f080089;
    public static int calendar_down_big_dark=0x7f08008a;
    public static int calendar_today=0x7f08008d;
    public static int calendar_up_big=0x7f08008e;
    public static int calendar_up_big_dark=0x7f08008f;
    /**
     * The four screen IDs are separate ints with no arithmetic link: 0x7f0800b2 to 0x7f0800b5 are
     * consecutive here, but resource IDs are assigned by the build and are not guaranteed to stay
     * consecutive, so code should list the fields rather than add an offset to the first.
     */
    public static int dialog_upgrade_screen1=0x7f0800b2;
    public static int dialog_upgrade_screen2=0x7f0800b3;
    public static int dialog_upgrade_screen3=0x7f0800b4;
    public static int dialog_upgrade_screen4=0x7f0800b5;
    public static int holo_pointer_after=0x7f0800fc;
    public static int holo_pointer_before=0x7f0800fd;
    public static int holo_pointer_time=0x7f0800fe;
    public static int ic_action_content_new_email=0x7f08011e;
    public static int ic_action_favorite_off_dark=0x7f080120;
    public static int ic_action_favorite_off_light=0x7f080121;
    public static int ic_action_favorite_on_dark=0x7f080122;
    public static int ic_action_favorite_on_light=0x7f080123;
    public static int ic_action_navigation_collapse=0x7f080128;
    public static int invisible=0x7f08013d;
    public static int mark_timespan=0x7f08015f;
    public static int navigation_next_item=0x7f08016c;
    public static int navigation_previous_item=0x7f08016d;
    public static int next=0x7f08016e;
    public static int next_dark=0x7f08016f;
    public static int perhaps_light=0x7f080181;
    public static int photo_default_light=0x7f080183;
    public static int pointer=0x7f080185;
    public static int prev=0x7f080186;
    public static int prev_dark=0x7f080187;
    public static int refresh=0x7f080197;
    public static int refresh_dark=0x7f080198;
    public static int task_square_filled_dark=0x7f0801ca;
    public static int task_square_filled_light=0x7f0801cb;
    public static int task_square_unfilled_dark=0x7f0801cc;
    public static int task_square_unfilled_light=0x7f0801cd;
    public static int theme_point_light=0x7f0801da;
    public static int toggle_month_mode_bars=0x7f0801dd;
    public static int toggle_month_mode_text=0x7f0801de;
    public static int visible=0x7f0801df;
    public static int visible_normal=0x7f0801e1;
    public static int visible_normal_dark=0x7f0801e2;
    /**
     * On a widget these go through RemoteViews.setImageViewResource, which sends only the int; the
     * home-screen process loads the drawable from this app's installed package, so the ID must
     * exist in that installed build.
     */
    public static int widget_add=0x7f0801e4;
    public static int widget_add_dark=0x7f0801e5;
    public static int widget_add_task=0x7f0801e8;
    public static int widget_add_task_dark=0x7f0801e9;
    public static int widget_add_task_xl=0x7f0801ec;
    public static int widget_add_task_xl_dark=0x7f0801ed;
    public static int widget_add_xl=0x7f0801ee;
    public static int widget_add_xl_dark=0x7f0801ef;
    public static int widget_button_config=0x7f0801f2;
    public static int widget_button_config_dark=0x7f0801f3;
    public static int widget_button_config_xl=0x7f0801f4;
    public static int widget_button_config_xl_dark=0x7f0801f5;
    public static int widget_button_down=0x7f0801f6;
    public static int widget_button_down_dark=0x7f0801f7;
    public static int widget_button_left=0x7f0801f8;
    public static int widget_button_left_dark=0x7f0801f9;
    public static int widget_button_refresh=0x7f0801fa;
    public static int widget_button_refresh_dark=0x7f0801fb;
    public static int widget_button_refresh_xl=0x7f0801fc;
    public static int widget_button_refresh_xl_dark=0x7f0801fd;
    public static int widget_button_right=0x7f0801fe;
    public static int widget_button_right_dark=0x7f0801ff;
    public static int widget_button_up=0x7f080200;
    public static int widget_button_up_dark=0x7f080201;
    public static int widget_config=0x7f080202;
    public static int widget_config_dark=0x7f080203;
    /**
     * A widget cannot call setBackgroundResource directly; RemoteViews.setInt(viewId,
     * "setBackgroundResource", id) applies one of these shapes remotely and replaces that view's
     * whole background.
     */
    public static int widget_shape_black=0x7f08020d;
    public static int widget_shape_blue=0x7f08020e;
    public static int widget_shape_blue_green_gradient=0x7f08020f;
    public static int widget_shape_blue_navi=0x7f080210;
    public static int widget_shape_blue_navi_footer=0x7f080211;
    public static int widget_shape_carribeanblue=0x7f080212;
    public static int widget_shape_coffee=0x7f080213;
    public static int widget_shape_footer=0x7f080214;
    public static int widget_shape_green_gradient=0x7f080215;
    public static int widget_shape_grey_gradient=0x7f080216;
    public static int widget_shape_light_ocker=0x7f080217;
    public static int widget_shape_light_ocker2=0x7f080218;
    public static int widget_shape_red=0x7f080219;
    public static int widget_shape_red2=0x7f08021a;
    public static int widget_shape_sunrise=0x7f08021b;
    public static int widget_shape_violet2=0x7f08021c;
    public static int widget_shape_violet_and_white_footer=0x7f08021d;
    public static int widget_shape_violet_and_white_header=0x7f08021e;
    public static int widget_shape_white=0x7f08021f;
    public static int widget_shape_white_pure=0x7f080220;
    public static int widget_shape_yellow_footer=0x7f080221;
    public static int widget_shape_yellow_header=0x7f080222;
}
