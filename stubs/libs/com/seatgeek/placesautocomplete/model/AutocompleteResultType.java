// Stand-in for the SeatGeek places autocomplete view: the kind of suggestions wanted.
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    GEOCODE
}
