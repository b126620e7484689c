/*
 * Posts a paged list request, based on a latitude and longitude, to the subsprods.list action, ten
 * items per page.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;

public class SubsProdsService extends BaseService {

    private static final String API_SUBS_PRODUCT_LIST = "subsprods.list";

    public SubsProdsService(Context context) {
        super(context);
    }

    public void list(final String criteria, int page, final String order, double latitud, double longitud, IApiResponseListener listener) {
        ContentValues params = new ContentValues();

        // criteria must be non-null; an empty string leaves it out of the request.
        if (!criteria.isEmpty()) {
            params.put("criteria", criteria);
        }
        // page starts at 1 and the page size is fixed at 10, so page 2 gives offset 10.
        params.put("offset", (page - 1) * 10);
        params.put("pageSize", 10);
        params.put("latitude", latitud);
        params.put("longitude", longitud);
        params.put("order", order);
        api.post(API_SUBS_PRODUCT_LIST, params, listener);
    }
}
