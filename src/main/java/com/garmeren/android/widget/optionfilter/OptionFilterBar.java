/*
 * Builds one equal-width, single-line TextView per OptionFilterConfig and records which menu
 * choice is picked for each option, keyed by its position in the row. A tap on an option asks the
 * shared OptionMenuPanel to open that option's texts with the current pick marked, or closes the
 * panel if it already shows that option. The panel calls back onMenuPicked, which records the
 * pick, refreshes the labels and notifies the listener with the config index. getParameters then
 * turns the recorded positions into values. Taps do nothing until setMenuPanel is called, and the
 * panel's setFilterBar must point back here for picks to arrive.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row of filter options. Tapping one opens its choices in the {@link OptionMenuPanel}; a pick is
 * kept as parameter config.index -> value and reported to the listener. In SINGLE_SELECT mode a
 * pick clears the picks of the other options.
 */
public class OptionFilterBar extends LinearLayout {

    public enum Mode {
        MULTI_SELECT,
        SINGLE_SELECT
    }

    public interface OnFilterListener {
        void onFilter(int index, int menuPos);
    }

    /**
     * Defaults to MULTI_SELECT, so picks on several options add up until setData clears them.
     */
    private Mode mode = Mode.MULTI_SELECT;
    private List<OptionFilterConfig> configs = new ArrayList<>();
    private List<TextView> optionViews = new ArrayList<>();
    /**
     * Keyed by the option's position in configs, not by config.index; an absent key means nothing
     * is picked for that option yet.
     */
    private Map<Integer, Integer> picks = new HashMap<>();
    private OptionMenuPanel menuPanel;
    private OnFilterListener listener;

    public OptionFilterBar(Context context) {
        this(context, null);
    }

    public OptionFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setMenuPanel(OptionMenuPanel menuPanel) {
        this.menuPanel = menuPanel;
    }

    public void setListener(OnFilterListener listener) {
        this.listener = listener;
    }

    public void setData(List<OptionFilterConfig> configs) {
        this.configs.clear();
        this.configs.addAll(configs);
        // Old picks refer to positions of the old configs, so they are dropped along with the old
        // views.
        picks.clear();
        optionViews.clear();
        removeAllViews();
        int padding = Util.dip2px(getContext(), 10);
        for (int i = 0; i < configs.size(); i++) {
            // A fixed copy of the loop index, so each click listener knows its own option
            // position.
            final int position = i;
            TextView optionView = new TextView(getContext());
            optionView.setGravity(Gravity.CENTER);
            optionView.setSingleLine();
            optionView.setPadding(padding, padding, padding, padding);
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuPanel == null) {
                        return;
                    }
                    // A second tap on the option whose menu is open acts as a toggle and closes
                    // it.
                    if (menuPanel.isShowing(position)) {
                        menuPanel.hide();
                    } else {
                        Integer pick = picks.get(position);
                        // Passes -1 when nothing is picked, so the panel opens with no choice
                        // marked.
                        menuPanel.show(position, OptionFilterBar.this.configs.get(position).texts, pick == null ? -1 : pick);
                    }
                }
            });
            optionViews.add(optionView);
            // Width 0 with weight 1 splits the row evenly among all options.
            addView(optionView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateTexts();
    }

    /**
     * Called by the menu panel when choice menuPos of option position is picked.
     */
    void onMenuPicked(int position, int menuPos) {
        // In SINGLE_SELECT only the latest pick survives: picking choice 2 of option 0 after
        // choice 1 of option 3 leaves only {0=2}.
        if (mode == Mode.SINGLE_SELECT) {
            picks.clear();
        }
        picks.put(position, menuPos);
        updateTexts();
        if (listener != null) {
            // The listener receives config.index rather than the row position, together with the
            // chosen position.
            listener.onFilter(configs.get(position).index, menuPos);
        }
    }

    /**
     * The picked value of each option, keyed by its config index.
     */
    public Map<Integer, String> getParameters() {
        // Example: picks {1=2}, configs[1].index 7 and values [a,b,c] give {7=c}; with no values
        // the result is {7="2"}.
        Map<Integer, String> parameters = new HashMap<>();
        for (Map.Entry<Integer, Integer> pick : picks.entrySet()) {
            OptionFilterConfig config = configs.get(pick.getKey());
            parameters.put(config.index, config.valueAt(pick.getValue()));
        }
        return parameters;
    }

    private void updateTexts() {
        for (int i = 0; i < optionViews.size(); i++) {
            String[] texts = configs.get(i).texts;
            Integer pick = picks.get(i);
            // An unpicked option shows its first text as its label; an option with null or empty
            // texts shows an empty label.
            optionViews.get(i).setText(texts == null || texts.length == 0 ? "" : texts[pick == null ? 0 : pick]);
            // Selected state is true only for options that have a pick.
            optionViews.get(i).setSelected(pick != null);
        }
    }
}
