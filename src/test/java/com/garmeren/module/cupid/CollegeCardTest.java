package com.garmeren.module.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CollegeCardTest extends MiniAppTestBase {

    @Test
    public void aCollegeShowsItsCardAndIsLiked() throws Exception {
        Event college = addEvent("Hill College", "startup", 23, "address", "Boston");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, college.ID);
        EventTimelineActivity page = open(next(home));
        waitUntil(() -> page.findViewById(R.id.right_btn) != null);
        RecyclerView cards = page.findViewById(R.id.list_view);
        assertEquals("Hill College", ((TextView) row(cards, 0).findViewById(R.id.tv_name)).getText().toString());

        ImageView like = page.findViewById(R.id.right_btn);
        like.performClick();
        waitUntil(() -> like.getDrawable() != null && shadowOf(like.getDrawable()).getCreatedFromResId() == R.mipmap.like_college_pressed);
        assertTrue(CacheMap.hasFavItemId(page, college.ID));
    }
}
