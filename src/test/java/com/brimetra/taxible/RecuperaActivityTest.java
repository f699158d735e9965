/*
 * Robolectric tests of the password-recovery screen. One test reaches it from LoginActivity's
 * forgot button, sends a known e-mail, and checks the server outbox and that the screen finishes
 * once the alert is accepted. The other checks every refusal: an empty or malformed e-mail is
 * stopped by local checks before any request, and an unknown e-mail comes back from the server as
 * its own alert string.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class RecuperaActivityTest extends TaxibleTestCase {

    @Test
    public void asksTheServerToMailAReset() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.botonOlvidaste).performClick();
        // The forgot button starts RecuperaActivity, and the test then builds that activity from
        // the same intent.
        Intent toRecupera = shadowOf(login).getNextStartedActivity();
        assertEquals(RecuperaActivity.class.getName(), toRecupera.getComponent().getClassName());
        RecuperaActivity recupera = Robolectric.buildActivity(RecuperaActivity.class, toRecupera).setup().get();
        View root = recupera.getWindow().getDecorView();
        type(root, R.id.editTextEmail, "lucia@example.com");
        root.findViewById(R.id.botonRecuperar).performClick();

        View alerta = root.findViewById(R.id.include_alerta);
        waitFor(shown(alerta));
        assertEquals(recupera.getString(R.string.recupera_enviado), text(alerta, R.id.textoAlerta));
        List<String> outbox = server.outbox();
        assertEquals(1, outbox.size());
        // Outbox entries begin with the recipient followed by '|'.
        assertTrue(outbox.get(0).startsWith("lucia@example.com|"));
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        // Accepting the success alert closes the screen.
        assertTrue(recupera.isFinishing());
    }

    /** An empty or bad e-mail is stopped on the screen; an unknown one shows the server's code as its string. */
    @Test
    public void refusesEmptyBadAndUnknownEmails() throws Exception {
        RecuperaActivity recupera = Robolectric.setupActivity(RecuperaActivity.class);
        View root = recupera.getWindow().getDecorView();
        View alerta = root.findViewById(R.id.include_alerta);
        // No wait is needed, because an empty e-mail is rejected on the screen and its alert shows
        // at once.
        root.findViewById(R.id.botonRecuperar).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageEmailError).getVisibility());
        assertEquals(recupera.getString(R.string.fields_missing), text(alerta, R.id.textoAlerta));
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        type(root, R.id.editTextEmail, "lucia.example.com");
        root.findViewById(R.id.botonRecuperar).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageEmailError).getVisibility());
        assertEquals(recupera.getString(R.string.email_wrong), text(alerta, R.id.textoAlerta));
        // The spinner stays hidden, so no request was started.
        assertEquals(View.GONE, root.findViewById(R.id.spinner).getVisibility());
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        type(root, R.id.editTextEmail, "nadie@example.com");
        root.findViewById(R.id.botonRecuperar).performClick();
        waitFor(shown(alerta));
        assertEquals(recupera.getString(R.string.email_not_found), text(alerta, R.id.textoAlerta));
        // After the server's refusal, the button can be pressed again.
        assertTrue(root.findViewById(R.id.botonRecuperar).isClickable());
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();
        assertFalse(recupera.isFinishing());
        // None of the three attempts put mail in the outbox.
        assertTrue(server.outbox().isEmpty());
    }
}
