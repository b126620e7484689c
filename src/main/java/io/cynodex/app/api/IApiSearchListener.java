/*
 * Callback that receives the text of a new search query.
 */
package io.cynodex.app.api;

public interface IApiSearchListener {
    public void onNewSearch(String query);
}
