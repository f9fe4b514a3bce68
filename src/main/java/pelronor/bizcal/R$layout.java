/*
 * Holds IDs of layout resources, all with the 0x7f0b prefix, that LayoutInflater.inflate,
 * Activity.setContentView or the RemoteViews constructor turn into view trees. Each ID names a
 * whole XML layout, and the views inside it carry IDs of their own resource type, not from this
 * class. Inflating with a parent and attachToRoot false applies the layout root's parameters
 * without adding the view, which is what list adapters and fragments need.
 */
package pelronor.bizcal;

/**
 * Values rise in declaration order, from 0x7f0b0000 to 0x7f0b00e7; that order carries no meaning
 * for lookups, each of which uses only the exact int.
 */
public abstract class R$layout {
    public static int account_header_item=0x7f0b0000;
    public static int action_button=0x7f0b0001;
    public static int actionbar=0x7f0b0002;
    public static int actionbar_navigation_item=0x7f0b0004;
    public static int actionbar_navigation_item_small=0x7f0b0005;
    public static int actionbar_navigation_spinner=0x7f0b0006;
    public static int actionbar_search=0x7f0b0007;
    public static int appointment_list_activity=0x7f0b0008;
    public static int appointment_view_activity=0x7f0b0009;
    public static int appointment_view_activity_scroll_complete=0x7f0b000c;
    public static int attendee_layout=0x7f0b000d;
    public static int batch_operation_mark_range_dialog=0x7f0b0018;
    public static int batch_operation_recurrent_events_dialog=0x7f0b0019;
    public static int birthday_account_list_item=0x7f0b001a;
    public static int birthday_account_selection_activity=0x7f0b001b;
    public static int birthday_new_entry=0x7f0b001c;
    public static int birthday_reminder_activity=0x7f0b001d;
    /**
     * A layout passed to RemoteViews for an app widget is inflated in the home-screen process, so
     * it may hold only view classes that RemoteViews supports; any other view makes the widget
     * show its load-error state instead.
     */
    public static int bizcal_appwidget=0x7f0b001e;
    public static int calendar_color_activity=0x7f0b0022;
    public static int calendar_color_list_item=0x7f0b0023;
    /**
     * List-item layouts such as this one are inflated once per visible row; an adapter that reuses
     * the convertView it is handed avoids inflating again on each scroll step.
     */
    public static int calendar_list_item=0x7f0b0024;
    public static int calendar_selection_activity=0x7f0b0025;
    public static int calendar_spinner_item=0x7f0b0026;
    public static int color_list_item=0x7f0b0029;
    public static int color_picker_activity=0x7f0b002a;
    public static int color_picker_dialog=0x7f0b002b;
    public static int content_store_button=0x7f0b002d;
    public static int contentstore_dialog_activity=0x7f0b002f;
    public static int date_selection_activity=0x7f0b0032;
    public static int day_activity=0x7f0b0033;
    public static int day_details=0x7f0b0034;
    public static int day_details_listitem=0x7f0b0035;
    public static int day_entries_listitem=0x7f0b0037;
    public static int day_entries_task_listitem=0x7f0b0038;
    public static int day_layout=0x7f0b0039;
    public static int dialog_advert_or_pro=0x7f0b003b;
    public static int dialog_rateus=0x7f0b003c;
    public static int email_answers_activity=0x7f0b0040;
    public static int email_answers_edit_activity=0x7f0b0041;
    public static int email_answers_list_item=0x7f0b0042;
    public static int event_color_selection_activity=0x7f0b0043;
    public static int favorite_bar_setup_activity=0x7f0b0044;
    public static int favorite_calendar=0x7f0b0045;
    public static int file_list_item=0x7f0b0063;
    public static int font_popup=0x7f0b0064;
    public static int font_seek_bar=0x7f0b0065;
    public static int font_sizes_activity=0x7f0b0066;
    public static int help_activity=0x7f0b0068;
    public static int help_popup=0x7f0b0069;
    public static int history_auto_fill_activity=0x7f0b006a;
    public static int history_list_activity=0x7f0b006b;
    public static int history_list_item=0x7f0b006c;
    public static int import_export_choose=0x7f0b0079;
    public static int individual_reminder_activity=0x7f0b007c;
    public static int individual_ringtone_item=0x7f0b007d;
    /**
     * A Spinner adapter takes the closed-state layout in its constructor and the open-list layout
     * through setDropDownViewResource, so a spinner styled by both this item and its dropdown
     * companion needs each passed to its own call.
     */
    public static int list_item_configure_ab_spinner=0x7f0b0081;
    public static int list_item_configure_ab_spinner_dropdown=0x7f0b0082;
    public static int local_calendar_activity=0x7f0b0083;
    public static int month_activity=0x7f0b0084;
    public static int month_layout=0x7f0b0085;
    public static int new_edit_event_activity=0x7f0b0089;
    public static int ongoing_attendee_layout=0x7f0b0099;
    public static int ongoing_notification=0x7f0b009a;
    public static int ongoing_notification_settings_activity=0x7f0b009b;
    public static int reminder_edit_item=0x7f0b009d;
    public static int reminder_item_new_event=0x7f0b009e;
    public static int reminder_settings_activity=0x7f0b00a0;
    public static int reminder_settings_individual_ringtone_activity=0x7f0b00a1;
    public static int report_problem_activity=0x7f0b00a2;
    public static int seekbar_dialog=0x7f0b00a6;
    public static int seekbar_dialog_item=0x7f0b00a7;
    public static int settings_activity=0x7f0b00a8;
    public static int simple_dropdown_spinner=0x7f0b00a9;
    public static int simple_list_item_2_colorimage=0x7f0b00aa;
    public static int simple_spinner=0x7f0b00ab;
    public static int simple_spinner_on_foreground=0x7f0b00ac;
    public static int simple_spinner_single_line=0x7f0b00ad;
    public static int simple_spinner_small_single_line=0x7f0b00af;
    public static int tasks_addon_activity=0x7f0b00b0;
    public static int template_save_activity=0x7f0b00b1;
    public static int templates_list_activity=0x7f0b00b2;
    public static int templates_list_item=0x7f0b00b3;
    public static int theme_preview=0x7f0b00b4;
    public static int theme_selection_activity=0x7f0b00b5;
    public static int time_selection_activity=0x7f0b00b6;
    public static int upgradedialog_activity=0x7f0b00b7;
    /**
     * A fragment layout inflated in onCreateView should be inflated with the container and
     * attachToRoot false, because the fragment manager adds the returned view itself, and a view
     * already attached throws IllegalStateException when added again.
     */
    public static int upgradedialog_screenshot_fragment=0x7f0b00b8;
    public static int week_activity=0x7f0b00b9;
    public static int widget_agenda_day_header=0x7f0b00bb;
    public static int widget_agenda_layout=0x7f0b00bc;
    public static int widget_agenda_layout_scroll=0x7f0b00bd;
    /**
     * A layout returned from RemoteViewsFactory.getLoadingView stands in for each collection row
     * until getViewAt delivers that row.
     */
    public static int widget_agenda_loading_view=0x7f0b00be;
    public static int widget_agenda_one_event=0x7f0b00bf;
    public static int widget_agenda_one_event_scroll=0x7f0b00c0;
    public static int widget_alternative_agenda_layout=0x7f0b00c1;
    public static int widget_alternative_agenda_one_event=0x7f0b00c2;
    public static int widget_calendar_design_activity=0x7f0b00c4;
    public static int widget_calendar_selection_activity=0x7f0b00c5;
    public static int widget_configuration_activity=0x7f0b00c6;
    public static int widget_dummy_listview=0x7f0b00c7;
    public static int widget_font_sizes_activity=0x7f0b00c8;
    public static int widget_holo_agenda_list=0x7f0b00ca;
    public static int widget_holo_config_actionbar=0x7f0b00cb;
    public static int widget_holo_configuration_activity=0x7f0b00cc;
    public static int widget_holo_day_list=0x7f0b00cd;
    /**
     * If rows of a RemoteViews collection use several layouts, such as the one-line and two-line
     * items here, RemoteViewsFactory.getViewTypeCount must be at least the number of distinct
     * layouts, or rows beyond that count stay on the loading view.
     */
    public static int widget_holo_listitem_oneline=0x7f0b00cf;
    public static int widget_holo_listitem_twolines=0x7f0b00d0;
    public static int widget_holo_month=0x7f0b00d1;
    /**
     * RemoteViews.addView can nest a RemoteViews built from a cell layout inside one built from a
     * row layout; every nested layout is bound by the same limits on view classes as the outer
     * widget layout.
     */
    public static int widget_holo_month_cell_day_bars_four=0x7f0b00d3;
    public static int widget_holo_month_cell_day_bars_two=0x7f0b00d4;
    public static int widget_holo_month_cell_day_text=0x7f0b00d5;
    public static int widget_holo_month_cell_header=0x7f0b00d6;
    public static int widget_holo_month_cell_text_entry_event=0x7f0b00d7;
    public static int widget_holo_month_cell_text_entry_task=0x7f0b00d8;
    public static int widget_holo_month_row_header=0x7f0b00d9;
    public static int widget_holo_month_row_week=0x7f0b00da;
    public static int widget_holo_previewsettings_fragment=0x7f0b00db;
    public static int widget_icon_layout=0x7f0b00dc;
    public static int widget_launcherpro_agenda_one_event=0x7f0b00dd;
    public static int widget_layout=0x7f0b00de;
    public static int widget_list_item=0x7f0b00df;
    public static int widget_month_layout=0x7f0b00e0;
    public static int widget_no_event=0x7f0b00e1;
    public static int widget_one_event=0x7f0b00e2;
    public static int widget_week_layout=0x7f0b00e3;
    public static int widget_week_top_button=0x7f0b00e4;
    public static int widgets_selection_activity=0x7f0b00e5;
    public static int year_activity=0x7f0b00e6;
    public static int year_coloring_mode_activity=0x7f0b00e7;
}
