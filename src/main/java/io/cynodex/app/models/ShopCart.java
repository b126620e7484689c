/*
 * Holds cart-wide counts and totals in public fields, plus a flat item list, an optional coupon
 * and one StoreCart per store.
 */
package io.cynodex.app.models;

import java.util.ArrayList;
import java.util.List;

public class ShopCart {
    private final String TAG = "storeCart";

    public float itemsCount = 0;
    public float subtotal = 0;
    public float discount = 0;
    public float tax = 0;
    public float total = 0;
    public int id_store = 0;
    public int id_user = 0;
    public List<ShopCartItem> items = new ArrayList<ShopCartItem>();
    public Coupon coupon = null;
    public List<StoreCart> storesCarts = new ArrayList<>();
    /**
     * Static, so a single Store is shared by every ShopCart instance.
     */
    public static Store store;

}
