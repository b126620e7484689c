/*
 * A store's serve type with price, minimum, optional delivery price and serve data.
 */
package io.cynodex.app.models;

public class ServeType extends BaseModel {

    public int id_sstype;
    public int id_store;
    public String serveType;
    public double price;
    public double minimum;
    public DeliveryPrice deliveryPrice = null;
    public ServeData serveData;
}
