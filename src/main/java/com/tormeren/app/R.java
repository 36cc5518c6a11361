package com.tormeren.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558441;
        public static int package_name = 2131558438;
        public static int custom_url_scheme = 2131558436;

        private string() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme = 2131623941;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165288;
        public static int ic_launcher_foreground = 2131165289;
        public static int splash = 2131165307;
        public static int ic_splash_mark = 2131165290;
        public static int ic_teachermap_foreground = 2131165291;
        public static int ic_teachermap_monochrome = 2131165292;
        public static int avd_teachermap_splash = 2131165271;

        private drawable() {}
    }

    public static final class color {
        public static int splash_bg = 2131034197;
        public static int ic_launcher_background = 2131034168;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }
}
