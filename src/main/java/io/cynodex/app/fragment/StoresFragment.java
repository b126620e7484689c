/*
 * Shows a vertical list of stores, either the shared near-store list from ApiGlobalInfo or the
 * results of a filtered query sent through StoresService. A subkind or tag filter comes from the
 * fragment arguments, and a name search comes from MainActivity's search callback. The active
 * filter is kept as a JSON fragment in criteria, with lblCriteria as its label in the search
 * badge. An empty criteria means near-store mode: scrolling pages in more near stores, pushed near
 * stores are appended, and the close button returns to this mode. Each change to the stores list
 * is followed by notifyDataSetChanged on the adapter built from it.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nekocode.badge.BadgeDrawable;

import io.cynodex.app.App;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiNewStoresListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IApiSearchListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.custom.EndlessRecyclerOnScrollListener;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Store;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.ui.RVStoresAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens for new near stores, for location changes and for searches; onCreate registers all three
 * and onDestroy removes them.
 */
public class StoresFragment extends CustomFragment
        implements IApiNewStoresListener, IApiSearchListener, ILocationListener {

    private static final String TAG = "fStores";

    private View view;
    private RecyclerView recList;
    private RecyclerView.Adapter storesAdapter;
    private ContentLoadingProgressBar pbLoading;
    /**
     * Rows for the adapter; checkStores sorts them with NearStoreComparator, while rows added
     * later are appended in arrival order.
     */
    private List<Store> stores = new ArrayList<>();
    private Context mContext;
    private StoresService storesService;
    private ImageButton btnClose;
    private TextView lblSearch;
    private LinearLayout llLoading;
    private LinearLayout llLocation;
    /**
     * Passed to RVStoresAdapter when the adapter is built.
     */
    private boolean isMain = false;
    /**
     * Set from the arguments in onCreate, so null there means no subkind filter; checkStores tests
     * it before tagCriteria, which it overrides.
     */
    private String subCriteria = "";
    private String tagCriteria = "";
    private CardView cvSearchStore;
    /**
     * Appended to the list query and starts with a comma, for example , "subkind": "Cafe"; it is
     * never null, since every assignment gives a string.
     */
    private String criteria = "";
    private String lblCriteria;

    public StoresFragment() {
    }

    /**
     * Packs the arguments that onCreate reads back; page and title are stored, but only main,
     * subCriteria and tagCriteria are read in this class.
     */
    public static StoresFragment newInstance(int page, String title, boolean isMain, String subCriteria, String tagCriteria) {
        StoresFragment fragment = new StoresFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        args.putBoolean("main", isMain);
        args.putString("subCriteria", subCriteria);
        args.putString("tagCriteria", tagCriteria);
        fragment.setArguments(args);
        Log.d(TAG,"newInstance: ");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Log.d(TAG,"onActivityCreated: ");
        // onCreate already set this, and setupView runs from onCreateView before this callback, so
        // the adapter got the context from onCreate.
        this.mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume: ");
        // Shows the list as soon as near stores are cached, without waiting for onNewNearStores;
        // the list contents are left as they are.
        if (! ApiGlobalInfo.getInstance().getActualNearStores().isEmpty()) {
            llLocation.setVisibility(View.GONE);
            llLoading.setVisibility(View.GONE);
            recList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Log.d(TAG,"onAttachFragment: ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate needs the arguments from newInstance; getArguments() returns null for a
        // fragment built without them, and these calls would then throw.
        storesService = new StoresService(getContext());
        this.isMain = getArguments().getBoolean("main");
        this.subCriteria = getArguments().getString("subCriteria");
        this.tagCriteria = getArguments().getString("tagCriteria");
        this.mContext = getActivity();
        Log.d(TAG,"onCreate: ");

        // The cast in the next two calls requires the host activity to be MainActivity both here
        // and in onDestroy.
        ApiGlobalInfo.getInstance().addNewStoresListener(this);
        App.getApp().addLocationListener(this);
        ((MainActivity) getActivity()).addSearchListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApiGlobalInfo.getInstance().removeNewStoresListener(this);
        App.getApp().removeLocationListener(this);
        ((MainActivity) getActivity()).removeSearchListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls to onCreateView, but setupView still runs each
        // time, so views are looked up again, the stores reloaded and a new adapter built.
        if (view==null)
            view = inflater.inflate(R.layout.fragment_stores, container, false);

        Log.d(TAG,"onCreateView: ");

        setupView(view);

        return view;
    }

    private void setupView(View view) {
        lblSearch = view.findViewById(R.id.lblSearch);
        btnClose = view.findViewById(R.id.btnClose);
        pbLoading = view.findViewById(R.id.pbLoading);
        recList = view.findViewById(R.id.cardList);
        cvSearchStore = view.findViewById(R.id.cvSearchStore);
        // Tells RecyclerView that item changes don't change its own size, so it can skip a
        // relayout on adapter updates.
        recList.setHasFixedSize(true);
        pbLoading.setVisibility(View.GONE);
        cvSearchStore.setVisibility(View.GONE);

        btnClose.setOnClickListener(this);
        // Endless paging only fetches more near stores when no filter or search criteria is
        // active. A reused view drops the listener it got before.
        recList.clearOnScrollListeners();
        recList.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int current_page) {
                if (criteria == null || TextUtils.getTrimmedLength(criteria) == 0) {
                    pbLoading.setVisibility(View.VISIBLE);
                    ApiGlobalInfo.getInstance().getMoreNearStores();
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // Fills stores, or starts a filtered query, before the adapter is built from that list.
        checkStores();
        storesAdapter = new RVStoresAdapter(stores, mContext, isMain);
        recList.setAdapter(storesAdapter);


        llLoading = view.findViewById(R.id.llLoading);
        llLocation = view.findViewById(R.id.llLocation);
        TextView lblLoadingNearStores = view.findViewById(R.id.lblLoadingNearStores);
        TextView lblLocationNeed = view.findViewById(R.id.lblLocationNeed);

        // The loading panel stays up until onNewNearStores or onResume sees near stores and hides
        // it.
        llLoading.setVisibility(View.VISIBLE);

        // With a known location, only the list and loading text show; without one, the list is
        // hidden and the location panel shows text whose links can be tapped.
        if (App.getApp().getLastLocation() != null) {
            llLocation.setVisibility(View.GONE);
            lblLoadingNearStores.setText(getString(R.string.loading_near_stores));
            recList.setVisibility(View.VISIBLE);
        }else {
            recList.setVisibility(View.GONE);
            llLocation.setVisibility(View.VISIBLE);
            lblLoadingNearStores.setText(getString(R.string.getting_you_location));
            lblLocationNeed.setMovementMethod(LinkMovementMethod.getInstance());
        }

        updateSearchBadge();
    }

    // Escapes a value so it can be embedded inside a JSON string literal of the query
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added to each quote
        // isn't doubled again; a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Rebuilds stores from the filter arguments, with subCriteria before tagCriteria. The tag
     * "vet" gives , "tags": {"$like" : "%vet%"}, a substring match. For either filter the list is
     * left empty and filled later by getStores. With neither filter, the cached near stores are
     * copied in and criteria keeps its value.
     */
    private void checkStores(){
        stores.clear();
        if (subCriteria != null) {
            lblCriteria = subCriteria;
            criteria = ", \"subkind\": \""+ escapeJson(subCriteria) + "\"";
            getStores();
        } else if(tagCriteria != null){
            lblCriteria = tagCriteria;
            criteria = ", \"tags\": " + "{\"$like\" : \"%" + escapeJson(tagCriteria) + "%\"}";
            getStores();
        }else {
            Log.d(TAG,"checkstores: Tiendas :" + stores);
            stores.addAll(ApiGlobalInfo.getInstance().getActualNearStores());
        }
        // Sorting here orders only the copied near stores; query results arrive after this and are
        // not sorted.
        Store.NearStoreComparator comparator = new Store.NearStoreComparator();
        Collections.sort(stores, comparator);
    }

    /**
     * Does nothing when criteria is empty; otherwise asks StoresService for page 1 with up to 50
     * stores, shows the spinner, and appends the results to stores.
     */
    private void getStores(){
        if(criteria.isEmpty()) return;

        pbLoading.setVisibility(View.VISIBLE);

        storesService.list(1, 50, criteria, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.d(TAG,"onApiActionResponse: Tiendas :" + result.stores);
                stores.addAll(result.stores);
                storesAdapter.notifyDataSetChanged();
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onApiActionResponseError(String error) {
                // Uses the application context, so the toast can show after the fragment has left
                // its activity.
                Toast.makeText(App.getAppContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateSearchBadge() {

        // Shows the badge only for criteria that is not blank; the text pairs the search string
        // with lblCriteria.
        if (criteria != null && TextUtils.getTrimmedLength(criteria) != 0) {
            BadgeDrawable badgeStores = new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                    .text1(getString(R.string.search))
                    .text2(lblCriteria)
                    .build();

            lblSearch.setText(badgeStores.toSpannable());
            cvSearchStore.setVisibility(View.VISIBLE);
        } else {
            cvSearchStore.setVisibility(View.GONE);
        }
    }

    /**
     * The close button drops any filter or search, hides the spinner and badge, and shows the
     * cached near stores again; lblCriteria is not cleared, since the badge reads it only while
     * criteria is not empty.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.btnClose) {
            criteria = "";
            pbLoading.setVisibility(View.GONE);
            cvSearchStore.setVisibility(View.GONE);

            stores.clear();
            stores.addAll(ApiGlobalInfo.getInstance().getActualNearStores());
            storesAdapter.notifyDataSetChanged();

            updateSearchBadge();
        }
    }

    /**
     * newStores must not be null, because its size is logged before anything else.
     */
    @Override
    public void onNewNearStores(List<Store> newStores) {
        Log.d(TAG,"onNewNearStores: Llegaron nuevas tiendas :" + newStores.size());
        llLocation.setVisibility(View.GONE);
        llLoading.setVisibility(View.GONE);
        recList.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);

        // Panels are switched in every case, but new stores are appended only while the fragment
        // is attached and visible, and lists the near stores rather than a filter or search.
        if (! isDetached() && isVisible() && criteria.isEmpty()) {
            stores.addAll(newStores);
            storesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null newCriteria ends the search: criteria becomes empty, the near stores come back, and
     * getStores returns at once. "pizza" gives , "store_name": {"$like": "%pizza%"} and an empty
     * list until the query answers; a search replaces any subkind or tag filter, since criteria
     * holds only one.
     */
    @Override
    public void onNewSearch(String newCriteria) {
        lblCriteria = newCriteria;
        criteria = (newCriteria == null) ? "" : ", \"store_name\": " + "{\"$like\": \"%" + escapeJson(newCriteria) + "%\"}";
        stores.clear();
        if (newCriteria == null)
            stores.addAll(ApiGlobalInfo.getInstance().getActualNearStores());
        storesAdapter.notifyDataSetChanged();
        getStores();
        updateSearchBadge();
    }

    /**
     * Rebuilds the list from the filter arguments; a subkind or tag fragment queries again, and
     * other fragments copy the near stores again.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG,"onLocationChanged: Location actualizada..." + App.getApp().getLastLocation() + " -> " + location);
        stores.clear();
        checkStores();
        storesAdapter.notifyDataSetChanged();
    }
}
