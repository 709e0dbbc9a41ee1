/*
 * Carries a college filter in public fields: collegeType, the minSat to maxSat range, distance and
 * isSave. All are stored exactly as passed, with no range checks.
 */
package com.garmeren.android.events;

public class FilterCollegeRefresh {
    public int collegeType;
    public int minSat;
    public int maxSat;
    public int distance;
    public boolean isSave;

    public FilterCollegeRefresh(int collegeType, int minSat, int maxSat, int distance, boolean isSave) {
        this.collegeType = collegeType;
        this.minSat = minSat;
        this.maxSat = maxSat;
        this.distance = distance;
        this.isSave = isSave;
    }
}
