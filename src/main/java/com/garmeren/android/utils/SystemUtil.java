/*
 * Static helpers over Android system services and resources, with no shared state beyond constant
 * tables. Manifest meta-data lookups all go through metaValue. Every permission request goes
 * through requestPermissions, which asks only for what is missing and reports whether everything
 * is already granted. UDID storage and downloads place their files through FileUtil.
 */
package com.garmeren.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers on the Android system: screen, manifest meta-data, permissions, network,
 * keyboard and system bars.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class SystemUtil {

    /**
     * Labels of the generations 0 to 9.
     */
    public static final String[] gen = new String[]{"始祖", "子", "孙", "曾孙", "玄孙", "来孙", "晜孙", "仍孙", "云孙", "耳孙"};

    /**
     * Digits 0 to 9, and place units from ones up to ten-thousands, indexed by the digit's place
     * in toChineseNum.
     */
    private static final String[] CHINESE_DIGITS = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] CHINESE_UNITS = new String[]{"", "十", "百", "千", "万"};

    /**
     * Name of the file under FileUtil.getRoot() that holds the saved UDID.
     */
    private static final String UDID_FILE = ".udid";

    public static int getScreenWidth(Context context) {
        // Reads the current display metrics, which follow the orientation, so width and height
        // swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static double getScreenInch(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give the inches of each side, and the diagonal follows.
        // For example, 1080 and 1920 pixels at 400 dpi give 2.7 and 4.8 inches, about 5.5 inches
        // diagonally.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's own dimension by name; when it is absent, the id is 0 and so is
        // the height.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * A value of the application's manifest meta-data, or null.
     */
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return metaValue(info.metaData, key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A value of the activity's manifest meta-data, or null.
     */
    public static String getActivityMetaData(Activity activity, String key) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return metaValue(info.metaData, key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A configuration parameter, read from the application meta-data.
     */
    public static String getConfigParameter(Context context, String key) {
        return getApplicationMetaData(context, key);
    }

    private static String metaValue(Bundle metaData, String key) {
        if (metaData == null) {
            return null;
        }
        Object value = metaData.get(key);
        // Meta-data values can be numbers or booleans as well as strings, so toString gives their
        // text, for example a numeric value as its decimal digits.
        return value == null ? null : value.toString();
    }

    /**
     * The versionCode of the installed package.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, 1 is returned as the version code.
            return 1;
        }
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Joins language and country with a hyphen, for example en-US. A locale without a country
        // yields a trailing hyphen.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isChinese(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().startsWith("zh");
    }

    /**
     * Applies the configured language: 1 English, 2 Chinese, anything else the system one.
     */
    public static void setLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        int language = AppConfiguration.get().language;
        if (language == 1) {
            config.locale = Locale.ENGLISH;
        } else if (language == 2) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            config.locale = Locale.getDefault();
        }
        // The change reaches this context's resources through updateConfiguration.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideSystemStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showSystemStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideSystemNavBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The OR keeps the existing flags. IMMERSIVE_STICKY lets a swipe bring the bars back
        // briefly, after which they hide again.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Restores the given visibility flags without the hidden navigation bar.
     */
    public static void showSystemNavBar(Activity activity, int visibility) {
        // Clears exactly the three flags that hideSystemNavBar sets and keeps every other bit of
        // the visibility passed in.
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token ties the request to the view's window, so the view must be
            // attached.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(View view) {
        // Focus is requested first because the input method shows only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void copy2Clipboard(Context context, int tipRes, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; the toast text comes from the resource id tipRes.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, tipRes, Toast.LENGTH_SHORT).show();
    }

    public static void callPhone(Activity activity, String phone) {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission, which
        // requestCallPhonePermission asks for.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager and no active network both count as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The first IPv4 address of this device that is not the loopback, or null.
     */
    public static String getIPAddress(Context context) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first IPv4 address that is not loopback wins. Any exception, including one from a
            // null interface list, is logged and gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CLog.e("SystemUtil", "getIPAddress " + e.getMessage());
        }
        return null;
    }

    public static boolean checkGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void goSetGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets a context that is not an activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isScreenOpen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bytes free on the external storage.
     */
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long variants keep block count times block size from overflowing an int on large
        // storage.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * True on ARM processors, where the native ijkplayer libraries run.
     */
    public static boolean checkCpuArchInfo() {
        // SUPPORTED_ABIS exists from API 21; older devices report their single CPU_ABI. The arm
        // prefix matches armeabi, armeabi-v7a and arm64-v8a.
        String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS : new String[]{Build.CPU_ABI};
        for (String abi : abis) {
            if (abi != null && abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The back camera preview size closest to 640x480, or 640x480 without a camera.
     */
    public static int[] getLiveVideoCameraSize() {
        return getShortVideoCameraSize(640, 480);
    }

    /**
     * The back camera preview size closest to the wanted one, or the wanted one without a
     * camera.
     */
    public static int[] getShortVideoCameraSize(int width, int height) {
        int[] result = new int[]{width, height};
        Camera camera = null;
        try {
            // Camera.open opens the first back-facing camera and returns null when there is none.
            // A camera already in use throws, which is logged and leaves the wanted size.
            camera = Camera.open();
            if (camera == null) {
                return result;
            }
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            int best = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int w = Math.min(size.width, size.height);
                int h = Math.max(size.width, size.height);
                // Sizes are compared regardless of orientation, short side to short side and long
                // to long. For 640x480, for example, a 1280x720 size scores 240 plus 640, which is
                // 880, while 640x480 scores 0 and wins.
                int diff = Math.abs(w - Math.min(width, height)) + Math.abs(h - Math.max(width, height));
                if (diff < best) {
                    best = diff;
                    // The result takes the wanted orientation: short side first when width is not
                    // greater than height, long side first otherwise. The strict less-than keeps
                    // the first of equally close sizes.
                    result = width <= height ? new int[]{w, h} : new int[]{h, w};
                }
            }
        } catch (RuntimeException e) {
            CLog.e("SystemUtil", "camera " + e.getMessage());
        } finally {
            if (camera != null) {
                // Released in finally, so the camera is freed for other users even after a
                // failure.
                camera.release();
            }
        }
        return result;
    }

    /**
     * Chinese numerals for 0 to 99999, e.g. 12 gives 十二.
     */
    public static String toChineseNum(int number) {
        if (number == 0) {
            return CHINESE_DIGITS[0];
        }
        String digits = String.valueOf(number);
        StringBuilder sb = new StringBuilder();
        int len = digits.length();
        boolean zero = false;
        for (int i = 0; i < len; i++) {
            int d = digits.charAt(i) - '0';
            int unit = len - 1 - i;
            // Zeros are not written directly: a run of them becomes a single zero before the next
            // non-zero digit, and trailing zeros are dropped. For example, 105 gives 一百零五 and 1000
            // gives 一千.
            if (d == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                sb.append(CHINESE_DIGITS[0]);
                zero = false;
            }
            // A leading one in the tens place is left out, so 10 to 19 read 十, 十一 and so on, while
            // 110 keeps the one and reads 一百一十.
            if (!(d == 1 && unit == 1 && i == 0)) {
                sb.append(CHINESE_DIGITS[d]);
            }
            // unit is the digit's place counted from the right, 0 to 4, so the number must have at
            // most five digits.
            sb.append(CHINESE_UNITS[unit]);
        }
        return sb.toString();
    }

    public static void saveUDID(Context context, String udid) {
        FileUtil.writeStringToFile(udid, new File(FileUtil.getRoot(), UDID_FILE), false);
    }

    /**
     * The UDID saved on the storage, which outlives a reinstall, or null.
     */
    public static String loadUDID(Context context) {
        File file = new File(FileUtil.getRoot(), UDID_FILE);
        if (!file.exists()) {
            return null;
        }
        String udid = FileUtil.readAllText(file);
        // Surrounding whitespace, such as a trailing newline, is trimmed, and a null read gives
        // null.
        return udid == null ? null : udid.trim();
    }

    public static boolean fileIsExists(String dir, String name) {
        return FileUtil.getFile(dir, name).exists();
    }

    /**
     * Downloads through the system download manager into the directory of the given name.
     */
    public static void downloadFile(Context context, String dir, String name, String url) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        // The system notification stays visible after completion, and the file goes to
        // FileUtil.getFile(dir, name).
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(FileUtil.getFile(dir, name)));
        dm.enqueue(request);
    }

    private static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are asked for, so repeat calls never prompt for
            // ones already held.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            return true;
        }
        // false means a prompt was started; the outcome arrives later in the activity's
        // onRequestPermissionsResult with requestCode.
        ActivityCompat.requestPermissions(activity, needed.toArray(new String[needed.size()]), requestCode);
        return false;
    }

    /**
     * True when all are granted; otherwise asks for the missing ones.
     */
    public static boolean requestAccountPermission(Activity activity, int requestCode, String[] permissions) {
        return requestPermissions(activity, requestCode, permissions);
    }

    public static boolean requestInitPermission(Activity activity) {
        // Each request helper uses its own request code so that the activity can tell the results
        // apart.
        return requestPermissions(activity, 12, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean requestRecordPermission(Activity activity) {
        return requestPermissions(activity, 13, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean requestRecordAudioPermission(Activity activity) {
        return requestPermissions(activity, 14, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean requestCallPhonePermission(Activity activity) {
        return requestPermissions(activity, 15, Manifest.permission.CALL_PHONE);
    }

    public static boolean requestContactPermission(Activity activity) {
        return requestPermissions(activity, 16, Manifest.permission.READ_CONTACTS);
    }

    public static boolean canFloatWindow(Context context) {
        // Before Android M, overlays need no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * True when floating windows are allowed; otherwise opens the system setting.
     */
    public static boolean requestFloatWindowPermission(Activity activity) {
        if (canFloatWindow(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        // The outcome comes back in onActivityResult with request code 17, where canFloatWindow
        // must be checked again, since this method has already returned false.
        activity.startActivityForResult(intent, 17);
        return false;
    }
}
