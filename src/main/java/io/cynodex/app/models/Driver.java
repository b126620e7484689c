/*
 * Delivery driver record: identity, vehicle, status, rating figures, order counters, balance,
 * payment and delivery dates, and coordinates. Only id_driver is initialized; the rest start at
 * Java defaults (0, false or null).
 */
package io.cynodex.app.models;

import java.util.Date;

public class Driver  extends BaseModel {
    public int id_driver = 0;
    public int id_user;
    public String username;
    public String firstName;
    public String middleName;
    public String type;
    public int orders;
    public String vehicle;
    public String plate_num;
    public Date reg_date;
    public String cash_order;
    public String status;
    public boolean active;
    public double rate_sum;
    public int rate_count;
    public double rate;
    public int accepted;
    public int completed;
    public int declined;
    public Date last_delivery;
    public Date last_payment;
    public Date last_rate;
    public double balance;
    public double latitude;
    public double longitude;
}
