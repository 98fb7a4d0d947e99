package com.fenrinix.application;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.fenrinix.application";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "1.2.2";
    // Fields from default config.
  public static final String UTSVersion = "41383737303546";
  public static final String OAK = "YOUR_OAK";}
