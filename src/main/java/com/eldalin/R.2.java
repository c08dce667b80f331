package com.eldalin;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_on = 2131230903;
        public static int ic_off = 2131230902;
        public static int ic_notification = 2131230901;

        public static int ic_launcher = 2131230890;
        public static int ic_launcher_background = 2131230891;
        public static int ic_launcher_foreground = 2131230892;
        public static int rn_edit_text_material = 2131230989;
        public static int src_assets_images_google = 2131230991;
        public static int src_assets_images_logo = 2131230992;
        public static int src_assets_images_whatsapp = 2131230993;
        public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131230966;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230967;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230968;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230969;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230970;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230971;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820573;
        public static int default_web_client_id = 2131820648;
        public static int gcm_defaultSenderId = 2131820662;
        public static int google_api_key = 2131820666;
        public static int google_app_id = 2131820667;
        public static int google_crash_reporting_api_key = 2131820668;
        public static int google_storage_bucket = 2131820669;
        public static int project_id = 2131820793;
        public static int react_native_dev_server_ip = 2131820795;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131755009;
        public static int node_modules_reactnativevectoricons_lucide_fonts_lucide = 2131755010;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131361862;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886093;
    }
}
