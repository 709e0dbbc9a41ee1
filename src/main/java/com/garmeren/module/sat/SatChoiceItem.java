/*
 * One answer option with its body text, rationale, and a selected flag.
 */
package com.garmeren.module.sat;

public class SatChoiceItem {
    public String rationale;
    public String body;
    public boolean isselected;

    public boolean isIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }
}
