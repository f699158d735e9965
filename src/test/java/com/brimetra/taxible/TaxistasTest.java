/*
 * Opens the main screen with a logged-in passenger, puts the pin at a fixed coordinate and opens
 * the list of nearby drivers. It then chooses a driver by id and checks which panels show. Each
 * journey request is checked twice: on screen, and through the API client and the server's own
 * record. The two tests differ in the passenger, and with it in whether a confirmation alert and a
 * code panel come before the indications panel.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;

/** Job 14: the drivers near the pin, the chosen one's panel and a journey with that driver; issue 7's slip 3. */
@Config(shadows = MapaTest.Callejero.class)
public class TaxistasTest extends TaxibleTestCase {

    /**
     * Set by nearbyDrivers and read in stopTracking. It stays null when a test fails before the
     * screen opens.
     */
    private MainActivity main;

    @After
    public void stopTracking() {
        // Skipped when no main screen was opened.
        if (main != null) main.sinCarreraActual();
    }

    /** Opens the main screen (once the profile, which tells the enterprise, has loaded) with the pin at Puerta del Sol and taps "see drivers". */
    private ListView nearbyDrivers(String email, String password) throws Exception {
        main = startMain(email, password);
        final View perfil = main.findViewById(R.id.includeEditarPerfil);
        // The profile's name field fills in only after the server's answer is handled, so the
        // looper runs until it has text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(perfil, R.id.editTextNombre).length() > 0;
            }
        });
        // These coordinates put the pin at the address that settle then waits for in the marker
        // panel.
        giveLocation(40.4168, -3.7038);
        MapaTest.settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        main.findViewById(R.id.botonVerTaxistas).performClick();
        View cercanos = main.findViewById(R.id.includeTaxistasCercanos);
        // The drivers panel shows only after the app handles the click, so the looper runs until
        // it is visible.
        waitFor(shown(cercanos));
        return (ListView) cercanos.findViewById(R.id.listViewTaxistasCercanos);
    }

    /** Taps the choose button of the driver's row. */
    private static void choose(ListView list, String driverId) throws Exception {
        // Searches the adapter's items in order and stops at the first item whose driver_id
        // matches. If no item matches, an AssertionError is thrown.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((JSONObject) adapter.getItem(i)).getString("driver_id").equals(driverId)) {
                // A row built with a null convertView carries the adapter's own button listener,
                // so clicking it acts as a tap on the listed row.
                adapter.getView(i, null, list).findViewById(R.id.botonElegirTaxista).performClick();
                return;
            }
        }
        throw new AssertionError("driver " + driverId + " not listed");
    }

    /** Sends the chosen driver's request and returns the journey the server then holds for the passenger. */
    private JSONObject requestChosenDriver() throws Exception {
        View indicaciones = main.findViewById(R.id.includeIndicaciones);
        type(indicaciones, R.id.editTextIndicaciones, "Portal 2");
        // Sends the request with the indications typed above. The screen then switches from the
        // indications panel to the tracking panel.
        indicaciones.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        final View digital = main.findViewById(R.id.includeSeguimientoDigital);
        waitFor(shown(digital));
        assertFalse(indicaciones.isShown());
        assertEquals(main.getString(R.string.connecting_with_driver), text(digital, R.id.textViewBuscandoTaxi));
        Answer pending = new Answer();
        TaxibleAPIClient.pendingJourneys(pending);
        // Takes the first pending journey only. The server is reset before each test, so the
        // request just sent should be the one listed there.
        JSONObject journey = pending.data().getJSONArray("journeys").getJSONObject(0);
        // Reads the status from the server's own record rather than from the client's answer.
        assertEquals("pending", server.journeyStatus(journey.getString("id")));
        assertEquals("Portal 2", journey.getString("indications"));
        return journey;
    }

    /** Job 14: the list, a corporate driver chosen by a passenger with no enterprise (no code asked), his panel, the request. */
    @Test
    public void choosesANearbyDriverAndRequestsHim() throws Exception {
        ListView list = nearbyDrivers("pablo@example.com", "taxible2");
        // The title is the driver count followed by the localized text. With the server's data it
        // shows four drivers near this pin.
        assertEquals("4 " + main.getString(R.string.drivers_near), text(main.findViewById(R.id.includeTaxistasCercanos), R.id.textoTituloTaxistasCercanos));
        assertEquals("Javier Moreno", text(list.getAdapter().getView(0, null, list), R.id.nombreTaxista));

        // For this passenger, choosing driver 11 goes straight to the indications panel, with no
        // confirmation alert.
        choose(list, "11");
        View indicaciones = main.findViewById(R.id.includeIndicaciones);
        assertTrue(indicaciones.isShown());
        assertFalse(main.findViewById(R.id.includeAlertaConfirmacion).isShown());
        assertFalse(main.findViewById(R.id.includeTaxistasCercanos).isShown());
        assertEquals("Javier Moreno", text(indicaciones, R.id.nombreTaxista));
        assertEquals("Toyota Prius", text(indicaciones, R.id.cocheTaxista));

        JSONObject journey = requestChosenDriver();
        assertEquals("11", journey.getJSONObject("driver").getString("driver_id"));
        // With no corporate code given, the journey is stored as not corporate.
        assertFalse(journey.getBoolean("corporate"));
    }

    /** Issue 7 item 3: a corporate driver (features as strings) offers an enterprise passenger the corporate code. */
    @Test
    public void corporateDriverOffersTheCorporateCode() throws Exception {
        // Unlike the first test, this passenger's choice of the same driver opens the confirmation
        // alert first.
        ListView list = nearbyDrivers("lucia@example.com", "taxible1");
        choose(list, "11");
        View confirmacion = main.findViewById(R.id.includeAlertaConfirmacion);
        assertTrue(confirmacion.isShown());
        assertEquals(main.getString(R.string.alert_corporate_title), text(confirmacion, R.id.tituloAlerta));
        assertFalse(main.findViewById(R.id.includeIndicaciones).isShown());
        confirmacion.findViewById(R.id.botonAceptarConfirmacion).performClick();
        View codigo = main.findViewById(R.id.includeAlertaCodigo);
        assertTrue(codigo.isShown());
        type(codigo, R.id.editTextCode, "CORP-2024");
        // The code panel's accept button uses the same id as the confirmation alert's button,
        // looked up inside the code panel.
        codigo.findViewById(R.id.botonAceptarConfirmacion).performClick();
        // The indications panel appears only after the code is handled, so the looper runs until
        // it shows.
        waitFor(shown(main.findViewById(R.id.includeIndicaciones)));
        assertFalse(codigo.isShown());

        JSONObject journey = requestChosenDriver();
        assertEquals("11", journey.getJSONObject("driver").getString("driver_id"));
        // The code entered above makes the server store the journey as corporate.
        assertTrue(journey.getBoolean("corporate"));
    }
}
