/*
 * Shows one store's cart items at checkout as simple rows with name, store price, quantity and
 * size. setItems copies the cart's items into the adapter's own list, keeps the context and
 * notifies the view. Rows read that context for colours and plurals, so setItems has to run before
 * any row is bound.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.models.ShopCartItem;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class RVCheckoutItemsAdapter extends RecyclerView.Adapter<RVCheckoutItemsAdapter.ViewHolder> {

    private String TAG = "RVCartItems";
    /**
     * Starts empty, so nothing is bound, and context is not needed, until setItems adds items.
     */
    List<ShopCartItem> items = new ArrayList<>();
    StoreCart storeCart;
    Context context;

    public RVCheckoutItemsAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkout_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder" + items.get(position));
        holder.setData(holder, items.get(position), position);
    }

    public void setItems(StoreCart storeCart, Context context) {
        Log.i(TAG, "data" + storeCart);
        this.storeCart = storeCart;
        // Appends to the existing list rather than replacing it, so calling setItems twice with
        // the same cart lists each item twice.
        items.addAll(storeCart.items);
        this.context = context;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        RelativeLayout rlProduct;
        TextView txtName;
        TextView txtTotal;
        TextView txtQuantity;
        TextView txtPrice;

        public void setData(ViewHolder holder, ShopCartItem item, int position) {
            Log.d(TAG, "setData: position: " + position);
            // Rows at even positions (0, 2, 4) get the light blue background; odd rows are not
            // recoloured here.
            if (position % 2 == 0) {
                holder.rlProduct.setBackgroundColor(context.getResources().getColor(R.color.colorBlueLight));
            }
            holder.txtName.setText(item.product.getProdName());
            holder.txtTotal.setText(YamFormatUtils.getMoney(item.getStorePrice()));

            holder.txtQuantity.setVisibility(View.VISIBLE);
            // Quantity is cast to int both to choose the plural form and as the shown number, so
            // 2.0 picks the form for 2.
            holder.txtQuantity.setText(
                    String.format(context.getResources().getQuantityString(R.plurals.num_items, (int) item.quantity, (int) item.quantity)));
            // The view named txtPrice shows the product's size text, not a price.
            holder.txtPrice.setText(item.product.getSize());
        }

        public ViewHolder(View itemView) {
            super(itemView);

            cv = itemView.findViewById(R.id.card_view);
            rlProduct = itemView.findViewById(R.id.rl_product);
            txtName = itemView.findViewById(R.id.txtName);
            txtTotal = itemView.findViewById(R.id.txtTotal);
            txtQuantity = itemView.findViewById(R.id.txtQuantity);
            txtPrice = itemView.findViewById(R.id.txtPrice);
        }
    }
}
