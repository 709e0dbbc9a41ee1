/*
 * Static helpers. One hands back the region's map plugin as a MapController. The other builds a
 * static map image url, from amap when TransferConfig says the device is in China and from Google
 * otherwise.
 */
package com.garmeren.android.common.map;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SystemUtil;

import java.util.Locale;

/**
 * Gives the map plugin of the region, and the url of a static map image around a point.
 */
public class MapProxy {
    private static final int STATIC_ZOOM = 15;

    /**
     * The map controller of the region, or null when no map plugin loads.
     */
    public static MapController generateController(Context context) {
        Object plugin = PluginManager.pluginMap(context);
        // A null plugin, or one of another type, yields null, so callers must check the result
        // before use.
        if (plugin instanceof MapController) {
            return (MapController) plugin;
        }
        return null;
    }

    /**
     * A static map image of width x height px centered on the point, with a marker of the given
     * color (the default marker when empty). The map api key is read from the manifest meta-data.
     */
    public static String parseMapUrl(Double lat, Double lng, String color, int width, int height) {
        double la = lat == null ? 0D : lat;
        double ln = lng == null ? 0D : lng;
        if (TransferConfig.get().isInChina) {
            String key = SystemUtil.getApplicationMetaData(Cache.getContext(), "com.amap.api.v2.apikey");
            // Drops alpha from the parsed color to get six hex digits, so #FF0000 gives 0xFF0000.
            // amap wants longitude before latitude, so lat 31.2 and lng 121.5 give
            // location=121.500000,31.200000. Locale.US keeps a dot as the decimal separator.
            String marker = TextUtils.isEmpty(color) ? "mid,,A:" : String.format("mid,0x%06X,A:", Color.parseColor(color) & 0xFFFFFF);
            return String.format(Locale.US, "https://restapi.amap.com/v3/staticmap?location=%f,%f&zoom=%d&size=%d*%d&markers=%s%f,%f&key=%s",
                    ln, la, STATIC_ZOOM, width, height, marker, ln, la, key == null ? "" : key);
        }
        String key = SystemUtil.getApplicationMetaData(Cache.getContext(), "com.google.android.geo.API_KEY");
        // Only colors starting with # become hex, while names such as red pass through unchanged.
        // %7C is an encoded pipe between style and location. Because the marker enters through %s,
        // it is not read as a format code.
        String marker = TextUtils.isEmpty(color) ? "" : "color:" + (color.startsWith("#") ? String.format(Locale.US, "0x%06X", Color.parseColor(color) & 0xFFFFFF) : color) + "%7C";
        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&markers=%s%f,%f&key=%s",
                la, ln, STATIC_ZOOM, width, height, marker, la, ln, key == null ? "" : key);
    }
}
