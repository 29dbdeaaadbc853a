/*
 * Maps names to fixed int ids, one public static final field each, with no methods and no mutable
 * state, so callers simply read ResourceIds.name and get an int. Most fields are compile-time
 * constants whose literal values javac copies into every class that reads them. The rest are blank
 * finals that the static block at the end fills in when the class is first initialized, and reads
 * of those go through the field at run time. Every value shown is distinct, and the values rise
 * with the field names in character-code order, so sorting the ids by value also sorts their
 * names. The values run from 2131230720 to 2131232146 with gaps, so no id can be derived from a
 * neighbour by arithmetic.
 */
package app.resources;

/**
 * The class is final, so no subclass can add or shadow ids, and every member is static, so code
 * reads the fields through the class name and never needs an instance.
 */
public final class ResourceIds {
    /**
     * Declared first, out of the name order the rest of the list keeps, but its value 2131231274
     * (set in the static block) still falls between ifRoom at 2131231273 and image at 2131231275,
     * so ordering by value puts it where its name sorts. Being a blank final, it is not a constant
     * expression and cannot serve as a switch case label or an annotation element.
     */
    public static final int ignore_button;
    /**
     * The six all-uppercase names come first because uppercase letters sort before lowercase ones,
     * and they take the smallest values, ALT's 2131230720 being the lowest in the class. Each is a
     * constant variable, so a caller compiled against ALT stores 2131230720 in its own class file;
     * changing a value here means recompiling every class that reads it, or those classes keep the
     * old number.
     */
    public static final int ALT = 2131230720;
    public static final int CTRL = 2131230725;
    public static final int FUNCTION = 2131230726;
    public static final int META = 2131230729;
    public static final int SHIFT = 2131230732;
    public static final int SYM = 2131230733;
    public static final int accessibility_action_clickable_span = 2131230737;
    /**
     * This numbered series is ordered by name as text, not by number: _0 is 2131230738 and _1 is
     * 2131230739, then _10 through _19 take 2131230740 to 2131230749, so _2 only comes at
     * 2131230750. Mapping an index n to an id as accessibility_custom_action_0 + n is wrong; for n
     * = 2 it gives 2131230740, which is the id of _10.
     */
    public static final int accessibility_custom_action_0 = 2131230738;
    public static final int accessibility_custom_action_1 = 2131230739;
    public static final int accessibility_custom_action_10 = 2131230740;
    public static final int accessibility_custom_action_11 = 2131230741;
    public static final int accessibility_custom_action_12 = 2131230742;
    public static final int accessibility_custom_action_13 = 2131230743;
    public static final int accessibility_custom_action_14 = 2131230744;
    public static final int accessibility_custom_action_15 = 2131230745;
    public static final int accessibility_custom_action_16 = 2131230746;
    public static final int accessibility_custom_action_17 = 2131230747;
    public static final int accessibility_custom_action_18 = 2131230748;
    public static final int accessibility_custom_action_19 = 2131230749;
    public static final int accessibility_custom_action_2 = 2131230750;
    public static final int accessibility_custom_action_20 = 2131230751;
    public static final int accessibility_custom_action_21 = 2131230752;
    public static final int accessibility_custom_action_22 = 2131230753;
    public static final int accessibility_custom_action_23 = 2131230754;
    public static final int accessibility_custom_action_24 = 2131230755;
    public static final int accessibility_custom_action_25 = 2131230756;
    public static final int accessibility_custom_action_26 = 2131230757;
    public static final int accessibility_custom_action_27 = 2131230758;
    public static final int accessibility_custom_action_28 = 2131230759;
    public static final int accessibility_custom_action_29 = 2131230760;
    /**
     * _3 lands between _29 and _30, at 2131230761, because a name that is a prefix of another
     * sorts before it, so "_3" precedes "_30" and "_31", and _4 then follows at 2131230764.
     */
    public static final int accessibility_custom_action_3 = 2131230761;
    public static final int accessibility_custom_action_30 = 2131230762;
    public static final int accessibility_custom_action_31 = 2131230763;
    public static final int accessibility_custom_action_4 = 2131230764;
    public static final int accessibility_custom_action_5 = 2131230765;
    public static final int accessibility_custom_action_6 = 2131230766;
    public static final int accessibility_custom_action_7 = 2131230767;
    public static final int accessibility_custom_action_8 = 2131230768;
    public static final int accessibility_custom_action_9 = 2131230769;
    /**
     * Lowercase names begin here. Values keep rising but not by one per entry: action is
     * 2131230773 while the last numbered entry above is 2131230769, a jump of four, so code must
     * not assume that consecutive fields hold consecutive ids.
     */
    public static final int action = 2131230773;
    public static final int action0 = 2131230774;
    public static final int action_bar = 2131230775;
    public static final int action_bar_activity_content = 2131230776;
    public static final int action_bar_container = 2131230777;
    public static final int action_bar_root = 2131230778;
    public static final int action_bar_spinner = 2131230779;
    public static final int action_bar_subtitle = 2131230780;
    public static final int action_bar_title = 2131230781;
    public static final int action_container = 2131230782;
    public static final int action_context_bar = 2131230783;
    public static final int action_divider = 2131230784;
    public static final int action_image = 2131230785;
    public static final int action_menu_divider = 2131230786;
    public static final int action_menu_presenter = 2131230787;
    public static final int action_mode_bar = 2131230788;
    public static final int action_mode_bar_stub = 2131230789;
    public static final int action_mode_close_button = 2131230790;
    public static final int action_text = 2131230791;
    public static final int actions = 2131230792;
    public static final int activity_chooser_view_content = 2131230793;
    public static final int add = 2131230804;
    public static final int album_cover = 2131230809;
    public static final int album_media_count = 2131230810;
    public static final int album_name = 2131230811;
    public static final int alertTitle = 2131230812;
    public static final int all = 2131230814;
    public static final int allsize_textview = 2131230816;
    public static final int always = 2131230817;
    public static final int app_bar = 2131230825;
    public static final int appsize_textview = 2131230827;
    public static final int async = 2131230829;
    public static final int audio_layout = 2131230831;
    public static final int auto = 2131230835;
    public static final int beginning = 2131230842;
    public static final int blocking = 2131230846;
    public static final int bottom = 2131230847;
    public static final int bottom_toolbar = 2131230853;
    public static final int buttonPanel = 2131230866;
    public static final int button_apply = 2131230867;
    public static final int button_back = 2131230868;
    public static final int button_preview = 2131230869;
    public static final int calendar_days_header = 2131230870;
    public static final int cancel_action = 2131230872;
    public static final int cancel_bg = 2131230873;
    public static final int cancel_button = 2131230874;
    public static final int cancel_imageview = 2131230875;
    public static final int center = 2131230895;
    public static final int center_horizontal = 2131230896;
    public static final int center_vertical = 2131230897;
    public static final int check_view = 2131230907;
    public static final int checkbox = 2131230908;
    public static final int checked = 2131230909;
    public static final int chip = 2131230910;
    public static final int chip_group = 2131230911;
    public static final int chronometer = 2131230912;
    public static final int clamp = 2131230914;
    public static final int clazz_swipe_refresh_layout = 2131230926;
    public static final int clear_text = 2131230927;
    public static final int clip_horizontal = 2131230928;
    public static final int clip_vertical = 2131230929;
    public static final int collapseActionView = 2131230931;
    /**
     * Names sharing this long prefix sort next to each other, and here they also occupy an
     * unbroken run of nine values, 2131230932 to 2131230940; a range check between those bounds
     * matches exactly this group only while no other name sorts into it.
     */
    public static final int com_mixpanel_android_button_exit_wrapper = 2131230932;
    public static final int com_mixpanel_android_image_close = 2131230933;
    public static final int com_mixpanel_android_notification_bottom_wrapper = 2131230934;
    public static final int com_mixpanel_android_notification_button = 2131230935;
    public static final int com_mixpanel_android_notification_gradient = 2131230936;
    public static final int com_mixpanel_android_notification_image = 2131230937;
    public static final int com_mixpanel_android_notification_second_button = 2131230938;
    public static final int com_mixpanel_android_notification_subtext = 2131230939;
    public static final int com_mixpanel_android_notification_title = 2131230940;
    public static final int confirm_button = 2131230941;
    public static final int container = 2131230943;
    public static final int content = 2131230945;
    public static final int contentPanel = 2131230946;
    public static final int content_layout = 2131230949;
    public static final int content_textview = 2131230950;
    public static final int coordinator = 2131230951;
    public static final int custom = 2131230977;
    public static final int customPanel = 2131230978;
    public static final int cut = 2131230979;
    public static final int date_picker_actions = 2131230982;
    public static final int decor_content_parent = 2131230987;
    public static final int default_activity_button = 2131230988;
    public static final int design_bottom_sheet = 2131230989;
    public static final int design_menu_item_action_area = 2131230990;
    public static final int design_menu_item_action_area_stub = 2131230991;
    public static final int design_menu_item_text = 2131230992;
    public static final int design_navigation_view = 2131230993;
    public static final int dialog_button = 2131230997;
    public static final int disableHome = 2131231004;
    public static final int divider = 2131231005;
    public static final int divider_view = 2131231007;
    public static final int down = 2131231009;
    public static final int download_info_progress = 2131231010;
    public static final int dropdown_menu = 2131231013;
    public static final int edit_query = 2131231016;
    public static final int empty_view = 2131231019;
    public static final int empty_view_content = 2131231020;
    public static final int enable_service_text = 2131231021;
    public static final int end = 2131231022;
    public static final int end_padder = 2131231023;
    public static final int enterAlways = 2131231024;
    public static final int enterAlwaysCollapsed = 2131231025;
    public static final int exitUntilCollapsed = 2131231059;
    /**
     * The exo_ names form another unbroken run, 24 values from 2131231060 to 2131231083, one per
     * name in sorted order, ending just before expand_activities_button at 2131231084.
     */
    public static final int exo_ad_overlay = 2131231060;
    public static final int exo_artwork = 2131231061;
    public static final int exo_buffering = 2131231062;
    public static final int exo_content_frame = 2131231063;
    public static final int exo_controller = 2131231064;
    public static final int exo_controller_placeholder = 2131231065;
    public static final int exo_duration = 2131231066;
    public static final int exo_error_message = 2131231067;
    public static final int exo_ffwd = 2131231068;
    public static final int exo_next = 2131231069;
    public static final int exo_overlay = 2131231070;
    public static final int exo_pause = 2131231071;
    public static final int exo_play = 2131231072;
    public static final int exo_position = 2131231073;
    public static final int exo_prev = 2131231074;
    public static final int exo_progress = 2131231075;
    public static final int exo_progress_placeholder = 2131231076;
    public static final int exo_repeat_toggle = 2131231077;
    public static final int exo_rew = 2131231078;
    public static final int exo_shuffle = 2131231079;
    public static final int exo_shutter = 2131231080;
    public static final int exo_subtitles = 2131231081;
    public static final int exo_track_selection_view = 2131231082;
    public static final int exo_vr = 2131231083;
    public static final int expand_activities_button = 2131231084;
    public static final int expanded_menu = 2131231089;
    public static final int fab_label = 2131231090;
    public static final int fade = 2131231091;
    public static final int fake_status_bar = 2131231092;
    public static final int fill = 2131231093;
    public static final int fill_horizontal = 2131231094;
    public static final int fill_vertical = 2131231095;
    public static final int filled = 2131231096;
    public static final int filter_chip = 2131231098;
    public static final int filter_group = 2131231101;
    public static final int fit = 2131231113;
    public static final int fixed = 2131231115;
    public static final int fixed_height = 2131231116;
    public static final int fixed_width = 2131231117;
    public static final int forever = 2131231122;
    public static final int ghost_view = 2131231137;
    public static final int gif = 2131231138;
    public static final int glide_custom_view_target_tag = 2131231139;
    public static final int group_divider = 2131231144;
    public static final int hint = 2131231150;
    public static final int hms_message_text = 2131231151;
    public static final int hms_progress_bar = 2131231152;
    public static final int hms_progress_text = 2131231153;
    public static final int home = 2131231154;
    public static final int homeAsUp = 2131231155;
    /**
     * From here to homework_detail_total_score_layout the fields are blank finals whose values
     * come from the static block. A read compiles to a field load, which first initializes
     * ResourceIds if needed and then returns the value set there rather than a copy fixed when the
     * caller was compiled. Since they are not constant expressions, none of them can be a switch
     * case label; a switch over ids must use if/else for these.
     */
    public static final int homework_audio_control;
    public static final int homework_detail_courseware_code;
    public static final int homework_detail_courseware_layout;
    public static final int homework_detail_courseware_title;
    public static final int homework_detail_dismiss;
    public static final int homework_detail_question_count;
    public static final int homework_detail_question_count_layout;
    public static final int homework_detail_series_volume_name;
    public static final int homework_detail_textbook_series;
    public static final int homework_detail_total_score;
    public static final int homework_detail_total_score_layout;
    /**
     * A constant again, 2131231217, which sits above the highest homework_detail_ value set in the
     * static block (2131231211) and below homework_redo_button's 2131231221, so the mix of
     * constant and blank fields still follows one name order.
     */
    public static final int homework_layout = 2131231217;
    public static final int homework_redo_button;
    public static final int homework_redo_text;
    /**
     * Receives 2131231239 in the static block, between homework_redo_text's 2131231222 and
     * homework_tab_layout's 2131231242 below.
     */
    public static final int homework_start_button;
    public static final int homework_tab_layout = 2131231242;
    public static final int homework_textable_progress = 2131231262;
    public static final int icon = 2131231270;
    public static final int icon_group = 2131231271;
    public static final int ifRoom = 2131231273;
    public static final int image = 2131231275;
    public static final int image_view = 2131231276;
    public static final int info = 2131231279;
    /**
     * Blank final set to 2131231280, one above info's 2131231279 and below italic's 2131231286.
     */
    public static final int info_layout;
    public static final int italic = 2131231286;
    public static final int item_touch_helper_previous_elevation = 2131231291;
    public static final int js_bridge_view_indicator = 2131231294;
    /**
     * Blank final set to 2131231295, directly after js_bridge_view_indicator's constant
     * 2131231294, so the two ids of this prefix differ in kind: only the indicator can be a case
     * label.
     */
    public static final int js_bridge_view_webview;
    public static final int labeled = 2131231297;
    public static final int largeLabel = 2131231298;
    public static final int left = 2131231302;
    /**
     * line1 and line3 hold the adjacent values 2131231306 and 2131231307; a numeral inside a name
     * says nothing about the value, so no id may be computed from the digit.
     */
    public static final int line1 = 2131231306;
    public static final int line3 = 2131231307;
    public static final int list = 2131231311;
    public static final int listMode = 2131231312;
    public static final int list_item = 2131231313;
    public static final int marquee = 2131231323;
    public static final int masked = 2131231324;
    public static final int media_actions = 2131231325;
    public static final int media_thumbnail = 2131231327;
    public static final int message = 2131231339;
    public static final int middle = 2131231341;
    public static final int mini = 2131231343;
    public static final int mirror = 2131231344;
    /**
     * Blank final set to 2131231350, which sorts before the month_ constants because "mome"
     * precedes "mont".
     */
    public static final int moments_section;
    public static final int month_bar = 2131231352;
    public static final int month_drop_select = 2131231353;
    public static final int month_grid = 2131231354;
    public static final int month_next = 2131231355;
    public static final int month_pager = 2131231356;
    public static final int month_previous = 2131231357;
    /**
     * Its 2131231359 lies past the whole month_ run, 2131231352 to 2131231357, because "mor" sorts
     * after "mon", even though both section fields are declared apart from that run.
     */
    public static final int more_section;
    public static final int mtrl_calendar_frame = 2131231361;
    public static final int mtrl_card_checked_layer_id = 2131231362;
    public static final int mtrl_child_content_container = 2131231363;
    public static final int mtrl_internal_children_alpha_tag = 2131231364;
    public static final int mtrl_picker_header = 2131231365;
    public static final int mtrl_picker_header_text = 2131231366;
    public static final int mtrl_picker_title_text = 2131231367;
    public static final int multiply = 2131231368;
    public static final int name_layout = 2131231370;
    public static final int name_textview = 2131231371;
    public static final int navigation_header_container = 2131231372;
    public static final int never = 2131231373;
    public static final int none = 2131231379;
    public static final int normal = 2131231380;
    public static final int notice_dialog_dismiss_button = 2131231384;
    public static final int notice_dialog_title = 2131231388;
    public static final int notification_background = 2131231393;
    public static final int notification_main_column = 2131231395;
    public static final int notification_main_column_container = 2131231396;
    public static final int off = 2131231399;
    public static final int on = 2131231400;
    public static final int outline = 2131231410;
    public static final int pager = 2131231413;
    public static final int panel_view = 2131231414;
    public static final int parallax = 2131231415;
    public static final int parentPanel = 2131231416;
    public static final int parent_matrix = 2131231417;
    public static final int password_toggle = 2131231421;
    public static final int phone_layout = 2131231425;
    public static final int pin = 2131231430;
    public static final int player_layout = 2131231431;
    public static final int popup_window_repeat = 2131231434;
    public static final int popup_window_share = 2131231435;
    public static final int popup_window_strength = 2131231436;
    /**
     * privacy_agree_button and privacy_summary are blank finals set to 2131231441 and 2131231443,
     * falling between popup_window_strength's 2131231436 and progress_circular's 2131231445.
     */
    public static final int privacy_agree_button;
    public static final int privacy_summary;
    public static final int progress_circular = 2131231445;
    public static final int progress_horizontal = 2131231446;
    public static final int progress_section = 2131231447;
    public static final int publish_text_view = 2131231452;
    public static final int radio = 2131231486;
    public static final int recyclerview = 2131231512;
    /**
     * Blank final set to 2131231518, between recyclerview's 2131231512 and reference_notice's
     * 2131231519.
     */
    public static final int redo_text;
    public static final int reference_notice = 2131231519;
    /**
     * The four reminder_ blank finals take 2131231522, 2131231523, 2131231524 and 2131231526; the
     * step of two before reminder_title again shows ids are not consecutive even within one
     * prefix.
     */
    public static final int reminder_content;
    public static final int reminder_dismiss_button;
    public static final int reminder_how;
    public static final int reminder_title;
    public static final int repeat = 2131231528;
    public static final int repeat_text_monitor_count = 2131231530;
    /**
     * Within the repeat_text_monitor_ group the kinds are mixed: count is a constant, 2131231530,
     * while progress and prompt are blank finals set to 2131231532 and 2131231533, so a switch can
     * list count as a case but not the other two.
     */
    public static final int repeat_text_monitor_progress;
    public static final int repeat_text_monitor_prompt;
    public static final int right = 2131231551;
    public static final int right_icon = 2131231552;
    public static final int right_side = 2131231553;
    public static final int root = 2131231555;
    public static final int rounded = 2131231556;
    public static final int save_image_matrix = 2131231565;
    public static final int save_non_transition_alpha = 2131231566;
    public static final int save_scale_type = 2131231567;
    public static final int scale = 2131231568;
    public static final int screen = 2131231580;
    public static final int scroll = 2131231581;
    public static final int scrollIndicatorDown = 2131231582;
    public static final int scrollIndicatorUp = 2131231583;
    public static final int scrollView = 2131231584;
    public static final int scroll_layout = 2131231585;
    public static final int scrollable = 2131231587;
    public static final int search_badge = 2131231588;
    public static final int search_bar = 2131231589;
    public static final int search_button = 2131231590;
    public static final int search_close_btn = 2131231591;
    public static final int search_edit_frame = 2131231592;
    public static final int search_go_btn = 2131231593;
    public static final int search_mag_icon = 2131231594;
    public static final int search_plate = 2131231595;
    public static final int search_src_text = 2131231596;
    public static final int search_voice_btn = 2131231597;
    public static final int second_divider = 2131231599;
    public static final int secondary_title = 2131231600;
    public static final int select_dialog_listview = 2131231604;
    public static final int selected = 2131231608;
    public static final int selected_album = 2131231609;
    public static final int share_more = 2131231627;
    public static final int share_pyq = 2131231628;
    public static final int share_wechat = 2131231629;
    public static final int shortcut = 2131231630;
    public static final int showCustom = 2131231631;
    public static final int showHome = 2131231632;
    public static final int showTitle = 2131231633;
    public static final int size = 2131231635;
    public static final int size_layout = 2131231636;
    public static final int slide = 2131231638;
    public static final int smallLabel = 2131231639;
    public static final int snackbar_action = 2131231642;
    public static final int snackbar_text = 2131231643;
    public static final int snap = 2131231644;
    public static final int spacer = 2131231649;
    /**
     * Blank final set to 2131231658, between spacer's 2131231649 and spherical_gl_surface_view's
     * 2131231661.
     */
    public static final int speakable_records_size_text;
    public static final int spherical_gl_surface_view = 2131231661;
    public static final int split_action_bar = 2131231662;
    public static final int src_atop = 2131231663;
    public static final int src_in = 2131231664;
    public static final int src_over = 2131231665;
    public static final int start = 2131231666;
    public static final int start_button = 2131231667;
    public static final int status_bar_latest_event_content = 2131231673;
    /**
     * Blank final set to 2131231675, between status_bar_latest_event_content's 2131231673 and
     * statusbarutil_fake_status_bar_view's 2131231676.
     */
    public static final int status_text;
    public static final int statusbarutil_fake_status_bar_view = 2131231676;
    public static final int statusbarutil_translucent_view = 2131231677;
    public static final int stretch = 2131231679;
    public static final int study_textable_control = 2131231778;
    public static final int study_textable_current_time = 2131231780;
    public static final int study_textable_total_time = 2131231787;
    public static final int subject_filter = 2131231801;
    public static final int submenuarrow = 2131231810;
    public static final int submit_area = 2131231811;
    public static final int submit_homework_button = 2131231813;
    public static final int surface_view = 2131231821;
    public static final int tabMode = 2131231831;
    public static final int tag_accessibility_actions = 2131231833;
    public static final int tag_accessibility_clickable_spans = 2131231834;
    public static final int tag_accessibility_heading = 2131231835;
    public static final int tag_accessibility_pane_title = 2131231836;
    public static final int tag_screen_reader_focusable = 2131231837;
    public static final int tag_transition_group = 2131231838;
    public static final int tag_unhandled_key_event_manager = 2131231839;
    public static final int tag_unhandled_key_listeners = 2131231840;
    public static final int text = 2131231936;
    public static final int text2 = 2131231937;
    public static final int textSpacerNoButtons = 2131231939;
    public static final int textSpacerNoTitle = 2131231940;
    public static final int text_input_end_icon = 2131231942;
    public static final int text_input_start_icon = 2131231944;
    public static final int textinput_counter = 2131231953;
    public static final int textinput_error = 2131231954;
    public static final int textinput_helper_text = 2131231955;
    public static final int texture_view = 2131231956;
    public static final int third_app_dl_progress_text = 2131231957;
    public static final int third_app_dl_progressbar = 2131231958;
    public static final int third_app_warn_text = 2131231959;
    public static final int time = 2131231961;
    public static final int time_layout = 2131231964;
    public static final int title = 2131231967;
    public static final int titleDividerNoCustom = 2131231968;
    public static final int title_template = 2131231970;
    /**
     * Blank final set to 2131231974, the lowest of the toolbar names; the constant
     * toolbar_errorbag_grade follows at 2131231978.
     */
    public static final int toolbar;
    public static final int toolbar_errorbag_grade = 2131231978;
    public static final int toolbar_errorbag_schoolbook = 2131231979;
    public static final int toolbar_errorbag_subject = 2131231980;
    public static final int toolbar_errorbag_subject_tv = 2131231981;
    public static final int toolbar_layout = 2131231982;
    public static final int toolbar_light = 2131231983;
    /**
     * Blank final set to 2131231984, filling the slot between toolbar_light's 2131231983 and
     * toolbar_section's 2131231985.
     */
    public static final int toolbar_menu;
    public static final int toolbar_section = 2131231985;
    public static final int toolbar_spinner = 2131231986;
    public static final int toolbar_study_grade = 2131231987;
    public static final int toolbar_study_schoolbook = 2131231988;
    public static final int toolbar_study_subject = 2131231989;
    public static final int toolbar_study_subject_tv = 2131231990;
    /**
     * Blank final set to 2131231991, between toolbar_study_subject_tv's 2131231990 and top's
     * 2131231992.
     */
    public static final int toolbar_title;
    public static final int top = 2131231992;
    public static final int topPanel = 2131231993;
    public static final int touch_outside = 2131231999;
    public static final int transition_current_scene = 2131232000;
    public static final int transition_layout_save = 2131232001;
    public static final int transition_position = 2131232002;
    public static final int transition_scene_layoutid_cache = 2131232003;
    public static final int transition_transform = 2131232004;
    public static final int unchecked = 2131232013;
    public static final int uniform = 2131232014;
    public static final int unlabeled = 2131232022;
    public static final int up = 2131232023;
    public static final int useLogo = 2131232026;
    public static final int user_change_password_current_et = 2131232030;
    public static final int version_layout = 2131232058;
    public static final int version_textview = 2131232060;
    public static final int video_decoder_gl_surface_view = 2131232062;
    public static final int video_duration = 2131232063;
    public static final int video_icon = 2131232064;
    public static final int video_info = 2131232065;
    public static final int video_play_button = 2131232067;
    public static final int view_offset_helper = 2131232070;
    public static final int visible = 2131232092;
    /**
     * web_view, wechat_content and wechat_section are blank finals set to 2131232096, 2131232102
     * and 2131232108, each sitting in the gap its name sorts into among the wechat_ constants.
     */
    public static final int web_view;
    public static final int wechat_authentication_list = 2131232101;
    public static final int wechat_content;
    public static final int wechat_creat_at = 2131232103;
    public static final int wechat_name = 2131232107;
    public static final int wechat_section;
    public static final int when_playing = 2131232109;
    public static final int withText = 2131232110;
    public static final int wrap_content = 2131232140;
    /**
     * zoom holds the largest value, 2131232146. All ids are positive, but the headroom to
     * Integer.MAX_VALUE (2147483647) is only 16251501, so adding more than that to any id wraps to
     * a negative int.
     */
    public static final int zoom = 2131232146;

