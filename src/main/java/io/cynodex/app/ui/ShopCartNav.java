/*
 * Drives the shopping cart panel of a navigation view, made of an empty-cart placeholder, a list
 * of per-store carts and a continue-shopping link. It takes the current cart from ApiGlobalInfo
 * when constructed, wires the views and registers itself as a cart change listener.
 * onShopCartUpdated accepts only a non-null cart that is a different object, then refreshes the
 * placeholder and the store list. destroy undoes the listener registration.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiShopCartInfoListener;
import io.cynodex.app.models.ShopCart;

public class ShopCartNav implements IApiShopCartInfoListener, View.OnClickListener {

    private final String TAG = "cartNav";
    private View nav;
    private LinearLayout llEmpty;
    private RecyclerView recListStores;
    private RVCartStoresAdapter storesAdapter;

    private ShopCart cart;
    private Context mContext;

    public ShopCartNav(Context context, View navView) {
        mContext = context;
        nav = navView;
        cart = ApiGlobalInfo.getInstance().getShopCart();
        setupView();
    }

    private void setupView() {
        TextView keepShopping = nav.findViewById(R.id.txt_continue_shopping);
        // This has to run before any update, because it looks up llEmpty, which updateCart uses.
        setupCartControls();
        setupRecyclerCartStores();
        // The call passes the cart already held, so the identity check returns at once; the
        // initial state comes from the two setup calls above.
        onShopCartUpdated(cart);
        keepShopping.setOnClickListener(this);
    }

    private void setupCartControls() {
        llEmpty = nav.findViewById(R.id.llEmpty);
        updateCart();
    }

    private void setupRecyclerCartStores() {
        recListStores = nav.findViewById(R.id.recCartStores);
        recListStores.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recListStores.setLayoutManager(llm);
        storesAdapter = new RVCartStoresAdapter(mContext);
        recListStores.setAdapter(storesAdapter);
        // From here on, cart updates can arrive through onShopCartUpdated until destroy removes
        // the registration.
        ApiGlobalInfo.getInstance().addShopCartChangeListener(this);
        setStoresAdapter();
    }

    private void updateCart() {
        Log.d(TAG, "Actualizando datos del carrito ... ");
        // A missing cart, a null item list and an empty list all count as empty and show the
        // placeholder.
        if (cart == null || cart.items == null || cart.items.size() == 0) {
            showEmptyCart(true);
            return;
        }
        showEmptyCart(false);
        Log.d(TAG, "updateCart: Cupon :" + cart.coupon);
    }

    private void setStoresAdapter() {
        // With no cart the adapter keeps whatever items it already had; nothing is cleared.
        if (cart == null) {
            Log.d(TAG, "no hay carrito : 12(");
        } else {
            Log.d(TAG, "ya hay carrito : 12("+cart);
            showStoreCarts(cart);
        }
    }

    private void showStoreCarts(ShopCart cart) {
        storesAdapter.setItems(cart.storesCarts);
        // Notifies after setting the items so that the whole list redraws.
        storesAdapter.notifyDataSetChanged();
    }

    private void showEmptyCart(boolean isEmpty) {
        if (isEmpty) {
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_continue_shopping) {
            App.getApp().postCommand(3008, null);
        }
    }

    @Override
    public void onShopCartUpdated(ShopCart newCart) {
        if (newCart == null) return;
        // The check uses identity, not equality: the same object changed in place is ignored,
        // while a new object replaces the cart even when its contents match.
        if (newCart == cart) return;
        cart = newCart;
        updateCart();
        setStoresAdapter();
    }

    //NOTE: verificar como remover otros listeners aparte.
    public void destroy() {
        ApiGlobalInfo.getInstance().removeShopCartChangeListener(this);
    }
}
