/*
 * Builds SplitTextInputBox from split_count and an optional split_letter attribute and types
 * characters one at a time at the cursor. It checks the text is regrouped into groups of
 * split_count joined by the letter, or by a space when none is given, with the cursor at the end.
 * It also checks the text regroups after a deletion.
 */
package com.garmeren.android.widget;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplitTextInputBoxTest {
    /**
     * Each character is inserted at the selection end, as a keystroke would be, so the box
     * regroups after every key.
     */
    private static SplitTextInputBox type(String count, String letter, String keys) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.split_count, count);
        if (letter != null) {
            attrs.addAttribute(R.attr.split_letter, letter);
        }
        SplitTextInputBox box = new SplitTextInputBox(RuntimeEnvironment.getApplication(), attrs.build());
        for (char c : keys.toCharArray()) {
            box.getText().insert(box.getSelectionEnd(), String.valueOf(c));
        }
        return box;
    }

    @Test
    public void typedTextIsGroupedBySplitCountWithTheCursorAtTheEnd() {
        SplitTextInputBox card = type("4", null, "1234567890123");
        // 13 digits form groups 4, 4, 4 and 1, joined by 3 spaces: 16 characters, with the cursor
        // at 16.
        assertEquals("1234 5678 9012 3", card.getText().toString());
        assertEquals(16, card.getSelectionEnd());
        SplitTextInputBox expiry = type("2", "/", "1225");
        // 4 digits in groups of 2 joined by "/" give 5 characters.
        assertEquals("12/25", expiry.getText().toString());
        assertEquals(5, expiry.getSelectionEnd());
    }

    @Test
    public void deletingRegroupsTheRest() {
        SplitTextInputBox card = type("4", null, "123456789");
        // The text is "1234 5678 9", and deleting index 2 removes the "3". The remaining 8 digits
        // regroup as "1245 6789".
        card.getText().delete(2, 3);
        assertEquals("1245 6789", card.getText().toString());
    }
}
