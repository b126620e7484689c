/*
 * Keeps one shared copy of the user's shopping cart and of the stores near the device, loads both
 * from the API and pushes them to registered listeners. The cart is reloaded when user info
 * changes or a store is selected. Each response replaces the cart, is cut down to the app's own
 * store in single-store builds, and is then split into one StoreCart per store before cart
 * listeners run. Location updates reset paging and reload near stores, which build up in
 * nearStores with no repeated ids. getMoreNearStores fetches further pages from the last search
 * point.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import io.cynodex.app.App;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.ShopCart;
import io.cynodex.app.models.ShopCartItem;
import io.cynodex.app.models.Store;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.models.User;
import io.cynodex.app.services.ILocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Esta clase sirve para obtener info global desde la api, y mantenerla local, en especial para: carrito de compras, stores cerca, etc
 *
 */
public class ApiGlobalInfo implements IApiUserChange, ILocationListener {
    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static ApiGlobalInfo FInstance;
    private static final String TAG = "Globals";
    /**
     * Page size of each store search, and also the step that getMoreNearStores uses to compute
     * offsets.
     */
    private static final int MAX_NEAR_STORES = 50;
    /**
     * Sent as the distance field of every store search.
     */
    public static final int MAX_NEAR_STORES_DISTANCE = 7;

    /**
     * Null until the first cart response arrives; each response replaces the whole object instead
     * of updating it.
     */
    private ShopCart shopCart = null;
    /**
     * Cart refreshes do not touch this, so it keeps whatever setStoreShopCart last set.
     */
    private StoreCart storeShopCart = null;
    /**
     * Holds results from every page of the current search point; getNearStores clears it only when
     * it takes a new point.
     */
    private List<Store> nearStores = new ArrayList<>();
    private ApiService api = ApiService.getInstance();
    private List <IApiShopCartInfoListener> cartInfoListeners = new ArrayList<>();
    private List <IApiNewStoresListener> newStoresListeners = new ArrayList<>();
    private List <IApiOnSelectStoreListener> newStoreListeners = new ArrayList<>();

    /**
     * 1-based page of the last near-store request; getMoreNearStores increments it before use and
     * onLocationChanged resets it to 1.
     */
    private int currentPage = 1;

    /**
     * Copy of the point of the last fresh search; used to skip searches within 1000 m and as the
     * origin for getMoreNearStores.
     */
    private Location lastSearchLocation = null;

    /**
     * Registers for user changes and location updates, and loads the cart right away only when a
     * username is already known; getUserInfo never returns null, so this checks an empty User when
     * nobody is logged in.
     */
    private ApiGlobalInfo () {
        this.api.addUserChangeListener(this);
        App.getApp().addLocationListener(this);

        if (this.api.getUserInfo().username != null && !this.api.getUserInfo().username.isEmpty()) {
            getShopCartInfo();
        }
    }

    /**
     * The first call also runs the constructor's registrations and, when logged in, the first cart
     * load.
     */
    public static ApiGlobalInfo getInstance() {
        if (FInstance == null) {
            FInstance = new ApiGlobalInfo();
        }
        return FInstance;
    }


    /**
     * Removes the location listener registration when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        App.getApp().removeLocationListener(this);
    }

    /**
     * Returns the live list, not a copy; it grows as pages arrive and is cleared when a search
     * starts from a new point.
     */
    public List<Store> getActualNearStores() {
        return this.nearStores;
    }

    /**
     * Adding the same listener twice is ignored, so each listener gets one callback per change.
     */
    public void addShopCartChangeListener(IApiShopCartInfoListener listener) {
        if (cartInfoListeners.contains(listener)) {
            return;
        }
        this.cartInfoListeners.add(listener);
    }

    public void removeShopCartChangeListener(IApiShopCartInfoListener listener) {
        this.cartInfoListeners.remove(listener);
    }

    /**
     * Passes the current cart, which is null if this is called before the first response.
     */
    public void notifyShopCartChanged() {
        for (IApiShopCartInfoListener listener : this.cartInfoListeners) {
            listener.onShopCartUpdated(this.shopCart);
        }
    }

    public ShopCart getShopCart() {
        return this.shopCart;
    }

    public StoreCart getStoreShopCart() {
        return this.storeShopCart;
    }

    // Nos permite fijar el store cart que queremos en session, para durante esta se usen los mismos items
    public void setStoreShopCart(StoreCart cart) {
        this.storeShopCart = cart;
    }

