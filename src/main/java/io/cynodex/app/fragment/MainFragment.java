/*
 * Builds the home screen from the near stores held in ApiGlobalInfo: a welcome block while no
 * stores are known, then sections for popular searches, store types, near stores, popular
 * categories, tags and most-liked stores. The inflated view is kept in a field and reused, but
 * setupView runs on every onCreateView, recreating each adapter and reloading every section. Store
 * types, near stores and tags are derived locally from the store list; popular searches,
 * categories and most-liked stores come from service calls whose callbacks fill the adapters.
 * getTypesStores must run before getCategories because it fills the shared storesId list that
 * getCategories sends. onNewNearStores reruns the local derivations when new stores arrive while
 * the fragment is visible, and onClick either expands the near-stores list in place or swaps in
 * another fragment on the back stack.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.CatsService;
import io.cynodex.app.api.IApiNewStoresListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.Store;
import io.cynodex.app.models.Subtype;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.ui.RVMainStoresAdapter;
import io.cynodex.app.ui.RVPopularCategoryAdapter;
import io.cynodex.app.ui.RVPopularSearchesAdapter;
import io.cynodex.app.ui.RVPopularStoresAdapter;
import io.cynodex.app.ui.RVTagsAdapter;
import io.cynodex.app.ui.RVTypesStoresAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends CustomFragment implements ILocationListener, IApiNewStoresListener {

    private static final String TAG = "MainFrag";
    /**
     * Taken from the activity in onCreate and used for the adapters and ProdsService.
     */
    private Context mContext;
    private LinearLayout llWelcome,llPopularSearches,llNearStores,llTypesStores, llPopularCats, llTags,llPopularStores;
    private RVPopularSearchesAdapter adapterPopSearches;
    private RVTypesStoresAdapter adapterTypesStores;
    private RVMainStoresAdapter adapterNearStores;
    private RVPopularCategoryAdapter adapterPopularCategory;
    private RVPopularStoresAdapter adapterPopularStore;
    private RVTagsAdapter adapterTags;
    private List<Store> stores = new ArrayList<>();
    private List<Subtype> typesStores = new ArrayList<>();
    private List<Store> mainStores = new ArrayList<>();
    /**
     * Reused by later onCreateView calls, so the same widgets are set up again rather than
     * inflated anew.
     */
    private View view;
    /**
     * Only created when the view is built with no stores; null otherwise.
     */
    private ObjectAnimator logoPulse;
    /**
     * A field because getMainStores and addMainStores toggle it after setup.
     */
    private TextView showMoreStoresBottom;
    /**
     * Ids of every store in the last collection given to getTypesStores, read by getCategories.
     */
    private List<Integer> storesId = new ArrayList<>();

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Log.d(TAG, "onActivityCreated: ");

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        Log.d(TAG, "onCreate: ");
        App.getApp().addLocationListener(this);
        ApiGlobalInfo.getInstance().addNewStoresListener(this);

    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ....");
        ApiGlobalInfo.getInstance().removeNewStoresListener(this);

    }


    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: ....");
        App.getApp().addLocationListener(this);
    }


    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ....");
        // Stops location updates while paused; onLocationChanged only logs them.
        App.getApp().removeLocationListener(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Si hay una vista guardada, la utilizo para evitar que se recargue la lista cuando
        // la quieren ver nuevamente.
        if ( view == null ) {
            view = inflater.inflate(R.layout.fragment_main, container, false);
        }

        Log.d(TAG, "onCreateView: ");

        // Re-read on every onCreateView, so a reused view still reflects stores that arrived while
        // it was off screen.
        stores = ApiGlobalInfo.getInstance().getActualNearStores();


        setupView(view);

        return view;
    }

    private void setupView(View view) {

        ImageView imgCynodex = view.findViewById(R.id.imgCynodex);
        TextView showMoreStores = view.findViewById(R.id.showMoreStores);
        showMoreStoresBottom = view.findViewById(R.id.showMoreStoresBottom);
        TextView showMoreTypesStores = view.findViewById(R.id.showMoreTypesStores);
        TextView showAllCategories = view.findViewById(R.id.showAllCategories);
        TextView showMoreTags = view.findViewById(R.id.showMoreTags);
        TextView showMorePopularStores = view.findViewById(R.id.showMorePopularStores);

        llWelcome = view.findViewById(R.id.llWelcome);
        llPopularSearches = view.findViewById(R.id.llPopularSearches);
        llNearStores = view.findViewById(R.id.llNearStores);
        llTypesStores = view.findViewById(R.id.llTypesStores);
        llPopularCats = view.findViewById(R.id.llPopularCats);
        llTags = view.findViewById(R.id.llTags);
        llPopularStores = view.findViewById(R.id.llPopularStores);

        // Shown by default; getMainStores hides it while all open stores fit in the list.
        showMoreStoresBottom.setVisibility(View.VISIBLE);

        showMoreStores.setOnClickListener(this);
        showMoreStoresBottom.setOnClickListener(this);
        showMoreTypesStores.setOnClickListener(this);
        showAllCategories.setOnClickListener(this);
        showMoreTags.setOnClickListener(this);
        showMorePopularStores.setOnClickListener(this);

        if (stores.size() ==0) {

            // Scales the logo to 1.3 over 250 ms and back again in reverse, so one full pulse
            // takes 500 ms; it stops when onNewNearStores, or a rebuild with stores, cancels it.
            logoPulse = ObjectAnimator.ofPropertyValuesHolder(imgCynodex
                    , PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.3f));
            logoPulse.setDuration(250);

            logoPulse.setRepeatCount(ObjectAnimator.INFINITE);
            logoPulse.setRepeatMode(ObjectAnimator.REVERSE);

            logoPulse.start();

            llWelcome.setVisibility(View.VISIBLE);
            llPopularSearches.setVisibility(View.GONE);
            llTypesStores.setVisibility(View.GONE);
            llNearStores.setVisibility(View.GONE);
            llTags.setVisibility(View.GONE);
            llPopularCats.setVisibility(View.GONE);
            llPopularStores.setVisibility(View.GONE);

        } else {
            // A reused view may still hold the welcome block of its first build.
            if (logoPulse != null) {
                logoPulse.cancel();
            }
            llWelcome.setVisibility(View.GONE);
            llPopularSearches.setVisibility(View.VISIBLE);
            llNearStores.setVisibility(View.VISIBLE);
        }
        
        // The adapters must exist before the get methods below call setItems on them.
        setupPopSearchesView();
        setupTypesStoresView();
        setupNearStoresView();
        setupPopularCategoriesView();
        setupTagsView();

        setupPopularStoresView();

        getPopSearches();
        // Also fills storesId and starts the category request, so it must precede any other reader
        // of storesId.
        getTypesStores(stores);
        getMainStores(stores);

        getTagsStores(stores);
        // Popular searches and most-liked stores are fetched only here, not in onNewNearStores.
        getStoresMostLiked();

    }

    public void setupPopSearchesView() {
        RecyclerView recyclerView = view.findViewById(R.id.recListPopSearches);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        adapterPopSearches = new RVPopularSearchesAdapter(mContext);
        recyclerView.setAdapter(adapterPopSearches);
    }

    public void setupTypesStoresView() {

        RecyclerView recyclerView = view.findViewById(R.id.recListTypesStores);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);


        adapterTypesStores = new RVTypesStoresAdapter(mContext);
        recyclerView.setAdapter(adapterTypesStores);
    }

    public void setupNearStoresView() {

        RecyclerView recyclerView = view.findViewById(R.id.recListMainStores);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);


        adapterNearStores = new RVMainStoresAdapter(mContext, true);
        recyclerView.setAdapter(adapterNearStores);
    }

    public void setupPopularCategoriesView() {

        RecyclerView recyclerView = view.findViewById(R.id.recListMainCats);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);


        adapterPopularCategory = new RVPopularCategoryAdapter();
        recyclerView.setAdapter(adapterPopularCategory);
    }

    public void setupTagsView() {

        RecyclerView recyclerView = view.findViewById(R.id.recListTags);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);


        adapterTags = new RVTagsAdapter(mContext);
        recyclerView.setAdapter(adapterTags);
    }

    public void setupPopularStoresView() {

        RecyclerView recyclerView = view.findViewById(R.id.recListPopularStores);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Horizontal scrolling list, unlike the grids used by the other sections.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);


        adapterPopularStore = new RVPopularStoresAdapter();
        recyclerView.setAdapter(adapterPopularStore);
    }




    private void getPopSearches() {

        ProdsService prodsService = new ProdsService(mContext);

        prodsService.popSearches(4, 10, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.i(TAG, "PopSearches: "+ result.popSearches);
                adapterPopSearches.setItems(result.popSearches);
                adapterPopSearches.notifyDataSetChanged();

            }

            @Override
            public void onApiActionResponseError(String error) {

                Toast.makeText(App.getAppContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Collects up to 6 distinct subkinds in first-seen order. For subkinds A, B, A, null: A is
     * added, B is added, the second A only bumps A's count through existSubkind, and null is
     * skipped; storesId still gets all four ids. Because existSubkind runs before the size check,
     * counts keep rising for known types even after 6 are held, while a seventh new subkind is
     * dropped. Each Subtype records only the id of the first store that created it.
     */
    private void getTypesStores(List<Store> collection) {
        typesStores.clear();
        storesId.clear();

        for (Store s: collection) {
            if ( s.subkind != null &&  ( !existSubkind( typesStores, s.subkind) ) && typesStores.size() < 6) {
                Subtype subtype = new Subtype();
                subtype.value = s.subkind;
                subtype.count++;
                subtype.storesId.add(s.id_store);

                typesStores.add(subtype);
            }

            storesId.add(s.id_store);
        }

        adapterTypesStores.setItems(typesStores);
        adapterTypesStores.notifyDataSetChanged();

        if (typesStores.size() > 0) {
            llTypesStores.setVisibility(View.VISIBLE);
        } else {
            llTypesStores.setVisibility(View.GONE);
        }


        getCategories();
    }

    /**
     * Shows the first 10 open stores, or the first 10 of all stores when none are open. With 14
     * open stores, 10 are shown and the bottom "more" link stays visible; with 7, all fit and it
     * is hidden.
     */
    public void getMainStores(List<Store> collection) {

        List<Store> openStores = getOpenStores(collection);

        mainStores.clear();

        for ( Store store : openStores ) {
            if (mainStores.size() < 10) {
                mainStores.add(store);
            }
        }

        Log.d(TAG, "MainStores: " + mainStores.size() + " - open: " + openStores.size() + " - all "  + collection.size() );
        showMoreStoresBottom.setVisibility(mainStores.size() == openStores.size() ? View.GONE : View.VISIBLE);

        adapterNearStores.setItems(mainStores);
        adapterNearStores.notifyDataSetChanged();

    }

    /**
     * Appends the next 4 open stores, counting from how many are already shown. With 10 shown and
     * 12 open, indexes 10 and 11 are added and index 12 hides the link. With exactly 14 open, all
     * 4 are added and the link stays until the next click adds nothing and hides it. Positions
     * only line up while getOpenStores yields the same order as in getMainStores.
     */
    public void addMainStores(List<Store> collection) {

        List<Store> openStores = getOpenStores(collection);


        for (int i = mainStores.size(), last = i + 4; i < last; i++ ) {

            if ( i < openStores.size()) {
                mainStores.add(openStores.get(i));
            } else {

                showMoreStoresBottom.setVisibility(View.GONE);

            }
        }

        adapterNearStores.setItems(mainStores);
        adapterNearStores.notifyDataSetChanged();


    }

    private List<Store> getOpenStores(List<Store> collection) {
        List<Store> openStores = new ArrayList<>();

        for (Store store : collection) {
            if (store.isOpen()) openStores.add(store);
        }

        // The fallback returns the caller's list itself rather than a new one.
        if (openStores.size() == 0) openStores = collection;

        return openStores;
    }


    /**
     * Besides answering the lookup, increments the count of the matching Subtype, which
     * getTypesStores relies on for its tallies.
     */
    public Boolean existSubkind(List<Subtype> subtypes, String subkind) {

        for (Subtype subtype : subtypes) {

            if (subtype.value.equals(subkind) ) {

                subtype.count++;
                return true;
            }

        }


        return false;
    }

    private void getCategories() {


        // No request when there are no stores, so the popular categories section keeps whatever
        // visibility it had.
        if (storesId.size() == 0) return;

        CatsService catsService = new CatsService(getContext());

        catsService.getListJSON( storesId,new IApiResponseListener() {

            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.d(TAG, "onApiActionResponse: Categorias: " + result.categories);

                // A response after the fragment left the screen is dropped; the next setupView
                // asks again.
                if (isDetached() || !isVisible()) return;

                if (result.categories != null && !result.categories.isEmpty()) {

                    // Only the children of the first returned category are shown, capped at 6;
                    // e.g. 9 children give the first 6, 4 give all 4. This callback only ever
                    // makes the section visible, never hides it.
                    if ( result.categories.get(0).childs == null) return;

                    List<Category> categories = result.categories.get(0).childs;

                    List<Category> cats = new ArrayList<>();

                    int max = categories.size() > 6 ? 6 : categories.size();

                    for (int i=0; i < max; i++) {

                        Category category = categories.get(i);

                        cats.add(category);
                    }

                    adapterPopularCategory.setItems(cats);
                    adapterPopularCategory.notifyDataSetChanged();

                    llPopularCats.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onApiActionResponseError(String error) {
                Log.d(TAG, "onApiActionResponseError: Cateogrias: " + error);

                Toast.makeText(App.getAppContext(), "Error: " + error, Toast.LENGTH_SHORT).show();

            }
        });

    }


    /**
     * Splits each store's tags on commas, without trimming, and keeps the first 9 distinct
     * strings; "a,b" and "b,c" give a, b, c. A space after a comma stays part of the tag, so "a,
     * b" and "a,b" yield different entries.
     */
    private void getTagsStores(List<Store> collection) {

        List<String> tags = new ArrayList<>();

        for (Store s : collection) {

            if (s.tags!= null && !s.tags.isEmpty()) {

                String [] tagsStore = s.tags.split(",");

                for (String tagStore: tagsStore) {

                    if ( tags.indexOf(tagStore) != -1 ) continue;

                    if (tags.size() < 9) {

                        Log.i(TAG, "MainTags - tag: " + tagStore);

                        tags.add(tagStore);
                    }

                }

            }
        }


        adapterTags.setItems(tags);
        adapterTags.notifyDataSetChanged();


        if (tags.size() > 0) {
            llTags.setVisibility(View.VISIBLE);
        } else {
            llTags.setVisibility(View.GONE);
        }

    }

    /**
     * On any successful response the section is made visible, whatever the size of result.stores.
     */
    public void getStoresMostLiked() {


        StoresService storesService = new StoresService(getContext());

        storesService.getStoresMostliked(new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.d(TAG, "onApiActionResponse: Tiendas votadas: " + result.stores);

                adapterPopularStore.setItems(result.stores);

                adapterPopularStore.notifyDataSetChanged();

                llPopularStores.setVisibility(View.VISIBLE);

            }

            @Override
            public void onApiActionResponseError(String error) {

                Toast.makeText(App.getAppContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onClick(View v) {

        String title = "";

        // Every case that reaches setTitle assigns a new fragment, so this lookup only has effect
        // for ids that return early.
        CustomFragment frg = (CustomFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);

        switch (v.getId()) {

            case R.id.showMoreStores:
                frg = StoresPagerFragment.newInstance(4);

                title = getString(R.string.title_activity_select_store);
                break;
            // Expands the near-stores list in place and returns before any fragment transaction.
            case R.id.showMoreStoresBottom:

                addMainStores(ApiGlobalInfo.getInstance().getActualNearStores());

                title = null;
                return;

            case R.id.showMoreTypesStores:
                frg = SubtypesFragment.newInstance();
                title = getString(R.string.type_stores);
                break;
            case R.id.showAllCategories:
                frg = CategoryFragment.newInstance();
                title = getString(R.string.title_category_fragment);
                break;
            case R.id.showMoreTags:
                frg = TagsFragment.newInstance();
                title = getString(R.string.tags);
                break;
            case R.id.showMorePopularStores:
                frg = StoresPagerFragment.newInstance(4);
                title = getString(R.string.title_activity_select_store);
                break;
            default:
                return;
        }

        frg.setTitle(title);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, frg);
        // Added to the back stack so Back returns here, where the kept view is reused.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: Location actualizada..." + App.getApp().getLastLocation() + " -> " + location);
    }


    @Override
    public void onNewNearStores(List<Store> collection) {
        Log.d(TAG, "onNewNearStores: Llegaron nuevas tiendas : " + collection.size());

        if (isDetached() || !isVisible()) return;

        Log.d(TAG, "onNewNearStores: adapter : " + collection.size());

        // logoPulse exists only if the view was first built with no stores.
        if (logoPulse != null) {
            logoPulse.cancel();
        }

        llWelcome.setVisibility(View.GONE);
        llPopularSearches.setVisibility(View.VISIBLE);
        llNearStores.setVisibility(View.VISIBLE);

        // Order matters: getTypesStores refills storesId and starts the category request before
        // the near stores and tags are rebuilt.
        getTypesStores(collection);
        getMainStores(collection);

        getTagsStores(collection);


    }

}
