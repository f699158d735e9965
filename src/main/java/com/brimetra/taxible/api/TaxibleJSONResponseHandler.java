package com.brimetra.taxible.api;

import org.json.JSONObject;

/**
 * Answer of an API call that carries a JSON object. errorString is the server's "response" code or "network_error".
 */
public interface TaxibleJSONResponseHandler {
	public void onSuccess(JSONObject object);
	/**
	 * "network_error" makes mostrarAlerta show the banner instead of an alert.
	 */
	public void onError(String errorString);
}
