/*
 * Name and value pair of extra information tied to a store.
 */
package io.cynodex.app.models;

public class ExtraInfo extends BaseModel  {
    public int id_storeinfo ;
    public int id_store;
    public String name;
    public String value;
}
