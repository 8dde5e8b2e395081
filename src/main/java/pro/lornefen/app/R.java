package pro.lornefen.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_LorneFen = 0x7f0f010e;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f060041;
    public static int window_background = 0x7f060068;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f080080;
    public static int ic_kiosk_logo = 0x7f08007f;
    public static int ic_fingerprint = 0x7f08007c;
    public static int ic_calendar = 0x7f080070;
    public static int ic_cash = 0x7f080078;
    public static int ic_card = 0x7f080077;
    public static int ic_filter = 0x7f08007b;
    public static int ic_grid = 0x7f08007d;
    public static int ic_home = 0x7f08007e;
    public static int ic_add = 0x7f08006e;
    public static int ic_minus_circle = 0x7f080081;
    public static int ic_bars = 0x7f08006f;
    public static int ic_qr = 0x7f080086;
    public static int ic_plus_circle = 0x7f080084;
    public static int ic_plusminus = 0x7f080085;
    public static int ic_person = 0x7f080083;
    public static int ic_chevron_left = 0x7f080079;
    public static int ic_chevron_right = 0x7f08007a;
    public static int ic_wallet = 0x7f080087;
    public static int ic_paperclip = 0x7f080082;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f110000;
  }
}
