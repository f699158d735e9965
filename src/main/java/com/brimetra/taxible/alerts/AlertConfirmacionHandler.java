package com.brimetra.taxible.alerts;

/**
 * The two buttons of a confirmation alert.
 */
public interface AlertConfirmacionHandler {
	/**
	 * Runs when the user confirms the alert's action.
	 */
	public void onAccept();
	/**
	 * Runs when the user dismisses the alert without confirming.
	 */
	public void onCancel();
}
