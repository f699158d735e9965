/*
 * Runs the login screen: it checks the default SharedPreferences for a saved "user" and "pass"
 * and, if both exist, logs in at once behind an overlay spinner; otherwise it waits for the Entrar
 * button. Form input is checked for empty fields and email format before login() sends it to
 * TaxibleAPIClient with the device's ANDROID_ID. On success the credentials typed into the form
 * are saved and MainActivity is started for result 2000. On failure mostrarAlertaInicioSesion
 * picks a banned, network or generic panel. onActivityResult either repeats the auto-login after
 * registration (request 300) or resets the form for any other result.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.alerts.AlertInicioSesionHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Crash reporting is started before the layout is inflated, so failures while building the
		// screen are also captured.
		Crashlytics.start(this);
		
		setContentView(R.layout.activity_login);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-700.ttf");
		Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		
		//Comprobar auto-login al abrir la app
		
		ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
		ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
		
		// The spinner's background must be an AnimationDrawable in the layout, or this cast
		// throws; it is started even when no auto-login follows, because the overlay stays hidden
		// in that case.
		AnimationDrawable frameAnimation = (AnimationDrawable) spinnerAutoLogin.getBackground();
		frameAnimation.start();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	String user = settings.getString("user", "");
    	String pass = settings.getString("pass", "");
    	
		// Both values must be non-empty; a stored user without a password falls through to the
		// manual form.
		if (!user.equals("") && !pass.equals("")) {
			imageViewAutoLogin.setVisibility(View.VISIBLE);
			spinnerAutoLogin.setVisibility(View.VISIBLE);
			Log.d("Login", "Iniciar sesion automaticamente");
			// login() only reads views that setContentView has already created, so it can run
			// before the fonts and listeners below are set; its callbacks arrive later.
			login(user, pass);
		} else {
			// El usuario no ha iniciado sesion todavia
			Log.d("Login", "No se ha podido realizar el login automatico");
		}

		
		//Fuentes y estilos
		
		TextView titulo = (TextView) findViewById(R.id.tituloTaxible);
		titulo.setTypeface(fontBold);
		
		TextView subtitulo = (TextView) findViewById(R.id.subtituloTaxista);
		subtitulo.setTypeface(font);
		
		EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
		editEmail.setTypeface(fontLight);
		
		EditText editPassword = (EditText) findViewById(R.id.editTextPassword);
		editPassword.setTypeface(fontLight);
		
		TextView entrar = (TextView) findViewById(R.id.textViewEntrar);
		entrar.setTypeface(fontBold);
		
		TextView olvidaste = (TextView) findViewById(R.id.textViewOlvidaste);
		olvidaste.setTypeface(font);
		
		TextView registrate = (TextView) findViewById(R.id.textViewRegistrate1);
		registrate.setTypeface(font);
		
		TextView registrate2 = (TextView) findViewById(R.id.textViewRegistrate2);
		registrate2.setTypeface(font);
		
		TextView pasajero = (TextView) findViewById(R.id.textViewPasajero);
		pasajero.setTypeface(font);
		
		//Botones
		
		final LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
		botonEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are looked up again on each click rather than captured from onCreate,
				// so each click reads the text at that moment.
				EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
				EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hiding the keyboard for both window tokens keeps it from covering the alert or
				// spinner that follows.
				imm.hideSoftInputFromWindow(editTextEmail.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
				
				ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
				ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
				ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
				
				ImageView imagePassword = (ImageView) findViewById(R.id.imagePassword);
				ImageView imagePasswordOk = (ImageView) findViewById(R.id.imagePasswordOk);
				ImageView imagePasswordError = (ImageView) findViewById(R.id.imagePasswordError);
				
				// Both fields are checked before deciding, so a click with both fields empty marks
				// both of them with the error icon.
				Boolean todoOk = true;
				
				//email
				if (editTextEmail.getText().toString().equals("")) {
					todoOk = false;
					imageEmail.setVisibility(View.GONE);
					imageEmailOk.setVisibility(View.GONE);
					imageEmailError.setVisibility(View.VISIBLE);
				} else {
					imageEmail.setVisibility(View.GONE);
					imageEmailOk.setVisibility(View.VISIBLE);
					imageEmailError.setVisibility(View.GONE);
				}
				
				//password
				if (editTextPassword.getText().toString().equals("")) {
					todoOk = false;
					imagePassword.setVisibility(View.GONE);
					imagePasswordOk.setVisibility(View.GONE);
					imagePasswordError.setVisibility(View.VISIBLE);
				} else {
					imagePassword.setVisibility(View.GONE);
					imagePasswordOk.setVisibility(View.VISIBLE);
					imagePasswordError.setVisibility(View.GONE);
				}
				
				if (!todoOk) {
					//mostrar alerta campos que faltan
					mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.fields_missing), new AlertHandler() {
						@Override
						public void onClose() {}
					});
				}
				else {
					// The email format is checked only after both fields are non-empty, so the
					// missing-fields alert takes priority over the invalid-email alert.
					if (!isEmailValid(editTextEmail.getText().toString())) {
						imageEmail.setVisibility(View.GONE);
						imageEmailOk.setVisibility(View.GONE);
						imageEmailError.setVisibility(View.VISIBLE);
						
						//mostrar alerta email invalido
						mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.email_wrong), new AlertHandler() {
							@Override
							public void onClose() {}
						});
					} else {
						login(editTextEmail.getText().toString(), editTextPassword.getText().toString());
					}
				}
			}
		});
		
		LinearLayout botonOlvidaste = (LinearLayout) findViewById(R.id.botonOlvidaste);
		botonOlvidaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RecuperaActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		LinearLayout botonRegistrate = (LinearLayout) findViewById(R.id.botonRegistrate);
		botonRegistrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegistroActivity.class);
				// Request code 300 is what onActivityResult checks to decide whether to retry the
				// auto-login from stored credentials after registration.
				startActivityForResult(intent, 300);
				overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
			}
		});
		
		LinearLayout botonTaxista = (LinearLayout) findViewById(R.id.botonTaxista);
		botonTaxista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brimetra.taxibledriver"));
				startActivity(browserIntent);
			}
		});
	}
	
	
	/**
	 * Puts the Entrar button into a busy state, sends the credentials and restores the button in
	 * both callbacks. It serves manual and automatic login alike, so it never reads the form
	 * fields itself.
	 */
	public void login(final String user, String pass) {
		final LinearLayout botonEntrar = (LinearLayout) findViewById(R.id.botonEntrar);
		
		final TextView textViewEntrar = (TextView) botonEntrar.findViewById(R.id.textViewEntrar);
		textViewEntrar.setVisibility(View.GONE);
	
		final ImageView spinnerEntrar = (ImageView) findViewById(R.id.spinnerEntrar);
		spinnerEntrar.setVisibility(View.VISIBLE);
		
		AnimationDrawable frameAnimation = (AnimationDrawable) spinnerEntrar.getBackground();
		frameAnimation.start();
		
		// Disabling the button until a callback fires prevents a second request while one is in
		// flight.
		botonEntrar.setClickable(false);
		
        // ANDROID_ID is sent as the device identifier with the credentials.
        String identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		TaxibleAPIClient.login(user, pass, identifier, new TaxibleResponseHandler() {
			
			@Override
			public void onSuccess() {

		    	textViewEntrar.setVisibility(View.VISIBLE);
				spinnerEntrar.setVisibility(View.GONE);
				botonEntrar.setClickable(true);
				
				EditText editEmail = (EditText) findViewById(R.id.editTextEmail);
	    		EditText editPassword = (EditText) findViewById(R.id.editTextPassword);
				
				// During an auto-login the form fields are empty, so this check leaves the stored
				// preferences untouched and only a manual login writes them.
				if (!editEmail.getText().toString().equals("") && !editPassword.getText().toString().equals("")) {
					// ambos campos de texto que estan rellenos
					Log.d("Login", "Guardamos las credenciales de acceso");
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    	SharedPreferences.Editor editor = settings.edit();
			    	editor.putString("user", editEmail.getText().toString());
			    	editor.putString("pass", editPassword.getText().toString());
			    	// commit() writes synchronously, so the values are stored before MainActivity
			    	// starts.
			    	editor.commit();
				}
				
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        		// Returning from MainActivity with code 2000 takes the else branch of
        		// onActivityResult, which clears the form.
        		startActivityForResult(intent, 2000);
			}
			
			@Override
			public void onError(final String errorString) {
				
				Log.d("api", "login onError");
				textViewEntrar.setVisibility(View.VISIBLE);
				spinnerEntrar.setVisibility(View.GONE);
				botonEntrar.setClickable(true);
	
				// The server's error string chooses the panel: "banned" and "network_error" get
				// their own panels, and anything else is shown as text in the generic login-failed
				// panel.
				mostrarAlertaInicioSesion(errorString, new AlertInicioSesionHandler() {
					@Override
					public void onVolverIntentar() {
						//Nada
					}
					
					@Override
					public void onRestablecer() {
						Intent intent = new Intent(LoginActivity.this, RecuperaActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
					}
				});
			}
		});
	}
	
	/**
	 * Shows a one-button alert. The exact text "network_error" shows the dedicated network panel
	 * instead, and in that case the handler is never called. Any other text is shown in the
	 * generic alert, and the handler runs when Aceptar is pressed.
	 */
	public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {
		
		ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
		ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
		
		// Any alert hides the auto-login overlay, so a failed automatic login reveals the form
		// behind it.
		imageViewAutoLogin.setVisibility(View.GONE);
		spinnerAutoLogin.setVisibility(View.GONE);
		
		if (textoAlerta.equals("network_error")) {
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			
			alertaNetwork.setVisibility(View.VISIBLE);
			
			alertaNetwork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
		} else {
		
			// Text containing an underscore is treated as a possible string resource name; for
			// example "fields_missing" resolves through getIdentifier to that resource's text. If
			// no resource matches, the id is 0 and the raw text is shown.
			if (textoAlerta.contains("_")) {
				int id = getResources().getIdentifier("string/"+textoAlerta, null, getPackageName());
				if (id != 0) {
					textoAlerta = getResources().getString(id);
				}
			}
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
			
			final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
			
			TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
			TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
			
			titulo.setText(tituloAlerta);
			titulo.setTypeface(fontBold);
			
			texto.setText(textoAlerta);
			texto.setTypeface(font);
			
			TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
			textoBotonAceptar.setText(getResources().getString(R.string.accept));
			textoBotonAceptar.setTypeface(fontBold);
			
			alerta.setVisibility(View.VISIBLE);
			
			LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
			// Setting the listener again on each call replaces the previous one, so only the
			// handler passed to the latest call is run.
			botonAceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
					alerta.setVisibility(View.GONE);
					handler.onClose();
				}
			});
		}
	}
	
	
	/**
	 * Same dispatch as mostrarAlerta with an extra "banned" panel. The generic panel has a fixed
	 * login-failed title and two buttons: one runs onVolverIntentar and the other runs
	 * onRestablecer, and each also hides the panel.
	 */
	public void mostrarAlertaInicioSesion(String textoAlerta, final AlertInicioSesionHandler handler) {
		
		ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
		ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
		
		imageViewAutoLogin.setVisibility(View.GONE);
		spinnerAutoLogin.setVisibility(View.GONE);
		
		if (textoAlerta.equals("banned")) {
			
			final LinearLayout alertaBanned = (LinearLayout) findViewById(R.id.include_alerta_banned);
			
			alertaBanned.setVisibility(View.VISIBLE);
			
			alertaBanned.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertaBanned.setVisibility(View.GONE);
				}
			});
			
		} else if (textoAlerta.equals("network_error")) {
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			
			alertaNetwork.setVisibility(View.VISIBLE);
			
			alertaNetwork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
		} else {
		
			// Server error codes such as one containing an underscore are mapped to localized text
			// when a string resource of that name exists; otherwise the code itself is displayed.
			if (textoAlerta.contains("_")) {
				int id = getResources().getIdentifier("string/" + textoAlerta, null, getPackageName());
				if (id != 0) {
					textoAlerta = getResources().getString(id);
				}
			}
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");
			
			final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta_inicio_sesion);
			
			TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
			TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
			
			titulo.setText(getResources().getString(R.string.login_failed));
			titulo.setTypeface(fontBold);
			
			texto.setText(textoAlerta);
			texto.setTypeface(font);
			
			TextView textoBotonVolverIntentar = (TextView) alerta.findViewById(R.id.textoBotonVolverIntentar);
			textoBotonVolverIntentar.setText(getResources().getString(R.string.try_again));
			textoBotonVolverIntentar.setTypeface(fontBold);
			
			TextView textoBotonRestablecer = (TextView) alerta.findViewById(R.id.textoBotonRestablecer);
			textoBotonRestablecer.setText(getResources().getString(R.string.reset_password));
			textoBotonRestablecer.setTypeface(fontBold);
			
			alerta.setVisibility(View.VISIBLE);
			
			LinearLayout botonVolverIntentar = (LinearLayout) alerta.findViewById(R.id.botonVolverIntentar);
			botonVolverIntentar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta_inicio_sesion);
					alerta.setVisibility(View.GONE);
					handler.onVolverIntentar();
				}
			});
			
			LinearLayout botonRestablecer = (LinearLayout) alerta.findViewById(R.id.botonRestablecer);
			botonRestablecer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta_inicio_sesion);
					alerta.setVisibility(View.GONE);
					handler.onRestablecer();
				}
			});
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A registration that returns RESULT_OK is followed by a login with whatever credentials
		// are stored. If the stored user or password is empty, nothing happens and the form stays
		// as it is.
		if (requestCode == 300 && resultCode == RESULT_OK) {
			//Hacer auto-login
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	String user = settings.getString("user", "");
	    	String pass = settings.getString("pass", "");

			if (!user.equals("") && !pass.equals("")) {
				ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
				ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
				
				imageViewAutoLogin.setVisibility(View.VISIBLE);
				spinnerAutoLogin.setVisibility(View.VISIBLE);
				Log.d("Login", "Iniciar sesion automaticamente");
				login(user, pass);
			}
		} else {
			((EditText) findViewById(R.id.editTextEmail)).setText("");
			((EditText) findViewById(R.id.editTextPassword)).setText("");
			
			((ImageView) findViewById(R.id.imageEmail)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.imageEmailOk)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageEmailError)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imagePassword)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.imagePasswordOk)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imagePasswordError)).setVisibility(View.GONE);
			
			// Covers cancelled registrations and returns from MainActivity: the form, its status
			// icons and the auto-login overlay all go back to their initial state.
			ImageView imageViewAutoLogin = (ImageView) findViewById(R.id.imageViewAutoLogin);
			ImageView spinnerAutoLogin = (ImageView) findViewById(R.id.spinnerAutoLogin);
			imageViewAutoLogin.setVisibility(View.GONE);
			spinnerAutoLogin.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * The pattern requires a local part of word characters, dots or hyphens, then "@", then one or
	 * more labels that each end in a dot, then at least two letters. Matching ignores case, and
	 * matches() must cover the whole string. A domain without a dot, or whose last label contains
	 * a digit, is rejected.
	 */
	public static boolean isEmailValid(String email) {  
	    boolean isValid = false;  
	  
	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";  
	    CharSequence inputStr = email;  
	  
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);  
	    Matcher matcher = pattern.matcher(inputStr);  
	    if (matcher.matches()) {  
	        isValid = true;  
	    }  
	    return isValid;  
	}

}
