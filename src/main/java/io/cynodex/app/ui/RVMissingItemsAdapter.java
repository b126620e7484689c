/*
 * Lists an order's missing items with the store's suggested replacement and lets the user accept
 * the suggestion or drop the item. The fragment supplies the list through setItems or empties it
 * with clearItems, and each bind fills the name, quantity and suggested product. The two buttons
 * of a row call OrdersService. Every successful call tells the owning OrderTimelineFragment
 * through onMissingItemChange and shows a toast, while a failure only shows the returned message
 * and leaves the list as it was.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.fragment.OrderTimelineFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.OrderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RVMissingItemsAdapter is an adapter to handle the display of missing items in an order for the OrderTimelineFragment.
 * It also handles the click listeners on those items.
 *
 */
public class RVMissingItemsAdapter extends RecyclerView.Adapter<RVMissingItemsAdapter.ViewHolder> {
    private static final String TAG = "TimelineAdapter";
    /**
     * Starts empty so the fragment can show the list before any data arrives.
     */
    private List<OrderItem> missingItems = new ArrayList<>();
    private Context context;
    private OrderTimelineFragment orderTimelineFragment;

    public RVMissingItemsAdapter(Context context, OrderTimelineFragment timelineFragment) {
        this.context = context;
        this.orderTimelineFragment = timelineFragment;
    }

    public void clearItems(){
        // Clears the list in place; after setItems this is the caller's own list, so the caller's
        // copy is emptied too.
        missingItems.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<OrderItem> missingItems) {
        // Keeps the caller's list by reference and redraws all rows.
        this.missingItems = missingItems;
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_missing_item, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem = missingItems.get(position);
        holder.txtItemName.setText(holder.mItem.product.getProdName());
        // The quantity is put into the qty_item format string using the device locale.
        holder.txtItemQty.setText(String.format(Locale.getDefault(),
                context.getString(R.string.qty_item), holder.mItem.quantity));
        // The suggestion line reads from suggestedItem, so every bound item needs one.
        holder.txtSuggestionItem.setText(holder.mItem.suggestedItem.getProdName());
    }


    @Override
    public int getItemCount() {
        return missingItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OrderItem mItem;
        private TextView txtItemName;
        private TextView txtSuggestionItem;
        private TextView txtItemQty;

        public ViewHolder(View view, int viewType) {
            super(view);
            txtItemName = view.findViewById(R.id.txt_item_name);
            txtSuggestionItem = view.findViewById(R.id.txt_suggestion_item);
            txtItemQty = view.findViewById(R.id.txt_item_qty);
            Button btnAcceptMissingItem = view.findViewById(R.id.btn_accept_missing);
            Button btnRemoveItem = view.findViewById(R.id.btn_remove_item);
            // Both buttons share this holder's onClick, which tells them apart by view id.
            btnAcceptMissingItem.setOnClickListener(this);
            btnRemoveItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if( id == R.id.btn_accept_missing){
                // The current adapter position picks the item at click time, not the one held from
                // binding.
                acceptMissingItem(missingItems.get(getAdapterPosition()));
            } else if (id == R.id.btn_remove_item){
                removeMissing(missingItems.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Accept a suggestion by the store for a missing item
     * @param item The item that was suggested
     */
    private void acceptMissingItem(OrderItem item) {
        OrdersService ordersService = new OrdersService(context);
        // The accept call sends the item id together with its replacement suggestion.
        ordersService.acceptMissing(item.id_item, item.replaceSuggestion,
                new IApiResponseListener() {
                    @Override
                    public void onApiActionResponse(ApiResult apiResult) {
                        // The fragment is told first so it can react to the change, and only then
                        // is the user shown the toast.
                        orderTimelineFragment.onMissingItemChange();
                        Toast.makeText(context, context.getString(R.string.item_accepted),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onApiActionResponseError(String errorMessage) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Remove a missing item from the order
     * @param item The item to be removed from the order
     */
    private void removeMissing(OrderItem item) {
        OrdersService ordersService = new OrdersService(context);
        // Removal needs both the order id and the item id.
        ordersService.removeMissing(item.id_order, item.id_item, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult apiResult) {
                orderTimelineFragment.onMissingItemChange();
                Toast.makeText(context, context.getString(R.string.item_removed),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiActionResponseError(String errorMessage) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
