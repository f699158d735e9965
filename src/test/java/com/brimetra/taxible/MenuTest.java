/*
 * Robolectric tests of the screens opened from MainActivity's side menu, run against the test
 * server held in `server`: profile editing, form checks and logout, the trip history,
 * reservations, help, the news count and push-token registration. Most tests start MainActivity
 * with a user's credentials, open a screen through the menu, wait for data loaded from the server
 * to reach the views, and then check both the views and the server's stored state. Some tests
 * first seed the server through TaxibleAPIClient (login, reservations, a ticket) so the screen has
 * known data to show. After each test, the client stops listening to reservations.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;

public class MenuTest extends TaxibleTestCase {

    /**
     * Logs in through the API client alone, with no screen and a fixed device id, so later API
     * calls in the same test run as that user; succeeded() is checked on the answer before
     * returning.
     */
    static void login(String email, String password) throws Exception {
        Answer answer = new Answer();
        TaxibleAPIClient.login(email, password, "test-device", answer);
        answer.succeeded();
    }

    /**
     * Builds a condition for waitFor that compares a view's whole text with equals, so partial
     * text does not satisfy it.
     */
    static Callable<Boolean> holds(final View root, final int id, final String value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text(root, id).equals(value);
            }
        };
    }

    @After
    public void stopListening() {
        TaxibleAPIClient.stopListeningAllReservations();
    }

    /** Opens one of the menu's screens: the menu button, then the screen's button. */
    private static View open(MainActivity main, int button, int screen) {
        // Two clicks, the menu button and then the entry, followed by idle() so the posted work
        // runs before the screen is checked.
        main.findViewById(R.id.botonMenuDriver).performClick();
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = main.findViewById(screen);
        // Fails right away if the chosen screen is not displayed, instead of later on a missing
        // view.
        assertTrue(view.isShown());
        return view;
    }

    /** Job 15: the profile loads, the flag picks the prefix (request 700) and saving stores the new values. */
    @Test
    public void editsTheProfile() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        View perfil = open(main, R.id.botonMenu1, R.id.includeEditarPerfil);
        // The profile arrives from the server after the screen opens; the filled e-mail field
        // shows that it has loaded.
        waitFor(holds(perfil, R.id.editTextEmail, "lucia@example.com"));
        assertEquals("Lucía", text(perfil, R.id.editTextNombre));
        assertEquals("600123456", text(perfil, R.id.editTextMovil));

        perfil.findViewById(R.id.bandera).performClick();
        // The flag click starts the prefix picker for a result, which is collected here to be
        // replayed by hand.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(700, request.requestCode);
        // Builds the picker from the same intent the profile screen sent, so it runs as it would
        // when launched for real.
        PrefijosActivity prefijos = Robolectric.buildActivity(PrefijosActivity.class, request.intent).setup().get();
        ((ListView) prefijos.findViewById(R.id.listView)).performItemClick(null, prefijos._paises.indexOf("PT"), 0);
        // Feeds the picker's result code and intent back to MainActivity under the original
        // request, which is how the flag gets updated.
        shadowOf(main).receiveResult(request.intent, shadowOf(prefijos).getResultCode(), shadowOf(prefijos).getResultIntent());
        ImageView bandera = (ImageView) perfil.findViewById(R.id.bandera);
        assertEquals(R.drawable.pt, shadowOf(bandera.getDrawable()).getCreatedFromResId());

        type(perfil, R.id.editTextNombre, "Lucía María");
        type(perfil, R.id.editTextMovil, "912345678");
        perfil.findViewById(R.id.botonPerfilGuardar).performClick();
        View alerta = main.findViewById(R.id.includeAlerta);
        waitFor(shown(alerta));
        assertEquals(main.getString(R.string.changes_saved), text(alerta, R.id.textoAlerta));
        // Reads the profile as the server stored it; the prefix "351" comes from the chosen
        // country, not from anything typed.
        JSONObject saved = profile();
        assertEquals("Lucía María", saved.getString("name"));
        assertEquals("912345678", saved.getString("phone"));
        assertEquals("351", saved.getString("prefix"));
    }

    /** Job 15's form checks: an empty field, then a bad e-mail, each alerts and saves nothing. */
    @Test
    public void profileFormRefusesEmptyFieldsAndBadEmail() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        View perfil = open(main, R.id.botonMenu1, R.id.includeEditarPerfil);
        waitFor(holds(perfil, R.id.editTextEmail, "lucia@example.com"));
        View alerta = main.findViewById(R.id.includeAlerta);

        // Only the name is emptied; the e-mail stays valid, so its ok icon must stay visible.
        type(perfil, R.id.editTextNombre, "");
        perfil.findViewById(R.id.botonPerfilGuardar).performClick();
        waitFor(shown(alerta));
        assertEquals(main.getString(R.string.fields_missing), text(alerta, R.id.textoAlerta));
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.imageNombreError).getVisibility());
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.imageEmailOk).getVisibility());
        // Dismisses the first alert, so the next wait sees it shown for the second error.
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        type(perfil, R.id.editTextNombre, "Lucía");
        type(perfil, R.id.editTextEmail, "lucia@example");
        perfil.findViewById(R.id.botonPerfilGuardar).performClick();
        waitFor(shown(alerta));
        assertEquals(main.getString(R.string.email_wrong), text(alerta, R.id.textoAlerta));
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.imageEmailError).getVisibility());
        assertEquals(View.GONE, perfil.findViewById(R.id.imageEmailOk).getVisibility());
        // The server still holds the old e-mail, so neither refused save reached it.
        assertEquals("lucia@example.com", profile().getString("email"));
    }

    /** Job 15: logging out, once confirmed, ends the session and the push token on the server and forgets the credentials. */
    @Test
    public void logsOut() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Credentials are stored before start, so clearing them on logout can be observed.
        settings.edit().putString("user", "pablo@example.com").putString("pass", "taxible2").commit();
        final MainActivity main = startMain("pablo@example.com", "taxible2");
        // Waits for the push token to be registered, since the test later requires logout to
        // remove it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.pushTokens("pablo@example.com").isEmpty();
            }
        });
        View perfil = open(main, R.id.botonMenu1, R.id.includeEditarPerfil);
        perfil.findViewById(R.id.botonPerfilCerrarSesion).performClick();
        View confirmacion = main.findViewById(R.id.includeAlertaConfirmacion);
        assertEquals(main.getString(R.string.logout_text), text(confirmacion, R.id.textoAlerta));
        confirmacion.findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // Both keys must read as empty strings; a removed key would return the null default and
        // fail these asserts.
        assertEquals("", settings.getString("user", null));
        assertEquals("", settings.getString("pass", null));
        assertTrue(server.pushTokens("pablo@example.com").isEmpty());
        Answer answer = new Answer();
        // A fresh API call after logout gets not_logged back, which shows the server session has
        // ended.
        TaxibleAPIClient.getPassenger(answer);
        assertEquals("not_logged", answer.await().error);
    }

    /** Job 16: the history lists the months with journeys, and each month its journeys. */
    @Test
    public void listsTheTripHistoryByMonth() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        View carreras = open(main, R.id.botonMenu2, R.id.includeCarrerasPasajero);
        ExpandableListView lista = (ExpandableListView) carreras.findViewById(R.id.expandable);
        final ExpandableListAdapter adapter = lista.getExpandableListAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the exact shape: two month groups, the first with two journeys and the
                // second with one.
                return adapter.getGroupCount() == 2 && adapter.getChildrenCount(0) == 2 && adapter.getChildrenCount(1) == 1;
            }
        });
        // DateFormatSymbols follows the default locale and its months array is zero-based, so
        // index 9 is the tenth month and index 8 the ninth; the newest month is group 0.
        String[] months = new DateFormatSymbols().getMonths();
        assertEquals(months[9].toUpperCase() + " 2025", text(adapter.getGroupView(0, false, null, lista), R.id.textViewMes));
        assertEquals(months[8].toUpperCase() + " 2025", text(adapter.getGroupView(1, false, null, lista), R.id.textViewMes));
        View fila = adapter.getChildView(1, 0, true, null, lista);
        assertEquals("Calle de Alcalá 45", text(fila, R.id.textViewCarrera2));
        // %6.2f pads to width 6, so 4.32 becomes two spaces followed by 4.32; endsWith skips
        // whatever comes before the distance.
        assertTrue(text(fila, R.id.textViewCarrera1).endsWith(String.format("%6.2f km.  ⌚ 16:20", 4.32)));
        assertEquals("Taxista: Javier Moreno", text(fila, R.id.textViewDetalle1));
        assertEquals("Importe: " + String.format("%6.2f ", 7.25) + "EUR", text(fila, R.id.textViewDetalle2));
    }

    /**
     * Books one journey with fixed coordinates at 10:00:00 on the given day as the logged-in user,
     * and returns the id the server assigns to it.
     */
    private static String reserve(String day, String address) throws Exception {
        Answer answer = new Answer();
        TaxibleAPIClient.addJourney("ES", day + " 10:00:00", "", "", "40.4189", "-3.6975", "1", address, "28014", "1",
                "test", false, answer);
        return answer.data().getString("id");
    }

    /** Job 17: pending and accepted reservations are listed; call the driver; cancel one. */
    @Test
    public void listsCancelsAndCallsReservations() throws Exception {
        login("lucia@example.com", "taxible1");
        // Three days ahead, in milliseconds, formatted as the yyyy-MM-dd date the reservation list
        // uses for its group titles.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        String pending = reserve(day, "Calle de Alcalá 45");
        String accepted = reserve(day, "Calle Mayor 10");
        // Only this reservation is accepted, with driver "11"; the other stays pending.
        server.acceptReservation(accepted, "11");
        MainActivity main = startMain("lucia@example.com", "taxible1");
        View reservas = open(main, R.id.botonMenu3, R.id.includeReservas);
        ExpandableListView lista = (ExpandableListView) reservas.findViewById(R.id.expandableReservas);
        final ExpandableListAdapter adapter = lista.getExpandableListAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getGroupCount() == 2;
            }
        });
        assertEquals(main.getString(R.string.pending_reservations), adapter.getGroup(0));
        // Pending reservations form one fixed-title group, and accepted ones are grouped under
        // their date.
        assertEquals(day, adapter.getGroup(1));
        assertEquals("1", text(main.findViewById(R.id.linearMenu), R.id.textoPendientes));
        // The menu badges show one pending and one accepted reservation.
        assertEquals("1", text(main.findViewById(R.id.linearMenu), R.id.textoAceptadas));

        View aceptada = adapter.getChildView(1, 0, true, null, lista);
        assertEquals("Calle Mayor 10", text(aceptada, R.id.textViewDireccionReserva));
        assertEquals("Javier Moreno", text(aceptada, R.id.nombreTaxista));
        aceptada.findViewById(R.id.botonLlamar).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call button starts ACTION_CALL with the driver's number as a tel: URI, prefix
        // included.
        assertEquals("tel:+34611000011", call.getDataString());

        View pendiente = adapter.getChildView(0, 0, true, null, lista);
        // A pending row has no driver yet, so the driver section is hidden.
        assertEquals(View.GONE, pendiente.findViewById(R.id.taxistaReserva).getVisibility());
        pendiente.findViewById(R.id.botonItemCancelarReserva).performClick();
        // Cancelling asks for confirmation first, and only the confirm button sends it.
        main.findViewById(R.id.includeAlertaConfirmacion).findViewById(R.id.botonAceptarConfirmacion).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Once the pending group is gone, only the accepted date group remains.
                return adapter.getGroupCount() == 1;
            }
        });
        assertEquals("canceled", server.journeyStatus(pending));
        assertEquals("accepted", server.journeyStatus(accepted));
        assertEquals("0", text(main.findViewById(R.id.linearMenu), R.id.textoPendientes));
    }

    /** Job 18: help lists the FAQs, the open-tickets badge, the suggestion e-mail and the incidents screen. */
    @Test
    public void helpShowsFaqsBadgeSuggestionAndIncidents() throws Exception {
        login("pablo@example.com", "taxible2");
        Answer ticket = new Answer();
        // A ticket created through the API before the screen opens gives the help badge a count of
        // one.
        TaxibleAPIClient.addTicket("", "Cobro", "Me cobraron dos veces.", ticket);
        assertNull(ticket.await().error);
        MainActivity main = startMain("pablo@example.com", "taxible2");
        View ayuda = open(main, R.id.botonMenu4, R.id.includeAyuda);
        final ExpandableListView faqs = (ExpandableListView) ayuda.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The FAQ adapter is set only after loading, so the test waits for it to be
                // non-null before reading groups.
                return faqs.getExpandableListAdapter() != null;
            }
        });
        ExpandableListAdapter adapter = faqs.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Cuenta", adapter.getGroup(1));
        View pregunta = adapter.getChildView(1, 0, true, null, faqs);
        assertEquals("He olvidado mi contraseña", text(pregunta, R.id.textoPreguntaAyuda));
        // Clicking a question reveals its answer in the same row.
        pregunta.findViewById(R.id.textoPreguntaAyuda).performClick();
        assertEquals(View.VISIBLE, pregunta.findViewById(R.id.textoRespuestaAyuda).getVisibility());
        assertTrue(text(pregunta, R.id.textoRespuestaAyuda).contains("Restablecer contraseña"));

        waitFor(shown(ayuda.findViewById(R.id.notificacionTickets)));
        assertEquals("1", text(ayuda, R.id.textoNotificationTickets));

        ayuda.findViewById(R.id.botonSugerencia).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The suggestion button wraps an ACTION_SEND intent in a chooser; the inner intent carries
        // the subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sugerencia Taxible", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        ayuda.findViewById(R.id.botonIncidencias).performClick();
        assertEquals(TicketsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares by reference, so the condition turns true as soon as get_noticias returns a
     * different array object, even one with the same contents.
     */
    private static Callable<Boolean> newsRefreshed(final JSONArray before) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return TaxibleAPIClient.get_noticias() != before;
            }
        };
    }

    /** Job 19 and issue 7.4: the first refresh counts no news, the next counts what arrived since; NoticiasActivity lists them. */
    @Test
    public void countsNewsArrivedSinceThePreviousRefresh() throws Exception {
        // Taken before the activity starts, so the first refresh counts as a change.
        JSONArray before = TaxibleAPIClient.get_noticias();
        MainActivity main = startMain("pablo@example.com", "taxible2");
        waitFor(newsRefreshed(before));
        View badge = main.findViewById(R.id.indicadorNoticias);
        // The first refresh leaves the badge hidden.
        assertEquals(View.GONE, badge.getVisibility());

        server.addNews("Nueva tarifa", "Desde el lunes la bajada de bandera baja 10 céntimos.");
        before = TaxibleAPIClient.get_noticias();
        // Advances the shadow clock by 30 minutes so the periodic refresh runs again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        waitFor(newsRefreshed(before));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The one item added since the previous refresh shows as a badge count of 1.
        assertEquals("1", text(badge, R.id.textoIndicadorNoticias));

        before = TaxibleAPIClient.get_noticias();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        waitFor(newsRefreshed(before));
        // A refresh with nothing new leaves the badge at 1.
        assertEquals("1", text(badge, R.id.textoIndicadorNoticias));

        main.findViewById(R.id.botonInfo).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        NoticiasActivity noticias = Robolectric.buildActivity(NoticiasActivity.class, intent).setup().get();
        ListView lista = (ListView) noticias.findViewById(R.id.listView);
        // The news screen lists four items, and the newest one is last, at index 3.
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Nueva tarifa", text(lista.getAdapter().getView(3, null, lista), R.id.tituloNoticia));

        server.addNews("Aeropuerto", "Nueva parada en la T4.");
        before = TaxibleAPIClient.get_noticias();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        waitFor(newsRefreshed(before));
        // A refresh after the news screen is built leaves its list at four items.
        assertEquals(4, lista.getAdapter().getCount());
    }

    /** Job 20: the GCM registration id reaches the server once MainActivity starts. */
    @Test
    public void registersThePushToken() throws Exception {
        final MainActivity main = startMain("lucia@example.com", "taxible1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the activity holds a registration id and the server lists it among
                // the user's tokens.
                return main.regid != null && server.pushTokens("lucia@example.com").contains(main.regid);
            }
        });
    }
}
