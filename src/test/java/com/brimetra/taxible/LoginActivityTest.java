package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
