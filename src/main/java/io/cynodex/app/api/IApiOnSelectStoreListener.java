/*
 * Signals that a store was selected; the call carries no data.
 */
package io.cynodex.app.api;

public interface IApiOnSelectStoreListener {
    public void onSelectStore();
}
