/*
 * A plain public-field description of one filter option, read by OptionFilterBar to label it and
 * by getParameters to map a choice to its value.
 */
package com.garmeren.android.widget.optionfilter;

/**
 * One option of an {@link OptionFilterBar}: the choices shown (texts) and, when given, the value
 * sent for each choice. Without values the chosen position is sent.
 */
public class OptionFilterConfig {
    public int index;
    public String key;
    public String[] texts;
    public String[] values;

    String valueAt(int position) {
        // A position past the end of values falls back to the position itself; for example, 3 with
        // two values gives "3".
        if (values != null && position < values.length) {
            return values[position];
        }
        return String.valueOf(position);
    }
}
