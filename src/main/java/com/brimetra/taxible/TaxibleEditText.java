/*
 * An EditText that tells a listener when the back key is released, before the input method handles
 * the key, and then dispatches the event as usual.
 */
package com.brimetra.taxible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TaxibleEditText extends EditText {
    
	/**
	 * Null until set; while it is null, back presses are only dispatched.
	 */
	private EditTextImeBackListener mOnImeBack;
	
    public TaxibleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
   
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	System.out.println("onKeyPreIme " + event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	// Only the key release calls the listener, so one press gives one call.
        	if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mOnImeBack != null) mOnImeBack.onImeBack();
        	}
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;

    }
}
