/*
 * Robolectric tests of the sign-up screen and the prefix picker it opens. The main test runs the
 * whole path: LoginActivity starts RegistroActivity for request 300, a valid form creates the
 * account on the test server and stores the credentials, and feeding the OK result back to
 * LoginActivity makes it start MainActivity, with the server profile holding the typed values.
 * Another test, under a Turkish locale, picks a country in PrefijosActivity and checks that its
 * flag and prefix reach the form. The remaining two check local validation, which shows per-field
 * icons and never reaches the server, and a server refusal, which leaves the screen open with
 * nothing stored.
 */
package com.brimetra.taxible;

import static com.brimetra.taxible.LoginActivityTest.nextStartedForResult;
import static com.brimetra.taxible.LoginActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class RegistroActivityTest extends TaxibleTestCase {

    @Test
    public void signsUpAndTheLoginScreenLogsInByItself() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.botonRegistrate).performClick();
        IntentForResult toRegistro = shadowOf(login).getNextStartedActivityForResult();
        // The login screen starts sign-up for result under request code 300, which it later
        // matches.
        assertEquals(300, toRegistro.requestCode);
        RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class, toRegistro.intent).setup().get();
        View root = registro.getWindow().getDecorView();
        // All five fields are filled with valid values, so local checks pass and the request goes
        // to the server.
        fill(root, "Ana", "Ruiz", "600111222", "ana@example.com", "secreta");
        root.findViewById(R.id.botonRegistrar).performClick();

        View alerta = root.findViewById(R.id.include_alerta);
        waitFor(shown(alerta));
        assertEquals(registro.getString(R.string.welcome_taxible), text(alerta, R.id.tituloAlerta));
        assertEquals(registro.getString(R.string.welcome_text), text(alerta, R.id.textoAlerta));
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        // Accepting the welcome alert finishes the screen with RESULT_OK.
        assertTrue(registro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(registro).getResultCode());
        assertEquals("ana@example.com", prefs().getString("user", ""));
        // Sign-up stores the new credentials, which lets the login screen log in without typing.
        assertEquals("secreta", prefs().getString("pass", ""));

        // Replays the sign-up result into LoginActivity under the original request, so the test
        // sees it start MainActivity.
        shadowOf(login).receiveResult(toRegistro.intent, Activity.RESULT_OK, shadowOf(registro).getResultIntent());
        IntentForResult main = nextStartedForResult(login);
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        // The server's profile holds the values typed in the form.
        JSONObject profile = profile();
        assertEquals("ana@example.com", profile.getString("email"));
        assertEquals("Ana", profile.getString("name"));
        assertEquals("Ruiz", profile.getString("surname"));
        assertEquals("600111222", profile.getString("phone"));
    }

    /** On a Turkish device, whose lowercase of "I" is dotless. */
    @Test
    @Config(qualifiers = "tr")
    public void choosesThePhonePrefix() throws Exception {
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        ImageView bandera = (ImageView) registro.findViewById(R.id.bandera);
        bandera.performClick();
        IntentForResult toPrefijos = shadowOf(registro).getNextStartedActivityForResult();
        // The flag opens PrefijosActivity under request code 700.
        assertEquals(700, toPrefijos.requestCode);
        PrefijosActivity prefijos = Robolectric.buildActivity(PrefijosActivity.class, toPrefijos.intent).setup().get();

        ListView list = (ListView) prefijos.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        // Searches the adapter for the "IT" item instead of assuming its position.
        int position = 0;
        while (!adapter.getItem(position).equals("IT")) position++;
        View row = adapter.getView(position, null, list);
        // The Italian row shows +39 and the it drawable.
        assertEquals("+39", text(row, R.id.prefijoPais));
        assertEquals(R.drawable.it, flag((ImageView) row.findViewById(R.id.banderaPais)));
        // Choosing a row finishes the picker with RESULT_OK and the country code in the "elegido"
        // extra.
        list.performItemClick(row, position, position);
        assertTrue(prefijos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prefijos).getResultCode());
        assertEquals("IT", shadowOf(prefijos).getResultIntent().getStringExtra("elegido"));

        // Replays the picker's result into the form under request 700, which updates the flag and
        // the prefix field.
        shadowOf(registro).receiveResult(toPrefijos.intent, Activity.RESULT_OK, shadowOf(prefijos).getResultIntent());
        assertEquals(R.drawable.it, flag(bandera));
        assertEquals("+39", registro.prefijo);
    }

    /** Empty fields get error icons and fields_missing, a bad e-mail email_wrong; neither reaches the server. */
    @Test
    public void checksTheFormBeforeSigningUp() {
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        View root = registro.getWindow().getDecorView();
        View alerta = root.findViewById(R.id.include_alerta);
        // Pressing the button on an empty form shows an error icon on each of the five fields.
        root.findViewById(R.id.botonRegistrar).performClick();
        for (int id : new int[] {R.id.imageNombreError, R.id.imageApellidosError, R.id.imageMovilError, R.id.imageEmailError, R.id.imagePasswordError}) {
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        }
        assertEquals(registro.getString(R.string.fields_missing), text(alerta, R.id.textoAlerta));
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        // The accept button hides the alert.
        assertFalse(alerta.isShown());

        // Everything is valid except the e-mail, which has no dot in its domain.
        fill(root, "Ana", "Ruiz", "600111222", "ana@example", "secreta");
        root.findViewById(R.id.botonRegistrar).performClick();
        // Four fields get ok icons, and only the e-mail gets an error icon.
        for (int id : new int[] {R.id.imageNombreOk, R.id.imageApellidosOk, R.id.imageMovilOk, R.id.imageEmailError, R.id.imagePasswordOk}) {
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, root.findViewById(R.id.imageEmailOk).getVisibility());
        assertEquals(registro.getString(R.string.email_wrong), text(alerta, R.id.textoAlerta));
        // The spinner stays hidden and the screen stays open, so no request was made.
        assertEquals(View.GONE, root.findViewById(R.id.spinner).getVisibility());
        assertFalse(registro.isFinishing());
    }

    /** The server's error code (an e-mail already signed up) shows as its string, and the screen stays. */
    @Test
    public void showsTheServersRefusalAsItsString() throws Exception {
        RegistroActivity registro = Robolectric.setupActivity(RegistroActivity.class);
        View root = registro.getWindow().getDecorView();
        // The e-mail is already signed up on the server, so it refuses the request.
        fill(root, "Otra", "Lucía", "600333444", "lucia@example.com", "otra");
        root.findViewById(R.id.botonRegistrar).performClick();
        View alerta = root.findViewById(R.id.include_alerta);
        waitFor(shown(alerta));
        // The server's code is shown as the email_exists string under the generic error title.
        assertEquals(registro.getString(R.string.error), text(alerta, R.id.tituloAlerta));
        assertEquals(registro.getString(R.string.email_exists), text(alerta, R.id.textoAlerta));
        // The button can be pressed again after the refusal.
        assertTrue(root.findViewById(R.id.botonRegistrar).isClickable());
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        assertFalse(registro.isFinishing());
        // Nothing is stored in the preferences when sign-up fails.
        assertEquals("", prefs().getString("user", ""));
    }

    /**
     * Types into the five sign-up fields in the form's order.
     */
    private static void fill(View root, String nombre, String apellidos, String movil, String email, String password) {
        type(root, R.id.editTextNombre, nombre);
        type(root, R.id.editTextApellidos, apellidos);
        type(root, R.id.editTextMovil, movil);
        type(root, R.id.editTextEmail, email);
        type(root, R.id.editTextPassword, password);
    }

    /**
     * Here the ImageView's drawable is a BitmapDrawable, so the resource id is read from its
     * bitmap; the cast fails for any other drawable type.
     */
    private static int flag(ImageView view) {
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }
}
