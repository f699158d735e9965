/*
 * Drives LoginActivity under Robolectric through its form, automatic login, server refusal and
 * network failure. The tests use the default SharedPreferences. A successful login stores the
 * e-mail under "user" and the password under "pass", and saved values there make the activity log
 * in as soon as it starts. Server answers arrive after the click returns, so checks that depend on
 * them first wait on a condition through waitFor. The server object and the type, text, shown and
 * profile helpers are inherited from TaxibleTestCase.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.Callable;


public class LoginActivityTest extends TaxibleTestCase {

    @Test
    public void showsTheLoginForm() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        assertTrue(root.findViewById(R.id.editTextEmail).isShown());
        assertTrue(root.findViewById(R.id.editTextPassword).isShown());
        assertTrue(root.findViewById(R.id.botonEntrar).isShown());
        assertEquals(View.GONE, root.findViewById(R.id.include_alerta).getVisibility());
    }

    @Test
    public void logsInSavesTheCredentialsAndOpensTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        type(root, R.id.editTextEmail, "lucia@example.com");
        type(root, R.id.editTextPassword, "taxible1");
        root.findViewById(R.id.botonEntrar).performClick();

        // The main screen is started for a result, so it is read from the for-result queue, not
        // the plain started-activity one.
        IntentForResult main = nextStartedForResult(login);
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals("lucia@example.com", prefs().getString("user", ""));
        assertEquals("taxible1", prefs().getString("pass", ""));
        assertEquals("lucia@example.com", profile().getString("email"));
    }

    @Test
    public void logsInAtStartWithTheSavedCredentials() throws Exception {
        prefs().edit().putString("user", "pablo@example.com").putString("pass", "taxible2").commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // With saved credentials, the start overlay is up at once, and the activity then opens the
        // main screen without the form being touched.
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageViewAutoLogin).getVisibility());

        IntentForResult main = nextStartedForResult(login);
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals("pablo@example.com", profile().getString("email"));
    }

    /** An unreachable server shows the network banner instead of an alert; a tap hides it. */
    @Test
    public void showsTheNetworkBannerWhenTheServerCannotBeReached() throws Exception {
        // An unreachable server sends the login down the "network_error" path.
        server.setReachable(false);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        type(root, R.id.editTextEmail, "lucia@example.com");
        type(root, R.id.editTextPassword, "taxible1");
        root.findViewById(R.id.botonEntrar).performClick();
        View banner = root.findViewById(R.id.include_alerta_network);
        waitFor(shown(banner));
        // A network failure uses only the banner; the login-failure alert must stay hidden.
        assertFalse(root.findViewById(R.id.include_alerta_inicio_sesion).isShown());
        banner.performClick();
        assertFalse(banner.isShown());
    }

    /** Empty fields get error icons and fields_missing, a bad e-mail email_wrong; neither reaches the server. */
    @Test
    public void checksTheFormBeforeLoggingIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        View alerta = root.findViewById(R.id.include_alerta);
        root.findViewById(R.id.botonEntrar).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageEmailError).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.imagePasswordError).getVisibility());
        assertTrue(alerta.isShown());
        assertEquals(login.getString(R.string.fields_missing), text(alerta, R.id.textoAlerta));
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        assertFalse(alerta.isShown());

        type(root, R.id.editTextEmail, "lucia@example");
        type(root, R.id.editTextPassword, "taxible1");
        root.findViewById(R.id.botonEntrar).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageEmailError).getVisibility());
        // Icons are per field: the valid password shows ok while the e-mail without a top-level
        // domain shows error.
        assertEquals(View.VISIBLE, root.findViewById(R.id.imagePasswordOk).getVisibility());
        assertEquals(login.getString(R.string.email_wrong), text(alerta, R.id.textoAlerta));
        // An address ending in a six-letter domain must pass, so a rule allowing only two- or
        // three-letter endings would fail here.
        assertTrue(LoginActivity.isEmailValid("lucia@example.travel"));
        // No spinner and no started activity show that invalid input never reached the server.
        assertEquals(View.GONE, root.findViewById(R.id.spinnerEntrar).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    /** Refused saved credentials lift the start overlay; "try again" closes the alert, "reset password" opens RecuperaActivity. */
    @Test
    public void showsTheServersRefusalWithItsTwoWaysOut() throws Exception {
        // A saved password the server refuses, so the refusal arrives from the automatic login at
        // start.
        prefs().edit().putString("user", "lucia@example.com").putString("pass", "old").commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        View alerta = root.findViewById(R.id.include_alerta_inicio_sesion);
        waitFor(shown(alerta));
        // The refusal lifts the start overlay so that the form and the alert can be used.
        assertEquals(View.GONE, root.findViewById(R.id.imageViewAutoLogin).getVisibility());
        assertEquals(login.getString(R.string.login_failed), text(alerta, R.id.tituloAlerta));
        assertEquals(login.getString(R.string.login_failed), text(alerta, R.id.textoAlerta));
        alerta.findViewById(R.id.botonVolverIntentar).performClick();
        assertFalse(alerta.isShown());

        type(root, R.id.editTextEmail, "lucia@example.com");
        type(root, R.id.editTextPassword, "wrong");
        root.findViewById(R.id.botonEntrar).performClick();
        waitFor(shown(alerta));
        // After a refusal the login button is clickable again, so the user can retry straight
        // away.
        assertTrue(root.findViewById(R.id.botonEntrar).isClickable());
        alerta.findViewById(R.id.botonRestablecer).performClick();
        assertEquals(RecuperaActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The reset button starts exactly one activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the saved password as it was, "old", rather than the "wrong" that
        // was typed.
        assertEquals("old", prefs().getString("pass", ""));
    }

    /**
     * The default preferences of the test application, the store the activity reads at start and
     * writes after a login.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static IntentForResult nextStartedForResult(final Activity activity) throws Exception {
        // Waits until a for-result start is queued, because the login answer and the activity it
        // opens come after the click returns. The peek leaves the start queued for the get below,
        // which removes it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
