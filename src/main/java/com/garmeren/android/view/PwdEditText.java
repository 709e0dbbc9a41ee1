/*
 * An EditText set to masked text input in every constructor, with helpers to read the text length
 * and to clear the text.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit box for a secret answer; the typed text is masked.
 */
public class PwdEditText extends EditText {

    public PwdEditText(Context context) {
        this(context, null);
    }

    public PwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super, so it overrides any inputType given in the XML attributes.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public int getTextLength() {
        return getText().length();
    }

    public void clearText() {
        setText("");
    }
}
