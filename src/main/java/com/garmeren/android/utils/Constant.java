/*
 * Holds app-wide constants: millisecond spans, some built from one another, a drawable id, and
 * per-pixel bitrate weights for the video quality choices.
 */
package com.garmeren.android.utils;

import com.garmeren.android.R;

/**
 * Shared times (in milliseconds) and values.
 */
public class Constant {

    public static final long TIME_ONE_HOUR = 60 * 60 * 1000L;

    /**
     * Worked: 24 × 3,600,000 gives 86,400,000 ms; the L suffix above keeps these products in long
     * arithmetic.
     */
    public static final long TIME_ONE_DAY = 24 * TIME_ONE_HOUR;

    public static final long FIVE_MINUTES = 5 * 60 * 1000L;

    /**
     * How long a cached discover list stays valid.
     */
    public static final long EXPIRE_TIME_DISCOVER = 10 * 60 * 1000L;

    public static final int R_mipmap_map_pin_red = R.mipmap.map_pin_red;

    /**
     * Video bitrate weights (bits per pixel), in the order of the video_quality_names array.
     */
    public static final float[] VIDEO_QUALITY_VALUES = new float[]{2.0f, 3.5f, 5.0f};
}
