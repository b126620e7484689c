/*
 * Product with catalog fields, per-store prices, images, categories, alternatives and add-ons.
 * Price, promo and store-image lookups pick the StorePrice or Image tied to a store id. Name,
 * description and size prefer the first StorePrice and fall back to the product's own fields.
 * getPrice and getAddonsParams fold in each Addon, and getFEFlags parses the flags string.
 */
package io.cynodex.app.models;

import java.util.ArrayList;
import java.util.List;

public class Product extends BaseModel implements Cloneable {
    private static final String TAG = "prod";

    public int id_product = 0;
    public String prod_code;
    public String prod_name;
    public String prod_desc;
    public String brand;
    public int id_image;
    public double prod_pop;
    public String name;
    public int id_store;
    public String store_name;
    public String store_short_name;
    public String logo_store;
    public String size;
    public String ingredients;
    public double healthy;
    public String description;
    public int rate_count = 0;
    public int rate_sum = 0;
    public int positive = 0;
    public int negative = 0;
    public String flags;

    public List<StorePrice> storePrices;
    public List<Image> images;
    public List<Category> categories;
    public List<Product> Alternatives;
    public List<Store> stores;
    public List<Addon> addons;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    /**
     * Uses this.id_store, not getIdStore, so with id_store 0 only a StorePrice for store 0
     * matches. Without a match the base is 0. Add-on prices are then added: base 10 with add-ons
     * of 1.5 and 2 gives 13.5.
     */
    public float getPrice() {
        float price = 0;
        if (storePrices != null && !storePrices.isEmpty()) {
            for (StorePrice storePrice : storePrices) {
                if(id_store == storePrice.id_store) {
                    price = storePrice.getStorePrice();
                    break;
                }
            }
        }

        if(addons != null && !addons.isEmpty()) {
            for(Addon addon : addons) {
                price += addon.getPrice();
            }
        }

        return price;
    }

    /**
     * Same store lookup as getPrice; false when no StorePrice matches.
     */
    public boolean hasPromo() {
        if (storePrices != null && !storePrices.isEmpty()) {
            for (StorePrice storePrice : storePrices) {
                if(id_store == storePrice.id_store) {
                    return storePrice.promo;
                }
            }
        }

        return false;
    }

    /**
     * Returns the matching StorePrice's real_price, or 0 when none matches.
     */
    public float getPromoPrice() {
        if (storePrices != null && !storePrices.isEmpty()) {
            for (StorePrice storePrice : storePrices) {
                if(id_store == storePrice.id_store) {
                    return storePrice.real_price;
                }
            }
        }

        return 0;
    }

    /**
     * Used when id_store is 0: a non-empty storePrices wins over stores. In the stores loop nothing
     * breaks early, so the last store's id is kept.
     */
    public int getIdStore() {
        int id_store = this.id_store;
        if (id_store == 0) {
            if (storePrices != null && !storePrices.isEmpty()) {
                id_store = storePrices.get(0).id_store;
            } else {
                if (stores != null) {
                    for (Store store : stores) {
                        id_store = store.storePrices.id_store;
                    }
                }
            }
        }

        return id_store;
    }

    /**
     * Always reads storePrices index 0, not the entry for id_store; a null or empty name there
     * falls back to name, then prod_name.
     */
    public String getProdName() {
        String prodName;
        if (storePrices != null && !storePrices.isEmpty() && storePrices.get(0).name != null && !storePrices.get(0).name.isEmpty())
            prodName = storePrices.get(0).name;
        else
            prodName = name == null ? prod_name : name;
        return prodName;
    }

    public String getDescription() {
        String desc;
        if (storePrices != null && !storePrices.isEmpty() && storePrices.get(0).description != null)
            desc = storePrices.get(0).description;
        else
            desc = description == null ? prod_desc : description;
        return desc;
    }

    /**
     * "1 pz" is returned only when neither the first StorePrice nor this product has a size.
     */
    public String getSize() {
        String size_ = "1 pz";
        if (storePrices != null && !storePrices.isEmpty() && storePrices.get(0).size != null)
            size_ = storePrices.get(0).size;
        else
            size_ = size != null ? size : size_;
        return size_;
    }

    /**
     * A positive id_image wins; otherwise it takes the first image with subtype "base", or 0.
     * subtype must be non-null here.
     */
    public int getImage() {
        int img = 0;
        if (id_image > 0) {
            img = id_image;
        } else {
            if (images != null && images.size() != 0) {
                for (Image image : images) {
                    if (image.subtype.equals("base")) {
                        img = image.id_image;
                        break;
                    }
                }
            }
        }
        return img;
    }

    /**
     * A base image for the given store wins at once, and the last base image for store 0 is kept
     * as a fallback. Images [base store 0 id 5, base store 3 id 8] give 8 for store 3 and 5 for
     * store 7. Base images need a non-null prod_pics.
     */
    public int getImage(int id_store_) {
        int id_image = 0;
        if (images != null && images.size() != 0) {
            for (Image image : images) {
                if (image.subtype.equals("base") && image.prod_pics.id_store == id_store_) {
                    id_image = image.id_image;
                    break;
                }
                if (image.subtype.equals("base") && image.prod_pics.id_store == 0) {
                    id_image = image.id_image;
                }
            }
        }
        return id_image;
    }

    @Override
    public String toString() {
        return "\n {" +
                "id_product="+ id_product +
                ", prod_name='" + prod_name + '\'' + "}";
    }

    /**
     * Skips empty param strings: a comma is added only after non-empty text not already ending in
     * one, and a trailing comma is cut. Add-ons giving A, "", C produce [A,C], and all empty gives
     * an empty string.
     */
    public String getAddonsParams() {
        if(addons != null && !addons.isEmpty()) {
            String joined = "";
            for(Addon addon : addons) {
                if(!joined.isEmpty() && !joined.endsWith(","))
                    joined += ",";
                joined += addon.getParamString();
            }
            if(joined.endsWith(","))
                joined = joined.substring(0, joined.length() - 1);

            if(joined.isEmpty())
                return "";
            return "[" + joined + "]";
        }

        return "";
    }

    /**
     * Any occurrence of "fe" counts, not only whole tokens.
     */
    public boolean hasFEFlags() {
        if(flags == null || flags.isEmpty())
            return false;
        return this.flags.contains("fe");
    }

    /**
     * this.flags must be non-null, which hasFEFlags checks; the local list hides the field. Tokens
     * split on single spaces, and unknown ones are dropped: "fe_be b2 fe_on" gives Best seller and
     * On sale.
     */
    public List<Flag> getFEFlags() {
        List<Flag> flags = new ArrayList<>();
        String flgs[] = this.flags.split(" ");
        for (String flg: flgs) {
            Flag flag = null;
            switch (flg) {
                case "fe_be":
                    flag = new Flag("fe_be","Best seller");
                    break;
                case "fe_gs":
                    flag = new Flag("fe_gs", "Cynodex special");
                    break;
                case "fe_ho":
                    flag = new Flag("fe_ho", "Hot");
                    break;
                case "fe_on":
                    flag = new Flag("fe_on", "On sale");
                    break;
            }
            if(flag != null)
                flags.add(flag);
        }
        return  flags;
    }
}
