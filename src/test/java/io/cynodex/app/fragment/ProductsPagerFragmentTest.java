/*
 * Tests the products pager, whose tabs are categories and whose pages list products, in the cases
 * where it is opened for a store, a nearby category, a search or the home screen's category list.
 * Each test calls open first, which sets main, because every helper reads views through main. The
 * tests drive the screen with commands, the bottom navigation, the search box, the sort dialog and
 * the filter activity, and check the tab names, the current tab and the rows of the visible page.
 * filter() records the started filter request that applyFilter later hands back. The move tests
 * use addFruits and deviceAt to check that a reload starts again from the first page.
 */
package io.cynodex.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.dialogs.FilterDialog;
import io.cynodex.server.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so a list shows all its rows. */
@Config(qualifiers = "h2000dp")
public class ProductsPagerFragmentTest extends AppTestBase {
    /**
     * Store 1's tab names in order: RECENTS first, then each parent category followed by its
     * children.
     */
    private static final List<String> STORE1_TABS = Arrays.asList("RECENTS", "Produce", "Fruits", "Vegetables",
            "Dairy", "Milk", "Cheese", "Bakery", "Pastries", "Pharmacy", "Personal care");

    private MainActivity main;
    /**
     * Set by filter() and read by applyFilter, so a filter must be opened before its row is
     * applied.
     */
    private ShadowActivity.IntentForResult filterRequest;

    @Test
    public void storeOpensOnItsFirstCategoryAndRecentsListsPurchases() {
        open(3004, store(1));
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        // Index 1 is the first category after RECENTS, where a store opens.
        assertEquals(1, pager().getCurrentItem());
        // The title is the store_name passed in the bundle that store(1) builds.
        waitFor("produce", () -> shows(page(), "Bananas") && shows(page(), "Tomatoes"));
        assertEquals("Mercado Central", main.getTitle().toString());

        tabLayout().getTabAt(0).select();
        waitFor("recent purchases", () -> shows(page(), "Whole milk") && shows(page(), "Oaxaca cheese"));
    }

    @Test
    public void recentsWithoutPurchasesSaysNotFound() {
        open(3004, store(2));
        waitFor("the store's tabs", () -> tabs().size() > 1);
        tabLayout().getTabAt(0).select();
        // Store 2 has no recent purchases, so its RECENTS tab shows the not-found text.
        waitFor("not found", () -> shows(page(), main.getString(R.string.products_not_found)));
    }

    @Test
    public void homeCategoryListsItInEveryNearStoreAndALogoOpensThatStore() {
        open(0, null);
        main.findViewById(R.id.showAllCategories).performClick();
        pickCategory("Dairy", "Milk");
        waitFor("products of the category", () -> currentTab().equals("Milk") && page() != null);
        // A category opened from home spans stores, so it has no RECENTS tab.
        assertFalse(tabs().contains("RECENTS"));
        // Four rows, one for each store near the device, all with the category; the first row
        // belongs to store 1, whose tabs the logo click must bring up.
        waitFor("a row per store", () -> list().getAdapter().getItemCount() == 4);
        list().getChildAt(0).findViewById(R.id.imgLogoStore).performClick();
        waitFor("the row's store", () -> tabs().equals(STORE1_TABS));
    }

    @Test
    public void parentCategoryOpensOnItsTabListingItsChildrensProducts() {
        open(0, null);
        main.findViewById(R.id.showAllCategories).performClick();
        waitFor("categories", () -> shows(content(), "Bakery"));
        tap(content(), "Bakery");
        // A parent category opens on its own tab, which lists its children's products such as
        // Concha and Sourdough bread.
        waitFor("its tab", () -> currentTab().equals("Bakery") && shows(page(), "Concha"));
        assertTrue(shows(page(), "Sourdough bread"));
    }

