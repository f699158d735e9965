/*
 * Checks the new-request panel, the corporate-code flow and the reservation flow of the main
 * screen against the test server, with the geocoder replaced by FixedGeocoder. pinAt sets the
 * address the geocoder will return, moves the map camera, and waits until the screen shows that
 * address's locality line, so later steps see the pin's address. openPanel and askForCode press
 * the request button and return the view that appears. pick and when fill the panel's features and
 * date, and pendingJourney reads back what reached the server. The @After method leaves the
 * current-journey state and stops the reservation listeners.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Jobs 11 and 12: requesting a taxi now and reserving one, with their rules. */
@Config(shadows = SolicitudTest.FixedGeocoder.class)
public class SolicitudTest extends TaxibleTestCase {

    /** The app makes a new Geocoder for every lookup, so its answer is kept for all of them. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so every Geocoder the app creates returns the same list; pinAt replaces it, and
         * volatile lets a geocoding thread see the list last stored.
         */
        static volatile List<Address> answer = new ArrayList<Address>();

        /**
         * Geocoder.isPresent() answers true under this shadow.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Returns at most max addresses from the shared answer: an empty list while none is set,
         * or the single pinAt address when max is 1 or more.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return answer.subList(0, Math.min(max, answer.size()));
        }
    }

    private MainActivity main;
    private View screen;
    /**
     * Grows by 0.0005° on each pinAt call, so each call aims the camera at a new latitude:
     * 40.4173, then 40.4178, and so on.
     */
    private double pan = 0;

    @After
    public void stopListening() {
        // Both steps run after every test; the first runs only when open has set main.
        if (main != null) main.sinCarreraActual();
        TaxibleAPIClient.stopListeningAllReservations();
    }

    /** Job 11: the panel's radio, features, passengers and indications reach the server as a pending journey. */
    @Test
    public void requestsATaxiNow() throws Exception {
        open("pablo@example.com", "taxible2");
        pinAt("28005", "Madrid");
        View panel = openPanel();
        assertFalse(screen.findViewById(R.id.includeAlertaCorporate).isShown());
        // The panel shows the geocoded street and the radios that serve 28005.
        assertEquals("Calle Mayor, 10", text(panel, R.id.textoDireccionNuevaSolicitud));
        assertEquals("Radio Taxi Madrid Digital", text(panel, R.id.nombreRadio));
        assertEquals("Tele Taxi Castellana", text(panel, R.id.nombreRadio2));
        panel.findViewById(R.id.botonOpciones).performClick();
        // Four features are offered; positions 1 and 2 are picked, and the server later lists them
        // as ids 2 and 3.
        ListView features = panel.findViewById(R.id.featuresListView);
        assertEquals(4, features.getCount());
        pick(features, 1);
        pick(features, 2);
        // Five presses up and one press down must leave the count at 3.
        for (int i = 0; i < 5; i++) panel.findViewById(R.id.botonPasajeroMas).performClick();
        panel.findViewById(R.id.botonPasajeroMenos).performClick();
        assertEquals("3", text(panel, R.id.textViewNumPasajeros));
        type(panel, R.id.editTextIndicaciones, "Portal 2");
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        tap(panel.findViewById(R.id.botonRealizarNuevaSolicitud)); // while the request is in flight: sends nothing

        View tracking = screen.findViewById(R.id.includeSeguimientoDigital);
        waitFor(shown(tracking));
        assertFalse(panel.isShown());
        assertTrue(tracking.findViewById(R.id.textViewBuscandoTaxi).isShown());
        // The journey on the server must be the one just created, still pending, and carrying
        // every choice made on the panel.
        JSONObject journey = pendingJourney();
        assertEquals(server.latestJourneyId(), journey.getString("id"));
        assertEquals("pending", server.journeyStatus(journey.getString("id")));
        assertEquals("1", journey.getJSONObject("radio").getString("id"));
        assertEquals(3, journey.getInt("num_passengers"));
        assertEquals("Portal 2", journey.getString("indications"));
        assertFalse(journey.getBoolean("corporate"));
        JSONArray chosen = journey.getJSONArray("features");
        assertEquals(2, chosen.length());
        assertEquals("2", chosen.getJSONObject(0).getString("id"));
        assertEquals("3", chosen.getJSONObject(1).getString("id"));
        JSONObject origin = journey.getJSONObject("origin");
        assertEquals("Calle Mayor, 10", origin.getString("address"));
        assertEquals("28005", origin.getString("postal_code"));
        assertEquals("ES", origin.getString("country_code"));
        // After one pinAt the pin sits 0.0005° north of 40.4168, inside the 0.001 tolerance.
        assertEquals(40.4168, origin.getDouble("lat_origin"), 0.001);
    }

