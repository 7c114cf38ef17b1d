package io.tallerex;

/** Application resources. */
public final class R {
  private R() {}

  public static final class animator {
    public static int startup_spinner_rotation = 0x7f02002c;

    private animator() {}
  }

  public static final class color {
    public static int background = 0x7f05001d;

    public static int black = 0x7f050022;

    public static int error = 0x7f05005b;

    public static int gradient_end = 0x7f050060;

    public static int gradient_start = 0x7f050061;

    public static int membership_payment_background = 0x7f050375;

    public static int membership_payment_stroke = 0x7f050376;

    public static int membership_payment_text = 0x7f050377;

    public static int on_background = 0x7f0503b1;

    public static int on_primary_container = 0x7f0503b2;

    public static int on_secondary_container = 0x7f0503b3;

    public static int on_surface = 0x7f0503b4;

    public static int on_surface_variant = 0x7f0503b5;

    public static int primary = 0x7f0503b6;

    public static int primary_container = 0x7f0503b7;

    public static int primary_dark = 0x7f0503b8;

    public static int purple_200 = 0x7f0503c1;

    public static int purple_500 = 0x7f0503c2;

    public static int purple_700 = 0x7f0503c3;

    public static int secondary = 0x7f0503c6;

    public static int secondary_container = 0x7f0503c7;

    public static int secondary_dark = 0x7f0503c8;

    public static int success = 0x7f0503cd;

    public static int surface = 0x7f0503ce;

    public static int surface_variant = 0x7f0503cf;

    public static int teal_200 = 0x7f0503d6;

    public static int teal_700 = 0x7f0503d7;

    public static int tertiary = 0x7f0503d8;

    public static int tertiary_container = 0x7f0503d9;

    public static int warning = 0x7f0503dc;

    public static int white = 0x7f0503dd;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f060051;

    public static int activity_vertical_margin = 0x7f060052;

    public static int fab_margin = 0x7f060094;

    public static int nav_header_height = 0x7f060450;

    public static int nav_header_vertical_spacing = 0x7f060451;

    private dimen() {}
  }

  public static final class drawable {
    public static int account_vip_badge_bg = 0x7f070078;

    public static int avd_startup_spinner = 0x7f07007b;

    public static int clone_btn_bg = 0x7f070084;

    public static int clone_tag_bg = 0x7f070085;

    public static int delete_btn_bg = 0x7f070086;

    public static int doushou_app_icon = 0x7f07008c;

    public static int ic_account_circle = 0x7f07008d;

    public static int ic_account_circle_logged_out = 0x7f07008e;

    public static int ic_arrow_back = 0x7f07008f;

    public static int ic_info = 0x7f07009b;

    public static int ic_launcher_background = 0x7f07009d;

    public static int ic_launcher_foreground = 0x7f07009e;

    public static int ic_menu_camera = 0x7f0700a2;

    public static int ic_menu_gallery = 0x7f0700a3;

    public static int ic_menu_slideshow = 0x7f0700a4;

    public static int ic_profile_avatar = 0x7f0700aa;

    public static int ic_startup_spinner = 0x7f0700ac;

    public static int icon_alipay = 0x7f0700ad;

    public static int icon_wx_logo = 0x7f0700ae;

    public static int launch_btn_bg = 0x7f0700af;

    public static int side_nav_bar = 0x7f070134;

    public static int system_tag_bg = 0x7f070135;

    public static int virtual_info_bg = 0x7f070139;

    public static int virtual_panel_bg = 0x7f07013a;

    private drawable() {}
  }

  public static final class id {
    public static int about_check_update = 0x7f08000e;

    public static int about_content_root = 0x7f08000f;

    public static int about_feedback = 0x7f080010;

    public static int about_icon = 0x7f080011;

    public static int about_privacy_policy = 0x7f080012;

    public static int about_toolbar = 0x7f080013;

    public static int about_usage_guide = 0x7f080014;

    public static int about_user_agreement = 0x7f080015;

    public static int about_version = 0x7f080016;

    public static int action_account = 0x7f08003d;

    public static int action_account_avatar = 0x7f08003e;

    public static int action_account_vip_badge = 0x7f08003f;

    public static int action_settings = 0x7f080050;

    public static int action_vip = 0x7f080052;

