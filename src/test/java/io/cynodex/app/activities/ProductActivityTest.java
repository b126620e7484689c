/*
 * Drives the product screen end to end on Robolectric against the test backend in server.data.
 * openProduct reaches a product the way a user does, from the home screen through a store's list,
 * and keeps the home activity in main so a test can check it after the product screen closes. Each
 * test then acts on the screen and checks both the views and the backend's records, such as the
 * cart contents or the rating counts. Every check on data that arrives later goes through waitFor,
 * and the tall qualifier keeps each add-on row attached so addon() can find it.
 */
package io.cynodex.app.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.models.Addon;
import io.cynodex.server.Data;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so the product screen shows all its add-ons. */
@Config(qualifiers = "h2000dp")
public class ProductActivityTest extends AppTestBase {
    /**
     * Set only by openProduct; the first test reads it after the product screen has finished, so
     * it must not be used before openProduct runs.
     */
    private MainActivity main;

    @Test
    public void addsTheChosenQuantityAndAddonsToTheCart() {
        ProductActivity product = openProduct(4, "Sourdough bread");
        RecyclerView addons = product.findViewById(R.id.normalAddons);
        // Both rows must be laid out before addon() looks them up, since it scans only the
        // attached children.
        waitFor("add-ons", () -> shows(addons, "Butter") && shows(addons, "Size"));
        addon(addons, "Butter").findViewById(R.id.rbAdd).performClick();
        ListView sizes = addon(addons, "Size").findViewById(R.id.lstAddons);
        // Position 1 picks the second row of the Size list; the cart's second add-on must then
        // carry that row's data, "Large:1.5".
        sizes.performItemClick(sizes.getChildAt(1), 1, 1);
        View screen = product.findViewById(android.R.id.content);
        tap(screen, "-");
        tap(screen, "+");
        assertEquals("2", text(product, R.id.txtQuantity));
        assertEquals("$10.00", text(product, R.id.txtTotal));

        product.findViewById(R.id.btnFab).performClick();
        // The add goes to the backend before the confirmation dialog shows, so this wait covers
        // the whole round trip.
        waitFor("the confirmation", () -> shows(dialog(), product.getString(R.string.product_added)));
        tap(dialog(), "OK");
        // Confirming closes the product screen; the home activity then shows the checkout card and
        // a cart badge equal to the chosen quantity.
        waitFor("the screen to close", product::isFinishing);
        waitFor("the checkout card", () -> main.findViewById(R.id.cvGoCheckout).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) main.findViewById(R.id.txt_badge_cart)).getText().toString());
        // Reads the backend's own record for cart 1, so the assertions prove what the app sent and
        // not only what it displays.
        Data.CartItem item = server.data.cart(1).items.get(0);
        assertEquals(106, item.id_product);
        assertEquals(4, item.id_store);
        // The delta overload means quantity is a floating value; a delta of 0 demands exactly 2.
        assertEquals(2, item.quantity, 0);
        assertEquals(2, item.addons.size());
        assertEquals(1001, item.addons.get(0).id_prodAddon);
        assertEquals(Addon.ADD, item.addons.get(0).value);
        assertEquals("Large:1.5", item.addons.get(1).data);
    }

    @Test
    public void anAlternativeReplacesTheProductAndTheImageOpensItsPictures() {
        // The alternative's price in store 1 is changed before the screen loads, so when shown it
        // must come up with a promo price of 2 and as unavailable.
        Data.StorePrice organic = server.data.price(server.data.product(112), 1);
        organic.promo = true;
        organic.real_price = 2;
        organic.active = false;
        ProductActivity product = openProduct(1, "Whole milk");
        View alternatives = product.findViewById(R.id.llAlternatives);
        waitFor("alternatives", () -> shows(alternatives, "Organic milk"));
        // Tapping an alternative swaps the product inside the same activity, so the title and the
        // alternatives list change in place.
        tap(alternatives, "Organic milk");
        CollapsingToolbarLayout title = product.findViewById(R.id.tbCollapse);
        waitFor("the alternative", () -> "Organic milk".equals(String.valueOf(title.getTitle())));
        // Once swapped, the list offers the first product back as its alternative.
        waitFor("its alternatives", () -> shows(alternatives, "Whole milk"));
        assertTrue(shows(product.findViewById(R.id.txtPromo), "$2.00"));
        assertEquals(View.VISIBLE, product.findViewById(R.id.cv_prod_desactived).getVisibility());

        // Back to the first: no promo and available, so neither shows.
        tap(alternatives, "Whole milk");
        waitFor("the first again", () -> "Whole milk".equals(String.valueOf(title.getTitle())));
        assertEquals(View.GONE, product.findViewById(R.id.txtPromo).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.cv_prod_desactived).getVisibility());
        waitFor("its alternatives", () -> shows(alternatives, "Organic milk"));

        // Tapping the product image starts the photo viewer, which fills its picture list on its
        // own.
        product.findViewById(R.id.imgProduct).performClick();
        PhotoActivity photos = startedActivity(PhotoActivity.class);
        RecyclerView pictures = photos.findViewById(R.id.rec_images);
        waitFor("its pictures", () -> pictures.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aRefusedAddShowsTheErrorAndStays() {
        ProductActivity product = openProduct(4, "Sourdough bread");
        // Deactivated only after the screen has loaded, so the screen still offers the add and the
        // refusal comes from the backend when the add is sent.
        server.data.product(106).storePrices.get(0).active = false;
        product.findViewById(R.id.btnFab).performClick();
        waitFor("the error", () -> shows(dialog(), "Error: This product is not available in this store"));
        // On a refusal the screen stays open and cart 1 gets nothing.
        assertFalse(product.isFinishing());
        assertTrue(server.data.cart(1).items.isEmpty());
    }

    @Test
    public void quickRatingTapsSendOnlyTheLastAndErrorsShow() {
        ProductActivity product = openProduct(1, "Bananas");
        assertEquals("no promo, no struck price", View.GONE, product.findViewById(R.id.txtPromo).getVisibility());
        // Two taps back to back, then the main looper's clock is moved 500 ms so any work posted
        // with a delay comes due before the counts are read.
        product.findViewById(R.id.ll_positive).performClick();
        product.findViewById(R.id.ll_negative).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the rating", () -> product.getString(R.string.product_rated).equals(lastToast()));
        assertEquals(View.VISIBLE, product.findViewById(R.id.lbl_rating_sent).getVisibility());
        assertEquals(14, server.data.product(101).positive);
        assertEquals(3, server.data.product(101).negative);
        // The negative animation belongs to the last tap, so it is the one that must load.
        LottieAnimationView played = product.findViewById(R.id.animation_negative);
        waitFor("its animation", () -> played.getComposition() != null);

        // With the product gone from the backend the next rating fails, and the failure reaches
        // the user as a toast.
        server.data.products.remove(server.data.product(101));
        product.findViewById(R.id.ll_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the error", () -> "Error: Product not found".equals(lastToast()));
    }

    /** Opens the store and taps the product's card, as a user does. */
    private ProductActivity openProduct(int storeId, String name) {
        // Each call starts from a fresh home screen and stores it in main; posting command 3004
        // with the store id in a bundle brings that store's list into the content frame, where the
        // product's name is waited for and tapped.
        main = homeScreen();
        Bundle args = new Bundle();
        args.putInt("storeId", storeId);
        App.getApp().postCommand(3004, args);
        View content = main.findViewById(R.id.content_frame);
        waitFor(name, () -> shows(content, name));
        tap(content, name);
        // The tap starts ProductActivity, which is returned for the test to drive.
        return startedActivity(ProductActivity.class);
    }

    /**
     * Gives the latest dialog's decor view, or a new empty view while no dialog has been shown
     * yet, so checks run inside waitFor get a view instead of null.
     */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? new View(context()) : dialog.getWindow().getDecorView();
    }

    /**
     * Searches only the rows the RecyclerView has attached, so an add-on that is not laid out is
     * not found and the test fails with an AssertionError naming it.
     */
    private static View addon(RecyclerView addons, String name) {
        for (int i = 0; i < addons.getChildCount(); i++)
            if (shows(addons.getChildAt(i), name))
                return addons.getChildAt(i);
        throw new AssertionError("no add-on " + name);
    }

    /**
     * A view that is not a TextView fails the cast.
     */
    private static String text(ProductActivity product, int id) {
        return ((TextView) product.findViewById(id)).getText().toString();
    }
}
