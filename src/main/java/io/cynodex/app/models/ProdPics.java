/*
 * Links an image to a product and a store; id_store starts at 0.
 */
package io.cynodex.app.models;

public class ProdPics extends BaseModel {
    public int id_picture;
    public int id_image;
    public int id_product;
    public int id_store = 0;
}
