/*
 * Text view that loads a typeface from an asset path on request; the static loader is shared with
 * FontEditText.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;

/**
 * Text view that can take its typeface from a font file in the assets. A font that is not
 * bundled leaves the default typeface in place.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFontTypeFace(String fontName) {
        Typeface typeface = loadTypeface(getContext(), fontName);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    static Typeface loadTypeface(Context context, String fontName) {
        try {
            // Opening and closing the asset first turns a missing file into an IOException and a
            // null result before createFromAsset is ever called.
            context.getAssets().open(fontName).close();
        } catch (IOException e) {
            return null;
        }
        return Typeface.createFromAsset(context.getAssets(), fontName);
    }
}
