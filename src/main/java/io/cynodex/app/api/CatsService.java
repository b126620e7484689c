/*
 * Builds category queries as form-encoded POSTs and passes the caller's listener straight to
 * ApiService, so results arrive unchanged through IApiResponseListener.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Obtiene las categorías por un store.
 *
 */
public class CatsService extends BaseService {

    /**
     * Hides the inherited api field; both hold the ApiService singleton.
     */
    ApiService api = ApiService.getInstance();


    public CatsService(Context context) {
        super(context);
    }

    /**
     * The name is placed in the body exactly as given.
     */
    public void getByName(String name, IApiResponseListener listener) {
        String crit = "catName="+name;

        this.api.post("category.getByName", crit, listener);
    }

    public void getById(int id_cat, IApiResponseListener listener) {
        String crit = "catId="+id_cat;

        this.api.post("category.info", crit, listener);
    }

    /**
     * Store ids are sent as the list's text form, for example [3, 7] for a standard List; parentId
     * is added only when positive, so 0 sends no parent filter.
     */
    public void getByStore(List<Integer> allStores, int parentId, IApiResponseListener listener) {
        ContentValues data = new ContentValues();

        data.put("storeId", allStores.toString());
        if (parentId>0)
            data.put("parentId",parentId);

        this.api.post("category.listByStore", data, listener);
    }

    /**
     * An empty name sends no criteria. The page number is 1-based: page 3 with pageSize 20 gives
     * offset 40.
     */
    public void list(String name, int page, int pageSize, String order, IApiResponseListener listener) {
        ContentValues data = new ContentValues();
        if (!name.isEmpty()) {
            // Escaped as in ProdsService.list, so the name stays one JSON string.
            String term = name.replace("\\", "\\\\").replace("\"", "\\\"");
            data.put("criteria", "{\"name\" : {\"$like\": \"%" + term + "%\"}}");
        }
        data.put("offset",(page-1)*pageSize); // El paginator es desde 0, luego le restamos...
        data.put("pageSize",pageSize);
        data.put("order",order);

        Log.i("MainFrag","Obteniendo cates con params: "+data);
        this.api.post("category.list", data, listener);
    }

    /**
     * Store ids are sent in the list's text form under storesId.
     */
    public void getListJSON(List<Integer> stores, IApiResponseListener listener) {
        ContentValues data = new ContentValues();
        data.put("storesId",stores.toString());
        Log.i("frgCats","Obteniendo cates con params: "+data);
        this.api.post("category.listJSON", data, listener);
    }

}
