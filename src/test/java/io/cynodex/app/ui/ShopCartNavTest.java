/*
 * Tests the cart side panel of MainActivity for a demo user whose cart is built on the test
 * server. openCartPanel sets the login, location and two items before the activity starts, then
 * opens the panel. The tests change quantities and swipe rows or store cards away, then check both
 * the panel's text and cart 1 on the server. card and swipe are static so that
 * RVCartStoresAdapterTest can use them too.
 */
package io.cynodex.app.ui;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.server.Data;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cart panel: store cards, quantities, swiping items and stores away. */
@Config(qualifiers = "h1600dp")
public class ShopCartNavTest extends AppTestBase {

    private MainActivity main;
    private View nav;

    /** Cheese x3 at Mercado Central (store 1), conchas x3 at the bakery (store 4), panel open. */
    private void openCart() {
        main = openCartPanel();
        nav = main.findViewById(R.id.cart_nav);
        // Every test here relies on openCartPanel leaving the drawer open at the END side.
        assertTrue(drawer().isDrawerOpen(GravityCompat.END));
    }

    public static MainActivity openCartPanel() {
        // Everything is set before the activity is built, so its first cart load sees 3 of product
        // 105 at store 1 and 3 of product 108 at store 4.
        loginDemo();
        deviceAt(LAT, LNG);
        putInCart(105, 1, 3);
        putInCart(108, 4, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the cart", () -> shows(main.findViewById(R.id.recCartStores), "Concha"));
        // Posts app command 3005. The 700 frames give the drawer's animation time to finish, and
        // openCart then asserts the panel is open.
        App.getApp().postCommand(3005, null);
        frames(700);
        return main;
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    /** The card (item row or store card) holding the text. */
    public static View card(View root, String text) {
        View view = find(root, text);
        // Walks up the parents to the nearest card_view, so both item rows and store cards are
        // found from any text inside them.
        while (view.getId() != R.id.card_view)
            view = (View) view.getParent();
        return view;
    }

    /** Drags the card's swipe layout to the left, as a finger would. */
    static void swipe(View card) {
        View swipe = card.findViewById(R.id.swipe);
        // The touch starts 10 px from the right edge at half height. Twelve moves of 20 px carry
        // it 240 px left, and the up event lands there 260 ms after the down.
        float x = swipe.getWidth() - 10, y = swipe.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dx = 20; dx <= 240; dx += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, x - 240, y, 0));
    }

    /**
     * The quantity of the product in cart 1 on the server, or 0 when it is not there.
     */
    private double quantity(int productId) {
        for (Data.CartItem item : server.data.cart(1).items)
            if (item.id_product == productId)
                return item.quantity;
        return 0;
    }

    @Test
    public void panelShowsStoreCartsAndPlusRaisesTheQuantity() {
        openCart();
        assertTrue(shows(nav, "Mercado Central"));
        assertTrue(shows(nav, "Panadería La Espiga"));
        // 3 cheeses come to $13.50, so each costs $4.50. Two taps make 5, which is $22.50.
        assertTrue(shows(nav, "$13.50"));
        View row = card(nav, "Oaxaca cheese");
        row.findViewById(R.id.btnPlusOne).performClick();
        row.findViewById(R.id.btnPlusOne).performClick();
        waitFor("the new quantity", () -> quantity(105) == 5);
        waitFor("the reloaded panel", () -> shows(nav, "$22.50"));

        nav.findViewById(R.id.txt_continue_shopping).performClick();
        frames(700);
        assertFalse(drawer().isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void plusSendsTheQuantityOnADeviceWithOtherDigits() {
        openCart();
        Locale before = Locale.getDefault();
        // Per the test's name, this locale writes other digits; the server must still receive 4.
        // The finally block restores the default so later tests are unaffected.
        Locale.setDefault(new Locale("mr"));
        try {
            card(nav, "Oaxaca cheese").findViewById(R.id.btnPlusOne).performClick();
            // Stops on either a changed quantity or an error toast, so a refused request fails on
            // the assertion rather than by timing out.
            waitFor("the reply", () -> quantity(105) != 3 || lastToast() != null);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(4, quantity(105), 0);
    }

    @Test
    public void minusToZeroRemovesTheItem() {
        openCart();
        View row = card(nav, "Concha");
        // Three taps take the conchas from 3 to 0, leaving one item, the cheese.
        for (int i = 0; i < 3; i++)
            row.findViewById(R.id.btnMinusOne).performClick();
        waitFor("the item to go", () -> server.data.cart(1).items.size() == 1);
        waitFor("the bakery card to go", () -> !shows(nav, "Panadería La Espiga"));
    }

    @Test
    public void swipedItemIsRemovedAfterConfirming() {
        openCart();
        swipe(card(nav, "Oaxaca cheese"));
        // A slow server: the row goes as soon as the user confirms, before the server answers.
        synchronized (server.data) {
            confirmSweetAlert();
            frames(100);
            assertFalse(shows(nav, "Oaxaca cheese"));
        }
        waitFor("the item to go", () -> quantity(105) == 0);
        // After the reply, the panel is redrawn, and that redraw must not bring the row back.
        frames(100);
        assertFalse(shows(nav, "Oaxaca cheese"));
        assertTrue(shows(nav, "Concha"));
    }

    @Test
    public void swipedStoreCardRemovesAllItsItems() {
        loginDemo();
        // Product 101 joins store 1 before openCart, so the swiped store card holds two items.
        putInCart(101, 1, 1);
        openCart();
        swipe(card(nav, "Mercado Central"));
        // A slow server, which may answer the reload before the removals.
        synchronized (server.data) {
            confirmSweetAlert();
            frames(100);
            assertFalse(shows(nav, "Mercado Central"));
        }
        waitFor("the store's items to go", () -> server.data.cart(1).items.stream().noneMatch(i -> i.id_store == 1));
        // The app's own copy of the cart must also lose store 1, which shows that a reload came
        // after the removals.
        waitFor("a reload after the removals", () -> ApiGlobalInfo.getInstance().getShopCart().items.stream().noneMatch(i -> i.id_store == 1));
        frames(100);
        assertFalse(shows(nav, "Mercado Central"));
        assertTrue(shows(nav, "Concha"));
    }

    @Test
    public void quantityErrorIsToasted() {
        openCart();
        // Product 105 is removed from the server's cart without the app knowing, so the plus is
        // refused.
        server.data.cart(1).items.removeIf(i -> i.id_product == 105);
        card(nav, "Oaxaca cheese").findViewById(R.id.btnPlusOne).performClick();
        waitFor("the toast", () -> lastToast() != null);
        assertEquals("Error: This item is no longer in your cart", lastToast());
    }
}
