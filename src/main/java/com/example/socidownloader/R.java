package com.example.socidownloader;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int et_url = 2131230907;
        public static int btn_download = 2131230826;
        public static int iv_logo = 2131230957;
        public static int tv_by_eonlogic = 2131231205;
        public static int top_ad_layout = 2131231195;
        public static int bottom_ad_layout = 2131230816;
        public static int linearLayoutContainer = 2131230969;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class color {
        private color() {}
        public static int purple_500 = 2131034753;
        public static int purple_700 = 2131034754;
        public static int teal_200 = 2131034767;
        public static int teal_700 = 2131034768;
        public static int black = 2131034145;
        public static int white = 2131034771;
        public static int purple_200 = 2131034752;
        public static int ic_launcher_background = 2131034221;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int hint_text = 2131689542;
        public static int button_text = 2131689508;
        public static int error_link = 2131689534;
        public static int success_msg = 2131689672;
    }

    public static final class style {
        private style() {}
        public static int Theme_SociDownloader = 2131755619;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int gma_ad_services_config = 2131886082;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_launcher_background = 2131165346;
        public static int uygulama_logosu = 2131165430;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }
}
