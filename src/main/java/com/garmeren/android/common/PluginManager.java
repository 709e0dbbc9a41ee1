/*
 * Finds optional feature modules at run time by class name and returns a fresh instance, or null
 * when the class cannot be loaded. Login, share and pay lookups index string tables by the integer
 * codes declared here. Ads, push, map, location and geocoder use fixed names, and the last three
 * pick one of two providers from TransferConfig.get().isInChina; map and location also check
 * whether Google Play services report SUCCESS. Every lookup ends in getPlugin, and callers cast
 * the returned Object to the interface they expect, so a module that fails to load surfaces as
 * null.
 */
package com.garmeren.android.common;

import android.content.Context;

import com.garmeren.android.transfer.TransferConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PluginManager {

    public static final String PLUGIN_ADS = "com.garmeren.android.plugin.ads.AdsSDKCore";

    /**
     * These codes are positions in PLUGINS_LOGIN and PLUGINS_SHARE; 12 has no constant and its
     * login slot is empty.
     */
    public static final int PLUGIN_WECHAT = 0;
    public static final int PLUGIN_WEIBO = 1;
    public static final int PLUGIN_FACEBOOK = 2;
    public static final int PLUGIN_TWITTER = 3;
    public static final int PLUGIN_TIMELINE = 4;
    public static final int PLUGIN_SYSTEM = 5;
    public static final int PLUGIN_SMS = 6;
    public static final int PLUGIN_EMAIL = 7;
    public static final int PLUGIN_INSTAGRAM = 8;
    public static final int PLUGIN_GOOGLEPLUS = 9;
    public static final int PLUGIN_LINKEDIN = 10;
    public static final int PLUGIN_TOOLLOTS = 11;
    public static final int PLUGIN_SNAPCHAT = 13;

    /**
     * Each position must match a PLUGIN_ code; empty slots mark codes with no login module, such
     * as PLUGIN_TIMELINE and PLUGIN_SYSTEM.
     */
    private static final String[] PLUGINS_LOGIN = {
            "com.garmeren.android.plugin.wechat.LoginSDKCore",
            "com.garmeren.android.plugin.weibo.LoginSDKCore",
            "com.garmeren.android.plugin.facebook.LoginSDKCore",
            "com.garmeren.android.plugin.twitter.LoginSDKCore",
            "",
            "",
            "com.garmeren.android.plugin.phone.LoginSDKCore",
            "com.garmeren.android.plugin.email.LoginSDKCore",
            "com.garmeren.android.plugin.instagram.LoginSDKCore",
            "com.garmeren.android.plugin.googleplus.LoginSDKCore",
            "com.garmeren.android.plugin.linkedin.LoginSDKCore",
            "com.garmeren.android.utils.Oauth.LoginSDKCore",
            "",
            "com.garmeren.android.snapchat.LoginSDKCore"
    };

    /**
     * Only 11 slots, so codes 11 and 13 fall outside and pluginShare throws
     * ArrayIndexOutOfBoundsException for them; PLUGIN_TIMELINE reuses the WeChat share class.
     */
    public static final String[] PLUGINS_SHARE = {
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "com.garmeren.android.plugin.weibo.ShareSDKCore",
            "com.garmeren.android.plugin.facebook.ShareSDKCore",
            "com.garmeren.android.plugin.twitter.ShareSDKCore",
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "",
            "",
            "",
            "",
            "",
            "com.garmeren.android.plugin.linkedin.ShareSDKCore"
    };

    /**
     * Pay codes are positions in PLUGINS_PAY, which has one entry for each of the six codes.
     */
    public static final int PLUGIN_PAY_PAYPAL = 0;
    public static final int PLUGIN_PAY_WECHAT = 1;
    public static final int PLUGIN_PAY_ALIPAY = 2;
    public static final int PLUGIN_PAY_STRIPE = 3;
    public static final int PLUGIN_PAY_GOOGLE = 4;
    public static final int PLUGIN_PAY_STRIPE_FOR_ALIPAY = 5;

    public static final String[] PLUGINS_PAY = {
            "com.garmeren.android.plugin.paypal.PaySDKCore",
            "com.garmeren.android.plugin.wechat.PaySDKCore",
            "com.garmeren.android.plugin.alipay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCore",
            "com.garmeren.android.plugin.googlepay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCoreForAlipay",
    };

    /**
     * The array is indexed before any loading, so a code outside the table throws instead of
     * returning null.
     */
    public static Object pluginLogin(int code) {
        return getPlugin(PLUGINS_LOGIN[code]);
    }

    public static Object pluginShare(int code) {
        return getPlugin(PLUGINS_SHARE[code]);
    }

    public static Object pluginPay(int code) {
        return getPlugin(PLUGINS_PAY[code]);
    }

    public static Object pluginAds() {
        return getPlugin(PLUGIN_ADS);
    }

    public static Object pluginPush() {
        Object plugin = getPlugin("com.garmeren.android.plugin.getui.PushSDKCore");
        if (plugin != null) {
            return plugin;
        }
        return null;
    }

    public static Object pluginMap(Context context) {
        String classMap = "com.garmeren.android.plugin.amap.AMapController";
        // The Google provider is chosen only outside China with Play services fully available; any
        // other status, such as one asking for an update, keeps the AMap controller.
        if (!TransferConfig.get().isInChina && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            classMap = "com.garmeren.android.plugin.gmap.GoogleMapController";
        }
        Object plugin = getPlugin(classMap);
        if (plugin != null) {
            return plugin;
        }

        return null;
    }

    public static Object pluginLocation(Context context) {
        String classMap = "com.garmeren.android.plugin.alocation.LocationSDKCore";
        if (!TransferConfig.get().isInChina && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            classMap = "com.garmeren.android.plugin.glocation.LocationSDKCore";
        }
        Object plugin = getPlugin(classMap);
        if (plugin != null) {
            return plugin;
        }

        return null;
    }

    public static Object pluginGeocoder() {
        // Unlike map and location, the choice rests on the region flag alone, with no Play
        // services check, so no Context is needed.
        String classMap = TransferConfig.get().isInChina ? "com.garmeren.android.plugin.alocation.GeocoderSDKCore" : "com.garmeren.android.plugin.glocation.GeocoderSDKCore";
        Object plugin = getPlugin(classMap);
        if (plugin != null) {
            return plugin;
        }

        return null;
    }

    /**
     * Reflection calls the public no-argument constructor; each handled failure prints a stack
     * trace and leaves obj null, and each successful call yields a new instance.
     */
    public static Object getPlugin(String className) {
        Object obj = null;
        try {
            Class joinClass = Class.forName(className);
            obj = joinClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
