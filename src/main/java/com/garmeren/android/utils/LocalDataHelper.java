/*
 * Serves fixed option lists by type number for the profile pages, and each call returns a new
 * ArrayList copy of a constant array.
 */
package com.garmeren.android.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed choice lists of the profile pages: 2 what a member is looking for, 3 how to meet.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class LocalDataHelper {

    private static final String[] LOOKING = new String[]{"Business partners", "Clients", "Investors",
            "Hiring", "New job", "Mentoring", "Networking", "Advice", "Friends"};

    /**
     * In the order of the meeting icons.
     */
    private static final String[] MEET = new String[]{"After work", "Breakfast", "Coffee", "Dinner",
            "Lunch", "At work", "Video call", "Voice call", "Weekends"};

    public static List<String> getData(int type) {
        if (type == 2) {
            // A copy is returned so callers can add, remove or reorder items without touching the
            // shared array. Any type other than 2 or 3 gets an empty list.
            return new ArrayList<>(Arrays.asList(LOOKING));
        } else if (type == 3) {
            return new ArrayList<>(Arrays.asList(MEET));
        }
        return new ArrayList<>();
    }
}
