// Stand-in for the SeatGeek places autocomplete view: an AutoCompleteTextView whose suggestions and
// place details come from android.location.Geocoder on the typed text, looked up on a worker
// thread and delivered on the main thread. With location bias on, nearer places come first.
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.seatgeek.placesautocomplete.model.AddressComponent;
import com.seatgeek.placesautocomplete.model.AddressComponentType;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;
import com.seatgeek.placesautocomplete.model.PlaceDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {
    private static final String TAG = "PlacesAutocomplete";
    private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayAdapter<Place> suggestions;
    private OnPlaceSelectedListener listener;
    private boolean locationBias;
    private Location currentLocation;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        suggestions = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line);
        setAdapter(suggestions);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onPlaceSelected(suggestions.getItem(position));
        });
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }

    /** The Geocoder only gives geocodes. */
    public void setResultType(AutocompleteResultType resultType) {
    }

    public void setLocationBiasEnabled(boolean enabled) {
        locationBias = enabled;
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String query = text.toString();
        Location near = locationBias ? currentLocation : null;
        WORKER.execute(() -> {
            List<Place> places = new ArrayList<>();
            try {
                // Suggestions come from a Geocoder name search capped at five addresses, where the
                // library asks the Google Places autocomplete service; each Place here carries
                // only a description, with no place id.
                List<Address> found = lookUp(query, 5);
                if (near != null) found.sort(Comparator.comparingDouble(address -> {
                    float[] distance = new float[1];
                    Location.distanceBetween(near.getLatitude(), near.getLongitude(),
                            address.getLatitude(), address.getLongitude(), distance);
                    return distance[0];
                }));
                for (Address address : found) {
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) lines.add(address.getAddressLine(i));
                    places.add(new Place(String.join(", ", lines)));
                }
            } catch (IOException e) {
                Log.w(TAG, "No suggestions for " + query, e);
            }
            main.post(() -> {
                if (!query.equals(getText().toString())) return;
                suggestions.clear();
                suggestions.addAll(places);
                if (hasFocus() && !places.isEmpty()) showDropDown();
            });
        });
    }

    public void getDetailsFor(Place place, DetailsCallback callback) {
        WORKER.execute(() -> {
            try {
                // Details come from geocoding the description text again and taking the first hit,
                // not from the library's Places details request by place id.
                List<Address> found = lookUp(place.description, 1);
                if (found.isEmpty()) throw new IOException("No place found for " + place.description);
                PlaceDetails details = details(found.get(0));
                main.post(() -> callback.onSuccess(details));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e));
            }
        });
    }

    /** The Geocoder may answer null for no match. */
    private List<Address> lookUp(String name, int max) throws IOException {
        List<Address> found = new Geocoder(getContext()).getFromLocationName(name, max);
        return found == null ? new ArrayList<>() : new ArrayList<>(found);
    }

    /** The parts in the order a places service lists them. */
    private static PlaceDetails details(Address address) {
        List<AddressComponent> parts = new ArrayList<>();
        add(parts, address.getSubThoroughfare(), address.getSubThoroughfare(), AddressComponentType.STREET_NUMBER);
        add(parts, address.getThoroughfare(), address.getThoroughfare(), AddressComponentType.ROUTE);
        add(parts, address.getSubLocality(), address.getSubLocality(), AddressComponentType.SUBLOCALITY_LEVEL_1);
        add(parts, address.getLocality(), address.getLocality(), AddressComponentType.LOCALITY);
        add(parts, address.getAdminArea(), address.getAdminArea(), AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1);
        add(parts, address.getCountryName(), address.getCountryCode(), AddressComponentType.COUNTRY);
        add(parts, address.getPostalCode(), address.getPostalCode(), AddressComponentType.POSTAL_CODE);
        return new PlaceDetails(address.getLatitude(), address.getLongitude(), parts);
    }

    private static void add(List<AddressComponent> parts, String longName, String shortName, AddressComponentType type) {
        if (longName != null) parts.add(new AddressComponent(longName, shortName, type));
    }
}
