/*
 * A plain holder for a merged marker: its member points, its pixel position x and y, its map
 * coordinates and its marker icon fields.
 */
package com.garmeren.android.common.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Points that lie close together on screen, drawn as one marker at their pixel centroid.
 */
public class MapGroup {
    public List<MapPoint> points = new ArrayList<>();
    public int x;
    public int y;
    public double lat;
    public double lng;
    public String fileUrl;
    public String markerId;
}
