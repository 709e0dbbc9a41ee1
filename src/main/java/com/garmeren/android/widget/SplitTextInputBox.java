/*
 * Keeps the typed text in groups split by a separator character: after an edit that changes the
 * length and leaves more than three characters, it strips every separator, reinserts them at fixed
 * positions and restores the cursor. The three TextWatcher callbacks share state.
 * beforeTextChanged counts the old separators and clears the buffer, onTextChanged fills the
 * buffer with the new text and arms isChanged, and afterTextChanged does the rewrite. Grouping
 * happens only for split_count 2 or 4; any other value removes the separators and adds none.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garmeren.android.R;

public class SplitTextInputBox extends EditText {
    private int splitCount = 0;
    private char splitLetter;

    public SplitTextInputBox(Context context) {
        super(context);
        init(context, null);
    }

    public SplitTextInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SplitTextInputBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public char getSplitLetter() {
        return splitLetter;
    }

    public void init(final Context context, AttributeSet attrs) {

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitTextInputBox, 0, 0);
        splitCount = a.getInteger(R.styleable.SplitTextInputBox_split_count, 0);
        // An absent or empty split_letter falls back to a space, and only the first character of a
        // longer string is used.
        String letter = a.getString(R.styleable.SplitTextInputBox_split_letter);
        if (TextUtils.isEmpty(letter)) {
            splitLetter = ' ';
        } else {
            splitLetter = letter.charAt(0);
        }

        addTextChangedListener(new TextWatcher() {

            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;
            int location = 0;
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            // Separators in the text before the edit, compared with the count afterwards to move
            // the cursor.
            int konggeNumberB = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (s == null) {
                    return;
                }

                onTextLength = s.length();
                // The buffer was emptied in beforeTextChanged, so it now holds exactly the new
                // text.
                buffer.append(s.toString());

                // Arms the rewrite only when the length changed, the text is over three characters
                // and no rewrite is in progress. The setText in afterTextChanged runs these
                // callbacks again while isChanged is still true, so that nested pass lands on the
                // reset below and does not rewrite a second time.
                if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
                    isChanged = true;
                    return;
                }
                isChanged = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (s == null) {
                    return;
                }
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == splitLetter) {
                        konggeNumberB++;
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    return;
                }
                if (isChanged) {
                    // Cursor position in the edited text, taken before the separators are moved.
                    location = getSelectionEnd();
                    int index = 0;
                    // The index advances only when nothing is deleted, so adjacent separators are
                    // all removed.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == splitLetter) {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }
                    int konggeNumberC = 0;
                    // The positions count separators already inserted as the buffer grows. With a
                    // space separator, split_count 4 places them at 4, 9, 14 and 19, giving "1234
                    // 5678 9012 3456 7", while split_count 2 inserts only at 2, so "1234" becomes
                    // "12 34".
                    for (int M = 0; M < buffer.length(); M++) {
                        if (splitCount == 2) {
                            if (M == 2) {
                                buffer.insert(M, splitLetter);
                                konggeNumberC++;
                            }
                        } else if (splitCount == 4) {
                            if (M == 4 || M == 9 || M == 14 || M == 19) {
                                buffer.insert(M, splitLetter);
                                konggeNumberC++;
                            }
                        }

                    }

                    // Example: "1234" with the cursor at 4, then typing 5 gives "1234 5" with one
                    // more separator, so the cursor moves from 5 to 6 and stays after the 5. Fewer
                    // separators never move it back.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }
                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Clamp so setSelection gets an index inside the rewritten text.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }
                    setText(str);
                    Editable etable = getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }

            }

        });
    }
}
