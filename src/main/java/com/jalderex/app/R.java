package com.jalderex.app;

/**
 * Resource ids usados pelo shell nativo.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131165294;
        public static int splash_image = 2131165295;
        public static int ic_launcher_background = 2131165279;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int ic_maskable = 2131558402;

        private mipmap() {}
    }

    public static final class color {
        public static int splash_background = 2131034201;
        public static int ic_launcher_background = 2131034172;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689505;
        public static int title_activity_main = 2131689522;
        public static int package_name = 2131689519;
        public static int custom_url_scheme = 2131689514;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class font {
        public static int encode_sans_regular = 2131230721;
        public static int encode_sans_bold = 2131230720;

        private font() {}
    }
}
