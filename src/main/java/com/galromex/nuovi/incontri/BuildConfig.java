package com.galromex.nuovi.incontri;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galromex.nuovi.incontri";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String ADJUST_APP_TOKEN_KEY = "YOUR_ADJUST_APP_TOKEN";
  public static final String KOCHAVA_APP_GUID_KEY = "YOUR_KOCHAVA_APP_GUID";
  public static final String ONESIGNAL_APP_ID_KEY = "YOUR_ONESIGNAL_APP_ID";
}
