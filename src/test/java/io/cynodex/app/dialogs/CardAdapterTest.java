package io.cynodex.app.dialogs;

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
import static org.junit.Assert.assertTrue;

/** J22 removing a saved payment method from the profile's payment methods page. */
public class CardAdapterTest extends AppTestBase {

    private ListView list;

    private void tapTrashOfTheSavedCard() {
        loginDemo();
        deviceAt(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = NewCardTest.openProfilePage(main, 2).getView();
        waitFor("the saved card", () -> shows(page, "My Visa"));
        list = page.findViewById(R.id.lstPaymentMethods);
        list.getChildAt(0).findViewById(R.id.trash).performClick();
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmedRemovalLeavesServerAndList() {
        tapTrashOfTheSavedCard();
        confirmSweetAlert();
        waitFor("the success dialog", () -> "Success".equals(dialog().getTitleText()));
        assertEquals("Deleted", dialog().getContentText());
        assertTrue(server.data.user(1).pay_methods.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void removalErrorIsShown() {
        tapTrashOfTheSavedCard();
        server.data.user(1).pay_methods.clear();
        confirmSweetAlert();
        waitFor("the error dialog", () -> "Oops...".equals(dialog().getTitleText()));
        assertEquals("Payment method not found", dialog().getContentText());
    }
}
