/*
 * Runs the app as the build for store 1: StoreApp's resources answer 1 for R.integer.app_store_id,
 * and everything else is App's code. The tests check that login and the splash skip the location
 * screen and open MainActivity on store 1's catalogue. They also check that choosing branch 2 in
 * the drawer spinner saves the choice and reloads the cart, catalogue and covered categories
 * screen. The orders list must show only the store's orders and stop reloading once left. The
 * chosen branch lives in App's statics, so forgetBranch clears it after every test.
 */
package io.cynodex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.fragment.CategoryFragment;
import io.cynodex.app.fragment.MyOrdersFragment;
import io.cynodex.app.fragment.ProductsPagerFragment;
import io.cynodex.app.models.ShopCart;
import io.cynodex.app.models.ShopCartItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app built for store 1 (branches 2 and 3, 3 inactive). */
@Config(application = StoreAppTest.StoreApp.class)
public class StoreAppTest extends AppTestBase {

    /** App whose resources say app_store_id = 1; the rest is App's own code. */
    public static class StoreApp extends App {
        /**
         * Created on first use and then reused, so every caller gets the same wrapped Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wraps the base assets, display metrics and configuration in a subclass that
                // changes one integer lookup.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getInteger(int id) {
                        // Only app_store_id is replaced; every other id falls through to the real
                        // resources.
                        return id == R.integer.app_store_id ? 1 : super.getInteger(id);
                    }
                };
            }
            return resources;
        }
    }

    private MainActivity main;

    /** The chosen branch lives in App's statics, which outlast a test (a new process reads prefs). */
    @After
    public void forgetBranch() {
        // Zero and null clear the chosen branch, so the next test starts from the store itself.
        App.setBranchId(0);
        App.setBranchName(null);
    }

    private MainActivity openMain() {
        loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /**
     * Waits for a start, then consumes it, so two calls in a row return two separate starts.
     */
    private static Intent nextStarted() {
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Store id of each cart item in order; a single-element list means every item belongs to that
     * one store.
     */
    private static List<Integer> cartStores() {
        List<Integer> stores = new ArrayList<>();
        ShopCart cart = ApiGlobalInfo.getInstance().getShopCart();
        for (ShopCartItem item : cart.items)
            stores.add(item.id_store);
        return stores;
    }

    @Test
    public void signInGoesStraightToTheStoresCatalogue() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.txtEmail)).getEditText().setText("demo");
        ((TextInputLayout) login.findViewById(R.id.txtPassword)).getEditText().setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // In this build login goes straight to MainActivity, and App.hasLocation stays false.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(App.hasLocation());

        // With the session just saved, the splash also opens MainActivity.
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProductsPagerFragment home = (ProductsPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The home catalogue is opened for store 1, the value from the overridden resource.
        assertEquals(1, home.getArguments().getInt("storeId"));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.GONE, header.findViewById(R.id.spnAddress).getVisibility());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void switchingBranchReloadsTheStoreAndItsCart() {
        openMain();
        // Products go in for more than one store; after getShopCartInfo the cart must list only
        // store 1's items, with itemsCount 2.
        putInCart(101, 1, 2);
        putInCart(106, 4, 2);
        putInCart(102, 2, 2);
        ApiGlobalInfo.getInstance().getShopCartInfo();
        waitFor("the store's cart", () -> cartStores().equals(java.util.Collections.singletonList(1)));
        assertEquals(2, (int) ApiGlobalInfo.getInstance().getShopCart().itemsCount);

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        Spinner branches = header.findViewById(R.id.spnBranches);
        // The spinner fills asynchronously with the store's two branches; a selected view means it
        // is laid out.
        waitFor("the branches", () -> branches.getCount() == 2 && branches.getSelectedView() != null);
        assertEquals(main.getString(R.string.stores), ((TextView) header.findViewById(R.id.lblTitle)).getText().toString());
        // Adapter entries are maps with a "store" key; position 1 is branch 2.
        assertEquals("Mercado Central (Norte)", ((java.util.Map<String, String>) branches.getItemAtPosition(1)).get("store"));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened first so the test can see that choosing a branch closes it.
        drawer.openDrawer(GravityCompat.START);
        // Choosing position 1 selects branch 2, which must reach App, the branch_id preference,
        // the drawer and the cart in turn.
        branches.setSelection(1);
        waitFor("the branch chosen", () -> App.getStoreId() == 2);
        assertEquals("Mercado Central (Norte)", App.getAppStoreName());
        assertEquals("2", main.getSharedPreferences("ggPreferences", Context.MODE_PRIVATE).getString("branch_id", null));
        waitFor("the drawer closed", () -> !drawer.isDrawerOpen(GravityCompat.START));
        waitFor("the branch's cart", () -> cartStores().equals(java.util.Collections.singletonList(2)));

        // The catalogue's store-options item opens a dialog that must now name the branch.
        ProductsPagerFragment catalogue = (ProductsPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((android.support.design.widget.BottomNavigationView) catalogue.getView().findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_store_options);
        assertEquals("Mercado Central (Norte)", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.txt_store_name)).getText().toString());
    }

