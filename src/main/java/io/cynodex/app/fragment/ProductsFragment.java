package io.cynodex.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.CatsService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.custom.EndlessRecyclerOnScrollListener;
import io.cynodex.app.dialogs.FilterDialog;
import io.cynodex.app.dialogs.NoticeDialogListener;
import io.cynodex.app.dialogs.SortByDialog;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Brand;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.Product;
import io.cynodex.app.models.Store;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.ui.RVProdsAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento secundario encargado de mostrar los productos del app
 */
public class ProductsFragment extends CustomFragment implements NoticeDialogListener, ILocationListener {

   /**
    * Request code that matches the FilterDialog result in onActivityResult.
    */
   private static final int FILTER_RESULT = 1;
   //Criterios de ordenamiento
   private String[] orders =
           new String[]{"rate_sum desc",
                   "prod_pop desc",
                   "storePrices store_price asc",
                   "storePrices store_price desc",
                   "stores storePrices store_price asc",
                   "stores storePrices store_price desc",
           };
   private ContentLoadingProgressBar pbLoading;
   private TextView lblFiltro;
   private TextView lblSearch;
   private ImageButton btnClose;
   private TextView lblProductsNotFound;
   private Location oldLocation;
   private int sortByValue = 0;
   private List<Product> products = new ArrayList<>();
   //Lista de tiendas cercanas
   private List<Store> nearStores = ApiGlobalInfo.getInstance().getActualNearStores();
   //Llamadas a internet
   private ProdsService prods;
   //Adaptador del list
   private RVProdsAdapter prodsAdapter = null;
   private RecyclerView recList = null;
   //Numero de página.
   private int currentPage = 1;
   /**
    * Field initializers run in declaration order, so orders and sortByValue must stay declared
    * above this line.
    */
   private String currentOrder = orders[sortByValue];
   private String TAG = "ProdsFrag";
   private int newSortBy = 0;
   private List<Integer> storesId = new ArrayList<>();
   private String criteria = "";
   private int catCriteria = 0;
   private int storeId = 0;
   private List<String> brands = new ArrayList<>();
   private List<Integer> catsCriteria = new ArrayList<>();
   private List<Category> allCategories = new ArrayList<>();
   private List<Brand> allBrands = new ArrayList<>();
   private ApiGlobalInfo globals = ApiGlobalInfo.getInstance();

   @SuppressWarnings("UnusedParameters")
   public static ProductsFragment newInstance(String param) {
      return new ProductsFragment();
   }