    /**
     * On success the cart is replaced, filtered and split, in that order; errors are ignored and
     * leave the previous cart in place.
     */
    public void getShopCartInfo() {

        this.api.get(ApiService.SHOPCART_INFO, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult res) {
                Log.d(TAG, "onApiActionResponse: shopcart: "+res.shopcart);
                ApiGlobalInfo.this.shopCart = res.shopcart;

                // Si es app de un solo store, debemos quitar las compras que no sean de esa tienda
                if (App.isStoreApp()) {
                    removeOtherStoreItems();
                }

                // Must run after filtering so the per-store carts hold only the kept items; this
                // step is also what notifies cart listeners.
                ApiGlobalInfo.this.setStoresCarts();
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    // Elimina los items que compro de otras tiendas, usar solo con APPS ÚNICAS POR STORE
    private void removeOtherStoreItems() {
        // Rebuilds both the item list and itemsCount from the kept items, so the count sums
        // quantities rather than counting entries.
        List<ShopCartItem> nitems = new ArrayList<>();
        int cnt = 0;
        // Example: with app store 3 and items (store 3, qty 2), (store 4, qty 1), (store 3, qty
        // 1), two items are kept and itemsCount becomes 3.
        for (ShopCartItem item : this.shopCart.items) {
            if (item.id_store == App.getStoreId()) {
                cnt+=item.quantity;
                nitems.add(item);
            }
        }
        this.shopCart.items = nitems;
        this.shopCart.itemsCount = cnt;
    }


    /**
     * Compares by id_store only, so two objects with the same id count as the same store.
     */
    private boolean existsStore(List<StoreCart> stores, Store store) {
        for (StoreCart info  : stores) {
            if (info.id_store == store.id_store) return true;
        }
        return false;
    }

    /**
     * Groups items by store into new StoreCart objects and adds up count, tax, subtotal and net
     * total for each. Example: items from stores 5, 8, 5 give two carts in first-seen order, 5
     * then 8, and store 5's cart holds both of its items.
     */
    private void setStoresCarts() {
        // Cleared first so that a repeated refresh does not add the same items twice.
        this.shopCart.storesCarts.clear();
        // Clonamos los items a cada cart
        for (ShopCartItem item : this.shopCart.items) {

            if (!existsStore(this.shopCart.storesCarts, item.store)) {
                StoreCart cart = new StoreCart();
                cart.id_user = this.shopCart.id_user;
                cart.store = item.store;
                cart.id_store = item.store.id_store;
                // A coupon with store_id 0 goes to every store cart; otherwise only to the cart of
                // its store. The full cart-level discount is subtracted once, when the cart is
                // created, before any item net prices are added.
                if (this.shopCart.coupon!=null && this.shopCart.coupon.store_id==0) {
                    cart.discount = this.shopCart.discount;
                    cart.total-= cart.discount;
                    cart.coupon = this.shopCart.coupon;
                }
                else if (this.shopCart.coupon!=null && this.shopCart.coupon.store_id==item.store.id_store) {
                    cart.discount = this.shopCart.discount;
                    cart.total-= cart.discount;
                    cart.coupon = this.shopCart.coupon;
                }

                this.shopCart.storesCarts.add(cart);
            }

            // Finds this item's cart; exactly one matches, because carts are kept unique by
            // id_store above.
            for (int i=0; i<this.shopCart.storesCarts.size(); i++) {
                if (item.store.id_store == this.shopCart.storesCarts.get(i).id_store) {
                    this.shopCart.storesCarts.get(i).itemsCount+=item.quantity;
                    this.shopCart.storesCarts.get(i).tax+=item.getTax();
                    this.shopCart.storesCarts.get(i).subtotal+=item.getStorePrice();
                    this.shopCart.storesCarts.get(i).total+=item.getNetPrice();
                    this.shopCart.storesCarts.get(i).items.add(item);
                }
            }
        }
        // Listeners are called only after every item has been placed in its store cart.
        notifyShopCartChanged();
    }

    @Override
    public void onUserInfoChange(User info) {
        getShopCartInfo();
    }


    // Obtenemos tiendas cerca a la ubicacion actual del usuario, filtrando por el criterio
    public void getNearStores() {
        // Does nothing until the app has a location fix.
        Location loc = App.getApp().getLastLocation();
        if (loc==null) {
            Log.d(TAG, "getNearStores: No hay ubicacion :( ");
            return;
        }
        Log.d(TAG, "getNearStores: stores:: "+this.nearStores.size()+" location:"+loc.getLatitude());
        // Si ya tenemos tiendas y las coordenadas para buscar son las mismas, no pedimos de nuevo
        if (lastSearchLocation!=null && nearStores.size()>0 ) {
            float dist = loc.distanceTo(lastSearchLocation);
            if (dist<1000) {
                Log.d(TAG, "getNearStores: location: " + loc);
                Log.d(TAG, "getNearStores: oldLocation : " + lastSearchLocation);
                Log.d(TAG, "getNearStores: Distancia muy pequeña no actualizamos..." + dist);
                return;
            }
        }
        // Copied so that later changes to the caller's Location object do not move the saved
        // point.
        lastSearchLocation = new Location(loc);
        // Cleared before the request so that the new area's stores are not mixed with the old
        // ones.
        this.nearStores.clear();
        // Fetches offset 0, but currentPage is not reset here; only onLocationChanged resets it.
        getNearStores(loc, 0, null);
    }

    /**
     * The page is incremented before use: the first call moves page 1 to 2, so offset is (2-1)*50
     * = 50, and the next call gives 100. This needs lastSearchLocation, which a previous
     * getNearStores call must have recorded.
     */
    public void getMoreNearStores() {

        int offset = (++this.currentPage - 1) *MAX_NEAR_STORES;
        this.getNearStores(this.lastSearchLocation, offset, null);
    }


    /**
     * Posts a form-encoded store search. A non-null criteria is inserted inside the JSON object
     * right after "active", so it has to start with a comma; with null the field is {"active" :
     * true}.
     */
    private void getNearStores(Location loc, int from, String criteria) {

        ContentValues values = new ContentValues();
        values.put("criteria", "{\"active\" : true"+(criteria == null ? "" : criteria)+"}");
        values.put("offset", from);
        values.put("pageSize", MAX_NEAR_STORES);
        values.put("order", "distance asc"); // Ordenado por distance;
        values.put("latitude", loc.getLatitude());
        values.put("longitude", loc.getLongitude());
        values.put("distance", MAX_NEAR_STORES_DISTANCE);
        values.put("showSlots", true);

        Log.d("ApiGlobals","Buscando tiendas con datos: "+values);
        this.api.post(ApiService.STORE_LIST, values, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult res) {
                // A response without a stores list changes nothing and notifies no one.
                if (res.stores == null) return;

                // Merged before notifying, so listeners that read getActualNearStores already see
                // this page.
                addNearStores(res.stores);
                // Listeners get the page as it was returned, including stores that nearStores
                // already held.
                notifyNewNearStores(res.stores);
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    /**
     * Keeps the first store seen for each id and preserves arrival order.
     */
    private void addNearStores(List<Store> stores) {
        for (Store store: stores) {
            if (!hasStore(this.nearStores, store)) {
                this.nearStores.add(store);
            }
        }
    }

    private boolean hasStore(List<Store> stores, Store store) {
        for (Store str : stores) {
            if (str.id_store == store.id_store) return true;
        }
        return false;
    }

    public void notifyNewNearStores(List<Store> stores) {
        Log.d(TAG, "Avisando a listeners que hay nuevas tiendas....");
        for (IApiNewStoresListener listener : this.newStoresListeners) {
            listener.onNewNearStores(stores);
        }
    }

    public void addNewStoresListener(IApiNewStoresListener listener) {
        if (newStoresListeners.contains(listener)) {
            return;
        }
        this.newStoresListeners.add(listener);
    }

    public void removeNewStoresListener(IApiNewStoresListener listener) {
        this.newStoresListeners.remove(listener);
    }

    /**
     * Starts a cart reload, whose result reaches cart listeners through setStoresCarts, then calls
     * the select-store listeners, which carry no data.
     */
    public void notifyNewStore() {
        Log.d(TAG, "Avisando a listeners que hay nuevo store....");
        // Solo avisamos, debe actualizar su store, debemos revisar si sus items son de este store
        getShopCartInfo();
        for (IApiOnSelectStoreListener listener : this.newStoreListeners) {
            listener.onSelectStore();
        }
    }

    public void addNewStoreListener(IApiOnSelectStoreListener listener) {
        if (newStoreListeners.contains(listener)) {
            return;
        }
        this.newStoreListeners.add(listener);
    }

    public void removeNewStoreListener(IApiOnSelectStoreListener listener) {
        this.newStoreListeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(TAG, "onLocationChanged: Nueva ubicacion leyendo tiendas...");
        this.currentPage=1;
        this.getNearStores();
    }
}
