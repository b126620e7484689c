/*
 * Hosts a ViewPager whose pages come from StoresPagerAdapter, built on this fragment's child
 * fragment manager so the pages live inside this fragment. The constructor takes the near-store
 * list from ApiGlobalInfo, and only onResume reads it, to log it. Both listener callbacks have
 * empty bodies.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiNewStoresListener;
import io.cynodex.app.api.IApiSearchListener;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.Store;
import io.cynodex.app.ui.StoresPagerAdapter;

import java.util.List;

public class StoresPagerFragment extends CustomFragment
        implements IApiNewStoresListener, IApiSearchListener {

    private static final String TAG = "ssFrag";
    private List<Store> stores;
    private ApiGlobalInfo globalInfo;

    /**
     * Runs whenever the fragment is created, including when the framework recreates it, and takes
     * whatever list getActualNearStores returns at that moment.
     */
    public StoresPagerFragment() {
        globalInfo = ApiGlobalInfo.getInstance();
        stores =  globalInfo.getActualNearStores();
    }

    /**
     * The index argument is stored in the arguments but never read in this class.
     */
    public static StoresPagerFragment newInstance(int page) {

        StoresPagerFragment fragment = new StoresPagerFragment();

        Bundle args = new Bundle();
        args.putInt("index", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: StoresPagerFragment ....");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ");

        View view = inflater.inflate(
                R.layout.select_store_fragment, container, false);

        setupView(view);
        return view;
    }

    private void setupView(View view) {
        Log.d(TAG, "setupView: ");
        ViewPager viewPager = view.findViewById(R.id.pager);

        // The gap between pages is 10 pixels, since setPageMargin takes pixels.
        viewPager.setPageMargin(10);

        // ViewPager raises an offscreen limit below 1 to 1, so one page on each side is still kept
        // alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(new StoresPagerAdapter(getChildFragmentManager(), true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + stores);
    }

    @Override
    public void onNewNearStores(List<Store> newStores) {
    }

    @Override
    public void onNewSearch(String criteria) {
    }
}
