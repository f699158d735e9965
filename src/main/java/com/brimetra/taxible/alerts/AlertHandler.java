package com.brimetra.taxible.alerts;

/**
 * Called when the user closes an alert with its accept button.
 */
public interface AlertHandler {
	/**
	 * Not called for network_error, because the banner replaces the alert.
	 */
	public void onClose();
}
