/*
 * Holds a store's price figures, tax, flags and an optional TaxScheme; the two getters return the
 * stored values unchanged, with no quantity or tax applied.
 */
package io.cynodex.app.models;

public class StorePrice extends BaseModel {
    public float tax = 0;
    public float net_price = 0;
    public float store_price = 0;
    public float real_price = 0;
    public int id_store;
    public boolean active = false;
    public boolean promo = false;
    public String name;
    public String description;
    public String size;
    public int id_esquema = 0;
    public TaxScheme taxScheme = null;

    public float getNetPrice() {
        return net_price;
    }

    public float getStorePrice() {
        return store_price;
    }
}
