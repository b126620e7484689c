/*
 * Tests the order details screen, which is opened through its own command with an order id. The
 * tests check the header, delivery address and item rows for a delivery order, and check that an
 * order deleted on the server turns into an error at the next refresh. For a pickup order they
 * check that reorder fills store 1's cart and starts the checkout activity, while add-to-cart only
 * confirms and starts nothing. Server state is read and changed through the server field that the
 * tests inherit.
 */
package io.cynodex.app.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderWizard;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.server.Data;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static io.cynodex.app.fragment.MyOrdersFragmentTest.command;
import static io.cynodex.app.fragment.MyOrdersFragmentTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An order's details, reorder from them. */
public class OrderDetailsFragmentTest extends AppTestBase {

    private static final int DETAILS = OrderDetailsFragment.SHOW_ORDER_DETAILS;

    @Test
    public void detailsShowHeaderAddressAndItems() {
        View view = command(openDemoMain(), DETAILS, 9001, "(CX-9001)");
        assertTrue(shows(view, "In progress") && shows(view, "Delivery"));
        // The address card joins name, street line and city with newlines, so the whole block is
        // matched as one text.
        assertTrue(shows(view, "Demo User\nAv. Madero 10, Depto 3, 06000\nCiudad de México"));
        RecyclerView items = view.findViewById(R.id.recItems);
        waitFor("the items", () -> items.getChildCount() == 3);
        View milk = items.getChildAt(0), bananas = items.getChildAt(1);
        assertTrue(shows(milk, "Whole milk") && shows(milk, "2 x $1.10 | 1 L"));
        // Milk is the missing item of 9001: its missing badge shows and its fulfilled row is gone,
        // while bananas, a fulfilled item, shows the reverse.
        assertEquals(View.VISIBLE, milk.findViewById(R.id.rl_missing_item).getVisibility());
        assertEquals(View.GONE, milk.findViewById(R.id.llFulfilled).getVisibility());
        assertEquals(View.GONE, bananas.findViewById(R.id.rl_missing_item).getVisibility());
        assertEquals(View.VISIBLE, bananas.findViewById(R.id.llFulfilled).getVisibility());
    }

    @Test
    public void orderGoneShowsErrorOnNextPoll() {
        command(openDemoMain(), DETAILS, 9001, "(CX-9001)");
        server.data.orders.remove(order(server, 9001));
        // Moves the main looper's clock ahead ten seconds so the screen's timed reload runs and
        // meets the removed order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Error: Order not found", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void reorderFillsTheCartAndOpensCheckout() {
        View view = command(openDemoMain(), DETAILS, 9003, "(CX-9003)");
        // Order 9003 is a pickup order, so its details show no address card.
        assertEquals(View.GONE, view.findViewById(R.id.card_address).getVisibility());
        view.findViewById(R.id.btn_reorder).performClick();
        // The checkout starts asynchronously after the reorder request, so the test peeks until an
        // intent is queued before taking it.
        waitFor("checkout", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderWizard.class.getName(), next.getComponent().getClassName());
        // Reorder has to select store 1's cart in the app's global state and put the order's two
        // products in that cart on the server.
        assertEquals(1, ApiGlobalInfo.getInstance().getStoreShopCart().id_store);
        assertEquals(2, server.data.cart(1).items.size());
    }

    @Test
    public void addToCartConfirmsAndStays() {
        View view = command(openDemoMain(), DETAILS, 9003, "(CX-9003)");
        view.findViewById(R.id.btn_add_cart).performClick();
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("The products were added to your cart",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        Data.CartItem avocados = server.data.cart(1).items.get(0);
        assertEquals(111, avocados.id_product);
        // The quantity is compared as a floating value with a zero delta, so it must be exactly 4.
        assertEquals(4, avocados.quantity, 0);
        // No queued activity means add-to-cart leaves the user on the details screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
