/*
 * Carries a filter of gender, the minAge to maxAge range and distance, all stored exactly as
 * passed.
 */
package com.garmeren.android.events;

public class FilterRefresh {
    public int gender;
    public int minAge;
    public int maxAge;
    public int distance;

    public FilterRefresh(int gender, int minAge, int maxAge, int distance) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.distance = distance;
    }
}
