/*
 * Edit text whose typeface can be swapped for an asset font through the shared loader in
 * FontTextView.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text that can take its typeface from a font file in the assets, like {@link FontTextView}.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A name with no matching asset gives null from the loader, and the current typeface is then
     * kept unchanged.
     */
    public void setFontTypeFace(String fontName) {
        Typeface typeface = FontTextView.loadTypeface(getContext(), fontName);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
