/*
 * Describes one cart line whose price, net_price and tax are stored per unit; each getter below
 * scales its figure by quantity.
 */
package io.cynodex.app.models;

import java.util.List;

// Este es un item del ShopCart.
public class ShopCartItem {
    public int id_item;
    public Product product;
    public boolean active;
    public float price;
    public float quantity;
    public int id_product;
    public int id_store;
    public Store store;
    public float net_price = 0;
    public float tax = 0;
    public List<Addon> addons;


    @Override
    public String toString() {
        // Reads product.images, so a line with a null product throws NullPointerException here.
        return "{id_item: " + id_item + ", product.images: " + product.images +
                ", active: " + active + ", price: " + price + ", quantity: " + quantity + ", id_product: " + id_product +
                ", id_store: " + id_store + ", addons: " + addons + ", }";
    }

    /**
     * The line total at the store price, e.g. price 2.50 and quantity 3 give 7.50.
     */
    public float getStorePrice() {
        return price * quantity;
    }

    public float getNetPrice() {
        return net_price * quantity;
    }

    public float getTax() {
        return tax * quantity;
    }


}
