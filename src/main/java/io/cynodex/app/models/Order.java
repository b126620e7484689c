/*
 * Order data: codes, dates, status strings, money totals, delivery details, coordinates, the user,
 * store and driver, and its items. order_status and payment_status start as "pending", the PENDING
 * value. delivery_status is an int matched against the DELIVERY_* codes and starts at
 * DELIVERY_READY. These strings are separate from the integer codes in OrderStatus.
 */
package io.cynodex.app.models;

import java.util.Date;
import java.util.List;

public class Order extends BaseModel {
    /**
     * Values for order_status; the multi-word ones contain a space, as in "in progress".
     */
    public static final String PENDING = "pending";
    public static final String INCOMPLETE = "incomplete";
    public static final String CANCELLED = "cancelled";
    public static final String IN_PROGRESS = "in progress";
    public static final String READY = "ready";
    public static final String PICKED_UP = "picked up";
    public static final int DELIVERY_READY = 0;
    public static final int DELIVERY_ON_THE_WAY = 1;
    public static final int DELIVERY_ARRIVED = 2;

    public int discount = 0;
    public int id_order = 0;
    public String order_code = null;
    public Date order_date = null;
    public String order_status = "pending";
    public String payment_status = "pending";
    public Date last_change = null;
    public Date pickup_date = null;
    public String notes = null;
    public float coupon_discount = 0;
    public float subtotal = 0;
    public float total = 0; // Order Total
    public float items_count = 0;
    public String order_pass = null;
    public boolean delivery = false;
    public boolean ext_delivery = false;
    public float delivery_cost = 0;
    public String receiver_name = null;
    public String zipcode = null;
    public String address = null;
    public String city;
    public int user_contact = 0;
    public int delivery_status = 0;
    public int id_store = 0;
    public String acceptance = null;
    public float tax = 0;
    public float tip = 0;

    public User user;
    public Store store;
    public Driver driver;

    public List<OrderItem> items;

    public String serveType;

    public double latitude;
    public double longitude;

    public double delivery_lat;
    public double delivery_lng;

    /**
     * Prints only the items list, each item through OrderItem.toString, so ids and totals are left
     * out.
     */
    @Override
    public String toString() {
        return "Order{" +
                "items=" + items +
                '}';
    }
}
