/*
 * Tests the order wizard that the cart panel opens for one store. The wizard steps through
 * address, time slot, payment and summary; next() taps Next, or Complete on the last step. Each
 * test first changes the server data, such as a store's delivery minimum, timetable, payment
 * methods or cart. It then checks the order the server records, or the message that keeps the
 * wizard on its step. checkout sets main, opened, wizard and root, which the tests and helpers
 * read afterwards.
 */
package io.cynodex.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.AppTestBase;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.VerifyPhoneActivity;
import io.cynodex.app.fragment.OrderTimelineFragment;
import io.cynodex.app.models.Slot;
import io.cynodex.app.ui.ShopCartNavTest;
import io.cynodex.app.utils.YamFormatUtils;
import io.cynodex.server.Data;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking out one store's cart through the order wizard. */
@Config(qualifiers = "h1600dp")
public class OrderWizardTest extends AppTestBase {

    private MainActivity main;
    private ActivityController<OrderWizard> opened;
    private OrderWizard wizard;
    private View root;

    /** The cart panel's checkout button of the store's card opens the wizard. */
    private void checkout(String store) {
        main = ShopCartNavTest.openCartPanel();
        ShopCartNavTest.card(main.findViewById(R.id.cart_nav), store).findViewById(R.id.btnCheckout).performClick();
        // The checkout button only queues an intent, so the wizard is built from it here.
        opened = Robolectric.buildActivity(OrderWizard.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        wizard = opened.get();
        // The decor view is searched rather than the content so that text in dialogs and the
        // stepper's buttons can be found too.
        root = wizard.getWindow().getDecorView();
    }

    /** The stepper's Next (Complete on the last step). */
    private void next() {
        View button = find(root, "Next");
        (button != null ? button : find(root, "Complete")).performClick();
        // Letting 50 frames pass lets the step change settle before the next check.
        frames(50);
    }

    private TextView slotLabel() {
        // Returns null until the time step has been built, which belowTheDeliveryMinimum relies
        // on.
        return wizard.findViewById(R.id.lblNextSlot);
    }

    /** The time step shows a slot: its change button comes with one. */
    private boolean slotShown() {
        View change = wizard.findViewById(R.id.btnChange);
        // The change button exists and is visible only when a slot is shown.
        return change != null && change.isShown();
    }

    /** What Glide was asked to show in the view. */
    private static Object imageOf(View view) throws Exception {
        // The view's tag holds Glide's request, and its private "model" field is what was asked to
        // load, read by reflection.
        Field model = view.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(view.getTag());
    }

    @Test
    public void deliveryOrderIsPlacedAndItsTimelineShown() {
        // Reached only with the delivery cost, as the app counts it.
        server.data.store(1).serve("delivery").minimum = 16;
        checkout("Mercado Central");
        waitFor("the primary address", () -> shows(root, "Home"));
        next();
        waitFor("the next slot", () -> slotLabel() != null && slotLabel().getText().toString().startsWith("As soon as possible"));
        next();
        waitFor("the saved card", () -> shows(root, "My Visa"));
        next();
        // The summary shows a total equal to the minimum of $16.00.
        assertTrue(shows(root, "$16.00"));
        next();
        confirmSweetAlert();
        waitFor("the success dialog", () -> "Success".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        // The newest order on the server is the one just placed.
        Data.Order order = server.data.orders.get(server.data.orders.size() - 1);
        assertEquals(1, order.id_store);
        assertEquals("delivery", order.serveType);
        assertEquals("online", order.payType);
        assertEquals(301, order.id_paymethod);
        assertEquals("Av. Madero 10, Depto 3", order.address);
        assertEquals(16.0, order.total, 0.001);
        // Only this store's items leave the cart.
        assertTrue(server.data.cart(1).items.stream().noneMatch(i -> i.id_store == 1));

        // The second confirm closes the success dialog; the wizard then finishes and main shows
        // the order's timeline.
        confirmSweetAlert();
        frames(1000);
        assertTrue(wizard.isFinishing());
        OrderTimelineFragment timeline = (OrderTimelineFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(order.id_order, timeline.getArguments().getInt("orderId"));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        waitFor("the cart panel to close", () -> !drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void belowTheDeliveryMinimumOnlyPickupGoesOnShowingItsOwnIcon() throws Exception {
        // A minimum of $20.00 is above this cart's total, so the delivery step refuses to go on.
        server.data.store(1).serve("delivery").minimum = 20;
        checkout("Mercado Central");
        waitFor("the primary address", () -> shows(root, "Home"));
        next();
        assertTrue(shows(root, "This service requires a minimum order of $20.00"));
        // The time step was never reached, so its slot label does not exist.
        assertEquals(null, slotLabel());

        wizard.findViewById(R.id.cv_pickup).performClick();
        // Choosing pickup switches the serve icon to the pickup one.
        assertTrue(imageOf(wizard.findViewById(R.id.imgCurrentServe)).toString().endsWith("/city-pickup-icon.svg"));
        next();
        waitFor("the pickup slot", this::slotShown);
    }

    @Test
    public void unverifiedPhoneIsRefusedAndVerificationOffered() {
        // The first Next is refused because the user's phone is not verified.
        server.data.user(1).phone_checked = false;
        checkout("Mercado Central");
        next();
        assertTrue(shows(root, "Verify your phone first"));
        confirmSweetAlert();
        // Confirming the dialog opens the phone screen with "finish", so it closes once the phone
        // is verified.
        Intent verify = shadowOf(wizard).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("finish", false));
    }

    @Test
    public void storeWithoutSlotsIsRefusedAtTheTimeStep() {
        // No timetable day has the id "none", so the store has no open day and no slots.
        for (Data.TimeTable day : server.data.store(1).timetable)
            day.day_id = "none";
        checkout("Mercado Central");
        waitFor("the primary address", () -> shows(root, "Home"));
        next();
        waitFor("no slots", () -> shows(root, "No time slots available"));
        next();
        assertTrue(shows(root, "Select a time slot"));
    }

    @Test
    public void failedNextSlotIsShownAndASlotCanStillBeChosen() {
        checkout("Panadería La Espiga");
        // The store is deleted after the wizard opened, so the next-slot request fails with "Store
        // not found".
        server.data.stores.remove(server.data.store(4));
        next();
        waitFor("the error", () -> slotLabel() != null && slotLabel().getText().toString().equals("Error: Store not found"));
        // Even after the error the change button is shown, so a slot can still be picked by hand.
        assertTrue(slotShown());
    }

    @Test
    public void failedDeliveryPriceOfAnotherAddressLeavesTheFixedPrice() {
        server.data.store(1).serve("delivery").serveData.extDelivery = true;
        server.data.store(1).fee_mile = 10;
        // With external delivery and a fee per mile, the price depends on the address; moving
        // address 1 one degree away puts it out of range.
        server.data.user(1).addresses.get(1).latitude += 1;
        checkout("Mercado Central");
        TextView cost = wizard.findViewById(R.id.txt_cost_delivery);
        // Home gets a computed price, different from the fixed $2.50.
        waitFor("the price to Home", () -> !cost.getText().toString().equals("$2.50"));
        ListView addresses = wizard.findViewById(R.id.lstAddress);
        shadowOf(addresses).performItemClick(1);
        waitFor("the error", () -> "Error: This address is too far for delivery".equals(lastToast()));
        // After the failed price for address 1, the cost shows the fixed $2.50.
        assertEquals("$2.50", cost.getText().toString());
    }

    @Test
    public void leavingTheWizardBeforeTheSavedMethodsArriveIsQuiet() {
        checkout("Panadería La Espiga");
        next();
        waitFor("the next slot", this::slotShown);
        // The user backs out while the server still answers; the reply arrives as the test ends.
        synchronized (server.data) {
            find(root, "Next").performClick();
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void noPaymentMethodIsRefusedAtThePaymentStep() {
        server.data.user(1).pay_methods.clear();
        // With no saved methods and no cash, the payment step has nothing to offer.
        server.data.store(1).accept_cash = false;
        checkout("Mercado Central");
        waitFor("the primary address", () -> shows(root, "Home"));
        next();
        waitFor("the next slot", this::slotShown);
        next();
        waitFor("no method", () -> shows(root, "None"));
        next();
        assertTrue(shows(root, "Select a payment method"));
    }

    @Test
    public void slotChosenInSelectSlotIsTheOneOrdered() {
        checkout("Panadería La Espiga");
        next();
        waitFor("the next slot", this::slotShown);
        wizard.findViewById(R.id.btnChange).performClick();
        ShadowActivity.IntentForResult change = shadowOf(wizard).getNextStartedActivityForResult();
        SelectSlot select = Robolectric.buildActivity(SelectSlot.class, change.intent).setup().get();
        ListView slots = select.findViewById(R.id.lstSlots);
        waitFor("the day's slots", () -> slots.getAdapter() != null && slots.getAdapter().getCount() > 1);
        // The second slot is picked so it differs from the next slot the wizard chose by itself.
        Slot chosen = (Slot) slots.getAdapter().getItem(1);
        shadowOf(slots).performItemClick(1);
        select.findViewById(R.id.btnContinue).performClick();
        assertTrue(select.isFinishing());
        shadowOf(wizard).receiveResult(change.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The label shows the chosen slot formatted with DateFromNow.
        assertEquals(YamFormatUtils.DateFromNow(chosen.slot), slotLabel().getText().toString());

        next();
        waitFor("cash", () -> shows(root, "Cash"));
        next();
        // The two taps go from payment to summary, then Complete.
        next();
        confirmSweetAlert();
        waitFor("the order", () -> server.data.orders.stream().anyMatch(o -> o.id_store == 4 && o.id_user == 1 && o.order_status.equals("pending")));
        Data.Order order = server.data.orders.get(server.data.orders.size() - 1);
        // Both times are compared in whole seconds.
        assertEquals(chosen.slot.getTime() / 1000, order.pickup_date.getTime() / 1000);
        assertEquals("cash", order.payType);
    }

    @Test
    public void selectSlotListsTheDaysOfAStoreOpenOnlyTodayAndTomorrow() {
        LocalDate today = LocalDate.now();
        List<String> open = Arrays.asList(dayId(today), dayId(today.plusDays(1)));
        // Only today's and tomorrow's timetable entries are kept.
        server.data.store(4).timetable.removeIf(t -> !open.contains(t.day_id));
        checkout("Panadería La Espiga");
        next();
        waitFor("the next slot", this::slotShown);
        wizard.findViewById(R.id.btnChange).performClick();
        SelectSlot select = Robolectric.buildActivity(SelectSlot.class, shadowOf(wizard).getNextStartedActivityForResult().intent).setup().get();
        ListView slots = select.findViewById(R.id.lstSlots);
        waitFor("the day's slots", () -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0);
        // Today, tomorrow, the day after and one more, and no request after those.
        assertEquals(4, server.calls.stream().filter("store.slotsByDate"::equals).count());
    }

    private static String dayId(LocalDate day) {
        // For example, a Monday gives "mon".
        return day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toLowerCase(Locale.US);
    }

    @Test
    public void checkoutErrorIsShownAndTheWizardStays() {
        checkout("Panadería La Espiga");
        next();
        waitFor("the next slot", this::slotShown);
        next();
        waitFor("cash", () -> shows(root, "Cash"));
        next();
        // The store's items are removed from the cart just before Complete, so the server refuses
        // the checkout.
        server.data.cart(1).items.removeIf(i -> i.id_store == 4);
        next();
        confirmSweetAlert();
        waitFor("the error", () -> "Oops...".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        assertEquals("Error: Your cart has no products from this store", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertFalse(wizard.isFinishing());
    }
}
