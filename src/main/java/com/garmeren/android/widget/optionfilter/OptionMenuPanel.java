/*
 * Holds a scrolling list of lines for the choices of whichever option is open, plus a confirm
 * line, and starts hidden. OptionFilterBar calls show with the option position, its texts and the
 * current pick, and calls hide to close it. The panel remembers which position is open and which
 * choice is marked. A finished pick hides the panel first and then calls the bar's onMenuPicked
 * with the open position, so setFilterBar must be called for picks to reach the bar. The mode
 * decides whether a tap on a line picks the choice at once or only marks it for the confirm line.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * Drop-down list of the choices of one {@link OptionFilterBar} option, hidden until the bar opens
 * it. In NORMAL mode a tap marks a choice and the confirm line applies it; in IMMEDIATELY mode a
 * tap applies it at once. A tap on the shaded area closes the panel.
 */
public class OptionMenuPanel extends LinearLayout {

    public enum Mode {
        NORMAL,
        IMMEDIATELY
    }

    private Mode mode = Mode.NORMAL;
    private OptionFilterBar filterBar;
    private LinearLayout listLayout;
    private TextView confirmView;
    /**
     * The option position that is open, or -1 while hidden; both isShowing and pick read it.
     */
    private int showingPosition = -1;
    /**
     * The choice marked in NORMAL mode, or -1 for none; confirm reports it.
     */
    private int markedPos = -1;

    public OptionMenuPanel(Context context) {
        this(context, null);
    }

    public OptionMenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0x80000000);
        setVisibility(GONE);
        // The list sits in a ScrollView at wrap-content height, so a list taller than the panel
        // can scroll.
        ScrollView scrollView = new ScrollView(context);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(VERTICAL);
        listLayout.setBackgroundColor(Color.WHITE);
        scrollView.addView(listLayout);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        confirmView = createLine(context.getString(R.string.confirm));
        confirmView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm with nothing marked only closes the panel, so no pick is reported.
                if (markedPos >= 0) {
                    pick(markedPos);
                } else {
                    hide();
                }
            }
        });
        addView(confirmView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Taps that no child handles reach the panel itself, which is the shaded area around the
        // list, and close it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setFilterBar(OptionFilterBar filterBar) {
        this.filterBar = filterBar;
    }

    boolean isShowing(int position) {
        return getVisibility() == VISIBLE && showingPosition == position;
    }

    void show(int position, String[] texts, int picked) {
        showingPosition = position;
        // Starting from the bar's current pick keeps that choice marked when the panel reopens.
        markedPos = picked;
        // Lines from the option shown before are dropped before the new ones are added.
        listLayout.removeAllViews();
        // Null texts produce an empty list rather than a failure.
        for (int i = 0; texts != null && i < texts.length; i++) {
            final int menuPos = i;
            TextView line = createLine(texts[i]);
            line.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == Mode.IMMEDIATELY) {
                        pick(menuPos);
                    } else {
                        // In NORMAL mode a tap only moves the mark; nothing is reported until
                        // confirm.
                        markedPos = menuPos;
                        updateMarks();
                    }
                }
            });
            listLayout.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The confirm line is hidden in IMMEDIATELY mode, where every tap already picks.
        confirmView.setVisibility(mode == Mode.IMMEDIATELY ? GONE : VISIBLE);
        updateMarks();
        setVisibility(VISIBLE);
    }

    void hide() {
        showingPosition = -1;
        setVisibility(GONE);
    }

    private void pick(int menuPos) {
        // The position is read before hide resets showingPosition to -1; read afterwards, the bar
        // would receive -1.
        int position = showingPosition;
        hide();
        if (filterBar != null) {
            filterBar.onMenuPicked(position, menuPos);
        }
    }

    private void updateMarks() {
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            // The marked line gets selected state and red text; every other line gets dark grey
            // text.
            listLayout.getChildAt(i).setSelected(i == markedPos);
            ((TextView) listLayout.getChildAt(i)).setTextColor(i == markedPos ? Color.RED : Color.DKGRAY);
        }
    }

    private TextView createLine(String text) {
        TextView line = new TextView(getContext());
        int padding = Util.dip2px(getContext(), 12);
        line.setPadding(padding, padding, padding, padding);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        line.setBackgroundColor(Color.WHITE);
        line.setText(text);
        return line;
    }
}
