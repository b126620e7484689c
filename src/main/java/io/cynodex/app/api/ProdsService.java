/*
 * Builds product-related API requests. Product searches become a JSON criteria string plus paging,
 * together with either a store id or the device position. The other actions post ids to named
 * endpoints. Searches by position read the last known location from App, so a location must be
 * available before they are called. addToCart wraps the caller's listener so that the shared
 * shopping-cart info is refreshed after a successful add.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;

import io.cynodex.app.App;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Product;

import java.util.List;

public class ProdsService extends BaseService {
    private final static String TAG = "prodSrv";


    public ProdsService(Context context) {
        super(context);
    }

    /***
     * Lista productos activos filtrando por texto, categorias y tienda. Sin tienda (idStore 0) busca por cercania.
     * param page: Numero de pagina. comienza en la 1
     * param order: Campo : [asc | desc]
     * param listener: Listener para Result.
     */

    public void list(String search, List<Integer> categories, String tagsCriteria, int pageSize, int page, String order, int idStore, IApiResponseListener listener) {
        // Read on every call but used only when idStore is 0, and in that case it must be
        // non-null.
        Location location = App.getApp().getLastLocation();
        ContentValues params = new ContentValues();
        String criteria;
        // search must be non-null; backslashes are escaped before quotes so that the backslashes
        // added for quotes are not doubled, and a typed a"b becomes a\"b inside the JSON. An empty
        // search keeps only the active-price filter.
        if (!search.isEmpty()) {
            //Escapamos el termino para no romper el JSON del criterio
            String term = search.replace("\\", "\\\\").replace("\"", "\\\"");
            //si hay termino de busqueda buscamos en nombre y marca
            criteria = "{\"$$assoc.storePrices$$\": {\"active\" : true}, \"$or\" : [ {\"prod_name\" : {\"$like\" : \"%" + term + "%\"}},{\"brand\"     : {\"$like\" : \"%" + term + "%\"}}]}";
        } else {
            criteria = "{\"$$assoc.storePrices$$\": {\"active\" : true}}";
        }
        if (categories != null && categories.size() > 0) {
            // List.toString renders the ids as a JSON array, so the ids 3 and 8 give
            // {"id_category" : [3, 8]}.
            params.put("catsCriteria", "{\"id_category\" : " + categories + "}");
        }
        if (tagsCriteria != null && !tagsCriteria.isEmpty()) {
            params.put("tagsCriteria", tagsCriteria);
        }
        // A store id of 0 switches to a search near the last location, within
        // MAX_NEAR_STORES_DISTANCE.
        if (idStore == 0) {
            params.put("distance", ApiGlobalInfo.MAX_NEAR_STORES_DISTANCE);
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
        } else {
            params.put("storeId", idStore);
        }
        params.put("criteria", criteria);
        // page starts at 1: page 1 gives offset 0, and page 3 with pageSize 20 gives offset 40.
        params.put("offset", (page - 1) * pageSize);
        params.put("pageSize", pageSize);
        params.put("order", order);
        Log.i("ProdsServ", "Obteniendo prods con params:" + params);
        api.post("product.list", params, listener);
    }

    /**
     * Works like list, but the search term matches only prod_name, the selected brands are added
     * as an exact list filter, and several stores can be targeted at once. brands and search must
     * be non-null.
     */
    public void listMultipleStores(String search, List<Integer> categories, List<String> brands, int pageSize, int page, String order, List<Integer> storeIds, IApiResponseListener listener) {
        Location location = App.getApp().getLastLocation();
        ContentValues params = new ContentValues();
        String criteria;
        // Selected brands are matched as a JSON array of names, e.g. "brand" : ["Acme"].
        String brandCriteria = brands.isEmpty() ? "" : ", \"brand\" : " + new Gson().toJson(brands);
        if (!search.isEmpty()) {
            //Escapamos el termino para no romper el JSON del criterio
            String term = search.replace("\\", "\\\\").replace("\"", "\\\"");
            criteria = "{\"$$assoc.storePrices$$\": {\"active\" : true}, \"prod_name\" : {\"$like\": \"%" + term + "%\"}" + brandCriteria + "}";
        } else {
            criteria = "{\"$$assoc.storePrices$$\": {\"active\" : true}" + brandCriteria + "}";
        }
        if (categories != null && categories.size() > 0) {
            params.put("catsCriteria", "{\"id_category\" : " + categories + "}");
        }

        // A null or empty store list falls back to the search by position; otherwise all ids are
        // sent as one string such as [3, 5].
        if (storeIds == null || storeIds.size() < 1) {
            params.put("distance", ApiGlobalInfo.MAX_NEAR_STORES_DISTANCE);
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
        } else {
            params.put("storeId", storeIds.toString());
        }
        params.put("criteria", criteria);
        params.put("offset", (page - 1) * pageSize);
        params.put("pageSize", pageSize);
        params.put("order", order);
        Log.i("ProdsServ", "Obteniendo prods con params: " + params);
        api.post("product.list", params, listener);
    }

    public void listForRecentPurchases(List<Integer> prodsIds, int limit, int idStore, IApiResponseListener listener) {
        ContentValues params = new ContentValues();

        // prodsIds is rendered as a JSON array; the first limit products of the given store are
        // requested, with no active-price filter.
        String criteria = "{\"id_product\" : " + prodsIds + "}";

        params.put("storeId", idStore);
        params.put("criteria", criteria);
        params.put("offset", 0);
        params.put("pageSize", limit);
        Log.i("ProdsServ", "Obteniendo prods para recents con params:" + params);
        api.post("product.list", params, listener);
    }

    public void addToCart(final Product product, int quantity, final IApiResponseListener listener) {
        Log.i("ProdsServ", "Product " + product);
        Log.i("ProdsServ", "Store price " + product.getIdStore());
        ContentValues params = new ContentValues();
        params.put("prodId", product.id_product);
        params.put("storeId", product.getIdStore());
        params.put("quantity", quantity);
        // getAddonsParams must return non-null; an empty string means no addons parameter is sent.
        String addons = product.getAddonsParams();
        if (!addons.isEmpty()) {
            params.put("addons", addons);
        }
        Log.d(TAG, "addToCart: params: " + params);
        // On success it first asks ApiGlobalInfo to refresh the cart info and then forwards the
        // result; errors are passed on unchanged.
        IApiResponseListener local = new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                ApiGlobalInfo.getInstance().getShopCartInfo();
                listener.onApiActionResponse(apiResult);
            }

            @Override
            public void onApiActionResponseError(String error) {
                listener.onApiActionResponseError(error);
            }
        };
        api.post("shopCart.addProduct", params, local);
    }

    public void getAddons(int productId, int storeId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("prodId", productId);
        params.put("storeId", storeId);
        api.post("product.getAddons", params, listener);

    }

    //Devuelve un query de texto para solr con el formato "+Text* +(category locations...)"
    private String getQuery(String text, List<String> locations) {
        // Example: text "leche entera" with locations [Lima, Cusco] gives +leche*+entera*+( Lima
        // Cusco).
        String query = "";
        Log.d(TAG, "getQuery: criteria: " + text);
        if (text.trim().isEmpty() && locations.isEmpty()) {
            return "";
        }
        for (String word : text.split(" ")) {
            // Skips the empty pieces that split(" ") leaves between repeated spaces.
            if (!word.isEmpty()) {
                query += "+" + word + "*";
            }
        }
        //Recorremos localidades
        if (locations != null && locations.size() > 0) {
            query += "+(";
            for (String str : locations) {
                // Null entries are skipped, but the group is still opened and closed.
                if (str != null) {
                    query += " " + str;
                }
            }
            query += ")";
        }
        Log.d(TAG, "getQuery: query:" + query);
        return query;
    }

    public void rate(int productId, int storeId, int rating, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("prodId", productId);
        params.put("storeId", storeId);
        params.put("rate", rating);
        api.post("product.rate", params, listener);
    }

    public void info(int productId, int storeId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("prodId", productId);
        params.put("storeId", storeId);
        api.post("product.info", params, listener);
    }

    public void popSearches(int count, int since, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("limit", count);
        params.put("sinceDate", since);
        api.post("stats.popSearches", params, listener);
    }

    public void recentlyPurchased(int userId, int storeId, int count, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("storeId", storeId);
        params.put("limit", count);
        // A userId of 0 leaves the user parameter out of the request.
        if (userId != 0) {
            params.put("userId", userId);
        }
        api.post("stats.recentlyPurchased", params, listener);
    }

    public void getAlternatives(int prodId, int storeId, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("prodId", prodId);
        params.put("storeId", storeId);
        api.post("product.getAlternatives", params, listener);
    }
}
