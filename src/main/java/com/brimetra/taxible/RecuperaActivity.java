/*
 * Sends a password reset request for the e-mail typed in. The recover button checks the field
 * locally first, marking the e-mail icon and alerting on an empty or malformed address; only a
 * valid one reaches TaxibleAPIClient.restablecerPassword. While the request runs, enviando swaps
 * the button text for a spinner and makes the button unclickable. Both callbacks restore the
 * button before showing the outcome through mostrarAlerta. The screen closes when the user accepts
 * the success alert or taps the sign-in link.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleResponseHandler;

/**
 * Forgotten password: asks the server to send a password reset to the e-mail typed.
 */
public class RecuperaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recupera);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");

		((TextView) findViewById(R.id.titulo)).setTypeface(fontBold);
		((EditText) findViewById(R.id.editTextEmail)).setTypeface(font);
		((TextView) findViewById(R.id.textoBotonRecuperar)).setTypeface(fontBold);

		LinearLayout botonIniciarSesion = (LinearLayout) findViewById(R.id.botonIniciarSesion);
		botonIniciarSesion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});

		LinearLayout botonRecuperar = (LinearLayout) findViewById(R.id.botonRecuperar);
		botonRecuperar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Read at click time, so edits made after a failed attempt are picked up.
				String email = ((EditText) findViewById(R.id.editTextEmail)).getText().toString();

				if (email.equals("")) {
					// Empty is checked before format, so a blank field gets fields_missing rather
					// than email_wrong.
					marcarEmail(false);
					mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.fields_missing), new AlertHandler() {
						@Override
						public void onClose() {}
					});
				} else if (!LoginActivity.isEmailValid(email)) {
					marcarEmail(false);
					mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.email_wrong), new AlertHandler() {
						@Override
						public void onClose() {}
					});
				} else {
					marcarEmail(true);
					// Disabling the button here keeps a second tap from sending another request
					// until one of the callbacks below re-enables it.
					enviando(true);

					TaxibleAPIClient.restablecerPassword(email, new TaxibleResponseHandler() {
						@Override
						public void onSuccess() {
							enviando(false);
							mostrarAlerta(getResources().getString(R.string.info), getResources().getString(R.string.recupera_enviado), new AlertHandler() {
								@Override
								public void onClose() {
									// Finishing waits for the alert's accept button, so the
									// confirmation is read before the screen closes.
									finish();
								}
							});
						}

						@Override
						public void onError(String errorString) {
							enviando(false);
							// errorString reaches mostrarAlerta unchanged: "network_error" shows
							// the banner, and a code with an underscore is swapped for the string
							// resource of that name when one exists.
							mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
								@Override
								public void onClose() {}
							});
						}
					});
				}
			}
		});
	}

	private void marcarEmail(boolean ok) {
		// The neutral icon is hidden in both cases, so after any check the field shows either the
		// ok icon or the error icon.
		findViewById(R.id.imageEmail).setVisibility(View.GONE);
		findViewById(R.id.imageEmailOk).setVisibility(ok ? View.VISIBLE : View.GONE);
		findViewById(R.id.imageEmailError).setVisibility(ok ? View.GONE : View.VISIBLE);
	}

	// Mientras se envia, el boton muestra el spinner y no se puede pulsar
	private void enviando(boolean enviando) {
		((ProgressBar) findViewById(R.id.spinner)).setVisibility(enviando ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.textoBotonRecuperar)).setVisibility(enviando ? View.GONE : View.VISIBLE);
		((LinearLayout) findViewById(R.id.botonRecuperar)).setClickable(!enviando);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.editTextEmail).getWindowToken(), 0);
	}

	/**
	 * The alert and the network banner are each a single view in the layout, shown and hidden in
	 * place. Each call resets the texts and replaces the accept button's listener, so only the
	 * latest handler runs.
	 */
	public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {

		if (textoAlerta.equals("network_error")) {
			final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
			alertaNetwork.setVisibility(View.VISIBLE);
			alertaNetwork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertaNetwork.setVisibility(View.GONE);
				}
			});
			// This path returns without touching the handler, so onClose is not called for a
			// network error.
			return;
		}

		if (textoAlerta.contains("_")) {
			// Looks the text up as a string resource by name: "fields_missing" becomes the text of
			// R.string.fields_missing. Text without an underscore, or with no matching resource,
			// is shown as given.
			int id = getResources().getIdentifier("string/" + textoAlerta, null, getPackageName());
			if (id != 0) {
				textoAlerta = getResources().getString(id);
			}
		}

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");

		final LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);

		TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
		titulo.setText(tituloAlerta);
		titulo.setTypeface(fontBold);

		TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);
		texto.setText(textoAlerta);
		texto.setTypeface(font);

		TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
		textoBotonAceptar.setText(getResources().getString(R.string.accept));
		textoBotonAceptar.setTypeface(fontBold);

		alerta.setVisibility(View.VISIBLE);

		LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alerta.setVisibility(View.GONE);
				handler.onClose();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
	}
}
