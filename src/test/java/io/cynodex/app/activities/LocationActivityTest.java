/*
 * Tests LocationActivity, where the user chooses the location the app works from, with the device
 * geocoder answering from FixedGeocoder's fixed list. Most tests open the screen, wait for the map
 * centre's address, then pan the map, type a place, pick a saved address or use the device fix.
 * They then check App's last location and manual flag, Config's locationName and which activity
 * was started. startedMain and the peek-then-take checks read the application's queue of started
 * intents, so each start is seen once. The last test makes the same choice from the drawer header
 * spinner in MainActivity.
 */
package io.cynodex.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.FixedGeocoder;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.utils.Config;

import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With this shadow, Geocoder calls answer from FixedGeocoder.ADDRESSES rather than a real service.
 */
@org.robolectric.annotation.Config(shadows = FixedGeocoder.class)
public class LocationActivityTest extends AppTestBase {

    @Before
    public void addresses() {
        // ADDRESSES is static and shared with other test classes, so it is emptied before each
        // test to drop entries a previous test added.
        FixedGeocoder.ADDRESSES.clear();
        FixedGeocoder.ADDRESSES.add(FixedGeocoder.address(19.4330, -99.1335, "Av. Madero 10", "Centro"));
        // Both points share a latitude and differ only in longitude, so a sideways drag moves the
        // centre from the first to the second.
        FixedGeocoder.ADDRESSES.add(FixedGeocoder.address(19.4330, -99.1250, "Calle Regina 15", "Centro"));
        // Only the second address carries a separate street and number; typedPlaceMovesTheMapThere
        // expects the name built from these two, joined by a comma.
        FixedGeocoder.ADDRESSES.get(1).setThoroughfare("Calle Regina");
        FixedGeocoder.ADDRESSES.get(1).setSubThoroughfare("15");
    }

    private static LocationActivity open(Intent intent) {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        TextView place = activity.findViewById(R.id.txtPlace);
        // setup() returns before the reverse geocode of the centre arrives, so callers wait until
        // txtPlace is no longer empty.
        waitFor("the map centre's address", () -> place.getText().length() > 0);
        return activity;
    }

    /** Whether the app started MainActivity since the last look (permission requests aside). */
    private static boolean startedMain() {
        // getNextStartedActivity removes each intent it returns, so the loop drains the whole
        // queue. It skips intents without a component, such as permission requests, and stops
        // early at the first MainActivity start.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()))
                return true;
        return false;
    }

