/*
 * Background work for a settled camera. It queues a marker reset on the UI thread, then asks
 * MainActivity to reverse-geocode the position unless two markers are shown.
 */
package com.brimetra.taxible;

import com.google.android.gms.maps.model.LatLng;

class CameraIdleTask implements Runnable {

    final CameraChangeLayer layer;
    LatLng posicionABuscar;

    CameraIdleTask(CameraChangeLayer l, LatLng pos) {
        layer = l;
        posicionABuscar = pos;
    }

    public void run() {

        // View changes must go through runOnUiThread because this runs on a worker thread; the
        // reset is only queued, so geocoding can start before it runs.
        layer.activity.runOnUiThread(new MarkerResetRunnable(this));

        if (layer.activity._showingMarkers != MainActivity.ShowingMarkers.TWO) {
            layer.activity.reverseGeocodeLocation(posicionABuscar.latitude, posicionABuscar.longitude);
        }
    }
}
