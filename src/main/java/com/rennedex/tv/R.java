package com.rennedex.tv;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f030000;
    public static int bg = 0x7f030003;
    public static int ic_bg = 0x7f03000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050001;
    public static int cursor = 0x7f050002;
    public static int ic_launcher_fg = 0x7f05005a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class raw {
    private raw() {}

    public static int ad_hosts = 0x7f0c0000;
    public static int ad_rules = 0x7f0c0001;
    public static int ad_whitelist = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_KghdTv = 0x7f0e002d;
    public static int Theme_KghdTv_Player = 0x7f0e002e;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
    public static int network_security_config = 0x7f100001;
  }
}
