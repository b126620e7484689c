// Stand-in for the SeatGeek places autocomplete view: what part of an address a component is.
package com.seatgeek.placesautocomplete.model;

public enum AddressComponentType {
    STREET_NUMBER, ROUTE, SUBLOCALITY_LEVEL_1, LOCALITY, ADMINISTRATIVE_AREA_LEVEL_1, COUNTRY, POSTAL_CODE
}
