/*
 * Tests the products page of the store-type screen, opened by posting command 3002 for
 * supermarkets with store 1. The cancelled-sort test opens the sort dialog, picks a choice and
 * cancels, then moves the device to force a reload and checks that the badge still names the sort
 * that was applied. The brand-filter test builds the filter activity from the intent the screen
 * started, taps a brand, hands the result back, and counts the products listed. Each test must
 * call openStoreTypeProducts first, because it sets main, which products() and badge() read.
 */
package io.cynodex.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.dialogs.FilterDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProductsFragmentTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void cancelledSortLeavesTheBadgeOnTheAppliedOrder() {
        openStoreTypeProducts();

        products().findViewById(R.id.btnSortBy).performClick();
        waitFor("the sort dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Selects the third choice; the arguments are the row's view, its position and its id.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        // Cancelling has to discard that selection, so the reload after the move below must keep
        // the badge on the order that was already applied.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A small move makes the page reload; the test waits for the loading bar to hide before
        // reading the badge.
        deviceAt(LAT + 0.001, LNG);
        waitFor("the reload", () -> products().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Sort by Best rated", badge());
    }

    @Test
    public void brandFilterListsOnlyThatBrandsProducts() {
        openStoreTypeProducts();
        products().findViewById(R.id.btnFilter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The screen only requests the filter activity, so the test builds it from the captured
        // intent, and receiveResult below delivers its result code and intent back to main.
        FilterDialog filter = Robolectric.buildActivity(FilterDialog.class, request.intent).setup().get();
        View rows = filter.findViewById(R.id.lstFiltro);
        waitFor("the brand", () -> shows(rows, "Vaca Feliz"));
        tap(rows, "Vaca Feliz");
        shadowOf(main).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor("the brand's products", () -> badge().endsWith("Vaca Feliz")
                && products().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // Whole milk, Oaxaca cheese and Organic milk, of the nine products store 1 sells.
        assertEquals(3, ((RecyclerView) products().findViewById(R.id.cardList)).getAdapter().getItemCount());
    }

    private void openStoreTypeProducts() {
        main = homeScreen();
        Bundle args = new Bundle();
        args.putString("subtypeCriteria", "supermarket");
        args.putIntegerArrayList("storesId", new ArrayList<>(Collections.singletonList(1)));
        args.putBoolean("isSubtypes", true);
        App.getApp().postCommand(3002, args);
        // The page appears after the command is handled, so both products() and the badge are
        // polled until the page exists and shows the default sort.
        waitFor("the products", () -> products() != null && badge().startsWith("Sort by Best rated"));
    }

    /** The products page of the store-type screen. */
    private View products() {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns the first ProductsFragment among the screen's child fragments, or null below
        // when none exists yet.
        for (Fragment page : screen.getChildFragmentManager().getFragments())
            if (page instanceof ProductsFragment)
                return page.getView();
        return null;
    }

    private String badge() {
        // The label may carry surrounding spaces, so it is trimmed before the startsWith and
        // endsWith checks.
        return ((TextView) products().findViewById(R.id.lblFiltro)).getText().toString().trim();
    }
}
