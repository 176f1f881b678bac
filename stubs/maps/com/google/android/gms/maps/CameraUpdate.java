// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    void aplicar(GoogleMap map) {
        if (target != null) map.target = target;
        if (zoom != null) map.zoom = zoom;
    }
}
