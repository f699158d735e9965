/*
 * Drives the main screen's bottom-panel sections for recent journeys, favourites and nearby places
 * against the test server and the map and geocoder shadows from MapaTest. Each test logs a
 * passenger in with startMain, opens a section with its button, waits for the list's adapter to
 * fill and checks the rows. It then taps a row and uses settle and assertTarget to confirm that
 * the pin moved and the section closed. The favourites tests also read the server's list through
 * TaxibleAPIClient, so the screen and the server can be compared.
 */
package com.brimetra.taxible;

import static com.brimetra.taxible.MapaTest.assertTarget;
import static com.brimetra.taxible.MapaTest.map;
import static com.brimetra.taxible.MapaTest.pan;
import static com.brimetra.taxible.MapaTest.settle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brimetra.taxible.api.TaxibleAPIClient;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** Jobs 8, 9 and 10: the recent journeys, favourites and places sections of the bottom panel. */
@Config(shadows = MapaTest.Callejero.class)
public class SeccionesTest extends TaxibleTestCase {

    /** The passenger's favourites as the server holds them. */
    private static JSONArray serverFavourites() throws Exception {
        // Sends the list request through the API client with a fresh Answer and takes the
        // "favourites" array from the reply's data, so the test reads the server's state directly
        // instead of through the screen.
        Answer held = new Answer();
        TaxibleAPIClient.listFavourites(held);
        return held.data().getJSONArray("favourites");
    }

