package com.elleto.staffapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_add_type_sel = 2131165263;
        public static int bg_add_type_unsel = 2131165264;
        public static int bg_bottom_bar = 2131165265;
        public static int bg_btn_gray = 2131165266;
        public static int bg_btn_outline = 2131165267;
        public static int bg_btn_primary = 2131165268;
        public static int bg_btn_soft = 2131165269;
        public static int bg_card = 2131165270;
        public static int bg_card_btn_ghost = 2131165271;
        public static int bg_card_btn_line = 2131165272;
        public static int bg_card_btn_solid = 2131165273;
        public static int bg_card_queue = 2131165274;
        public static int bg_card_stroke = 2131165275;
        public static int bg_circle = 2131165276;
        public static int bg_dialog_card = 2131165277;
        public static int bg_dot_blue = 2131165278;
        public static int bg_dot_gray = 2131165279;
        public static int bg_dot_green = 2131165280;
        public static int bg_dot_red = 2131165281;
        public static int bg_dot_white = 2131165282;
        public static int bg_fab = 2131165283;
        public static int bg_filter_panel = 2131165284;
        public static int bg_ghost_white = 2131165285;
        public static int bg_header = 2131165286;
        public static int bg_hint_bar = 2131165287;
        public static int bg_icon_circle_soft = 2131165288;
        public static int bg_input = 2131165289;
        public static int bg_input_soft = 2131165290;
        public static int bg_input_white = 2131165291;
        public static int bg_item_selected = 2131165292;
        public static int bg_key_soft = 2131165293;
        public static int bg_key_white = 2131165294;
        public static int bg_line_vertical = 2131165295;
        public static int bg_login_card = 2131165296;
        public static int bg_login_left = 2131165297;
        public static int bg_logo_badge = 2131165298;
        public static int bg_phone_chip = 2131165299;
        public static int bg_sheet_top = 2131165300;
        public static int bg_stat_cancel = 2131165301;
        public static int bg_stat_done = 2131165302;
        public static int bg_stat_wait = 2131165303;
        public static int bg_tab_sel = 2131165304;
        public static int bg_tab_unsel = 2131165305;
        public static int bg_tag_calling = 2131165306;
        public static int bg_tag_cancel = 2131165307;
        public static int bg_tag_done = 2131165308;
        public static int bg_tag_type = 2131165309;
        public static int bg_tag_wait = 2131165310;
        public static int bg_take_btn = 2131165311;
        public static int bg_topbar = 2131165312;
        public static int bg_win_btn = 2131165313;
        public static int ic_lock = 2131165328;
        public static int ic_person = 2131165329;
        public static int ic_phone_blue = 2131165330;
        public static int ic_ring = 2131165331;

        private drawable() {}
    }

    public static final class id {
        public static int btnAdd = 2131230785;
        public static int btnCall = 2131230786;
        public static int btnClose = 2131230787;
        public static int btnConfirm = 2131230788;
        public static int btnFinish = 2131230789;
        public static int btnKb0 = 2131230790;
        public static int btnKb1 = 2131230791;
        public static int btnKb2 = 2131230792;
        public static int btnKb3 = 2131230793;
        public static int btnKb4 = 2131230794;
        public static int btnKb5 = 2131230795;
        public static int btnKb6 = 2131230796;
        public static int btnKb7 = 2131230797;
        public static int btnKb8 = 2131230798;
        public static int btnKb9 = 2131230799;
        public static int btnKeyDelete = 2131230800;
        public static int btnKeyLetter = 2131230801;
        public static int btnLogin = 2131230802;
        public static int btnManualInput = 2131230803;
        public static int btnMore = 2131230804;
        public static int btnSkip = 2131230805;
        public static int cbRemember = 2131230807;
        public static int etAccount = 2131230824;
        public static int etHid = 2131230825;
        public static int etPassword = 2131230826;
        public static int etWrist = 2131230827;
        public static int ivScanRing = 2131230844;
        public static int kbdAlpha = 2131230845;
        public static int kbdNumber = 2131230846;
        public static int layoutManualInput = 2131230847;
        public static int layoutPipOverlay = 2131230848;
        public static int llActions = 2131230853;
        public static int pbLoading = 2131230866;
        public static int rvQueue = 2131230873;
        public static int tabCancel = 2131230901;
        public static int tabDone = 2131230902;
        public static int tabTypeAll = 2131230904;
        public static int tabTypeBath = 2131230905;
        public static int tabTypeMeal = 2131230906;
        public static int tabWaiting = 2131230907;
        public static int tvAddTitle = 2131230931;
        public static int tvCustomer = 2131230932;
        public static int tvEmpty = 2131230933;
        public static int tvKbdHint = 2131230934;
        public static int tvNumber = 2131230935;
        public static int tvScanTip = 2131230936;
        public static int tvStatCancel = 2131230937;
        public static int tvStatDone = 2131230938;
        public static int tvStatWaiting = 2131230939;
        public static int tvTime = 2131230940;
        public static int tvTitle = 2131230941;
        public static int tvType = 2131230942;
        public static int tvVersion = 2131230943;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_add_queue = 2131427359;
        public static int item_queue = 2131427362;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int add_cancel = 2131558427;
        public static int add_confirm = 2131558428;
        public static int add_customer = 2131558429;
        public static int add_mobile = 2131558430;
        public static int add_note = 2131558431;
        public static int add_num = 2131558432;
        public static int add_title = 2131558433;
        public static int add_type = 2131558434;
        public static int add_wrist = 2131558435;
        public static int app_name = 2131558437;
        public static int brand_name = 2131558438;
        public static int brand_short = 2131558439;
        public static int brand_slogan = 2131558440;
        public static int brand_sub = 2131558441;
        public static int btn_add = 2131558442;
        public static int btn_auth = 2131558443;
        public static int btn_call = 2131558444;
        public static int btn_confirm_take = 2131558445;
        public static int btn_finish = 2131558446;
        public static int btn_key_delete = 2131558447;
        public static int btn_key_digit = 2131558448;
        public static int btn_key_letter = 2131558449;
        public static int btn_login = 2131558450;
        public static int btn_logout = 2131558451;
        public static int btn_manual_collapse = 2131558452;
        public static int btn_manual_input = 2131558453;
        public static int btn_more = 2131558454;
        public static int btn_refresh = 2131558455;
        public static int btn_restore_fullscreen = 2131558456;
        public static int btn_scan_ic_card = 2131558457;
        public static int btn_skip = 2131558458;
        public static int crash_dialog_close = 2131558466;
        public static int crash_dialog_copied = 2131558467;
        public static int crash_dialog_copy = 2131558468;
        public static int crash_dialog_title = 2131558469;
        public static int empty_list = 2131558470;
        public static int filter_type_title = 2131558471;
        public static int hint_account = 2131558472;
        public static int hint_nfc_bar = 2131558473;
        public static int hint_note = 2131558474;
        public static int hint_password = 2131558475;
        public static int hint_wrist = 2131558476;
        public static int hint_wrist_manual = 2131558477;
        public static int label_account = 2131558478;
        public static int label_password = 2131558479;
        public static int list_degraded_empty = 2131558480;
        public static int loading = 2131558481;
        public static int login_agreement = 2131558482;
        public static int login_help = 2131558483;
        public static int need_wrist = 2131558484;
        public static int nfc_reading = 2131558485;
        public static int nfc_unavailable = 2131558486;
        public static int nfc_unsupported = 2131558487;
        public static int page_title = 2131558488;
        public static int pip_restore_hint = 2131558489;
        public static int pip_tap_restore = 2131558490;
        public static int remember_account = 2131558491;
        public static int select_tip = 2131558493;
        public static int service_phone = 2131558494;
        public static int service_phone_label = 2131558495;
        public static int stat_cancel = 2131558496;
        public static int stat_done = 2131558497;
        public static int stat_waiting = 2131558498;
        public static int status_calling = 2131558500;
        public static int status_cancel = 2131558501;
        public static int status_done = 2131558502;
        public static int status_waiting = 2131558503;
        public static int tip_card_read = 2131558504;
        public static int tip_kbd_hint_alpha = 2131558505;
        public static int tip_kbd_hint_digit = 2131558506;
        public static int tip_manual_input = 2131558507;
        public static int tip_min_blocked = 2131558508;
        public static int tip_pip_auto_restore = 2131558509;
        public static int tip_pip_unsupported = 2131558510;
        public static int tip_resolving = 2131558511;
        public static int tip_ring_fail = 2131558512;
        public static int tip_ring_ok = 2131558513;
        public static int tip_ring_ready = 2131558514;
        public static int tip_scan_ring = 2131558515;
        public static int tip_scan_ring_wait = 2131558516;
        public static int type_all = 2131558517;
        public static int type_bath = 2131558518;
        public static int type_meal = 2131558519;
        public static int welcome_login = 2131558520;

        private string() {}
    }

    public static final class style {
        public static int ActionBtn = 2131623936;
        public static int AppCenterDialog = 2131623942;
        public static int DialogKey = 2131624099;
        public static int DialogKeySoft = 2131624100;
        public static int InputBox = 2131624101;
        public static int LabelText = 2131624102;
        public static int StatLabel = 2131624130;
        public static int StatValue = 2131624131;
        public static int TabItem = 2131624132;
        public static int Theme_StaffApp = 2131624211;

        private style() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg_card = 2131034146;
        public static int bg_card_2 = 2131034147;
        public static int bg_circle = 2131034148;
        public static int bg_dark = 2131034149;
        public static int bg_input = 2131034150;
        public static int bg_list = 2131034151;
        public static int bg_page = 2131034152;
        public static int bg_win = 2131034153;
        public static int black = 2131034154;
        public static int brand_blue = 2131034155;
        public static int brand_blue_dark = 2131034156;
        public static int brand_blue_deep = 2131034157;
        public static int brand_blue_light = 2131034158;
        public static int btn_stroke = 2131034165;
        public static int card_stroke = 2131034170;
        public static int chip_bg = 2131034171;
        public static int chip_text = 2131034172;
        public static int divider = 2131034177;
        public static int ghost_white = 2131034182;
        public static int gold = 2131034183;
        public static int gray_tag = 2131034184;
        public static int green = 2131034185;
        public static int green_light = 2131034186;
        public static int header_line = 2131034187;
        public static int ink = 2131034190;
        public static int orange = 2131034205;
        public static int orange_light = 2131034206;
        public static int primary = 2131034207;
        public static int primary_dark = 2131034208;
        public static int primary_light = 2131034211;
        public static int red = 2131034218;
        public static int red_light = 2131034219;
        public static int text_dim = 2131034232;
        public static int text_primary = 2131034233;
        public static int text_secondary = 2131034234;
        public static int white = 2131034237;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;

        private xml() {}
    }
}
