/*
 * Checks the recent-order card on store 1's details screen. storeWithCard opens that screen
 * directly and waits until the card shows order CX-9001 with its three items; each test then taps
 * one of the card's buttons and checks where the app goes and what the backend holds.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.view.View;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.fragment.OrderDetailsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static io.cynodex.app.fragment.MyOrdersFragmentTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's recent-order card: reorder, its details. */
public class RecentOrdersTest extends AppTestBase {

    private static StoreDetailsActivity storeWithCard() {
        Intent intent = new Intent(context(), StoreDetailsActivity.class).putExtra("storeId", 1);
        StoreDetailsActivity store = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();
        View card = store.findViewById(R.id.cv_recent_orders);
        // Visibility and both texts are awaited together, so no tap lands on a card that is still
        // empty.
        waitFor("the recent order", () -> card.getVisibility() == View.VISIBLE
                && shows(card, "CX-9001") && shows(card, "Whole milk, Bananas, Gala apples"));
        return store;
    }

    @Test
    public void reorderNowOpensCheckoutWithTheItems() {
        loginDemo();
        deviceAt(LAT, LNG);
        storeWithCard().findViewById(R.id.btn_reorder_now).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitFor("checkout", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderWizard.class.getName(), next.getComponent().getClassName());
        // The reorder has put all three of the order's items into cart 1.
        assertEquals(3, server.data.cart(1).items.size());
    }

    @Test
    public void viewDetailsLeavesTheStoreForTheOrder() {
        // The home activity must exist first, because the order details open in its content frame
        // once the store screen finishes.
        MainActivity main = openDemoMain();
        StoreDetailsActivity store = storeWithCard();
        store.findViewById(R.id.btn_view_order_details).performClick();
        assertTrue(store.isFinishing());
        waitFor("the details", () -> current(main) instanceof OrderDetailsFragment
                && shows(current(main).getView(), "(CX-9001)"));
    }
}
