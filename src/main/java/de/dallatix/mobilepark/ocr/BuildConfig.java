package de.dallatix.mobilepark.ocr;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.dallatix.mobilepark.ocr";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LICENSE_PROXY = "https://license-proxy.example/dortavik-proxy?url=";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4";
}
