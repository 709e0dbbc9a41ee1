/*
 * Plain frame layout with the two standard constructors and no behaviour of its own; children are
 * added and shown as in any FrameLayout.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Area over a broadcast where emoji reactions are placed; the screen shows or hides it as a whole.
 */
public class EmojiLayout extends FrameLayout {

    public EmojiLayout(Context context) {
        super(context);
    }

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