    /** A finger drags the map from its centre by dx pixels. */
    private static void drag(LocationActivity activity, float dx) {
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The gesture starts at the view's centre; with a negative dx the finger moves left.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up all share one timestamp, and the move is split into two halves of
        // dx so the map sees a drag before the finger lifts.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void panTheMapAndSelectItsCentre() {
        // The screen centres on the device fix, which the fixed geocoder names as the first
        // address.
        deviceAt(LAT, LNG);
        LocationActivity activity = open(new Intent());
        TextView place = activity.findViewById(R.id.txtPlace);
        assertEquals("Av. Madero 10, Centro", place.getText().toString());

        // Dragging left by 200 pixels moves the centre east, from longitude -99.1335 to the second
        // address at -99.1250.
        drag(activity, -200);
        waitFor("the new centre's address", () -> place.getText().toString().equals("Calle Regina 15, Centro"));
        activity.findViewById(R.id.lblSelect).performClick();
        // Peeking leaves the intent queued, so the assert below can take it and check its target.
        waitFor("the home screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Location chosen = App.getApp().getLastLocation();
        // A map pick counts as a manual location, and locationName gets only the street, not the
        // neighbourhood that txtPlace also shows.
        assertTrue(App.getApp().isManualLocation());
        assertEquals(-99.1250, chosen.getLongitude(), 1e-5);
        assertEquals("Calle Regina 15", Config.getInstance().getValue("locationName", ""));
    }

    @Test
    public void useMyLocationNeedsADetectedFix() {
        // No deviceAt call here, so the device has no fix, and the screen is not waited on for an
        // address.
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        activity.findViewById(R.id.txtUseMyLocation).performClick();
        assertEquals(activity.getString(R.string.no_location_detected), lastToast());
        // Running the main looper's pending tasks makes any delayed start visible before
        // startedMain looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(startedMain());

        // A manual location is set first so the test can see that using the device fix clears the
        // flag.
        App.getApp().setManualLocation(new Location(""), "Somewhere");
        deviceAt(LAT, LNG);
        activity.findViewById(R.id.txtUseMyLocation).performClick();
        waitFor("the home screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertFalse(App.getApp().isManualLocation());
        assertEquals(LNG, App.getApp().getLastLocation().getLongitude(), 1e-9);
    }

    @Test
    public void savedAddressThenContinue() {
        loginDemo();
        deviceAt(LAT, LNG);
        LocationActivity activity = open(new Intent());
        Spinner saved = activity.findViewById(R.id.spnAddress);
        // This screen's spinner holds the demo user's two saved addresses; the drawer header below
        // shows more rows for the same user.
        waitFor("the saved addresses", () -> saved.getCount() == 2);
        // Row 1 is the office, whose longitude the next lines expect.
        saved.setSelection(1);
        waitFor("the office chosen", () -> "Office".equals(Config.getInstance().getValue("locationName", "")));
        assertEquals(-99.163, App.getApp().getLastLocation().getLongitude(), 1e-5);

        View next = activity.findViewById(R.id.btnContinue);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        waitFor("the home screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedPlaceMovesTheMapThere() {
        deviceAt(LAT, LNG);
        LocationActivity activity = open(new Intent());
        PlacesAutocompleteTextView place = activity.findViewById(R.id.txtPlace);
        place.requestFocus();
        place.setText("Regina");
        // The list may still hold the suggestion for the map centre's text until Regina's arrive.
        waitFor("suggestions", () -> place.getAdapter().getCount() == 1
                && place.getAdapter().getItem(0).toString().startsWith("Calle Regina"));
        // Calling the listener with position 0 picks the single suggestion without showing the
        // dropdown.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("the map at the place", () -> mapAt(activity, -99.1250));
        activity.findViewById(R.id.lblSelect).performClick();
        assertEquals(-99.1250, App.getApp().getLastLocation().getLongitude(), 1e-5);
        // The place's own street and number name it, not a geocode of the map's centre.
        assertEquals("Calle Regina, 15", Config.getInstance().getValue("locationName", ""));
    }

    @Test
    public void onlyApproximateLocationAllowedIsNotAskedForAgain() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen asks for location permissions on start; the request is kept so its code and
        // permissions can be answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The same request object means the screen made no new request after this answer.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    /** The drawer header's spinner: a saved address, then "other location" and a map pick. */
    @SuppressWarnings("unchecked")
    @Test
    public void drawerHeaderChoosesTheLocation() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner header = main.findViewById(R.id.nav_view).findViewById(R.id.spnAddress);
        // Index 2 is the office; index 3 opens the location screen for "other location".
        waitFor("the saved addresses", () -> header.getCount() == 4);
        header.setSelection(2);
        waitFor("the office chosen", () -> App.getApp().isManualLocation());
        assertEquals("Office", Config.getInstance().getValue("locationName", ""));

        header.setSelection(3);
        waitFor("the location screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The header starts the location screen with "finish", so it only closes when done instead
        // of starting MainActivity.
        assertTrue(next.getBooleanExtra("finish", false));
        LocationActivity activity = open(next);
        activity.findViewById(R.id.lblSelect).performClick();
        waitFor("the location screen to close", activity::isFinishing);
        // Nothing is left in the queue, so the pick only finished the screen and did not start
        // MainActivity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The header reloads the saved addresses first, then selects the map pick.
        waitFor("the map pick in the header", () -> main.getString(R.string.custom)
                .equals(((Map<String, String>) header.getSelectedItem()).get("name")));
        // The map pick's row keeps the street of the centre, which here is the first fixed
        // address.
        assertEquals("Av. Madero 10", ((Map<String, String>) header.getSelectedItem()).get("address"));
        // The count goes from 4 to 5 because the map pick is added as its own row.
        assertEquals("the spinner counts the map pick among its rows", 5, header.getCount());
    }
}
