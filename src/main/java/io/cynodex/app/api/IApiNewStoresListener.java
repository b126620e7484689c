/*
 * Receives each page of near stores as the API returns it.
 */
package io.cynodex.app.api;

import io.cynodex.app.models.Store;

import java.util.List;

public interface IApiNewStoresListener {
    public void onNewNearStores(List<Store> storesList);
}
