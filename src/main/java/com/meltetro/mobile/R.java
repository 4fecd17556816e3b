package com.meltetro.mobile;

/** Resource identifiers */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099681;

    public static int purple_200 = 2131100431;

    public static int purple_500 = 2131100432;

    public static int purple_700 = 2131100433;

    public static int teal_200 = 2131100446;

    public static int teal_700 = 2131100447;

    public static int white = 2131100452;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230967;

    public static int ic_launcher_foreground = 2131230968;

    public static int splash = 2131231050;
  }

  public static final class font {
    private font() {}

    public static int material_icons = 2131296256;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886110;
  }

  public static final class style {
    private style() {}

    public static int Theme_AndroidPHP = 2131952180;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int file_paths = 2132082690;

    public static int network_security_config = 2132082692;
  }
}
