/*
 * Follows a requested journey on the main screen while the test server moves it through its
 * statuses. Each test calls open to log in and place the passenger at the pick-up, then creates a
 * journey through the API client with request. It then calls refreshPendingJourneys so the screen
 * picks the journey up and shows the digital or traditional tracking panel. Server calls such as
 * assignDriver, pickUp, complete and cancel drive the panel from there, and the test waits for the
 * texts and alerts they produce. The activity is kept in a field so the @After method can call
 * sinCarreraActual on it after each test.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;

/** Job 13: following the current journey, its statuses and its cancellation. */
public class SeguimientoTest extends TaxibleTestCase {

    /**
     * Pick-up point used by open, request and the distance checks; LAT_1KM adds 0.009° of
     * latitude, about 0.009 × 111.2 ≈ 1.001 km, the figure the digital panel later shows.
     */
    private static final double LAT = 40.4168, LNG = -3.7038;
    /** About 1 km north of the pick-up. */
    private static final double LAT_1KM = LAT + 0.009;

    /**
     * Set by open and read by the helpers and the cleanup; it stays null only when a test fails
     * before logging in.
     */
    private MainActivity main;
    /**
     * The two tracking panels, looked up once in open; in these tests radio 1 journeys show in
     * digital and radio 2 journeys in tradicional.
     */
    private View digital, tradicional;

    /**
     * Skips the call when open never ran, because main is then null.
     */
    @After
    public void stopTracking() {
        if (main != null) main.sinCarreraActual();
    }

    /** Opens the main screen with the passenger at the pick-up. */
    private void open(String email, String password) throws Exception {
        main = startMain(email, password);
        digital = main.findViewById(R.id.includeSeguimientoDigital);
        tradicional = main.findViewById(R.id.includeSeguimientoTradicional);
        giveLocation(LAT, LNG);
    }

    /** Requests a taxi now from the radio at the pick-up, as the request panel does. */
    private String request(String radioId, String features) throws Exception {
        // Creates the journey through the API client instead of the request panel, passing the
        // pick-up coordinates as strings, the radio and a comma-separated feature list. The id is
        // read back as the server's latest journey, so no other journey may be added in between.
        Answer added = new Answer();
        TaxibleAPIClient.addJourney("ES", "now", features, "", String.valueOf(LAT), String.valueOf(LNG), "1", "Calle Mayor, 1",
                "28004", radioId, "test", false, added);
        added.succeeded();
        return server.latestJourneyId();
    }

