/*
 * Shows a product catalogue as pages in a ViewPager, with one tab per category returned by a
 * product-list request. The request carries the current search text, category ids, tag filter,
 * sort order and store id. Each response rebuilds ProductsPagerAdapter from that state and
 * re-marks the categories, brands and tags the user had selected, so selections survive reloads.
 * Sorting runs through SortByDialog callbacks, where an item choice is stored and only a positive
 * click commits it. Filtering runs through FilterDialog's activity result, which returns the three
 * lists and which kind changed. The cart badge follows a shop-cart listener held from onResume to
 * onPause, and the store-selection listener is held from onCreate to onDestroy.
 */
package io.cynodex.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderWizard;
import io.cynodex.app.activities.StoreDetailsActivity;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiNewStoresListener;
import io.cynodex.app.api.IApiOnSelectStoreListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IApiSearchListener;
import io.cynodex.app.api.IApiShopCartInfoListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.dialogs.FilterDialog;
import io.cynodex.app.dialogs.NoticeDialogListener;
import io.cynodex.app.dialogs.SortByDialog;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Brand;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.ShopCart;
import io.cynodex.app.models.Store;
import io.cynodex.app.models.TagProd;
import io.cynodex.app.ui.ProductsPagerAdapter;
import io.cynodex.app.ui.RVDialogCartsAdapter;
import io.cynodex.app.utils.CircleTransform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered for store, search, dialog and cart callbacks, but onNewNearStores, onNewSearch and
 * onDialogNegativeClick do nothing, and onClick extends CustomFragment's handler.
 */
