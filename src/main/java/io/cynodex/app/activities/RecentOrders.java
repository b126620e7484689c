/*
 * Drives a card showing the user's most recent order for one store, with buttons to reorder and
 * check out, add its items to the cart, or open its details. On construction it registers for shop
 * cart updates and asks the server for the latest order, then for that order's full details, and
 * fills the card only when both succeed. Reordering sets a flag; the later cart update that
 * reaches onShopCartUpdated uses it to select the store's cart and open the order wizard. The
 * owner must call removeShopCartChangeListener to end the registration.
 */
package io.cynodex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IApiShopCartInfoListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.fragment.OrderDetailsFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Order;
import io.cynodex.app.models.OrderItem;
import io.cynodex.app.models.ShopCart;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.models.User;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class RecentOrders implements IApiShopCartInfoListener, View.OnClickListener {
    private static final String TAG = "RecentOrders";

    /**
     * Must be a StoreDetailsActivity for the order details button, which casts it.
     */
    private Context mContext;
    private CardView cvRecentOrders;
    private TextView txtRecCodeOrder, txtRecStoreName, txtRecProducts, txtRecTotalOrder;
    /**
     * Set after a successful reorder and cleared once the matching store cart is found and
     * checkout starts.
     */
    private boolean canGoCheckout = false;
    /**
     * Null until both order requests succeed; the reorder and cart actions need it set.
     */
    private Order recentOrder;
    private ShopCart cart;
    private OrdersService ordersService;
    private int storeId;

    RecentOrders(Context context, CardView cardView, int storeId) {
        mContext = context;
        this.storeId = storeId;
        ordersService = new OrdersService(mContext);
        addShopCartChangeListener();
        setupView(cardView);
    }

    private void setupView(CardView cardView) {

        TextView btnReorderNow = cardView.findViewById(R.id.btn_reorder_now);
        TextView btnAddCart = cardView.findViewById(R.id.btn_add_cart);
        TextView btnViewOrderDetails = cardView.findViewById(R.id.btn_view_order_details);
        txtRecCodeOrder = cardView.findViewById(R.id.txt_rec_code_order);
        txtRecStoreName = cardView.findViewById(R.id.txt_rec_store_name);
        txtRecProducts = cardView.findViewById(R.id.txt_products);
        txtRecTotalOrder = cardView.findViewById(R.id.txt_rec_total_order);
        cvRecentOrders = cardView.findViewById(R.id.cv_recent_orders);
        // Hidden until an order has been loaded.
        cvRecentOrders.setVisibility(View.GONE);

        btnReorderNow.setOnClickListener(this);
        btnAddCart.setOnClickListener(this);
        btnViewOrderDetails.setOnClickListener(this);

        // Obtienes ordenes desde servidor
        getRecentOrders();
    }

    private void getRecentOrders() {
        // Obtienes la primera orden
        String filter = "{\"id_store\" : " + storeId + "}";
        ordersService.getOrders(filter, 0, 1, "pickup_date desc", new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                // Only the first order returned is used, and its details are fetched in a second
                // request.
                if (apiResult.orders != null && apiResult.orders.size() > 0) {

                   ordersService.getOrder(apiResult.orders.get(0).id_order, new IApiResponseListener() {
                        @Override
                        public void onApiActionResponse(ApiResult apiResult) {
                            recentOrder = apiResult.orderInfo;
                            txtRecCodeOrder.setText(recentOrder.order_code);
                            txtRecStoreName.setText(recentOrder.store.getStoreName());
                            txtRecProducts.setText(getTextProducts(recentOrder.items));
                            txtRecTotalOrder.setText(YamFormatUtils.getMoney(recentOrder.total));
                            cvRecentOrders.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onApiActionResponseError(String error) {

                        }
                    });
                }
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Joins product names with ", ", for example two items give "Milk, Bread"; null or empty input
     * gives an empty string.
     */
    private String getTextProducts(List<OrderItem> items) {
        StringBuilder txt = new StringBuilder();
        if (items == null || items.size() < 1)
            return txt.toString();

        for (int i = 0; i < items.size(); i++) {
            // Si no es el primero agrega comas
            if (i != 0)
                txt.append(", ");

            txt.append(items.get(i).product.getProdName());
        }
        return txt.toString();
    }

    private void reOrder() {
        User user = ApiService.getInstance().getUserInfo();
        // Uses the logged-in user's id and recentOrder, so it fails if no order has loaded.
        ordersService.reOrder(user.id, recentOrder.id_order, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                // Actualiza info global de carrito
                ApiGlobalInfo.getInstance().getShopCartInfo();
                // Habilita bandera para pagar carrito
                canGoCheckout = true;
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    private void addToCart() {
        User user = ApiService.getInstance().getUserInfo();
        // Sends the same reorder request as reOrder but only confirms with a dialog and never
        // opens checkout.
        ordersService.reOrder(user.id, recentOrder.id_order, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                // Actualiza info global de carrito
                ApiGlobalInfo.getInstance().getShopCartInfo();
                new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(App.getAppContext().getString(R.string.success))
                        .setContentText(mContext.getString(R.string.products_added_success))
                        .show();
            }

            @Override
            public void onApiActionResponseError(String error) {
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onShopCartUpdated(ShopCart cart) {
        // The latest cart is kept for placeOrderCheckout.
        this.cart = cart;
        // Comprueba si tiene pagar ahora bandera, sin bandera no proseguir
        if (canGoCheckout && recentOrder != null) {
            placeOrderCheckout();
        }
    }

    private void placeOrderCheckout() {
        // If this store has no cart yet the flag stays set, so a later update retries.
        int index = getIndexCart(cart.storesCarts, recentOrder.id_store);
        if (index != -1) {
            // Cleared before starting the wizard so later cart updates do not open it again.
            canGoCheckout = false;
            ApiGlobalInfo.getInstance().setStoreShopCart(cart.storesCarts.get(index));
            placeOrder();
        }
    }

    private int getIndexCart(List<StoreCart> storesCarts, int id_store) {
        // Linear search by store id; returns -1 when no cart matches.
        for (int i = 0; i < storesCarts.size(); i++) {
            if (storesCarts.get(i).id_store == id_store)
                return i;
        }
        return -1;
    }

    private void placeOrder() {
        mContext.startActivity(new Intent(mContext, OrderWizard.class));
    }

    private void addShopCartChangeListener() {
        ApiGlobalInfo.getInstance().addShopCartChangeListener(this);
    }

    /**
     * Undoes the registration made in the constructor; until then ApiGlobalInfo keeps calling
     * onShopCartUpdated on this object.
     */
    public void removeShopCartChangeListener() {
        ApiGlobalInfo.getInstance().removeShopCartChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reorder_now:
                reOrder();
                break;
            case R.id.btn_view_order_details:
                // Does nothing until an order has loaded.
                if (recentOrder == null)
                    return;
                // Finaliza Store activity
                ((StoreDetailsActivity) mContext).finish();
                Bundle args = new Bundle();
                // Abre el activity de detalle de orden
                args.putSerializable("orderId", recentOrder.id_order);
                // The store screen is finished first, then the app is asked to show the details of
                // this order id.
                App.getApp().postCommand(OrderDetailsFragment.SHOW_ORDER_DETAILS, args);

                break;
            case R.id.btn_add_cart:
                addToCart();
                break;
        }
    }
}
