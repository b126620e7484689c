/*
 * Builds request parameters for order operations and posts them to named API actions, and the
 * caller's listener receives the result. The listing calls all funnel into getOrders, which adds
 * the current user's id and the paging values. In the store app build, criteria are narrowed to
 * the configured store id. The other methods each post one action with the ids they are given.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import io.cynodex.app.App;
import io.cynodex.app.models.User;

public class OrdersService extends BaseService {

    public OrdersService(Context context) {
        super(context);
    }

    public void getActiveOrders(IApiResponseListener listener) {
        String appCriteria = "";
        // The fragment starts with a comma because it is inserted inside the criteria object, just
        // before its closing brace; for store id 7 the criteria end with , "id_store": 7}.
        if (App.isStoreApp()){
            appCriteria = ", \"id_store\": " + App.getStoreId();
        }
        // Asks for up to 99 orders in pending, in progress, ready or incomplete status, with the
        // newest pickup date first.
        getOrders("{\"order_status\" : [\"pending\", \"in progress\", \"ready\", \"incomplete\"] " + appCriteria + "}", 0, 99, "pickup_date desc", listener);
    }

    public void getOrders(String criteria, int offset, int pageSize, String order, IApiResponseListener listener) {
        // Needs a logged-in user, because user.id is read with no null check.
        User user = ApiService.getInstance().getUserInfo();
        ContentValues params = new ContentValues();
        // A null criteria or a null order is left out of the request instead of being sent empty.
        if (criteria != null) {
            params.put("criteria", criteria);
        }
        params.put("userId", user.id);
        params.put("offset", offset);
        params.put("pageSize", pageSize);
        if (order != null){
            params.put("order", order);
        }
        Log.i("Loc", "Obtenemos orders con params : " + params);
        api.post("order.list", params, listener);
    }

    public void getOrders(IApiResponseListener listener) {
        String criteria = "{ \"id_store\": " + App.getStoreId() + "}";
        // Outside the store app no criteria are sent, so only the first 25 orders are requested,
        // with no store filter.
        getOrders(App.isStoreApp() ? criteria : null, 0, 25, "pickup_date desc", listener);
    }

    public void getOrder(int orderId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("orderId", orderId);
        api.post("order.info", params, listener);
    }

    public void reOrder(int userId, int orderId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("userId", userId);
        params.put("orderId", orderId);
        api.post("shopCart.addOrder", params, listener);
    }

    public void getOrderEvents(int orderId, String criteria,
                               int offset, int userId, String order, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("orderId", orderId);
        // Unlike getOrders, criteria and order are put here without a null check.
        params.put("criteria", criteria);
        params.put("offset", offset);
        params.put("userId", userId);
        params.put("order", order);
        api.post("order.events", params, listener);
    }

    public void acceptMissing(int itemId, int productId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("itemId", itemId);
        params.put("prodId", productId);
        api.post("fulfill.acceptMissing", params, listener);
    }

    public void removeMissing(int orderId, int productId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("orderId", orderId);
        params.put("prodId", productId);
        api.post("fulfill.removeProduct", params, listener);
    }

}
