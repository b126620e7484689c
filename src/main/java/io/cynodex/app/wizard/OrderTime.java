/*
 * Wizard step that chooses the time slot for a pickup or delivery order. When the store has serve
 * types and is not in-store only, setupView shows a slot already held by the order or asks
 * StoresService for the next free one, which is flagged as the as-soon-as-possible slot.
 * refreshSlotView writes the shown slot into the order's serve, and nextIf reads it back from
 * there to block pickup and delivery orders that have none. The change button opens SelectSlot,
 * and the slot it returns replaces the current one in the order and on screen.
 */
package io.cynodex.app.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.SelectSlot;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Slot;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.Locale;

public class OrderTime extends AbstractStep implements View.OnClickListener {
    private static final String TAG = "OrderTime";
    private StoreCart storeCart;
    private StoresService stores;
    private Button btnChange;
    private NewOrder order;
    private TextView lblNextSlot;
    private String error;
    /**
     * Slot currently shown; refreshSlotView also copies it into the serve.
     */
    private Slot slot;
    /**
     * The next-slot reply, kept separately so it can still be passed to SelectSlot after another
     * slot has been chosen.
     */
    private Slot asapSlot;

    public static OrderTime newInstance(NewOrder order) {
        OrderTime orderTime = new OrderTime();
        orderTime.setOrder(order);

        return orderTime;
    }

    @Override
    public boolean nextIf() {

        Serve serve = order.getServe();
        Log.i(TAG, "Entra al segundo: " + serve.getSlot());
        // The name is lower-cased, so "Pickup" or "DELIVERY" also need a slot; any other serve
        // type passes without one. The order's serve must be set here.
        if ((serve.getRealName().toLowerCase().equals("pickup") || serve.getRealName().toLowerCase().equals("delivery")) && serve.getSlot() == null) {
            setError(getString(R.string.no_slot_selected));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String error() {
        return error;
    }

    @Override
    public String name() {
        return App.getAppContext().getString(R.string.time_delivery);
    }

    public void setOrder(NewOrder order) {
        this.order = order;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreate time");
        // Read here because setupView, called from onCreateView after onCreate, needs the store
        // settings and id.
        storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();


    }

    @Override
    public void onStepVisible() {
        Log.d(TAG, "onStepVisible: ");
        // Redraws the slot each time the step is shown, which also writes it into the serve again.
        refreshSlotView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView");
        View view = inflater.inflate(R.layout.order_time, container, false);
        // Created once per fragment and kept when the view is rebuilt.
        if (stores == null) stores = new StoresService(getContext());

        setupView(view);

        return view;
    }


    private void setupView(View v) {

        lblNextSlot = v.findViewById(R.id.lblNextSlot);
        btnChange = v.findViewById(R.id.btnChange);
        // Hidden until a slot or an error is shown.
        btnChange.setVisibility(View.GONE);
        btnChange.setOnClickListener(this);
        // Stores with no serve types, or with only in-store service, get no slot lookup, and the
        // label keeps its layout text.
        if (storeCart.store.hasServeTypes() && !storeCart.store.hasOnlyInStore()) {
            // A slot the order already holds is reused instead of being fetched again.
            if (order.getSlotSelected() != null) {
                slot = order.getSlotSelected();
                refreshSlotView();
            } else getSlots();
        }
    }

    private void getSlots() {
        stores.getNextSlot(storeCart.id_store, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // With no slot in the reply, refreshSlotView runs on the current field, which
                // shows the no-slots message when that field is null.
                if (result.slot == null) {
                    refreshSlotView();
                    return;

                }
                slot = result.slot;
                // The fetched slot is flagged as ASAP and also kept in asapSlot for the picker.
                slot.isAsap = true;
                asapSlot = result.slot;
                order.setSlotSelected(slot);
                refreshSlotView();
            }

            @Override
            public void onApiActionResponseError(String errorMessage) {
                // The reason shows in place of the slot, and a slot can still be chosen.
                lblNextSlot.setText("Error: " + errorMessage);
                btnChange.setVisibility(View.VISIBLE);
            }
        });
    }


    private void refreshSlotView() {
        // With no slot the change button is made INVISIBLE, so it keeps its space, and the serve
        // is left untouched.
        if (slot == null) {
            lblNextSlot.setText(lblNextSlot.getContext().getString(R.string.no_available_slots));
            btnChange.setVisibility(View.INVISIBLE);
            return;
        }
        // Pickup shows the slot's own time; other serves show its delivery time, wrapped in the
        // as-soon-as-possible text when isAsap is set.
        if (order.getServe().getRealName().equals("pickup")) {
            Log.d(TAG, "refreshView: Actualizando con esto: " + slot.slot);
            lblNextSlot.setText(YamFormatUtils.DateFromNow(slot.slot));
        } else {
            Log.d(TAG, "refreshView: Actualizando con esto: " + slot.slotDelivery);
            if (slot.isAsap)
                lblNextSlot.setText(String.format(Locale.getDefault(), getString(R.string.as_soon_as_posible), YamFormatUtils.DateFromNow(slot.slotDelivery)));
            else
                lblNextSlot.setText(YamFormatUtils.DateFromNow(slot.slotDelivery));
        }

        // nextIf checks this value, so a slot counts as chosen only once it has been shown here.
        order.getServe().setSlot(slot);

        btnChange.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnChange) {
            Intent intent = new Intent(v.getContext(), SelectSlot.class);
            // The ASAP slot goes to the picker only when the lookup returned one.
            if (asapSlot != null) {
                Bundle bun = new Bundle();
                bun.putSerializable("asapSlot", asapSlot);
                intent.putExtras(bun);
            }
            // The serve's name is sent as a boolean extra set to true. SelectSlot is then started
            // from the host activity, which must be an AppCompatActivity, with request code
            // Slot.SLOT_CHANGE.
            intent.putExtra(order.getServe().getRealName(), true);
            ((AppCompatActivity) getContext()).startActivityForResult(intent, Slot.SLOT_CHANGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + resultCode);
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {

            case Slot.SLOT_CHANGE:
                // The returned "result" slot replaces both the field and the order's selection
                // before the view is redrawn.
                slot = (Slot) data.getExtras().getSerializable("result");
                order.setSlotSelected(slot);
                refreshSlotView();
                break;
        }
    }

    public void setError(String message) {
        Log.i(TAG, "Set error" + message);
        error = message;
    }
}
