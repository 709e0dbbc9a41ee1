/*
 * Abstract frame layout that panels extend; it adds nothing beyond the three-argument FrameLayout
 * constructor, which every subclass must call.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the player panels shown in the bottom sheet; subclasses inflate their own content.
 */
public abstract class BasePanelView extends FrameLayout {

    public BasePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
