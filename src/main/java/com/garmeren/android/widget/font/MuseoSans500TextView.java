/*
 * Applies the MuseoSans-500.otf face through setFontTypeFace; the one-argument constructor
 * delegates, so both paths set it.
 */
package com.garmeren.android.widget.font;

import android.content.Context;
import android.util.AttributeSet;

import com.garmeren.android.widget.FontTextView;

/**
 * Text view set in MuseoSans-500, when that font is bundled.
 */
public class MuseoSans500TextView extends FontTextView {

    public MuseoSans500TextView(Context context) {
        this(context, null);
    }

    public MuseoSans500TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontTypeFace("MuseoSans-500.otf");
    }
}
