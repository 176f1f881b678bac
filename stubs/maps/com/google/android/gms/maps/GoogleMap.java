// Stand-in for the Google Maps Android SDK (play-services-maps, not served from Maven Central):
// only the members the app calls, keeping what it is given where tests can read it. Nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapLongClickListener longClickListener;
    private OnMyLocationChangeListener myLocationListener;
    private final View view;
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context) {
        final GestureDetector gestos = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public void onLongPress(MotionEvent e) {
                if (longClickListener != null) longClickListener.onMapLongClick(puntoEn(e.getX(), e.getY()));
            }
        });
        view = new View(context) {
            @Override public boolean onTouchEvent(MotionEvent e) { return gestos.onTouchEvent(e); }
        };
    }

    View getView() { return view; }

    /** The point under a pixel of the view: a linear mapping around the camera target. */
    LatLng puntoEn(float x, float y) {
        double grados = 360 / (256 * Math.pow(2, zoom));
        return new LatLng(target.latitude - (y - view.getHeight() / 2f) * grados,
                target.longitude + (x - view.getWidth() / 2f) * grados);
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        else lm.removeUpdates(locationListener);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { longClickListener = listener; }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    /**
     * Zoom is stored exactly as given here, with no clamping to the map's minimum and maximum zoom
     * as the SDK applies.
     */
    public void moveCamera(CameraUpdate update) { update.aplicar(this); }
    /**
     * Applies the update at once, exactly like moveCamera, whereas the SDK's animateCamera moves
     * the camera gradually over time.
     */
    public void animateCamera(CameraUpdate update) { update.aplicar(this); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing in this stub, whereas the SDK's addPolyline returns the Polyline it adds to
     * the map.
     */
    public void addPolyline(PolylineOptions options) { polylines.add(options); }

    public void clear() {
        markers.clear();
        polylines.clear();
    }
}
