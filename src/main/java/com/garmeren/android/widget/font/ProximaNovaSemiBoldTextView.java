/*
 * Applies the ProximaNova-Semibold.otf face through setFontTypeFace; the one-argument constructor
 * delegates, so both paths set it.
 */
package com.garmeren.android.widget.font;

import android.content.Context;
import android.util.AttributeSet;

import com.garmeren.android.widget.FontTextView;

/**
 * Text view set in ProximaNova-Semibold, when that font is bundled.
 */
public class ProximaNovaSemiBoldTextView extends FontTextView {

    public ProximaNovaSemiBoldTextView(Context context) {
        this(context, null);
    }

    public ProximaNovaSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontTypeFace("ProximaNova-Semibold.otf");
    }
}
