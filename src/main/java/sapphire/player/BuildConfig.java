package sapphire.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uz.sapphire.playerlive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20112722;
  public static final String VERSION_NAME = "1.6.20112722";
}
