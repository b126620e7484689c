/*
 * Shows one order's details and, while the screen is resumed and visible, polls the server every
 * 10 seconds until the order reaches a final status. The order comes from saved state, from the
 * "order" argument, or from a fetch by the "orderId" argument, and setupView fills the header
 * card, the delivery address and the item list from it. Reorder and add-to-cart both call
 * OrdersService.reOrder and then reload the shared shop cart. Reorder also sets canGoCheckout, so
 * the next cart update selects this store's cart and opens OrderWizard.
 */
package io.cynodex.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderWizard;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IApiShopCartInfoListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Order;
import io.cynodex.app.models.ShopCart;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.models.User;
import io.cynodex.app.ui.RVOrderItemsAdapter;
import io.cynodex.app.ui.RVOrdersAdapter;

import java.util.List;

public class OrderDetailsFragment extends CustomFragment implements IApiShopCartInfoListener {
    public static final int SHOW_ORDER_DETAILS = 2002;
    private static final String TAG = "orderDetails";
    /**
     * Created with no looper argument, so it posts to the thread that builds the fragment.
     */
    private final Handler handler = new Handler();
    private Order order;
    private View view;
    /**
     * 0 means no id, and refreshRunnable then stops polling.
     */
    private int orderId = 0;
    private OrdersService ordersService;
    /**
     * Set after a successful reOrder and cleared once this store's cart is found, so only the
     * first matching cart update opens checkout.
     */
    private boolean canGoCheckout = false;
    private boolean isPaused = false;
    /**
     * Each pass fetches the order and reposts itself after 10 seconds; if any guard fails, the
     * chain ends until onResume posts it again.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDetached()) return;
            if (!isVisible()) return;
            if (isPaused) return;

            if (orderId == 0) return;


            Log.i(TAG, String.format("run - getOrder"));
            getOrder(orderId);

            // getOrder is asynchronous, so this tests the status held before the new reply
            // arrives: the chain runs one more pass after the status turns cancelled, incomplete
            // or picked up, and it also stops while order is still null.
            if (order != null && !order.order_status.equals("cancelled") && !order.order_status.equals("incomplete") && !order.order_status.equals("picked up"))
                handler.postDelayed(this, 10000);    //ejecuta el run cada 10 seg

            else
                Log.d(TAG, "run: se acabo las peticiones de las ordenes");
        }
    };

    public static OrderDetailsFragment newInstance() {
        return new OrderDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreate");
        ordersService = new OrdersService(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the instance across configuration changes, so order and orderId survive while the
        // view is rebuilt.
        setRetainInstance(true);
        view = inflater.inflate(R.layout.fragment_order_details, container, false);
        Bundle args = getArguments();
        // Arguments must be set; orderId falls back to 0 when the key is absent.
        orderId = args.getInt("orderId");

        Log.d(TAG, "onCreateView: SavedInstance: " + savedInstanceState);
        // Saved state takes priority over the argument, so a status fetched after creation is kept
        // when the fragment is recreated.
        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable("order");
        } else {
            order = (Order) args.getSerializable("order");
        }

        // With no order yet, the view stays unfilled until the fetch returns.
        if (order == null) {
            getOrder(orderId);
        } else {
            setupView(view);
        }
        return view;
    }


    private void getOrder(int idOrder) {
        Log.i(TAG, "getOrder");
        OrdersService ordersService = new OrdersService(getContext());
        ordersService.getOrder(idOrder, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                // A reply with the same status causes no redraw, so other changes to the order
                // show only after the status changes.
                if (order != null && order.order_status.equals(apiResult.orderInfo.order_status))
                    return;

                order = apiResult.orderInfo;
                setupView(view);
            }

            @Override
            public void onApiActionResponseError(String error) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Error: " + error)
                        .show();

                // An error shows a dialog and cancels any pending refresh, ending the polling.
                handler.removeCallbacks(refreshRunnable);
            }
        });
    }

    private void updateOrder() {
        // The first refresh runs 10 seconds after resume, not immediately.
        handler.postDelayed(refreshRunnable, 10000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: Guardando orden....");
        // Saved here and read back in onCreateView as the first source for order.
        outState.putSerializable("order", order);
    }

    private void setupView(View view) {
        //setupOrderInfo
        new RVOrdersAdapter.ViewHolderActive(view).setData(order);

        View hsCardAddress = view.findViewById(R.id.card_address);
        TextView lblBackTracker = view.findViewById(R.id.lblBackTracker);
        Button btnReorder = view.findViewById(R.id.btn_reorder);
        Button btnaddCart = view.findViewById(R.id.btn_add_cart);

        // The fragment is the click listener for all three views; onClick dispatches by view id.
        btnReorder.setOnClickListener(this);
        btnaddCart.setOnClickListener(this);
        lblBackTracker.setOnClickListener(this);


        String strAddress;
        // For delivery the address reads: the receiver name, then "address, zipcode", then the
        // city, each on its own line; pickup orders hide the card.
        if (order.delivery) {
            hsCardAddress.setVisibility(View.VISIBLE);
            strAddress = order.receiver_name + "\n" + order.address + ", " + order.zipcode + "\n" + order.city;
            ((TextView) view.findViewById(R.id.lblAddress)).setText(strAddress);
        } else {
            hsCardAddress.setVisibility(View.GONE);
        }
        //setup Items
        RecyclerView rvItems = view.findViewById(R.id.recItems);
        RVOrderItemsAdapter adapter = new RVOrderItemsAdapter(order.id_store, order.items);
        rvItems.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvItems.setLayoutManager(llm);
        rvItems.setAdapter(adapter);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Stops cart callbacks and cancels the pending refresh; isPaused also stops a pass that is
        // already running from posting again.
        ApiGlobalInfo.getInstance().removeShopCartChangeListener(this);
        isPaused = true;
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Subscribes again, clears the pause flag and restarts polling, matching what onPause
        // undid.
        ApiGlobalInfo.getInstance().addShopCartChangeListener(this);
        isPaused = false;
        updateOrder();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reorder:
                reOrder();
                break;
            case R.id.btn_add_cart:
                addToCart();
                break;
            case R.id.lblBackTracker:
                getActivity().onBackPressed();
                break;
        }
    }

    private void reOrder() {
        User user = ApiService.getInstance().getUserInfo();
        // On success the cart is reloaded and canGoCheckout is set, so onShopCartUpdated moves on
        // to checkout.
        ordersService.reOrder(user.id, order.id_order, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                ApiGlobalInfo.getInstance().getShopCartInfo();
                canGoCheckout = true;
            }

            @Override
            public void onApiActionResponseError(String error) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Error: " + error)
                        .show();
            }
        });
    }

    private void addToCart() {
        User user = ApiService.getInstance().getUserInfo();
        // Same server call as reOrder, but on success this only shows a confirmation and leaves
        // canGoCheckout unset, so no checkout opens.
        ordersService.reOrder(user.id, order.id_order, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                ApiGlobalInfo.getInstance().getShopCartInfo();
                new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(App.getAppContext().getString(R.string.success))
                        .setContentText(getString(R.string.products_added_success))
                        .show();
            }

            @Override
            public void onApiActionResponseError(String error) {
                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Error: " + error)
                        .show();
            }
        });
    }

    @Override
    public void onShopCartUpdated(ShopCart shopCart) {
        Log.i(TAG, "onShopCartUpdated: " + shopCart);
        // Cart updates are ignored unless a reorder has just succeeded.
        if (!canGoCheckout) return;
        if (order != null) {    //Cuando ya cargó la orden
            placeOrderCheckout(shopCart.storesCarts);
        }
    }

    private void placeOrderCheckout(List<StoreCart> storesCarts) {
        // If this order's store has no cart in the list, canGoCheckout stays set and a later
        // update tries again.
        int index = getIndexCart(storesCarts, order.id_store);
        if (index != -1) {
            canGoCheckout = false;
            ApiGlobalInfo.getInstance().setStoreShopCart(storesCarts.get(index));
            placeOrder();
        }
    }

    private int getIndexCart(List<StoreCart> storesCarts, int id_store) {
        // Linear search by store id; the first match wins, and -1 means none was found, including
        // for an empty list.
        for (int i = 0; i < storesCarts.size(); i++) {
            if (storesCarts.get(i).id_store == id_store)
                return i;
        }
        return -1;
    }

    private void placeOrder() {
        // Opens the checkout wizard after setStoreShopCart has selected this store's cart.
        Intent i = new Intent(getContext(), OrderWizard.class);
        startActivity(i);
    }
}
