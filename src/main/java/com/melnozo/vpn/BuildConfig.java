package com.melnozo.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melnozo.vpn";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.14.0";

    public static final String PLATFORM_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELAEcZiIuGbcPocu4WncuUak0xCb4uGsoFzLivRDFtHjK+FBgWAdxPLbFmpO0uSGpwdYAuLjqt3hcfm3jxb4X/A==";
}
