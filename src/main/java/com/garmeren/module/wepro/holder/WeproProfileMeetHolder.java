/*
 * Overrides only the message formatting, turning a comma list into one bulleted line per entry.
 */
package com.garmeren.module.wepro.holder;

import android.text.TextUtils;
import android.view.View;

/**
 * The "meet" section: its message is the comma separated list of chosen ways to meet, shown one
 * per line.
 */
public class WeproProfileMeetHolder extends WeproProfileNormalHolder {

    public WeproProfileMeetHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected CharSequence formatMessage(String message) {
        // Empty text, or text with no comma, is shown unchanged and without a bullet.
        if (TextUtils.isEmpty(message) || !message.contains(",")) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        // Blank entries are dropped, so "walk, ,coffee" becomes "• walk" and "• coffee" on two
        // lines.
        for (String item : message.split(",")) {
            if (!TextUtils.isEmpty(item.trim())) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append("• ").append(item.trim());
            }
        }
        return sb.toString();
    }
}
