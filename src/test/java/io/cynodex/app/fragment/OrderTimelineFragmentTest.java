/*
 * Tests the order timeline screen, opened by its command for an order id. The tests check how many
 * steps delivery and pickup orders show and that a change to the order on the server reaches the
 * status line at the next ten-second poll. They cover the map and details buttons and the
 * missing-items row of order 9001, where accepting the suggestion replaces the item and removing
 * it drops the item. A suggestion that is no longer sold leaves the order unchanged and shows the
 * server's message.
 */
package io.cynodex.app.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderMapActivity;
import io.cynodex.server.Data;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static io.cynodex.app.fragment.MyOrdersFragmentTest.command;
import static io.cynodex.app.fragment.MyOrdersFragmentTest.current;
import static io.cynodex.app.fragment.MyOrdersFragmentTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track an order, resolve its missing items. */
public class OrderTimelineFragmentTest extends AppTestBase {

    private static String status(View view) {
        // Reads the status label as plain text so it can be compared within waits.
        return ((TextView) view.findViewById(R.id.txt_order_status)).getText().toString();
    }

    @Test
    public void timelineFollowsTheOrderAndOpensMapAndDetails() {
        MainActivity main = openDemoMain();
        View view = command(main, OrderTimelineFragment.SHOW_TIMELINE_ORDER, 9001, "CX-9001");
        // The in-progress delivery order 9001 shows six steps, against four for the picked-up
        // pickup order 9003 below.
        assertEquals(6, ((RecyclerView) view.findViewById(R.id.itemsList)).getAdapter().getItemCount());
        assertEquals("In progress", status(view));
        Data.Order o = order(server, 9001);
        o.order_status = "ready";
        o.delivery_status = 1;
        // The order was changed on the server only, so the screen shows it after the clock passes
        // the poll interval; ready with delivery status 1 is shown as On the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the next poll", () -> status(view).equals("On the way"));

        view.findViewById(R.id.btn_show_map).performClick();
        // Taking the started activity consumes it, and the map must receive the order's id under
        // the key orderId.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(9001, map.getIntExtra("orderId", 0));
        view.findViewById(R.id.btn_show_details).performClick();
        waitFor("the details", () -> current(main) instanceof OrderDetailsFragment
                && shows(current(main).getView(), "(CX-9001)"));
    }

    @Test
    public void pickedUpPickupOrderHasNoDeliverySteps() {
        View view = command(openDemoMain(), OrderTimelineFragment.SHOW_TIMELINE_ORDER, 9003, "CX-9003");
        assertEquals(4, ((RecyclerView) view.findViewById(R.id.itemsList)).getAdapter().getItemCount());
        assertEquals("Completed", status(view));
    }

    /** The missing-items row of order 9001, showing item 9101 (2 whole milk) and its suggestion. */
    private View missingRow(MainActivity main) {
        View view = command(main, OrderTimelineFragment.SHOW_TIMELINE_ORDER, 9001, "CX-9001");
        RecyclerView missing = view.findViewById(R.id.rv_missing_items);
        // The list fills after the order loads, so the row is read only once exactly one missing
        // item shows.
        waitFor("the missing item", () -> missing.getChildCount() == 1);
        View row = missing.getChildAt(0);
        assertTrue(shows(row, "Whole milk") && shows(row, "Qty: 2") && shows(row, "Organic milk"));
        return row;
    }

    @Test
    public void acceptingTheSuggestionReplacesTheItem() {
        MainActivity main = openDemoMain();
        missingRow(main).findViewById(R.id.btn_accept_missing).performClick();
        View missing = current(main).getView().findViewById(R.id.rv_missing_items);
        // Once no missing item remains, the whole missing-items list is hidden.
        waitFor("the row to go", () -> missing.getVisibility() == View.GONE);
        assertEquals("Item accepted", lastToast());
        Data.OrderItem item = order(server, 9001).items.get(0);
        // Item 9101 stays first in the order but now holds product 112, the suggested organic
        // milk, and is no longer marked missing.
        assertEquals(112, item.id_product);
        assertFalse(item.missing);
    }

    @Test
    public void removingTheMissingItemDropsItFromTheOrder() {
        MainActivity main = openDemoMain();
        missingRow(main).findViewById(R.id.btn_remove_item).performClick();
        View missing = current(main).getView().findViewById(R.id.rv_missing_items);
        waitFor("the row to go", () -> missing.getVisibility() == View.GONE);
        assertEquals("Item removed", lastToast());
        assertTrue(order(server, 9001).items.stream().noneMatch(i -> i.id_item == 9101));
        // Order 9001 had three items, so two remain after 9101 is dropped.
        assertEquals(2, order(server, 9001).items.size());
    }

    @Test
    public void suggestionNoLongerSoldShowsServerError() {
        MainActivity main = openDemoMain();
        View row = missingRow(main);
        // With no store prices, product 112 is sold nowhere and the server refuses the
        // replacement.
        server.data.product(112).storePrices.clear();
        row.findViewById(R.id.btn_accept_missing).performClick();
        waitFor("the error", () -> "The replacement is not available".equals(lastToast()));
        // After the refusal the item is still missing and the missing-items list stays on screen.
        assertTrue(order(server, 9001).items.get(0).missing);
        assertEquals(View.VISIBLE, current(main).getView().findViewById(R.id.rv_missing_items).getVisibility());
    }
}
