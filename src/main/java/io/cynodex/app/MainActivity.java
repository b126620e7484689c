/*
 * Sets up the menu drawer, the header, the cart panel and the search box, puts the start screen in
 * place on first creation, and registers itself with App so that posted commands reach onCommand.
 * Each known command either puts a new screen in content_frame through show, which adds it to the
 * back stack, or opens or closes the cart drawer, or asks the header for the user's address. A
 * submitted search goes to the registered listeners and to the product screen currently shown.
 * Outside store apps onCreate starts LocationService; onDestroy stops it and unregisters from App.
 */
package io.cynodex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import io.cynodex.app.api.IApiSearchListener;
import io.cynodex.app.api.LoginService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.fragment.MainFragment;
import io.cynodex.app.fragment.MyOrdersFragment;
import io.cynodex.app.fragment.OrderDetailsFragment;
import io.cynodex.app.fragment.OrderTimelineFragment;
import io.cynodex.app.fragment.ProductsFragment;
import io.cynodex.app.fragment.ProductsPagerFragment;
import io.cynodex.app.fragment.ProfileFragment;
import io.cynodex.app.fragment.SubtypesFilterFragment;
import io.cynodex.app.services.LocationService;
import io.cynodex.app.ui.MainHeader;
import io.cynodex.app.ui.ShopCartNav;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the screens in content_frame, with the menu drawer on the left and the cart panel on the
 * right. Runs the commands posted through App.postCommand.
 */
