/*
 * Exercises the store screens reached from the home screen's links in a demo session: the paged
 * store list, the map with its markers, search, and the lists by subkind and by tag. Helpers find
 * the screen now in content_frame, open a pager page and wait for its StoresFragment rows, and
 * read store names or marker titles from the views. The tests cover paging 50 rows at a time,
 * reloading after coming back from a store, marker info windows, failure toasts after a screen is
 * left, and the waiting state with no location. Most steps poll with waitFor, because the server's
 * replies come later.
 */
package io.cynodex.app.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoresFragmentTest extends AppTestBase {

    /**
     * Filled by fromHome, or directly in withoutALocationTheListWaitsForOne, and read by screen()
     * and the map helpers, so one of those must run first.
     */
    private MainActivity main;

    /**
     * The screen changes as fragments are replaced and after back presses, so callers ask again
     * each time rather than keeping the result.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** From the home screen, a "show more" link opens its screen. */
    private Fragment fromHome(int link, Class<? extends Fragment> opens) {
        main = openDemoMain();
        View home = main.findViewById(R.id.content_frame);
        // Waiting for "Mercado Central" makes sure the home screen has its near stores before the
        // link is tapped.
        waitFor("the near stores", () -> shows(home, "Mercado Central"));
        home.findViewById(link).performClick();
        waitFor(opens.getSimpleName(), () -> opens.isInstance(screen()));
        return screen();
    }

    /** The store list on a pager's page; waits until it has rows. */
    private static RecyclerView list(Fragment pager, int page) {
        ViewPager tabs = pager.getView().findViewById(R.id.pager);
        // The pager counts as ready once it has at least page + 1 child views; page 1, for
        // example, needs two.
        tabs.setCurrentItem(page);
        waitFor("page " + page, () -> tabs.getChildCount() > page);
        // A one-slot array lets the lambda hand back what it found, since a lambda can only
        // capture effectively final locals.
        RecyclerView[] found = new RecyclerView[1];
        waitFor("the store rows", () -> {
            // Every StoresFragment that has a view is checked, and the last one in the child
            // manager's list is kept.
            for (Fragment f : pager.getChildFragmentManager().getFragments())
                if (f instanceof StoresFragment && f.getView() != null) {
                    found[0] = f.getView().findViewById(R.id.cardList);
                }
            // Returns only once the list has laid out at least one row, so callers can read names
            // straight away.
            return found[0] != null && found[0].getChildCount() > 0;
        });
        return found[0];
    }

    /**
     * Reads only the rows now laid out, not the whole adapter, so the result follows scrolling.
     */
    private static List<String> names(RecyclerView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.lblStoreName)).getText().toString());
        return names;
    }

    @Test
    public void storeListOpensATappedStore() {
        RecyclerView rows = list(fromHome(R.id.showMoreStores, StoresPagerFragment.class), 0);
        // The demo data has four stores, all on the first page.
        assertEquals(4, rows.getAdapter().getItemCount());
        String first = names(rows).get(0);
        // Scrolling to position 3 brings the fourth store, Farmacia Luz, into view as the last
        // laid-out row.
        rows.scrollToPosition(3);
        waitFor("the last row", () -> names(rows).contains("Farmacia Luz"));
        List<String> names = names(rows);
        assertEquals("Farmacia Luz", names.get(names.size() - 1));

        rows.scrollToPosition(0);
        // Polling until row 0 shows the first name again makes sure the tapped card belongs to
        // that store.
        waitFor("the first row", () -> names(rows).get(0).equals(first));
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        waitFor("the store's catalogue", () -> screen() instanceof ProductsPagerFragment);
        // The tapped store's name reaches the catalogue through its arguments under "store_name".
        assertEquals(first, screen().getArguments().getString("store_name"));
    }

    @Test
    public void theNextPageLoadsAtTheEndOfTheList() {
        // With the four demo stores, 60 more make 64: the first page shows 50 and the second page
        // brings the other 14, hence the counts 50 and 64.
        addStores(60);
        RecyclerView rows = list(fromHome(R.id.showMoreStores, StoresPagerFragment.class), 0);
        assertEquals(50, rows.getAdapter().getItemCount());
        // Rows are recycled while the list scrolls down: a copy (no subkind) shows no subkind.
        waitFor("the second page", () -> {
            // Each poll scrolls 300 px further, until the end of the list asks for the next page.
            // The subkind check runs on every row shown along the way.
            rows.scrollBy(0, 300);
            for (int i = 0; i < rows.getChildCount(); i++)
                if (names(rows).get(i).startsWith("Copy"))
                    assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.lbl_subtype).getVisibility());
            return rows.getAdapter().getItemCount() == 64;
        });
    }

    /** Back from a store, the list loads one page, not one per time it was shown, at its end. */
    @Test
    public void aListShownAgainLoadsOnePageAtItsEnd() throws Exception {
        // That makes 114 stores in all. One extra page brings the count to exactly 100, and a
        // second request at the end would raise it to 114.
        addStores(110);
        Fragment pager = fromHome(R.id.showMoreStores, StoresPagerFragment.class);
        list(pager, 0).getChildAt(0).findViewById(R.id.card_view).performClick();
        waitFor("the store's catalogue", () -> screen() instanceof ProductsPagerFragment);
        // Back from the catalogue, the same pager is shown again, so list() waits on it afresh for
        // rows.
        main.onBackPressed();
        RecyclerView rows = list(pager, 0);
        waitFor("the second page", () -> {
            rows.scrollBy(0, 300);
            return rows.getAdapter().getItemCount() > 50;
        });
        // Lets any further page requests land before counting, so a doubled load would show.
        waitForReplies();
        assertEquals(100, rows.getAdapter().getItemCount());
    }

    /** The map's marker for the store, once shown (the map redraws its markers on each change). */
    private View markerIcon(String store) {
        // Each call searches the map's views again, since a marker view found earlier may have
        // been replaced.
        View[] icon = new View[1];
        waitFor("the store markers", () -> {
            Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.map);
            if (map == null || map.getView() == null)
                return false;
            ViewGroup surface = (ViewGroup) map.getView();
            // Marker views are children of the map's view that carry a Marker as their tag. The
            // last one whose title matches is kept.
            for (int i = 0; i < surface.getChildCount(); i++)
                if (surface.getChildAt(i).getTag() instanceof Marker
                        && store.equals(((Marker) surface.getChildAt(i).getTag()).getTitle()))
                    icon[0] = surface.getChildAt(i);
            return icon[0] != null;
        });
        return icon[0];
    }

    @Test
    public void aStoreMarkersWindowOpensTheStore() {
        Fragment pager = fromHome(R.id.showMoreStores, StoresPagerFragment.class);
        ((ViewPager) pager.getView().findViewById(R.id.pager)).setCurrentItem(1);
        Marker central = (Marker) markerIcon("Mercado Central").getTag();
        // A slow server: the user closes the window before its picture came, and it stays closed.
        synchronized (server.data) {
            markerIcon("Mercado Central").performClick();
            // 100 frames give the first tap time to open the window while the picture request is
            // still held.
            frames(100);
            assertTrue(central.isInfoWindowShown());
            markerIcon("Mercado Central").performClick();
        }
        // The snippet is set once the picture reply arrives, and that reply must not reopen the
        // closed window.
        waitFor("the picture", () -> central.getSnippet() != null);
        assertFalse(central.isInfoWindowShown());

        markerIcon("Mercado Central").performClick();
        assertTrue(central.isInfoWindowShown());
        ViewGroup surface = (ViewGroup) markerIcon("Mercado Central").getParent();
        // The info window is taken to be the last child of the view holding the marker icons.
        View window = surface.getChildAt(surface.getChildCount() - 1);
        assertTrue(shows(window, "Av. 5 de Mayo 20"));

        window.performClick();
        waitFor("the store's catalogue", () -> screen() instanceof ProductsPagerFragment);
        // Mercado Central is store 1, passed to the catalogue as "storeId".
        assertEquals(1, screen().getArguments().getInt("storeId"));
    }

    /** The titles of the store markers on the map. */
    private List<String> storeMarkers() {
        List<String> titles = new ArrayList<>();
        Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.map);
        ViewGroup surface = map == null ? null : (ViewGroup) map.getView();
        for (int i = 0; surface != null && i < surface.getChildCount(); i++)
            if (surface.getChildAt(i).getTag() instanceof Marker && !"You are here".equals(((Marker) surface.getChildAt(i).getTag()).getTitle()))
                titles.add(((Marker) surface.getChildAt(i).getTag()).getTitle());
        return titles;
    }

    @Test
    public void theMapMarksEachStoreOnceEvenWithoutItsIcon() throws Exception {
        // Store 5 loses its "marker" image, so its marker must be drawn without that icon. It is
        // still expected among the four.
        server.data.store(5).images.removeIf(image -> "marker".equals(image.name));
        ViewPager tabs = fromHome(R.id.showMoreStores, StoresPagerFragment.class).getView().findViewById(R.id.pager);
        tabs.setCurrentItem(1);
        waitFor("the four stores", () -> storeMarkers().size() == 4 && storeMarkers().contains("Farmacia Luz"));

        // Shown again, the map is set up again; every icon it asked for has landed once Glide
        // has no load left.
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(1);
        // Reflection reads Glide's private engine and the engine's jobs map of running loads. An
        // empty map means every icon load has finished before the count. The lookup throws
        // NoSuchFieldException if these private fields are absent.
        Field engine = Glide.class.getDeclaredField("engine"), jobs = Engine.class.getDeclaredField("jobs");
        engine.setAccessible(true);
        jobs.setAccessible(true);
        Map<?, ?> loads = (Map<?, ?>) jobs.get(engine.get(Glide.get(main)));
        waitFor("the icons", loads::isEmpty);
        // Still 4: setting the map up a second time did not add the stores' markers again.
        assertEquals(4, storeMarkers().size());
    }

    /** A store search and the categories screen, each left before its request failed, still report the failure. */
    @Test
    public void aScreenLeftBeforeItsRequestFailedReportsIt() throws Exception {
        list(fromHome(R.id.showMoreStores, StoresPagerFragment.class), 0);
        // With the server stopped, the search request fails, and the screen is left right after
        // sending it.
        server.stop();
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("farma", true);
        main.onBackPressed();
        waitForReplies();
        assertTrue(lastToast().startsWith("Error: "));

        main.findViewById(R.id.showAllCategories).performClick();
        // executePendingTransactions makes the categories screen current at once, so the back
        // press leaves it before its request fails.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof CategoryFragment);
        main.onBackPressed();
        waitForReplies();
        assertTrue(lastToast().startsWith("Error: "));
    }

    @Test
    public void byTypeListsTheStoresOfThatSubkind() throws Exception {
        Fragment types = fromHome(R.id.showMoreTypesStores, SubtypesFragment.class);
        RecyclerView grid = types.getView().findViewById(R.id.recListTypesStores);
        waitFor("the types", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.card_view).performClick();
        waitFor("the type's screen", () -> screen() instanceof SubtypesFilterFragment);

        RecyclerView rows = list(screen(), 0);
        // Two stores match the first subkind, Mercado Central among them.
        waitFor("the supermarkets", () -> rows.getChildCount() == 2);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(names(rows).contains("Mercado Central"));

        // After a 2 km move the list is asked for again, and the new near stores stay out of it.
        synchronized (server.data) {
            // 0.02 degrees of latitude is about 2.2 km, at 111 km per degree. Replies are held, so
            // the list can be seen emptied for the new point.
            deviceAt(LAT + 0.02, LNG);
            waitFor("the list cleared for the new point", () -> rows.getChildCount() == 0);
        }
        waitForReplies();
        // Still 2 once the replies land: stores near the new point do not join the subkind list.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void byTagListsTheStoresWithIt() {
        Fragment tags = fromHome(R.id.showMoreTags, TagsFragment.class);
        RecyclerView grid = tags.getView().findViewById(R.id.recListTags);
        waitFor("the tags", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (shows(grid.getChildAt(i), "health"))
                grid.getChildAt(i).findViewById(R.id.card_view).performClick();
        waitFor("the tag's screen", () -> screen() instanceof SubtypesFilterFragment);

        RecyclerView rows = list(screen(), 1);
        // Only Farmacia Luz carries the tag, so the list on page 1 has one row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Farmacia Luz", names(rows).get(0));
    }

    @Test
    public void searchByNameThenClearIt() {
        RecyclerView rows = list(fromHome(R.id.showMoreStores, StoresPagerFragment.class), 0);
        List<String> all = names(rows);
        SearchView search = main.findViewById(R.id.search_view);
        search.setQuery("farma", true);
        waitFor("the match", () -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("Farmacia Luz", names(rows).get(0));
        // The search badge sits in the list's parent and is visible while a search filters the
        // list.
        View badge = ((View) rows.getParent()).findViewById(R.id.cvSearchStore);
        assertEquals(View.VISIBLE, badge.getVisibility());

        badge.findViewById(R.id.btnClose).performClick();
        waitFor("the near stores again", () -> names(rows).size() == all.size() && names(rows).contains("Mercado Central"));
        assertEquals(View.GONE, badge.getVisibility());

        search.setQuery("farma", true);
        waitFor("the match", () -> rows.getChildCount() == 1);
        // Clearing the box without submitting (false) must also bring back the full list.
        search.setQuery("", false);
        waitFor("the near stores once the box is cleared", () -> names(rows).size() == all.size());
    }

    @Test
    public void withoutALocationTheListWaitsForOne() {
        loginDemo();
        // Opened in place of the home screen, which would pulse its logo until stores arrive.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        main = controller.get();
        StoresPagerFragment pager = StoresPagerFragment.newInstance(4);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pager).commit();
        controller.start().resume().visible();
        waitFor("the list page", () -> !pager.getChildFragmentManager().getFragments().isEmpty());
        View page = pager.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.llLocation).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.cardList).getVisibility());
        assertTrue(shows(page, main.getString(R.string.getting_you_location)));
        // No location was ever set in this test, so no near stores were loaded.
        assertFalse(ApiGlobalInfo.getInstance().getActualNearStores().size() > 0);
    }
}