    /** Job 12: a reservation with the panel's date and time is held as reserved, counted, and its acceptance heard. */
    @Test
    public void reservesForLater() throws Exception {
        open("pablo@example.com", "taxible2");
        pinAt("28013", "Madrid");
        View panel = openPanel();
        // In 28013 the second radio row is hidden.
        assertFalse(panel.findViewById(R.id.radio2).isShown());
        panel.findViewById(R.id.botonMasTarde).performClick();
        assertTrue(panel.findViewById(R.id.pickers).isShown());
        // Tomorrow at 10:30 is set on the pickers; the server must store it as that day's date
        // followed by 10:30:00.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 30);
        when(panel, day);
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();

        // A successful reservation shows its alert and raises the pending counter to 1, while the
        // accepted counter stays at 0.
        waitFor(alertSays(R.string.reservation_request_ok));
        waitFor(textIs(R.id.textoPendientes, "1"));
        JSONObject journey = pendingJourney();
        String id = journey.getString("id");
        assertEquals("reserved", server.journeyStatus(id));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:30:00", journey.getString("date_depart"));
        assertEquals("0", text(screen, R.id.textoAceptadas));

        // When the server accepts the reservation with driver 11, the screen hears it, shows the
        // accepted alert and moves the count from pending to accepted.
        server.acceptReservation(id, "11");
        waitFor(alertSays(R.string.reservation_accepted));
        waitFor(textIs(R.id.textoAceptadas, "1"));
        assertEquals("0", text(screen, R.id.textoPendientes));
    }

    /** A pin without an address, and one whose postal code no radio serves, named with and without its locality. */
    @Test
    public void tellsWhereNoRadioServes() throws Exception {
        open("pablo@example.com", "taxible2");
        // Asking before any pinAt must show the address alert.
        screen.findViewById(R.id.botonSolicitar).performClick();
        waitFor(alertSays(R.string.unable_to_find_address));

        // With locality Madrid the message ends in "28050 - Madrid", and without one it ends in
        // "28050" alone; in neither case does the panel open.
        pinAt("28050", "Madrid");
        screen.findViewById(R.id.botonSolicitar).performClick();
        String notIn = main.getString(R.string.not_available_in);
        waitFor(alertSays(notIn + " 28050 - Madrid"));
        assertEquals(main.getString(R.string.info), text(screen.findViewById(R.id.includeAlerta), R.id.tituloAlerta));

        pinAt("28050", null);
        screen.findViewById(R.id.botonSolicitar).performClick();
        waitFor(alertSays(notIn + " 28050"));
        assertFalse(screen.findViewById(R.id.includeNuevaSolicitud).isShown());
    }

    /** An enterprise passenger is offered the corporate service: code by e-mail, a wrong code refused, the right one sent. */
    @Test
    public void asksEnterprisePassengersForTheirCode() throws Exception {
        open("lucia@example.com", "taxible1");
        // Waits for the profile to fill the name field before any request is made.
        waitFor(textIs(R.id.editTextNombre, "Lucía"));
        pinAt("28013", "Madrid");

        // Asking for the code by e-mail closes the code alert and puts one message in the server
        // outbox, addressed to the passenger and carrying the code as its last field.
        View code = askForCode();
        code.findViewById(R.id.recordarPin).performClick();
        waitFor(alertSays("Te hemos enviado el c\u00f3digo a tu email"));
        assertFalse(code.isShown());
        assertEquals(1, server.outbox().size());
        assertTrue(server.outbox().get(0).startsWith("lucia@example.com|"));
        assertTrue(server.outbox().get(0).endsWith("|CORP-2024"));

        // A wrong code shows the invalid-code alert and leaves the request panel closed.
        code = askForCode();
        type(code, R.id.editTextCode, "CORP-1999");
        code.findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(alertSays(R.string.invalid_code));
        View panel = screen.findViewById(R.id.includeNuevaSolicitud);
        assertFalse(panel.isShown());

        // The right code opens the panel, and the journey sent from it is flagged corporate on the
        // server.
        code = askForCode();
        type(code, R.id.editTextCode, "CORP-2024");
        code.findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(shown(panel));
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        waitFor(shown(screen.findViewById(R.id.includeSeguimientoDigital)));
        assertTrue(pendingJourney().getBoolean("corporate"));
    }

