/*
 * Holds string identifier constants and two static helpers: one docks a dialog's window to the
 * bottom of the screen at full screen width, the other pulls slash-separated number segments out
 * of a string and joins them.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Apps {
    public static final String CYBEDGE = "cybedge";
    public static final String TRENDSCAPE = "trendscape";
    public static final String LINGLONGCAT = "linglongcat";
    public static final String LIVEZORRO = "livezorro";
    public static final String LIVECUPID = "livecupid";
    public static final String LIVEGRAM = "livegram";
    public static final String FUNDUS = "livefundus";
    public static final String GARRIFM = "garrifm";
    public static final String GARRITV = "garritv";
    public static final String POOLLIVE = "poollive";
    public static final String CLOUDRADIO = "cloudradio";
    public static final String LIVE360 = "live360";
    public static final String MEVUETV = "mevuetv";
    public static final String YUUTOOL = "yuutool";
    public static final String LIVEMEMO = "livememo";
    public static final String SHENGXIAO = "shengxiao";
    public static final String WEPRO = "wepro";
    public static final String ETHERDOGS = "etherdogs";
    public static final String dilinke = "dilinke";
    public static final String TWICHATVIDEOS = "twichatvideos";


    public static void setBottomDialog(Dialog dlg, Context context) {
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // The context must be an Activity, since the cast throws otherwise.
        lp.width = SystemUtil.getScreenWidth((Activity) context);
        window.setAttributes(lp);
    }

    public static String getStr(String str){
        String st = "";
        if (str != null && str.length() >0){
            // Matches an optional slash, lowercase letters, a slash, one or more digits or
            // hyphens, and any trailing question marks; every match is appended in order.
            Pattern p = Pattern.compile("[/]?[a-z]{0,}/[0-9-]{1,}\\?{0,}");
            Matcher m = p.matcher(str);
            while (m.find()) {
                st += m.group();
            }
        }
        // Null, empty or unmatched input yields an empty string, and returning here keeps
        // substring(1) from throwing on it.
        if (st.isEmpty()) {
            return st;
        }
        // Drops the first character of the joined matches, so "/id/42" becomes "id/42".
        return st.substring(1,st.length());
    }
}
