package com.cyvodex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130837517;

        private color() {
        }
    }

    public static final class drawable {
        public static int cyvodex_logo = 2130968576;
        public static int cyvodex_mark = 2130968577;
        public static int groupos_logo = 2130968599;
        public static int ic_notification = 2130968600;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int google_crash_reporting_api_key = 2131361814;
        public static int google_storage_bucket = 2131361815;
        public static int project_id = 2131361816;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }
}
