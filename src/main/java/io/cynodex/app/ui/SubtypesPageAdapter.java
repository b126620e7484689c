/*
 * Builds a two-page pager that pairs a store list filtered by the given criteria with a products
 * page for the same tag. isSubtypes puts stores first when true and products first when false. The
 * products page comes from ProductsFragment.newInstance("subtypes") plus a Bundle carrying
 * tagCriteria under "query" and the storesId list, and it is titled with the tag. getPageTitle
 * follows the same order, so tabs and pages line up.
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
import io.cynodex.app.fragment.ProductsFragment;
import io.cynodex.app.fragment.StoresFragment;

import java.util.ArrayList;

public class SubtypesPageAdapter extends SmartFragmentStatePagerAdapter {

    private static final String TAG = "mpAdapter";
    /**
     * subCriteria holds the constructor's criteria argument and tagCriteria holds tagItem. Both go
     * to the stores page, and only tagCriteria goes to the products page.
     */
    private String subCriteria, tagCriteria;
    private ArrayList<Integer> storesId;
    private boolean isSubtypes;

    // Get the number of views in the pager
    @Override
    public int getCount() {
        return 2;
    }

    // Constructor of the class
    public SubtypesPageAdapter(FragmentManager fragmentManager) {
        // Leaves both criteria, storesId and isSubtypes at their defaults, so products come first
        // with a null query and null store ids.
        super(fragmentManager);

    }

    public SubtypesPageAdapter(FragmentManager fm, String criteria, String tagItem, ArrayList<Integer> storesId, boolean isSubtypes) {
        super(fm);
        Log.d(TAG, "StoresPagerAdapter: ");
        this.subCriteria = criteria;
        this.tagCriteria = tagItem;
        this.storesId = storesId;
        this.isSubtypes = isSubtypes;
    }

    // Returns the fragment to display for a particular page
    @Override
    public Fragment getItem(int position) {

        Log.d(TAG, "getItem: " + position);
        Log.d(TAG, "item en pager: " + subCriteria);

        switch (position) {
            case 0: {
                if (isSubtypes) {
                    // Unlike StoresPagerAdapter, true is passed whichever order is in use, along
                    // with both criteria.
                    return StoresFragment.newInstance(position, App.getAppContext().getString(R.string.stores), true, subCriteria, tagCriteria);
                } else {
                    CustomFragment fragment = ProductsFragment.newInstance("subtypes");
                    // The same bundle is built in case 1. Both branches must use the same keys for
                    // the products page to get the same input.
                    Bundle bundle = new Bundle();
                    bundle.putString("query", tagCriteria);
                    bundle.putIntegerArrayList("storesId", storesId);
                    // The arguments are attached here, before the pager adds the fragment.
                    fragment.setArguments(bundle);
                    fragment.setTitle(tagCriteria);

                    return fragment;
                }
            }
            case 1: {
                if (isSubtypes) {
                    CustomFragment fragment = ProductsFragment.newInstance("subtypes");
                    Bundle bundle = new Bundle();
                    bundle.putString("query", tagCriteria);
                    bundle.putIntegerArrayList("storesId", storesId);
                    fragment.setArguments(bundle);
                    fragment.setTitle(tagCriteria);
                    return fragment;
                } else {
                    return StoresFragment.newInstance(position, App.getAppContext().getString(R.string.stores), true, subCriteria, tagCriteria);
                }
            }

            default:
                return null;
        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        Log.d(TAG, "getPageTitle: " + position);
        switch (position) {
            case 0: {
                if (isSubtypes) {
                    return App.getAppContext().getString(R.string.stores);

                } else {
                    return App.getAppContext().getString(R.string.products);


                }
            }

            case 1: {
                if (isSubtypes) {
                    return App.getAppContext().getString(R.string.products);


                } else {
                    return App.getAppContext().getString(R.string.stores);

                }
            }


            default:
                // Fallback title for positions outside 0 and 1, such as "Page 3" for position 2.
                return "Page " + (position + 1);
        }
    }

}
