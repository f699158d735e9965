// Stand-in for Google Play services' maps UiSettings (not available here): which map controls are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true, compassEnabled = true, zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
