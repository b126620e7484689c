/*
 * One order line: quantity, gross and net prices and amounts, tax, notes, status and missing-item
 * handling, with the product and an optional suggested replacement.
 */
package io.cynodex.app.models;

public class OrderItem extends BaseModel {
    public float amount = 0;
    public float net_amount = 0;
    public int id_item = 0;
    public int quantity = 0;
    public float price = 0;
    public float net_price = 0;
    public float tax = 0;
    public String notes = null;
    public String status = null;
    public boolean missing = false;
    public int missingAction = 0;
    public int replaceSuggestion = 0;
    public int id_order = 0;

    public Product product;
    public Product suggestedItem = null;

    /**
     * Recomputed on each call as quantity × price, ignoring the stored amount and net fields: 3 ×
     * 2.5 gives 7.5.
     */
    public float getAmount() {
            return quantity * price;
    }

    @Override
    public String toString() {
        return "OrderItem{" +
                "status='" + status + '\'' +
                ", missing=" + missing +
                ", missingAction=" + missingAction +
                ", replaceSuggestion=" + replaceSuggestion +
                ", product=" + product +
                '}';
    }
}