    // These ids are assigned at class initialization rather than as compile-time constants.
    static {
        // The assignments run once, in this textual order, during class initialization. Java
        // requires each blank final to be assigned exactly once here, so dropping or repeating a
        // line is a compile error. Until the block finishes these fields hold 0, which only a read
        // made during ResourceIds's own initialization could observe.
        homework_audio_control = 2131231163;
        homework_detail_courseware_code = 2131231196;
        homework_detail_courseware_layout = 2131231197;
        homework_detail_courseware_title = 2131231200;
        homework_detail_dismiss = 2131231202;
        homework_detail_question_count = 2131231204;
        homework_detail_question_count_layout = 2131231205;
        homework_detail_series_volume_name = 2131231207;
        homework_detail_textbook_series = 2131231209;
        homework_detail_total_score = 2131231210;
        homework_detail_total_score_layout = 2131231211;
        homework_redo_button = 2131231221;
        homework_redo_text = 2131231222;
        homework_start_button = 2131231239;
        // Assigned here in name order even though the field is declared at the top; since each
        // right-hand side is a literal, moving lines within this block changes no value.
        ignore_button = 2131231274;
        info_layout = 2131231280;
        js_bridge_view_webview = 2131231295;
        moments_section = 2131231350;
        more_section = 2131231359;
        privacy_agree_button = 2131231441;
        privacy_summary = 2131231443;
        redo_text = 2131231518;
        reminder_content = 2131231522;
        reminder_dismiss_button = 2131231523;
        reminder_how = 2131231524;
        reminder_title = 2131231526;
        repeat_text_monitor_progress = 2131231532;
        repeat_text_monitor_prompt = 2131231533;
        speakable_records_size_text = 2131231658;
        status_text = 2131231675;
        // The compiler only checks that each field gets one assignment, so a duplicate or zero
        // value here would still compile; the distinctness of the ids depends on the literals
        // written, not on any check.
        toolbar = 2131231974;
        toolbar_menu = 2131231984;
        toolbar_title = 2131231991;
        web_view = 2131232096;
        wechat_content = 2131232102;
        // Last assignment; once the block completes, the class is initialized and, the fields
        // being final, every id keeps this value for the life of the class.
        wechat_section = 2131232108;
    }
}
