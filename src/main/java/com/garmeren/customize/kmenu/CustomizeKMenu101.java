/*
 * A menu view that lists entry titles, one per line, in a single lazily created TextView. Style,
 * title, count and redraw calls are accepted but change nothing.
 */
package com.garmeren.customize.kmenu;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.KMenuView;

import java.util.List;

/**
 * 自定义KMenu样式
 */

public class CustomizeKMenu101 extends KMenuView {
    private TextView tv;

    public CustomizeKMenu101(Activity activity) {
        super(activity);
    }

    @Override
    public void setStyle(int Level) {

    }

    @Override
    public void setKmenuMenuStyle(int KMENU_MENU_CHOOSE_BAR_LEFT_RIGHT) {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setCount(int count) {

    }

    @Override
    public View getContentView() {
        // The TextView is made on first request with 18-unit text, and later calls return the same
        // instance.
        if (tv == null) {
            tv = new TextView(mActivity);
            tv.setTextSize(18);
        }
        return tv;
    }

    @Override
    public void redraw() {

    }

    @Override
    public void setData(List<Entry> list) {
        // setData needs getContentView to have run first, because tv is created there. A null list
        // adds nothing. Text is appended, not replaced, so titles "A" then "B" give "A\nB\n", and
        // a second call adds after that.
        if (list != null) {
            for (Entry entry : list) {
                tv.append(entry.getTitle());
                tv.append("\n");
            }
        }
    }
}
