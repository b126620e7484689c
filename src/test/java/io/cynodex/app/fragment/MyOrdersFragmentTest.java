package io.cynodex.app.fragment;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class MyOrdersFragmentTest extends AppTestBase {

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page's list, once its orders came: page 0 active, 1 history. */
    private static RecyclerView list(MainActivity main, int page, int rows) {
        waitFor("my orders", () -> current(main) instanceof MyOrdersFragment && current(main).getView() != null);
        ViewPager pager = current(main).getView().findViewById(R.id.pager);
        waitFor("page " + page, () -> pager.getChildCount() > 2);
        // After the tab strip, the pages in the order they were made: the current one first.
        RecyclerView found = pager.getChildAt(1 + page).findViewById(R.id.cardList);
        waitFor(rows + " rows", () -> found.getChildCount() == rows);
        return found;
    }

    @Test
    public void activeOpensTimelineAndHistoryOpensDetails() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_orders, 0);
        View card = list(main, 0, 1).getChildAt(0);
        assertTrue(shows(card, "(CX-9001)") && shows(card, "In progress") && shows(card, "Delivery"));
        card.performClick();
        waitFor("the timeline of 9001", () -> current(main) instanceof OrderTimelineFragment
                && shows(current(main).getView(), "CX-9001"));
        main.onBackPressed();
        card = list(main, 1, 3).getChildAt(2);
        assertTrue(shows(card, "(CX-9003)") && shows(card, "Picked up") && shows(card, "Pickup"));
        card.performClick();
        waitFor("the details of 9003", () -> current(main) instanceof OrderDetailsFragment
                && shows(current(main).getView(), "(CX-9003)"));
    }
}
