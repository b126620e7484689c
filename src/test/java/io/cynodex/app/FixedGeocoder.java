package io.cynodex.app;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A geocoder that knows a few addresses (tests use it through @Config(shadows = ...)): a point gives
 * the nearest first (null when it knows none, as a device's may), a name those whose lines contain it. The app builds its own Geocoder
 * instances, so all of them share the list; tests clear it before filling it.
 */
@Implements(Geocoder.class)
public class FixedGeocoder {
    public static final List<Address> ADDRESSES = new ArrayList<>();

    public static Address address(double lat, double lng, String... lines) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        for (int i = 0; i < lines.length; i++)
            address.setAddressLine(i, lines[i]);
        address.setLocality("Ciudad de México");
        address.setAdminArea("CDMX");
        address.setCountryCode("MX");
        address.setPostalCode("06000");
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        if (ADDRESSES.isEmpty())
            return null;
        List<Address> found = new ArrayList<>(ADDRESSES);
        found.sort(Comparator.comparingDouble(a -> {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lng, a.getLatitude(), a.getLongitude(), distance);
            return distance[0];
        }));
        return found.subList(0, Math.min(max, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Address a : ADDRESSES) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
                lines.append(a.getAddressLine(i)).append(", ");
            if (found.size() < max && lines.toString().toLowerCase().contains(name.toLowerCase()))
                found.add(a);
        }
        return found;
    }
}
