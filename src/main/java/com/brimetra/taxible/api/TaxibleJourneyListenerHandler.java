package com.brimetra.taxible.api;

import java.util.HashMap;

/**
 * Called with a journey's Firebase node each time it changes.
 */
public interface TaxibleJourneyListenerHandler {
	/**
	 * Called again on every change, not once, with the whole journey node.
	 */
	public void onDataChanged(HashMap<String, Object> journey);
}