    public static int app_bar_main = 0x7f080061;

    public static int btn_import_apk = 0x7f080079;

    public static int card_compatibility_notice = 0x7f08007e;

    public static int card_running = 0x7f08007f;

    public static int card_storage = 0x7f080080;

    public static int card_total = 0x7f080081;

    public static int clone_startup_root = 0x7f080093;

    public static int drawer_layout = 0x7f0800c3;

    public static int et_search = 0x7f0800d4;

    public static int fab = 0x7f0800d8;

    public static int feedback_cannot_record = 0x7f0800da;

    public static int feedback_detail = 0x7f0800db;

    public static int feedback_options = 0x7f0800dc;

    public static int feedback_other = 0x7f0800dd;

    public static int feedback_positive = 0x7f0800de;

    public static int feedback_slow = 0x7f0800df;

    public static int feedback_unknown = 0x7f0800e0;

    public static int imageView = 0x7f08010a;

    public static int iv_app_icon = 0x7f080114;

    public static int iv_clone_icon = 0x7f080115;

    public static int layout_app_list = 0x7f08011a;

    public static int layout_clone_list = 0x7f08011b;

    public static int layout_empty = 0x7f08011c;

    public static int ll_actions = 0x7f080125;

    public static int login_content_root = 0x7f080127;

    public static int login_phone = 0x7f080128;

    public static int login_send_code = 0x7f080129;

    public static int login_status = 0x7f08012a;

    public static int login_submit = 0x7f08012b;

    public static int login_toolbar = 0x7f08012c;

    public static int login_verification_code = 0x7f08012d;

    public static int membership_alipay = 0x7f080149;

    public static int membership_amount = 0x7f08014a;

    public static int membership_content_root = 0x7f08014b;

    public static int membership_login_status = 0x7f08014c;

    public static int membership_pay = 0x7f08014d;

    public static int membership_products = 0x7f08014e;

    public static int membership_status = 0x7f08014f;

    public static int membership_toolbar = 0x7f080150;

    public static int membership_vip_status = 0x7f080151;

    public static int membership_wechat = 0x7f080152;

    public static int mobile_navigation = 0x7f080157;

    public static int nav_app_list = 0x7f08017a;

    public static int nav_clone_manage = 0x7f08017b;

    public static int nav_home = 0x7f08017d;

    public static int nav_host_fragment_content_main = 0x7f08017f;

    public static int nav_view = 0x7f080180;

    public static int personal_avatar = 0x7f0801ba;

    public static int personal_content_root = 0x7f0801bb;

    public static int personal_login = 0x7f0801bc;

    public static int personal_login_state = 0x7f0801bd;

    public static int personal_logout = 0x7f0801be;

    public static int personal_membership_action = 0x7f0801bf;

    public static int personal_membership_end_date = 0x7f0801c0;

    public static int personal_membership_state = 0x7f0801c1;

    public static int personal_phone = 0x7f0801c2;

    public static int personal_toolbar = 0x7f0801c3;

    public static int progress_bar = 0x7f0801c8;

    public static int rv_app_list = 0x7f0801d9;

    public static int rv_clones = 0x7f0801da;

    public static int swipe_refresh = 0x7f08021b;

    public static int textView = 0x7f080231;

    public static int text_gallery = 0x7f080232;

    public static int text_slideshow = 0x7f080236;

    public static int til_search = 0x7f08023d;

    public static int toolbar = 0x7f080243;

    public static int tv_app_count = 0x7f080253;

    public static int tv_app_name = 0x7f080254;

    public static int tv_clone_btn = 0x7f080255;

    public static int tv_clone_count = 0x7f080256;

    public static int tv_clone_launch_count = 0x7f080257;

    public static int tv_clone_name = 0x7f080258;

    public static int tv_clone_original = 0x7f080259;

    public static int tv_clone_time = 0x7f08025a;

    public static int tv_cloned_tag = 0x7f08025b;

    public static int tv_dashboard_title = 0x7f08025c;

    public static int tv_delete_btn = 0x7f08025d;

    public static int tv_flutter_tag = 0x7f08025e;

    public static int tv_launch_btn = 0x7f08025f;

    public static int tv_package_name = 0x7f080260;

    public static int tv_running_clones = 0x7f080261;

    public static int tv_section_title = 0x7f080262;