public class MainActivity extends CustomActivity implements
        NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    private DrawerLayout drawer;
    private SearchView searchView;
    private MainHeader header;
    private ShopCartNav cartNav;
    /**
     * Filled through addSearchListener and removeSearchListener with no duplicate check, so a
     * listener added twice hears each search twice.
     */
    private final List<IApiSearchListener> searchListeners = new ArrayList<>();
    /**
     * The submitted search, null when there is none.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_android);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is open right now.
        toggle.syncState();

        NavigationView nav = findViewById(R.id.nav_view);
        nav.setNavigationItemSelectedListener(this);
        // MainHeader receives the drawer and is released in onDestroy together with the cart
        // panel.
        header = new MainHeader(this, nav.getHeaderView(0), drawer);
        cartNav = new ShopCartNav(this, findViewById(R.id.cart_nav));
        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        // After recreation the fragment manager restores the screen that was shown, so the start
        // screen is placed only on a first creation; otherwise it would replace the restored one.
        if (savedInstanceState == null) {
            CustomFragment home;
            if (App.isStoreApp()) {
                // A store app opens directly on its own products: getStoreId gives the chosen
                // branch or else the main store, and getAppStoreName follows the same choice for
                // the name.
                home = ProductsPagerFragment.newInstance(0);
                home.getArguments().putInt("storeId", App.getStoreId());
                home.getArguments().putString("store_name", App.getAppStoreName());
                home.setTitle(App.getAppStoreName());
            } else {
                home = MainFragment.newInstance();
                home.setTitle(getString(R.string.app_name));
            }
            // The start screen is not added to the back stack, so popping every entry (nav_home)
            // brings it back.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home).commit();
        }
        // From this point App.postCommand reaches onCommand; before it, App logs the command and
        // drops it.
        App.getApp().setMainActivity(this);
        // The service keeps the location current.
        if (!App.isStoreApp())
            startService(new Intent(this, LocationService.class));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so a command posted during teardown is dropped by App instead of
        // reaching this closing activity.
        App.getApp().setMainActivity(null);
        stopService(new Intent(this, LocationService.class));
        header.destroy();
        cartNav.destroy();
        super.onDestroy();
    }

    /**
     * Commands may arrive while this activity is stopped (OrderWizard and RecentOrders finish
     * and then post), so the transaction is allowed after the state was saved.
     */
    private void show(CustomFragment fragment, String title) {
        fragment.setTitle(title);
        // Closes the cart panel in case the command came from it.
        drawer.closeDrawer(GravityCompat.END);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void onCommand(int code, Bundle args) {
        CustomFragment fragment;
        switch (code) {
            // All three codes open the products pager; the posted arguments are merged into those
            // from newInstance, and the title is their "store_name" or the generic products string
            // when it is missing.
            case 3001:
            case 3004:
            case 3007:
                fragment = ProductsPagerFragment.newInstance(0);
                // putAll adds to the bundle that newInstance created; a key present in both takes
                // the posted value.
                fragment.getArguments().putAll(args);
                show(fragment, args.getString("store_name", getString(R.string.products)));
                break;
            case 3002:
                fragment = SubtypesFilterFragment.newInstance(0);
                fragment.getArguments().putAll(args);
                // A tag search is titled with its tagCriteria; if that key is missing the title is
                // null, and CustomFragment then leaves the current title.
                show(fragment, args.getBoolean("isSubtypes")
                        ? getString(R.string.type_stores) : args.getString("tagCriteria"));
                break;
            case 3003:
                // Codes 3003, 3005 and 3008 leave the screen in content_frame as it is.
                header.getUserAddress();
                break;
            case 3005:
                drawer.openDrawer(GravityCompat.END);
                break;
            case 3008:
                drawer.closeDrawer(GravityCompat.END);
                break;
            case OrderDetailsFragment.SHOW_ORDER_DETAILS:
                fragment = OrderDetailsFragment.newInstance();
                // setArguments replaces the bundle, unlike putAll above, so these screens get
                // exactly the posted arguments.
                fragment.setArguments(args);
                show(fragment, getString(R.string.order_details));
                break;
            case OrderTimelineFragment.SHOW_TIMELINE_ORDER:
                fragment = OrderTimelineFragment.newInstance();
                fragment.setArguments(args);
                show(fragment, getString(R.string.order_tracker));
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The menu drawer is closed before the chosen item is run.
        drawer.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_home:
                // Pops every entry of the back stack, which leaves the start screen placed in
                // onCreate.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.nav_orders:
                show(MyOrdersFragment.newInstance(), getString(R.string.my_orders));
                break;
            case R.id.nav_profile:
                show(ProfileFragment.newInstance(), getString(R.string.title_activity_profile));
                break;
            case R.id.nav_logout:
                new LoginService(this).logout();
                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back on the
                // login screen cannot return to the logged-out session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
        return true;
    }

    public void addSearchListener(IApiSearchListener listener) {
        searchListeners.add(listener);
    }

    public void removeSearchListener(IApiSearchListener listener) {
        searchListeners.remove(listener);
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Takes focus off the search box once the query is submitted.
        searchView.clearFocus();
        search(text);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Clearing the box ends the current search.
        if (text.isEmpty() && query != null) {
            search(null);
        }
        return true;
    }

    /**
     * Listeners get null for a cleared search; the product screens get "" because they call
     * isEmpty on their criteria.
     */
    private void search(String text) {
        // query stays non-null while a search is active, which lets onQueryTextChange tell a
        // cleared box from one that was already empty.
        query = text;
        for (IApiSearchListener listener : searchListeners) {
            listener.onNewSearch(text);
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // For example, clearing the box sends null to the listeners and "" to the product screen.
        String criteria = (text == null) ? "" : text;
        // Only the screen now in content_frame is told; other screens hear of the search only
        // through the listener list.
        if (current instanceof ProductsPagerFragment) {
            ((ProductsPagerFragment) current).updateSearch(criteria);
        } else if (current instanceof ProductsFragment) {
            ((ProductsFragment) current).updateSearch(criteria);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started itself carry its index in the upper 16 bits and were
        // delivered by super; the rest (e.g. code 2 from ProfileFragment) go to the current screen.
        if ((requestCode >> 16) == 0) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever drawer is open; only when both are closed does it go back a
        // screen or finish.
        if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
