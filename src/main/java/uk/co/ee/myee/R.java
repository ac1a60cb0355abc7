package uk.co.ee.myee;

public final class R {
    public static final class styleable {
        public static final int[] AdsAttrs = {
                0x7f010000, 0x7f010001
        };
        public static final int AdsAttrs_adSize = 0;

        public static final int AdsAttrs_adUnitId = 1;

        public static final int[] MapAttrs = {
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int MapAttrs_mapType = 0;
    }

    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adUnitId = 0x7f010001;
        public static final int cameraBearing = 0x7f010003;
        public static final int cameraTargetLat = 0x7f010004;
        public static final int cameraTargetLng = 0x7f010005;
        public static final int cameraTilt = 0x7f010006;
        public static final int cameraZoom = 0x7f010007;
        public static final int mapType = 0x7f010002;
        public static final int uiCompass = 0x7f010008;
        public static final int uiRotateGestures = 0x7f010009;
        public static final int uiScrollGestures = 0x7f01000a;
        public static final int uiTiltGestures = 0x7f01000b;
        public static final int uiZoomControls = 0x7f01000c;
        public static final int uiZoomGestures = 0x7f01000d;
        public static final int useViewLifecycle = 0x7f01000e;
        public static final int zOrderOnTop = 0x7f01000f;
    }

    public static final class anim {
        public static final int grow_from_bottom = 0x7f040000;
        public static final int grow_from_top = 0x7f040001;
        public static final int push_up_in = 0x7f040002;
        public static final int push_up_out = 0x7f040003;
    }

    public static final class array {
        public static final int roaming_usage_types = 0x7f070000;
        public static final int roaming_usage_types_lower = 0x7f070001;
        public static final int roaming_usage_units = 0x7f070002;
    }

    public static final class bool {
        public static final int logging_enabled_default = 0x7f080000;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f090000;
        public static final int common_signin_btn_dark_text_default = 0x7f090001;
        public static final int common_signin_btn_dark_text_disabled = 0x7f090002;
        public static final int common_signin_btn_dark_text_focused = 0x7f090003;
        public static final int common_signin_btn_dark_text_pressed = 0x7f090004;
        public static final int common_signin_btn_default_background = 0x7f090005;
        public static final int common_signin_btn_light_text_default = 0x7f090006;
        public static final int common_signin_btn_light_text_disabled = 0x7f090007;
        public static final int common_signin_btn_light_text_focused = 0x7f090008;
        public static final int common_signin_btn_light_text_pressed = 0x7f090009;
        public static final int common_signin_btn_text_dark = 0x7f09000a;
        public static final int common_signin_btn_text_light = 0x7f09000b;
    }

    public static final class dimen {
        public static final int padding_large = 0x7f0a0000;
        public static final int padding_medium = 0x7f0a0001;
        public static final int padding_small = 0x7f0a0002;
    }

    public static final class drawable {
        public static final int common_signin_btn_icon_dark = 0x7f020000;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f020001;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020002;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020003;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020004;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020005;
        public static final int common_signin_btn_icon_focus_light = 0x7f020006;
        public static final int common_signin_btn_icon_light = 0x7f020007;
        public static final int common_signin_btn_icon_normal_dark = 0x7f020008;
        public static final int common_signin_btn_icon_normal_light = 0x7f020009;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f02000a;
        public static final int common_signin_btn_icon_pressed_light = 0x7f02000b;
        public static final int common_signin_btn_text_dark = 0x7f02000c;
        public static final int common_signin_btn_text_disabled_dark = 0x7f02000d;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02000e;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f02000f;
        public static final int common_signin_btn_text_disabled_light = 0x7f020010;
        public static final int common_signin_btn_text_focus_dark = 0x7f020011;
        public static final int common_signin_btn_text_focus_light = 0x7f020012;
        public static final int common_signin_btn_text_light = 0x7f020013;
        public static final int common_signin_btn_text_normal_dark = 0x7f020014;
        public static final int common_signin_btn_text_normal_light = 0x7f020015;
        public static final int common_signin_btn_text_pressed_dark = 0x7f020016;
        public static final int common_signin_btn_text_pressed_light = 0x7f020017;
        public static final int cross_icon = 0x7f020018;
        public static final int ic_action_next_item = 0x7f020019;
        public static final int ic_action_previous_item = 0x7f02001a;
        public static final int ic_action_remove = 0x7f02001b;
        public static final int ic_plusone_medium_off_client = 0x7f02001c;
        public static final int ic_plusone_small_off_client = 0x7f02001d;
        public static final int ic_plusone_standard_off_client = 0x7f02001e;
        public static final int ic_plusone_tall_off_client = 0x7f02001f;
        public static final int icon = 0x7f020020;
        public static final int icon_titlebar_back = 0x7f020021;
        public static final int icon_titlebar_back_pressed = 0x7f020022;
        public static final int icon_titlebar_ee_small = 0x7f020023;
        public static final int icon_titlebar_forward = 0x7f020024;
        public static final int icon_titlebar_forward_pressed = 0x7f020025;
        public static final int icon_titlebar_launch = 0x7f020026;
        public static final int icon_titlebar_launch_pressed = 0x7f020027;
        public static final int icon_titlebar_orange_small = 0x7f020028;
        public static final int icon_titlebar_refresh = 0x7f020029;
        public static final int icon_titlebar_refresh_pressed = 0x7f02002a;
        public static final int icon_titlebar_tm_small = 0x7f02002b;
        public static final int launcher_icon = 0x7f02002c;
        public static final int notification_icon = 0x7f02002d;
        public static final int screen = 0x7f02002e;
        public static final int splashscreen = 0x7f02002f;
    }

