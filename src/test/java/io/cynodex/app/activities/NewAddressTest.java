package io.cynodex.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.fragment.ProfileFragment;
import io.cynodex.server.Data;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 adding an address: the map screen, then the form. */
@Config(shadows = NewAddressTest.OneLineGeocoder.class)
public class NewAddressTest extends AppTestBase {

    /** A geocoder that knows one street, in one address line. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Av. Juárez 50");
            address.setLocality("Ciudad de México");
            address.setAdminArea("CDMX");
            address.setPostalCode("06050");
            address.setCountryCode("MX");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void placeOnTheMapIsCompletedSavedAndListed() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileFragment profile = NewCardTest.openProfilePage(main, 1);
        waitFor("the addresses", () -> shows(profile.getView(), "Office"));
        profile.getView().findViewById(R.id.btnNewAddress).performClick();
        ShadowActivity.IntentForResult toMap = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, toMap.requestCode);
        NewAddressMapsActivity map = Robolectric.buildActivity(NewAddressMapsActivity.class, toMap.intent).setup().get();
        waitFor("the place", () -> text(map, R.id.txtPlace).equals("Av. Juárez 50"));

        map.findViewById(R.id.lblSelect).performClick();
        ShadowActivity.IntentForResult toForm = shadowOf(map).getNextStartedActivityForResult();
        NewAddress form = Robolectric.buildActivity(NewAddress.class, toForm.intent).setup().get();
        assertEquals("Av. Juárez 50", text(form, R.id.txtAddressLine1));
        assertEquals("Ciudad de México", text(form, R.id.txtCity));
        assertEquals("06050", text(form, R.id.txtZipCode));
        assertEquals(1, ((Spinner) form.findViewById(R.id.spnCountry)).getSelectedItemPosition());
        type(form, R.id.txtAlias, "Gym");
        type(form, R.id.txtFullName, "Demo User");
        form.findViewById(R.id.btnNewAddress).performClick();
        waitFor("the saved address", () -> server.data.user(1).addresses.size() == 3);
        Data.Address saved = server.data.user(1).addresses.get(2);
        assertEquals("Av. Juárez 50", saved.address_line1);
        assertEquals("México", saved.country);
        assertEquals(LAT, saved.latitude, 0.001);
        assertTrue(form.isFinishing());

        shadowOf(map).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(map.isFinishing());
        assertEquals(saved.id_address, shadowOf(map).getResultIntent().getIntExtra("addressId", 0));
        shadowOf(main).receiveResult(toMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        waitFor("the listed address", () -> shows(profile.getView(), "Gym"));
    }

    @Test
    public void blankRequiredFieldsAreRefused() {
        loginDemo();
        Bundle extras = new Bundle();
        extras.putSerializable("address", new io.cynodex.app.models.Address());
        NewAddress form = Robolectric.buildActivity(NewAddress.class, new Intent().putExtras(extras)).setup().get();
        type(form, R.id.txtAlias, "Gym");
        type(form, R.id.txtCity, "   ");
        form.findViewById(R.id.btnNewAddress).performClick();
        for (int id : new int[]{R.id.txtFullName, R.id.txtAddressLine1, R.id.txtCity, R.id.txtState, R.id.txtZipCode})
            assertEquals("Required field", ((TextView) form.findViewById(id)).getError().toString());
        assertEquals(null, ((TextView) form.findViewById(R.id.txtAlias)).getError());
        assertFalse(server.calls.contains("user.addAddress"));
        assertFalse(form.isFinishing());
    }
}
