package com.brimetra.taxible.api;

import org.json.JSONArray;

/**
 * Answer of an API call that carries a JSON array. errorString is the server's "response" code or "network_error".
 */
public interface TaxibleJSONArrayResponseHandler {
	public void onSuccess(JSONArray array);
	/**
	 * Codes containing "_" are looked up as string resource names.
	 */
	public void onError(String errorString);
}
