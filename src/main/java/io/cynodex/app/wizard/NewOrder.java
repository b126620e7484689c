/*
 * Holds a checkout wizard's choices: serve type, address, time slot, pay method, notes and tip,
 * against the store cart captured at construction. getTotal prices the order from the cart plus
 * those choices. checkout turns the same choices into request parameters, posts them, and
 * refreshes the global cart info before passing a success back to the caller.
 */
package io.cynodex.app.wizard;

import android.content.ContentValues;
import android.util.Log;

import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.BaseModel;
import io.cynodex.app.models.PayMethod;
import io.cynodex.app.models.Slot;
import io.cynodex.app.models.StoreCart;

public class NewOrder extends BaseModel {
    private static final String TAG = "NewOrder";
    private Serve serve;
    protected Address addressSelected= null;
    protected Slot slotSelected= null;

    private PayMethod payMethod;
    private String notes;
    private float tip=0;
    private StoreCart storeCart;

    public NewOrder() {
        // Captured once; getTotal and checkout both read this cart.
        storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();
    }

    public Serve getServe() {
        return serve;
    }

    public void setServe(Serve serve) {
        this.serve = serve;
    }


    /**
     * Adds serve cost, a positive pay commission and a positive tip to the cart total: cart 100,
     * serve 20, commission 5, tip 0 gives 125.
     */
    public float getTotal() {
        float total = storeCart.getTotal();
        if(null!=serve)
            total += serve.getCost();

        if(payMethod!=null && payMethod.commision>0)
            total+=payMethod.commision;

        if(tip>0)
            total+=tip;
        return total;
    }

    /**
     * serve must be set before calling, since its name and data are read unconditionally; the
     * serve type is sent lowercased.
     */
    public void checkout(final IApiResponseListener listener)
    {

        ContentValues params = new ContentValues();
        ApiService api = ApiService.getInstance();

        params.put("serveType",serve.getRealName().toLowerCase());
        params.put("serveData",serve.getServeData());

        // Pay fields, notes and tip are sent only when a pay method is set, notes are non-null and
        // the tip is positive.
        if(payMethod!=null) {
            params.put("payType", payMethod.getParamType());
            params.put("payData", payMethod.getPayData());
        }
        if(notes!=null)
            params.put("notes",notes);

        if(tip>0)
            params.put("tip",tip);

        params.put("storeId",storeCart.id_store);


        Log.d(TAG, "checkout: Mandando orden con: "+params.toString());

        api.post("shopCart.checkout", params, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {
                    // Cart info is refreshed before the caller sees a success; errors are
                    // forwarded without a refresh.
                    ApiGlobalInfo.getInstance().getShopCartInfo();
                    listener.onApiActionResponse(result);
                }

                @Override
                public void onApiActionResponseError(String error) {
                    listener.onApiActionResponseError(error);
                }
        });

    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public float getTip() {
        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }

    public Address getAddressSelected(){
        return addressSelected;
    }

    public void setAddressSelected(Address addressSelected){
        this.addressSelected=addressSelected;
    }

    public void setSlotSelected(Slot slotSelected){
        this.slotSelected=slotSelected;
    }

    public Slot getSlotSelected(){
        return slotSelected;
    }
}
