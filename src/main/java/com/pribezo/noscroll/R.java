package com.pribezo.noscroll;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo_facebook = 0x7f010000;
        public static int app_logo_instagram = 0x7f010001;
        public static int app_logo_moj = 0x7f010002;
        public static int app_logo_tiktok = 0x7f010003;
        public static int app_logo_youtube = 0x7f010004;
        public static int app_logo_youtube_shorts = 0x7f010005;
        public static int curious = 0x7f010006;
        public static int focus_shield = 0x7f010007;
        public static int ic_launcher = 0x7f010008;
        public static int one_reel = 0x7f010009;
        public static int splash_stage_background = 0x7f01000a;
        public static int splash_tile_blocked = 0x7f01000b;
        public static int splash_tile_curious = 0x7f01000c;
        public static int splash_tile_focus = 0x7f01000d;
        public static int splash_tile_one_reel = 0x7f01000e;
        public static int splash_xentharyl_x = 0x7f01000f;
        public static int stat_blocked = 0x7f010010;
        public static int stat_sessions = 0x7f010011;
        public static int stat_time_saved = 0x7f010012;

        private drawable() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f020000;
        public static int accessibility_service_label = 0x7f020001;
        public static int app_description = 0x7f020002;
        public static int app_name = 0x7f020003;
        public static int device_admin_description = 0x7f020004;
        public static int device_admin_label = 0x7f020005;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        public static int SplashTheme = 0x7f030001;

        private style() {
        }
    }

    public static final class xml {
        public static int no_scroll_accessibility_service = 0x7f040000;
        public static int no_scroll_device_admin = 0x7f040001;

        private xml() {
        }
    }
}
