/*
 * Brand name plus a selection flag.
 */
package io.cynodex.app.models;

import io.cynodex.app.App;

import java.util.Locale;

public class Brand extends BaseModel {
    public String brand= "";
    public boolean selected = false;

    public Brand(String brand) {
        this.brand = brand;
    }

    /**
     * Lowercases with the default locale and turns each character other than a letter, digit,
     * underscore or & into "_": "Mom's Best" gives mom_s_best.jpg.
     */
    public String getImage() {
        String rel_dir = brand.toLowerCase(Locale.getDefault()).replaceAll("[^\\w\\d&]", "_");
        return App.getResourcesHostDir() + "/images/brands/" + rel_dir + ".jpg";
    }

    @Override
    public String toString() {
        return "Brands{" +
                "brand=" + brand +
                ", selected=" + selected +
                '}';
    }
}
