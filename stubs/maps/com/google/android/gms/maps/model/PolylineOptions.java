// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Defaults to 0, not black as in the SDK.
     */
    public int color;

    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions add(LatLng point) { points.add(point); return this; }
}
