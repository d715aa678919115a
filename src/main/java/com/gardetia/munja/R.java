package com.gardetia.munja;

public final class R {
  private R() {}

  public static final class color {
    public static int clay_canvas=0x7f020008;

    public static int ic_launcher_background=0x7f020014;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=0x7f04001c;

    public static int ic_munja_owl=0x7f04001d;

    private drawable() {}
  }

  public static final class font {
    public static int baloo2=0x7f050000;

    public static int hankengrotesk=0x7f050001;

    public static int inter_variable=0x7f050002;

    public static int poppins_bold=0x7f050003;

    public static int poppins_semibold=0x7f050004;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;

    public static int ic_launcher_round=0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0b0003;

    public static int gcm_defaultSenderId=0x7f0b0026;

    public static int google_api_key=0x7f0b0027;

    public static int google_app_id=0x7f0b0028;

    public static int google_crash_reporting_api_key=0x7f0b0029;

    public static int google_storage_bucket=0x7f0b002a;

    public static int project_id=0x7f0b0068;

    private string() {}
  }

  public static final class style {
    public static int Theme_Munja=0x7f0c000b;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0e0000;

    private xml() {}
  }
}
