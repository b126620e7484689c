/*
 * Holds one store's share of the cart and sends changes to the server through ApiService. Quantity
 * changes are applied to the item at once, then posted after a short wait if no further change
 * arrives. removeItem and updateCartItem reload the global cart info from ApiGlobalInfo on success
 * and on error, and on success they also recompute this cart's subtotal and total from its items.
 * The coupon calls only post and then reload.
 */
package io.cynodex.app.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Un shop cart para cada store
public class StoreCart {
    private final String TAG = "storeCart";

    public int id_user = 0;
    public int id_store = 0;
    public int itemsCount = 0;
    public Store store;
    public float tax = 0;
    public float discount = 0;
    public float subtotal = 0;
    public float total = 0;
    public List<ShopCartItem> items = new ArrayList<>();
    public Coupon coupon = null;


    /**
     * Posts only when items contains item by equals. The local list and totals change only after
     * the server confirms, and an error shows a toast on the given context.
     */
    public void removeItem(final ShopCartItem item, final Context context) {
        final ApiService api = ApiService.getInstance();
        if(items.indexOf(item) != -1) {
            api.post("shopCart.removeItem", "itemId=" + item.id_item, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {
                    Log.d(TAG, "Item Eliminado: " + result);
                    items.remove(item);
                    ApiGlobalInfo.getInstance().getShopCartInfo();
                    recalcTotals();
                }

                @Override
                public void onApiActionResponseError(String error) {
                    ApiGlobalInfo.getInstance().getShopCartInfo();
                    Toast.makeText(context, "Error: " + error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts the removal without checking membership. It leaves items and totals unchanged; on
     * success the cart info is reloaded, so the removal shows once the server has made it.
     */
    public void removeItemsStore(final ShopCartItem item, final Context context) {
        final ApiService api = ApiService.getInstance();
        Log.i("RVCartStoresAdapter", "Eliminando item: " + item);
        api.post("shopCart.removeItem", "itemId=" + item.id_item, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.i("RVCartStoresAdapter", "Item Eliminado: " + result);
                ApiGlobalInfo.getInstance().getShopCartInfo();
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    @Override
    public String toString() {
        return "{id_store: " + id_store + "," +
                "items:  " + items.size() + "," +
                "store:  " + store + "," +
                "total:  " + total + "}";
    }

    /**
     * Ignores items already below 1; at quantity 1 the item drops to 0, which the delayed update
     * turns into a removeItem call.
     */
    public void minusOne(final ShopCartItem item, final Context context) {
        if(item.quantity < 1)
            return;

        item.quantity--;
        updateCartItem(item, context);
    }

    /**
     * No upper bound; each tap increments at once and schedules its own delayed update.
     */
    public void plusOne(final ShopCartItem item, final Context context) {
        item.quantity++;
        updateCartItem(item, context);
    }

    /**
     * Each call starts a thread that records the current quantity, sleeps 900 ms and posts only if
     * the quantity is still the same. E.g. taps to 3, 4 and 5 within 900 ms start three threads;
     * the ones holding 3 and 4 see 5 and exit, so only one update, with 5, is posted.
     */
    private void updateCartItem(final ShopCartItem cartItem, final Context context) {
        // Espera y solo envia la actualizacion si la cantidad no cambio mientras tanto
        Thread t = new Thread(new Runnable() {
            private ShopCartItem item;
            private float myQty = 0;
            // Called on the calling thread through .init(cartItem), so myQty holds the quantity at
            // call time rather than when the thread wakes.
            private Runnable init(ShopCartItem item){
                this.item = item;
                this.myQty = item.quantity;
                return this;
            }
            @Override
            public void run() {
                try {
                    Thread.sleep(900);
                    if(myQty != item.quantity)
                        return;
                    // The quantity is truncated to int for the request, e.g. 2.7 is sent as 2.
                    int qty = (int)item.quantity;
                    // A quantity below 1 is sent as a removal instead, with App.getAppContext() in
                    // place of the caller's context.
                    if(qty < 1) {
                        removeItem(item, App.getAppContext());
                        return;
                    }
                    ApiService api = ApiService.getInstance();
                    // Locale.US keeps the %d digits ASCII; the body is a JSON array holding one
                    // pair, e.g. qtysArray=[{"itemId":42, "quantity":3}].
                    String params = String.format(Locale.US,
                            "qtysArray=[{\"itemId\":%d, \"quantity\":%d}]", item.id_item, qty);
                    Log.d(TAG, "Params: " + params);
                    api.post("shopCart.updateQtys", params, new IApiResponseListener() {
                        @Override
                        public void onApiActionResponse(ApiResult result) {
                            ApiGlobalInfo.getInstance().getShopCartInfo();
                            recalcTotals();
                        }

                        @Override
                        public void onApiActionResponseError(String error) {
                            ApiGlobalInfo.getInstance().getShopCartInfo();
                            Toast.makeText(context, "Error: " + error, Toast.LENGTH_LONG).show();
                        }
                    });
                }catch (Exception e){
                    // Catches an interrupted sleep and any failure while building or posting the
                    // request; the update is then dropped with only a stack trace.
                    e.printStackTrace();
                }
            }
        }.init(cartItem));

        t.start();
    }

    public float getTotal() {
        return total;
    }

    /**
     * Subtotal is the sum of price × quantity over items, and total subtracts the current
     * discount, e.g. 2 × 5.00 plus 1 × 3.00 with discount 2 give subtotal 13 and total 11.
     * itemsCount and tax are left as they are, and listeners are notified at the end.
     */
    private void recalcTotals() {
        subtotal = 0;
        for(ShopCartItem item: items){
            subtotal += item.getStorePrice();
        }
        total = subtotal - discount;
        ApiGlobalInfo.getInstance().notifyShopCartChanged();
    }

    /**
     * Sends the code as given; success only reloads the cart info, so any new discount arrives
     * with that reload, and errors show a toast through the application context.
     */
    public void applyCoupon(String coupon, final Context context) {
        ApiService api = ApiService.getInstance();
        api.post("shopCart.setCoupon", "couponCode=" + coupon, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                    ApiGlobalInfo.getInstance().getShopCartInfo();
            }

            @Override
            public void onApiActionResponseError(String error) {
                String msg = App.getAppContext().getString(R.string.error_appling_coupon);
                Toast.makeText(App.getAppContext(), msg + "\nError: "+ error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts with empty parameters and follows the same reload-on-success pattern as applyCoupon.
     */
    public void removeCoupon( ) {
        ApiService api = ApiService.getInstance();
        api.post("shopCart.removeCoupon", "", new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                ApiGlobalInfo.getInstance().getShopCartInfo();
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(App.getAppContext(), "Error: "+error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
