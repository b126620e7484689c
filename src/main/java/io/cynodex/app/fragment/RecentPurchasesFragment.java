/*
 * Lists the products the current user bought recently in a vertical RecyclerView, optionally
 * scoped to the store id passed in the arguments. Loading takes two ProdsService requests.
 * recentlyPurchased returns purchased products whose ids are collected, and listForRecentPurchases
 * then fetches those products, which parseProducts filters before display. A spinner shows only
 * during the second request, and a not-found label shows when either step returns nothing.
 */
package io.cynodex.app.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Product;
import io.cynodex.app.models.User;
import io.cynodex.app.ui.RVProdsAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecentPurchasesFragment extends CustomFragment {

    private RVProdsAdapter prodsAdapter;
    private RecyclerView rvProds;
    private ProgressBar animationView;
    private TextView lblProductsNotFound;
    /**
     * Stays 0 when there are no arguments or no "storeId" key; passed unchanged to both requests.
     */
    private int storeId = 0;

    private ProdsService prods;

    public static RecentPurchasesFragment newInstance() {
        return new RecentPurchasesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists so setupView can start loading right away.
        prods = new ProdsService(getContext());

        if (getArguments() != null) {
            storeId = getArguments().getInt("storeId", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container, no view is built and no request is started.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_recent_purchases, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        rvProds = view.findViewById(R.id.rv_prods);
        rvProds.setHasFixedSize(true);

        animationView = view.findViewById(R.id.animation_loading);
        animationView.setVisibility(View.GONE);

        lblProductsNotFound = view.findViewById(R.id.lblProductsNotFound);
        lblProductsNotFound.setVisibility(View.GONE);

        // Set layout manager to define how items are displayed
        LinearLayoutManager llmProds = new LinearLayoutManager(getActivity());
        llmProds.setOrientation(LinearLayoutManager.VERTICAL);
        rvProds.setLayoutManager(llmProds);

        // Loading starts once per view creation.
        getRecentPurchases();
    }

    private void getRecentPurchases() {
        User userInfo = ApiService.getInstance().getUserInfo();
        prods.recentlyPurchased(userInfo.id, storeId, 10, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // A null or empty purchase list shows the label and skips the second request.
                if (result.products == null || result.products.size() < 1) {
                    lblProductsNotFound.setVisibility(View.VISIBLE);
                    return;
                }
                // Ids keep the order the server returned; three purchases give three ids, and 3 is
                // passed as the count below.
                List<Integer> prodIds = new ArrayList<>();
                for (Product p : result.products) {
                    prodIds.add(p.id_product);
                }
                getProducts(prodIds);
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    private void getProducts(List<Integer> prodIds) {
        animationView.setVisibility(View.VISIBLE);

        prods.listForRecentPurchases(prodIds, prodIds.size(), storeId, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // Results that arrive after the fragment is detached or hidden are dropped,
                // leaving the spinner as it was.
                if (isDetached() || !isVisible()) {
                    return;
                }

                animationView.setVisibility(View.GONE);
                if (result.products == null) {
                    lblProductsNotFound.setVisibility(View.VISIBLE);
                    return;
                }

                parseProducts(result.products);

                // The label follows the size of the returned list before parseProducts filters it.
                if(result.products.size() == 0){
                    lblProductsNotFound.setVisibility(View.VISIBLE);
                }else{
                    lblProductsNotFound.setVisibility(View.GONE);
                }
            }

            @Override
            public void onApiActionResponseError(String error) {
                animationView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Keeps only products that have store prices and stamps each with the store of its first price
     * entry.
     */
    private void parseProducts(List<Product> prods) {
        // For example, a product whose storePrices list holds entries for store 4 then store 7
        // gets id_store 4, while one with a null or empty list is dropped.
        List<Product> prodAux = new ArrayList<>();
        for (Product product : prods) {
            if (product.storePrices != null && !product.storePrices.isEmpty()) {
                product.id_store = product.storePrices.get(0).id_store;
                prodAux.add(product);
            }
        }
        // Each call builds a new adapter and replaces any earlier one.
        prodsAdapter = new RVProdsAdapter(prodAux, getContext());
        rvProds.setAdapter(prodsAdapter);
    }
}
