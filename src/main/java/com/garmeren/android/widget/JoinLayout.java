/*
 * Static tables and helpers that place one to five circles in a square picture. size gives the
 * diameter and ring radius as fractions of the side, offset turns an avatar's angle on the ring
 * into its top-left corner, and rotation gives each avatar's cut direction. Counts outside
 * 1..max() return null.
 */
package com.garmeren.android.widget;

/**
 * Geometry for joining up to five round avatars into one group picture. Avatars sit on a ring in
 * draw order; each one is cut on the side where the next one sits, and rotation(count) gives that
 * side in degrees (360 means no cut).
 */
public class JoinLayout {

    /**
     * Row count - 1 holds one angle per avatar, in the same order as positions.
     */
    private static final float[][] rotations = {
            new float[]{360},
            new float[]{45, 360},
            new float[]{120, 0, -120},
            new float[]{90, 180, -90, 0},
            new float[]{144, 72, 0, -72, -144},
    };

    /**
     * Angle of each avatar's centre around the picture centre, in degrees with y pointing down.
     */
    private static final float[][] positions = {
            new float[]{0},
            new float[]{225, 45},
            new float[]{270, 150, 30},
            new float[]{315, 45, 135, 225},
            new float[]{270, 198, 126, 54, 342},
    };

    /**
     * For each count: avatar diameter and ring radius, both as parts of the picture size. The ring
     * puts neighbours 0.85 diameters apart, where the cut in JoinBitmaps ends.
     */
    private static final float[][] sizes = {
            new float[]{0.9f, 0f},
            new float[]{0.5f, 0.2125f},
            new float[]{0.45f, 0.22f},
            new float[]{0.45f, 0.27f},
            new float[]{0.38f, 0.274f},
    };

    public static int max() {
        return rotations.length;
    }

    public static float[] rotation(int count) {
        return count > 0 && count <= rotations.length ? rotations[count - 1] : null;
    }

    public static float[] size(int count) {
        return count > 0 && count <= sizes.length ? sizes[count - 1] : null;
    }

    /**
     * Top left corner of avatar index among count, in a picture dimension wide.
     */
    public static float[] offset(int count, int index, float dimension, float[] size) {
        // size must be the row returned by size(count) for the same count.
        float diameter = dimension * size[0];
        float radius = dimension * size[1];
        double angle = Math.toRadians(positions[count - 1][index]);
        // Example: count 2, index 1, dimension 100 gives diameter 50, radius 21.25 and angle 45
        // degrees, so x and y are both 50 + 15.03 - 25, about 40.03.
        float x = (float) (dimension / 2 + radius * Math.cos(angle) - diameter / 2);
        float y = (float) (dimension / 2 + radius * Math.sin(angle) - diameter / 2);
        return new float[]{x, y};
    }
}
