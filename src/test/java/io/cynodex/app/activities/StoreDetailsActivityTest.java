/*
 * Checks the store details screen against the backend's seed data. open() builds the activity for
 * a store id and waits until the loading indicator is gone; the first test instead reaches the
 * screen from the store's own page through its options dialog. Tests compare texts, schedule rows,
 * the map marker, the failure path and the share intents with the store loaded, and some edit the
 * backend's store data before opening.
 */
package io.cynodex.app.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.fragment.ProductsPagerFragment;
import io.cynodex.app.utils.YamFormatUtils;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreDetailsActivityTest extends AppTestBase {

    /**
     * The loading indicator going away is taken as the store's data being bound, so texts read
     * right after it are filled.
     */
    private static StoreDetailsActivity open(int storeId) {
        Intent intent = new Intent(context(), StoreDetailsActivity.class).putExtra("storeId", storeId);
        StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();
        waitFor("the store", () -> details.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return details;
    }

    private static String text(StoreDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void storeInformationFromTheStoreScreen() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle store = new Bundle();
        store.putInt("storeId", 1);
        store.putString("store_name", "Mercado Central");
        App.getApp().postCommand(3004, store);
        // The store page is up once a ProductsPagerFragment fills the content frame.
        waitFor("the store screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProductsPagerFragment);
        BottomNavigationView nav = main.findViewById(R.id.content_frame).findViewById(R.id.bottom_navigation);
        // Selecting the store options item shows a dialog, and its store information card starts
        // StoreDetailsActivity.
        nav.setSelectedItemId(R.id.action_store_options);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.cv_store_information).performClick();

        StoreDetailsActivity details = startedActivity(StoreDetailsActivity.class);
        waitFor("the store", () -> details.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Mercado Central", ((CollapsingToolbarLayout) details.findViewById(R.id.tbCollapse)).getTitle().toString());
        assertEquals("Fresh produce, dairy and bakery every day.", text(details, R.id.txtAboutUs).trim());
        assertEquals("Av. 5 de Mayo 20", text(details, R.id.txtAddressLine1));
        assertEquals("Ciudad de México, CDMX 06000", text(details, R.id.txtAddressLine2));
        assertEquals("Pickup: Free", text(details, R.id.lblPricePickup));
        assertEquals("Delivery: $2.50", text(details, R.id.lblPriceDelivery));
        assertEquals("Minimum order $10.00", text(details, R.id.lblMinDelivery));
        assertEquals(View.GONE, details.findViewById(R.id.llProvider).getVisibility());
        assertEquals(7, ((RecyclerView) details.findViewById(R.id.recSchedule)).getAdapter().getItemCount());

        // The recent-order card is filled later than the store itself, so it gets its own wait.
        waitFor("the latest order here", () -> details.findViewById(R.id.cv_recent_orders).getVisibility() == View.VISIBLE);
        assertEquals("CX-9001", text(details, R.id.txt_rec_code_order));
        // The map's view holds one child per marker here, with the Marker kept as its tag, which
        // is how the marker's title is read.
        ViewGroup map = (ViewGroup) details.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        waitFor("the store's marker", () -> map.getChildCount() == 1);
        assertEquals("Mercado Central", ((Marker) map.getChildAt(0).getTag()).getTitle());
    }

    @Test
    public void serveRowsFollowTheStore() {
        loginDemo();
        deviceAt(LAT, LNG);
        StoreDetailsActivity branch = open(2);
        // The expected text is built from the backend's own delivery price for store 2 at the
        // device's point and the same money formatter, so the check follows whatever price that
        // point yields.
        double price = server.data.deliveryPrice(server.data.store(2), LAT, LNG).price;
        waitFor("the delivery price here", () -> text(branch, R.id.lblPriceDelivery)
                .equals("Delivery: " + YamFormatUtils.getMoney((float) price)));

        // Store 5 loses its marker image before it opens, so its map has to use the default
        // marker.
        server.data.store(5).images.removeIf(image -> "marker".equals(image.name));
        StoreDetailsActivity pharmacy = open(5);
        // With no description the about text is the coming-soon string; the delivery row is hidden
        // and the courier row carries the price.
        assertEquals(pharmacy.getString(R.string.description_coming_soon), text(pharmacy, R.id.txtAboutUs).trim());
        assertEquals(View.GONE, pharmacy.findViewById(R.id.llDelivery).getVisibility());
        assertEquals("Courier: $3.00", text(pharmacy, R.id.lblPriceProvider));
        // No marker picture of its own: the default marker stands for it.
        ViewGroup map = (ViewGroup) pharmacy.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        waitFor("the store's marker", () -> map.getChildCount() == 1);
        assertEquals("Farmacia Luz", ((Marker) map.getChildAt(0).getTag()).getTitle());
    }

    @Test
    public void aStoreThatFailsToLoadSaysSoAndCloses() {
        // Store 99 is not in the backend, so loading fails; no login is needed for this path.
        Intent intent = new Intent(context(), StoreDetailsActivity.class).putExtra("storeId", 99);
        StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();
        waitFor("the error", () -> "Error: Store not found".equals(lastToast()));
        assertTrue(details.isFinishing());
    }

    @Test
    public void shareTheStoreLink() {
        loginDemo();
        StoreDetailsActivity details = open(1);
        // The shared link joins the app's host string with the store's path.
        String link = details.getString(R.string.host_url) + "/store/mercado-central";
        // The Facebook button ends in a toast whose text closes with a space and the link.
        details.findViewById(R.id.shareFacebook).performClick();
        assertTrue(lastToast().endsWith(" " + link));

        details.findViewById(R.id.shareTwitter).performClick();
        // The Twitter button starts a chooser; the actual send intent sits inside it under
        // EXTRA_INTENT as plain text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Visit my store " + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
