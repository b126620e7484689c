package io.cynodex.app.activities;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 adding a card from the profile's payment methods page. */
public class NewCardTest extends AppTestBase {

    private MainActivity main;
    private ProfileFragment profile;

    /** The drawer's profile item, then the pager on that page (1 addresses, 2 payment methods). */
    public static ProfileFragment openProfilePage(MainActivity main, int page) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((ViewPager) profile.getView().findViewById(R.id.pager)).setCurrentItem(page, false);
        return profile;
    }

    private NewCard newCard() {
        loginDemo();
        deviceAt(LAT, LNG);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        profile = openProfilePage(main, 2);
        waitFor("the saved card", () -> shows(profile.getView(), "My Visa"));
        profile.getView().findViewById(R.id.btnNewCard).performClick();
        NewCard newCard = Robolectric.buildActivity(NewCard.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        waitFor("the gateway token", () -> server.calls.contains("gateway.token"));
        return newCard;
    }

    private static void fill(NewCard newCard, String alias, String number) {
        ((TextView) newCard.findViewById(R.id.txtAlias)).setText(alias);
        CardForm form = newCard.findViewById(R.id.bt_card_form);
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText("1230");
        form.getCvvEditText().setText("123");
        find(newCard.getWindow().getDecorView(), "Add card").performClick();
    }

    private static android.view.View find(android.view.View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void cardIsTokenizedSavedAndListed() {
        NewCard newCard = newCard();
        fill(newCard, "Work card", "4111111111111111");
        waitFor("the new method", () -> server.data.user(1).pay_methods.size() == 2);
        assertTrue(newCard.isFinishing());
        io.cynodex.server.Data.PayMethod saved = server.data.user(1).pay_methods.get(1);
        assertEquals("Work card", saved.alias);
        assertEquals("card", saved.type);
        assertEquals("1111", saved.description);
        assertEquals(Activity.RESULT_OK, shadowOf(newCard).getResultCode());
        assertEquals(saved.id_paymethod, shadowOf(newCard).getResultIntent().getIntExtra("methodId", 0));

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(newCard).getResultIntent());
        waitFor("the listed card", () -> shows(profile.getView(), "Work card"));
    }

    @Test
    public void invalidCardAndMissingAliasAreRefused() {
        NewCard newCard = newCard();
        fill(newCard, "  ", "4111111111111112");
        assertEquals("Required field", ((TextView) newCard.findViewById(R.id.txtAlias)).getError().toString());
        CardForm form = newCard.findViewById(R.id.bt_card_form);
        assertTrue(form.getCardEditText().isError());
        assertFalse(server.calls.contains("user.addPayMethod"));
        assertFalse(newCard.isFinishing());
    }
}