    @Test
    public void storeOptionsCategoryOpensThatTabOfTheStore() {
        open(3004, store(1));
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        bottomNav().setSelectedItemId(R.id.action_store_options);
        // Selecting store options opens a dialog, and its explore-categories card leads to the
        // category screen that pickCategory drives.
        ShadowDialog.getLatestDialog().findViewById(R.id.cv_explore_categories).performClick();
        pickCategory("Dairy", "Milk");
        waitFor("the category's tab", () -> tabs().equals(STORE1_TABS) && currentTab().equals("Milk"));
        waitFor("its products", () -> shows(page(), "Whole milk") && shows(page(), "Organic milk"));
    }

    @Test
    public void popularSearchListsMatchesUntilItsBadgeIsClosed() {
        Bundle args = new Bundle();
        args.putString("query", "milk");
        open(3007, args);
        // A popular search keeps only the tabs with matches and shows a Search badge.
        waitFor("matches", () -> tabs().equals(Arrays.asList("Dairy", "Milk")));
        assertTrue(shows(content(), "Search milk"));
        main.findViewById(R.id.btnClose).performClick();
        // Closing the badge drops the query, so the tabs return to every category.
        waitFor("every product", () -> tabs().size() > 1);
        assertFalse(shows(content(), "Search milk"));
    }

    @Test
    public void searchBoxFiltersTheStoreAndSaysWhenNothingMatchesAQuote() {
        open(3004, store(1));
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        SearchView search = main.findViewById(R.id.search_view);
        search.setQuery("cheese", true);
        waitFor("matches", () -> tabs().equals(Arrays.asList("Dairy", "Cheese")));
        waitFor("the product", () -> shows(page(), "Oaxaca cheese"));
        // A query containing a double quote must list nothing and show the not-found text.
        search.setQuery("a\"b", true);
        waitFor("not found", () -> shows(content(), main.getString(R.string.products_not_found)));
        // Clearing the query without submitting it restores every tab of the store.
        search.setQuery("", false);
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
    }

    @Test
    public void searchInAStoreCategoryStaysOnThatCategory() {
        Bundle args = store(1);
        args.putInt("category", 22);
        open(3004, args);
        // Opening with category 22 is expected to land on the Cheese tab.
        waitFor("the category's tab", () -> tabs().equals(STORE1_TABS) && currentTab().equals("Cheese"));
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("o", true);
        // Search results carry no RECENTS tab; the search must keep the user on Cheese.
        waitFor("matches", () -> tabs().size() > 1 && !tabs().contains("RECENTS"));
        assertEquals("Cheese", currentTab());
    }

    @Test
    public void sortByLowestPriceReordersTheTabs() {
        open(3004, store(1));
        // The default sort is best rated, which puts Bananas first on the produce tab.
        waitFor("produce, best rated first", () -> row(0).equals("Bananas"));
        // Choice 2 is the one that the badge check below reads as Lowest price.
        sortBy(2);
        waitFor("cheapest first", () -> row(0).equals("Avocado"));
        assertTrue(((TextView) page().findViewById(R.id.lblFiltro)).getText().toString().startsWith("Sort by Lowest price"));
    }

    @Test
    public void filterByCategoryKeepsItsTabUntilCleared() {
        open(3004, store(1));
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        FilterDialog filter = filter();
        ExpandableListView groups = filter.findViewById(R.id.lstFiltro);
        // Opens the first group of the filter list so that its categories, Milk among them, can be
        // tapped.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        applyFilter(filter, "Milk");
        // A category filter narrows the tabs to RECENTS and that category and selects it.
        waitFor("the chosen tab", () -> tabs().equals(Arrays.asList("RECENTS", "Milk")) && currentTab().equals("Milk"));
        assertEquals(View.VISIBLE, bottomNav().findViewById(R.id.action_clear).getVisibility());
        bottomNav().setSelectedItemId(R.id.action_clear);
        waitFor("every tab", () -> tabs().equals(STORE1_TABS));
        // The clear action shows only while a filter is applied.
        assertEquals(View.GONE, bottomNav().findViewById(R.id.action_clear).getVisibility());
        sortBy(2);
        waitFor("cheapest first", () -> row(0).equals("Avocado"));
        // Sorting after the clear must not bring the old category filter back.
        assertEquals(STORE1_TABS, tabs());
    }

