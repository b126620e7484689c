/*
 * Category node with a localized name, icon, popularity, parent id, child categories and products,
 * plus the UI flags selected and isRecentPurchases. childs and products start as empty lists,
 * which toString relies on for its size() counts.
 */
package io.cynodex.app.models;

import io.cynodex.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Category extends BaseModel {
    public int id_category = 0;
    public String icon = "";
    public String name = "";
    public String name_es = "";
    public float popularity = 0;
    public int parent_id = 0;

    private static final String TAG = "cats";

    public List<Product> products = new ArrayList<Product>();
    public List<Category> childs = new ArrayList<Category>();
    public boolean selected = false;
    public boolean isRecentPurchases = false;

    @Override
    public String toString() {
        return " {name: " + name + ", id category: " + id_category +
                ", products: " + products.size() + " childs: " +
                 childs.size() + " } ";
    }

    /**
     * For a Spanish default locale it returns name_es unless that is null; an empty name_es is
     * still returned. Other languages get name.
     */
    public String getName() {
        String lang = Locale.getDefault().getLanguage();
        if(lang.equals("es")) {
            return this.name_es == null ? this.name : this.name_es;
        }

        return this.name;
    }

    /**
     * Without an icon it derives an .svg file name from the name, the same way Brand does. An icon
     * holding "//" that also passes validURL is returned unchanged, and any other icon is appended
     * to the categories directory.
     */
    public String getImage() {
        String res_dir = App.getResourcesHostDir() + "/images/categories/";
        if(icon == null  || icon.isEmpty()) {
            String img_name = name.toLowerCase(Locale.getDefault()).replaceAll("[^\\w\\d&]", "_") + ".svg";
            return res_dir + img_name;
        }

        String protocol1 = "(//)";
        Pattern pattern1 = Pattern.compile(protocol1);
        Matcher matcher1 = pattern1.matcher(icon);
        if(matcher1.find() == true && validURL(icon))
           return icon;
        else
           return res_dir + icon;
    }

    /**
     * Anchored match of an optional http or https prefix, host labels, a two-to-five-letter
     * ending, an optional port and an optional path.
     */
    private boolean validURL(String url) {
        String regex = "^(http://www.|https://www.|http://|https://)?[a-z0-9]+([-.]{1}[a-z0-9]+)*.[a-z]{2,5}(:[0-9]{1,5})?(/.*)?$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }
}
