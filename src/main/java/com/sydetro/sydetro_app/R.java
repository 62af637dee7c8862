package com.sydetro.sydetro_app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }


  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131886083;
    public static int sydetro_file_paths = 2131886086;
    public static int autofill_service_config = 2131886080;
    public static int backup_rules = 2131886081;
  }

  public static final class layout {
    private layout() {}

    public static int autofill_item = 2131492892;
  }

  public static final class id {
    private id() {}

    public static int autofill_item_title = 2131296327;
    public static int autofill_item_value = 2131296328;
  }

  public static final class color {
    private color() {}

    public static int splash_background = 2131099745;
    public static int splash_background_light = 2131099747;
    public static int splash_background_dark = 2131099746;
  }

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2131230840;
    public static int launch_image = 2131230841;
    public static int ic_launcher_foreground = 2131230838;
    public static int ic_launcher_monochrome = 2131230839;
    public static int ic_launcher_background = 2131230837;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_monochrome = 2131558402;
    public static int ic_launcher_round = 2131558403;
  }

  public static final class raw {
    private raw() {}

    public static int sydetro_adhan = 2131820544;
    public static int sydetro_notify = 2131820545;
    public static int sydetro_prayer_tone = 2131820546;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755171;
    public static int NormalTheme = 2131755172;
  }
}
