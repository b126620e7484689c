/*
 * Tests the coupon button on a store card of the cart panel opened by
 * ShopCartNavTest.openCartPanel: a store coupon, a global one, removing one and a refused one.
 * applyCoupon types a code into the coupon dialog and presses its positive button. Each check then
 * reads the card's discount fields and the coupon kept on cart 1 of the test server.
 */
package io.cynodex.app.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A coupon from a store card of the cart panel: apply, scope, remove, refusal. */
@Config(qualifiers = "h1600dp")
public class RVCartStoresAdapterTest extends AppTestBase {

    /**
     * Root of the cart panel, set again before each test.
     */
    private View nav;

    @Before
    public void openCart() {
        nav = ShopCartNavTest.openCartPanel().findViewById(R.id.cart_nav);
    }

    private View storeCard(String name) {
        return ShopCartNavTest.card(nav, name);
    }

    /**
     * Always uses Mercado Central's card, and takes the dialog to be the latest one shown.
     */
    private void applyCoupon(String code) {
        storeCard("Mercado Central").findViewById(R.id.btnCoupon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean showsDiscount(View card, String amount) {
        return shows(card.findViewById(R.id.lblDescuento), "Discount") && shows(card.findViewById(R.id.txtDescuento), amount);
    }

    @Test
    public void storeCouponDiscountsItsStoreOnlyAndIsRemovedAfterConfirming() {
        applyCoupon("CENTRAL10");
        // Mercado Central's cart is $13.50, so 10% off is $1.35, leaving $12.15.
        waitFor("the discount", () -> showsDiscount(storeCard("Mercado Central"), "$1.35"));
        assertEquals("CENTRAL10", server.data.cart(1).coupon.coupon_code);
        assertTrue(shows(storeCard("Mercado Central"), "$12.15"));
        // The bakery card shows no discount, because the coupon applies to store 1 only.
        assertFalse(storeCard("Panadería La Espiga").findViewById(R.id.txtDescuento).getVisibility() == View.VISIBLE);

        // With a coupon applied, the same button leads to its removal once the dialog's positive
        // button is pressed.
        storeCard("Mercado Central").findViewById(R.id.btnCoupon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the coupon to go", () -> server.data.cart(1).coupon == null);
        waitFor("the discount to go", () -> storeCard("Mercado Central").findViewById(R.id.txtDescuento).getVisibility() != View.VISIBLE);
    }

    @Test
    public void globalCouponDiscountsEveryStoreCart() {
        applyCoupon("WELCOME5");
        // Each store cart gets the full $5.00 off; the amount is not split between them.
        waitFor("the discounts", () -> showsDiscount(storeCard("Mercado Central"), "$5.00")
                && showsDiscount(storeCard("Panadería La Espiga"), "$5.00"));
    }

    @Test
    public void refusedCouponIsToasted() {
        applyCoupon("OLD5");
        waitFor("the toast", () -> lastToast() != null);
        // The toast puts the app's message and the server's error on two lines.
        assertEquals("The coupon could not be applied\nError: This coupon has expired", lastToast());
        assertNull(server.data.cart(1).coupon);
    }
}
