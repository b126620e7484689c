/*
 * Builds a two-page pager with a store list and a store map, and isMain sets their order: stores
 * first when true, map first when false. getItem and getPageTitle branch the same way, so each tab
 * title matches its page. The one-argument constructor leaves isMain false, which puts the map
 * first.
 */
package io.cynodex.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.custom.SmartFragmentStatePagerAdapter;
import io.cynodex.app.fragment.MapStoresFragment;
import io.cynodex.app.fragment.StoresFragment;

public class StoresPagerAdapter extends SmartFragmentStatePagerAdapter {
    private static final String TAG = "mpAdapter";
    private boolean isMain = false;
    // Get the number of views in the pager
    @Override
    public int getCount() {
        // Fixed at two pages. The default branches below cover any other position.
        return 2;
    }

    // Constructor of the class
    public StoresPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

    }

    public StoresPagerAdapter(FragmentManager fm, boolean isMain) {
        super(fm);
        Log.d(TAG, "StoresPagerAdapter: ");
        this.isMain = isMain;
    }

    // Returns the fragment to display for a particular page
    @Override
    public Fragment getItem(int position) {

        Log.d(TAG, "getItem: " + position);
        switch (position) {
            case 0: {
                if (isMain) {
                    // The page position and isMain are passed into the fragment. The two trailing
                    // nulls give the list no criteria.
                    return StoresFragment.newInstance(position, App.getAppContext().getString(R.string.stores), isMain, null, null);
                } else {
                    // Map page for the non-main order, where it comes first.
                    return MapStoresFragment.newInstance(position, App.getAppContext().getString(R.string.map), isMain);
                }
            }
            case 1: {
                if (isMain) {
                    return MapStoresFragment.newInstance(position, App.getAppContext().getString(R.string.map), isMain);

                } else {
                    return StoresFragment.newInstance(position, App.getAppContext().getString(R.string.stores), isMain, null, null);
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
                if (isMain) {
                    return App.getAppContext().getString(R.string.stores);
                } else {
                    return App.getAppContext().getString(R.string.map);
                }
            }

            case 1: {
                if (isMain) {
                    return App.getAppContext().getString(R.string.map);
                } else {
                    return App.getAppContext().getString(R.string.stores);
                }
            }


            default:
                // Fallback title for positions outside 0 and 1; position 2 gives "Page 3".
                return "Page " + (position + 1);
        }
    }

}
