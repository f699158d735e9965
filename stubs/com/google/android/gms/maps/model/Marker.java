// Stand-in for Google Play services' maps Marker (not available here): a pin on the map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> onMap;

    /** For GoogleMap.addMarker: onMap is the map's list of markers, which holds this one until remove(). */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        if (options.position == null) throw new IllegalArgumentException("marker needs a position");
        position = options.position;
        this.onMap = onMap;
        synchronized (onMap) {
            onMap.add(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        synchronized (onMap) {
            onMap.remove(this);
        }
    }
}
