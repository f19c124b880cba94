package com.ixnenix.firebutton;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fb_bg        = 0x7f060032;
        public static int fb_flame     = 0x7f060033;
        public static int fb_purple    = 0x7f060034;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_flame     = 0x7f08005f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_FireButton = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules          = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
    }
}
