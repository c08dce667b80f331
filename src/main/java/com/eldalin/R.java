package com.eldalin;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131230890;
    public static int ic_launcher_background = 2131230891;
    public static int ic_launcher_foreground = 2131230892;
    public static int ic_notification = 2131230901;
    public static int ic_off = 2131230902;
    public static int ic_on = 2131230903;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131230966;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230967;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230968;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230969;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230970;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230971;
    public static int rn_edit_text_material = 2131230989;
    public static int src_assets_guide_ar_huawei_autostart = 2131230991;
    public static int src_assets_guide_ar_huawei_battery = 2131230992;
    public static int src_assets_guide_ar_oppo_autostart = 2131230993;
    public static int src_assets_guide_ar_oppo_battery = 2131230994;
    public static int src_assets_guide_ar_samsung_autostart = 2131230995;
    public static int src_assets_guide_ar_samsung_battery = 2131230996;
    public static int src_assets_guide_ar_search_autostart = 2131230997;
    public static int src_assets_guide_ar_search_battery = 2131230998;
    public static int src_assets_guide_ar_stock_battery = 2131230999;
    public static int src_assets_guide_ar_transsion_autostart = 2131231000;
    public static int src_assets_guide_ar_transsion_battery = 2131231001;
    public static int src_assets_guide_ar_vivo_autostart = 2131231002;
    public static int src_assets_guide_ar_vivo_battery = 2131231003;
    public static int src_assets_guide_ar_xiaomi_autostart = 2131231004;
    public static int src_assets_guide_ar_xiaomi_battery = 2131231005;
    public static int src_assets_guide_autostart = 2131231006;
    public static int src_assets_guide_battery = 2131231007;
    public static int src_assets_guide_de_huawei_autostart = 2131231008;
    public static int src_assets_guide_de_huawei_battery = 2131231009;
    public static int src_assets_guide_de_oppo_autostart = 2131231010;
    public static int src_assets_guide_de_oppo_battery = 2131231011;
    public static int src_assets_guide_de_samsung_autostart = 2131231012;
    public static int src_assets_guide_de_samsung_battery = 2131231013;
    public static int src_assets_guide_de_search_autostart = 2131231014;
    public static int src_assets_guide_de_search_battery = 2131231015;
    public static int src_assets_guide_de_stock_battery = 2131231016;
    public static int src_assets_guide_de_transsion_autostart = 2131231017;
    public static int src_assets_guide_de_transsion_battery = 2131231018;
    public static int src_assets_guide_de_vivo_autostart = 2131231019;
    public static int src_assets_guide_de_vivo_battery = 2131231020;
    public static int src_assets_guide_de_xiaomi_autostart = 2131231021;
    public static int src_assets_guide_de_xiaomi_battery = 2131231022;
    public static int src_assets_guide_en_huawei_autostart = 2131231023;
    public static int src_assets_guide_en_huawei_battery = 2131231024;
    public static int src_assets_guide_en_oppo_autostart = 2131231025;
    public static int src_assets_guide_en_oppo_battery = 2131231026;
    public static int src_assets_guide_en_samsung_autostart = 2131231027;
    public static int src_assets_guide_en_samsung_battery = 2131231028;
    public static int src_assets_guide_en_search_autostart = 2131231029;
    public static int src_assets_guide_en_search_battery = 2131231030;
    public static int src_assets_guide_en_stock_battery = 2131231031;
    public static int src_assets_guide_en_transsion_autostart = 2131231032;
    public static int src_assets_guide_en_transsion_battery = 2131231033;
    public static int src_assets_guide_en_vivo_autostart = 2131231034;
    public static int src_assets_guide_en_vivo_battery = 2131231035;
    public static int src_assets_guide_en_xiaomi_autostart = 2131231036;
    public static int src_assets_guide_en_xiaomi_battery = 2131231037;
    public static int src_assets_guide_es_huawei_autostart = 2131231038;
    public static int src_assets_guide_es_huawei_battery = 2131231039;
    public static int src_assets_guide_es_oppo_autostart = 2131231040;
    public static int src_assets_guide_es_oppo_battery = 2131231041;
    public static int src_assets_guide_es_samsung_autostart = 2131231042;
    public static int src_assets_guide_es_samsung_battery = 2131231043;
    public static int src_assets_guide_es_search_autostart = 2131231044;
    public static int src_assets_guide_es_search_battery = 2131231045;
    public static int src_assets_guide_es_stock_battery = 2131231046;
    public static int src_assets_guide_es_transsion_autostart = 2131231047;
    public static int src_assets_guide_es_transsion_battery = 2131231048;
    public static int src_assets_guide_es_vivo_autostart = 2131231049;
    public static int src_assets_guide_es_vivo_battery = 2131231050;
    public static int src_assets_guide_es_xiaomi_autostart = 2131231051;
    public static int src_assets_guide_es_xiaomi_battery = 2131231052;
    public static int src_assets_guide_huawei_autostart = 2131231053;
    public static int src_assets_guide_huawei_battery = 2131231054;
    public static int src_assets_guide_oppo_autostart = 2131231055;
    public static int src_assets_guide_oppo_battery = 2131231056;
    public static int src_assets_guide_pt_huawei_autostart = 2131231057;
    public static int src_assets_guide_pt_huawei_battery = 2131231058;
    public static int src_assets_guide_pt_oppo_autostart = 2131231059;
    public static int src_assets_guide_pt_oppo_battery = 2131231060;
    public static int src_assets_guide_pt_samsung_autostart = 2131231061;
    public static int src_assets_guide_pt_samsung_battery = 2131231062;
    public static int src_assets_guide_pt_search_autostart = 2131231063;
    public static int src_assets_guide_pt_search_battery = 2131231064;
    public static int src_assets_guide_pt_stock_battery = 2131231065;
    public static int src_assets_guide_pt_transsion_autostart = 2131231066;
    public static int src_assets_guide_pt_transsion_battery = 2131231067;
    public static int src_assets_guide_pt_vivo_autostart = 2131231068;
    public static int src_assets_guide_pt_vivo_battery = 2131231069;
    public static int src_assets_guide_pt_xiaomi_autostart = 2131231070;
    public static int src_assets_guide_pt_xiaomi_battery = 2131231071;
    public static int src_assets_guide_samsung_autostart = 2131231072;
    public static int src_assets_guide_samsung_battery = 2131231073;
    public static int src_assets_guide_search_autostart = 2131231074;
    public static int src_assets_guide_search_battery = 2131231075;
    public static int src_assets_guide_stock_battery = 2131231076;
    public static int src_assets_guide_transsion_autostart = 2131231077;
    public static int src_assets_guide_transsion_battery = 2131231078;
    public static int src_assets_guide_vivo_autostart = 2131231079;
    public static int src_assets_guide_vivo_battery = 2131231080;
    public static int src_assets_images_google = 2131231081;
    public static int src_assets_images_logo = 2131231082;
    public static int src_assets_images_whatsapp = 2131231083;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361862;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131755009;
    public static int node_modules_reactnativevectoricons_lucide_fonts_lucide = 2131755010;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820573;
    public static int default_web_client_id = 2131820649;
    public static int gcm_defaultSenderId = 2131820666;
    public static int google_api_key = 2131820670;
    public static int google_app_id = 2131820671;
    public static int google_crash_reporting_api_key = 2131820672;
    public static int google_storage_bucket = 2131820673;
    public static int project_id = 2131820797;
    public static int react_native_dev_server_ip = 2131820799;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    private style() {}
  }

  public static final class xml {
    public static int update_paths = 2132017160;

    private xml() {}
  }
}
