/*
 * Abstract base for one way of serving an order in the wizard, kept by the delivery, pickup and
 * provider subclasses. Each subclass constructor picks its ServeType out of the cart's store, and
 * the wizard then asks the subclass for its view, cost, title, icon path and a JSON fragment of
 * serve data. reload stores a new Bundle and reruns the subclass's loadInfo so the screen picks up
 * changes such as a newly added address.
 */
package io.cynodex.app.wizard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.models.ServeType;
import io.cynodex.app.models.Slot;
import io.cynodex.app.models.StoreCart;

public abstract class Serve {

    private final static String TAG            = "srvType";
    protected        Context    context        = null;
    protected        Bundle     bundle         = null;
    /**
     * Read once, when the instance is built, from the ApiGlobalInfo singleton; subclass
     * constructors use it right away to look up their ServeType.
     */
    protected        StoreCart  storeCart      = ApiGlobalInfo.getInstance().getStoreShopCart();
    protected        Slot       slot;
    /**
     * Set by each subclass constructor; getMinimum dereferences it.
     */
    protected        ServeType  serveType;

    public Serve(Context context) {
        this.context = context;
    }


    public void reload(Bundle bundle) {
        Log.d(TAG, "reload: Actualizando informacion de tipo de servicio");
        // Kept so the subclasses' address selection can read an "addressId" from it during
        // loadInfo.
        this.bundle = bundle;
        loadInfo();
    }

    abstract protected void loadInfo();

    public Slot getSlot() {
        return slot;
    }

    public void setSlot(Slot slot) {
        this.slot = slot;
    }

    public abstract String getName();
    public abstract String getRealName();
    public abstract double getCost();
    public abstract void refreshView();
    public abstract View getView(Context context);
    public abstract int getTitle();
    public abstract String getImage();
    /**
     * The base class has no addresses, so this is false; the address-based subclasses override it.
     */
    public boolean isValidAddress() {
        return false;
    }
    public abstract boolean isValid();

    public String getServeData() {
        return "";
    }

    public double getMinimum(){
        return this.serveType.minimum;
    }
}
