package com.brimetra.taxible.location;

import android.location.Address;

/**
 * A geocoded address as the app shows and sends it: "street, number" and "postal code locality".
 */
public class TaxibleAddress {

	private final Address _address;

	public TaxibleAddress(Address address) {
		this._address = address;
	}

	private static String texto(String s) {
		// Null becomes "", so the text getters never return null.
		return (s == null) ? "" : s.trim();
	}

	public String getStreet() {
		return texto(_address.getThoroughfare());
	}

	public String getNumber() {
		return texto(_address.getSubThoroughfare());
	}

	public String getStreetAndNumber() {
		// Without a number the street is returned alone, with no trailing comma.
		if (getNumber().equals("")) return getStreet();
		return getStreet() + ", " + getNumber();
	}

	public String getPostalCodeAndLocality() {
		// The trim removes the space when one part is missing. For example "28013 Madrid", or just
		// "Madrid".
		return (texto(_address.getPostalCode()) + " " + texto(_address.getLocality())).trim();
	}

	/** ISO 3166 alpha-2 code, e.g. "ES". */
	public String getCountry() {
		// The raw value, which may be null, unlike the text getters.
		return _address.getCountryCode();
	}

	public String getPostalCode() {
		return _address.getPostalCode();
	}

	/** The locality, or the postal code when the geocoder gives none. */
	public String getCity() {
		// Returns null when both the locality and the postal code are null.
		return (_address.getLocality() != null) ? _address.getLocality() : _address.getPostalCode();
	}
}
