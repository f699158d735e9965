/*
 * Starts the shared StandInServer, sets up LoginActivity under Robolectric, and prints the visible
 * text of its view tree depth-first.
 */
package com.brimetra.taxible;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's start here (not part of the test run): the stand-in server, then LoginActivity under
 * Robolectric, and the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxibleLauncher {

    /**
     * JUnit runs this as a test only so that the Robolectric runner can provide the Android
     * environment.
     */
    @Test
    public void start() {
        System.out.println("Stand-in server: " + StandInServer.shared().baseUrl());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        System.out.println("LoginActivity shows:");
        print(login.getWindow().getDecorView());
    }

    /**
     * Returning on a view that is not shown also skips its children.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint in brackets, and a field with no hint comes
            // out as "[null]".
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            // Newlines are replaced so that each view prints on one line.
            if (!text.equals("[null]")) System.out.println("  " + text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
