/*
 * Coupon data: code, discount and type, expiry, usage counts and store id; not a BaseModel.
 */
package io.cynodex.app.models;

import java.util.Date;

public class Coupon {
    public int id_coupon;
    public String coupon_code;
    public double discount;
    public String coupon_type;
    public Date expire;
    public int count;
    public int count_user;
    public int store_id;
}
