// Stand-in for the SeatGeek places autocomplete view: told of the suggestion the user picked.
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

public interface OnPlaceSelectedListener {
    void onPlaceSelected(Place place);
}
