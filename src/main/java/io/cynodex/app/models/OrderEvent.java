package io.cynodex.app.models;

import java.util.Date;

/**
 * One status change of an order, from old_status to new_status.
 */
public class OrderEvent  extends  BaseModel {
    public int id_event;
    public int id_order;
    public Date event_date;
    public String old_status;
    public String new_status;
    public String username;
    public String comment;
}
