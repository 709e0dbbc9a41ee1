/*
 * Reports whether the LinkedIn app is installed with a version code of at least
 * BuildConfig.LI_APP_SUPPORTED_VER_CODE. The public overload passes the fixed package name to the
 * private check, which asks the PackageManager.
 */
package com.garmeren.android.plugin.linkedin.internals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 *  Class to check if LinkedIn is installed and able to support the minimum supported version
 */

public class LIAppVersion {
  public static final String LI_APP_PACKAGE_NAME = "com.linkedin.android";


  public static boolean isLIAppCurrent(@NonNull Context appContext) {
    String verCodePackageName = LI_APP_PACKAGE_NAME;
    return LIAppVersion.isLIAppCurrent(appContext, verCodePackageName);
  }

  private static boolean isLIAppCurrent(@NonNull Context appContext, @NonNull String verCodePackageName) {
    PackageManager pm = appContext.getPackageManager();
    try {
      PackageInfo info = pm.getPackageInfo(verCodePackageName, PackageManager.GET_ACTIVITIES);
      // For example, an installed version code of 122 gives false and 123 gives true.
      return info.versionCode >= BuildConfig.LI_APP_SUPPORTED_VER_CODE;
    } catch (PackageManager.NameNotFoundException nameNotFound) {
      // An uninstalled package yields false instead of an exception.
      return false;
    }
  }

}
