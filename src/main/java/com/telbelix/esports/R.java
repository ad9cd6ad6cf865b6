package com.telbelix.esports;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07001f;
        public static int ic_launcher_foreground = 0x7f070020;
        public static int ic_launcher_monochrome = 0x7f070021;
        public static int loading_screen = 0x7f070022;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() { }
    }

    public static final class string {
        public static int action_retry = 0x7f0c0000;
        public static int app_name = 0x7f0c0002;
        public static int error_subtitle = 0x7f0c001e;
        public static int error_subtitle_with_detail = 0x7f0c001f;
        public static int error_title = 0x7f0c0020;
        public static int loading_screen_description = 0x7f0c0024;

        private string() { }
    }

    public static final class style {
        public static int Theme_MVPESPORTS = 0x7f0d0007;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;

        private xml() { }
    }
}