    /**
     * Waits until the list holds an adapter other than the one passed in, and that adapter has
     * exactly the given number of rows. Passing the adapter seen before an action skips the stale
     * list: when favourites are reopened with one row already shown, a count check alone would
     * pass at once on the old adapter, while this one waits for the reloaded one-row adapter.
     */
    private static void waitForRows(final ListView list, final ListAdapter before, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter() != before && list.getAdapter().getCount() == rows;
            }
        });
    }

    /** Job 8: the passenger's journeys on the server are listed newest first; a tap moves the pin to one. */
    @Test
    public void recentJourneysMoveThePin() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        main.findViewById(R.id.botonRecientes).performClick();
        ListView list = (ListView) main.findViewById(R.id.listViewRecientes);
        // Null as the previous adapter accepts the first adapter with three rows, the number of
        // journeys this passenger holds on the server.
        waitForRows(list, null, 3);
        assertEquals(View.GONE, main.findViewById(R.id.spinnerRecientes).getVisibility());
        // Row 0 is the newest journey and row 2 the oldest, so these checks cover the newest-first
        // order.
        assertEquals("Calle Mayor 10", text(list.getAdapter().getView(0, null, list), R.id.textoDireccionReciente));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Calle de Alcalá 45", text(row, R.id.textoDireccionReciente));
        assertEquals("28014 Madrid", text(row, R.id.textoLocalidadReciente));

        // Tapping row 2 should move the pin to that journey and close the recents section; settle
        // waits for the marker panel to show the street as the geocoder gives it, with its comma.
        list.performItemClick(row, 2, 2);
        settle(main, R.id.markerPanelText1, "Calle de Alcalá, 45");
        assertTarget(map(main), 40.4189, -3.6975);
        assertEquals(View.GONE, main.findViewById(R.id.includeRecientes).getVisibility());
    }

    /** Job 9: the pin's address becomes a favourite on the server; a tap moves the pin back to it; delete removes it. */
    @Test
    public void favouriteAddedTappedAndDeleted() throws Exception {
        MainActivity main = startMain("pablo@example.com", "taxible2");
        GoogleMap map = map(main);
        // This location fix places the pin at Puerta del Sol before the favourites section is
        // opened.
        giveLocation(40.4168, -3.7038);
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        main.findViewById(R.id.botonFavoritos).performClick();
        ListView list = (ListView) main.findViewById(R.id.listViewFavoritos);
        // This passenger starts with no favourites, so the first adapter must have zero rows, and
        // the section heading shows the pin's current address.
        waitForRows(list, null, 0);
        assertEquals("Puerta del Sol, 1", text(main.getWindow().getDecorView(), R.id.textoDireccionActual));

        // Adding from the pin replaces the adapter, so the current adapter is passed as the stale
        // one and one row is expected.
        main.findViewById(R.id.botonNuevoFavorito).performClick();
        waitForRows(list, list.getAdapter(), 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Puerta del Sol, 1", text(row, R.id.textoDireccionReciente));
        assertEquals("28013 Madrid", text(row, R.id.textoLocalidadReciente));
        // The server keeps the row's two lines joined by a newline as one address, with the pin's
        // coordinates stored as numbers.
        JSONObject held = serverFavourites().getJSONObject(0);
        assertEquals("Puerta del Sol, 1\n28013 Madrid", held.getString("address"));
        assertEquals(40.4168, held.getDouble("latitude"), 1e-9);
        assertEquals(-3.7038, held.getDouble("longitude"), 1e-9);

        // Panning away first shows that the later tap really moves the pin back, not that it
        // stayed where it was.
        pan(map, 40.4189, -3.6975);
        settle(main, R.id.markerPanelText1, "Calle de Alcalá, 45");
        tap(row);
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        assertTarget(map, 40.4168, -3.7038);
        assertEquals(View.GONE, main.findViewById(R.id.includeFavoritos).getVisibility());

        // Reopening favourites reloads the list, so the wait needs a new one-row adapter; deleting
        // reloads it again to zero rows, which the server list then confirms.
        main.findViewById(R.id.botonFavoritos).performClick();
        waitForRows(list, list.getAdapter(), 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.botonEliminar).performClick();
        waitForRows(list, list.getAdapter(), 0);
        assertEquals(0, serverFavourites().length());

        // A favourite added straight through the API client reaches the screen only after
        // updateFavoritos reloads the list.
        Answer added = new Answer();
        TaxibleAPIClient.addFavourite("Plaza Mayor", "40.4155", "-3.7074", added);
        added.succeeded();
        main.updateFavoritos();
        waitForRows(list, list.getAdapter(), 1);
        assertEquals("Plaza Mayor", text(list.getAdapter().getView(0, null, list), R.id.textoDireccionReciente));
    }

    /** Where the geocoder finds no address the fields and the marker panel are cleared, and the pin cannot become a favourite. */
    @Test
    public void pinWithoutAddressCannotBeAFavourite() throws Exception {
        MainActivity main = startMain("pablo@example.com", "taxible2");
        giveLocation(40.4168, -3.7038);
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        // Tapping the passenger marker opens the marker panel, so the later check can see the
        // missing address close it.
        main.findViewById(R.id.markerPasajero).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.markerPanel).getVisibility());

        // At this point the geocoder finds no address, so settle waits for empty marker panel
        // text.
        pan(map(main), 40.5000, -3.6000);
        settle(main, R.id.markerPanelText1, "");
        assertEquals("", text(main.getWindow().getDecorView(), R.id.editTextDireccion));
        assertEquals(View.GONE, main.findViewById(R.id.markerPanel).getVisibility());

        // With no address, asking for a new favourite shows the error alert, and the server list
        // stays empty.
        main.findViewById(R.id.botonFavoritos).performClick();
        main.findViewById(R.id.botonNuevoFavorito).performClick();
        waitFor(shown(main.findViewById(R.id.includeAlerta)));
        assertEquals(main.getString(R.string.error_add_favourite), text(main.findViewById(R.id.includeAlerta), R.id.textoAlerta));
        assertEquals(0, serverFavourites().length());
    }

    /** Job 10: the venues nearest the pin are listed, nearest first; a tap moves the pin to the venue. */
    @Test
    public void placesNearThePinMoveThePin() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        giveLocation(40.4168, -3.7038);
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        main.findViewById(R.id.botonLugares).performClick();
        // The wait ends at the first nonzero count; by then the spinner must be hidden, and row 0,
        // the nearest venue, is the square the pin stands on.
        final ListView list = (ListView) main.findViewById(R.id.listLugares);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        assertEquals(View.GONE, main.findViewById(R.id.spinnerLugares).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Puerta del Sol", text(first, R.id.placeLine1));
        assertEquals("Puerta del Sol, Madrid", text(first, R.id.placeLine2));

        // Searches the rows in order for the Prado and taps that row; the pin should then settle
        // on the venue's street address and coordinates, and the places section should close.
        int prado = 0;
        while (!text(list.getAdapter().getView(prado, null, list), R.id.placeLine1).equals("Museo Nacional del Prado")) prado++;
        list.performItemClick(list.getAdapter().getView(prado, null, list), prado, prado);
        settle(main, R.id.markerPanelText1, "Calle de Ruiz de Alarcón, 23");
        assertTarget(map(main), 40.4138, -3.6921);
        assertEquals(View.GONE, main.findViewById(R.id.includeLugares).getVisibility());
    }
}
