package com.garmeren.android.plugin.linkedin.internals;

/**
 * Class to make BuildConfig fields available to the app
 */
public class BuildConfig {
  public static final String MSDK_VERSION = "1.1.4";
  public static final int LI_APP_SUPPORTED_VER_CODE = 123;
}
