/*
 * Supplies a vertical, non-reversed LinearLayoutManager when none was given, so the list works
 * without further setup.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recycler view that comes with a vertical linear layout manager, for the message lists laid over
 * a broadcast.
 */
public class AdvanceRecyclerView extends RecyclerView {

    public AdvanceRecyclerView(Context context) {
        this(context, null);
    }

    public AdvanceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RecyclerView's attribute constructor applies a layoutManager named in XML, so this
        // default is set only when the layout names none.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        }
    }
}
