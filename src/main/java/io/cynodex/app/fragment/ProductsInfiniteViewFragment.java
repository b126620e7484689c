/*
 * Shows a vertically scrolling, paged list with one row per product and active store, requested 12
 * per page through ProdsService with the query, category, tags and order read from the fragment
 * arguments in onCreate. setupView builds the list and the badge header and asks for page 1. The
 * scroll listener asks for more while fewer rows are held than the server's last reported count.
 * isLoading lets one request run at a time, and reloads lets onLocationChanged restart from page 1
 * and discard replies to requests sent before it. Location updates are subscribed in onAttach and
 * unsubscribed in onPause.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.custom.EndlessRecyclerOnScrollListener;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.Product;
import io.cynodex.app.models.Store;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.ui.RVProdsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra la lista de productos
 *
 */
public class ProductsInfiniteViewFragment extends CustomFragment implements ILocationListener {


    private static final String TAG = "ProdsStoresFrag";
    /**
     * Server sort expressions. Index 0 is the default order, and entries 4 and 5 are entries 2 and
     * 3 prefixed with "stores".
     */
    String[] orders = { "rate_sum desc","prod_pop desc", "storePrices store_price asc", "storePrices store_price desc", "stores storePrices store_price asc", "stores storePrices store_price desc", };

    /**
     * Sort choice from the arguments. It only picks the header label in getOrderBadge, through
     * getSortByValue, while each request uses currentOrder.
     */
    private int sortByValue = 0;
    private ProdsService prods;
    private List<Product> products = new ArrayList<>();
    private RVProdsAdapter prodsAdapter = null;
    private RecyclerView recList = null;
    private ProgressBar animationView;
    private int currentPage = 1;
    /**
     * Total the server reported in the last non-null reply. While it is still 0 the scroll
     * listener fetches no further page.
     */
    private int totalItems = 0;
    /**
     * Evaluated at construction, when sortByValue is still 0, so it starts as "rate_sum desc".
     * onCreate replaces it whenever arguments exist, with "" if they lack currentOrder.
     */
    private String currentOrder = orders[sortByValue];
    private List<Store> nearStores;
    private String criteria = "";
    private Category category = null;
    private String tagsCriteria ="";
    private int storeId = 0;
    private List<Integer> catsCriteria = new ArrayList<>();
    private TextView lblFiltro;
    private ImageView imgCat;
    /**
     * Set from sending a request until its reply or error. getProducts returns at once while it is
     * true.
     */
    private boolean isLoading = false;
    /** Counts the reloads onLocationChanged starts; a reply to a request sent before one is dropped. */
    private int reloads = 0;

    public ProductsInfiniteViewFragment() {
        // Required empty public constructor
    }

