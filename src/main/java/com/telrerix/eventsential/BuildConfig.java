package com.telrerix.eventsential;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telrerix.eventsential.branded.cada";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cada";
  public static final int VERSION_CODE = 3070100;
  public static final String VERSION_NAME = "2021.7.1";
  public static final boolean IS_EXPRESS = false;
  public static final boolean USE_ENGAGEFULLY_BRANDING = false;
}
