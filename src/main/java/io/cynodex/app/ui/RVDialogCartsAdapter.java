/*
 * Shows one card per store cart in the store-picker dialog and, when a card is tapped, hands that
 * cart to the order flow. setItems supplies the list, and onBindViewHolder fills each card with
 * the store name, item count and round logo. The ViewHolder's click handler stores the chosen cart
 * in the ApiGlobalInfo singleton and then launches the OrderWizard activity. The context given to
 * the constructor is shared by the image loader and by the activity launch.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.activities.OrderWizard;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.StoreCart;

import java.util.ArrayList;
import java.util.List;

/**
 * RVDialogCartsAdapter is the adapter for the RecyclerView used in the dialog to select which store you want to place your
 * order with.
 *
 */
public class RVDialogCartsAdapter extends RecyclerView.Adapter<RVDialogCartsAdapter.ViewHolder> {
    private static final String TAG = "RVDlgStores";
    private ImagesService images;
    /**
     * Starts empty, so getItemCount returns 0 before any setItems call.
     */
    private List<StoreCart> storeCarts = new ArrayList<>();
    private Context mContext;

    public RVDialogCartsAdapter(Context ctx) {
        mContext = ctx;
        // One image service is built per adapter and reused for every bound row.
        images = new ImagesService(mContext);
    }

    /**
     * Sets the items for this RV
     * @param items The StoreCarts objects in the shopping cart
     */
    public void setItems(List<StoreCart> items) {
        Log.i(TAG, "setItems: " + items);
        // The caller's list is kept by reference and no change notification is sent here, so a
        // late call or later edits to that list appear only after the RecyclerView is told to
        // refresh.
        storeCarts = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_dialog_store, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: " + position);
        StoreCart cart = storeCarts.get(position);
        setData(holder, cart);
    }


    private void setData(ViewHolder holder, StoreCart cart) {
        Log.i(TAG, "setData: " + cart);
        holder.txtStoreName.setText(cart.store.getStoreName());
        // The badge shows the cart's item count as plain digits, e.g. 3 becomes "3".
        holder.txtBadgeCartStore.setText(String.valueOf(cart.itemsCount));
        images.loadImageCircle(cart.store.getLogo(50), holder.imgLogoStore);
    }

    @Override
    public int getItemCount() {
        return storeCarts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView cvCart;
        ImageView imgLogoStore;
        TextView txtStoreName;
        TextView txtBadgeCartStore;

        public ViewHolder(View itemView) {
            super(itemView);
            cvCart = itemView.findViewById(R.id.cv_cart);
            imgLogoStore = itemView.findViewById(R.id.img_logo_store);
            txtStoreName = itemView.findViewById(R.id.txt_store_name);
            txtBadgeCartStore = itemView.findViewById(R.id.txt_badge_cart_store);
            cvCart.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row's current adapter position picks the cart at click time, so the click
            // follows the item even after the list has moved.
            StoreCart slctCart = storeCarts.get(getAdapterPosition());
            int id = view.getId();
            if(id == R.id.cv_cart){
                Log.i(TAG, "Entra a place order" + slctCart);
                // The cart goes into shared global state before the activity starts; the intent
                // carries no extras, so this singleton is the only hand-off shown here.
                ApiGlobalInfo.getInstance().setStoreShopCart(slctCart);
                placeOrder();
            }
        }

        private void placeOrder(){
            Intent orderWizardIntent = new Intent(mContext, OrderWizard.class);
            mContext.startActivity(orderWizardIntent);
        }
    }
}
