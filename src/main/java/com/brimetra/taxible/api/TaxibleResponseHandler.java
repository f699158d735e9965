package com.brimetra.taxible.api;

/**
 * Answer of an API call without data. errorString is the server's "response" code or "network_error".
 */
public interface TaxibleResponseHandler {
	public void onSuccess();
	/**
	 * For "network_error", RecuperaActivity's alert handler never runs.
	 */
	public void onError(String errorString);
}
