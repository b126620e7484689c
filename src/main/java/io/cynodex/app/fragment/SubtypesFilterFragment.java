/*
 * Hosts a ViewPager of store pages filtered by subtype or tag, using SubtypesPageAdapter on the
 * child fragment manager. onCreate reads the filter from the arguments: subtypeCriteria,
 * tagCriteria, storesId and isSubtypes. setupView passes all four to the adapter, so they are read
 * before the view is built. newInstance puts only index in its arguments, so a fragment made only
 * through it reads null for the three objects and false for isSubtypes. The near-store list taken
 * in the constructor is only logged, and the listener callbacks are empty.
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
import io.cynodex.app.ui.SubtypesPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class SubtypesFilterFragment extends CustomFragment
        implements IApiNewStoresListener, IApiSearchListener {

    private static final String TAG = "ssFrag";
    /**
     * Read from the key subtypeCriteria, not subCriteria as StoresFragment uses.
     */
    private String subCriteria;
    private String tagCriteria;
    private boolean isSubtypes;
    private List<Store> stores;
    private ApiGlobalInfo globalInfo;
    /**
     * Store ids from the arguments, null when the key is missing, passed on to the page adapter.
     */
    private ArrayList<Integer> storesId;

    public SubtypesFilterFragment() {
        globalInfo = ApiGlobalInfo.getInstance();
        stores =  globalInfo.getActualNearStores();
    }

    public static SubtypesFilterFragment newInstance(int page) {

        SubtypesFilterFragment fragment = new SubtypesFilterFragment();

        Bundle args = new Bundle();
        args.putInt("index", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        Log.i(TAG, "item a recibir: " + getArguments().getString("subtypeCriteria"));
        // The Bundle getters return null, or false for the boolean, when a key is missing, so an
        // absent filter reaches the adapter as null.
        subCriteria = getArguments().getString("subtypeCriteria");
        tagCriteria = getArguments().getString("tagCriteria");
        storesId = getArguments().getIntegerArrayList("storesId");
        isSubtypes = getArguments().getBoolean("isSubtypes");
        Log.i(TAG, "storesID: " + storesId);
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

        viewPager.setPageMargin(10);

        // ViewPager raises this limit to 1, so the neighbouring pages are still built.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(new SubtypesPageAdapter(getChildFragmentManager(), subCriteria, tagCriteria, storesId, isSubtypes));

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
