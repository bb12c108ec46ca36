package com.telvevel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from build type: release
  public static final String APPLICATION_ID = "com.telvevel.hkddz.mi";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  // Fields from product flavor: xiaomihk
  public static final String FLAVOR = "xiaomihk";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "5.8.5";
}
