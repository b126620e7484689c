/*
 * Receives the shopping cart after it has been split into store carts.
 */
package io.cynodex.app.api;

import io.cynodex.app.models.ShopCart;

public interface IApiShopCartInfoListener {
    public void onShopCartUpdated(ShopCart cart);
}
