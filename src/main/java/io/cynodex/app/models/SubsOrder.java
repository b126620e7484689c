/*
 * Holds one order row as public fields: dates, store and client names, status, quantity, price,
 * total, product and order code. getDummyData builds a fixed sample list.
 */
package io.cynodex.app.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubsOrder {
    public int id = 0;
    public Date order_date = null;
    public String store = null;
    public String client = null;
    public Date serve_date = null;
    public String status = null;
    public float total = 0;
    public int quantity = 0;
    public float price = 0;
    public String product = null;
    public String order_code = "";

    /**
     * Builds a new list of three entries on each call, with both dates set to the moment of
     * creation; all three share id 1 and order_code CF0004, so neither field tells them apart.
     */
    public static List<SubsOrder> getDummyData(){
        List<SubsOrder> orders = new ArrayList<>();

        SubsOrder soitem1 = new SubsOrder();
        soitem1.id = 1;
        soitem1.order_date = new Date();
        soitem1.store = "Bichos Locos";
        soitem1.client = "Juancho";
        soitem1.serve_date = new Date();
        soitem1.status = "pending";
        soitem1.total = 99.99f;
        soitem1.quantity = 10;
        soitem1.price = 9.99f;
        soitem1.product = "Pizza extra large";
        soitem1.order_code = "CF0004";
        orders.add(soitem1);

        SubsOrder soitem2 = new SubsOrder();
        soitem2.id = 1;
        soitem2.order_date = new Date();
        soitem2.store = "okas Pokas";
        soitem2.client = "Mengano Sutano";
        soitem2.serve_date = new Date();
        soitem2.status = "pending";
        soitem2.total = 91.99f;
        soitem2.quantity = 10;
        soitem2.price = 9.199f;
        soitem2.product = "Sushi Rol Nevada with shrimp";
        soitem2.order_code = "CF0004";
        orders.add(soitem2);

        // Points soitem2 at a new object, so the second entry already in the list keeps its own
        // values.
        soitem2 = new SubsOrder();
        soitem2.id = 1;
        soitem2.order_date = new Date();
        soitem2.store = "Mexican guys";
        soitem2.client = "Mengano Sutano";
        soitem2.serve_date = new Date();
        soitem2.product = "Tacos Locos ";
        soitem2.status = "pending";
        soitem2.total = 91.99f;
        soitem2.quantity = 10;
        soitem2.price = 9.199f;
        soitem2.order_code = "CF0004";
        orders.add(soitem2);


        return orders;
    }
}
