// Stand-in for Google Play services' GoogleMap (not available here). It keeps the camera position and the markers;
// animateCamera moves the camera at once and then, like a finished camera move on a real map, calls the
// camera-change listener with the new position on the main thread. Nothing is drawn; a tap on the fragment's
// view calls the map-click listener with the point under it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
    private volatile OnCameraChangeListener cameraChangeListener;
    private volatile OnMapClickListener mapClickListener;
    private boolean myLocationEnabled;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        final CameraPosition moved = update.position != null ? update.position : fit(update.bounds, update.padding);
        camera = moved;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(moved);
                }
            }
        });
    }

    /** The bounds' centre, at the largest zoom (Web Mercator, 256-pixel tiles) at which they fit the map's view. */
    private CameraPosition fit(LatLngBounds b, int padding) {
        LatLng centre = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                (b.southwest.longitude + b.northeast.longitude) / 2);
        float zoom = camera.zoom;
        View view = fragment.getView();
        // Before layout the zoom stays as it is; the library instead throws IllegalStateException
        // for a map of size zero.
        if (view != null && view.getWidth() > 2 * padding && view.getHeight() > 2 * padding) {
            double lngSpan = (b.northeast.longitude - b.southwest.longitude) / 360.0;
            double latSpan = (mercator(b.northeast.latitude) - mercator(b.southwest.latitude)) / (2 * Math.PI);
            double zx = lngSpan > 0 ? log2((view.getWidth() - 2 * padding) / (256.0 * lngSpan)) : MAX_ZOOM;
            double zy = latSpan > 0 ? log2((view.getHeight() - 2 * padding) / (256.0 * latSpan)) : MAX_ZOOM;
            zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zx, zy)));
        }
        return new CameraPosition.Builder().target(centre).zoom(zoom).build();
    }

    /** A tap at (x, y) in the map's view: the click listener gets the point under it. */
    void click(float x, float y) {
        OnMapClickListener listener = mapClickListener;
        View view = fragment.getView();
        if (listener == null || view == null) return;
        CameraPosition c = camera;
        double worldPx = 256.0 * Math.pow(2, c.zoom);
        double lng = c.target.longitude + (x - view.getWidth() / 2.0) * 360.0 / worldPx;
        double merc = mercator(c.target.latitude) - (y - view.getHeight() / 2.0) * 2 * Math.PI / worldPx;
        listener.onMapClick(new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(merc)) - Math.PI / 2), lng));
    }

    private static double mercator(double latitude) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + r / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: nothing shows the device's location, which the library's map does.
        myLocationEnabled = enabled;
    }
}
