// Stand-in for the SeatGeek places autocomplete view: where a place is and its address parts.
package com.seatgeek.placesautocomplete.model;

import java.util.List;

/**
 * Only geometry and address parts; the library's class also carries name, place_id and more.
 */
public class PlaceDetails {
    public final Geometry geometry;
    public final List<AddressComponent> address_components;

    public PlaceDetails(double lat, double lng, List<AddressComponent> address_components) {
        geometry = new Geometry(new PlaceLocation(lat, lng));
        this.address_components = address_components;
    }

    public static class Geometry {
        public final PlaceLocation location;

        Geometry(PlaceLocation location) {
            this.location = location;
        }
    }

    public static class PlaceLocation {
        public final double lat;
        public final double lng;

        PlaceLocation(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }
}