    public static ProductsInfiniteViewFragment newInstance() {
        return new ProductsInfiniteViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        prods = new ProdsService(getContext());
        nearStores = ApiGlobalInfo.getInstance().getActualNearStores() ;
        if (getArguments() != null) {
            criteria = getArguments().getString("query", "");
            currentOrder = getArguments().getString("currentOrder", "");
            category = (Category) getArguments().getSerializable("category");
            tagsCriteria = getArguments().getString("tagsCriteria", "");
            sortByValue = getArguments().getInt("sortByValue", 0);
            // The id goes into catsCriteria so the request filters by it, and the object itself is
            // kept for the header badge.
            if (category != null) {
                catsCriteria.add(category.id_category);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ....");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach: ....");
        // Registered here and removed in onPause, so after a pause no location change reaches this
        // fragment until it is attached again.
        App.getApp().addLocationListener(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ....");
        App.getApp().removeLocationListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container no view is built and setupView does not run, so recList,
        // animationView and prodsAdapter stay null.
        if (container == null) {
            return null;
        }

        Log.d(TAG, "onCreateView: SavedInstance :" + savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_infinite_view_products, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {

        recList = view.findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        recList.setNestedScrollingEnabled(true);
        animationView = view.findViewById(R.id.animation_loading);

        recList.addOnScrollListener(new EndlessRecyclerOnScrollListener() {

            @Override
            public void onLoadMore(int current_page) {
                // The page number comes from EndlessRecyclerOnScrollListener. For example, with
                // totalItems 30 and 24 rows held the page is recorded and fetched; with 30 rows
                // nothing happens.
                if (products.size() < totalItems) {
                    currentPage = current_page;
                    getProducts();
                }

            }
        });


        lblFiltro = view.findViewById(R.id.lblFiltro);
        imgCat = view.findViewById(R.id.imgCat);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        prodsAdapter = new RVProdsAdapter(products, getContext());
        recList.setAdapter(prodsAdapter);
        updateFilterTitles();
        getProducts();

    }


    /**
     * The spinner and isLoading are set before the call, so a scroll event during the request
     * cannot start a second one.
     */
    private void getProducts() {
        if (isLoading)
            return;

        animationView.setVisibility(View.VISIBLE);
        isLoading = true;
        Log.d(TAG, "getProducts: catscriterias: " + catsCriteria);
        // Captures the reload count at send time. The callbacks compare it with the current value
        // to tell whether onLocationChanged has restarted the list since.
        final int asked = reloads;
            prods.list(criteria, catsCriteria, tagsCriteria,
                    12, currentPage, currentOrder, storeId, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {

                    Log.d(TAG, "onApiActionResponse: Productos llegados : " + result.categories);
                    // A reply for a location left since is dropped; onLocationChanged asked again.
                    if (asked != reloads)
                        return;
                    animationView.setVisibility(View.GONE);
                    // Cleared before the visibility check, so a reply that arrives while hidden
                    // still lets later requests run.
                    isLoading = false;
                    // The response can arrive after the fragment is hidden or detached. The list
                    // is updated only while it is shown.
                    if (isDetached() || !isVisible()) {
                        /* Fragment not attached to an Activity or visible*/
                        return;
                    }
                    if (result.products == null) {
                        return;
                    }

                    totalItems = result.count;

                    ProductsInfiniteViewFragment.this.parseProducts(result.products);
                    prodsAdapter.notifyDataSetChanged();


                }

                @Override
                public void onApiActionResponseError(String response) {
                    if (asked != reloads)
                        return;
                    animationView.setVisibility(View.GONE);
                    isLoading = false;
                }
            });


    }


    /**
     * Expands each product into one clone per store whose isProdActive is true, copying that
     * store's getLogo(50) logo, names and id into the clone. For example, a product in three
     * stores of which two are active adds two rows, and a product with null stores or no active
     * store adds none.
     */
    private void parseProducts(List<Product> items) {

            for (Product item : items) {
                if (item.stores != null) {
                    for (Store store : item.stores) {
                        if (store.isProdActive()) {
                            Product newItem = (Product) item.clone();
                            newItem.logo_store = store.getLogo(50);
                            newItem.store_name = store.getStoreName();
                            newItem.store_short_name = store.getShortName();
                            newItem.id_store = store.id_store;
                            this.products.add(newItem);
                        }
                    }
                }
            }

    }
    
    private void updateFilterTitles() {
        lblFiltro.setText(TextUtils.concat(getOrderBadge(), getCategoriesBadge()));
    }

    /**
     * Returns an empty string when category is null. Otherwise it returns a space and a one-text
     * badge with the category name, and also starts loading the category SVG into imgCat.
     */
    private SpannableString getCategoriesBadge() {
        SpannableString text = new SpannableString("");
        if (category != null) {
            BadgeDrawable badge = new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_ONLY_ONE_TEXT)
                    .text1(category.getName()).badgeColor(getColor(R.color.colorPrimaryLight))

                    .build();
            text = new SpannableString(TextUtils.concat(text, " ", badge.toSpannable()));
            ImagesService imagesService = new ImagesService(getContext());
            imagesService.loadSvg(category.getImage(), imgCat);
        }
        return text;
    }

    public SpannableString getOrderBadge() {
        String[] sort_by = App.getAppContext().getResources().getStringArray(R.array.sort_by_array);
        BadgeDrawable badge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .text1(getString(R.string.sort_by)).text2(sort_by[getSortByValue()])
                .badgeColor(getColor(R.color.colorPrimaryDark))

                .build();
       return badge.toSpannable();
    }

    /**
     * Folds sortByValue onto a label index: 4 gives 2 and 5 gives 3, matching how orders 4 and 5
     * extend orders 2 and 3. Other values pass through, for example 1 gives 1.
     */
    private int getSortByValue() {


        if ( sortByValue == 4){
            return 2;
        }else if (sortByValue == 5){
            return 3;
        }else
            return sortByValue;

    }

    private int getColor (int resourceId){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(resourceId, getActivity().getTheme());
        } else {
            return getResources().getColor(resourceId) ;
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {

        Log.d(TAG, "onLocationChanged: Location actualizada..." + App.getApp().getLastLocation() + " -> " + newLocation +
                "");
        // Drops the loaded rows and requests again with the same filters from page 1, also while
        // a request for the old location is pending.
        products.clear();
        prodsAdapter.notifyDataSetChanged();
        // The page is reset and isLoading cleared so the pending request does not block
        // getProducts. reloads is incremented so that request's reply returns early and leaves the
        // spinner and flag to the new one.
        currentPage = 1;
        isLoading = false;
        reloads++;
        getProducts();
    }

}
