/*
 * Popular search term with its search count and its last search, which is kept as text.
 */
package io.cynodex.app.models;

public class PopSearch extends  BaseModel {
    public String search;
    public int count;
    public String last_search;

    @Override
    public String toString() {
        return "PopSearch{" +
                "count=" + count +
                ", search='" + search + '\'' +
                ", last_search='" + last_search + '\'' +
                '}';
    }
}
