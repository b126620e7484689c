package io.cynodex.app.ui;

import android.view.View;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.activities.NewCardTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24 deleting a saved address from the profile's addresses page. */
public class AddressEditAdapterTest extends AppTestBase {

    private View page;

    private void tapTrashOfOffice() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = NewCardTest.openProfilePage(main, 1).getView();
        waitFor("the addresses", () -> shows(page, "Office"));
        ListView list = page.findViewById(R.id.lstAddress);
        list.getChildAt(1).findViewById(R.id.trash).performClick();
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmedDeletionLeavesServerAndList() {
        tapTrashOfOffice();
        confirmSweetAlert();
        waitFor("the success dialog", () -> "Success".equals(dialog().getTitleText()));
        assertEquals(1, server.data.user(1).addresses.size());
        assertEquals(201, server.data.user(1).addresses.get(0).id_address);
        frames(50);
        assertFalse(shows(page, "Office"));
        assertTrue(shows(page, "Home"));
    }

    @Test
    public void deletionErrorIsShownAndTheRowStays() {
        tapTrashOfOffice();
        server.data.user(1).addresses.removeIf(a -> a.id_address == 202);
        confirmSweetAlert();
        waitFor("the error dialog", () -> "Oops...".equals(dialog().getTitleText()));
        assertEquals("Address not found", dialog().getContentText());
        assertTrue(shows(page, "Office"));
    }
}
