package com.solverel.driver;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int notif_offer   = 0x7f070002;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_stat_eilatway = 0x7f040015;

        private drawable() {}
    }

    public static final class id {
        public static int webView     = 0x7f05004e;
        public static int notif_title = 0x7f05003b;
        public static int notif_body  = 0x7f050039;
        public static int notif_hint  = 0x7f05003a;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name                        = 0x7f0a0000;
        public static int firebase_database_url           = 0x7f0a0014;
        public static int gcm_defaultSenderId             = 0x7f0a0015;
        public static int google_api_key                  = 0x7f0a0016;
        public static int google_app_id                   = 0x7f0a0017;
        public static int google_crash_reporting_api_key  = 0x7f0a0018;
        public static int google_storage_bucket           = 0x7f0a0019;
        public static int project_id                      = 0x7f0a001a;

        private string() {}
    }
}
