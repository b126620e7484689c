/*
 * Product flag that pairs an id code with a display name. getFlags builds a new list of five fixed
 * flags on each call. Product.getFEFlags maps ids to names with its own switch, which has no case
 * for b2.
 */
package io.cynodex.app.models;

import java.util.ArrayList;
import java.util.List;

public class Flag {
    public String id_flag;
    public String name;

    public Flag(String id_flag, String name) {
        this.id_flag = id_flag;
        this.name = name;
    }

    public static List<Flag> getFlags() {
        List<Flag> array = new ArrayList<>();
        array.add(new Flag("fe_be","Best seller"));
        array.add(new Flag("fe_gs", "Cynodex special"));
        array.add(new Flag("fe_ho", "Hot"));
        array.add(new Flag("fe_on", "On sale"));
        array.add(new Flag("b2", "Bandera2"));
        return array;
    }

    @Override
    public String toString() {
        return "Flag{" +
                "id_flag='" + id_flag + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
