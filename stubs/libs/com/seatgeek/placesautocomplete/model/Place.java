// Stand-in for the SeatGeek places autocomplete view: a suggestion, shown by its description.
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String description;

    public Place(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
