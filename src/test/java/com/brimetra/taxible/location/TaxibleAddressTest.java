/*
 * Builds android.location.Address objects in the Spanish locale and wraps each in TaxibleAddress.
 * The test checks how street, number, postal code and locality are joined, and that a missing part
 * gives an empty string rather than null.
 */
package com.brimetra.taxible.location;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TaxibleAddressTest {

    /**
     * A null argument leaves that field unset on the Address.
     */
    private static TaxibleAddress address(String street, String number, String postalCode, String locality) {
        Address a = new Address(new Locale("es", "ES"));
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setPostalCode(postalCode);
        a.setLocality(locality);
        a.setCountryCode("ES");
        return new TaxibleAddress(a);
    }

    /** The parts the screens show and the requests send: joined when both are there, never null when missing. */
    @Test
    public void partsAreJoinedAndNeverNull() {
        TaxibleAddress full = address("Calle de Alcalá", "45", "28014", "Madrid");
        assertEquals("Calle de Alcalá, 45", full.getStreetAndNumber());
        assertEquals("28014 Madrid", full.getPostalCodeAndLocality());
        assertEquals("ES", full.getCountry());
        assertEquals("Madrid", full.getCity());

        // With no locality, getCity falls back to the postal code, 28013.
        TaxibleAddress noNumber = address("Puerta del Sol", null, "28013", null);
        assertEquals("", noNumber.getNumber());
        assertEquals("Puerta del Sol", noNumber.getStreetAndNumber());
        assertEquals("28013", noNumber.getPostalCodeAndLocality());
        assertEquals("28013", noNumber.getCity());
        // With no postal code, only the locality is returned, with no leading space.
        assertEquals("Madrid", address("Gran Vía", "1", null, "Madrid").getPostalCodeAndLocality());

        // Every part is missing, and each getter still returns an empty string.
        TaxibleAddress empty = address(null, null, null, null);
        assertEquals("", empty.getStreet());
        assertEquals("", empty.getNumber());
        assertEquals("", empty.getStreetAndNumber());
        assertEquals("", empty.getPostalCodeAndLocality());
    }
}
