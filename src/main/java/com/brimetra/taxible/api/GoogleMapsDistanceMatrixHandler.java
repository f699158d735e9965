package com.brimetra.taxible.api;

/**
 * Distance (metres) and time (seconds) between two points, from the distance matrix.
 */
public interface GoogleMapsDistanceMatrixHandler {
	/**
	 * Only a success case: this interface has no error method.
	 */
	public void onSuccess(int distance, int time);
}
