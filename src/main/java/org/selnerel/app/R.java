package org.selnerel.app;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131492892;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_logo = 2131230892;
        public static int ic_launcher_foreground = 2131230891;
        public static int ic_launcher_background = 2131230890;
        public static int ic_notif = 2131230900;
        public static int splash_logo = 2131230979;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131755038;
    }

    public static final class color {
        private color() { }
        public static int black = 2131099682;
        public static int white = 2131100405;
    }

    public static final class id {
        private id() { }
        public static int webview = 2131296765;
        public static int root = 2131296635;
    }

    public static final class style {
        private style() { }
        public static int Theme_SelneRel = 2131821182;
        public static int Theme_SelneRel_Starting = 2131821183;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 2131951617;
        public static int backup_rules = 2131951616;
    }
}
