/*
 * Resolves theme attributes: one turns the tab foreground attribute into a "#"-prefixed hex color
 * string, the other returns the resource ID behind any attribute.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.util.TypedValue;

import com.garmeren.android.R;

public class ThemeUtils {
    public static String getColortabForeValue(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.custom_attr_app_tab_fore, typedValue, true);
        int color = context.getResources().getColor(typedValue.resourceId);
        // toHexString gives ARGB without leading zeros, so 0xFFFF0000 becomes "#ffff0000" but
        // 0x00FF0000 becomes "#ff0000".
        return "#" + Integer.toHexString(color);
    }

    public static int getColortabForeID(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.resourceId;
    }
}
