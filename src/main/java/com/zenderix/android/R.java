package com.zenderix.android;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int esi_icon = 2131099648;

    public static int esi_logo = 2131099649;

    public static int ic_launcher_foreground = 2131099656;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    private mipmap() {
    }
  }

  public static final class style {
    public static int Theme_Esi = 2131492874;

    private style() {
    }
  }

  public static final class xml {
    public static int debug_network_security = 2131623936;

    private xml() {
    }
  }
}