    public static int tv_storage_used = 0x7f080263;

    public static int tv_system_tag = 0x7f080264;

    public static int tv_total_clones = 0x7f080265;

    public static int tv_trial_days = 0x7f080266;

    private id() {}
  }

  public static final class integer {
    public static int google_play_services_version = 0x7f090009;

    private integer() {}
  }

  public static final class layout {
    public static int action_account_vip = 0x7f0b001c;

    public static int activity_about = 0x7f0b001d;

    public static int activity_clone_startup = 0x7f0b001e;

    public static int activity_login = 0x7f0b001f;

    public static int activity_main = 0x7f0b0020;

    public static int activity_personal = 0x7f0b0021;

    public static int activity_vip = 0x7f0b0022;

    public static int app_bar_main = 0x7f0b0023;

    public static int content_main = 0x7f0b0024;

    public static int dialog_feedback = 0x7f0b0035;

    public static int fragment_app_list = 0x7f0b0036;

    public static int fragment_clone_manage = 0x7f0b0037;

    public static int fragment_gallery = 0x7f0b0038;

    public static int fragment_home = 0x7f0b0039;

    public static int fragment_slideshow = 0x7f0b003a;

    public static int item_app_info = 0x7f0b003d;

    public static int item_clone_app = 0x7f0b003e;

    public static int nav_header_main = 0x7f0b0078;

    private layout() {}
  }

  public static final class menu {
    public static int activity_main_drawer = 0x7f0d0000;

    public static int main = 0x7f0d0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class navigation {
    public static int mobile_navigation = 0x7f0f0000;

    private navigation() {}
  }

  public static final class string {
    public static int about_browser_unavailable = 0x7f11001b;

    public static int about_check_update = 0x7f11001c;

    public static int about_customer_service = 0x7f11001d;

    public static int about_description = 0x7f11001e;

    public static int about_feedback = 0x7f11001f;

    public static int about_item_arrow = 0x7f110020;

    public static int about_link_separator = 0x7f110021;

    public static int about_privacy_policy = 0x7f110022;

    public static int about_update_latest = 0x7f110023;

    public static int about_usage_guide = 0x7f110024;

    public static int about_user_agreement = 0x7f110025;

    public static int about_version_title = 0x7f110026;

    public static int action_about = 0x7f110027;

    public static int action_account_logged_in = 0x7f110028;

    public static int action_account_login = 0x7f110029;

    public static int action_settings = 0x7f11002a;

    public static int action_vip = 0x7f11002b;

    public static int admin_description = 0x7f11002c;

    public static int agreement_accept = 0x7f11002d;

    public static int agreement_content = 0x7f11002e;

    public static int agreement_decline = 0x7f11002f;

    public static int agreement_title = 0x7f110030;

    public static int app_list_title = 0x7f110032;

    public static int app_name = 0x7f110033;

    public static int clone_button = 0x7f11004b;

    public static int clone_info = 0x7f11004c;

    public static int clone_manage_title = 0x7f11004d;

    public static int clone_size = 0x7f11004e;

    public static int cloned_tag = 0x7f11004f;

    public static int confirm_delete = 0x7f110050;

    public static int confirm_delete_msg = 0x7f110051;

    public static int create_time = 0x7f110052;

    public static int dashboard_compatibility_notice = 0x7f110053;

    public static int dashboard_title = 0x7f110054;

    public static int feedback_black_screen_tip = 0x7f11005b;

    public static int feedback_cannot_record = 0x7f11005c;

    public static int feedback_message = 0x7f11005d;

    public static int feedback_other = 0x7f11005e;

    public static int feedback_other_hint = 0x7f11005f;

    public static int feedback_positive = 0x7f110060;

    public static int feedback_slow = 0x7f110061;

    public static int feedback_submitted = 0x7f110062;

    public static int feedback_unknown = 0x7f110063;

    public static int flutter_tag = 0x7f110064;

    public static int import_apk = 0x7f110067;

    public static int install_to_profile = 0x7f110068;

    public static int launch = 0x7f11006a;

    public static int launch_in_profile = 0x7f11006b;

    public static int loading = 0x7f11006c;

    public static int login_code_countdown = 0x7f11006d;

    public static int login_code_hint = 0x7f11006e;

    public static int login_code_required = 0x7f11006f;

