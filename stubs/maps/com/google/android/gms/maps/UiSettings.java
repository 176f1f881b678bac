// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Both default false; the SDK defaults both true.
     */
    public boolean rotateGestures, zoomControls;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
