/*
 * Delivery quote: price, distance, time and a country string.
 */
package io.cynodex.app.models;

public class DeliveryPrice extends BaseModel {

    public double price;
    public double distance;
    public double time;
    public String country;

}