    /** A reservation in the past, or less than 30 minutes ahead, is refused with its own alert; 35 minutes ahead is sent. */
    @Test
    public void checksTheReservationDate() throws Exception {
        open("pablo@example.com", "taxible2");
        pinAt("28013", "Madrid");
        View panel = openPanel();
        panel.findViewById(R.id.botonMasTarde).performClick();
        // The latest id is kept so the test can show that the refused attempts send nothing.
        String before = server.latestJourneyId();

        // Yesterday is refused as a past date, 10 minutes ahead is refused as too early while the
        // panel stays open, and 35 minutes ahead is accepted and stored as reserved.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        when(panel, past);
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        waitFor(alertSays(R.string.previous_date));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        when(panel, soon);
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        waitFor(alertSays(R.string.reservation_too_early));
        assertEquals(before, server.latestJourneyId());
        assertTrue(panel.isShown());

        Calendar enough = Calendar.getInstance();
        enough.add(Calendar.MINUTE, 35);
        when(panel, enough);
        panel.findViewById(R.id.botonRealizarNuevaSolicitud).performClick();
        waitFor(alertSays(R.string.reservation_request_ok));
        assertEquals("reserved", server.journeyStatus(server.latestJourneyId()));
    }

    /** Opens the main screen for the passenger, with a location fix in central Madrid. */
    private void open(String email, String password) throws Exception {
        main = startMain(email, password);
        screen = main.getWindow().getDecorView();
        // This first fix puts the map on central Madrid, the point that pinAt offsets from.
        giveLocation(40.4168, -3.7038);
    }

    /** The passenger moves the pin, which geocodes to Calle Mayor 10 in that postal code and locality. */
    private void pinAt(String postalCode, String locality) throws Exception {
        // Builds the single address the shadow geocoder will return, with Calle Mayor as the
        // street and 10 as the number.
        Address address = new Address(new Locale("es", "ES"));
        address.setCountryCode("ES");
        address.setPostalCode(postalCode);
        address.setLocality(locality);
        address.setThoroughfare("Calle Mayor");
        address.setSubThoroughfare("10");
        FixedGeocoder.answer = Collections.singletonList(address);
        pan += 0.0005;
        // The camera moves to the new offset point at zoom 16, so the pin moves and is looked up
        // again.
        GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(40.4168 + pan, -3.7038)).zoom(16).build()));
        // The expected locality line joins the postal code and the locality, trimmed when the
        // locality is null: ("28050", null) gives "28050".
        String expected = (postalCode + " " + (locality == null ? "" : locality)).trim();
        // Gives up after 10 s (10_000_000_000 ns); each pass advances the main looper's clock by
        // 100 ms to run posted work, then sleeps 10 ms so other threads can deliver the geocoded
        // result.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!text(screen, R.id.textoLocalidadActual).equals(expected)) {
            if (System.nanoTime() > deadline) throw new AssertionError("pin not geocoded");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Presses the request button and returns the new-request panel once it is shown.
     */
    private View openPanel() throws Exception {
        screen.findViewById(R.id.botonSolicitar).performClick();
        View panel = screen.findViewById(R.id.includeNuevaSolicitud);
        waitFor(shown(panel));
        return panel;
    }

    /**
     * Presses the request button, waits for the corporate offer, accepts it with
     * botonSeguirBuscando, and returns the code alert, which must already be shown.
     */
    private View askForCode() throws Exception {
        screen.findViewById(R.id.botonSolicitar).performClick();
        View corporate = screen.findViewById(R.id.includeAlertaCorporate);
        waitFor(shown(corporate));
        corporate.findViewById(R.id.botonSeguirBuscando).performClick();
        View code = screen.findViewById(R.id.includeAlertaCodigo);
        assertTrue(code.isShown());
        return code;
    }

    /**
     * Clicks the row at the given position, passing that row's view and the adapter's id for it,
     * as a user's tap would.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * DatePicker months and Calendar.MONTH both count from 0, so the month passes straight
     * through; the time picker takes 24-hour hours, and seconds are dropped.
     */
    private static void when(View panel, Calendar c) {
        ((DatePicker) panel.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = panel.findViewById(R.id.timePicker);
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
    }

    /** The passenger's first pending journey, as the server lists it. */
    private JSONObject pendingJourney() throws Exception {
        // Asks the server for the passenger's pending journeys and returns element 0 of
        // "journeys".
        Answer answer = new Answer();
        TaxibleAPIClient.pendingJourneys(answer);
        return answer.data().getJSONArray("journeys").getJSONObject(0);
    }

    /**
     * Resolves the string resource, then waits for an alert with that text.
     */
    private Callable<Boolean> alertSays(int string) {
        return alertSays(main.getString(string));
    }

    /**
     * Holds only while the alert view is shown and its message matches exactly.
     */
    private Callable<Boolean> alertSays(final String expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View alert = screen.findViewById(R.id.includeAlerta);
                return alert.isShown() && text(alert, R.id.textoAlerta).equals(expected);
            }
        };
    }

    /**
     * Looks the id up across the whole decor view rather than inside one panel.
     */
    private Callable<Boolean> textIs(final int id, final String expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text(screen, id).equals(expected);
            }
        };
    }
}