    /**
     * Builds a waitFor condition that holds once the view's text equals the expected string.
     */
    private static Callable<Boolean> textIs(final View root, final int id, final String expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text(root, id).equals(expected);
            }
        };
    }

    private String string(int id) {
        return main.getString(id);
    }

    @Test
    public void followsADigitalJourneyFromRequestToRating() throws Exception {
        open("lucia@example.com", "taxible1");
        // Radio 1 with feature 1 gives a digital journey; refreshPendingJourneys makes the screen
        // fetch it now, and the panel first reports that it is searching.
        String id = request("1", "1");
        main.refreshPendingJourneys();
        waitFor(shown(digital));
        assertEquals(string(R.string.searching_taxi), text(digital, R.id.textViewBuscandoTaxi));

        // The driver is placed 1 km north before being assigned and set off, so the panel can show
        // the driver's distance and arrival time.
        server.moveDriver("14", LAT_1KM, LNG);
        server.assignDriver(id, "14");
        server.setOff(id);
        waitFor(textIs(digital, R.id.tiempo, "02:00"));
        assertEquals("MARTA SÁNCHEZ", text(digital, R.id.nombreTaxista));
        assertEquals(string(R.string.licence_and_plate1) + " 7092 " + string(R.string.licence_and_plate2) + " 3456 MNP",
                text(digital, R.id.licenciaMatricula));
        // %6.2f rounds 1.001 to two decimals and pads the result to six characters, using the
        // default locale's decimal mark.
        assertEquals(String.format("%6.2f", 1.001f) + " km", text(digital, R.id.distancia));
        assertFalse(digital.findViewById(R.id.spinnerDigital).isShown());

        server.pickUp(id);
        // After pick-up the cancel button must be hidden, and the time field must read a running
        // value from 00:01 to 00:09.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !digital.findViewById(R.id.botonCancelar).isShown() && text(digital, R.id.tiempo).matches("00:0[1-9]");
            }
        });

        // Completing the journey hides the panel and asks for a rating; one star is given and
        // accepted, and the thanks alert follows.
        server.complete(id);
        final View valorar = main.findViewById(R.id.includeAlertaValorar);
        waitFor(shown(valorar));
        assertFalse(digital.isShown());
        ((RatingBar) valorar.findViewById(R.id.ratingBarStars)).setRating(1);
        valorar.findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(shown(main.findViewById(R.id.includeAlertaGracias)));
        // With three earlier votes of 5, the new vote of 1 gives (5 + 5 + 5 + 1) / 4 = 4 as the
        // listed rank.
        assertEquals("completed", server.journeyStatus(id));
        assertEquals(4, rankOfDriver("14"));
    }

    /** The driver's rank as the server now lists it (driver 14 had three votes of 5). */
    private int rankOfDriver(String driverId) throws Exception {
        // Lists the drivers around the pick-up in postal code 28004 and returns the rank of the
        // one with the given id, failing the test if no entry matches.
        Answer listed = new Answer();
        TaxibleAPIClient.listByCoordinates("ES", "28004", String.valueOf(LAT), String.valueOf(LNG), listed);
        JSONArray drivers = listed.succeeded().array;
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("driver_id").equals(driverId)) return drivers.getJSONObject(i).getInt("rank");
        }
        throw new AssertionError("driver " + driverId + " not listed");
    }

    @Test
    public void followsATraditionalJourneyAndCancelsItByPhone() throws Exception {
        open("pablo@example.com", "taxible2");
        // Radio 2 with no features gives a traditional journey, which shows a spinner until a taxi
        // is assigned.
        String id = request("2", "");
        main.refreshPendingJourneys();
        waitFor(shown(tradicional));
        assertTrue(tradicional.findViewById(R.id.spinnerTradicional).isShown());
        assertEquals(string(R.string.searching_taxi), text(tradicional, R.id.textViewBuscandoTaxi));

        // Assigning driver 21 replaces the spinner with the assigned-taxi view and changes the
        // heading text.
        server.assignDriver(id, "21");
        waitFor(shown(tradicional.findViewById(R.id.taxiAsignadoTradicional)));
        assertFalse(tradicional.findViewById(R.id.spinnerTradicional).isShown());
        assertEquals("¡Taxi asignado!", text(tradicional, R.id.textViewBuscandoTaxi));

        // Cancelling by phone asks for confirmation first; accepting starts a call intent, shows
        // the cancelled alert and hides the panel.
        tradicional.findViewById(R.id.botonLLamarParaCancelar).performClick();
        View confirmacion = main.findViewById(R.id.includeAlertaConfirmacion);
        assertEquals(string(R.string.cancel_journey), text(confirmacion, R.id.tituloAlerta));
        confirmacion.findViewById(R.id.botonAceptarConfirmacion).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34910000002", call.getDataString());
        View alerta = main.findViewById(R.id.includeAlerta);
        waitFor(shown(alerta));
        assertEquals(string(R.string.journey_canceled), text(alerta, R.id.textoAlerta));
        assertFalse(tradicional.isShown());
        // The server then holds the journey as a cancellation request, not as canceled.
        assertEquals("cancelation_request", server.journeyStatus(id));
    }

    /** The statuses that move the panels: the passenger's cancel (declined, then confirmed), the radio's cancel, a traditional journey completed without rating. */
    @Test
    public void journeyStatusesMoveTheTrackingPanels() throws Exception {
        open("lucia@example.com", "taxible1");
        String id = request("1", "");
        main.refreshPendingJourneys();
        waitFor(shown(digital));
        View confirmacion = main.findViewById(R.id.includeAlertaConfirmacion);
        View alerta = main.findViewById(R.id.includeAlerta);
        // Declining the confirmation keeps the panel; only the second, accepted cancel removes it
        // and marks the journey canceled on the server.
        digital.findViewById(R.id.botonCancelar).performClick();
        confirmacion.findViewById(R.id.botonCancelarConfirmacion).performClick();
        assertTrue(digital.isShown());
        digital.findViewById(R.id.botonCancelar).performClick();
        confirmacion.findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(shown(alerta));
        assertEquals(string(R.string.journey_canceled), text(alerta, R.id.textoAlerta));
        assertFalse(digital.isShown());
        assertEquals("canceled", server.journeyStatus(id));
        // The alert is dismissed so that the next journey's alert can be seen appearing again.
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        // A second journey, already assigned to driver 12, shows the driver's name and hides the
        // passenger marker; a cancel from the server's side closes the panel and brings the marker
        // back.
        id = request("1", "");
        server.assignDriver(id, "12");
        main.refreshPendingJourneys();
        waitFor(textIs(digital, R.id.nombreTaxista, "CARMEN RUIZ"));
        assertFalse(main.findViewById(R.id.markerPasajero).isShown());
        server.cancel(id);
        waitFor(shown(alerta));
        assertFalse(digital.isShown());
        assertTrue(main.findViewById(R.id.markerPasajero).isShown());
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        // A third, traditional journey is picked up and completed by the server; the panel goes
        // away, and no rating alert is shown for it.
        id = request("2", "");
        server.assignDriver(id, "21");
        main.refreshPendingJourneys();
        waitFor(shown(tradicional));
        server.pickUp(id);
        server.complete(id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !tradicional.isShown();
            }
        });
        assertFalse(main.findViewById(R.id.includeAlertaValorar).isShown());
    }

    /** "Keep waiting?" once the pending minute is up: the question replaces the panel; cancelling there cancels on the server. */
    @Test
    public void asksToKeepWaitingWhenNoTaxiComes() throws Exception {
        open("lucia@example.com", "taxible1");
        // This journey asks for features 1 and 3, and the alert that replaces the panel then
        // offers the no-features option.
        String id = request("1", "1,3");
        main.refreshPendingJourneys();
        waitFor(shown(digital));
        // Fires the pending timer's task at once instead of letting its minute run out.
        runPendingTimer();
        View esperar = main.findViewById(R.id.includeAlertaEsperar);
        waitFor(shown(esperar));
        assertFalse(digital.isShown());
        assertTrue(esperar.findViewById(R.id.botonSinCaracteristicas).isShown());
        // Cancelling from the keep-waiting alert cancels the journey on the server and shows the
        // cancelled alert.
        esperar.findViewById(R.id.botonCancelar).performClick();
        View alerta = main.findViewById(R.id.includeAlerta);
        waitFor(shown(alerta));
        assertEquals(string(R.string.journey_canceled), text(alerta, R.id.textoAlerta));
        assertFalse(esperar.isShown());
        assertEquals("canceled", server.journeyStatus(id));
    }

    /**
     * Runs now the task that the pending journey's java.util.Timer would run after its minute. The timer's queue is
     * private to java.base, so it is read through sun.misc.Unsafe instead of waiting 60 s.
     */
    private void runPendingTimer() throws Exception {
        // The activity's timer is read by reflection from its private _timerPending field.
        Field timerField = MainActivity.class.getDeclaredField("_timerPending");
        timerField.setAccessible(true);
        Timer timer = (Timer) timerField.get(main);
        // theUnsafe is a static field, so it is read with a null receiver.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // The Timer's task queue, and that queue's task array, are read by field offset;
        // java.util's TaskQueue keeps a heap from index 1, so entry 1 is the task due soonest.
        Object queue = unsafe.getObject(timer, unsafe.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        TimerTask[] tasks = (TimerTask[]) unsafe.getObject(queue, unsafe.objectFieldOffset(queue.getClass().getDeclaredField("queue")));
        tasks[1].run();
    }

    /** Issue 7 item 2: fixes 1 km and 2 km from the pick-up along a line add up to 2 km travelled (the old code gave 3). */
    @Test
    public void distanceTravelledAddsFixToFix() throws Exception {
        open("pablo@example.com", "taxible2");
        // Driver 13 is assigned and picks up before the screen refreshes, so the panel opens
        // already picked up, with zero distance travelled.
        String id = request("1", "");
        server.assignDriver(id, "13");
        server.pickUp(id);
        main.refreshPendingJourneys();
        waitFor(textIs(digital, R.id.distancia, "0,00 " + string(R.string.km_traveled)));
        // Two fixes 0.009° apart, each about 1.001 km from the last, should add up to 2.00 km once
        // rounded.
        giveLocation(LAT_1KM, LNG);
        giveLocation(LAT_1KM + 0.009, LNG);
        assertEquals(String.format("%6.2f %s", 2f, string(R.string.km_traveled)), text(digital, R.id.distancia));
    }
}
