package com.torleza.vertilincres.residences.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.torleza.vertilincres.residences.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.47";

    public static final String AAMK_APP_ID = "AAH-UTG";
    public static final String AAMK_APP_ID_DESCRIPTION = "Sample Resident Application";
    public static final String AAMK_EMAIL_LOGS_MAIL = "logs@mail.example";
    public static final int AAMK_LOCK_SERVICE_CODE = 9;
}
