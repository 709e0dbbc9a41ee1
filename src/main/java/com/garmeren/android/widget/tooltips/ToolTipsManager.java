/*
 * Creates a rounded TextView for a ToolTip, adds it to the tip's root view and keeps it in a map
 * keyed by the anchor's view id, so each anchor has at most one tip. The tip is added invisible
 * and is positioned in a posted runnable, once it has a size, and only then made visible.
 * setMessage and the dismiss methods find tips through the same id. Every removal goes through one
 * private dismiss, which detaches the view and tells the listener whether a user tap caused it.
 */
package com.garmeren.android.widget.tooltips;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows tool tips and keeps them by id, the id of the anchor view they point at. The view returned
 * by show carries that id as its tag. A tap on a tip dismisses it.
 */
public class ToolTipsManager {

    public interface TipListener {
        void onTipDismissed(View view, int anchorViewId, boolean byUser);
    }

    private Map<Integer, TextView> tips = new HashMap<>();
    private TipListener listener;

    public ToolTipsManager(TipListener listener) {
        this.listener = listener;
    }

    public View show(final ToolTip toolTip) {
        // An anchor without an id is given a generated one, because the id serves as both the map
        // key and the tag.
        if (toolTip.anchorView.getId() == View.NO_ID) {
            toolTip.anchorView.setId(View.generateViewId());
        }
        final int id = toolTip.anchorView.getId();
        // Showing a tip for an anchor that already has one replaces the old tip; the old one is
        // dismissed as not by the user, so the listener hears about it.
        dismiss(id);
        final TextView tipView = new TextView(toolTip.context);
        int padding = Util.dip2px(toolTip.context, 8);
        tipView.setPadding(padding, padding / 2, padding, padding / 2);
        tipView.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding);
        tipView.setBackground(background);
        tipView.setText(toolTip.message);
        tipView.setTag(id);
        // INVISIBLE rather than GONE, so the view is still measured and laid out but is not seen
        // at a wrong spot before place runs.
        tipView.setVisibility(View.INVISIBLE);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(id, true);
            }
        });
        toolTip.rootView.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tips.put(id, tipView);
        // Posting runs place later on the UI thread, by which time the tip has normally been laid
        // out; before that, getWidth and getHeight return 0.
        tipView.post(new Runnable() {
            @Override
            public void run() {
                place(toolTip, tipView);
                tipView.setVisibility(View.VISIBLE);
            }
        });
        return tipView;
    }

    private void place(ToolTip toolTip, View tipView) {
        Rect anchor = new Rect();
        toolTip.anchorView.getDrawingRect(anchor);
        // The anchor rectangle is converted from the anchor's own coordinates into root
        // coordinates, because the tip's x and y are relative to the root.
        toolTip.rootView.offsetDescendantRectToMyCoords(toolTip.anchorView, anchor);
        float x;
        if (toolTip.align == ToolTip.ALIGN_LEFT) {
            x = anchor.left;
        } else if (toolTip.align == ToolTip.ALIGN_RIGHT) {
            x = anchor.right - tipView.getWidth();
        } else {
            // Centre example: an anchor spanning 100 to 200 and a tip 60 wide give x = 150 - 30 =
            // 120.
            x = anchor.centerX() - tipView.getWidth() / 2f;
        }
        // Keeps the tip inside the root's width: with root width 300 and tip width 60, x = 260
        // becomes 240 and x = -10 becomes 0; a tip wider than the root ends at 0.
        x = Math.max(0, Math.min(x, toolTip.rootView.getWidth() - tipView.getWidth()));
        // Above means the tip's bottom edge meets the anchor's top; only x is kept within the
        // root.
        float y = toolTip.position == ToolTip.POSITION_BELOW ? anchor.bottom : anchor.top - tipView.getHeight();
        tipView.setX(x);
        tipView.setY(y);
    }

    /**
     * Does nothing if no tip is shown for this id.
     */
    public void setMessage(int id, String message) {
        TextView tipView = tips.get(id);
        if (tipView != null) {
            tipView.setText(message);
        }
    }

    /**
     * Uses the anchor's current id; an anchor that was never shown with a tip matches nothing, and
     * false is returned.
     */
    public boolean findAndDismiss(View anchorView) {
        return dismiss(anchorView.getId());
    }

    public boolean dismiss(Integer id) {
        return dismiss(id, false);
    }

    private boolean dismiss(Integer id, boolean byUser) {
        // Removing from the map first means a second dismiss of the same id returns false and the
        // listener fires only once.
        TextView tipView = tips.remove(id);
        if (tipView == null) {
            return false;
        }
        // The view is removed from whatever parent it has now, and nothing is done if it has none.
        if (tipView.getParent() != null) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        if (listener != null) {
            listener.onTipDismissed(tipView, id, byUser);
        }
        return true;
    }
}
