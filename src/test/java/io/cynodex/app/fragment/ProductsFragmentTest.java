package io.cynodex.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class ProductsFragmentTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void cancelledSortLeavesTheBadgeOnTheAppliedOrder() {
        main = homeScreen();
        Bundle args = new Bundle();
        args.putString("subtypeCriteria", "supermarket");
        args.putIntegerArrayList("storesId", new ArrayList<>(Collections.singletonList(1)));
        args.putBoolean("isSubtypes", true);
        App.getApp().postCommand(3002, args);
        waitFor("the products", () -> products() != null && badge().startsWith("Sort by Best rated"));

        products().findViewById(R.id.btnSortBy).performClick();
        waitFor("the sort dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        deviceAt(LAT + 0.001, LNG);
        waitFor("the reload", () -> products().findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Sort by Best rated", badge());
    }

    /** The products page of the store-type screen. */
    private View products() {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : screen.getChildFragmentManager().getFragments())
            if (page instanceof ProductsFragment)
                return page.getView();
        return null;
    }

    private String badge() {
        return ((TextView) products().findViewById(R.id.lblFiltro)).getText().toString().trim();
    }
}
