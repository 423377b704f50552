package com.zendalor.plugin.orochispplugin_uc;

public final class R {
    public static final class anim {
        public static final int push_bottom_in = 2130968576;
        public static final int push_bottom_in2 = 2130968577;
        public static final int push_bottom_out = 2130968578;
    }
    public static final class drawable {
        public static final int amp1 = 2130837504;
        public static final int amp2 = 2130837505;
        public static final int amp3 = 2130837506;
        public static final int amp4 = 2130837507;
        public static final int amp5 = 2130837508;
        public static final int amp6 = 2130837509;
        public static final int amp7 = 2130837510;
        public static final int blank = 2130837511;
        public static final int btn_08 = 2130837512;
        public static final int btn_style_alert_dialog_background = 2130837513;
        public static final int btn_style_alert_dialog_button = 2130837514;
        public static final int btn_style_alert_dialog_button_normal = 2130837515;
        public static final int btn_style_alert_dialog_button_pressed = 2130837516;
        public static final int btn_style_alert_dialog_cancel = 2130837517;
        public static final int btn_style_alert_dialog_cancel_normal = 2130837518;
        public static final int btn_style_alert_dialog_special = 2130837519;
        public static final int btn_style_alert_dialog_special_normal = 2130837520;
        public static final int btn_style_alert_dialog_special_pressed = 2130837521;
        public static final int ic_launcher = 2130837522;
        public static final int kola = 2130837523;
        public static final int loading_bg = 2130837524;
        public static final int rcd_cancel_icon = 2130837525;
        public static final int voice_rcd_btn_disable = 2130837526;
        public static final int voice_rcd_btn_nor = 2130837527;
        public static final int voice_rcd_btn_pressed = 2130837528;
        public static final int voice_rcd_cancel_bg = 2130837529;
        public static final int voice_rcd_cancel_bg_focused = 2130837530;
        public static final int voice_rcd_hint = 2130837531;
        public static final int voice_rcd_hint_bg = 2130837532;
        public static final int voice_to_short = 2130837533;
    }
    public static final class id {
        public static final int Button01 = 2131165201;
        public static final int RelativeLayout = 2131165198;
        public static final int btn_cancel = 2131165191;
        public static final int btn_ok = 2131165190;
        public static final int btn_photo_cancel = 2131165187;
        public static final int btn_pick_photo = 2131165186;
        public static final int btn_record = 2131165189;
        public static final int btn_take_photo = 2131165185;
        public static final int close = 2131165196;
        public static final int commentText = 2131165195;
        public static final int finish_btn = 2131165200;
        public static final int imageView1 = 2131165207;
        public static final int input_box = 2131165199;
        public static final int logo_image = 2131165202;
        public static final int pop_layout = 2131165184;
        public static final int progressBar1 = 2131165203;
        public static final int rcChat_popup = 2131165188;
        public static final int restart = 2131165197;
        public static final int send_report = 2131165193;
        public static final int textView1 = 2131165194;
        public static final int textView2 = 2131165192;
        public static final int tipsView = 2131165204;
        public static final int updateProgressBar = 2131165205;
        public static final int voice_rcd_hint_loading = 2131165209;
        public static final int voice_rcd_hint_rcding = 2131165206;
        public static final int voice_rcd_hint_tooshort = 2131165210;
        public static final int volume = 2131165208;
    }
    public static final class layout {
        public static final int alert_dialog = 2130903040;
        public static final int audio_record_dialog = 2130903041;
        public static final int crash_reporter = 2130903042;
        public static final int input = 2130903043;
        public static final int logo = 2130903044;
        public static final int main = 2130903045;
        public static final int unpack_res_layout = 2130903046;
        public static final int update = 2130903047;
        public static final int voice_rcd_hint_window = 2130903048;
    }
    public static final class string {
        public static final int apk_error = 2131034133;
        public static final int app_name = 2131034112;
        public static final int ask_to_exit = 2131034114;
        public static final int cancel = 2131034116;
        public static final int channel_error = 2131034136;
        public static final int confirm = 2131034115;
        public static final int confirm_send = 2131034141;
        public static final int connection_time_out = 2131034122;
        public static final int copy_so = 2131034119;
        public static final int download_pkg = 2131034125;
        public static final int error = 2131034118;
        public static final int exit_no_send = 2131034121;
        public static final int finish = 2131034147;
        public static final int from_album = 2131034139;
        public static final int http_error = 2131034131;
        public static final int i_do = 2131034143;
        public static final int init_so = 2131034117;
        public static final int lib_error = 2131034137;
        public static final int loading_pkg = 2131034129;
        public static final int net_tips = 2131034132;
        public static final int param_error = 2131034134;
        public static final int photo = 2131034138;
        public static final int quit = 2131034145;
        public static final int restart = 2131034146;
        public static final int sd_not_ready = 2131034124;
        public static final int send_crash = 2131034120;
        public static final int set_net = 2131034123;
        public static final int sign_error = 2131034135;
        public static final int speaking = 2131034140;
        public static final int statement = 2131034144;
        public static final int storage_error = 2131034128;
        public static final int time_short = 2131034150;
        public static final int tips = 2131034113;
        public static final int try_again = 2131034130;
        public static final int unpack = 2131034127;
        public static final int unpacking = 2131034126;
        public static final int unpacking_tips = 2131034148;
        public static final int version_check = 2131034149;
        public static final int will_help = 2131034142;
    }
    public static final class style {
        public static final int AnimBottom = 2131099649;
        public static final int AppTheme = 2131099648;
        public static final int MyDialogStyleBottom = 2131099650;
    }
}
