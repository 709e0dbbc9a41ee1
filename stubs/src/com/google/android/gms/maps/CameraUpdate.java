// Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
