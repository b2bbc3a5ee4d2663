package org.galtarel.atctranspro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.galtarel.atctrans";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "XPlane";
  public static final int VERSION_CODE = 289;
  public static final String VERSION_NAME = "@string/version_string_XPlane";
}
