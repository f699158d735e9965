/*
 * Reacts to map taps and camera moves on the main screen by reading and writing shared fields on
 * MainActivity. A tap closes the street-and-number keyboard if it is open, resets the passenger
 * marker icon and hides the marker panel. Each camera move stores its target as the current
 * location and may switch automatic following on or off. It then clears pending callbacks and
 * posts a CameraIdleRunnable 200 ms later, so only the last move in a quick burst reaches it.
 */
package com.brimetra.taxible;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;

class CameraChangeLayer extends MapaLayer {

    final MainActivity activity;

    CameraChangeLayer(MainActivity a, FragmentActivity f, InputMethodManager i) {
        super(f, i);
        activity = a;
    }

    @Override
    public void clickOnMap() {
        if (activity._streetAndNumberLayer.isKeyboardVisible()) {
            Log.d("Main", "Keyboard was visible");
            activity._streetAndNumberLayer.keyboardDone();
        }
        ImageView markerPasajero = (ImageView)
                activity.findViewById(R.id.markerPasajero);
        markerPasajero.setImageResource(R.drawable.ic_pasajero_pidiendo);
        activity._markerMoviendose = false;
        activity.hideMarkerPanel();

    }

    @Override
    public void cameraChange(CameraPosition position) {

        activity._currentLocation = position.target;

        // Following is not toggled when there is no geolocation fix or while two markers are
        // shown, but the current location above is still updated.
        if ((activity._geoLocation != null) && (activity._showingMarkers != MainActivity.ShowingMarkers.TWO)) {

            double difLatitud = Math.abs(activity._geoLocation.latitude - activity._currentLocation.latitude);
            double difLongitud = Math.abs(activity._geoLocation.longitude - activity._currentLocation.longitude);

            // Camera still near the geolocated position: keep following it automatically
            if ((difLatitud <= 0.0001f) && (difLongitud <= 0.0001f)) {

                // The flag guard means this runs only when entering follow mode, so later camera
                // moves near the fix do not call moveCameraToCurrentPosition again.
                if (!activity._movingMapAutomatically) {

                    activity._movingMapAutomatically = true;
                    ImageView imagenBotonGeoloc = (ImageView) activity.findViewById(R.id.imagenBotonGeolocalizacion);
                    imagenBotonGeoloc.setImageResource(R.drawable.geo_activado);

                    activity.moveCameraToCurrentPosition();
                }
            } else {
                // Leaving follow mode only swaps the button icon, and only once; the camera stays
                // where the user moved it.
                if (activity._movingMapAutomatically) {
                    activity._movingMapAutomatically = false;
                    ImageView imagenBotonGeoloc = (ImageView) activity.findViewById(R.id.imagenBotonGeolocalizacion);
                    imagenBotonGeoloc.setImageResource(R.drawable.geo);
                }
            }
        }

        // Wait for the camera to settle before handling the new position
        activity._cameraIdleHandler.removeCallbacksAndMessages(null);
        activity._cameraIdleRunnable = new CameraIdleRunnable(this, position);

        activity._cameraIdleHandler.postDelayed(activity._cameraIdleRunnable, 200);
    }

    @Override
    public void notAvailable() {
    }
}