    @Test
    public void filterByTagOrBrandNarrowsTheTabsAndShowsABadge() {
        open(3004, store(1));
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        applyFilter(filter(), "organic");
        // The organic tag leaves only the tabs that hold tagged products, and shows the tags
        // badge.
        waitFor("tagged products", () -> tabs().equals(Arrays.asList("Produce", "Fruits", "Dairy", "Milk")));
        View tagsBadge = main.findViewById(R.id.cv_tags_selected);
        assertEquals(View.VISIBLE, tagsBadge.getVisibility());
        main.findViewById(R.id.btn_clear_tags).performClick();
        waitFor("the store's tabs", () -> tabs().equals(STORE1_TABS));
        assertEquals(View.GONE, tagsBadge.getVisibility());

        applyFilter(filter(), "Vaca Feliz");
        waitFor("the brand's products", () -> tabs().equals(Arrays.asList("Dairy", "Milk", "Cheese")));
        // Unlike the tag, a brand is shown as a Search badge.
        assertTrue(shows(content(), "Search Vaca Feliz"));
    }

    @Test
    public void aMoveReloadsAStoreTabFromItsFirstPage() {
        addFruits();
        Bundle args = store(1);
        args.putInt("category", 11);
        open(3004, args);
        assertMoveReloadsFirstPage();
    }

    @Test
    public void aMoveReloadsANearbyTabFromItsFirstPage() {
        addFruits();
        Bundle args = new Bundle();
        args.putInt("category", 11);
        // Same check as the store case above, but through the nearby-category command and for
        // category 11, the Fruits tab.
        open(3001, args);
        assertMoveReloadsFirstPage();
    }

    @Test
    public void aMoveWhileANearbyTabLoadsListsTheNewPlace() {
        Bundle args = new Bundle();
        args.putInt("category", 11);
        open(3001, args);
        waitFor("the fruits tab", () -> currentTab().equals("Fruits") && !row(0).isEmpty());
        // Two moves in quick succession; the first reload's reply must not override the list for
        // the later place.
        deviceAt(LAT + 0.001, LNG);
        // Far from every store, while the tab still waits for the reply of the first move.
        deviceAt(LAT + 1, LNG);
        waitFor("the reload", () -> page().findViewById(R.id.animation_loading).getVisibility() == View.GONE);
        // No store is near the second place, so the page must end up empty.
        assertEquals(0, list().getAdapter().getItemCount());
    }

    /** 13 more fruits at store 1, so the tab has a second page of 12. */
    private void addFruits() {
        // Products 500 to 512, named Fruit 0 to Fruit 12, each priced 1 at store 1 and placed in
        // category 11; Fruit 12 marks the end of the list.
        for (int i = 0; i < 13; i++) {
            Data.Product fruit = new Data.Product();
            fruit.id_product = 500 + i;
            fruit.prod_name = "Fruit " + i;
            Data.StorePrice price = new Data.StorePrice();
            price.id_store = 1;
            price.store_price = 1;
            fruit.storePrices.add(price);
            fruit.cats.add(11);
            server.data.products.add(fruit);
        }
    }

    private void assertMoveReloadsFirstPage() {
        waitFor("the fruits tab", () -> currentTab().equals("Fruits") && !row(0).isEmpty());
        String top = row(0);
        // The scroll runs on every poll, so further pages keep loading until the last row shown is
        // Fruit 12.
        waitFor("the last page", () -> {
            list().scrollBy(0, 10000);
            return row(list().getChildCount() - 1).equals("Fruit 12");
        });
        // The move has to reload the tab from its first page, so after scrolling back up the top
        // row equals the one seen before.
        deviceAt(LAT + 0.001, LNG);
        waitFor("the reload", () -> page().findViewById(R.id.animation_loading).getVisibility() == View.GONE);
        list().scrollToPosition(0);
        waitFor("the first page on top", () -> top.equals(row(0)));
    }

