/*
 * Maps each named text resource of the app to the int ID that Android lookups such as
 * Context.getString(int) and Resources.getString(int) accept. The class has only public static int
 * fields and no methods, so there is no call order to keep and no state beyond the numbers
 * themselves. A caller reads a field by name, for instance R$string.cancel, and passes the number
 * to a resource API, which returns the text for the device's current configuration. Fields are
 * listed in ASCII order of their names, and their values rise in the same order.
 */
package pelronor.bizcal;

/**
 * Declared abstract with no abstract members, so it cannot be created with new and every field is
 * read statically through the class name. Because the fields are static but not final, they are
 * not compile-time constants: javac does not inline them into callers, and they cannot appear as
 * case labels in a switch, so code that branches on a string ID has to compare with if/else
 * instead.
 */
public abstract class R$string {
    /**
     * Each number must equal the ID that the app's built resource table gives the string of the
     * same name; if a value here is changed by hand, a lookup returns whichever string owns that
     * ID, or Resources.getString throws Resources.NotFoundException when none does.
     */
    public static int accept_export = 2131689473;
    /**
     * All values in this class lie between 2131689473 and 2131690455 (yes), below
     * Integer.MAX_VALUE of 2147483647, so holding or comparing them as int cannot overflow; none
     * is 0, which Android resource calls treat as no resource.
     */
    public static int accept_import = 2131689474;
    /**
     * The value jumps from 2131689474 to 2131689480 between neighbours, so IDs are not contiguous
     * and no code may reach one string's ID by adding an offset to another's.
     */
    public static int adding_different_calendars = 2131689480;
    public static int advert_or_pro_text_personalizing_ads = 2131689487;
    public static int agenda_and_day_view = 2131689489;
    public static int agenda_date = 2131689490;
    public static int ago = 2131689495;
    public static int allday = 2131689497;
    /**
     * allday (2131689497) and alldayCheckBox (2131689498) are distinct identifiers because Java
     * names are case-sensitive and a longer name is a different field; picking the wrong one still
     * compiles and yields the other string.
     */
    public static int alldayCheckBox = 2131689498;
    /**
     * am (2131689499) and pm (2131690172) are 673 apart because position follows name order, not
     * meaning; code that needs both must name each field rather than assume related strings sit
     * next to each other.
     */
    public static int am = 2131689499;
    public static int and = 2131689500;
    public static int appearance_favorite_bar_button_text = 2131689503;
    public static int appointment_details = 2131689504;
    public static int ask_save_template = 2131689505;
    public static int at = 2131689506;
    public static int attendees = 2131689507;
    public static int auto_fill_active = 2131689513;
    public static int available_widgets = 2131689515;
    /**
     * The batch_ names occupy the run 2131689521 to 2131689527, but the class offers no array or
     * lookup by prefix, so code that walks such a group must list every field it uses explicitly.
     */
    public static int batch_delete_confirm = 2131689521;
    public static int batch_delete_confirm_panic = 2131689522;
    public static int batch_operation_action_for_recurrent_events = 2131689523;
    public static int batch_operation_always_ask = 2131689524;
    public static int batch_operation_delete_all = 2131689525;
    public static int batch_operation_delete_instances = 2131689526;
    public static int batch_operation_delete_this_and_future = 2131689527;
    public static int bc1_upgrade_dialog_desc_sale = 2131689531;
    public static int bday_accounts = 2131689537;
    public static int birthday = 2131689546;
    public static int birthday_cal_entry = 2131689548;
    public static int birthday_calendar_create = 2131689549;
    /**
     * birthday_delete_entry1 (2131689550) and birthday_delete_entry2 (2131689551) differ only in
     * the trailing digit, which is part of the name; each resolves on its own, so showing both
     * takes two lookups.
     */
    public static int birthday_delete_entry1 = 2131689550;
    public static int birthday_delete_entry2 = 2131689551;
    public static int birthday_edit_entry_headline = 2131689552;
    public static int birthday_please_wait = 2131689554;
    public static int birthday_reminder_headline = 2131689557;
    public static int birthday_update_account_finished = 2131689558;
    public static int calendar = 2131689560;
    public static int calendar_colors = 2131689562;
    public static int calendar_contains_events = 2131689563;
    public static int calendar_not_found = 2131689567;
    public static int calendar_setup_instructions_ics = 2131689571;
    public static int calendar_sync = 2131689572;
    public static int cancel = 2131689574;
    public static int cant_move_instance = 2131689575;
    /**
     * changeLog precedes change_calendar_colors because uppercase L is 76 in ASCII and the
     * underscore is 95; the same rule puts chooseGuestImport before choose_action and copyEvent
     * before copying_events, and the values 2131689576 and 2131689577 follow that order.
     */
    public static int changeLog = 2131689576;
    public static int change_calendar_colors = 2131689577;
    public static int channel_description_ongoing_reminders = 2131689579;
    public static int channel_name_ongoing_reminders = 2131689580;
    public static int chooseGuestImport = 2131689583;
    public static int choose_action = 2131689584;
    public static int choose_default_template = 2131689585;
    public static int choose_response = 2131689587;
    public static int clear_default_template = 2131689589;
    public static int close = 2131689590;
    public static int color_picker_activity = 2131689592;
    public static int color_picker_custom = 2131689593;
    public static int color_shades = 2131689594;
    public static int confirm_clear_history = 2131689616;
    public static int confirm_delete = 2131689617;
    public static int confirm_delete_task = 2131689618;
    public static int confirm_delete_template = 2131689619;
    public static int contact_account_type_phone = 2131689620;
    public static int copy = 2131689622;
    public static int copyEvent = 2131689623;
    public static int copying_events = 2131689627;
    /**
     * The six cp_ fields run from 2131689628 to 2131689633 without gaps; the shared prefix is only
     * naming, and nothing in the class links them beyond it.
     */
    public static int cp_mon_lastnext = 2131689628;
    public static int cp_mon_sat = 2131689629;
    public static int cp_mon_sun = 2131689630;
    public static int cp_today = 2131689631;
    public static int cp_week_sat = 2131689632;
    public static int cp_week_sun = 2131689633;
    public static int create_bday_cal_headline = 2131689634;
    public static int create_template = 2131689636;
    public static int creating_export = 2131689637;
    public static int creating_import = 2131689638;
    public static int daily = 2131689639;
    /**
     * dateformat_eu and dateformat_us are two independent IDs; the class carries no logic to
     * choose between them, so whichever field a caller passes is the only one resolved.
     */
    public static int dateformat_eu = 2131689641;
    public static int dateformat_remaining_days = 2131689642;
    public static int dateformat_us = 2131689643;
    public static int day = 2131689644;
    public static int day_numbers = 2131689645;
    public static int day_or_days = 2131689646;
    public static int days = 2131689649;
    public static int days_ahead = 2131689650;
    public static int default_color = 2131689654;
    public static int default_template_not_set = 2131689656;
    public static int default_view = 2131689658;
    /**
     * deleteEvent uses camelCase while neighbours such as delete_calendar_confirm use underscores;
     * callers must copy the exact spelling, since a reference to delete_event would not compile.
     */
    public static int deleteEvent = 2131689660;
    public static int delete_calendar_confirm = 2131689662;
    public static int delete_item = 2131689663;
    public static int delete_read_only_message = 2131689664;
    public static int delete_recurrent_events = 2131689665;
    public static int delete_repeated_event = 2131689667;
    public static int delete_template = 2131689668;
    public static int deleting_events = 2131689669;
    public static int description = 2131689670;
    public static int does_not_repeat = 2131689678;
    public static int download_addon = 2131689681;
    public static int drag_read_only_message = 2131689683;
    public static int editEvent = 2131689685;
    public static int edit_calendar = 2131689688;
    public static int edit_font_sizes = 2131689691;
    public static int edit_local_calendar = 2131689692;
    public static int edit_read_only_message = 2131689695;
    public static int edit_tasklist = 2131689697;
    public static int edit_template = 2131689698;
    public static int email_invalid = 2131689700;
    public static int email_with_ical = 2131689701;
    public static int enable_reminders_question = 2131689704;
    public static int enable_scrollable_mode_warning = 2131689707;
    public static int end_date = 2131689708;
    public static int end_date_before_start_date = 2131689709;
    public static int end_multi_select = 2131689710;
    public static int end_time = 2131689711;
    public static int end_time_before_start = 2131689712;
    public static int enter_calendar_name = 2131689713;
    public static int error_creating_local_calendar = 2131689715;
    public static int error_custom_sound = 2131689716;
    public static int error_reminder_not_saved = 2131689717;
    public static int event = 2131689718;
    public static int event_date = 2131689719;
    public static int event_details_view = 2131689720;
    public static int event_instances_could_not_be_deleted_or_edited = 2131689721;
    public static int events = 2131689724;
    public static int events_copied = 2131689725;
    public static int events_deleted = 2131689726;
    public static int events_moved = 2131689727;
    public static int every = 2131689728;
    public static int every_weekday = 2131689730;
    public static int explanation_auto_fill_locations = 2131689733;
    public static int explanation_auto_fill_titles = 2131689734;
    public static int explanation_export = 2131689735;
    public static int explanation_import = 2131689736;
    public static int export_done = 2131689740;
    public static int export_error = 2131689741;
    public static int export_save_to_sd = 2131689743;
    public static int export_send_as_email = 2131689744;
    /**
     * fill_history is 2131689846, 102 above export_send_as_email at 2131689744, another gap that
     * means nothing to callers; only a value's equality with a resource's ID matters.
     */
    public static int fill_history = 2131689846;
    public static int fixed_number = 2131689849;
    public static int font_description = 2131689851;
    public static int font_location = 2131689852;
    public static int font_sizes = 2131689853;
    public static int font_time = 2131689854;
    public static int font_title = 2131689855;
    public static int formatted_year = 2131689856;
    public static int from = 2131689858;
    /**
     * These three IDs name text resources like the rest; the text they resolve to is read at run
     * time from the resource data, so changing that text needs no edit to this class.
     */
    public static int fyber_app_id = 2131689876;
    public static int fyber_placement_id_adcolony = 2131689877;
    public static int fyber_placement_id_adcolony_my_target = 2131689878;
    public static int go_to_next_day = 2131689882;
    public static int go_to_reminder_settings = 2131689883;
    public static int go_to_today = 2131689884;
    /**
     * Every value is written out literally, so deleting one field here does not renumber the
     * others; the remaining help_ fields keep their numbers, e.g. help_day_activity stays
     * 2131689899.
     */
    public static int help_appointmentlist_activity = 2131689890;
    public static int help_appointmentview_activity = 2131689891;
    public static int help_birthday_account_selection_activity = 2131689892;
    public static int help_calendar_color_activity = 2131689893;
    public static int help_calendar_selection_activity_ics = 2131689895;
    public static int help_color_picker_activity = 2131689896;
    public static int help_date_selection_activity_end_date = 2131689897;
    public static int help_date_selection_activity_start_date = 2131689898;
    public static int help_day_activity = 2131689899;
    public static int help_email_answers_activity = 2131689900;
    public static int help_favorite_bar_setup_activity = 2131689901;
    public static int help_font_sizes_activity = 2131689902;
    public static int help_ical_export_activity = 2131689904;
    public static int help_ical_import_activity = 2131689905;
    public static int help_month_activity = 2131689906;
    public static int help_new_edit_event_activity = 2131689907;
    public static int help_reminder_settings_activity = 2131689908;
    public static int help_reminder_settings_individual_ringtone_activity = 2131689909;
    public static int help_report_problem_activity = 2131689910;
    public static int help_settings_activity = 2131689911;
    public static int help_theme_selection_activity = 2131689912;
    public static int help_week_activity = 2131689913;
    public static int help_widgets_selection_activity = 2131689914;
    public static int help_year_activity = 2131689915;
    public static int help_year_coloring_mode_activity = 2131689916;
    public static int hide = 2131689917;
    public static int hide_after = 2131689918;
    public static int hint_agenda_deprecated = 2131689925;
    public static int hint_first_setup = 2131689928;
    public static int hint_month_deprecated = 2131689929;
    public static int hint_widget_selection_ics = 2131689934;
    public static int hint_year_mode_length_events = 2131689936;
    public static int hint_year_mode_number_events = 2131689937;
    public static int hint_year_tap_month_header = 2131689938;
    public static int holo_widget_appearance = 2131689944;
    public static int holo_widget_elements = 2131689964;
    public static int holo_widget_features = 2131689965;
    public static int holo_widget_month_mode_bars = 2131689970;
    public static int holo_widget_settings_single_line = 2131689977;
    /**
     * hour (2131689986) and hours (2131689987) are separate names with separate IDs; an int ID
     * carries no count, so choosing between them by quantity is the caller's job.
     */
    public static int hour = 2131689986;
    public static int hours = 2131689987;
    public static int ical_export = 2131689999;
    public static int ical_import = 2131690000;
    public static int ical_import_header = 2131690001;
    public static int icon_no_event = 2131690002;
    public static int import_done = 2131690005;
    public static int import_done_title = 2131690006;
    public static int import_done_with_errors = 2131690007;
    public static int import_done_with_exceptions = 2131690008;
    public static int import_done_with_exceptions_and_errors = 2131690009;
    public static int import_fail = 2131690010;
    public static int import_failed = 2131690011;
    public static int import_failed_zero_import = 2131690012;
    public static int importing = 2131690020;
    public static int individual_ringtones = 2131690024;
    public static int info_edit_repeated_event = 2131690026;
    /**
     * Despite the name, this field belongs to the string table and its value lies in the string
     * range, so it must be resolved with a string lookup; Resources.getDimension with this ID
     * fails because no dimension has it.
     */
    public static int label_height = 2131690030;
    public static int last = 2131690034;
    public static int last_used = 2131690035;
    public static int letsgo = 2131690037;
    public static int linked_to_message = 2131690042;
    public static int local_account_name = 2131690045;
    public static int local_calendar_created = 2131690047;
    public static int location = 2131690049;
    public static int mail_all_attendees = 2131690050;
    public static int mark_range = 2131690055;
    public static int mark_range_hint = 2131690056;
    public static int maybe_later = 2131690058;
    public static int menu_add_new_task = 2131690059;
    public static int menu_appointmentList = 2131690061;
    public static int menu_auto_fill_history = 2131690062;
    public static int menu_bc_pro = 2131690064;
    public static int menu_calendar = 2131690065;
    public static int menu_clear_history = 2131690066;
    public static int menu_coloring_mode = 2131690067;
    public static int menu_copy_task = 2131690068;
    public static int menu_day_view = 2131690070;
    public static int menu_delete_task = 2131690071;
    public static int menu_disable_drag = 2131690072;
    public static int menu_edit_task = 2131690073;
    public static int menu_email = 2131690074;
    public static int menu_enable_drag = 2131690075;
    public static int menu_hide_day_overview = 2131690078;
    public static int menu_hide_slider = 2131690080;
    public static int menu_import_export = 2131690081;
    public static int menu_month_view = 2131690083;
    public static int menu_number_months = 2131690085;
    public static int menu_settings = 2131690087;
    public static int menu_show_bars = 2131690088;
    public static int menu_show_day_overview = 2131690089;
    public static int menu_show_slider = 2131690091;
    public static int menu_show_text = 2131690092;
    public static int menu_sms = 2131690093;
    public static int menu_today = 2131690095;
    public static int menu_upgrade = 2131690096;
    public static int menu_upgrade_sale = 2131690098;
    public static int menu_week_view = 2131690099;
    public static int menu_year_view = 2131690100;
    public static int minutes = 2131690101;
    public static int month_or_months = 2131690104;
    public static int monthly = 2131690105;
    public static int monthly_on_day = 2131690106;
    public static int monthly_on_day_count = 2131690107;
    public static int move = 2131690109;
    public static int move_by_time_confirm_panic = 2131690110;
    public static int move_events = 2131690111;
    public static int move_events_time = 2131690112;
    public static int move_events_time_headline = 2131690113;
    public static int move_events_to_day = 2131690114;
    public static int move_to_day_confirm_panic = 2131690115;
    public static int moving_events = 2131690116;
    public static int newEvent = 2131690119;
    public static int new_event_saved = 2131690121;
    public static int new_text = 2131690123;
    public static int no = 2131690124;
    public static int no_birthday_calendar = 2131690125;
    public static int no_birthday_name = 2131690126;
    public static int no_calendars = 2131690127;
    public static int no_calendars_at_all = 2131690128;
    public static int no_calendars_selected = 2131690129;
    public static int no_calendars_selected_except_read_only = 2131690130;
    public static int no_entry = 2131690132;
    public static int no_events_selected = 2131690133;
    public static int no_files_selected = 2131690135;
    public static int no_template_name = 2131690138;
    public static int no_title = 2131690140;
    /**
     * no_title sorts before not_available_on_amazon_device because at the third character the
     * underscore (95) is below t (116), which is why the no_ fields end at 2131690140 and this one
     * starts at 2131690143.
     */
    public static int not_available_on_amazon_device = 2131690143;
    public static int not_available_on_fire_phone = 2131690144;
    public static int not_available_on_kindle_fire = 2131690145;
    public static int not_possible = 2131690146;
    public static int notifications_enabled_message = 2131690150;
    public static int number_months = 2131690151;
    public static int number_recurrences = 2131690152;
    public static int ok = 2131690153;
    public static int on = 2131690155;
    public static int ongoing_notification_enabled = 2131690157;
    public static int ongoing_notification_settings = 2131690158;
    public static int only_full_version = 2131690159;
    public static int option_use_default_template_not_set = 2131690161;
    public static int organizer = 2131690162;
    public static int other_calendars_hint = 2131690163;
    public static int other_information = 2131690164;
    public static int permission_calendar = 2131690165;
    public static int permission_calendar_desc = 2131690166;
    public static int permission_go_to_system_settings = 2131690167;
    public static int permission_mandatory = 2131690168;
    public static int please_choose = 2131690169;
    /**
     * plus_minus_symbols falls between please_choose and pm because e is below u and l is below m,
     * so its value 2131690171 lies between 2131690169 and 2131690172.
     */
    public static int plus_minus_symbols = 2131690171;
    public static int pm = 2131690172;
    public static int popup = 2131690173;
    public static int privacy = 2131690185;
    public static int privacy_policy_bc = 2131690187;
    public static int quick_access_core_hours = 2131690191;
    public static int quick_responses = 2131690193;
    public static int read_only = 2131690195;
    public static int recurrences_altogether = 2131690196;
    public static int refresh = 2131690197;
    public static int reminder = 2131690198;
    public static int reminder_settings_headline = 2131690201;
    public static int reminder_time_invalid = 2131690202;
    public static int repeat = 2131690203;
    public static int repeat_all = 2131690204;
    public static int repeat_future = 2131690205;
    public static int repeat_instance = 2131690206;
    public static int repeat_interval = 2131690207;
    public static int repeat_time = 2131690210;
    public static int repeat_times = 2131690211;
    public static int report_problem = 2131690218;
    public static int report_subject = 2131690219;
    public static int row = 2131690223;
    public static int rows = 2131690224;
    public static int sale_headline = 2131690225;
    public static int sale_message = 2131690226;
    public static int save_changes = 2131690230;
    public static int save_new_event = 2131690231;
    public static int save_template = 2131690232;
    public static int save_template_error = 2131690233;
    public static int save_template_success = 2131690234;
    public static int sdcard_not_available = 2131690236;
    public static int search_hint = 2131690238;
    public static int searching_for_events = 2131690239;
    public static int select_birthday_accounts = 2131690240;
    public static int select_calendar = 2131690241;
    public static int select_calendars_and_lists = 2131690242;
    public static int select_destination_day = 2131690243;
    public static int select_end_date = 2131690244;
    public static int select_repetition_rule = 2131690245;
    public static int select_snooze_time = 2131690246;
    public static int select_start_date = 2131690247;
    public static int selected = 2131690248;
    public static int send_report = 2131690249;
    public static int set_as_default_template = 2131690250;
    public static int settings_general = 2131690254;
    public static int settings_new_event = 2131690256;
    public static int setup_help = 2131690261;
    public static int share_event = 2131690263;
    public static int share_event_as_email = 2131690264;
    public static int share_event_as_other = 2131690265;
    public static int share_event_as_sms = 2131690266;
    public static int show = 2131690267;
    public static int show_day = 2131690270;
    public static int show_month = 2131690279;
    public static int silent = 2131690288;
    public static int start_multi_select = 2131690300;
    public static int start_time = 2131690301;
    public static int start_with_days = 2131690303;
    public static int step_ahead = 2131690305;
    public static int step_back = 2131690306;
    /**
     * Like every field here this is a plain int; Context.getString turns it into a String, while
     * TextView.setText(int) takes the ID directly and lets the view resolve it, so the same number
     * serves both paths.
     */
    public static int system_language = 2131690309;
    public static int tap_end_date_to_confirm = 2131690310;
    public static int tap_start_date_to_confirm = 2131690312;
    public static int task_list_name = 2131690313;
    public static int tasks_addon_download_only_amazon = 2131690318;
    public static int tasks_addon_introduction_only_amazon = 2131690321;
    public static int tasks_addon_introduction_only_samsungapps = 2131690322;
    public static int tasks_settings = 2131690324;
    public static int template_name = 2131690327;
    public static int template_name_exists = 2131690328;
    public static int text = 2131690331;
    public static int theme_name_dark = 2131690334;
    public static int theme_name_mother_nature = 2131690336;
    public static int theme_name_night_sky = 2131690337;
    public static int theme_name_old_school = 2131690338;
    public static int theme_name_violet_bloom = 2131690340;
    public static int theme_selection = 2131690343;
    public static int time = 2131690346;
    public static int time_title = 2131690347;
    public static int today = 2131690350;
    public static int tomorrow = 2131690351;
    /**
     * Android may assign different numbers when the resource table is rebuilt, so an ID such as
     * 2131690354 stored in preferences or a saved bundle can later point elsewhere; persist what
     * the choice means, not the raw value.
     */
    public static int type_home = 2131690354;
    public static int type_work = 2131690355;
    public static int until = 2131690357;
    public static int until_small = 2131690359;
    public static int upgrade_dialog_header_subtitle_sale = 2131690367;
    public static int upgrade_headline = 2131690368;
    public static int upgrade_now = 2131690371;
    public static int upgrade_text = 2131690373;
    public static int version = 2131690379;
    public static int wait = 2131690383;
    public static int warning = 2131690384;
    public static int week_of_year = 2131690387;
    public static int week_or_weeks = 2131690388;
    public static int weekly = 2131690391;
    public static int weeks = 2131690392;
    public static int whatsnew = 2131690397;
    /**
     * The fourteen widget_ size names run without gaps from 2131690399 (widget_1x1) to 2131690412
     * (widget_5x5); the digits are part of each identifier, so a size cannot be turned into a
     * field at compile time and a caller mapping sizes to IDs needs its own table.
     */
    public static int widget_1x1 = 2131690399;
    public static int widget_2x1 = 2131690400;
    public static int widget_2x2 = 2131690401;
    public static int widget_2x3 = 2131690402;
    public static int widget_2x4 = 2131690403;
    public static int widget_3x1 = 2131690404;
    public static int widget_3x2 = 2131690405;
    public static int widget_3x3 = 2131690406;
    public static int widget_3x4 = 2131690407;
    public static int widget_4x1 = 2131690408;
    public static int widget_4x2 = 2131690409;
    public static int widget_4x3 = 2131690410;
    public static int widget_4x4 = 2131690411;
    public static int widget_5x5 = 2131690412;
    /**
     * Follows widget_5x5 directly at 2131690413 because ASCII digits sort below lowercase letters.
     */
    public static int widget_agenda_no_events = 2131690413;
    public static int widget_design_highlighting = 2131690419;
    public static int widget_hint_1 = 2131690422;
    public static int widget_hint_2 = 2131690423;
    public static int widget_hint_3 = 2131690424;
    public static int widget_icon_starts = 2131690425;
    public static int widget_same_highlighting_as_app = 2131690428;
    public static int widget_type_agenda_old_style = 2131690440;
    public static int widget_type_month_old_style = 2131690443;
    public static int widget_type_week = 2131690444;
    public static int write_own_response = 2131690448;
    /**
     * x_min_ago and x_min_to_go are two separate IDs, 2131690449 and 2131690450; a number a caller
     * wants placed in the text has to be passed through getString(int, Object...), which formats
     * the resolved string with those arguments.
     */
    public static int x_min_ago = 2131690449;
    public static int x_min_to_go = 2131690450;
    public static int year_or_years = 2131690451;
    public static int year_view_set_to_x_month = 2131690452;
    public static int yearly = 2131690453;
    public static int yearly_at = 2131690454;
    /**
     * yes is the last of 429 fields and holds the highest value; with accept_export at 2131689473
     * the values span 983 numbers for those 429 fields.
     */
    public static int yes = 2131690455;
}
