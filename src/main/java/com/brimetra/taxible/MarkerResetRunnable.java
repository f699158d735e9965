/*
 * Runs on the UI thread and puts the passenger marker back to its requesting icon, clearing the
 * activity's marker-moving flag. It reaches the activity through task.layer and does the same
 * reset that a map tap does.
 */
package com.brimetra.taxible;

import android.widget.ImageView;

class MarkerResetRunnable implements Runnable {

    final CameraIdleTask task;

    MarkerResetRunnable(CameraIdleTask p) {
        task = p;
    }

    @Override
    public void run() {

        ImageView markerPasajero = (ImageView) task.layer.activity.findViewById(R.id.markerPasajero);
        markerPasajero.setImageResource(R.drawable.ic_pasajero_pidiendo);
        task.layer.activity._markerMoviendose = false;

    }
}
