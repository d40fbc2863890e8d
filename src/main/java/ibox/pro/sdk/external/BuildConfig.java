package ibox.pro.sdk.external;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "ibox.pro.sdk.external";
    public static final String BUILD_TYPE = "release";
}
