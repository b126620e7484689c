/*
 * Store serving options: external delivery flag, who delivers, max distance, time and info;
 * toString prints only the first two.
 */
package io.cynodex.app.models;

public class ServeData extends BaseModel {
    public boolean extDelivery;
    public String deliveryBy;
    public double maxDistance;
    public int time;
    public String info;

    @Override
    public String toString() {
        return "{extDelivery: " + extDelivery + ",id deliveryBy:  " + deliveryBy + '}';
    }
}
