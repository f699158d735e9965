/*
 * Runs on the camera-idle handler once the delay passes and hands the settled camera target to a
 * CameraIdleTask on a new thread, so that task's work is kept off the handler's thread.
 */
package com.brimetra.taxible;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

class CameraIdleRunnable implements Runnable{
	
	final CameraChangeLayer layer;
    private final CameraPosition position;

    CameraIdleRunnable(CameraChangeLayer l, CameraPosition p) {
        layer = l;
        this.position = p;
    }
    
	@Override
	public void run() {
		
    	LatLng posicionMapa = this.position.target;
    	
		CameraIdleTask accionCamaraSinMoverse = new CameraIdleTask(layer,posicionMapa);
    	
    	Thread backgroundThread = new Thread(accionCamaraSinMoverse);
    	
    	backgroundThread.start();
		
	}
    	
    	
  
}
