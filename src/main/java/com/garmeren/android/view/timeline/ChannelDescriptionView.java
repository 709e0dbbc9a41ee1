/*
 * Builds a description bar from a layout file the first time it is asked for, and offers setters
 * for the text's gravity, color, size and content. getContentView must be called before any
 * setter, since it is the only place descriptionView is assigned.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

public class ChannelDescriptionView {
    private static final String TAG = "ChannelDescription";
    private String description;
    private View contentView;
    private Activity mActivity;
    private TextView descriptionView;

    public ChannelDescriptionView(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            // Inflated without a parent. The caller adds the returned view to its own hierarchy.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.channel_description_bar, null, false);
            descriptionView = contentView.findViewById(R.id.description_view);
        }
        return contentView;
    }

    /**
     * Takes an android.view.Gravity value, for example Gravity.CENTER.
     */
    public void setAlign(int align) {
        descriptionView.setGravity(align);
    }

    /**
     * Takes a string in Color.parseColor format, such as "#FF0000". parseColor throws
     * IllegalArgumentException for a string it does not recognise.
     */
    public void setTextColor(String color) {
        descriptionView.setTextColor(Color.parseColor(color));
    }

    /**
     * TextView.setTextSize(float) reads the value as scaled pixels (sp).
     */
    public void setTextSise(float size) {
        descriptionView.setTextSize(size);
    }

    public void setData(String description) {
        // The text is kept in description as well as shown in the view.
        this.description = description;
        descriptionView.setText(description);
    }
}
