/*
 * Bundles four strings, time, project, earn and cash, stored in constructor order. The fields are
 * public and mutable, and no value is parsed or checked.
 */
package com.garmeren.android.events;

public class MatchFormStepTwoEvent {
    public String time;
    public String project;
    public String earn;
    public String cash;

    public MatchFormStepTwoEvent(String time, String project, String earn, String cash) {
        this.time = time;
        this.project = project;
        this.earn = earn;
        this.cash = cash;
    }
}
