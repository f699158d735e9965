/*
 * Runs a passenger sign-up screen. It checks that five text fields are filled in and that the
 * email matches a pattern, then sends them to TaxibleAPIClient.addPassenger with a phone prefix
 * and the device's Android ID. The prefix in prefijo is the shared state: onCreate seeds it from
 * the default locale's country, and onActivityResult replaces it when the country picker (request
 * code 700) returns a code, also swapping the flag image. Both request callbacks restore the
 * submit button, and mostrarAlerta shows the outcome in an overlay inside this layout. Closing the
 * welcome alert stores the email and password in the default shared preferences and finishes with
 * RESULT_OK.
 */
package com.brimetra.taxible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimetra.taxible.alerts.AlertHandler;
import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleResponseHandler;
import com.brimetra.taxible.model.Iso2Phone;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistroActivity extends Activity {

    /**
     * Phone prefix sent with the registration. It holds whatever Iso2Phone.getPhone returned for
     * the locale country or the picked code, and is read only when the submit request is built.
     */
    String prefijo = "";
    String radio = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        // Must run after setContentView, because setTextfields looks every field up by id and
        // findViewById finds nothing before the content view is set.
        setTextfields();

        //PAÍS POR DEFECTO SEGÚN LA CONFIGURACIÓN REGIONAL
        Locale locale = Locale.getDefault();
        // The locale country is a two-letter code such as "ES". onActivityResult feeds the
        // picker's code through the same lookup, so both paths fill prefijo the same way.
        prefijo = Iso2Phone.getPhone(locale.getCountry());
        Log.d("registro", "prefijo: "+prefijo);

        //ACCIONES PARA BOTONES DE LA ACTIVITY
        ImageView bandera = (ImageView) findViewById(R.id.bandera);
        bandera.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(RegistroActivity.this, PrefijosActivity.class);
                // The 700 here must match the check in onActivityResult, or the chosen country is
                // ignored.
                startActivityForResult(intent, 700);
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        });

        LinearLayout botonTaxista = (LinearLayout) findViewById(R.id.botonTaxista);
        botonTaxista.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Hands a store URL for a separate driver app to whatever app handles ACTION_VIEW;
                // this screen stays open underneath.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brimetra.taxibledriver"));
                startActivity(browserIntent);
            }
        });

        LinearLayout botonIniciarSesion = (LinearLayout) findViewById(R.id.botonIniciarSesion);
        botonIniciarSesion.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                hideKeyboard();
                // Leaves without setting a result; the finish override below adds the exit
                // animation.
                finish();
            }
        });

        LinearLayout botonCondiciones = (LinearLayout) findViewById(R.id.botonCondiciones);
        botonCondiciones.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.rideshare.example"
                ));
                startActivity(browserIntent);
            }
        });

        LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
        botonRegistrar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                hideKeyboard();

                // Stays true only if all five fields are non-empty. Every check below runs
                // regardless, so one tap updates the markers of all fields at once.
                Boolean todoOk = true;

                final EditText nombre = (EditText) findViewById(R.id.editTextNombre);
                ImageView imageNombre = (ImageView) findViewById(R.id.imageNombre);
                // Each field has three icons: a neutral one, hidden on the first check, plus an ok
                // and an error icon, exactly one of which is then shown. For an empty name:
                // neutral gone, error visible, ok gone.
                imageNombre.setVisibility(View.GONE);
                // Only the exact empty string fails; a value made only of spaces counts as filled.
                if (nombre.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
                    imageNombreError.setVisibility(View.VISIBLE);
                    ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
                    imageNombreOk.setVisibility(View.GONE);
                } else {
                    ImageView imageNombreOk = (ImageView) findViewById(R.id.imageNombreOk);
                    imageNombreOk.setVisibility(View.VISIBLE);
                    ImageView imageNombreError = (ImageView) findViewById(R.id.imageNombreError);
                    imageNombreError.setVisibility(View.GONE);
                }

                final EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
                ImageView imageApellidos = (ImageView) findViewById(R.id.imageApellidos);
                imageApellidos.setVisibility(View.GONE);
                if (apellidos.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
                    imageApellidosError.setVisibility(View.VISIBLE);
                    ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
                    imageApellidosOk.setVisibility(View.GONE);
                } else {
                    ImageView imageApellidosOk = (ImageView) findViewById(R.id.imageApellidosOk);
                    imageApellidosOk.setVisibility(View.VISIBLE);
                    ImageView imageApellidosError = (ImageView) findViewById(R.id.imageApellidosError);
                    imageApellidosError.setVisibility(View.GONE);
                }

                final EditText movil = (EditText) findViewById(R.id.editTextMovil);
                ImageView imageMovil = (ImageView) findViewById(R.id.imageMovil);
                imageMovil.setVisibility(View.GONE);
                if (movil.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
                    imageMovilError.setVisibility(View.VISIBLE);
                    ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
                    imageMovilOk.setVisibility(View.GONE);
                } else {
                    ImageView imageMovilOk = (ImageView) findViewById(R.id.imageMovilOk);
                    imageMovilOk.setVisibility(View.VISIBLE);
                    ImageView imageMovilError = (ImageView) findViewById(R.id.imageMovilError);
                    imageMovilError.setVisibility(View.GONE);
                }

                final EditText email = (EditText) findViewById(R.id.editTextEmail);
                ImageView imageEmail = (ImageView) findViewById(R.id.imageEmail);
                imageEmail.setVisibility(View.GONE);
                if (email.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
                    imageEmailError.setVisibility(View.VISIBLE);
                    ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
                    imageEmailOk.setVisibility(View.GONE);
                } else {
                    ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
                    imageEmailOk.setVisibility(View.VISIBLE);
                    ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
                    imageEmailError.setVisibility(View.GONE);
                }

                final EditText password = (EditText) findViewById(R.id.editTextPassword);
                ImageView imagePassword = (ImageView) findViewById(R.id.imagePassword);
                imagePassword.setVisibility(View.GONE);
                if (password.getText().toString().equals("")) {
                    todoOk = false;
                    ImageView imagePasswordError = (ImageView) findViewById(R.id.imagePasswordError);
                    imagePasswordError.setVisibility(View.VISIBLE);
                    ImageView imagePasswordOk = (ImageView) findViewById(R.id.imagePasswordOk);
                    imagePasswordOk.setVisibility(View.GONE);
                } else {
                    ImageView imagePasswordOk = (ImageView) findViewById(R.id.imagePasswordOk);
                    imagePasswordOk.setVisibility(View.VISIBLE);
                    ImageView imagePasswordError = (ImageView) findViewById(R.id.imagePasswordError);
                    imagePasswordError.setVisibility(View.GONE);
                }

                // Missing fields are reported before email format, so an empty email produces only
                // the missing-fields alert.
                if (!todoOk) {
                    mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.fields_missing), new AlertHandler() {
                        @Override
                        public void onClose() {

                        }
                    });
                } else if (!isEmailValid(email.getText().toString())) {
                    mostrarAlerta(getResources().getString(R.string.error), getResources().getString(R.string.email_wrong), new AlertHandler() {

                        @Override
                        public void onClose() {

                        }
                    });
                    // The email was non-empty, so the check above gave it the ok icon; this flips
                    // it to the error icon to mark the bad format.
                    ImageView imageEmailDefault = (ImageView) findViewById(R.id.imageEmail);
                    imageEmailDefault.setVisibility(View.GONE);
                    ImageView imageEmailOk = (ImageView) findViewById(R.id.imageEmailOk);
                    imageEmailOk.setVisibility(View.GONE);
                    ImageView imageEmailError = (ImageView) findViewById(R.id.imageEmailError);
                    imageEmailError.setVisibility(View.VISIBLE);
                } else {

                    // The spinner replaces the button text and the button is made unclickable, so
                    // further taps start no second request while this one is pending. Each
                    // callback below undoes these three changes.
                    ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
                    spinner.setVisibility(View.VISIBLE);
                    TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
                    textoBotonRegistrar.setVisibility(View.GONE);

                    LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
                    // The request carries the raw field texts, the current prefijo and
                    // Settings.Secure.ANDROID_ID.
                    botonRegistrar.setClickable(false);

                    //ENVIAMOS LAS CREDENCIALES
                    TaxibleAPIClient.addPassenger(nombre.getText().toString(), apellidos.getText().toString(), movil.getText().toString(), email.getText().toString(), password.getText().toString(), prefijo,
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), new TaxibleResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
                                    spinner.setVisibility(View.GONE);
                                    TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
                                    textoBotonRegistrar.setVisibility(View.VISIBLE);

                                    LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
                                    botonRegistrar.setClickable(true);

                                    // Nothing is stored yet; the credentials are saved only when
                                    // the user closes this welcome alert.
                                    mostrarAlerta(getResources().getString(R.string.welcome_taxible), getResources().getString(R.string.welcome_text), new AlertHandler() {

                                        @Override
                                        public void onClose() {

                                            Log.d("Login","Guardamos las credenciales de acceso");
                                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            SharedPreferences.Editor editor = settings.edit();
                                            // The fields are read again when the alert closes, so
                                            // any edit made while the alert was showing is what
                                            // gets saved.
                                            editor.putString("user", email.getText().toString());
                                            editor.putString("pass", password.getText().toString());
                                            // commit writes synchronously and returns a success
                                            // flag, which is not checked here.
                                            editor.commit();

                                            Intent intent = new Intent();
                                            // RESULT_OK with an empty intent only signals success
                                            // to the caller; no data is attached.
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String errorString) {
                                    ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
                                    spinner.setVisibility(View.GONE);
                                    TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
                                    textoBotonRegistrar.setVisibility(View.VISIBLE);

                                    LinearLayout botonRegistrar = (LinearLayout) findViewById(R.id.botonRegistrar);
                                    botonRegistrar.setClickable(true);

                                    // errorString goes through mostrarAlerta. There
                                    // "network_error" shows the network overlay instead, and other
                                    // texts containing an underscore may be replaced by the string
                                    // resource of that name.
                                    mostrarAlerta(getResources().getString(R.string.error), errorString, new AlertHandler() {
                                        @Override
                                        public void onClose() {

                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        // CASE_INSENSITIVE is what lets [A-Z]{2,} accept a lower-case ending such as "com".
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Loads two typefaces from assets; the lighter one goes on the five inputs and the heavier one
     * only on the submit button's label.
     */
    public void setTextfields() {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");

        final EditText nombre = (EditText) findViewById(R.id.editTextNombre);
        nombre.setTypeface(font);

        final EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
        apellidos.setTypeface(font);

        final EditText movil = (EditText) findViewById(R.id.editTextMovil);
        movil.setTypeface(font);

        final EditText email = (EditText) findViewById(R.id.editTextEmail);
        email.setTypeface(font);

        final EditText password = (EditText) findViewById(R.id.editTextPassword);
        password.setTypeface(font);

        TextView textoBotonRegistrar = (TextView) findViewById(R.id.textoBotonRegistrar);
        textoBotonRegistrar.setTypeface(fontBold);
    }

    /**
     * Asks the input method to hide the keyboard for the window of each of the five fields; flag 0
     * adds no extra condition to hiding.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final EditText nombre = (EditText) findViewById(R.id.editTextNombre);
        imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);
        final EditText apellidos = (EditText) findViewById(R.id.editTextApellidos);
        imm.hideSoftInputFromWindow(apellidos.getWindowToken(), 0);
        final EditText movil = (EditText) findViewById(R.id.editTextMovil);
        imm.hideSoftInputFromWindow(movil.getWindowToken(), 0);
        final EditText email = (EditText) findViewById(R.id.editTextEmail);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        final EditText password = (EditText) findViewById(R.id.editTextPassword);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }

    /**
     * Picks one of two overlays from this layout. The exact text "network_error" shows the network
     * overlay, which ignores the title, hides itself on tap and never calls handler.onClose. Any
     * other text fills the generic alert, whose close button does call it.
     */
    public void mostrarAlerta(String tituloAlerta, String textoAlerta, final AlertHandler handler) {

        // textoAlerta must not be null, since calling equals on null throws here.
        if (textoAlerta.equals("network_error")) {
            final LinearLayout alertaNetwork = (LinearLayout) findViewById(R.id.include_alerta_network);
            alertaNetwork.setVisibility(View.VISIBLE);
            alertaNetwork.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    alertaNetwork.setVisibility(View.GONE);
                }
            });
        } else {

            //BUSCAMOS POSIBLES STRINGS
            if (textoAlerta.contains("_")) {
                // Text containing an underscore is tried as a string resource name; for example
                // "fields_missing" would resolve to that string if it exists. getIdentifier
                // returns 0 when no resource matches, and the text is then shown as given.
                int identifier = getResources().getIdentifier("string/" + textoAlerta, null, getPackageName());
                if (identifier != 0) {
                    textoAlerta = getResources().getString(identifier);
                }
            }

            //MODIFICAMOS TIPOGRAFÍA
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-300.ttf");
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans-500.ttf");

            LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
            TextView titulo = (TextView) alerta.findViewById(R.id.tituloAlerta);
            TextView texto = (TextView) alerta.findViewById(R.id.textoAlerta);

            titulo.setText(tituloAlerta);
            titulo.setTypeface(fontBold);

            texto.setText(textoAlerta);
            texto.setTypeface(font);

            TextView textoBotonAceptar = (TextView) alerta.findViewById(R.id.textoBotonAceptar);
            // The button label is reset on every call, so the alert always shows the close text
            // however it was left.
            textoBotonAceptar.setText(getResources().getString(R.string.close));
            textoBotonAceptar.setTypeface(fontBold);

            alerta.setVisibility(View.VISIBLE);

            LinearLayout botonAceptar = (LinearLayout) alerta.findViewById(R.id.botonAceptarAlerta);

            // Each call replaces the listener, so only the handler from the most recent alert runs
            // when the button is pressed.
            botonAceptar.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Looked up again rather than captured, but it is the same include_alerta view
                    // that was just made visible.
                    LinearLayout alerta = (LinearLayout) findViewById(R.id.include_alerta);
                    alerta.setVisibility(View.GONE);

                    //ACCIONES AL CERRAR ALERTA
                    handler.onClose();

                }
            });
        }
    }

    @Override
    public void finish() {
        // Every exit goes through here, including the sign-in button and a successful
        // registration, so all of them play the exit transition.
        super.finish();
        overridePendingTransition(R.anim.animation_exit_enter, R.anim.animation_exit_leave);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the country picker's request code is handled. A cancelled pick, or any other
        // result, leaves prefijo and the flag unchanged.
        if (requestCode == 700) {
            if (resultCode == RESULT_OK) {

                // "elegido" carries the chosen country code, the same kind of code the locale
                // supplies in onCreate.
                String codigo = intent.getStringExtra("elegido");

                // prefijo is replaced before the flag lookup, so the new prefix applies even if no
                // flag image is found below.
                prefijo = Iso2Phone.getPhone(codigo);
                System.out.println("Prefijo: "+prefijo);

                ImageView iconoBandera = (ImageView) findViewById(R.id.bandera);
                Resources res = getResources();
                // Flag drawables are named by the lower-cased code, so "ES" becomes "es".
                // Locale.ENGLISH keeps the lower-casing the same on devices whose locale has
                // special case rules, such as Turkish dotted and dotless i.
                String mDrawableName = codigo.toLowerCase(Locale.ENGLISH);
                int resID = res.getIdentifier(mDrawableName, "drawable", getPackageName());
                // getIdentifier returns 0 when no drawable has that name; the old flag then stays
                // on screen.
                if (resID != 0) {
                    Drawable drawable = res.getDrawable(resID);
                    iconoBandera.setImageDrawable(drawable);
                }
            }
        }
    }
}
