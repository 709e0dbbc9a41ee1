/*
 * Holds the settings for one tool tip, built through Builder and read by ToolTipsManager through
 * package-private fields. Builder takes the context, anchor, root, message and position up front;
 * align is optional and defaults to ALIGN_CENTER. The root view has to be an ancestor of the
 * anchor, because the manager maps the anchor's rectangle into root coordinates with
 * offsetDescendantRectToMyCoords.
 */
package com.garmeren.android.widget.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A message pointed at an anchor view, drawn inside rootView by {@link ToolTipsManager}. Position
 * 0 puts it above the anchor, 1 below; align 0 centres it on the anchor, 1 lines up the left
 * edges and 2 the right edges.
 */
public class ToolTip {
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    Context context;
    View anchorView;
    ViewGroup rootView;
    String message;
    /**
     * Any value other than POSITION_BELOW is placed above the anchor.
     */
    int position;
    int align;

    private ToolTip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        message = builder.message;
        position = builder.position;
        align = builder.align;
    }

    public static class Builder {
        private Context context;
        private View anchorView;
        private ViewGroup rootView;
        private String message;
        private int position;
        /**
         * The manager treats any align other than LEFT or RIGHT as centred.
         */
        private int align = ALIGN_CENTER;

        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
