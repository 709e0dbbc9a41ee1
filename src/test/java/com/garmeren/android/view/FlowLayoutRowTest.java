/*
 * Measures and lays out a FlowLayout from user_interests_fill at 240 px wide. It holds three
 * 100×40 chips with 10 px left margins and a gone child at index 1 with a 300 px margin. The test
 * checks where rows wrap and that the gone child is skipped.
 */
package com.garmeren.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutRowTest {

    @Test
    public void childThatDoesNotFitStartsANewRowAndGoneChildrenTakeNoRoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.user_interests_fill, null);
        FlowLayout flow = (FlowLayout) root.findViewById(R.id.flow_layout);
        // 10 px padding on each side leaves 220 px for chips, from x 10 to x 230.
        flow.setPadding(10, 0, 10, 0);
        View[] chips = new View[3];
        for (int i = 0; i < chips.length; i++) {
            chips[i] = new View(activity);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(100, 40);
            lp.leftMargin = 10;
            flow.addView(chips[i], lp);
        }
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        FlowLayout.LayoutParams goneLp = new FlowLayout.LayoutParams(100, 40);
        goneLp.leftMargin = 300;
        // Inserted between the first and second chips. If it were counted, its 300 px margin alone
        // would force a wrap.
        flow.addView(gone, 1, goneLp);
        // 240 px wide, the gone child taking no room less 20 px padding: two 110 px chips fit, the third wraps
        root.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 240, root.getMeasuredHeight());

        // Two rows of 40 px each, with no vertical padding.
        assertEquals(80, flow.getMeasuredHeight());
        // Chip 0 spans 20 to 120. Chip 1 starts at 120 + 10 = 130 and ends at 230, which still
        // fits.
        assertEquals(130, chips[1].getLeft());
        assertEquals(0, chips[1].getTop());
        // Chip 2 would end at 230 + 10 + 100 = 340, past 230, so it starts a new row at padding 10
        // plus margin 10, with top 40.
        assertEquals(20, chips[2].getLeft());
        assertEquals(40, chips[2].getTop());
    }
}
