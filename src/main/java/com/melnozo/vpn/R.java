package com.melnozo.vpn;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2130837506;
        public static int launcher_background = 2130837509;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_launcher_monochrome = 2130968583;
        public static int ic_shortcut_off = 2130968584;
        public static int ic_shortcut_on = 2130968585;
        public static int ic_shortcut_speed = 2130968586;
        public static int ic_tile = 2130968587;
        public static int mark = 2130968588;
        public static int widget_bg_off = 2130968602;
        public static int widget_bg_on = 2130968603;
        private drawable() {}
    }

    public static final class id {
        public static int widget_detail = 2131034224;
        public static int widget_icon = 2131034225;
        public static int widget_root = 2131034226;
        public static int widget_state = 2131034227;
        private id() {}
    }

    public static final class layout {
        public static int widget = 2131165193;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361795;
        public static int shortcut_off_long = 2131361892;
        public static int shortcut_off_short = 2131361893;
        public static int shortcut_on_long = 2131361894;
        public static int shortcut_on_short = 2131361895;
        public static int shortcut_speed_long = 2131361896;
        public static int shortcut_speed_short = 2131361897;
        public static int widget_description = 2131361908;
        private string() {}
    }

    public static final class style {
        public static int Theme_MelnoZo = 2131427337;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int shortcuts = 2131558402;
        public static int widget_info = 2131558403;
        private xml() {}
    }
}
