package com.dallero.demo;

@SuppressWarnings("all")
public final class R {
  private R() {}
  public static final class string { private string() {} public static int app_name = 0x7f090000; }
  public static final class style { private style() {} public static int AppTheme = 0x7f0a0000; }
  public static final class color {
    private color() {}
    public static int window_background = 0x7f020006;
    public static int ic_launcher_background = 0x7f020000;
    public static int status_bar = 0x7f020005;
  }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; public static int ic_launcher_round = 0x7f080001; }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f040000;
    public static int splash_window = 0x7f04000f;
    public static int splash_logo = 0x7f04000e;
    public static int splash_license_banner = 0x7f04000d;
  }
}
