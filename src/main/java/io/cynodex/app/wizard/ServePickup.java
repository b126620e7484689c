/*
 * Offers pickup at the store. No address is involved: the view is a fixed layout, the cost is the
 * ServeType's fixed price, and the serve data carries only the chosen slot.
 */
package io.cynodex.app.wizard;

import android.content.Context;
import android.util.Log;
import android.view.View;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.utils.YamFormatUtils;

public class ServePickup extends Serve {

    private final static String TAG = "srvPickup";


    private NewOrder    order;

    public ServePickup(Context context, NewOrder order) {
        super(context);
        this.order = order;
        // Looks up the "pickup" entry of the store in the shared cart.
        this.serveType = this.storeCart.store.getServeType("pickup");
    }

    @Override
    public String getName() {
        return App.getAppContext().getString(R.string.pickup);
    }

    @Override
    protected void loadInfo() {

    }

    @Override
    public void refreshView() {


    }

    @Override
    public double getCost(){
        return this.serveType.price;
    }



    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getServeData() {
        // slot must already be set through setSlot; this reads slot.slot, whereas delivery reads
        // slotDelivery.
        Log.i(TAG, "getServeData pickup" + this.slot.slot);

        // For example, this produces {"slot":"<DateToJSON of slot>"}.
        return "{\"slot\":\"" + YamFormatUtils.DateToJSON(this.slot.slot) + "\"}";
    }

    @Override
    public View getView(Context context) {
        return View.inflate(context, R.layout.service_type_pickup, null);
    }

    @Override
    public String getImage() {
        return "/images/icons/svg/dynamic/city-pickup-icon.svg";
    }

    @Override
    public String getRealName() {
        return "pickup";
    }

    @Override
    public int getTitle() {
        return R.string.pickup_in_the_store;
    }
}
