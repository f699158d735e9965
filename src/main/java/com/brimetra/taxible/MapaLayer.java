/*
 * Base class that connects a Google map to subclass callbacks. The constructor checks that Google
 * Play services are available. If they are, it takes the GoogleMap from the map fragment, turns
 * off the my-location layer, my-location button, compass and zoom controls, and routes map taps to
 * clickOnMap and camera changes to cameraChange. If they are not, it calls notAvailable and the
 * map stays null. notAvailable therefore runs during this constructor, before any subclass
 * constructor body, so subclass fields are still unset at that point.
 */
package com.brimetra.taxible;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class MapaLayer {
    private GoogleMap _googleMap;
    private InputMethodManager _imm;
	private FragmentActivity _mainActivity;
	
    public MapaLayer(FragmentActivity activity, final InputMethodManager imm) {

        _mainActivity = activity;
        _imm = imm;

        int resultCode =
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(_mainActivity);
		// Any result other than SUCCESS goes to notAvailable, and none of the listeners below are
		// registered.
		if (resultCode == ConnectionResult.SUCCESS) {

			// Getting reference to the SupportMapFragment
			SupportMapFragment fm = (SupportMapFragment) _mainActivity
					.getSupportFragmentManager().findFragmentById(R.id.map);

			// Getting GoogleMap object from the fragment
			_googleMap = fm.getMap();
			_googleMap.setMyLocationEnabled(false);
			_googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			_googleMap.getUiSettings().setCompassEnabled(false);
			_googleMap.getUiSettings().setZoomControlsEnabled(false);
			
			_googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			    @Override
			    public void onMapClick(LatLng latLng) {
			    	Log.d("Mapa", "Map click " + latLng);
			        clickOnMap();
			    }
			});
			
			_googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					cameraChange(position);
				}
			});
		} else {
			// Google Play Services are not available
			
	        notAvailable();
		}
    }
    
    /**
     * Returns null when Play services were unavailable at construction.
     */
    public GoogleMap getGoogleMap() {
    	return _googleMap;
    }
    
    public abstract void notAvailable();
    public abstract void cameraChange(CameraPosition position);
    public abstract void clickOnMap();
}
