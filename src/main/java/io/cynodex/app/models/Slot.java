/*
 * Carries one slot's start date, delivery date, order count and the isAsap flag; toString prints
 * all but the flag.
 */
package io.cynodex.app.models;

import java.util.Date;

public class Slot extends BaseModel {
    public boolean isAsap = false;
    public static final int SLOT_CHANGE = 100;
    public Date slot;
    public Date slotDelivery;
    public int ordenes;

    @Override
    public String toString() {
        return "Slot {" +
                "slot=" + slot +
                ", slotDelivery='" + slotDelivery + '\'' +
                ", ordenes='" + ordenes + '\'' +
                '}';
    }
}