public class ProductsPagerFragment extends CustomFragment
    implements IApiOnSelectStoreListener,
    IApiNewStoresListener,
    IApiSearchListener,
    NoticeDialogListener,
    IApiShopCartInfoListener{
    private static final String TAG = "prodsPFrag";
    /**
     * Request code passed to startActivityForResult in setFilter and checked in onActivityResult.
     */
    private static final int FILTER_RESULT = 1;

    private TabLayout tabLayout;
    private ViewPager pager;
    private ProductsPagerAdapter adapter;
    private TextView lblProductsNotFound;
    private TextView lblSearch;
    private CardView cvGoCheckout;
    private TextView txtBadgeCart;
    private CardView cvTagsSelecteds;
    private TextView txtTagsSelecteds;

    private BottomNavigationView toolbarBottom;
    private ApiGlobalInfo globalInfo;
    private ProdsService prods;
    private ShopCart cart;
    private CardView llTags;
    private View view;

    /**
     * Categories shown as tabs and handed to each new adapter; after clearCategories, or an empty
     * category selection, this refers to the very same list object as allCategories.
     */
    private List<Category> tabsCats = new ArrayList<>();
    /**
     * Ids of the selected categories, sent with every product request and used by parseCategories
     * to set the selected flags again.
     */
    private List<Integer> catsCriteria = new ArrayList<>();
    private List<Category> allCategories = new ArrayList<>();
    private List<Brand> allBrands = new ArrayList<>();
    private List<TagProd> allTags = new ArrayList<>();
    /**
     * Space-separated names of the selected tags shown in the tags badge, for example "A B " for
     * two tags named A and B.
     */
    private String tagsSelecteds = "";
    /**
     * Names of the selected brands; only the first one is used, as search text.
     */
    private List<String> brands = new ArrayList<>();
    /**
     * Ids of the selected tags; updateTagsSelected turns them into tagsCriteria.
     */
    private List<Integer> tags = new ArrayList<>();

    private int category;
    private int storeId = 0;
    /**
     * sortByValue is the committed index into orders, while newSortBy is the last choice reported
     * by the sort dialog and not yet confirmed.
     */
    private int sortByValue = 0;
    private int newSortBy = 0;
    /**
     * Indexes 2 and 3 are used when a store is selected, while 4 and 5 replace them in the general
     * listing (see onDialogPositiveClick).
     */
    private String[] orders = {
        "rate_sum desc",
        "prod_pop desc",
        "storePrices store_price asc",
        "storePrices store_price desc",
        "stores storePrices store_price asc",
        "stores storePrices store_price desc"
    };

    /**
     * Search text sent with the request; updateBrandsSelected also puts a brand name here.
     */
    private String criteria = "";
    /**
     * Either empty or a JSON object holding the selected tag ids, built in updateTagsSelected.
     */
    private String tagsCriteria = "";
    /**
     * Starts on index 0, "rate_sum desc", which matches sortByValue 0.
     */
    private String currentOrder = orders[0];
    private String urlLogo = "";
    private String titleStore = "";

    /**
     * Stores only the "index" key; onCreate reads "query", "category", "store_name" and "storeId"
     * instead, so those must come from another bundle.
     */
    public static ProductsPagerFragment newInstance(int page) {
        ProductsPagerFragment pagerFragment = new ProductsPagerFragment();
        Bundle args = new Bundle();
        args.putInt("index", page);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    /**
     * The singleton is fetched once; it supplies the cart and keeps the cart listener
     * registration.
     */
    public ProductsPagerFragment() {
        globalInfo = ApiGlobalInfo.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // Paired with removeNewStoreListener in onDestroy, so onSelectStore can fire for as long
        // as this instance lives.
        ApiGlobalInfo.getInstance().addNewStoreListener(this);

        prods = new ProdsService(getContext());

        cart = globalInfo.getShopCart();

        // Missing keys give an empty search, category 0 (no tab preselected) and storeId 0,
        // meaning the general listing rather than one store.
        if(getArguments() != null){
            criteria = getArguments().getString("query", "");
            category = getArguments().getInt("category", 0);
            titleStore =  getArguments().getString("store_name", "");
            storeId = getArguments().getInt("storeId", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept across onCreateView calls, so returning from the back stack
        // reuses it; setupView still runs each time and redoes listeners, the adapter and the
        // request.
        if(view == null){
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_products_pager, container, false);
        }

        setupView(view);

        return view;
    }

    /**
     * Binds the widgets, sets the cart badge, links tabs to the pager, configures the bottom menu,
     * fetches the store logo when a store is set, refreshes both badges and requests products.
     * onSelectStore calls it again on the cached view.
     */
    private void setupView(View view) {
        cvGoCheckout = view.findViewById(R.id.cvGoCheckout);
        txtBadgeCart = view.findViewById(R.id.txt_badge_cart);
        lblProductsNotFound = view.findViewById(R.id.lblProductsNotFound);
        llTags = view.findViewById(R.id.llTags);
        lblSearch = view.findViewById(R.id.lblSearch);
        cvTagsSelecteds = view.findViewById(R.id.cv_tags_selected);
        txtTagsSelecteds = view.findViewById(R.id.txt_tags_selecteds);
        ImageButton btnClose = view.findViewById(R.id.btnClose);
        ImageButton btnClearTags = view.findViewById(R.id.btn_clear_tags);
        toolbarBottom = view.findViewById(R.id.bottom_navigation);
        final Menu menu = toolbarBottom.getMenu();

        cvGoCheckout.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnClearTags.setOnClickListener(this);

        // The checkout card appears only when the cart has at least one item, and the count is
        // cast to int for display.
        if(cart != null && cart.items.size() > 0){
            cvGoCheckout.setVisibility(View.VISIBLE);
            txtBadgeCart.setText(String.valueOf((int) cart.itemsCount));
        }else{
            cvGoCheckout.setVisibility(View.GONE);
        }

        // Get the ViewPager
        pager = view.findViewById(R.id.pager);
        pager.setPageMargin(20);
        // Keeps two pages on each side of the current one alive, so nearby category pages are not
        // rebuilt on each swipe.
        pager.setOffscreenPageLimit(2);

        // Give the TabLayout the ViewPager
        tabLayout = view.findViewById(R.id.tabs);
        // Tab titles come from whatever adapter the pager holds, and getProducts installs a new
        // one on every response.
        tabLayout.setupWithViewPager(pager);

        setupToolbarBottom(toolbarBottom);

        // Only a selected store has a logo to fetch.
        if(storeId > 0) {
            getStoreLogo(menu);
        }

        updateSearchBadge();
        updateTagsSelectedBadge();
        getProducts();
    }

    private void setupToolbarBottom(BottomNavigationView view) {
        // A null tint list keeps each icon's own colours, so the round store logo bitmap is shown
        // as loaded.
        view.setItemIconTintList(null);

        // Store options only make sense inside a store, so the item is hidden for the general
        // listing and shown again once a store is selected.
        view.getMenu().findItem(R.id.action_store_options).setVisible(storeId > 0);

        // The clear item stays hidden until updateSelected applies a non-empty category selection.
        view.getMenu().findItem(R.id.action_clear).setVisible(false);

        view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.action_sort:
                        sortBy();
                        break;
                    case R.id.action_filter:
                        setFilter();
                        break;
                    case R.id.action_open_cart:
                        // Posts the same command with no payload as the cart card in the store
                        // options dialog.
                        App.getApp().postCommand(3005, null);
                        break;
                    case R.id.action_store_options:
                        storeOptions();
                        break;
                    case R.id.action_clear:
                        clearCategories();
                        break;
                }

                // Returning true lets the bottom bar mark the tapped item as selected.
                return true;
            }
        });
    }

    /**
     * Fetches the store's pictures, uses a throwaway Store only to derive the logo URL at size 50,
     * and saves that URL for the store options dialog. Glide then loads it as a 50×50 circular
     * bitmap and sets it as the store menu icon. On error nothing changes, so urlLogo keeps its
     * previous value.
     */
    private void getStoreLogo(final Menu menu) {
        StoresService storesService = new StoresService(getContext());
        final Store store = new Store();
        final MenuItem menuStore = menu.findItem(R.id.action_store_options);

        storesService.getPictures(storeId, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult response) {
                store.images = response.images;
                urlLogo = store.getLogo(50);

                Glide.with(App.getAppContext())
                        .load(urlLogo)
                        .asBitmap()
                        .transform(new CircleTransform(App.getAppContext()))
                        .into(new SimpleTarget<Bitmap>(50, 50) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                Drawable d = new BitmapDrawable(App.getAppContext().getResources(), resource);
                                menuStore.setIcon(d);
                            }
                        });
            }

            @Override
            public void onApiActionResponseError(String errMsg) {

            }
        });
    }

    private void getProducts() {
        // Every request sends the full current filter state, so each caller only updates fields
        // and then calls this.
        prods.list(criteria, catsCriteria, tagsCriteria, 1, 1, currentOrder, storeId, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult response) {
                Log.d(TAG, "onApiActionResponse: Productos llegados :"+response.categories);

                // The response can arrive after the fragment has left the screen, and then it is
                // dropped without touching views.
                if (isDetached() || !isVisible()) return;

                // With no product list the previous tabs and adapter stay on screen unchanged.
                if(response.products == null){
                    return;
                }

                // The parse methods fill the lists handed to FilterDialog, while tabsCats takes
                // the response list itself; both hold the same Category objects, so the selected
                // flags set here show in both.
                parseCategories(response.categories);
                parseBrands(response.brands);
                parseTags(response.tags);

                tabsCats = response.categories;
                Log.d(TAG, "cates Sort: "+tabsCats.toString());

                // A fresh adapter gets a snapshot of the current search, order, tag filter and
                // sort index, so every page matches the new query.
                adapter = new ProductsPagerAdapter(getChildFragmentManager(), tabsCats, storeId, titleStore, criteria, currentOrder, tagsCriteria, sortByValue);
                pager.setAdapter(adapter);

                if(tabsCats.size() == 0){
                    lblProductsNotFound.setVisibility(View.VISIBLE);
                }else{
                    lblProductsNotFound.setVisibility(View.GONE);
                }

                // A category from the arguments wins. With a store, no search and no tag filter,
                // the pager opens on page 1, and getCatIndex adds the same offset. For example,
                // storeId 5 with the wanted category at list index 2 opens page 3.
                if(category > 0) {
                    pager.setCurrentItem(getCatIndex(category));
                }else if(storeId > 0 && criteria.isEmpty() && tagsCriteria.isEmpty()){
                    pager.setCurrentItem(1);
                }

            }

            @Override
            public void onApiActionResponseError(String errMsg) {

            }
        });
    }

    /**
     * Replaces the list contents and marks each category whose id appears in catsCriteria; a
     * repeated id just sets the same flag twice.
     */
    private void parseCategories(List<Category> categories) {
        allCategories.clear();

        allCategories.addAll(categories);

        for (Integer cat : catsCriteria) {
            for (Category aCat : allCategories) {
                if(aCat.id_category == cat){
                    aCat.selected = true;
                }
            }
        }
    }

    /**
     * Wraps each returned name in a Brand and marks the ones whose name exactly equals a
     * previously selected brand.
     */
    private void parseBrands(List<String> brandsName) {
        allBrands.clear();
        for (String brand : brandsName) {
            Brand b = new Brand(brand);
            allBrands.add(b);
        }

        for (String brandSelect: brands) {
            for (Brand aBrand: allBrands){
                if(aBrand.brand.equals(brandSelect)){
                    aBrand.selected = true;
                }
            }
        }
    }

    /**
     * The parameter hides the tags field, so this.tags is the list of selected ids used for
     * marking.
     */
    private void parseTags(List<TagProd> tags) {
        allTags.clear();
        allTags.addAll(tags);

        for (Integer selected: this.tags) {
            for(TagProd tg: allTags){
                if (tg.id_tag == selected) {
                    tg.selected = true;
                }
            }
        }
    }

    /**
     * Builds a title-less dialog for the current store; every card closes it after its action.
     */
    private void storeOptions() {
        final Dialog dialog = new Dialog(this.getContext());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_store_options);

        final ImageView imgLogo = dialog.findViewById(R.id.img_logo_store);
        final TextView txtStoreName = dialog.findViewById(R.id.txt_store_name);
        final CardView cvStoreInformation = dialog.findViewById(R.id.cv_store_information);
        final CardView cvExploreCategories = dialog.findViewById(R.id.cv_explore_categories);
        final CardView cvBackProducts = dialog.findViewById(R.id.cv_back_products);
        final CardView cvGoCart = dialog.findViewById(R.id.cv_go_cart);

        ImagesService ims = new ImagesService(getContext());
        // urlLogo stays empty until the logo request in getStoreLogo has answered.
        ims.loadImage(urlLogo, imgLogo);
        txtStoreName.setText(titleStore);

        cvStoreInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), StoreDetailsActivity.class);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        cvExploreCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomFragment currentFrag = (CustomFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                CustomFragment fragment = CategoryFragment.newInstance();

                String title = getString(R.string.title_category_fragment);

                // Mandar el storeId a la categoria:
                Bundle bundle = new Bundle();
                bundle.putInt("storeId", storeId);
                fragment.setArguments(bundle);
                fragment.setTitle(title);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                dialog.dismiss();
            }
        });

        cvBackProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        cvGoCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getApp().postCommand(3005, null);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void updateSearchBadge() {
        // The search badge shows only when the text has at least one non-whitespace character; "
        // " hides it.
        if(criteria != null && TextUtils.getTrimmedLength(criteria) != 0){
            BadgeDrawable badge = new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                    .text1(getString(R.string.search))
                    .text2(criteria)
                    .badgeColor(getContext().getResources().getColor(R.color.ggOrange))
                    .build();

            lblSearch.setText(badge.toSpannable());
            llTags.setVisibility(View.VISIBLE);
        }else{
            llTags.setVisibility(View.GONE);
        }
    }

    /**
     * Restores all categories as tabs and clears the category selection without a new request,
     * rebuilding the adapter from the data already held.
     */
    private void clearCategories(){
        tabsCats = allCategories;
        catsCriteria.clear();
        for (Category category : allCategories)
            category.selected = false;

        adapter = new ProductsPagerAdapter(getChildFragmentManager(), tabsCats, storeId, titleStore, criteria, currentOrder, tagsCriteria, sortByValue);
        pager.setAdapter(adapter);
        if(storeId > 0 && criteria.isEmpty() && tagsCriteria.isEmpty()){
            pager.setCurrentItem(1);
        }
        toolbarBottom.getMenu().findItem(R.id.action_clear).setVisible(false);
    }

    /**
     * Public entry for a new search text; the badge is updated at once, without waiting for the
     * response.
     */
    public void updateSearch(String search){
        Log.d(TAG, "updateSearch: Actualizando busqueda: " + search);
        criteria = search;
        getProducts();
        updateSearchBadge();
    }

    /**
     * Sends the three lists to FilterDialog as Serializable extras, and the edited lists come back
     * through onActivityResult with FILTER_RESULT.
     */
    private void setFilter() {
        Intent intent = new Intent(getContext(), FilterDialog.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("brands", (Serializable) allBrands);
        bundle.putSerializable("categories", (Serializable) allCategories);
        bundle.putSerializable("tags", (Serializable) allTags);

        intent.putExtras(bundle);

        startActivityForResult(intent, FILTER_RESULT);
    }

    /**
     * The dialog opens with the committed sort index preselected and reports back through
     * onDialogItemSelected and onDialogPositiveClick.
     */
    private void sortBy() {
        SortByDialog sortByFragment = new SortByDialog();

        sortByFragment.setListener(this);

        Bundle args = new Bundle();
        args.putInt("defaultItem", sortByValue);
        sortByFragment.setArguments(args);

        sortByFragment.show(getFragmentManager(), "SortByDlg");
    }

    @Override
    public void onDialogPositiveClick(DialogInterface dialog) {
        Log.d(TAG, "Positive item selected: ");

        // Confirming the index already in use sends no new request.
        if(sortByValue == newSortBy){
            // No si no cambian nada en el filtro
            return;
        }

        // Without a store, price sorts 2 and 3 switch to indexes 4 and 5. For example, storeId 0
        // with choice 3 gives sortByValue 5, "stores storePrices store_price desc", while storeId
        // 7 with choice 3 keeps index 3.
        if(newSortBy == 2 && storeId == 0){
            // Si y no hay tienda seleccionada no filtrar sobre la tienda.
            sortByValue = 4;
        }else if(newSortBy  == 3 && storeId == 0){
            sortByValue = 5;
        }else{
            sortByValue = newSortBy;
        }

        currentOrder = orders[sortByValue];
        getProducts();
    }

    /**
     * Only records the choice; nothing is applied until the positive click.
     */
    @Override
    public void onDialogItemSelected(DialogInterface dialog, int which, Object orderSelected) {
        Log.d(TAG, "Seleccionaron: "+which);
        newSortBy = which;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result for the filter request is handled. The three lists are replaced by
        // those returned, and "searchIn" names which selection to apply. A missing value returns
        // after the lists are replaced, with no reload.
        if (resultCode == Activity.RESULT_OK && requestCode == FILTER_RESULT) {
            Bundle extras = intent.getExtras();

            allBrands = (List<Brand>) extras.getSerializable("brands");
            allCategories = (List<Category>) extras.getSerializable("categories");
            allTags = (List<TagProd>) extras.getSerializable("tags");
            String updateFilter = extras.getString("searchIn");

            if(updateFilter == null) return;

            switch (updateFilter){
                case "cats":
                    updateSelected();
                    break;
                case "tags":
                    updateTagsSelected();
                    break;
                case "brands":
                    updateBrandsSelected();
                    break;

            }
        }
    }

    /**
     * Rebuilds the tabs from the selected categories with no new request and shows the clear item.
     * With none selected it hides the item again, falls back to all categories and then jumps to
     * the first tab.
     */
    private void updateSelected() {
        tabsCats.clear();
        catsCriteria.clear();

        for (Category category : allCategories) {
            if(category.selected){
                catsCriteria.add(category.id_category);
                tabsCats.add(category);
            }

        }

        toolbarBottom.getMenu().findItem(R.id.action_clear).setVisible(true);

        if(tabsCats.size() < 1){
            toolbarBottom.getMenu().findItem(R.id.action_clear).setVisible(false);
            tabsCats = allCategories;
        }

        adapter = new ProductsPagerAdapter(getChildFragmentManager(),
            tabsCats,
            storeId,
            titleStore,
            criteria,
            currentOrder,
            tagsCriteria,
            sortByValue);

        pager.setAdapter(adapter);

        if(tabsCats.size() > 0){
            onSelectCategory(tabsCats.get(0));
        }
    }

    /**
     * Any brand selection replaces the current search text. Only the first selected brand is
     * searched, so selected brands A and B give criteria "A". With none selected the search is
     * cleared, then the list reloads.
     */
    private void updateBrandsSelected() {
        criteria = "";
        brands.clear();

        for (Brand brand: allBrands) {
            if(brand.selected){
                brands.add(brand.brand);
            }
        }

        if (brands.size() > 0) {
            criteria = brands.get(0);
        }

        getProducts();
        updateSearchBadge();
    }

    /**
     * Rebuilds the tag filter from the selected flags and also drops the category selection.
     * Selected ids [4, 9] give tagsCriteria {"id_tag": [4, 9]} through List.toString. With none
     * selected the filter is empty and the badge hides.
     */
    private void updateTagsSelected() {
        tagsCriteria = "";
        catsCriteria.clear();
        tags.clear();
        tagsSelecteds = "";

        for(TagProd tagProd: allTags){
            if(tagProd.selected){
                tags.add(tagProd.id_tag);
                tagsSelecteds += tagProd.tag_name + " ";
            }
        }

        if (tags.size() > 0) {
            tagsCriteria = "{\"id_tag\": " + tags + "}";
        }

        updateTagsSelectedBadge();
        getProducts();
    }

    /**
     * Clears the flags only, so callers must follow with updateTagsSelected to apply the change.
     */
    private void resetAllTags() {
        for (TagProd tag: allTags){
            tag.selected = false;
        }
    }

    /**
     * Same rule as the search badge: shown only when the tag names have a non-whitespace
     * character.
     */
    private void updateTagsSelectedBadge() {
        if(tagsSelecteds != null && TextUtils.getTrimmedLength(tagsSelecteds) != 0){
            BadgeDrawable badge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .text1(getString(R.string.tags))
                .text2(tagsSelecteds)
                .badgeColor(getContext().getResources().getColor(R.color.colorAccentLight))
                .build();

            txtTagsSelecteds.setText(badge.toSpannable());
            cvTagsSelecteds.setVisibility(View.VISIBLE);
        }else{
            cvTagsSelecteds.setVisibility(View.GONE);
        }

    }

    /**
     * A cart for exactly one store skips the dialog: that store cart is set globally and the order
     * wizard opens. Otherwise, including zero store carts, the dialog lists every store cart.
     */
    private void setupDialogGoCheckout() {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_go_checkout);

        final RecyclerView rvDialogCarts = dialog.findViewById(R.id.rv_dialog_carts);
        rvDialogCarts.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDialogCarts.setHasFixedSize(true);
        RVDialogCartsAdapter rvDialogCartsAdapter = new RVDialogCartsAdapter(getContext());
        rvDialogCarts.setAdapter(rvDialogCartsAdapter);

        if(cart.storesCarts.size() == 1){
            globalInfo.setStoreShopCart(cart.storesCarts.get(0));
            placeOrder();
        }else{
            rvDialogCartsAdapter.setItems(cart.storesCarts);
            rvDialogCartsAdapter.notifyDataSetChanged();

            dialog.show();
        }
    }

    /**
     * Starts the wizard through the context rather than the fragment, so no result comes back
     * here.
     */
    private void placeOrder() {
        Intent intent = new Intent(getContext(), OrderWizard.class);
        getContext().startActivity(intent);
    }

    /**
     * Ignores ids that are not among the current tabs (index -1).
     */
    private void onSelectCategory(Category category) {
        int pos = getCatIndex(category.id_category);

        if(pos >= 0 ){
            pager.setCurrentItem(pos);
        }
    }

    /**
     * Linear search by id over the current tabs, returning the pager position or -1 when the id is
     * absent.
     */
    private int getCatIndex(int catId) {
        for (int i = 0; i < tabsCats.size(); i++) {
            if(tabsCats.get(i).id_category == catId){
                // Con tienda seleccionada y sin búsqueda ni tags, RECENTS desplaza los tabs una posición
                return storeId > 0 && criteria.isEmpty() && tagsCriteria.isEmpty() ? i + 1 : i;
            }
        }
        return -1;
    }

    /**
     * Runs the base handler first, then handles the checkout card, closing the search badge and
     * clearing tags.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.cvGoCheckout:
                setupDialogGoCheckout();
                break;
            case R.id.btnClose:
                // Clears the search and reloads with the other filters still applied.
                criteria = "";
                updateSearchBadge();
                getProducts();
                break;
            case R.id.btn_clear_tags:
                resetAllTags();
                updateTagsSelected();
                break;

        }
    }

    @Override
    public void onShopCartUpdated(ShopCart newShopCart) {
        Log.d(TAG, "onShopCartUpdated");
        cart = newShopCart;
        if(cart != null && cart.items.size() > 0){
            cvGoCheckout.setVisibility(View.VISIBLE);
            txtBadgeCart.setText(String.valueOf((int) cart.itemsCount));
        }else{
            cvGoCheckout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with addShopCartChangeListener in onResume, so cart updates arrive only while the
        // fragment is resumed.
        globalInfo.removeShopCartChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ....");

        ApiGlobalInfo.getInstance().removeNewStoreListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        globalInfo.addShopCartChangeListener(this);
        cart = globalInfo.getShopCart();

        // The view checks cover resumes before setupView has bound these widgets; the cart is
        // fetched again because updates are not heard while paused.
        if(cart != null && cart.items.size() > 0 && cvGoCheckout != null && txtBadgeCart != null){
            cvGoCheckout.setVisibility(View.VISIBLE);
            txtBadgeCart.setText(String.valueOf((int) cart.itemsCount));
        }else if(cvGoCheckout != null){
            cvGoCheckout.setVisibility(View.GONE);
        }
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
    public void onSelectStore() {
        Log.d(TAG, "onSelectBranch...");

        // Si seleecionaron una tienda cargar sus productos.
        storeId = App.getStoreId();
        titleStore = App.getAppStoreName();

        setupView(view);
    }

    @Override
    public void onNewNearStores(List<Store> stores) {
    }

    @Override
    public void onNewSearch(String search) {
    }

    @Override
    public void onDialogNegativeClick(DialogInterface dialog) {
        // No action on requested in Negative answer.
    }

}
