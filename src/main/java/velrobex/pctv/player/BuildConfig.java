package velrobex.pctv.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrobex.airdtv.wifi.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AirDtvWiFi";
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "1.0.182";
}