   /**
    * Recibe el criterio de búsqueda en los argumentos.
    *
    * @param savedInstanceState Saved instance state
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      prods = new ProdsService(getContext());
      if (getArguments() != null) {
         //Estableceer el criterio de busqueda coon valor anterior o cadena vacia
         criteria = getArguments().getString("query", "");
         // Bundle returns null when the key is absent, which replaces the empty default list.
         storesId = getArguments().getIntegerArrayList("storesId");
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
      // Location updates are received from attach until the first pause. This listener is added
      // only here.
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
      // With no container nothing is inflated, and setupView does not run.
      if (container == null) {
         return null;
      }
      Log.d(TAG, "onCreateView: SavedInstance :" + savedInstanceState);
      final View view = inflater.inflate(R.layout.fragment_products, container, false);
      setupView(view);
      return view;
   }

   /**
    * Configura los componentes del Fragment
    *
    * @param view vista
    */
   @SuppressWarnings("CheckResult")
   private void setupView(View view) {
      setupToolbar(view);
      recList = view.findViewById(R.id.cardList);
      recList.setHasFixedSize(true);
      pbLoading = view.findViewById(R.id.pbLoading);
      recList.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
         @Override
         public void onLoadMore(int page) {
            // The scroll listener supplies the page number. Results are appended to products
            // rather than replacing them.
            currentPage = page;
            getProducts();
         }
      });
      //Filtros seleccionados
      lblFiltro = view.findViewById(R.id.lblFiltro);
      //Productos no encontrados
      lblProductsNotFound = view.findViewById(R.id.lblProductsNotFound);
      lblProductsNotFound.setVisibility(View.GONE);
      lblSearch = view.findViewById(R.id.lblSearch);
      btnClose = view.findViewById(R.id.btnClose);
      btnClose.setOnClickListener(this);
      LinearLayoutManager llm = new LinearLayoutManager(getActivity());
      llm.setOrientation(LinearLayoutManager.VERTICAL);
      recList.setLayoutManager(llm);
      updateSearchBadge();
      // The fetch is asynchronous, so its callback finds prodsAdapter already set a few lines
      // below.
      checkProducts();
      //Configurar el adaptador de productos...
      prodsAdapter = new RVProdsAdapter(products, getContext());
      recList.setAdapter(prodsAdapter);
   }

   /**
    * Obtener nuevos productos desde el API
    */
   private void checkProducts() {
      Log.d(TAG, "checkProducts: Actualizando productos...");
      new CatsService(getContext());
      // A free-text search ignores the category and store arguments.
      if (!criteria.isEmpty()) {
         getProducts();
         return;
      }
      // The category argument joins catsCriteria on the first call only; later calls keep the
      // filter dialog's choice.
      if (getArguments() != null) {
         if (catCriteria == 0) {
            catCriteria = getArguments().getInt("category", 0);
            if (catCriteria > 0) {
               //Adicionar la categoría...
               catsCriteria.add(catCriteria);
            }
         }
         //Param for select all prods from selected store
         storeId = getArguments().getInt("storeId", 0);
         Log.i(TAG, "storeId : " + storeId);
         Log.i(TAG, "idCat : " + catsCriteria);
      }
      getProducts();
   }

   /**
    * Parsear productos y añadirlos a la lista de productos
    *
    * @param prods lista de productos
    */
   private void parseProducts(List<Product> prods) {
      // A product listed in stores becomes one row per active store. With 3 stores of which 2 are
      // active, 2 cloned rows are added. Otherwise the first storePrices entry supplies the store.
      // A product with neither, or with an empty storePrices list, is dropped.
      for (Product prod : prods) {
         //Si hay tiendas...
         if (prod.stores != null) {
            for (Store store : prod.stores) {
               if (store.isProdActive()) {
                  Product p = (Product) prod.clone();
                  p.logo_store = store.getLogo(50);
                  p.store_name = store.getStoreName();
                  p.store_short_name = store.getShortName();
                  p.id_store = store.id_store;
                  products.add(p);
               }
            }
         } else if (prod.storePrices != null && !prod.storePrices.isEmpty()) {
            prod.id_store = prod.storePrices.get(0).id_store;
            products.add(prod);
         }
      }
   }

   /**
    * Obtener productos desde el API
    */
   private void getProducts() {
      pbLoading.setVisibility(View.VISIBLE);
      Log.d(TAG, "Buscando prodcutos: ");
      // Pages hold 12 products. Callers that start a new query reset currentPage to 1 and clear
      // products first.
      prods.listMultipleStores(criteria, catsCriteria, brands, 12, currentPage, currentOrder, storesId, new IApiResponseListener() {
         @Override
         public void onApiActionResponse(ApiResult result) {
            Log.d(TAG, "onApiActionResponse: Productos llegados : " + (result.products == null ? 0 : result.products.size()));
            // A response for a hidden or detached fragment is dropped before any view is touched.
            if ((isDetached()) || (!isVisible())) return;
            if (result.products == null) return;
            parseProducts(result.products);
            // The category and brand lists are replaced on every page, and the selection is
            // re-marked from catsCriteria and brands.
            parseCategories(result.categories);
            parseBrands(result.brands);
            prodsAdapter.notifyDataSetChanged();
            updateFilterTitles();
            pbLoading.setVisibility(View.GONE);
            if (products.size() == 0) {
               // Mostrar el de no productos encontrados
               lblProductsNotFound.setVisibility(View.VISIBLE);
            } else {
               // Esconder el de no productos encontrados
               lblProductsNotFound.setVisibility(View.GONE);
            }
         }

         @Override
         public void onApiActionResponseError(String message) {
            pbLoading.setVisibility(View.GONE);
         }
      });
   }

   /**
    * Actualizar los títulos/badges del filtro
    */
   private void updateFilterTitles() {
      // Badges read sort order first, then categories, then brands.
      lblFiltro.setText(TextUtils.concat(getOrderBadge(), getCategoriesBadge(), getBrandsBadge()));
   }

   /**
    * Obtener la badge(cadena) con las categorías seleccionadas
    *
    * @return cadena stule con categorías
    */
   private SpannableString getCategoriesBadge() {
      SpannableString categories = new SpannableString("");
      // Each selected category adds a space and a badge. With none selected this returns an empty
      // string.
      for (Category category : allCategories) {
         if (category.selected) {
            BadgeDrawable badge =
                    new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_ONLY_ONE_TEXT)
                            .text1(category.getName())
                            .badgeColor(getColor(R.color.ggOrange))
                            .build();
            categories = new SpannableString(TextUtils.concat(categories, " ", badge.toSpannable()));
         }
      }
      return categories;
   }

   /**
    * Obtener brands badge
    */
   private SpannableString getBrandsBadge() {
      SpannableString brandStr = new SpannableString("");
      for (Brand brand : allBrands) {
         if (brand.selected) {
            BadgeDrawable badge =
                    new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_ONLY_ONE_TEXT)
                            .text1(brand.brand)
                            .badgeColor(getColor(R.color.ggAzul))
                            .build();
            brandStr = new SpannableString(TextUtils.concat(brandStr, " ", badge.toSpannable()));
         }
      }
      return brandStr;
   }

   /**
    * Badge de Ordenar Por
    *
    * @return cadena con Ordenar Por
    */
   public SpannableString getOrderBadge() {
      // Names the applied order; its indexes 4 and 5 (prices in every store) use the labels of 2 and 3.
      CharSequence[] items = App.getAppContext().getResources().getStringArray(R.array.sort_by_array);
      //noinspection ConstantConditions
      BadgeDrawable badge =
              new BadgeDrawable.Builder()
                      .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                      .text1(getString(R.string.sort_by))
                      .text2(items[sortByValue > 3 ? sortByValue - 2 : sortByValue].toString())
                      .badgeColor(getColor(R.color.ggGreen))
                      .build();
      return badge.toSpannable();
   }

   private int getColor(int id) {
      // The theme-aware overload exists from API 23. Older releases use the single-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return getResources().getColor(id, this.getActivity().getTheme());
      } else {
         return getResources().getColor(id);
      }
   }

   /**
    * Parsear brands
    */
   private void parseBrands(List<String> brandsName) {
      allBrands.clear();
      for (String brand : brandsName) {
         allBrands.add(new Brand(brand));
      }
      //Comprobar brands seleccionados...
      for (String sBrand : this.brands) {
         for (Brand brand : allBrands) {
            if (brand.brand.equals(sBrand)) {
               brand.selected = true;
            }
         }
      }
   }

   /**
    * Parsear categorías seleccionadas
    */
   private void parseCategories(List<Category> categories) {
      allCategories.clear();
      allCategories.addAll(categories);
      //Comprobar categorías seleccionados...
      for (Integer idCategory : catsCriteria) {
         for (Category category : allCategories) {
            if (category.id_category == idCategory) {
               category.selected = true;
            }
         }
      }
   }

   private void setupToolbar(View view) {
      setTouchNClick(view.findViewById(R.id.btnFilter));
      setTouchNClick(view.findViewById(R.id.btnSortBy));
   }

   @Override
   public void onClick(View view) {
      super.onClick(view);
      switch (view.getId()) {
         case R.id.btnSortBy:
            sortBy();
            break;
         case R.id.btnFilter:
            setFilter();
            break;
         case R.id.btnClose:
            // Clears the search and reloads from page 1 with the category and store arguments.
            criteria = "";
            currentPage = 1;
            products.clear();
            updateSearchBadge();
            checkProducts();
            break;
         default:
            break;
      }
   }

   @SuppressWarnings("ConstantConditions")
   private void updateSearchBadge() {
      // Whitespace-only text counts as no search. INVISIBLE keeps the layout space reserved.
      if ((criteria == null) || (TextUtils.getTrimmedLength(criteria) == 0)) {
         lblSearch.setVisibility(View.INVISIBLE);
         btnClose.setVisibility(View.INVISIBLE);
         return;
      }
      BadgeDrawable badge =
              new BadgeDrawable.Builder()
                      .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                      .text1(getString(R.string.search))
                      .text2(criteria)
                      .badgeColor(getColor(R.color.ggOrange))
                      .build();
      lblSearch.setText(badge.toSpannable());
      lblSearch.setVisibility(View.VISIBLE);
      btnClose.setVisibility(View.VISIBLE);
   }

   /**
    * Mostrar el menú con el filtro
    */
   private void setFilter() {
      Intent intent = new Intent(getContext(), FilterDialog.class);
      Bundle args = new Bundle();
      args.putSerializable("brands", (Serializable) allBrands);
      args.putSerializable("categories", (Serializable) allCategories);
      intent.putExtras(args);
      startActivityForResult(intent, FILTER_RESULT);
   }

   /**
    * Establecer el orden de los productos buscados
    */
   private void sortBy() {
      SortByDialog dialog = new SortByDialog();
      dialog.setListener(this);
      Bundle arguments = new Bundle();
      // The dialog preselects the order index currently in use.
      arguments.putInt("defaultItem", sortByValue);
      dialog.setArguments(arguments);
      dialog.show(getFragmentManager(), "SortByDlg");
   }

   @Override
   public void onDialogPositiveClick(DialogInterface dialog) {
      // User touched the dialog's positive button
      Log.d(TAG, "Positive item selected: ");
      //Productos a filtrar...
      if (sortByValue == newSortBy) {
         //No cambiar nada...
         return;
      }
      // With no single store selected, price choices 2 and 3 become the cross-store sorts. For
      // example, choice 3 with storeId 0 uses orders[5], "stores storePrices store_price desc".
      if ((newSortBy == 2) && (storeId == 0)) {
         //Ordenar por precios en todas las tiendas en caso de estar en todas las tiendas...
         sortByValue = 4;
      } else if ((newSortBy == 3) && (storeId == 0)) {
         // Ordenar por precios mayor a menor en todas las tiendas...
         sortByValue = 5;
      } else {
         sortByValue = newSortBy;
      }
      currentOrder = orders[sortByValue];
      //Vaciar productos - Recargar productos
      products.clear();
      currentPage = 1;
      getProducts();
   }

   @Override
   public void onDialogNegativeClick(DialogInterface dialog) {
      // User touched the dialog's negative button
   }

   @Override
   public void onDialogItemSelected(DialogInterface dialog, int which, Object extra) {
      Log.d(TAG, "Seleccionaro: " + which);
      // Only records the choice. It takes effect in onDialogPositiveClick.
      newSortBy = which;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The dialog returns the full brand and category lists with their selected flags. These
      // replace the local lists before the selections are rebuilt.
      if ((requestCode == FILTER_RESULT) && (Activity.RESULT_OK == resultCode)) {
         //Actualizar categorías y brands
         Bundle bundle = data.getExtras();
         //noinspection unchecked
         allBrands = (List<Brand>) bundle.getSerializable("brands");
         //noinspection unchecked
         allCategories = (List<Category>) bundle.getSerializable("categories");
         updateSelected();
         //Reiniciar dataSource
         products.clear();
         currentPage = 1;
         getProducts();
      }
   }

   /**
    * Rebuilds brand names and category ids from the selected flags. catsCriteria is the category
    * list sent with each product request.
    */
   private void updateSelected() {
      brands.clear();
      for (Brand brand : allBrands) {
         if (brand.selected) {
            brands.add(brand.brand);
         }
      }
      catsCriteria.clear();

      for (Category cat : allCategories) {
         if (cat.selected) {
            catsCriteria.add(cat.id_category);
         }
      }
   }

   /**
    * Actualizar la búsqueda
    *
    * @param query criterio de búsqueda
    */
   public void updateSearch(String query) {
      Log.d(TAG, "updateSearch: Actualizando busqueda: " + query);
      // The page and list are reset before the new query starts, and the badge is refreshed after.
      criteria = query;
      currentPage = 1;
      this.products.clear();
      checkProducts();
      updateSearchBadge();
   }

   @Override
   public void onLocationChanged(Location location) {
      Log.d(TAG, "onLocationChanged: Location actualizada..." + App.getApp().getLastLocation() + " -> " + location);
      //Actualizar los productos con la nueva localizacion
      currentPage = 1;
      this.products.clear();
      checkProducts();
      //Actualizar las tiendas cercanas
      nearStores = ApiGlobalInfo.getInstance().getActualNearStores();
   }

}
