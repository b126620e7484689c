/*
 * Image record with id, type, subtype, name, description and uri, plus an optional ProdPics link
 * to a product and store. Product.getImage picks images by subtype "base" and by
 * prod_pics.id_store.
 */
package io.cynodex.app.models;

public class Image extends BaseModel {
    public int id_image;
    public String image_type;
    public String name;
    public String subtype;
    public String description;
    public String uri;
    public ProdPics prod_pics = null;

    /**
     * Shows prod_pics.id_store as null when there is no prod_pics.
     */
    @Override
    public String toString() {
        return "\nImage{" +
                "id_image=" + id_image +
                ", image_type='" + image_type + '\'' +
                ", name='" + name + '\'' +
                ", subtype='" + subtype + '\'' +
                ", prod_pics.id_store='" + (prod_pics == null ? null : prod_pics.id_store) + '\'' +
                '}';
    }
}
