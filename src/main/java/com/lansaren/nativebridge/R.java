package com.lansaren.nativebridge;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int lansaren_notification = 0x7f0800ff;
  }

  public static final class raw {
    private raw() {}

    public static int lansaren_message = 0x7f120048;
    public static int lansaren_msg_aurora = 0x7f120049;
    public static int lansaren_msg_blink_in = 0x7f12004a;
    public static int lansaren_msg_bright_glow = 0x7f12004b;
    public static int lansaren_msg_call_out = 0x7f12004c;
    public static int lansaren_msg_comet = 0x7f12004d;
    public static int lansaren_msg_constellation = 0x7f12004e;
    public static int lansaren_msg_deep_space = 0x7f12004f;
    public static int lansaren_msg_dewdrop = 0x7f120050;
    public static int lansaren_msg_double_nudge = 0x7f120051;
    public static int lansaren_msg_ember = 0x7f120052;
    public static int lansaren_msg_fade = 0x7f120053;
    public static int lansaren_msg_glow_on = 0x7f120054;
    public static int lansaren_msg_hello = 0x7f120055;
    public static int lansaren_msg_hey_hum = 0x7f120056;
    public static int lansaren_msg_hollow_wood = 0x7f120057;
    public static int lansaren_msg_lantern_up = 0x7f120058;
    public static int lansaren_msg_low_comet = 0x7f120059;
    public static int lansaren_msg_mmhm = 0x7f12005a;
    public static int lansaren_msg_mmhm_q = 0x7f12005b;
    public static int lansaren_msg_moonrise = 0x7f12005c;
    public static int lansaren_msg_nebula = 0x7f12005d;
    public static int lansaren_msg_night_breeze = 0x7f12005e;
    public static int lansaren_msg_nudge = 0x7f12005f;
    public static int lansaren_msg_orbit = 0x7f120060;
    public static int lansaren_msg_pebble = 0x7f120061;
    public static int lansaren_msg_pluck = 0x7f120062;
    public static int lansaren_msg_ripple = 0x7f120063;
    public static int lansaren_msg_sky_lantern = 0x7f120064;
    public static int lansaren_msg_spark_trail = 0x7f120065;
    public static int lansaren_msg_star_nudge = 0x7f120066;
    public static int lansaren_msg_stardust = 0x7f120067;
    public static int lansaren_msg_starfall = 0x7f120068;
    public static int lansaren_msg_starlight_ping = 0x7f120069;
    public static int lansaren_msg_tap_shoulder = 0x7f12006a;
    public static int lansaren_msg_twin_stars = 0x7f12006b;
    public static int lansaren_ring_chiptune = 0x7f12006c;
    public static int lansaren_ring_classic = 0x7f12006d;
    public static int lansaren_ring_digital_bells = 0x7f12006e;
    public static int lansaren_ring_electro = 0x7f12006f;
    public static int lansaren_ring_glass = 0x7f120070;
    public static int lansaren_ring_glow = 0x7f120071;
    public static int lansaren_ring_glow_bells = 0x7f120072;
    public static int lansaren_ring_groove = 0x7f120073;
    public static int lansaren_ring_kalimba = 0x7f120074;
    public static int lansaren_ring_marimba = 0x7f120075;
    public static int lansaren_ring_steel = 0x7f120076;
    public static int lansaren_ring_vibes = 0x7f120077;
    public static int lansaren_ringtone = 0x7f120078;
  }
}
