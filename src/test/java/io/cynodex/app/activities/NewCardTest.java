/*
 * Tests adding and removing payment methods from the profile's payments tab. newCard opens the
 * tab, taps its add button and builds NewCard from the captured intent. It waits for the gateway's
 * buttons, so tests can fill the card form and submit. A saved method is then looked up on the
 * server by its alias, and the result is handed back to MainActivity with receiveResult. The
 * removal tests confirm the delete dialog, once after emptying the server's list so the request
 * fails.
 */
package io.cynodex.app.activities;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.braintreepayments.cardform.view.CardForm;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.server.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a payment method (card, PayPal), remove one, from the profile's payments tab. */
public class NewCardTest extends AppTestBase {

    private MainActivity main;
    private ListView cards;

    /** The demo user's payments tab, once the saved methods are listed. */
    private View paymentsTab() {
        main = openDemoMain();
        // Tab index 2 is the payments tab; index 1 is the addresses tab used by NewAddressTest.
        cards = profileTab(main, 2, R.id.lstPaymentMethods);
        return main.findViewById(R.id.content_frame);
    }

    /** NewCard as the payments tab's "new" button starts it, with the gateway token arrived. */
    private NewCard newCard(ShadowActivity.IntentForResult[] started) {
        tap(paymentsTab(), "Add card");
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewCard.class.getName(), started[0].intent.getComponent().getClassName());
        NewCard card = Robolectric.buildActivity(NewCard.class, started[0].intent).setup().get();
        // The Venmo button becomes visible only once the gateway has answered, so tests wait for
        // it before typing.
        waitFor("the gateway", () -> card.findViewById(R.id.btnVenmo).getVisibility() == View.VISIBLE);
        return card;
    }

    private static void type(NewCard screen, String alias, String number, String expiry, String cvv) {
        ((TextView) screen.findViewById(R.id.txtAlias)).setText(alias);
        CardForm form = screen.findViewById(R.id.bt_card_form);
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText(expiry);
        form.getCvvEditText().setText(cvv);
    }

    private Data.PayMethod saved(String alias) {
        // Returns the first of the user's methods with this alias, or null if none has it.
        return server.data.user(1).pay_methods.stream().filter(m -> alias.equals(m.alias)).findFirst().orElse(null);
    }

    @Test
    public void aCardIsSavedAndListed() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        NewCard screen = newCard(started);
        type(screen, "Work card", "5555555555554444", "1230", "123");
        tap(screen.getWindow().getDecorView(), screen.getString(R.string.add_new_card));
        waitFor("the new card", screen::isFinishing);

        Data.PayMethod method = saved("Work card");
        assertEquals("card", method.type);
        // The description keeps only the last four digits of the number typed.
        assertEquals("4444", method.description);
        assertTrue(method.token.startsWith("tokencc_"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries the new method's id as "methodId".
        assertEquals(method.id_paymethod, shadowOf(screen).getResultIntent().getIntExtra("methodId", 0));

        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The user starts with one method, so the list holds two once main has the result.
        waitFor("the listed card", () -> cards.getAdapter().getCount() == 2);
        cards.layout(0, 0, 1000, 2000);
        assertTrue(shows(cards, "Card ending in 4444"));
    }

    @Test
    public void payPalSavesTheAccountEmail() {
        // The started intent is not needed here, so a throwaway array is passed.
        NewCard screen = newCard(new ShadowActivity.IntentForResult[1]);
        screen.findViewById(R.id.btnPayPal).performClick();
        waitFor("the account", screen::isFinishing);
        // A PayPal method is saved with the account's email as its alias.
        assertEquals("paypal", saved("sandbox-buyer@example.com").type);
    }

    @Test
    public void aBlankAliasAndABadNumberAreShownAndNothingSaved() {
        NewCard screen = newCard(new ShadowActivity.IntentForResult[1]);
        // An alias of only spaces and a number the form rejects both have to be flagged.
        type(screen, "  ", "4111111111111112", "1230", "123");
        // The submit handler is called directly and the looper idled, so the field errors are set
        // before they are read.
        screen.addCard(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Required field", ((TextView) screen.findViewById(R.id.txtAlias)).getError().toString());
        CardForm form = screen.findViewById(R.id.bt_card_form);
        assertEquals("Card number is invalid", form.getCardEditText().getTextInputLayoutParent().getError().toString());
        assertFalse(screen.isFinishing());
        // Still only the seeded method: nothing reached the server.
        assertEquals(1, server.data.user(1).pay_methods.size());
    }

    @Test
    public void aSavedCardIsRemovedAfterConfirming() {
        paymentsTab();
        cards.getChildAt(0).findViewById(R.id.trash).performClick();
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", confirm.getTitleText());
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor("the success", () -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("Deleted", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertTrue(server.data.user(1).pay_methods.isEmpty());
        // The list empties along with the server's.
        assertEquals(0, cards.getAdapter().getCount());
    }

    @Test
    public void aRemovalErrorIsShown() {
        paymentsTab();
        cards.getChildAt(0).findViewById(R.id.trash).performClick();
        // Emptying the server's list after the dialog opens makes the confirmed delete fail with
        // "Payment method not found".
        server.data.user(1).pay_methods.clear();
        confirmSweetAlert();
        waitFor("the error", () -> "Oops...".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        assertEquals("Payment method not found", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        // The card was not removed, so it stays listed.
        cards.layout(0, 0, 1000, 2000);
        assertEquals(1, cards.getAdapter().getCount());
        assertTrue(shows(cards, "My Visa"));
    }
}
