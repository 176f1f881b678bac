// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps.model;

/** A marker's image: here only the hue, in degrees, of a default marker. */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}
