package com.meltelin.apphub;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.meltelin.apphub";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String COLLECTION_URL = "/devinfo/v1/device/%s";
    public static final String PARAMS_URL = "/devinfo/v1/params?deviceId=%s&versionCode=%d&appVersion=%s&uploadType=%d&name=%s";
    public static final String PROVISION_LOG_URL = "/devinfo/v1/provision/reqlog";
    public static final String PROVISION_SERVER_URL = "http://asset.service.example";
    public static final String PROVISION_URL = "/devinfo/v1/provision";
    public static final String REGISTER_URL = "/devinfo/v1/device";
    public static final String SERVER_URL = "http://dc.service.example";
    public static final String UPGRADE_URL = "/devinfo/v1/upgrade?deviceId=%s&versionCode=%d&appVersion=%s&name=%s&language=%s&pkg=%s";
}