    public static final class id {
        public static final int hybrid = 0x7f0e0000;
        public static final int none = 0x7f0e0001;
        public static final int normal = 0x7f0e0002;
        public static final int satellite = 0x7f0e0003;
        public static final int terrain = 0x7f0e0004;
        public static final int videoview = 0x7f0e0005;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0b0000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class raw {
        public static final int animation = 0x7f060000;
    }

    public static final class string {
        public static final int activity_name = 0x7f0c0000;
        public static final int app_name = 0x7f0c0001;
        public static final int auth_client_needs_enabling_title = 0x7f0c0002;
        public static final int auth_client_needs_installation_title = 0x7f0c0003;
        public static final int auth_client_needs_update_title = 0x7f0c0004;
        public static final int auth_client_play_services_err_notification_msg = 0x7f0c0005;
        public static final int auth_client_requested_by_msg = 0x7f0c0006;
        public static final int auth_client_using_bad_version_title = 0x7f0c0007;
        public static final int common_google_play_services_enable_button = 0x7f0c0008;
        public static final int common_google_play_services_enable_text = 0x7f0c0009;
        public static final int common_google_play_services_enable_title = 0x7f0c000a;
        public static final int common_google_play_services_install_button = 0x7f0c000b;
        public static final int common_google_play_services_install_text_phone = 0x7f0c000c;
        public static final int common_google_play_services_install_text_tablet = 0x7f0c000d;
        public static final int common_google_play_services_install_title = 0x7f0c000e;
        public static final int common_google_play_services_invalid_account_text = 0x7f0c000f;
        public static final int common_google_play_services_invalid_account_title = 0x7f0c0010;
        public static final int common_google_play_services_network_error_text = 0x7f0c0011;
        public static final int common_google_play_services_network_error_title = 0x7f0c0012;
        public static final int common_google_play_services_unknown_issue = 0x7f0c0013;
        public static final int common_google_play_services_unsupported_date_text = 0x7f0c0014;
        public static final int common_google_play_services_unsupported_text = 0x7f0c0015;
        public static final int common_google_play_services_unsupported_title = 0x7f0c0016;
        public static final int common_google_play_services_update_button = 0x7f0c0017;
        public static final int common_google_play_services_update_text = 0x7f0c0018;
        public static final int common_google_play_services_update_title = 0x7f0c0019;
        public static final int common_signin_button_text = 0x7f0c001a;
        public static final int common_signin_button_text_long = 0x7f0c001b;
        public static final int launcher_name = 0x7f0c001c;
        public static final int roaming_notification_text = 0x7f0c001d;
        public static final int roaming_notification_title = 0x7f0c001e;
    }

    public static final class style {
        public static final int Animation = 0x7f0d0000;
        public static final int Animation_MyAwesomeAnimation = 0x7f0d0001;
        public static final int Animation_SmileWindow = 0x7f0d0002;
        public static final int Theme_MyAwesomeTheme = 0x7f0d0003;
        public static final int progressDialog = 0x7f0d0004;
    }

    public static final class xml {
        public static final int config = 0x7f050000;
    }
}