    private static Bundle store(int id) {
        Bundle args = new Bundle();
        args.putInt("storeId", id);
        args.putString("store_name", "Mercado Central");
        return args;
    }

    private void open(int command, Bundle args) {
        main = homeScreen();
        // A command of 0 or less shows only the home screen, as the tests that start from home
        // need.
        if (command > 0)
            App.getApp().postCommand(command, args);
    }

    /** Picks a choice of the sort dialog. */
    private void sortBy(int choice) {
        bottomNav().setSelectedItemId(R.id.action_sort);
        waitFor("the sort dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Selects the choice by position, which is also passed as its id; the positive button
        // below then applies it.
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Expands the parent in the category screen and taps its child. */
    private void pickCategory(String parent, String child) {
        waitFor("categories", () -> shows(content(), parent));
        RecyclerView categories = main.findViewById(R.id.list);
        // Clicks the expand button of each visible row that shows the parent's name.
        for (int i = 0; i < categories.getChildCount(); i++)
            if (shows(categories.getChildAt(i), parent))
                categories.getChildAt(i).findViewById(R.id.btn_expand_Cat).performClick();
        waitFor("sub-categories", () -> shows(content(), child));
        tap(content(), child);
    }

    private FilterDialog filter() {
        bottomNav().setSelectedItemId(R.id.action_filter);
        // Robolectric records the activity instead of starting it, so the request is kept for
        // applyFilter to answer.
        filterRequest = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(FilterDialog.class, filterRequest.intent).setup().get();
    }

    /** Taps the row in the filter screen, which closes it with its result. */
    private void applyFilter(FilterDialog filter, String row) {
        View rows = filter.findViewById(R.id.lstFiltro);
        waitFor(row, () -> shows(rows, row));
        tap(rows, row);
        // Tapping a row must close the filter activity before its result is passed back to main.
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filterRequest.intent, shadowOf(filter).getResultCode(),
                shadowOf(filter).getResultIntent());
    }

    private View content() {
        return main.findViewById(R.id.content_frame);
    }

    private BottomNavigationView bottomNav() {
        return main.findViewById(R.id.bottom_navigation);
    }

    private TabLayout tabLayout() {
        return main.findViewById(R.id.tabs);
    }

    private ViewPager pager() {
        return main.findViewById(R.id.pager);
    }

    private List<String> tabs() {
        List<String> names = new ArrayList<>();
        TabLayout tabs = tabLayout();
        // An empty list comes back while the tab layout does not exist yet, so callers can poll it
        // safely.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    private String currentTab() {
        List<String> tabs = tabs();
        // The pager's current index selects the tab of the same index; with no tabs the result is
        // "".
        return tabs.isEmpty() ? "" : tabs.get(pager().getCurrentItem());
    }

    /** The view of the current tab (the pager's page that the user sees), null before it exists. */
    private View page() {
        Fragment pagerFragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : pagerFragment.getChildFragmentManager().getFragments())
            if (page.getUserVisibleHint() && page.getView() != null)
                return page.getView();
        return null;
    }

    private RecyclerView list() {
        return page().findViewById(R.id.cardList);
    }

    /** The name in the list's shown row, "" if there is none. */
    private String row(int shown) {
        // The guard lets waits poll before the page or the row exists and avoids reading list() on
        // a null page.
        if (page() == null || shown < 0 || shown >= list().getChildCount())
            return "";
        return ((TextView) list().getChildAt(shown).findViewById(R.id.lblName)).getText().toString();
    }
}
