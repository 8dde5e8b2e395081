package pro.lornefen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pro.lornefen.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.1";
  public static final int VERSION_CODE = 7;
}
