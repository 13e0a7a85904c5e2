package com.lansaren.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f06007b;
    public static int splashscreen_background = 0x7f0603c6;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_exporouter_assets_arrow_down = 0x7f080028;
    public static int __node_modules_exporouter_assets_arrow_right = 0x7f080029;
    public static int __node_modules_exporouter_assets_checkmark = 0x7f08002a;
    public static int __node_modules_exporouter_assets_error = 0x7f08002b;
    public static int __node_modules_exporouter_assets_file = 0x7f08002c;
    public static int __node_modules_exporouter_assets_forward = 0x7f08002d;
    public static int __node_modules_exporouter_assets_pkg = 0x7f08002e;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08002f;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080030;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080031;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080032;
    public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080033;
    public static int __node_modules_exporouter_assets_sitemap = 0x7f080034;
    public static int __node_modules_exporouter_assets_unmatched = 0x7f080035;
    public static int assets_firefly = 0x7f080085;
    public static int assets_icon = 0x7f080086;
    public static int ic_launcher_background = 0x7f080110;
    public static int rn_edit_text_material = 0x7f0801b8;
    public static int splashscreen_logo = 0x7f0801c0;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_expogooglefonts_dmsans_100thin_dmsans_100thin = 0x7f120000;
    public static int __node_modules_expogooglefonts_dmsans_100thin_italic_dmsans_100thin_italic = 0x7f120001;
    public static int __node_modules_expogooglefonts_dmsans_200extralight_dmsans_200extralight = 0x7f120002;
    public static int __node_modules_expogooglefonts_dmsans_200extralight_italic_dmsans_200extralight_italic = 0x7f120003;
    public static int __node_modules_expogooglefonts_dmsans_300light_dmsans_300light = 0x7f120004;
    public static int __node_modules_expogooglefonts_dmsans_300light_italic_dmsans_300light_italic = 0x7f120005;
    public static int __node_modules_expogooglefonts_dmsans_400regular_dmsans_400regular = 0x7f120006;
    public static int __node_modules_expogooglefonts_dmsans_400regular_italic_dmsans_400regular_italic = 0x7f120007;
    public static int __node_modules_expogooglefonts_dmsans_500medium_dmsans_500medium = 0x7f120008;
    public static int __node_modules_expogooglefonts_dmsans_500medium_italic_dmsans_500medium_italic = 0x7f120009;
    public static int __node_modules_expogooglefonts_dmsans_600semibold_dmsans_600semibold = 0x7f12000a;
    public static int __node_modules_expogooglefonts_dmsans_600semibold_italic_dmsans_600semibold_italic = 0x7f12000b;
    public static int __node_modules_expogooglefonts_dmsans_700bold_dmsans_700bold = 0x7f12000c;
    public static int __node_modules_expogooglefonts_dmsans_700bold_italic_dmsans_700bold_italic = 0x7f12000d;
    public static int __node_modules_expogooglefonts_dmsans_800extrabold_dmsans_800extrabold = 0x7f12000e;
    public static int __node_modules_expogooglefonts_dmsans_800extrabold_italic_dmsans_800extrabold_italic = 0x7f12000f;
    public static int __node_modules_expogooglefonts_dmsans_900black_dmsans_900black = 0x7f120010;
    public static int __node_modules_expogooglefonts_dmsans_900black_italic_dmsans_900black_italic = 0x7f120011;
    public static int __node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120012;
    public static int __node_modules_expogooglefonts_outfit_100thin_outfit_100thin = 0x7f120013;
    public static int __node_modules_expogooglefonts_outfit_200extralight_outfit_200extralight = 0x7f120014;
    public static int __node_modules_expogooglefonts_outfit_300light_outfit_300light = 0x7f120015;
    public static int __node_modules_expogooglefonts_outfit_400regular_outfit_400regular = 0x7f120016;
    public static int __node_modules_expogooglefonts_outfit_500medium_outfit_500medium = 0x7f120017;
    public static int __node_modules_expogooglefonts_outfit_600semibold_outfit_600semibold = 0x7f120018;
    public static int __node_modules_expogooglefonts_outfit_700bold_outfit_700bold = 0x7f120019;
    public static int __node_modules_expogooglefonts_outfit_800extrabold_outfit_800extrabold = 0x7f12001a;
    public static int __node_modules_expogooglefonts_outfit_900black_outfit_900black = 0x7f12001b;
    public static int assets_sounds_aurora = 0x7f12001c;
    public static int assets_sounds_blinkin = 0x7f12001d;
    public static int assets_sounds_bubblein = 0x7f12001e;
    public static int assets_sounds_bubbleout = 0x7f12001f;
    public static int assets_sounds_comet = 0x7f120020;
    public static int assets_sounds_constellation = 0x7f120021;
    public static int assets_sounds_deepspace = 0x7f120022;
    public static int assets_sounds_dewdrop = 0x7f120023;
    public static int assets_sounds_ember = 0x7f120024;
    public static int assets_sounds_fade = 0x7f120025;
    public static int assets_sounds_glowon = 0x7f120026;
    public static int assets_sounds_hollowwood = 0x7f120027;
    public static int assets_sounds_login = 0x7f120028;
    public static int assets_sounds_lowcomet = 0x7f120029;
    public static int assets_sounds_message = 0x7f12002a;
    public static int assets_sounds_moonrise = 0x7f12002b;
    public static int assets_sounds_msgbrightglow = 0x7f12002c;
    public static int assets_sounds_msgcallout = 0x7f12002d;
    public static int assets_sounds_msgdoublenudge = 0x7f12002e;
    public static int assets_sounds_msgheyhum = 0x7f12002f;
    public static int assets_sounds_msglanternup = 0x7f120030;
    public static int assets_sounds_msgmmhm = 0x7f120031;
    public static int assets_sounds_msgmmhmq = 0x7f120032;
    public static int assets_sounds_msgnudge = 0x7f120033;
    public static int assets_sounds_msgripple = 0x7f120034;
    public static int assets_sounds_msgstarnudge = 0x7f120035;
    public static int assets_sounds_msgtapshoulder = 0x7f120036;
    public static int assets_sounds_nebula = 0x7f120037;
    public static int assets_sounds_nightbreeze = 0x7f120038;
    public static int assets_sounds_noanswer = 0x7f120039;
    public static int assets_sounds_orbit = 0x7f12003a;
    public static int assets_sounds_pebble = 0x7f12003b;
    public static int assets_sounds_pluck = 0x7f12003c;
    public static int assets_sounds_ringindoowop = 0x7f12003d;
    public static int assets_sounds_ringouthum = 0x7f12003e;
    public static int assets_sounds_skylantern = 0x7f12003f;
    public static int assets_sounds_sparktrail = 0x7f120040;
    public static int assets_sounds_stardust = 0x7f120041;
    public static int assets_sounds_starfall = 0x7f120042;
    public static int assets_sounds_starlightping = 0x7f120043;
    public static int assets_sounds_twinstars = 0x7f120044;
    public static int assets_sounds_whistledown = 0x7f120045;
    public static int assets_sounds_whistleup = 0x7f120046;
    public static int keep = 0x7f120079;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130021;
    public static int expo_runtime_version = 0x7f1300bb;
    public static int expo_splash_screen_resize_mode = 0x7f1300bc;
    public static int expo_system_ui_user_interface_style = 0x7f1300bd;
    public static int react_native_dev_server_ip = 0x7f1301a7;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14028f;
  }
}
