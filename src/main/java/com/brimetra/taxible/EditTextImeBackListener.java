/*
 * Single-method callback, onImeBack, for code that reports an IME back event.
 */
package com.brimetra.taxible;

public interface EditTextImeBackListener {

	public abstract void onImeBack();

}
