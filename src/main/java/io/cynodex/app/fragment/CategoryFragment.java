/*
 * Shows a vertical list of categories, either for one store (storeId from the "storeId" argument
 * or from App.getStoreId) or for every near store when storeId is 0. onCreateView shows categories
 * already held by the fragment; when there are none it starts getCategories, which builds the
 * store id list and hands it to getCatsListJSON. The CatsService callback keeps the result and, if
 * the fragment is on screen, sets a new adapter on the list. The fragment registers with
 * ApiGlobalInfo in onCreate and unregisters in onDestroy, so onSelectStore can refetch for the
 * newly chosen store.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.CatsService;
import io.cynodex.app.api.IApiOnSelectStoreListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Category;
import io.cynodex.app.models.Store;
import io.cynodex.app.ui.RVCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends CustomFragment implements IApiOnSelectStoreListener{

    private static final String TAG = "frgCats";
    private Context context;
    /**
     * Replaced by the response list on each successful fetch, so it may become null if the
     * response carries none.
     */
    private List<Category> categories = new ArrayList<>();
    private RVCategoryAdapter adapter;
    /**
     * Read once when the fragment is constructed; getCategories iterates this reference and does
     * not read ApiGlobalInfo again.
     */
    private List<Store> nearStores = ApiGlobalInfo.getInstance().getActualNearStores();
    private RecyclerView recyclerView;
    /**
     * 0 selects the near-stores mode in getCategories; any other value fetches that single store
     * only.
     */
    private int storeId = 0;
    /**
     * Scratch list of ids sent to CatsService, cleared and refilled on each fetch.
     */
    private List<Integer> storesId = new ArrayList<>();


    public CategoryFragment() {
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        ApiGlobalInfo.getInstance().addNewStoreListener(this);

        // Without arguments storeId stays 0, so the near stores are used.
        if (getArguments() != null) {
            storeId = getArguments().getInt("storeId", 0);
            Log.i(TAG, "storeId: " + storeId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent to attach to, no view is built and nothing is fetched.
        if (container == null) {
            return null;
        }

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        // Kept so the asynchronous callback can build its adapter with the same context.
        context = view.getContext();

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);


        // A failed or empty earlier fetch leaves this check false, so each new view retries the
        // request.
        if (categories != null && categories.size()>=1) {

            adapter = new RVCategoryAdapter(context, storeId, categories);
            recyclerView.setAdapter(adapter);
        } else {
            getCategories();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApiGlobalInfo.getInstance().removeNewStoreListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Rebuilds storesId from the current store, or the near stores, on every call.
     */
    private void getCategories() {

        storesId.clear();
        if (storeId == 0) {
            Log.d(TAG, "getCategories: Obteniendo categorias cercanas ....");
            for (Store store : nearStores) {
                storesId.add(store.id_store);
            }

            getCatsListJSON(storesId);

        } else {
            Log.d(TAG, "getCategories: Obteniendo categorias de tienda....");
            storesId.add(storeId);
            getCatsListJSON(storesId);
        }

    }

    private void getCatsListJSON(List<Integer> storesId) {


        CatsService catsService = new CatsService(getContext());

        // The callback may run after onCreateView, which is why recyclerView and context are
        // fields.
        catsService.getByStore(storesId, 0,new IApiResponseListener() {

            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.d(TAG, "onApiActionResponse: Cateogrias: " + result.categories);

                categories  = result.categories;

                // A response arriving after the fragment left the screen is only kept; the next
                // onCreateView shows it.
                if (isDetached() || !isVisible()) return;


                adapter = new RVCategoryAdapter(context, storeId, categories);
                recyclerView.setAdapter(adapter);


            }

            @Override
            public void onApiActionResponseError(String error) {


                Toast.makeText(App.getAppContext(), "Error: " + error, Toast.LENGTH_SHORT).show();

            }
        });

    }

    private void getAllCategories(List<Category> cats) {

        for (Category cat : cats) {
            if (!cat.getName().equals("ALL") && !cat.getName().equals("TODOS")) {
                categories.add(cat);

                getAllCategories(cat.childs);

            }

        }


        adapter = new RVCategoryAdapter(context, storeId, categories);
        recyclerView.setAdapter(adapter);

    }

    private void getChildsAll(List<Category> cats) {

        for (Category cat : cats) {
            if (cat.getName().equals("ALL") || cat.getName().equals("TODOS")) {
                categories.addAll(cat.childs);
                break;
            }

        }


        adapter = new RVCategoryAdapter(context, storeId, categories);
        recyclerView.setAdapter(adapter);

    }


    @Override
    public void onDetach() {
        super.onDetach();

    }


    @Override
    public void onSelectStore() {
        Log.d(TAG, "onSelectStore");
        storesId.clear();
        storeId = App.getStoreId();

        getCategories();
    }
}
