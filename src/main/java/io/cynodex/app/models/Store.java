/*
 * Models a store and answers questions about it: which serve types it offers with their minimum
 * and price, whether it is open now according to its timetable, which image URL to use for logo,
 * background, details and marker, and how to show its distance and name. Serve-type questions scan
 * serveTypes by name. NearStoreComparator ranks stores by an open bonus plus distance.
 * getGroupedTimetable sorts the timetable and merges consecutive days with equal hours into
 * TimeTableGroup ranges.
 */
package io.cynodex.app.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.cynodex.app.api.ApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class Store extends BaseModel {
    private static final String TAG = "Store";
    public int id_store;
    public String store_name;
    public String short_name;
    public String address;
    public String zip_code;
    public String city;
    public String state;
    public String country;
    public String kind;
    public String subkind;
    public double store_pop;
    public boolean ext_delivery;
    public double ext_delivery_cost;
    public double delivery_cost;
    public int id_image;
    public int max_orders;
    public boolean active;
    public String store_type;
    public double store_lat;
    public double store_lng;
    public String domain;
    public List<Image> images;
    public List<TimeTable> timetable;
    public List<ServeType> serveTypes;

    public String gatewayId;
    public double reviews_sum = 0;
    public int reviews_count = 0;
    public double distance = 0;
    public int id_main = 0;
    public String branch_desc;

    public String stock_mgmt;
    public String product_mgmt;
    public boolean accept_cash;
    public boolean accept_pickup;
    public boolean accept_online_pay;
    public String flags;
    public String order_serial;
    public String tags;
    public String order_count;
    public boolean delivery;
    public Date nextSlot;
    public Date nextSlotDelivery;
    public Date availableSlot;
    public Date availableSlotDelivery;
    public List<ExtraInfo> extraInfo;
    public String text3;
    public StorePrice storePrices;

    /**
     * Spanish locales get kilometres as distance × 1.60934 and others get the raw value as miles,
     * e.g. distance 2.0 shows as 3,2 km in a Spanish locale and 2.0 mi in an English one.
     */
    public String getFormatDistance() {

        if (Locale.getDefault().getLanguage().equals("es")) {
            return String.format(Locale.getDefault(), "%.1f km", distance * 1.60934);
        } else {
            return String.format(Locale.getDefault(), "%.1f mi", distance);
        }
    }

    @Override
    public String toString() {
        return "{shortName: " + short_name + ",id Store:  " + id_store + "}";
    }

    /**
     * The loop keeps overwriting val, so the last ExtraInfo whose name equals key wins; a null or
     * empty list, or no match, yields defaultVal, and an entry with a null name throws.
     */
    public String getExtras(String key, String defaultVal) {
        if (extraInfo == null || extraInfo.size() < 1)
            return defaultVal;

        String val = defaultVal;
        for (ExtraInfo ei : extraInfo) {
            if (ei.name.equals(key))
                val = ei.value;
        }
        return val;
    }

    public boolean hasServeTypes() {
        return serveTypes != null && serveTypes.size() > 0;
    }


    public boolean hasPickup() {
        return hasServeType("pickup");
    }

    public boolean hasDelivery() {
        return hasServeType("delivery");
    }

    public boolean hasProvider() {
        return hasServeType("provider");
    }

    public boolean hasInStore() {
        return hasServeType("instore");
    }

    private boolean hasServeType(String serveType) {
        return getServeType(serveType) != null;
    }

    /**
     * Returns the first entry whose serveType equals typeName, or null when the list is null or
     * nothing matches; hasPickup, hasDelivery, hasProvider and hasInStore all rely on this lookup.
     */
    public ServeType getServeType(String typeName) {
        if (serveTypes == null)
            return null;
        for (ServeType serveType : serveTypes) {
            if (serveType.serveType.equals(typeName)) {
                return serveType;
            }
        }
        return null;
    }

    /**
     * Returns 0 both for a null list and for no match, so a 0 result cannot tell a missing type
     * from a zero minimum.
     */
    public double getServeTypeMin(String serveType) {
        if (serveTypes == null)
            return 0;

        for (ServeType st : serveTypes) {
            if (st.serveType.equals(serveType))
                return st.minimum;
        }
        return 0;
    }

    /**
     * Same lookup as getServeTypeMin but returns price; getDeliveryCost calls it with "delivery".
     */
    public double getServeTypePrice(String serveType) {
        if (serveTypes == null)
            return 0;

        for (ServeType st : serveTypes) {
            if (st.serveType.equals(serveType))
                return st.price;
        }
        return 0;
    }

    public double getDeliveryCost() {
        return getServeTypePrice("delivery");
    }

    /**
     * True when any "delivery" entry has serveData.extDelivery set; false for a null list or when
     * no such entry exists.
     */
    public boolean hasExtDelivery() {
        if (serveTypes != null) {
            for (ServeType st : serveTypes) {
                if (st.serveType.equals("delivery") && st.serveData.extDelivery)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns deliveryBy from the first "delivery" entry with external delivery, or an empty
     * string when there is none.
     */
    public String getDeliveryBy() {
        if (serveTypes != null) {
            for (ServeType st : serveTypes) {
                if (st.serveType.equals("delivery") && st.serveData.extDelivery)
                    return st.serveData.deliveryBy;
            }
        }
        return "";
    }

    /**
     * The day key is the US short weekday in lower case, e.g. "mon", matched against day_id. Times
     * compare as zero-padded "HH:mm" strings, which sort the same as clock times. A null timetable
     * throws.
     */
    public boolean isOpen() {
        DateTime now = new DateTime();
        String day_name = now.dayOfWeek().getAsShortText(Locale.US).toLowerCase();
        String time = now.toString("HH:mm");
        // Every entry for today is checked, so a day with several ranges counts as open if any one
        // of them matches.
        for (TimeTable tt : timetable) {
            Log.d(TAG, "isOpen: day : " + tt.day_id + " = " + day_name);
            if (tt.day_id.equals(day_name)) {
                Log.d(TAG, "isOpen: open: " + tt.open + " - close: " + tt.close + " time: " + time);
                // Horario que cruza la medianoche (open > close)
                if (tt.open.compareTo(tt.close) > 0) {
                    // Antes de medianoche: abierta si ya paso la hora de apertura
                    if (time.compareTo("23:59") <= 0) {
                        // For an overnight range such as open 22:00 and close 02:00, any time
                        // after opening counts as open, e.g. 23:00; the enclosing "23:59" test
                        // holds for every HH:mm value.
                        if (tt.open.compareTo(time) < 0)
                            return true;
                    }
                    // Despues de medianoche: abierta si aun no llega la hora de cierre
                    if (time.compareTo("00:00") >= 0) {
                        // Covers the after-midnight part: with open 22:00, close 02:00 and now
                        // 01:30, the check above fails but 02:00 > 01:30 returns true.
                        if (tt.close.compareTo(time) > 0)
                            return true;
                    }
                }
                // Horario normal: open < ahora < close
                if (tt.open.compareTo(time) < 0) {
                    // Same-day range, e.g. 09:00 to 18:00 at 12:00; both bounds are exclusive, so
                    // exactly 09:00 or 18:00 counts as closed.
                    if (tt.close.compareTo(time) > 0) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    public String getLogo(int _width) {
        return getImageName("logo", "https://app-host.example/assets/images/topnav/station-yellow.png", _width);
    }

    public String getDetails(int _width) {
        return getImageName("details", "https://app-host.example/assets/images/bgr/body_home.jpg", _width);
    }

    public String getBackground(int _width) {
        return getImageName("background", "https://app-host.example/assets/images/store-details-photos/no_img_back.png", _width);
    }

    /**
     * Scans all images and keeps the last one called name, so a later duplicate wins. A width
     * above 0 builds a sized URL through ApiService.getImageUrl, otherwise API_BASE plus the image
     * uri is used. A null list or no match returns defaultUrl.
     */
    public String getImageName(String name, String defaultUrl, int width) {
        String imageUrl = defaultUrl;
        if (images == null) {
            return imageUrl;
        }
        for (Image img : images) {
            if (img.name.equals(name)) {
                if (width > 0)
                    imageUrl = ApiService.getImageUrl(img.id_image, width);
                else {
                    imageUrl = ApiService.API_BASE + img.uri;
                }
            }
        }
        return imageUrl;

    }

    /**
     * Prefers short_name when it is non-null and non-empty, else falls back to store_name.
     */
    public String getShortName() {
        String sn = store_name;
        if (short_name != null && !short_name.isEmpty()) {
            sn = short_name;
        }
        return sn;
    }


    /**
     * A branch gets branch_desc in parentheses, e.g. store_name X with branch_desc Y gives "X
     * (Y)"; a null store_type throws.
     */
    public String getStoreName() {
        return isBranch() ? store_name + " (" + branch_desc + ")" : store_name;
    }

    /**
     * Passes width 0, so a matching marker image resolves to API_BASE plus its uri rather than a
     * sized URL.
     */
    public String getMarker() {
        return getImageName("marker", "https://app-host.example/assets/images/map/marker_default.png", 0);
    }

    /**
     * Sorts ascending by floor(distance × 100), minus 100 when the store is open. E.g. an open
     * store at 0.8 scores -20 and sorts before a closed store at 0.3, which scores 30. The open
     * bonus equals 1.0 of distance.
     */
    public static class NearStoreComparator implements Comparator<Store> {
        private int getStoreValue(Store s) {
            int value = 0;
            if (s.isOpen()) {
                value = -100;
            }
            value += (int) Math.floor(s.distance * 100);
            return value;
        }

        @Override
        public int compare(Store a, Store b) {
            return getStoreValue(a) - getStoreValue(b);
        }
    }

    /**
     * Orders by TimeTable.getOrd, Sunday first; unknown day_ids map to 0 and sort before Sunday.
     */
    private class TimeTableComparator implements Comparator<TimeTable> {
        @Override
        public int compare(TimeTable a, TimeTable b) {
            return TimeTable.getOrd(a.day_id) - TimeTable.getOrd(b.day_id);
        }
    }

    /**
     * Sorts timetable in place by weekday. Each entry not yet marked used starts a group, and the
     * group grows over any entry for the next weekday with the same open and close. E.g. mon to
     * fri at 09:00 - 18:00 plus sat at 10:00 - 14:00 give the groups mon-fri and sat.
     */
    public List<TimeTableGroup> getGroupedTimetable() {
        Collections.sort(timetable, new TimeTableComparator());
        Log.d(TAG, "Ttime table original: " + timetable);
        List<TimeTableGroup> group = new ArrayList<>();
        for (TimeTable tt1 : timetable) {
            if (tt1.used)
                continue;
            TimeTableGroup tmp = new TimeTableGroup();
            copyTT(tt1, tmp);
            // Because the list is sorted, toDay advances as each following day is met in order, so
            // one pass chains mon, tue, wed and so on; marking tt2 used keeps it from starting its
            // own group later.
            for (TimeTable tt2 : timetable) {
                if (TimeTable.getOrd(tt2.day_id) == TimeTable.getOrd(tmp.toDay) + 1
                        && tt2.open.equals(tt1.open) && tt2.close.equals(tt1.close)) {
                    tmp.toDay = tt2.day_id;
                    tt2.used = true;
                }
            }
            group.add(tmp);
        }
        Log.d(TAG, "Grouped: " + group.toString());
        return group;
    }

    /**
     * Starts a group that covers only tt1's day, with tt1's hours.
     */
    private void copyTT(TimeTable tt1, TimeTableGroup tmp) {
        tmp.fromDay = tt1.day_id;
        tmp.open = tt1.open;
        tmp.close = tt1.close;
        tmp.toDay = tt1.day_id;
    }

    /**
     * True only when the single serve type is provider; a null serveTypes throws.
     */
    public boolean hasOnlyProvider(){
        return this.serveTypes.size() == 1 && this.hasProvider();
    }

    public boolean hasOnlyInStore(){
        return this.serveTypes.size() == 1 && this.hasInStore();
    }

    /**
     * Reads storePrices.active, so storePrices must be set before calling.
     */
    public boolean isProdActive() {
        return storePrices.active;
    }

    public boolean isBranch() {
        return this.store_type.equals("branch");
    }

    /**
     * Gson fills this field from the JSON key pay_comm_to_user.
     */
    @SerializedName("pay_comm_to_user")
    public boolean payCommToUser;
}
