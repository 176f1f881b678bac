// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, null); }
    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom); }
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }
}
