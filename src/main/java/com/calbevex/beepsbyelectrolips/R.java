package com.calbevex.beepsbyelectrolips;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class id {
        public static int webView = 2131231239;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int default_web_client_id = 2131755072;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755199;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
        public static int network_security_config = 2131951623;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;

        private drawable() {
        }
    }

    public static final class color {
        public static int beeps_lav_primary = 2131034155;
        public static int beeps_lav_surface = 2131034156;
        public static int beeps_lav_background = 2131034151;
        public static int beeps_lav_onPrimary = 2131034153;
        public static int beeps_lav_onSurface = 2131034154;
        public static int beeps_lav_onBackground = 2131034152;

        public static int beeps_white_primary = 2131034161;
        public static int beeps_white_surface = 2131034162;
        public static int beeps_white_background = 2131034157;
        public static int beeps_white_onPrimary = 2131034159;
        public static int beeps_white_onSurface = 2131034160;
        public static int beeps_white_onBackground = 2131034158;

        public static int beeps_current_primary = 2131034149;
        public static int beeps_current_surface = 2131034150;
        public static int beeps_current_background = 2131034145;
        public static int beeps_current_onPrimary = 2131034147;
        public static int beeps_current_onSurface = 2131034148;
        public static int beeps_current_onBackground = 2131034146;

        private color() {
        }
    }

    public static final class style {
        public static int Base_Theme_BeepsSafeLavenderPink = 2131820633;
        public static int Base_Theme_BeepsSafeWhite = 2131820634;
        public static int Base_Theme_BeepsSafeCurrent = 2131820632;

        public static int Theme_BeepsSafeLavenderPink = 2131821161;
        public static int Theme_BeepsSafeWhite = 2131821162;
        public static int Theme_BeepsSafeCurrent = 2131821160;

        private style() {
        }
    }

}
