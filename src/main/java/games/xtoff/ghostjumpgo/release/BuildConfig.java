package games.xtoff.ghostjumpgo.release;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "games.xtoff.ghostjumpgo.release";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 304141645;
  public static final String VERSION_NAME = "1.2104.1416";
}
