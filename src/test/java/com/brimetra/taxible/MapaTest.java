/*
 * Robolectric tests of MainActivity's map screen, run with a shadow Geocoder that answers both
 * point and street lookups from a fixed table instead of the platform service. Each map test
 * starts the activity, feeds a location fix or pans the GoogleMap camera, advances the main looper
 * so the delayed camera handling runs, and then checks the camera target, the address and number
 * fields, the marker panel and which drawable the geolocation button shows. The @Config on the
 * class installs the shadow for every test in it. Two further tests check the toast shown when
 * every provider is disabled, and that destroying the activity removes its location listeners and
 * its pending news refresh.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Jobs 6 (map and pin) and 7 (typed street and number), and issue 7's slip 1. */
@Config(shadows = MapaTest.Callejero.class)
public class MapaTest extends TaxibleTestCase {

    /** The device's geocoder in these tests: a few Madrid addresses, found by point (within ~50 m) or by street. */
    @Implements(Geocoder.class)
    public static class Callejero {
        /**
         * Both lookups walk this array in order, so matches come back in this order: the two
         * entries sharing a thoroughfare return as number 45 and then 120, which is why the search
         * test reads the 120 row at adapter position 1.
         */
        static final Address[] PLACES = {
                place("Puerta del Sol", "1", "28013", 40.4168, -3.7038),
                place("Calle de Alcalá", "45", "28014", 40.4189, -3.6975),
                place("Calle de Alcalá", "120", "28009", 40.4230, -3.6790),
                place("Calle Mayor", "10", "28013", 40.4160, -3.7080),
                place("Calle de Ruiz de Alarcón", "23", "28014", 40.4138, -3.6921)};

        /**
         * Every entry gets the same locale, locality and country code, so entries differ only in
         * street, number, postal code and coordinates; the map test expects the panel's second
         * line to be the postal code, a space, then this locality.
         */
        static Address place(String street, String number, String postalCode, double lat, double lng) {
            Address a = new Address(new Locale("es", "ES"));
            a.setThoroughfare(street);
            a.setSubThoroughfare(number);
            a.setPostalCode(postalCode);
            a.setLocality("Madrid");
            a.setCountryCode("ES");
            a.setLatitude(lat);
            a.setLongitude(lng);
            return a;
        }

        /**
         * isPresent is static on Geocoder, so its shadow is static too; returning true lets any
         * availability check in the app pass on the test runtime.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<Address>();
            for (Address a : PLACES) {
                // A place matches only when both latitude and longitude differ from the query by
                // under 0.0005 degrees, roughly 55 m of latitude. For example, a pan to (40.4168,
                // -3.6900) is 0.0138 degrees east of the nearest entry, so the list comes back
                // empty. No more than max entries are added.
                if (found.size() < max && Math.abs(a.getLatitude() - lat) < 0.0005 && Math.abs(a.getLongitude() - lng) < 0.0005) found.add(a);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only the text before the first comma is kept, trimmed and lower-cased with
            // Locale.ROOT so the result doesn't depend on the test's locale. A query of "street,
            // number" keeps just "street", so the number never narrows the match. A name without a
            // comma is used whole, and an empty name matches every entry because every string
            // contains "".
            String street = name.split(",")[0].trim().toLowerCase(Locale.ROOT);
            List<Address> found = new ArrayList<Address>();
            for (Address a : PLACES) {
                // This is a substring test, so a partial street name also matches.
                if (found.size() < max && a.getThoroughfare().toLowerCase(Locale.ROOT).contains(street)) found.add(a);
            }
            return found;
        }
    }

    /**
     * Finds the fragment declared under R.id.map and returns its map; the cast fails if a
     * different fragment type holds that id.
     */
    static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** A user's pan to the point. */
    static void pan(GoogleMap map, double lat, double lng) {
        // Moves the camera to the point at zoom 16 through the map itself, with no location fix
        // involved, so the app sees the camera move as it would after a drag.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(16).build()));
    }

