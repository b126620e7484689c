// Stand-in for Google Places: the current place is the device's last known location
// (LocationManager), one place with likelihood 1, or none when there is no location.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlaceDetectionApi {

    /** Needs a location permission, as the real one does; the filter is not used. */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, Object placeFilter) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        if (last != null) {
            String name = String.format(Locale.US, "%.5f, %.5f", last.getLatitude(), last.getLongitude());
            likelihoods.add(new PlaceLikelihood(new Place(new LatLng(last.getLatitude(), last.getLongitude()), name), 1f));
        }
        return new PendingResult<>(new PlaceLikelihoodBuffer(likelihoods));
    }
}
