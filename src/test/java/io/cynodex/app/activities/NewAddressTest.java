/*
 * Tests the saved-address flow from the profile's addresses tab. The tab's button starts
 * NewAddressMapsActivity for a result. Its select button starts the NewAddress form, filled in
 * from the geocoded address, and the form posts the new address to the test server. The tests pass
 * each result back by hand with receiveResult, form to map to main, and then wait for the list to
 * reload. Other tests cover a place picked from suggestions, a point the geocoder cannot name,
 * blank required fields, and deleting an address with and without a server error.
 */
package io.cynodex.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.FixedGeocoder;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.models.Address;
import io.cynodex.server.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a saved address (map → form), delete one, from the profile's addresses tab. */
@Config(shadows = FixedGeocoder.class)
public class NewAddressTest extends AppTestBase {

    /** The device's geocoder: a street in two lines at the seed's point. */
    @Before
    public void addresses() {
        // The static list is emptied so that only this address is known, whatever other test
        // classes added.
        FixedGeocoder.ADDRESSES.clear();
        FixedGeocoder.ADDRESSES.add(FixedGeocoder.address(LAT, LNG, "Av. Juárez 10", "Centro, 06000 Ciudad de México"));
    }

    private MainActivity main;
    private ListView rows;

    /**
     * addressesTab sets main and rows for the test, and returns the content frame so tap() can
     * find the tab's button by its text.
     */
    private View addressesTab() {
        main = openDemoMain();
        rows = profileTab(main, 1, R.id.lstAddress);
        return main.findViewById(R.id.content_frame);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anAddressPickedOnTheMapIsSavedAndListed() {
        tap(addressesTab(), "New address");
        ShadowActivity.IntentForResult mapStarted = shadowOf(main).getNextStartedActivityForResult();
        // The tab starts the map for a result with request code 2, which the result passed back at
        // the end has to match.
        assertEquals(2, mapStarted.requestCode);
        NewAddressMapsActivity map = Robolectric.buildActivity(NewAddressMapsActivity.class, mapStarted.intent).setup().get();
        waitFor("the geocoded street", () -> text(map, R.id.txtPlace).startsWith("Av. Juárez 10"));

        // The button is found by the label's own text, so the test does not depend on its wording.
        tap(map.getWindow().getDecorView(), text(map, R.id.lblSelect));
        ShadowActivity.IntentForResult formStarted = shadowOf(map).getNextStartedActivityForResult();
        NewAddress form = Robolectric.buildActivity(NewAddress.class, formStarted.intent).setup().get();
        assertEquals("Av. Juárez 10", text(form, R.id.txtAddressLine1));
        assertEquals("Centro, 06000 Ciudad de México", text(form, R.id.txtAddressLine2));
        // The zip code is parsed out of the second address line; nothing in the geocoded address
        // supplies it as a field.
        assertEquals("06000", text(form, R.id.txtZipCode));
        ((TextView) form.findViewById(R.id.txtAlias)).setText("Gym");
        ((TextView) form.findViewById(R.id.txtFullName)).setText("Demo User");
        form.findViewById(R.id.btnNewAddress).performClick();
        waitFor("the saved address", form::isFinishing);

        // The demo user starts with two addresses, so the new one is the third, at index 2.
        Data.Address saved = server.data.user(1).addresses.get(2);
        assertEquals("Gym", saved.alias);
        assertEquals("Av. Juárez 10", saved.address_line1);
        // The country is filled in without the test typing it.
        assertEquals("México", saved.country);
        Spinner headerAddresses = main.findViewById(R.id.nav_view).findViewById(R.id.spnAddress);
        // The drawer header reloads as soon as the form saves, before any result reaches the map
        // or the tab.
        waitFor("the header's addresses (3003)", () -> headerAddresses.getCount() == 5);

        // Results go back along the chain: the form's result goes to the map, which finishes and
        // hands a result to main.
        shadowOf(map).receiveResult(formStarted.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(map.isFinishing());
        Intent back = shadowOf(map).getResultIntent();
        // The map passes the saved address's id on as "addressId", read here as 0 if absent.
        assertEquals(saved.id_address, back.getIntExtra("addressId", 0));
        shadowOf(main).receiveResult(mapStarted.intent, Activity.RESULT_OK, back);
        // The list grows from two rows to three once main has the result.
        waitFor("the listed address", () -> rows.getAdapter().getCount() == 3);
    }

    /** A place picked from the suggestions fills line 1 with its street, then its number. */
    @Test
    public void aPickedPlaceKeepsItsStreetNumber() {
        // This point has a separate street and number, unlike the setup's address that only has
        // lines.
        android.location.Address regina = FixedGeocoder.address(19.4330, -99.1250, "Calle Regina 15", "Centro");
        regina.setThoroughfare("Calle Regina");
        regina.setSubThoroughfare("15");
        FixedGeocoder.ADDRESSES.add(regina);
        deviceAt(LAT, LNG);
        NewAddressMapsActivity map = Robolectric.buildActivity(NewAddressMapsActivity.class).setup().get();
        PlacesAutocompleteTextView place = map.findViewById(R.id.txtPlace);
        waitFor("the geocoded street", () -> text(map, R.id.txtPlace).startsWith("Av. Juárez 10"));
        place.requestFocus();
        place.setText("Regina");
        waitFor("its suggestion", () -> place.getAdapter().getCount() == 1
                && place.getAdapter().getItem(0).toString().startsWith("Calle Regina"));
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("the map at the place", () -> mapAt(map, -99.1250));
        tap(map.getWindow().getDecorView(), text(map, R.id.lblSelect));
        NewAddress form = Robolectric.buildActivity(NewAddress.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Calle Regina, 15", text(form, R.id.txtAddressLine1));
    }

    /** A geocoder that knows no address may answer null: the map opens with an empty field. */
    @Test
    public void anUnknownPointLeavesTheFieldEmpty() {
        // With no known addresses the geocoder finds nothing for the device's point.
        FixedGeocoder.ADDRESSES.clear();
        deviceAt(LAT, LNG);
        NewAddressMapsActivity map = Robolectric.buildActivity(NewAddressMapsActivity.class).setup().get();
        // Idling lets the geocode run and answer before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(map, R.id.txtPlace));
    }

    @Test
    public void blankRequiredFieldsAreMarkedAndNothingSent() {
        loginDemo();
        // An empty Address model gives a form with every field blank.
        Intent intent = new Intent(context(), NewAddress.class).putExtra("address", new Address());
        NewAddress form = Robolectric.buildActivity(NewAddress.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.txtAlias)).setText("   ");
        form.findViewById(R.id.btnNewAddress).performClick();
        for (int id : new int[]{R.id.txtAlias, R.id.txtFullName, R.id.txtAddressLine1, R.id.txtCity, R.id.txtState, R.id.txtZipCode})
            assertEquals("Required field", String.valueOf(((TextView) form.findViewById(id)).getError()));
        // The second address line is optional, so it gets no error.
        assertNull(((TextView) form.findViewById(R.id.txtAddressLine2)).getError());
        assertFalse(form.isFinishing());
        // Nothing was posted: the user still has the two seeded addresses.
        assertEquals(2, server.data.user(1).addresses.size());
    }

    @Test
    public void aSavedAddressIsDeletedAfterConfirming() {
        addressesTab();
        assertTrue(shows(rows, "Home"));
        // The first row is the "Home" address, id 201, as the next test also relies on.
        rows.getChildAt(0).findViewById(R.id.trash).performClick();
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", confirm.getTitleText());
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor("the success", () -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("Deleted", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals(1, server.data.user(1).addresses.size());
        // Only address 202 is left after the delete.
        assertEquals(202, server.data.user(1).addresses.get(0).id_address);
        // Laying out the list again rebuilds its rows from the adapter, so shows() sees the list
        // after the delete.
        rows.layout(0, 0, 1000, 2000);
        assertFalse(shows(rows, "Home"));
    }

    @Test
    public void aDeletionErrorIsShownAndTheRowStays() {
        addressesTab();
        rows.getChildAt(0).findViewById(R.id.trash).performClick();
        // The address is removed on the server after the dialog opens but before confirming, so
        // the delete request fails with "Address not found".
        server.data.user(1).addresses.removeIf(a -> a.id_address == 201);
        confirmSweetAlert();
        waitFor("the error", () -> "Oops...".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        assertEquals("Address not found", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        rows.layout(0, 0, 1000, 2000);
        // The failed delete leaves the row in the list.
        assertTrue(shows(rows, "Home"));
    }
}
