/*
 * Shows the user's orders as two swipeable pages: active orders as large cards and history as mini
 * cards. Each page is a vertical RecyclerView whose RVOrdersAdapter is given that page's
 * empty-list label.
 */
package io.cynodex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.ui.RVOrdersAdapter;

public class MyOrdersFragment extends CustomFragment {

    public static MyOrdersFragment newInstance() {
        return new MyOrdersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_orders, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        ViewPager viewPager = view.findViewById(R.id.pager);
        // setPageMargin takes pixels, so the gap between pages is 10 px on every screen density.
        viewPager.setPageMargin(10);
        viewPager.setAdapter(new PageAdapter());
    }


    private class PageAdapter extends PagerAdapter {
        private static final String TAG = "paMyOrders";
        /**
         * The titles are resolved when the adapter is built in onCreateView, while the fragment is
         * attached; their count of two also sets the page count.
         */
        private String titles[] = {getString(R.string.active_orders), getString(R.string.history)};

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mainView = null;

            // Position 0 builds the active list and position 1 the history; the layout is inflated
            // without a parent, added to the container, and returned as the page key that
            // isViewFromObject compares.
            switch (position) {
                case 0:
                    mainView = inflater.inflate(R.layout.view_my_orders, null);
                    setupRecycler(mainView, RVOrdersAdapter.LARGE_CARD);
                    break;
                case 1:
                    mainView = inflater.inflate(R.layout.view_order_history, null);
                    setupRecycler(mainView, RVOrdersAdapter.MINI_CARD);
                    break;
            }

            container.addView(mainView);
            return mainView;
        }

        private void setupRecycler(View mainView, int mode) {
            RecyclerView rvOrders = mainView.findViewById(R.id.cardList);
            rvOrders.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            rvOrders.setLayoutManager(llm);
            // The adapter gets the page's list_empty label along with the card mode.
            RVOrdersAdapter adapter = new RVOrdersAdapter(getContext(), mode, (TextView) mainView.findViewById(R.id.list_empty));
            rvOrders.setAdapter(adapter);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
