/*
 * Manages a street field, a number field and the soft keyboard, and reports edits through abstract
 * callbacks that a subclass supplies. Losing focus hides the keyboard. The back key and the editor
 * action also hide it, then call addressHasChanged when the street is not empty. A layout listener
 * on the root view infers an open keyboard from a height difference, sets _keyboardVisible and
 * calls keyboardDidAppear. hideKeyboard clears the flag, and setAddress checks it so typed text is
 * not overwritten.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public abstract class StreetAndNumberLayer {

	private Activity _mainActivity;
	private InputMethodManager _imm;
	
	private TaxibleEditText _editTextDireccion;
	private TaxibleEditText _editTextNumero;
	
	/**
	 * Only an estimate: the layout listener sets it and hideKeyboard clears it, and nothing reads
	 * it from the input method.
	 */
	private Boolean _keyboardVisible = false;
	
	public StreetAndNumberLayer(Activity a, InputMethodManager im) {
		_mainActivity = a;
		_imm = im;
		
		_editTextDireccion = (TaxibleEditText) _mainActivity.findViewById(R.id.editTextDireccion);
		_editTextDireccion.setTypeface( Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-500.ttf"));
		_editTextDireccion.setOnEditTextImeBackListener(new EditTextImeBackListener() { 
			@Override 
			public void onImeBack() { 
				keyboardDone();
			} 
		});
		
		_editTextNumero = (TaxibleEditText) _mainActivity.findViewById(R.id.editTextNumero);
		_editTextNumero.setTypeface( Typeface.createFromAsset(_mainActivity.getAssets(), "fonts/MuseoSans-500.ttf"));
		_editTextNumero.setOnEditTextImeBackListener(new EditTextImeBackListener() { 
			@Override 
			public void onImeBack() { 
				keyboardDone();
			} 
		});
		
		_editTextDireccion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
		        } else {
		        	// Focusing the street field clears the number, so an old number is not sent
		        	// with a new street.
		        	_editTextNumero.setText("");
		        }
			}
		});
		_editTextDireccion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				keyboardDone();
				// Returning false also leaves the action to the default handling.
				return false;
			}
		});

		_editTextNumero.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
		        }
			}
		});
		_editTextNumero.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				keyboardDone();
				return false;
			}
		});

		final View activityRootView = _mainActivity.findViewById(R.id.mainlayout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		    new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // The root view spans the window, while mainlayout shrinks when the keyboard
		            // resizes it, so their difference is roughly the keyboard height.
		            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		            	_keyboardVisible = true;
		            	// Runs on every layout pass while the difference stays above 100, so one
		            	// keyboard opening can call it many times.
		            	keyboardDidAppear();
		            }
		        }
		    }
		);		
		
		// Starts with the keyboard hidden and the flag false.
		hideKeyboard();

	}
	
    public void setAddress(String street, String number) {
		// Does nothing while the keyboard is thought visible, so an outside update does not
		// replace what the user is typing.
		if (!isKeyboardVisible()) {
			_editTextDireccion.setText(street);
			_editTextNumero.setText(number);
		}
	}
	
	public void keyboardDone() {
		
		hideKeyboard();
		// An empty street sends nothing, but an empty number is still sent along with a non-empty
		// street.
		if (_editTextDireccion.getText().toString().length() > 0) {
			addressHasChanged(_editTextDireccion.getText().toString(), _editTextNumero.getText().toString());
		}
	}
	
	public void hideKeyboard() {
		_keyboardVisible = false;
		_imm.hideSoftInputFromWindow(_editTextDireccion.getWindowToken(), 0);		
		_imm.hideSoftInputFromWindow(_editTextNumero.getWindowToken(), 0);		
	}
	
	public Boolean isKeyboardVisible() {
		return _keyboardVisible;
	}

	public abstract void addressHasChanged(String street, String number);
	public abstract void keyboardDidAppear();
	
}
