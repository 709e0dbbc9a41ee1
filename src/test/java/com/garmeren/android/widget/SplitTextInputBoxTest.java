package com.garmeren.android.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplitTextInputBoxTest {
    @Test
    public void typedTextKeepsDefaultSplitLetterAndText() {
        SplitTextInputBox box = new SplitTextInputBox(RuntimeEnvironment.getApplication());
        box.setText("1234");
        assertEquals(' ', box.getSplitLetter());
        assertEquals("1234", box.getText().toString().replace(" ", ""));
    }
}
