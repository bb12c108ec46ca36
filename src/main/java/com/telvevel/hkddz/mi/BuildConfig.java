package com.telvevel.hkddz.mi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvevel.hkddz.mi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomihk";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "5.3.7";
}
