/*
 * Tests the home screen in MainActivity's content frame: its sections, the store rows near the
 * device, and its behaviour when stores arrive late or the backend fails. home() reaches the home
 * as the demo user and keeps the activity in main, screen() reads the fragment now in the content
 * frame, and tapFirst taps a section's first row and waits for the screen it opens. The home view
 * the tests hold is the content frame itself, so it stays valid across fragment changes and back
 * presses. Several tests add or edit stores in server.data before the home loads.
 */
package io.cynodex.app.fragment;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.server.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends AppTestBase {

    /**
     * Set by home() or by the tests that build the activity themselves; screen() and tapFirst read
     * it, so it must be set first.
     */
    private MainActivity main;

    /** The demo user, located at the seed's point, reaches the home screen with its near stores. */
    private View home() {
        main = openDemoMain();
        View home = main.findViewById(R.id.content_frame);
        RecyclerView near = home.findViewById(R.id.recListMainStores);
        // Waits for both a row and the store name, so every section is filled before any test taps
        // it.
        waitFor("the near stores", () -> near.getChildCount() > 0 && shows(home, "Mercado Central"));
        return home;
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the card of a section's first row and waits for the screen it opens. */
    private Fragment tapFirst(View home, int list, int card, Class<? extends Fragment> opens) {
        RecyclerView rows = home.findViewById(list);
        waitFor("the section's rows", () -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        (card == 0 ? row : row.findViewById(card)).performClick();
        // Waits on the fragment type, since the tap switches screens through the fragment manager
        // and not at once.
        waitFor(opens.getSimpleName(), () -> opens.isInstance(screen()));
        return screen();
    }

    @Test
    public void homeBuiltWithStoresKnownShowsNoWelcome() {
        View home = homeScreen().findViewById(R.id.content_frame);
        waitFor("the near stores", () -> shows(home, "Mercado Central"));
        // The welcome panel must stay hidden once the near stores are shown.
        assertEquals(View.GONE, home.findViewById(R.id.llWelcome).getVisibility());
    }

    @Test
    public void homeShowsItsSectionsAndATappedStoreOpensItsCatalogue() {
        View home = home();
        assertTrue(shows(home, "milk"));
        assertTrue(shows(home, "organic"));
        assertEquals(View.GONE, home.findViewById(R.id.llWelcome).getVisibility());

        // The first near row is store 1, and its id and name reach the catalogue as arguments.
        Fragment store = tapFirst(home, R.id.recListMainStores, R.id.card_view_main_store, ProductsPagerFragment.class);
        assertEquals(1, store.getArguments().getInt("storeId"));
        assertEquals("Mercado Central", store.getArguments().getString("store_name"));
    }

    @Test
    public void sectionTapsOpenTheirScreens() {
        View home = home();
        Fragment search = tapFirst(home, R.id.recListPopSearches, R.id.card_view_pop_search, ProductsPagerFragment.class);
        assertEquals("milk", search.getArguments().getString("query"));

        // Each back press returns to the home, and because home is the content frame it finds the
        // next section's list again.
        main.onBackPressed();
        Fragment type = tapFirst(home, R.id.recListTypesStores, R.id.card_view, SubtypesFilterFragment.class);
        assertEquals("supermarket", type.getArguments().getString("subtypeCriteria"));
        // The store type's arguments carry the ids of the stores of that type, store 1 among them.
        assertTrue(type.getArguments().getIntegerArrayList("storesId").contains(1));

        main.onBackPressed();
        Fragment tag = tapFirst(home, R.id.recListTags, R.id.card_view, SubtypesFilterFragment.class);
        assertEquals("organic", tag.getArguments().getString("tagCriteria"));

        main.onBackPressed();
        Fragment category = tapFirst(home, R.id.recListMainCats, 0, ProductsPagerFragment.class);
        assertTrue(category.getArguments().getInt("category") > 0);
    }

    @Test
    public void showMoreAddsTheNextFourOpenStores() {
        // With twelve stores added, the list starts at 10 rows with a show-more button; one tap
        // makes it 14, four more.
        addStores(12);
        View home = home();
        RecyclerView near = home.findViewById(R.id.recListMainStores);
        assertEquals(10, near.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.showMoreStoresBottom).getVisibility());

        home.findViewById(R.id.showMoreStoresBottom).performClick();
        assertEquals(14, near.getAdapter().getItemCount());
        // Once the looper idles the back stack is still empty, so show more grows the list in
        // place and opens no screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Built before any fix, the home gets its stores while the profile shows, and shows them on return. */
    @Test
    public void homeBuiltBeforeAFixShowsItsStoresOnReturn() {
        loginDemo();
        // Until a fix the logo pulses without end, and each frame that a running choreographer
        // draws moves the clock on, so the looper would never go idle while the home is shown.
        // Paused, the choreographer draws only when frames() moves the clock.
        ShadowChoreographer.setPaused(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llWelcome).getVisibility());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        frames(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        // Unpaused before the location is set, so the stores can load while the profile is shown.
        ShadowChoreographer.setPaused(false);
        deviceAt(LAT, LNG);
        waitFor("the near stores", () -> !ApiGlobalInfo.getInstance().getActualNearStores().isEmpty());

        main.onBackPressed();
        // Back on the home, the stores that arrived meanwhile replace the welcome panel.
        assertEquals(View.GONE, main.findViewById(R.id.llWelcome).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llNearStores).getVisibility());
        waitFor("the near stores", () -> shows(main.findViewById(R.id.content_frame), "Mercado Central"));
    }

    @Test
    public void homeReportsWhatTheServerCouldNotAnswer() {
        loginDemo();
        ApiGlobalInfo.getInstance();
        deviceAt(LAT, LNG);
        waitFor("the near stores", () -> !ApiGlobalInfo.getInstance().getActualNearStores().isEmpty());
        // With the near stores already loaded, the backend is stopped before the activity is
        // built, so the home's own requests fail and one of them shows an error toast.
        server.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("an error", () -> lastToast() != null && lastToast().startsWith("Error: "));
    }

    /** Product cards of a store without a logo name the store instead (its logo is Store's default). */
    @Test
    public void productCardsNameAStoreThatHasNoLogo() {
        // Every store loses its logo image before the home loads.
        for (Data.Store store : server.data.stores)
            store.images.removeIf(image -> "logo".equals(image.name));
        View home = home();
        Fragment search = tapFirst(home, R.id.recListPopSearches, R.id.card_view_pop_search, ProductsPagerFragment.class);
        // A one-slot array so the lambda can hand out the card it found.
        View[] card = new View[1];
        waitFor("a product card", () -> {
            RecyclerView list = search.getView().findViewById(R.id.cardList);
            // Right after the search opens the list may not exist yet or may be empty, so the wait
            // just retries.
            if (list == null || list.getChildCount() == 0)
                return false;
            card[0] = list.getChildAt(0);
            return true;
        });
        // The card shows its custom logo block, naming the store where a logo would be.
        assertEquals(View.VISIBLE, card[0].findViewById(R.id.ll_custom_logo).getVisibility());
        assertTrue(shows(card[0], "Mercado Central"));
    }

    /** Two stores far from the seed's, a supermarket and a bakery, open all day. */
    private void storesApart() {
        Data.Store central = server.data.store(1);
        // Kind and subkind pairs: the supermarket's two values differ, the bakery's are the same.
        String[][] kinds = {{"grocery", "supermarket"}, {"bakery", "bakery"}};
        for (int i = 0; i < 2; i++) {
            Data.Store store = new Data.Store();
            store.id_store = 200 + i;
            store.store_name = "Apart " + i;
            store.kind = kinds[i][0];
            store.subkind = kinds[i][1];
            store.store_lat = 20.0;
            // Store 200 sits at longitude -99.0 and store 201 at -99.03, both at latitude 20.
            store.store_lng = -99.0 - 0.03 * i;
            // Both share store 1's timetable, so they are open whenever store 1 is.
            store.timetable = central.timetable;
            server.data.stores.add(store);
        }
    }

    @Test
    public void nearStoreRowsFollowTheStoresAfterAMove() {
        storesApart();
        loginDemo();
        // At -98.995 store 200 is 0.005 degrees away and store 201 is 0.035, so the supermarket
        // comes first.
        deviceAt(20.0, -98.995);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.findViewById(R.id.content_frame);
        RecyclerView near = home.findViewById(R.id.recListMainStores);
        // Exactly two rows requires that no seed store is near this point.
        waitFor("the supermarket first", () -> near.getChildCount() == 2 && shows(near.getChildAt(0), "Apart 0"));
        // The supermarket's row shows its subkind label.
        assertEquals(View.VISIBLE, near.getChildAt(0).findViewById(R.id.lbl_subkind).getVisibility());

        // At -99.035 the distances swap, 0.035 to store 200 and 0.005 to store 201, so the bakery
        // must move to the top without the activity being rebuilt.
        deviceAt(20.0, -99.035);
        waitFor("the bakery first", () -> near.getChildCount() == 2 && shows(near.getChildAt(0), "Apart 1"));
        // The bakery's row hides the subkind label.
        assertEquals(View.GONE, near.getChildAt(0).findViewById(R.id.lbl_subkind).getVisibility());
    }
}
