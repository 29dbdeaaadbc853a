package com.huawei.hms.base.availableupdate;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int emui_color_gray_1 = 0x7f05007e;

        public static final int emui_color_gray_10 = 0x7f05007f;

        public static final int emui_color_gray_7 = 0x7f050080;

        public static final int upsdk_blue_text_007dff = 0x7f050130;

        public static final int upsdk_category_button_select_pressed = 0x7f050131;

        public static final int upsdk_color_gray_1 = 0x7f050132;

        public static final int upsdk_color_gray_10 = 0x7f050133;

        public static final int upsdk_color_gray_7 = 0x7f050134;

        public static final int upsdk_white = 0x7f050135;

        private color() {
        }
    }

    public static final class dimen {
        public static final int upsdk_margin_l = 0x7f060146;

        public static final int upsdk_margin_m = 0x7f060147;

        public static final int upsdk_margin_xs = 0x7f060148;

        public static final int upsdk_master_body_2 = 0x7f060149;

        public static final int upsdk_master_subtitle = 0x7f06014a;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int upsdk_btn_emphasis_normal_layer = 0x7f07023d;

        public static final int upsdk_cancel_bg = 0x7f07023e;

        public static final int upsdk_cancel_normal = 0x7f07023f;

        public static final int upsdk_cancel_pressed_bg = 0x7f070240;

        public static final int upsdk_third_download_bg = 0x7f070241;

        public static final int upsdk_update_all_button = 0x7f070242;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action = 0x7f080035;

        public static final int allsize_textview = 0x7f080060;

        public static final int appsize_textview = 0x7f08006b;

        public static final int cancel_bg = 0x7f080099;

        public static final int cancel_imageview = 0x7f08009b;

        public static final int content_layout = 0x7f0800e5;

        public static final int content_textview = 0x7f0800e6;

        public static final int divider = 0x7f08011d;

        public static final int download_info_progress = 0x7f080122;

        public static final int enable_service_text = 0x7f08012d;

        public static final int hms_message_text = 0x7f0801af;

        public static final int hms_progress_bar = 0x7f0801b0;

        public static final int hms_progress_text = 0x7f0801b1;

        public static final int name_layout = 0x7f08028a;

        public static final int name_textview = 0x7f08028b;

        public static final int scroll_layout = 0x7f080361;

        public static final int size_layout = 0x7f080394;

        public static final int third_app_dl_progress_text = 0x7f0804d5;

        public static final int third_app_dl_progressbar = 0x7f0804d6;

        public static final int third_app_warn_text = 0x7f0804d7;

        public static final int version_layout = 0x7f08053a;

        public static final int version_textview = 0x7f08053c;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_endisable_service = 0x7f0b0025;

        public static final int hms_download_progress = 0x7f0b0111;

        public static final int upsdk_app_dl_progress_dialog = 0x7f0b01c2;

        public static final int upsdk_ota_update_view = 0x7f0b01c3;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;

        public static final int hms_abort = 0x7f0f006b;

        public static final int hms_abort_message = 0x7f0f006c;

        public static final int hms_base_google = 0x7f0f006d;

        public static final int hms_base_vmall = 0x7f0f006e;

        public static final int hms_bindfaildlg_message = 0x7f0f006f;

        public static final int hms_bindfaildlg_title = 0x7f0f0070;

        public static final int hms_cancel = 0x7f0f0071;

        public static final int hms_check_failure = 0x7f0f0072;

        public static final int hms_check_no_update = 0x7f0f0073;

        public static final int hms_checking = 0x7f0f0074;

        public static final int hms_confirm = 0x7f0f0075;

        public static final int hms_download_failure = 0x7f0f0076;

        public static final int hms_download_no_space = 0x7f0f0077;

        public static final int hms_download_retry = 0x7f0f0078;

        public static final int hms_downloading = 0x7f0f0079;

        public static final int hms_downloading_loading = 0x7f0f007a;

        public static final int hms_downloading_new = 0x7f0f007b;

        public static final int hms_gamebox_name = 0x7f0f007c;

        public static final int hms_install = 0x7f0f007d;

        public static final int hms_install_message = 0x7f0f007e;

        public static final int hms_retry = 0x7f0f0082;

        public static final int hms_update = 0x7f0f0083;

        public static final int hms_update_continue = 0x7f0f0084;

        public static final int hms_update_message = 0x7f0f0085;

        public static final int hms_update_message_new = 0x7f0f0086;

        public static final int hms_update_nettype = 0x7f0f0087;

        public static final int hms_update_title = 0x7f0f0088;

        public static final int upsdk_app_dl_installing = 0x7f0f00c7;

        public static final int upsdk_app_download_info_new = 0x7f0f00c8;

        public static final int upsdk_app_size = 0x7f0f00c9;

        public static final int upsdk_app_version = 0x7f0f00ca;

        public static final int upsdk_cancel = 0x7f0f00cb;

        public static final int upsdk_checking_update_prompt = 0x7f0f00cc;

        public static final int upsdk_choice_update = 0x7f0f00cd;

        public static final int upsdk_connect_server_fail_prompt_toast = 0x7f0f00ce;

        public static final int upsdk_detail = 0x7f0f00cf;

        public static final int upsdk_getting_message_fail_prompt_toast = 0x7f0f00d0;

        public static final int upsdk_install = 0x7f0f00d1;

        public static final int upsdk_no_available_network_prompt_toast = 0x7f0f00d2;

        public static final int upsdk_ota_app_name = 0x7f0f00d3;

        public static final int upsdk_ota_cancel = 0x7f0f00d4;

        public static final int upsdk_ota_force_cancel_new = 0x7f0f00d5;

        public static final int upsdk_ota_notify_updatebtn = 0x7f0f00d6;

        public static final int upsdk_ota_title = 0x7f0f00d7;

        public static final int upsdk_storage_utils = 0x7f0f00d8;

        public static final int upsdk_store_url = 0x7f0f00d9;

        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f0f00da;

        public static final int upsdk_third_app_dl_install_failed = 0x7f0f00db;

        public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f0f00dc;

        public static final int upsdk_update_check_no_new_version = 0x7f0f00dd;

        public static final int upsdk_updating = 0x7f0f00de;

        private string() {
        }
    }

    public static final class style {
        public static final int upsdkDlDialog = 0x7f1002d5;

        private style() {
        }
    }
}
