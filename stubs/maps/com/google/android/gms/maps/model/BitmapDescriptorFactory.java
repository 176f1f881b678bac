// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0;
    public static final float HUE_ORANGE = 30;
    public static final float HUE_GREEN = 120;
    public static final float HUE_CYAN = 180;

    /**
     * No hue range check, unlike the SDK.
     */
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue); }
}
