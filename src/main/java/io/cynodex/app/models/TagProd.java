/*
 * Holds a tag's id, popularity, name and a mutable selected flag; toString leaves selected out.
 */
package io.cynodex.app.models;

public class TagProd extends BaseModel {
    public int id_tag = 0;
    public int popularity = 0;
    public String tag_name = "";
    public boolean selected = false;

    @Override
    public String toString() {
        return " {" + "id_tag: " + id_tag + ", id popularity: " + popularity +
                ", tag_name: " + tag_name + " } ";
    }
}
