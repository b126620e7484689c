/*
 * Tests the my-orders screen in a demo session. It opens the screen from the navigation drawer,
 * waits for each pager page's list to fill, then clicks cards to reach the timeline or the details
 * screen. A session cleared on the server makes the list load end in an error dialog. The class
 * also holds static helpers that the other order-screen tests import: current reads the fragment
 * in the main content frame, command posts an app command for one order and waits for its screen,
 * and order looks an order up in the backend server's data.
 */
package io.cynodex.app.fragment;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.server.BackendServer;
import io.cynodex.server.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My orders; helpers for the order screens' tests. */
public class MyOrdersFragmentTest extends AppTestBase {

    public static Fragment current(MainActivity main) {
        // Callers may get null here or a fragment without a view, so every use inside a waitFor
        // checks getView() before reading the screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Posts the command for one order and returns the screen's view once it shows the code. */
    public static View command(MainActivity main, int code, int orderId, String shown) {
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        App.getApp().postCommand(code, args);
        // The view is read only after this wait passes, so callers get the screen that shows the
        // expected text rather than whatever filled the frame before the command ran.
        waitFor("order " + orderId, () -> current(main).getView() != null && shows(current(main).getView(), shown));
        return current(main).getView();
    }

    public static Data.Order order(BackendServer server, int id) {
        // get() throws NoSuchElementException when no order has the id, so a wrong id fails the
        // test at once.
        return server.data.orders.stream().filter(o -> o.id_order == id).findFirst().get();
    }

    /** The page's list, once its orders came: page 0 active, 1 history. */
    private static RecyclerView list(MainActivity main, int page, int rows) {
        waitFor("my orders", () -> current(main) instanceof MyOrdersFragment && current(main).getView() != null);
        ViewPager pager = current(main).getView().findViewById(R.id.pager);
        // More than two children means the tab strip plus both pages; index 1 + page below would
        // not exist before that.
        waitFor("page " + page, () -> pager.getChildCount() > 2);
        // After the tab strip, the pages in the order they were made: the current one first.
        RecyclerView found = pager.getChildAt(1 + page).findViewById(R.id.cardList);
        // The wait needs an exact count, so list(main, 1, 3) returns only once the history page
        // holds three cards.
        waitFor(rows + " rows", () -> found.getChildCount() == rows);
        return found;
    }

    private static void openMyOrders(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action as a tap would; the 0 passes no flags.
        nav.getMenu().performIdentifierAction(R.id.nav_orders, 0);
    }

    @Test
    public void activeOpensTimelineAndHistoryOpensDetails() {
        MainActivity main = openDemoMain();
        openMyOrders(main);
        View card = list(main, 0, 1).getChildAt(0);
        assertTrue(shows(card, "(CX-9001)") && shows(card, "In progress") && shows(card, "Delivery"));
        card.performClick();
        waitFor("the timeline of 9001", () -> current(main) instanceof OrderTimelineFragment
                && shows(current(main).getView(), "CX-9001"));
        // Going back rebuilds my orders, so list() below waits again for the screen and its pages
        // instead of reusing the old card.
        main.onBackPressed();
        card = list(main, 1, 3).getChildAt(2);
        assertTrue(shows(card, "(CX-9003)") && shows(card, "Picked up") && shows(card, "Pickup"));
        card.performClick();
        waitFor("the details of 9003", () -> current(main) instanceof OrderDetailsFragment
                && shows(current(main).getView(), "(CX-9003)"));
    }

    @Test
    public void listErrorIsShown() {
        MainActivity main = openDemoMain();
        // Clearing both sessions and tokens makes the server reject the list request, which the
        // screen shows as the session-expired error asserted below.
        server.data.sessions.clear();
        server.data.tokens.clear();
        openMyOrders(main);
        waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Error: Your session has expired, please log in again",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }
}
