/*
 * Plain data for one marker, plus a helper that reads tagged values out of memo.
 */
package com.garmeren.android.common.map;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A marker on the map. type is the entry's item type, ectryType and ectrySubType the entry's own
 * Type and SubType; url names a drawable resource id for the marker icon, or is empty.
 */
public class MapPoint {
    public Long id;
    public Long EOS_ADROLLING_CHAIN_ITEM_ID;
    public String title;
    public String descripteion;
    public Double lat = 0D;
    public Double lng = 0D;
    public Double radius = 0D;
    public int type;
    public int ectryType;
    public int ectrySubType;
    public int style;
    public String memo;
    public String fileUrl;
    public String url;
    public String markerId;

    /**
     * Reads a value from memo shaped like "#key=value#...", as the entries' ExtraInfo.
     */
    public String getExtraInfo(String key) {
        if (TextUtils.isEmpty(memo)) {
            return null;
        }
        // Newlines are dropped and a ^ is appended so the last pair also ends. The value is the
        // shortest text up to the next # or ^, and the key matches without regard to case. For
        // memo "#a=1#b=2" and key b, the match is "#b=2^", which gives "2". An empty memo or an
        // absent key gives null.
        Matcher m = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE).matcher(memo.replaceAll("\n", "") + "^");
        if (m.find()) {
            String result = m.group();
            return result.substring(result.indexOf("=") + 1, result.length() - 1).trim();
        }
        return null;
    }
}
