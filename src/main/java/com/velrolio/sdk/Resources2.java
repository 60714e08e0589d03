/*
 * Declares compile-time int constants, one per name, inside the nested Strings class; the Javadoc
 * says they are string resource ids, and the class holds no state or logic. Each name maps to its
 * own fixed value, and the values rise steadily down the list, so every constant is distinct.
 */
package com.velrolio.sdk;

/**
 * String resource ids.
 */
public final class Resources2
{
  /**
   * Callers read these as Resources2.Strings.name. Each field is a static final int with a literal
   * value, so Java inlines it into any class that reads it. If a value here changes, those classes
   * must be recompiled, or they keep the old number. Because the fields are constants, they can
   * also be used as switch case labels. Duplicate labels would not compile, but every value shown
   * here is distinct.
   */
  public static final class Strings
  {
    /**
     * The values are not contiguous: about moves to add with a jump from 2131623979 to 2131623985.
     * No code should work out one id from another by adding an offset.
     */
    public static final int about = 2131623979;
    public static final int add = 2131623985;
    public static final int add_new_vpn_hint = 2131623986;
    public static final int add_profile = 2131623987;
    public static final int add_profile_name_prompt = 2131623988;
    public static final int address = 2131623989;
    public static final int advanced = 2131623990;
    public static final int allow_vpn_changes = 2131623992;
    public static final int allowed_apps = 2131623993;
    public static final int allowed_vpn_apps_info = 2131623994;
    public static final int app_no_longer_exists = 2131624001;
    public static final int appbehaviour = 2131624002;
    public static final int appl = 2131624003;
    public static final int auth_dialog_message = 2131624006;
    public static final int auth_dialog_title = 2131624007;
    public static final int auth_pwquery = 2131624009;
    public static final int auth_username = 2131624010;
    public static final int backup_dns = 2131624016;
    public static final int basic = 2131624017;
    public static final int baterry_consumption = 2131624019;
    public static final int battery_consumption_title = 2131624020;
    public static final int blocklocal_summary = 2131624022;
    public static final int blocklocal_title = 2131624023;
    public static final int broken_image_cert = 2131624026;
    public static final int broken_image_cert_title = 2131624027;
    public static final int building_configration = 2131624028;
    public static final int built_by = 2131624029;
    public static final int ca_title = 2131624032;
    public static final int cancel = 2131624035;
    public static final int cancel_connection = 2131624036;
    public static final int cancel_connection_long = 2131624037;
    public static final int cancel_connection_query = 2131624038;
    public static final int cannotparsecert = 2131624039;
    public static final int cant_read_folder = 2131624040;
    public static final int chipher_dialog_message = 2131624049;
    public static final int cipher_dialog_title = 2131624052;
    public static final int clear = 2131624053;
    public static final int clear_external_apps = 2131624054;
    public static final int clear_log = 2131624055;
    public static final int clearappsdialog = 2131624056;
    public static final int client_behaviour = 2131624057;
    public static final int client_certificate_title = 2131624058;
    public static final int client_key_title = 2131624059;
    public static final int client_no_certificate = 2131624060;
    public static final int client_pkcs12_title = 2131624061;
    public static final int complete_dn = 2131624079;
    public static final int config_error_found = 2131624080;
    public static final int configuration_changed = 2131624081;
    public static final int configure_the_vpn = 2131624082;
    public static final int connection_retries = 2131624094;
    public static final int connectretrymessage = 2131624095;
    public static final int connectretrywait = 2131624096;
    public static final int converted_profile = 2131624099;
    public static final int converted_profile_i = 2131624100;
    public static final int copied_entry = 2131624101;
    public static final int copying_log_entries = 2131624103;
    public static final int copyright_others = 2131624108;
    public static final int crashdump = 2131624111;
    public static final int crl_title = 2131624113;
    public static final int custom_config_summary = 2131624115;
    public static final int custom_config_title = 2131624116;
    public static final int custom_option_warning = 2131624117;
    public static final int custom_options_title = 2131624118;
    public static final int custom_route_format_error = 2131624119;
    public static final int custom_route_message = 2131624120;
    public static final int custom_route_message_excluded = 2131624121;
    public static final int custom_routes_title = 2131624122;
    public static final int custom_routes_title_excluded = 2131624123;
    public static final int days_left = 2131624126;
    public static final int debug_build = 2131624127;
    public static final int default_route_summary = 2131624128;
    public static final int device_specific = 2131624135;
    public static final int disallowed_vpn_apps_info = 2131624138;
    public static final int dns = 2131624140;
    public static final int dns1_summary = 2131624141;
    public static final int dns_add_error = 2131624142;
    public static final int dns_override_summary = 2131624143;
    public static final int dns_server = 2131624144;
    public static final int dns_server_info = 2131624145;
    public static final int donatePlayStore = 2131624146;
    public static final int donatewithpaypal = 2131624147;
    public static final int downloaded_data = 2131624153;
    public static final int duplicate_profile_name = 2131624155;
    public static final int edit_profile_title = 2131624156;
    public static final int edit_vpn = 2131624157;
    public static final int encryption = 2131624161;
    public static final int encryption_cipher = 2131624162;
    /**
     * error and error_ are separate constants with different values, 2131624166 and 2131624167.
     * They are not aliases of each other.
     */
    public static final int error = 2131624166;
    public static final int error_ = 2131624167;
    public static final int error_importing_file = 2131624173;
    public static final int error_reading_config_file = 2131624178;
    public static final int error_rsa_sign = 2131624179;
    public static final int export_config_title = 2131624185;
    public static final int extracahint = 2131624190;
    public static final int faq = 2131624192;
    public static final int faq_copying = 2131624193;
    public static final int faq_duplicate_notification = 2131624194;
    public static final int faq_duplicate_notification_title = 2131624195;
    public static final int faq_hint = 2131624196;
    public static final int faq_howto = 2131624197;
    public static final int faq_howto_shortcut = 2131624198;
    public static final int faq_howto_title = 2131624199;
    public static final int faq_routing = 2131624200;
    public static final int faq_routing_title = 2131624201;
    public static final int faq_security = 2131624202;
    public static final int faq_security_title = 2131624203;
    public static final int faq_shortcut = 2131624204;
    public static final int faq_system_dialogs = 2131624205;
    public static final int faq_system_dialogs_title = 2131624206;
    public static final int faq_tap_mode = 2131624207;
    public static final int file_explorer_tab = 2131624213;
    public static final int file_icon = 2131624214;
    public static final int file_nothing_selected = 2131624215;
    public static final int file_select = 2131624216;
    public static final int files_missing_hint = 2131624217;
    public static final int float_summary = 2131624219;
    public static final int float_title = 2131624220;
    public static final int full_licenses = 2131624226;
    public static final int generalsettings = 2131624229;
    public static final int generated_config = 2131624230;
    public static final int generated_config_summary = 2131624231;
    public static final int getproxy_error = 2131624235;
    public static final int hours_left = 2131624248;
    public static final int hwkeychain = 2131624249;
    public static final int ignore = 2131624250;
    public static final int ignore_multicast_route = 2131624251;
    public static final int ignore_routes_summary = 2131624252;
    public static final int ignored_pushed_routes = 2131624253;
    public static final int import_config = 2131624256;
    public static final int import_configuration_file = 2131624257;
    public static final int import_content_resolve_error = 2131624258;
    public static final int import_could_not_open = 2131624259;
    public static final int import_done = 2131624260;
    public static final int import_error_message = 2131624261;
    public static final int import_log = 2131624262;
    public static final int import_vpn = 2131624263;
    public static final int import_warning_custom_options = 2131624264;
    public static final int imported_from_file = 2131624265;
    public static final int importing_config = 2131624266;
    public static final int importpkcs12fromconfig = 2131624267;
    public static final int inline_file_data = 2131624271;
    public static final int inline_file_tab = 2131624272;
    public static final int ip_add_error = 2131624278;
    public static final int ip_looks_like_subnet = 2131624280;
    public static final int ip_not_cidr = 2131624281;
    public static final int ipdns = 2131624282;
    public static final int ipv4 = 2131624283;
    public static final int ipv4_address = 2131624284;
    public static final int ipv4_dialog_title = 2131624285;
    public static final int ipv4_format_error = 2131624286;
    public static final int ipv6 = 2131624287;
    public static final int ipv6_address = 2131624288;
    public static final int ipv6_dialog_tile = 2131624289;
    public static final int jelly_keystore_alphanumeric_bug = 2131624290;
    public static final int keyChainAccessError = 2131624291;
    public static final int keychain_access = 2131624292;
    public static final int keychain_nocacert = 2131624293;
    public static final int last_openvpn_tun_config = 2131624295;
    public static final int local_ip_info = 2131624297;
    public static final int location = 2131624298;
    public static final int logCleared = 2131624305;
    public static final int log_no_last_vpn = 2131624307;
    public static final int log_verbosity_level = 2131624308;
    public static final int logview_options = 2131624315;
    public static final int make_selection_inline = 2131624318;
    public static final int menu_add_profile = 2131624319;
    public static final int menu_import = 2131624320;
    public static final int menu_import_short = 2131624321;
    public static final int minidump_generated = 2131624323;
    public static final int missing_ca_certificate = 2131624325;
    public static final int missing_certificates = 2131624326;
    public static final int missing_tlsauth = 2131624327;
    public static final int mobile_info = 2131624330;
    public static final int mobile_info_extended = 2131624331;
    public static final int months_left = 2131624338;
    public static final int mssfix_checkbox = 2131624339;
    public static final int mssfix_dialogtitle = 2131624340;
    public static final int mssfix_invalid_value = 2131624341;
    public static final int mssfix_value_dialog = 2131624342;
    public static final int netchange = 2131624345;
    public static final int netchange_summary = 2131624346;
    public static final int netstatus = 2131624347;
    public static final int no_allowed_app = 2131624350;
    public static final int no_bind = 2131624351;
    public static final int no_certificate = 2131624352;
    public static final int no_data = 2131624354;
    public static final int no_error_found = 2131624355;
    public static final int no_external_app_allowed = 2131624356;
    public static final int no_keystore_cert_selected = 2131624358;
    public static final int no_vpn_profiles_defined = 2131624361;
    public static final int no_vpn_support_image = 2131624362;
    public static final int nobind_summary = 2131624363;
    public static final int obscure = 2131624367;
    public static final int official_build = 2131624369;
    public static final int onbootrestart = 2131624374;
    public static final int onbootrestartsummary = 2131624375;
    public static final int opentun_no_ipaddr = 2131624379;
    public static final int override_dns = 2131624386;
    public static final int owner_fix = 2131624387;
    public static final int owner_fix_summary = 2131624388;
    public static final int packet_auth = 2131624389;
    public static final int password = 2131624392;
    public static final int pauseVPN = 2131624395;
    public static final int permission_icon_app = 2131624397;
    public static final int permission_revoked = 2131624398;
    public static final int persistent_tun_title = 2131624399;
    public static final int persisttun_summary = 2131624400;
    public static final int pkcs12_file_encryption_key = 2131624402;
    public static final int pkcs12pwquery = 2131624403;
    public static final int please_install_web_browser = 2131624412;
    public static final int port = 2131624418;
    public static final int private_key_password = 2131624426;
    public static final int profilename = 2131624429;
    public static final int prompt = 2131624433;
    public static final int pull_off_summary = 2131624437;
    public static final int pull_on_summary = 2131624438;
    public static final int pw_query_hint = 2131624439;
    public static final int random_host_prefix = 2131624440;
    public static final int random_host_summary = 2131624441;
    public static final int rdn = 2131624442;
    public static final int rdn_prefix = 2131624443;
    public static final int reconnection_settings = 2131624444;
    public static final int remote_no_server_selected = 2131624448;
    public static final int remote_trust = 2131624449;
    public static final int remote_warning = 2131624450;
    public static final int remotetlsnote = 2131624451;
    public static final int remove_vpn = 2131624452;
    public static final int remove_vpn_query = 2131624453;
    public static final int restart = 2131624455;
    public static final int restart_vpn_after_change = 2131624456;
    public static final int resumevpn = 2131624458;
    public static final int route_not_cidr = 2131624460;
    public static final int route_not_netip = 2131624461;
    public static final int route_rejected = 2131624462;
    public static final int routes_debug = 2131624463;
    public static final int routes_info_excl = 2131624464;
    public static final int routes_info_incl = 2131624465;
    public static final int routing = 2131624466;
    /**
     * This name breaks the alphabetical order of the list. Its value, 2131624469, still falls
     * between routing (2131624466) and save_password (2131624473), so the ascending order of
     * values holds.
     */
    public static final int bravetro_internet_lock = 2131624469;
    public static final int save_password = 2131624473;
    public static final int screen_nopersistenttun = 2131624475;
    public static final int screenoff_pause = 2131624476;
    public static final int screenoff_summary = 2131624477;
    public static final int screenoff_title = 2131624478;
    public static final int searchdomain = 2131624482;
    public static final int secondary_dns_message = 2131624483;
    public static final int select = 2131624484;
    public static final int select_file = 2131624486;
    public static final int send = 2131624487;
    public static final int send_config = 2131624488;
    public static final int send_logfile = 2131624490;
    public static final int send_minidump = 2131624491;
    public static final int send_minidump_summary = 2131624492;
    public static final int session_ipv4string = 2131624494;
    public static final int session_ipv6string = 2131624495;
    public static final int setting_loadtun = 2131624496;
    public static final int setting_loadtun_summary = 2131624497;
    public static final int settings_auth = 2131624498;
    public static final int shortcut_profile_notfound = 2131624500;
    public static final int show_log_summary = 2131624501;
    public static final int show_log_window = 2131624502;
    public static final int show_password = 2131624503;
    public static final int speed_waiting = 2131624507;
    public static final int start_vpn_ticker = 2131624510;
    public static final int start_vpn_title = 2131624511;
    /**
     * The state_ constants are not evenly spaced either. state_tcp_connect is 2131624527 and
     * state_userpause is 2131624532, so a state's id cannot be found by adding an index to
     * state_add_routes.
     */
    public static final int state_add_routes = 2131624513;
    public static final int state_assign_ip = 2131624514;
    public static final int state_auth = 2131624515;
    public static final int state_auth_failed = 2131624516;
    public static final int state_connected = 2131624517;
    public static final int state_connecting = 2131624518;
    public static final int state_disconnected = 2131624519;
    public static final int state_exiting = 2131624520;
    public static final int state_get_config = 2131624521;
    public static final int state_nonetwork = 2131624522;
    public static final int state_noprocess = 2131624523;
    public static final int state_reconnecting = 2131624524;
    public static final int state_resolve = 2131624525;
    public static final int state_screenoff = 2131624526;
    public static final int state_tcp_connect = 2131624527;
    public static final int state_userpause = 2131624532;
    public static final int state_wait = 2131624533;
    public static final int state_waitconnectretry = 2131624534;
    public static final int static_keys_info = 2131624535;
    public static final int statusline_bytecount = 2131624537;
    public static final int tap_faq2 = 2131624545;
    public static final int tap_faq3 = 2131624546;
    public static final int tap_mode = 2131624547;
    public static final int thanks_for_donation = 2131624552;
    public static final int timestamp_iso = 2131624556;
    public static final int timestamp_short = 2131624557;
    public static final int timestamps = 2131624558;
    public static final int timestamps_none = 2131624559;
    public static final int title_cancel = 2131624564;
    public static final int tls_authentication = 2131624565;
    public static final int tls_direction = 2131624566;
    public static final int tls_remote_deprecated = 2131624567;
    public static final int translationby = 2131624569;
    public static final int tun_error_helpful = 2131624575;
    public static final int tun_open_error = 2131624576;
    public static final int unhandled_exception = 2131624582;
    public static final int unhandled_exception_context = 2131624583;
    public static final int unknown_state = 2131624586;
    public static final int uploaded_data = 2131624597;
    public static final int useLZO = 2131624598;
    public static final int useTLSAuth = 2131624599;
    public static final int use_default_title = 2131624600;
    public static final int use_pull = 2131624601;
    public static final int use_system_proxy = 2131624602;
    public static final int use_system_proxy_summary = 2131624603;
    public static final int userpw_file = 2131624605;
    public static final int using_proxy = 2131624606;
    public static final int version_info = 2131624612;
    public static final int vpn_import_hint = 2131624614;
    public static final int vpn_launch_title = 2131624615;
    public static final int vpn_list_title = 2131624616;
    public static final int vpn_shortcut = 2131624617;
    public static final int vpn_status = 2131624618;
    public static final int vpn_type = 2131624619;
    public static final int vpnbehaviour = 2131624621;
    /**
     * This is the last and highest value in the class, 2131624622. The lowest is about, at
     * 2131623979.
     */
    public static final int warn_no_dns = 2131624622;
  }
}
