/*
 * Supplies one fragment page per product category to a pager, built from the category list and the
 * store and search settings given to the constructor. When a store is set and neither a text nor a
 * tag search is active, a synthetic recent-purchases category is put first. getItem picks the
 * fragment kind from storeId and the category's isRecentPurchases flag, then passes all settings
 * plus the page's Category in a Bundle. getPageTitle and getCount read the same list, so titles
 * and page count line up with getItem.
 */
package io.cynodex.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.custom.SmartFragmentStatePagerAdapter;
import io.cynodex.app.fragment.ProductsInfiniteViewFragment;
import io.cynodex.app.fragment.ProductsStoreInfiniteViewFragment;
import io.cynodex.app.fragment.RecentPurchasesFragment;
import io.cynodex.app.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * listas las categorías de productos de cada store
 */

public class ProductsPagerAdapter extends SmartFragmentStatePagerAdapter {
    /**
     * Page list indexed by pager position; it may begin with the synthetic recents entry added by
     * the constructor.
     */
    private List<Category> catsProds = new ArrayList<>();
    private int storeId = 0;
    private String storeName = "";
    private String criteria = "";
    private String currentOrder = "";
    private String tagsCriteria = "";
    private int sortByValue = 0;
    private final static boolean IS_RECENT_PURCHASES = true;
    private final static String TAG = "prodsPAdapter";

    /**
     * This constructor leaves the category list empty, so getCount returns 0 and no page is
     * created.
     */
    public ProductsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public  ProductsPagerAdapter(FragmentManager fragmentManager, List<Category> cats,
                                 int storeId, String storeName, String criteria, String currentOrder, String tagsCriteria, int sortByValue) {
        super(fragmentManager);
        Log.d(TAG, "ProductsPagerAdapter: ");
        // criteria and tagsCriteria must be non-null here. Example: storeId 5, empty criteria and
        // tags, and 3 categories give 4 pages with RECENTS at index 0; with criteria "milk" there
        // are only the 3 pages.
        if (storeId > 0 && criteria.isEmpty() && tagsCriteria.isEmpty()) {
            Category cat = new Category();
            cat.name = "RECENTS";
            cat.name_es = "RECIENTES";
            cat.isRecentPurchases = IS_RECENT_PURCHASES;
            this.catsProds.add(cat);
        }

        this.catsProds.addAll(cats);
        this.storeId = storeId;
        this.storeName = storeName;
        this.criteria = criteria;
        this.currentOrder = currentOrder;
        this.tagsCriteria = tagsCriteria;
        this.sortByValue = sortByValue;
    }


    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        Log.d(TAG, "getItem: "+position);

        CustomFragment currentFragment;

        final Bundle args = new Bundle();

        //no existe una tienda definida
        if (storeId == 0)
            currentFragment = ProductsInfiniteViewFragment.newInstance();
        else {

            // With a store, the recents entry selects RecentPurchasesFragment, and every other
            // category gets the store product list.
            if (catsProds.get(position).isRecentPurchases)
                currentFragment = RecentPurchasesFragment.newInstance();
            else
                currentFragment = ProductsStoreInfiniteViewFragment.newInstance();

        }

        args.putInt("storeId", storeId);
        args.putString("query", criteria);
        // Each fragment receives its own category through the Bundle, including the synthetic
        // recents entry.
        args.putSerializable("category", catsProds.get(position));
        args.putString("currentOrder", currentOrder);
        args.putString("tagsCriteria", tagsCriteria);
        args.putInt("sortByValue", sortByValue);

        // After the arguments are set, the title becomes the store name, or the generic products
        // string when storeName is empty; every page gets the same title.
        currentFragment.setArguments(args);

        // Set supplementary description
        currentFragment.setTitle(!storeName.isEmpty()
                ?storeName
                : App.getAppContext().getString(R.string.products));
        return currentFragment;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        Log.d(TAG, "getPageTitle: " + position);
        // The tab label comes from the category at the same index as the page, through the
        // category's own getName.
        return catsProds.get(position).getName();
    }

    @Override
    public int getCount() {
        return  catsProds.size();
    }


}
