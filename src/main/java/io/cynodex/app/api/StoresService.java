/*
 * Posts store-related requests to named API actions, and adds paging, position and slot flags when
 * listing stores. getSlots runs a chain of slotsByDate requests through the inner OnSlots
 * listener. The chain fetches one day at a time starting today, collects the results into a
 * StoreSlots object and reports it to an IOnChangeListener when the chain ends. Each request is
 * sent only from the previous response, so the days are fetched strictly in order.
 */
package io.cynodex.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import io.cynodex.app.App;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.StoreSlots;
import io.cynodex.app.utils.YamFormatUtils;
import io.cynodex.app.utils.YamUtils;

import java.util.Date;

public class StoresService extends BaseService {

     public StoresService(Context context) {
        super(context);
    }

    public void info(int idStore, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("storeId", idStore);
        api.post("store.info", params, listener);
    }

    public void getPictures(int idStore, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("storeId", idStore);
        api.post("store.getPictures", params, listener);
    }

    public void getNextSlot(int idStore, IApiResponseListener listener) {
        ContentValues params = new ContentValues();
        params.put("storeId", idStore);
        api.post("store.nextSlot", params, listener);
    }

    public void list(int page, int pageSize, String criteria, IApiResponseListener listener){
        ContentValues params = new ContentValues();
        // The last location must be non-null; results are limited to MAX_NEAR_STORES_DISTANCE and
        // sorted nearest first.
        Location location = App.getApp().getLastLocation();
        // criteria is appended inside the object, so it must begin with a comma: , "x": 2 gives
        // {"active" : true, "x": 2}, and null adds nothing.
        params.put("criteria", "{\"active\" : true"  + (criteria == null ? "" : criteria)  + "}");
        // page starts at 1, so page 2 with pageSize 10 gives offset 10.
        params.put("offset", (page - 1) * pageSize);
        params.put("pageSize", pageSize);
        params.put("showSlots", true);
        params.put("latitude",location.getLatitude());
        params.put("longitude",location.getLongitude());
        params.put("distance", ApiGlobalInfo.MAX_NEAR_STORES_DISTANCE);
        params.put("order", "distance asc");
        Log.d("MainAct", "Buscando tiendas con datos : " + params);
        api.post("store.list", params, listener);
    }

    public void extDeliveryCost(int storeId, LatLng position, IApiResponseListener listener){
        ContentValues params = new ContentValues();
        params.put("storeId", storeId);
        params.put("latitude",position.latitude);
        params.put("longitude",position.longitude);
        Log.i("Stores", "get DeliveryCost with params: " + params);
        api.post("cynodex.deliveryCost", params, listener);
    }

    public void getStoresMostliked(IApiResponseListener listener) {

        // Asks for the first five stores by store_pop, highest first, and sends no position or
        // criteria.
        ContentValues params = new ContentValues();
        params.put("offset", 0);
        params.put("pageSize", 5);
        params.put("showSlots", false);
        params.put("order", "store_pop desc");
        api.post("store.list", params, listener);
    }

    public void getSlotsByDate ( int storeId, Date date, IApiResponseListener listener){
        ContentValues params = new ContentValues();
        params.put("storeId", storeId);
        // The date is sent in the format that YamFormatUtils.DateToJSON produces.
        params.put("date", YamFormatUtils.DateToJSON(date));
        api.post("store.slotsByDate", params, listener);
    }

    //Recorre las fechas para obtener los slots de hoy, mañana y dia siguente
    public void getSlots ( final int storeId, final IOnChangeListener listener){
        // Starts from the current date and time; OnSlots moves it forward one day for each
        // response.
        Date date = new Date();
        StoreSlots slots = new StoreSlots();
        OnSlots onSlots = new OnSlots(slots,  date, storeId );
        onSlots.setListener(listener);
        getSlotsByDate(storeId, date, onSlots);
    }

    public void getBranches ( int storeId, IApiResponseListener listener){
        ContentValues params = new ContentValues();
        params.put("storeId", storeId);
        api.post("store.branches", params, listener);
    }


    /**
     * A listener that sends its own next request: each response fills the day that actual selects,
     * advances actual and the date, and then requests the following day.
     */
    class OnSlots implements IApiResponseListener{

        /**
         * 1 is today, 2 is tomorrow and 3 is the day after. A value of 4 marks the response that
         * ends the chain, and its slots are not stored.
         */
        private int actual = 1;
        private IOnChangeListener listener;
        private StoreSlots slots;
        private Date date;
        private final int storeId;
        public OnSlots ( StoreSlots slots, Date date, int storeId ){
            this.slots = slots;
            this.date = date;
            this.storeId = storeId;
        }

        @Override
        public void onApiActionResponse(ApiResult result) {
            // A response with no slots for the first three days skips the switch, so that day's
            // field stays unset, but it still advances to the next day. The listener receives the
            // slots from the default branch, which any response after the third reaches.
            if ( actual > 3 || result.slots != null && !result.slots.isEmpty())
                switch (actual){
                    case 1:
                        slots.hoy = result.slots;
                        break;

                    case 2:
                        slots.manana = result.slots;
                        break;

                    case 3:
                        slots.pasado = result.slots;
                        break;

                    default:
                        if ( listener != null){
                            listener.onChange(slots);
                        }
                        return;
                }
            actual ++ ;
            // YamUtils.addDays moves the date forward, so the next request asks for the following
            // day.
            date = YamUtils.addDays(date, 1);
            getSlotsByDate( storeId, date, this );
        }

        @Override
        public void onApiActionResponseError(String errorMsg) {
            // On error the message string is passed to onChange instead of the StoreSlots, the
            // slots gathered so far are dropped, and no further request is sent.
            if ( listener != null){
                listener.onChange(errorMsg);
            }
        }

        /**
         * Setea el listener a llamar cuando se deba terminar de recibir los slots.
         * @param listener listener para objetos cambiados.
         */
        public void setListener(IOnChangeListener listener) {
            this.listener = listener;
        }
    }
}
