/*
 * Tests OrderMapActivity, which polls the test server for one order and shows store, customer and
 * driver markers with a foldable info panel. Tests change the server's order record, then advance
 * the main looper ten seconds so the screen polls again. Markers are found by their title among
 * the children of the map view's first child. onTheWay turns order 9001 into a ready delivery with
 * the first driver partway to the customer.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.model.Marker;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.R;
import io.cynodex.server.Data;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static io.cynodex.app.fragment.MyOrdersFragmentTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow an order on a live map. */
public class OrderMapActivityTest extends AppTestBase {

    private ActivityController<OrderMapActivity> open(int orderId) {
        loginDemo();
        Intent intent = new Intent(context(), OrderMapActivity.class).putExtra("orderId", orderId);
        // setup() runs create, start and resume, so the first request for the order is already
        // under way.
        return Robolectric.buildActivity(OrderMapActivity.class, intent).setup();
    }

    /** The marker the map stand-in shows with this title, or null. */
    private static Marker marker(OrderMapActivity map, String title) {
        // Each marker is a child view whose content description is the marker's title and whose
        // tag is the Marker itself.
        ViewGroup surface = (ViewGroup) ((ViewGroup) map.findViewById(R.id.mapTrack)).getChildAt(0);
        for (int i = 0; i < surface.getChildCount(); i++)
            if (title.equals(surface.getChildAt(i).getContentDescription()))
                return (Marker) surface.getChildAt(i).getTag();
        return null;
    }

    private static void next10s() {
        // Ten seconds of looper time is enough for the screen's next poll, which the tests rely
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The order's driver is halfway between store and customer. */
    private Data.Order onTheWay() {
        // The order object lives in the server's data, so changing it here shows up on the next
        // poll.
        Data.Order o = order(server, 9001);
        o.order_status = "ready";
        o.delivery_status = 1;
        o.driver = server.data.drivers.get(0);
        o.delivery_lat = 19.4345;
        o.delivery_lng = -99.139;
        return o;
    }

    @Test
    public void markersFollowTheDriverAndPanelFolds() {
        Data.Order o = onTheWay();
        OrderMapActivity map = open(9001).get();
        View root = map.findViewById(android.R.id.content);
        waitFor("the driver", () -> marker(map, "luis.driver") != null);
        assertNotNull(marker(map, "Mercado Central"));
        assertEquals(o.latitude, marker(map, "demo").getPosition().latitude, 1e-9);
        assertTrue(shows(root, "On the way") && shows(root, "Driver: luis.driver")
                && shows(root, "Customer: demo") && shows(root, "Store: Mercado Central"));

        o.delivery_status = 2;
        // The driver is moved onto the customer's own position.
        o.delivery_lat = o.latitude;
        o.delivery_lng = o.longitude;
        next10s();
        waitFor("the arrival", () -> shows(root, "The order has arrived"));
        // Two more seconds pass before the driver marker is read, by which time it sits at the
        // customer's longitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(o.longitude, marker(map, "luis.driver").getPosition().longitude, 1e-9);

        Button fold = map.findViewById(R.id.btn_expandable);
        fold.performClick();
        // Folding hides the panel and relabels the button; the second click shows it again.
        assertEquals(View.GONE, map.findViewById(R.id.expandable_layout).getVisibility());
        assertEquals("Show info", fold.getText().toString());
        fold.performClick();
        assertTrue(shows(root, "Driver: luis.driver"));
    }

    @Test
    public void pickupOrderHidesDeliveryStatus() {
        OrderMapActivity map = open(9003).get();
        View root = map.findViewById(android.R.id.content);
        waitFor("the store", () -> marker(map, "Mercado Central") != null);
        // Order 9003 is a pickup order, so the delivery status row is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.ll_order_status).getVisibility());
        assertTrue(shows(root, "No driver assigned yet"));
    }

    @Test
    public void pollingGoesOnAfterReturning() {
        ActivityController<OrderMapActivity> controller = open(9001);
        View root = controller.get().findViewById(android.R.id.content);
        waitFor("the order", () -> shows(root, "Waiting for delivery"));
        // The order changes while the screen is paused; the arrival of "On the way" shows that
        // polling went on after resume.
        controller.pause();
        onTheWay();
        controller.resume();
        next10s();
        waitFor("the driver on the way", () -> shows(root, "On the way"));
    }
}
