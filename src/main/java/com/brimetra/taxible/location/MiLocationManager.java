/*
 * Wraps the system LocationManager so that one listener receives fixes from the enabled providers.
 * setOnLocationChangeListener stores the listener, then registers this object with each provider.
 * removeLocationUpdates drops all of them at once, because they share this single
 * LocationListener.
 */
package com.brimetra.taxible.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Location fixes from every enabled provider (GPS, network), delivered on the main thread.
 */
public class MiLocationManager implements LocationListener {

	public interface OnLocationChangeListener {
		public void onChange(Location location);
		public void onNoServices();
	}

	private final LocationManager _locationManager;
	private OnLocationChangeListener _listener;

	public MiLocationManager(Context context) {
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setOnLocationChangeListener(OnLocationChangeListener listener) {
		_listener = listener;
		boolean activo = false;
		try {
			List<String> providers = _locationManager.getProviders(true);
			for (String provider : providers) {
				// The passive provider is skipped since it only relays fixes requested by others.
				if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
				// Fixes come at least 2000 ms apart, with no minimum distance, and are delivered
				// on the main looper.
				_locationManager.requestLocationUpdates(provider, 2000, 0, this, Looper.getMainLooper());
				activo = true;
			}
		} catch (SecurityException e) {
			// Sin permiso de localizacion no hay servicio
			e.printStackTrace();
		}
		if (!activo) {
			// Reached when no provider was registered: either no provider other than passive is
			// enabled, or the first request threw for lack of permission.
			listener.onNoServices();
		}
	}

	public void removeLocationUpdates() {
		_locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (_listener != null) _listener.onChange(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
