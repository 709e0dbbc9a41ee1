/*
 * Static registry shared by the whole process: every method is synchronized on the class, so
 * registration and lookup from different threads see one consistent map.
 */
package com.garmeren.module.ali.util;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the call screens that are alive, so a new call can tell whether one is already open.
 */
public class ActivityCollector {
    /**
     * Keyed by the activity, so adding the same activity twice only replaces its class.
     */
    private static final Map<Activity, Class<?>> activities = new LinkedHashMap<>();

    public static synchronized void addActivity(Activity activity, Class<?> clz) {
        activities.put(activity, clz);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * True while an activity of this class is kept and not finishing.
     */
    public static synchronized boolean isActivityExist(Class<?> clz) {
        for (Map.Entry<Activity, Class<?>> entry : activities.entrySet()) {
            // The class is compared by identity with the one given at registration, not with the
            // activity's runtime class.
            if (entry.getValue() == clz && !entry.getKey().isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
