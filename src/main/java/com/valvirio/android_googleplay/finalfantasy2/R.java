package com.valvirio.android_googleplay.finalfantasy2;

public final class R {
    public static final class string {
        public static final int CANCEL = 2131034112;
        public static final int CHANGE_NAME = 2131034113;
        public static final int CLOSE_APP = 2131034114;
        public static final int CLOSE_APP_TITLE = 2131034115;
        public static final int CONNECTING = 2131034116;
        public static final int CONNECT_ERROR = 2131034117;
        public static final int DIG_MESSAGE = 2131034118;
        public static final int DIG_NEGATIVE = 2131034119;
        public static final int DIG_POSITIVE = 2131034120;
        public static final int DIG_TITLE = 2131034121;
        public static final int DOWNLOAD_DATA = 2131034122;
        public static final int DOWNLOAD_ERROR = 2131034123;
        public static final int DOWNLOAD_START = 2131034124;
        public static final int DOWNLOAD_TITLE = 2131034125;
        public static final int FAILD_APP_ERROR = 2131034126;
        public static final int FAILD_AUTH = 2131034127;
        public static final int FAILD_ERROR = 2131034128;
        public static final int NO = 2131034129;
        public static final int OK = 2131034130;
        public static final int SAVE_ERROR = 2131034131;
        public static final int YES = 2131034132;
        public static final int app_name = 2131034133;
        public static final int dbg_app_name = 2131034134;
        public static final int kilobytes_per_second = 2131034135;
        public static final int notification_download_complete = 2131034136;
        public static final int notification_download_failed = 2131034137;
        public static final int privacy_policy_url = 2131034138;
        public static final int res_download_connection_error = 2131034139;
        public static final int res_download_downloading = 2131034140;
        public static final int res_download_error = 2131034141;
        public static final int res_download_finish = 2131034142;
        public static final int res_download_retry = 2131034143;
        public static final int state_completed = 2131034144;
        public static final int state_connecting = 2131034145;
        public static final int state_downloading = 2131034146;
        public static final int state_failed = 2131034147;
        public static final int state_failed_cancelled = 2131034148;
        public static final int state_failed_fetching_url = 2131034149;
        public static final int state_failed_sdcard_full = 2131034150;
        public static final int state_failed_unlicensed = 2131034151;
        public static final int state_fetching_url = 2131034152;
        public static final int state_idle = 2131034153;
        public static final int state_paused_by_request = 2131034154;
        public static final int state_paused_network_setup_failure = 2131034155;
        public static final int state_paused_network_unavailable = 2131034156;
        public static final int state_paused_roaming = 2131034157;
        public static final int state_paused_sdcard_unavailable = 2131034158;
        public static final int state_paused_wifi_disabled = 2131034159;
        public static final int state_paused_wifi_unavailable = 2131034160;
        public static final int state_unknown = 2131034161;
        public static final int time_remaining = 2131034162;
        public static final int time_remaining_notification = 2131034163;
    }

    public static final class style {
        public static final int ButtonBackground = 2131099648;
        public static final int FF2Theme = 2131099649;
        public static final int NotificationText = 2131099650;
        public static final int NotificationTextShadow = 2131099651;
        public static final int NotificationTitle = 2131099652;
    }

    public static final class drawable {
        public static final int buttonend = 2130771968;
        public static final int buttonenddown = 2130771969;
        public static final int buttonstart = 2130771970;
        public static final int buttonstartdown = 2130771971;
        public static final int icon = 2130771972;
        public static final int logo = 2130771973;
        public static final int sqex_button = 2130771974;
        public static final int sqexm = 2130771975;
    }

    public static final class layout {
        public static final int main = 2130903040;
        public static final int status_bar_ongoing_event_progress_bar = 2130903041;
    }

    public static final class id {
        public static final int appIcon = 2130837504;
        public static final int btnEnd = 2130837505;
        public static final int btnStart = 2130837506;
        public static final int description = 2130837507;
        public static final int imageLogo = 2130837508;
        public static final int imageSqexm = 2130837509;
        public static final int notificationLayout = 2130837510;
        public static final int progress_bar = 2130837511;
        public static final int progress_bar_frame = 2130837512;
        public static final int progress_text = 2130837513;
        public static final int time_remaining = 2130837514;
        public static final int title = 2130837515;
    }

    public static final class xml {
        public static final int network_security_config = 2131165184;
    }

    public static final class raw {
        public static final int language = 2130968576;
    }
}
