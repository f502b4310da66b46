package com.melnozo.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background=0x7f020002;

    public static int launcher_background=0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f040006;

    public static int ic_tile=0x7f040007;

    public static int mark=0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_MelnoZo=0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules=0x7f0d0000;

    public static int file_paths=0x7f0d0001;
  }
}