    public static int login_code_sending = 0x7f110070;

    public static int login_description = 0x7f110071;

    public static int login_phone_hint = 0x7f110072;

    public static int login_phone_invalid = 0x7f110073;

    public static int login_processing = 0x7f110074;

    public static int login_send_code = 0x7f110075;

    public static int login_submit = 0x7f110076;

    public static int login_title = 0x7f110077;

    public static int membership_alipay = 0x7f1100a6;

    public static int membership_amount_label = 0x7f1100a7;

    public static int membership_description = 0x7f1100a8;

    public static int membership_device_binding_notice = 0x7f1100a9;

    public static int membership_loading_products = 0x7f1100aa;

    public static int membership_logged_in = 0x7f1100ab;

    public static int membership_not_logged_in = 0x7f1100ac;

    public static int membership_pay = 0x7f1100ad;

    public static int membership_payment_processing = 0x7f1100ae;

    public static int membership_payment_received = 0x7f1100af;

    public static int membership_payment_waiting_server = 0x7f1100b0;

    public static int membership_processing = 0x7f1100b1;

    public static int membership_product_label = 0x7f1100b2;

    public static int membership_status_non_vip = 0x7f1100b3;

    public static int membership_title = 0x7f1100b4;

    public static int membership_wechat = 0x7f1100b5;

    public static int menu_app_list = 0x7f1100b6;

    public static int menu_clone_manage = 0x7f1100b7;

    public static int menu_home = 0x7f1100b8;

    public static int nav_header_desc = 0x7f110103;

    public static int nav_header_subtitle = 0x7f110104;

    public static int nav_header_title = 0x7f110105;

    public static int navigation_drawer_close = 0x7f110108;

    public static int navigation_drawer_open = 0x7f110109;

    public static int no = 0x7f11010a;

    public static int no_clones = 0x7f11010b;

    public static int no_clones_desc = 0x7f11010c;

    public static int personal_avatar_description = 0x7f110112;

    public static int personal_logged_in = 0x7f110113;

    public static int personal_login = 0x7f110114;

    public static int personal_logout = 0x7f110115;

    public static int personal_logout_confirm = 0x7f110116;

    public static int personal_logout_message = 0x7f110117;

    public static int personal_logout_title = 0x7f110118;

    public static int personal_membership_buy = 0x7f110119;

    public static int personal_membership_end_date = 0x7f11011a;

    public static int personal_membership_expired = 0x7f11011b;

    public static int personal_membership_label = 0x7f11011c;

    public static int personal_membership_no_end_date = 0x7f11011d;

    public static int personal_membership_renew = 0x7f11011e;

    public static int personal_non_vip = 0x7f11011f;

    public static int personal_not_logged_in = 0x7f110120;

    public static int personal_phone_not_logged_in = 0x7f110121;

    public static int personal_title = 0x7f110122;

    public static int personal_vip = 0x7f110123;

    public static int profile_mode = 0x7f110124;

    public static int profile_not_ready = 0x7f110125;

    public static int quick_add = 0x7f110126;

    public static int running_clones = 0x7f110127;

    public static int search_hint = 0x7f110128;

    public static int space_free = 0x7f11012f;

    public static int storage_used = 0x7f110131;

    public static int system_app_tag = 0x7f110132;

    public static int total_clones = 0x7f110133;

    public static int trial_buy_membership = 0x7f110134;

    public static int trial_expired_message = 0x7f110135;

    public static int trial_expired_title = 0x7f110136;

    public static int uninstall = 0x7f110137;

    public static int version = 0x7f110138;

    public static int virtual_container_title = 0x7f110139;

    public static int virtual_mode = 0x7f11013a;

    public static int yes = 0x7f11013b;

    private string() {}
  }

  public static final class style {
    public static int CardView_Clone = 0x7f12012c;

    public static int CardView_Stats = 0x7f12012f;

    public static int Theme_AppBox = 0x7f120293;

    public static int Theme_AppBox_AppBarOverlay = 0x7f120294;

    public static int Theme_AppBox_NoActionBar = 0x7f120295;

    public static int Theme_AppBox_PopupOverlay = 0x7f120296;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int device_admin_policies = 0x7f140002;

    public static int file_paths = 0x7f140003;

    private xml() {}
  }
}