    /** Lets the camera settle (the app waits 200 ms) and then waits until the view shows the text. */
    static void settle(final MainActivity main, final int id, final String expected) throws Exception {
        // idleFor runs every main-looper task due within the next 300 ms of shadow time, which is
        // past the app's wait, before the view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the whole text with equals, so the wait ends only on an exact match and
                // never on a prefix.
                return expected.equals(((TextView) main.findViewById(id)).getText().toString());
            }
        });
    }

    static void assertTarget(GoogleMap map, double lat, double lng) {
        // The 1e-9 tolerance demands exactly the given coordinates, so a target moved even a few
        // metres fails.
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-9);
    }

    static int geoImage(MainActivity main) {
        // Reads which resource the button's drawable was created from; this is how the tests tell
        // the geo and geo_activado images apart.
        return shadowOf(((ImageView) main.findViewById(R.id.imagenBotonGeolocalizacion)).getDrawable()).getCreatedFromResId();
    }

    static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** Job 6: a fix centres the map and the pin's address fills the fields and the panel; a pan moves it; the geo button re-centres. */
    @Test
    public void locationFixCentresTheMapAndThePinIsGeocoded() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        GoogleMap map = map(main);
        // The fix lands exactly on the first table entry, so the reverse lookup returns that
        // entry's street and number.
        giveLocation(40.4168, -3.7038);
        settle(main, R.id.editTextDireccion, "Puerta del Sol");
        assertTarget(map, 40.4168, -3.7038);
        assertEquals("1", text(main, R.id.editTextNumero));
        assertEquals("Puerta del Sol, 1", text(main, R.id.markerPanelText1));
        assertEquals("28013 Madrid", text(main, R.id.markerPanelText2));
        // Right after the first fix, the activity is following the location.
        assertTrue(main._movingMapAutomatically);
        // Tapping the pin marker opens the panel that shows the address.
        main.findViewById(R.id.markerPasajero).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.markerPanel).getVisibility());

        // Pans onto the second entry's exact coordinates, inside the 0.0005 tolerance, so the pin
        // is geocoded again to that entry.
        pan(map, 40.4189, -3.6975);
        settle(main, R.id.markerPanelText1, "Calle de Alcalá, 45");
        assertEquals("Calle de Alcalá", text(main, R.id.editTextDireccion));
        assertEquals("45", text(main, R.id.editTextNumero));
        // After the pan, the button shows the plain geo image rather than geo_activado.
        assertEquals(R.drawable.geo, geoImage(main));

        // The geo button brings the camera back to the fix, which geocodes again to the first
        // entry and switches the image to geo_activado.
        main.findViewById(R.id.botonGeolocalizacion).performClick();
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        assertTarget(map, 40.4168, -3.7038);
        assertEquals(R.drawable.geo_activado, geoImage(main));
    }

    /** Job 6: with no location provider enabled the passenger is told so. */
    @Test
    public void noLocationServiceShowsTheToast() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are switched off before the activity starts, so its
        // start-up check finds none enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMain("pablo@example.com", "taxible2");
        assertEquals(main.getString(R.string.geolocation_disabled), ShadowToast.getTextOfLatestToast());
    }

    /** Closing the main screen ends its location fixes and its news refresh. */
    @Test
    public void closingTheScreenStopsLocatingAndRefreshing() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // setup() takes the activity through create, start and resume, so its location listeners
        // are registered before they are counted.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        int listeners = shadowOf(manager).getLocationUpdateListeners().size();
        screen.destroy();
        // The test only requires fewer listeners after destroy, not zero, and then requires that
        // no news runnable is still queued on the handler.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().size() < listeners);
        assertFalse(screen.get()._noticiasHandler.hasCallbacks(screen.get()._noticiasRunnable));
    }

    /** Job 7: a typed street and number are looked up; choosing a result moves the pin there; cancel restores the pin's address. */
    @Test
    public void typedStreetListsResultsToChooseOrCancel() throws Exception {
        final MainActivity main = startMain("pablo@example.com", "taxible2");
        GoogleMap map = map(main);
        giveLocation(40.4168, -3.7038);
        // The search starts from a settled pin, so the fields hold a geocoded address before
        // anything is typed.
        settle(main, R.id.markerPanelText1, "Puerta del Sol, 1");
        View root = main.getWindow().getDecorView();
        View overlay = main.findViewById(R.id.includeResultadosBusqueda);
        ListView results = (ListView) main.findViewById(R.id.listaResultadosBusqueda);

        // The street is typed in lower case; the shadow lower-cases both sides, so it still
        // matches.
        type(root, R.id.editTextDireccion, "calle de alcalá");
        // The number goes into its own field, and the search editor action sent to this field then
        // starts the lookup.
        type(root, R.id.editTextNumero, "120");
        ((TextView) main.findViewById(R.id.editTextNumero)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While results are listed, the overlay replaces the bottom panel.
        assertEquals(View.GONE, main.findViewById(R.id.bottomPanel).getVisibility());
        // There are two results because the shadow ignores the number and two entries share the
        // street.
        assertEquals(2, results.getAdapter().getCount());
        // Builds the row for position 1 straight from the adapter; in the table's order this is
        // the 120 entry, with postal code 28009.
        View row = results.getAdapter().getView(1, null, results);
        assertEquals("Calle de Alcalá", text(row, R.id.resultStreetLine1));
        assertEquals("28009 Madrid", text(row, R.id.resultStreetLine2));
        assertEquals("nº 120", text(row, R.id.resultNumber));

        // Picking that row moves the camera to its coordinates, closes the overlay and brings the
        // bottom panel back.
        results.performItemClick(row, 1, 1);
        settle(main, R.id.markerPanelText1, "Calle de Alcalá, 120");
        assertTarget(map, 40.4230, -3.6790);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomPanel).getVisibility());
        // Moving to a chosen result leaves the plain geo image, just as a pan does.
        assertEquals(R.drawable.geo, geoImage(main));

        // With an empty number and the search sent from the street field, exactly one entry
        // matches.
        type(root, R.id.editTextDireccion, "Calle Mayor");
        type(root, R.id.editTextNumero, "");
        ((TextView) main.findViewById(R.id.editTextDireccion)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, results.getAdapter().getCount());
        // Cancel discards the new results and restores the fields to the last chosen place,
        // leaving the camera where it was.
        main.findViewById(R.id.cancelButton).performClick();
        settle(main, R.id.editTextDireccion, "Calle de Alcalá");
        assertEquals("120", text(main, R.id.editTextNumero));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTarget(map, 40.4230, -3.6790);
    }

    /** Issue 7, slip 1: a pan due east of the passenger turns following off, so the next fix leaves the map where it is. */
    @Test
    public void panDueEastStopsFollowingTheLocation() throws Exception {
        MainActivity main = startMain("lucia@example.com", "taxible1");
        GoogleMap map = map(main);
        giveLocation(40.4168, -3.7038);
        assertTrue(main._movingMapAutomatically);
        // Pans only eastward, by 0.0138 degrees of longitude, with the latitude unchanged.
        pan(map, 40.4168, -3.6900);
        // Lets the delayed camera handling run before following is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(main._movingMapAutomatically);
        assertEquals(R.drawable.geo, geoImage(main));
        // A new fix only a few metres from the first one.
        giveLocation(40.4170, -3.7036);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The camera still sits on the panned point, so the new fix did not move it.
        assertTarget(map, 40.4168, -3.6900);
    }
}
