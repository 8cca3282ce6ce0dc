package su.beltavo.driver;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "su.beltavo.driver";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.19";
    public static final int VERSION_CODE = 19;
    public static final boolean TEST_HOST = false;
}
