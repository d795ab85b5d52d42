package systems.elrinor.poc;

/** Resource ids used by this module's Java code. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_bg = 0x7f020000;
        public static int ic_launcher_fg = 0x7f020001;
        public static int ic_stat_notif = 0x7f020002;
        public static int ic_stat_notif_off = 0x7f020003;
    }

    public static final class font {
        private font() {}

        public static int bricolage = 0x7f030000;
        public static int plex_mono_medium = 0x7f030001;
        public static int plex_mono_semibold = 0x7f030002;
        public static int plex_sans = 0x7f030003;
    }

    public static final class id {
        private id() {}

        public static int lite_bg = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
    }

    public static final class raw {
        private raw() {}

        /** Trust roots for the server certificate. */
        public static int globalsign_root_r6 = 0x7f060000;
        public static int isrg_root_x1 = 0x7f060001;
        public static int isrg_root_x2 = 0x7f060002;
        public static int isrg_root_ye = 0x7f060003;
        public static int isrg_root_yr = 0x7f060004;
    }

    public static final class string {
        private string() {}

        public static int about_version = 0x7f070000;
        public static int acc_consent_no = 0x7f070001;
        public static int acc_consent_ok = 0x7f070002;
        public static int acc_consent_title = 0x7f070003;
        public static int acc_disclosure = 0x7f070004;
        public static int acc_off = 0x7f070005;
        public static int acc_on = 0x7f070006;
        public static int acc_open = 0x7f070007;
        public static int acc_service_desc = 0x7f070008;
        public static int account_hotspot = 0x7f070009;
        public static int account_terminal = 0x7f07000a;
        public static int add_tg = 0x7f07000b;
        public static int air_axis = 0x7f07000c;
        public static int air_button = 0x7f07000d;
        public static int air_country = 0x7f07000e;
        public static int air_empty = 0x7f07000f;
        public static int air_here = 0x7f070010;
        public static int air_hint = 0x7f070011;
        public static int air_hint_keys = 0x7f070012;
        public static int air_live = 0x7f070013;
        public static int air_nodata = 0x7f070014;
        public static int air_open = 0x7f070015;
        public static int air_talking = 0x7f070016;
        public static int air_title = 0x7f070017;
        public static int air_world = 0x7f070018;
        public static int app_name = 0x7f070019;
        public static int app_volume_sub = 0x7f07001a;
        public static int aprs_comment = 0x7f07001b;
        public static int aprs_enable = 0x7f07001c;
        public static int aprs_enable_sub = 0x7f07001d;
        public static int aprs_interval = 0x7f07001e;
        public static int aprs_last = 0x7f07001f;
        public static int aprs_no_perm = 0x7f070020;
        public static int aprs_none = 0x7f070021;
        public static int aprs_off = 0x7f070022;
        public static int aprs_on_tx = 0x7f070023;
        public static int aprs_ssid = 0x7f070024;
        public static int aprs_symbol = 0x7f070025;
        public static int assign_key = 0x7f070026;
        public static int autostart = 0x7f070027;
        public static int autostart_sub = 0x7f070028;
        public static int back = 0x7f070029;
        public static int bg_keys = 0x7f07002a;
        public static int btmic = 0x7f07002b;
        public static int btmic_sub = 0x7f07002c;
        public static int btptt = 0x7f07002d;
        public static int btptt_sub = 0x7f07002e;
        public static int change_account = 0x7f07002f;
        public static int chips_hint = 0x7f070030;
        public static int close = 0x7f070031;
        public static int done = 0x7f070032;
        public static int edit = 0x7f070033;
        public static int enc_times = 0x7f070034;
        public static int enter = 0x7f070035;
        public static int essid = 0x7f070036;
        public static int essid_conflict = 0x7f070037;
        public static int essid_sub = 0x7f070038;
        public static int exit = 0x7f070039;
        public static int exit_app = 0x7f07003a;
        public static int exit_sub = 0x7f07003b;
        public static int fav_add = 0x7f07003c;
        public static int fav_added = 0x7f07003d;
        public static int fav_manage = 0x7f07003e;
        public static int fav_manage_sub = 0x7f07003f;
        public static int fav_remove = 0x7f070040;
        public static int fav_removed = 0x7f070041;
        public static int favorites = 0x7f070042;
        public static int field_callsign = 0x7f070043;
        public static int field_dmrid = 0x7f070044;
        public static int field_password = 0x7f070045;
        public static int float_alpha = 0x7f070046;
        public static int float_hidden = 0x7f070047;
        public static int float_perm = 0x7f070048;
        public static int float_ptt = 0x7f070049;
        public static int float_ptt_sub = 0x7f07004a;
        public static int heard_empty = 0x7f07004b;
        public static int heard_private = 0x7f07004c;
        public static int hide = 0x7f07004d;
        public static int home_tg = 0x7f07004e;
        public static int home_tg_save = 0x7f07004f;
        public static int home_tg_sub = 0x7f070050;
        public static int hunt_back = 0x7f070051;
        public static int hunt_badge = 0x7f070052;
        public static int hunt_end = 0x7f070053;
        public static int hwptt = 0x7f070054;
        public static int hwptt_sub = 0x7f070055;
        public static int id_digits = 0x7f070056;
        public static int id_owner = 0x7f070057;
        public static int key_label = 0x7f070058;
        public static int key_test = 0x7f070059;
        public static int key_test_empty = 0x7f07005a;
        public static int key_test_sub = 0x7f07005b;
        public static int key_unassigned = 0x7f07005c;
        public static int keys_sub = 0x7f07005d;
        public static int label_identity = 0x7f07005e;
        public static int label_master = 0x7f07005f;
        public static int lang_system = 0x7f070060;
        public static int last_heard = 0x7f070061;
        public static int led = 0x7f070062;
        public static int led_sub = 0x7f070063;
        public static int master_current = 0x7f070064;
        public static int master_no_odtp = 0x7f070065;
        public static int master_pick_sub = 0x7f070066;
        public static int master_refresh = 0x7f070067;
        public static int master_refresh_failed = 0x7f070068;
        public static int master_refreshed = 0x7f070069;
        public static int master_refreshing = 0x7f07006a;
        public static int master_switched = 0x7f07006b;
        public static int master_tap_change = 0x7f07006c;
        public static int mic_auto = 0x7f07006d;
        public static int mic_auto_sub = 0x7f07006e;
        public static int mic_level = 0x7f07006f;
        public static int mic_level_sub = 0x7f070070;
        public static int mode_hotspot = 0x7f070071;
        public static int mode_terminal = 0x7f070072;
        public static int mute = 0x7f070073;
        public static int notif_connected = 0x7f070074;
        public static int notif_connecting = 0x7f070075;
        public static int notif_stopped = 0x7f070076;
        public static int on_press = 0x7f070077;
        public static int on_release = 0x7f070078;
        public static int other_tg = 0x7f070079;
        public static int password_hint = 0x7f07007a;
        public static int poc_hint = 0x7f07007b;
        public static int poc_on_air = 0x7f07007c;
        public static int press_key = 0x7f07007d;
        public static int pri = 0x7f07007e;
        public static int pri_no_home = 0x7f07007f;
        public static int pri_short = 0x7f070080;
        public static int pri_short_sub = 0x7f070081;
        public static int pri_sub = 0x7f070082;
        public static int priv_accept = 0x7f070083;
        public static int priv_accept_sub = 0x7f070084;
        public static int priv_ask = 0x7f070085;
        public static int priv_ask_title = 0x7f070086;
        public static int private_back = 0x7f070087;
        public static int private_call = 0x7f070088;
        public static int private_failed = 0x7f070089;
        public static int private_hint = 0x7f07008a;
        public static int private_label = 0x7f07008b;
        public static int private_none = 0x7f07008c;
        public static int private_pick = 0x7f07008d;
        public static int private_searching = 0x7f07008e;
        public static int ptt_beeps = 0x7f07008f;
        public static int ptt_beeps_sub = 0x7f070090;
        public static int ptt_bg = 0x7f070091;
        public static int ptt_bg_sub = 0x7f070092;
        public static int ptt_busy = 0x7f070093;
        public static int ptt_hold = 0x7f070094;
        public static int ptt_in_call = 0x7f070095;
        public static int ptt_in_call_msg = 0x7f070096;
        public static int ptt_intents = 0x7f070097;
        public static int ptt_intents_sub = 0x7f070098;
        public static int ptt_latch = 0x7f070099;
        public static int ptt_latch_sub = 0x7f07009a;
        public static int ptt_no_conn = 0x7f07009b;
        public static int ptt_on_air = 0x7f07009c;
        public static int ptt_onscreen = 0x7f07009d;
        public static int ptt_onscreen_sub = 0x7f07009e;
        public static int ptt_scan = 0x7f07009f;
        public static int ptt_scan_added = 0x7f0700a0;
        public static int ptt_scan_done = 0x7f0700a1;
        public static int ptt_scan_go = 0x7f0700a2;
        public static int ptt_scan_running = 0x7f0700a3;
        public static int ptt_scan_sub = 0x7f0700a4;
        public static int ptt_scan_use = 0x7f0700a5;
        public static int ptt_tap = 0x7f0700a6;
        public static int ptt_tap_stop = 0x7f0700a7;
        public static int quick_go = 0x7f0700a8;
        public static int quick_private = 0x7f0700a9;
        public static int quick_tg = 0x7f0700aa;
        public static int remove = 0x7f0700ab;
        public static int reply_in = 0x7f0700ac;
        public static int rx_volume = 0x7f0700ad;
        public static int say_busy = 0x7f0700ae;
        public static int say_connected = 0x7f0700af;
        public static int say_no_conn = 0x7f0700b0;
        public static int say_no_mic = 0x7f0700b1;
        public static int say_private = 0x7f0700b2;
        public static int say_scan_off = 0x7f0700b3;
        public static int say_scan_on = 0x7f0700b4;
        public static int say_skip = 0x7f0700b5;
        public static int say_tg = 0x7f0700b6;
        public static int scan_check = 0x7f0700b7;
        public static int scan_pill = 0x7f0700b8;
        public static int scanner_off = 0x7f0700b9;
        public static int scanner_on = 0x7f0700ba;
        public static int scanner_state_off = 0x7f0700bb;
        public static int scanner_state_on = 0x7f0700bc;
        public static int scanner_state_sub = 0x7f0700bd;
        public static int section_about = 0x7f0700be;
        public static int section_account = 0x7f0700bf;
        public static int section_aprs = 0x7f0700c0;
        public static int section_audio = 0x7f0700c1;
        public static int section_keys = 0x7f0700c2;
        public static int section_language = 0x7f0700c3;
        public static int section_ptt = 0x7f0700c4;
        public static int section_tot = 0x7f0700c5;
        public static int section_ui = 0x7f0700c6;
        public static int settings = 0x7f0700c7;
        public static int setup_sub = 0x7f0700c8;
        public static int show = 0x7f0700c9;
        public static int st_auth_rejected = 0x7f0700ca;
        public static int st_connecting = 0x7f0700cb;
        public static int st_disconnected = 0x7f0700cc;
        public static int st_listening = 0x7f0700cd;
        public static int st_rx = 0x7f0700ce;
        public static int st_rx_priv = 0x7f0700cf;
        public static int st_tap_power = 0x7f0700d0;
        public static int st_tx = 0x7f0700d1;
        public static int sym_bike = 0x7f0700d2;
        public static int sym_car = 0x7f0700d3;
        public static int sym_house = 0x7f0700d4;
        public static int sym_person = 0x7f0700d5;
        public static int tab_heard = 0x7f0700d6;
        public static int talk_in = 0x7f0700d7;
        public static int tap_change_tg = 0x7f0700d8;
        public static int tg_add_fav = 0x7f0700d9;
        public static int tg_go = 0x7f0700da;
        public static int tg_list_hint = 0x7f0700db;
        public static int tg_next = 0x7f0700dc;
        public static int tg_number = 0x7f0700dd;
        public static int tg_prev = 0x7f0700de;
        public static int tg_screen_hint = 0x7f0700df;
        public static int tg_screen_hint_scan = 0x7f0700e0;
        public static int tg_title = 0x7f0700e1;
        public static int toast_key_assigned = 0x7f0700e2;
        public static int toast_max_scan = 0x7f0700e3;
        public static int toast_release_ptt = 0x7f0700e4;
        public static int tot_left = 0x7f0700e5;
        public static int tot_sub = 0x7f0700e6;
        public static int tot_warn = 0x7f0700e7;
        public static int tot_warn_sub = 0x7f0700e8;
        public static int tx_encoder = 0x7f0700e9;
        public static int tx_encoder_sub = 0x7f0700ea;
        public static int ui_auto = 0x7f0700eb;
        public static int ui_hint = 0x7f0700ec;
        public static int ui_poc = 0x7f0700ed;
        public static int ui_terminal = 0x7f0700ee;
        public static int unmute = 0x7f0700ef;
        public static int update_allow = 0x7f0700f0;
        public static int update_bad = 0x7f0700f1;
        public static int update_check = 0x7f0700f2;
        public static int update_checking = 0x7f0700f3;
        public static int update_downloading = 0x7f0700f4;
        public static int update_failed = 0x7f0700f5;
        public static int update_install = 0x7f0700f6;
        public static int update_latest = 0x7f0700f7;
        public static int update_new = 0x7f0700f8;
        public static int vocoder_check = 0x7f0700f9;
        public static int vocoder_confirm = 0x7f0700fa;
        public static int vocoder_downloading = 0x7f0700fb;
        public static int vocoder_failed = 0x7f0700fc;
        public static int vocoder_fallback = 0x7f0700fd;
        public static int vocoder_free = 0x7f0700fe;
        public static int vocoder_md380 = 0x7f0700ff;
        public static int vocoder_md380_opt = 0x7f070100;
        public static int vocoder_ready = 0x7f070101;
        public static int vocoder_sub = 0x7f070102;
        public static int vocoder_title = 0x7f070103;
        public static int voice = 0x7f070104;
        public static int voice_sub = 0x7f070105;
        public static int voice_volume = 0x7f070106;
        public static int voltg = 0x7f070107;
        public static int voltg_sub = 0x7f070108;
        public static int keep_screen = 0x7f070109;
        public static int rx_beep = 0x7f07010a;
        public static int show_flags = 0x7f07010b;
        public static int vibrate = 0x7f07010c;
    }

    public static final class style {
        private style() {}

        public static int Theme_AdnLite = 0x7f080000;
        public static int Theme_AdnPoc = 0x7f080001;
    }

    public static final class xml {
        private xml() {}

        public static int backup_legacy = 0x7f090000;
        public static int backup_rules = 0x7f090001;
        public static int ptt_accessibility = 0x7f090002;
    }
}
