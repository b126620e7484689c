/*
 * Holds a key and value pair with a count and a list of store ids, and derives an image URL and a
 * display name from value.
 */
package io.cynodex.app.models;

import java.util.ArrayList;

public class Subtype extends BaseModel {
    public String key = "";
    public String value = "";
    public int count = 0;
    public ArrayList<Integer> storesId = new ArrayList<>();

    public String getImageSubkind() {
        return "https://app-host.example/images/categories/stores/" + value + ".png";
    }

    public String getRealName() {
        // Upper-cases the first character and turns underscores into spaces, e.g. "fast_food"
        // gives "Fast food"; an empty value throws StringIndexOutOfBoundsException.
        String aux = value.substring(0, 1).toUpperCase() + value.substring(1);
        return aux.replace("_", " ");
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "{ key: " +
                this.key + ", value:  " + this.value +
                " count: " + this.count + "}";
    }
}