    /** The categories screen, covered while another branch is chosen, shows that branch's on return. */
    @Test
    public void categoriesFollowABranchChosenWhileCovered() throws Exception {
        openMain();
        android.support.v4.app.FragmentManager screens = main.getSupportFragmentManager();
        View content = main.findViewById(R.id.content_frame);
        ((android.support.design.widget.BottomNavigationView) content.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_store_options);
        // The store-options dialog's explore-categories card opens CategoryFragment; Pharmacy is
        // listed for store 1 but, as the last assertion shows, not for branch 2.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cv_explore_categories).performClick();
        waitFor("the store's categories", () -> screens.findFragmentById(R.id.content_frame) instanceof CategoryFragment
                && shows(content, "Pharmacy"));
        // Opening a category covers CategoryFragment with a product pager, leaving it on the back
        // stack.
        tap(content, "Dairy");
        waitFor("the category's products", () -> screens.findFragmentById(R.id.content_frame) instanceof ProductsPagerFragment);

        Spinner branches = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.spnBranches);
        waitFor("the branches", () -> branches.getCount() == 2 && branches.getSelectedView() != null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        branches.setSelection(1);
        waitFor("the branch chosen", () -> App.getStoreId() == 2 && !drawer.isDrawerOpen(GravityCompat.START));
        // Lets the branch's pending requests finish before the covered screen is shown again.
        waitForReplies();

        // Going back uncovers the categories screen, which must now list branch 2's categories:
        // Dairy but not Pharmacy.
        main.onBackPressed();
        waitFor("the branch's categories", () -> shows(content, "Dairy"));
        assertFalse(shows(content, "Pharmacy"));
    }

    @Test
    public void ordersListOnlyTheStores() throws Exception {
        openMain();
        // The orders item is handed straight to the activity's listener instead of being tapped.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_orders));
        waitFor("my orders", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyOrdersFragment);
        ViewPager tabs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
        // Tab 1 is the order history.
        tabs.setCurrentItem(1);
        List<String> codes = new ArrayList<>();
        // The pager keeps several pages as children; every row code is collected again on each try
        // until CX-9003 appears.
        waitFor("the history", () -> {
            codes.clear();
            for (int page = 0; page < tabs.getChildCount(); page++) {
                RecyclerView rows = tabs.getChildAt(page).findViewById(R.id.cardList);
                for (int i = 0; rows != null && i < rows.getChildCount(); i++)
                    codes.add(((TextView) rows.getChildAt(i).findViewById(R.id.lblCode)).getText().toString());
            }
            return codes.contains("(CX-9003)");
        });
        assertTrue(codes.contains("(CX-9001)"));
        // CX-9002 must be missing while CX-9001 and CX-9003 appear, so the list is filtered to
        // this store.
        assertFalse(codes.contains("(CX-9002)"));

        // Once left, the lists no longer reload when the branch changes.
        main.onBackPressed();
        // Server calls recorded after this point come from the branch change below.
        int before = server.calls.size();
        Spinner branches = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.spnBranches);
        waitFor("the branches", () -> branches.getCount() == 2 && branches.getSelectedView() != null);
        branches.setSelection(1);
        waitFor("the branch chosen", () -> App.getStoreId() == 2);
        waitForReplies();
        List<String> calls = new ArrayList<>(server.calls);
        // No order.list call after leaving shows that the orders screen has stopped reloading.
        assertFalse(calls.subList(before, calls.size()).contains("order.list"));
    }
}
