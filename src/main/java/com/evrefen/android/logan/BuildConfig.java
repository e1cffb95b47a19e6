package com.evrefen.android.logan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evrefen.android.logan";
  public static final String BUILD_TYPE = "release";
}
