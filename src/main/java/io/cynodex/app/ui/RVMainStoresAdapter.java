/*
 * Builds the store cards of a store list and turns a tap into an app-wide command that opens that
 * store. setItems copies stores into the adapter's own list. setData resets and then fills each
 * recycled card with the name, closed badge, free-delivery, kind and subkind labels, and the
 * background and marker images. The holder's click posts the store id and name through App, and
 * the isMain flag chosen at construction decides whether the hosting activity closes after a tap.
 */
package io.cynodex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * RVMainStoresAdapter is an adapter to be used with a RecyclerView to display stores.
 */
public class RVMainStoresAdapter extends RecyclerView.Adapter<RVMainStoresAdapter.ViewHolder> {
    private Context context;
    /**
     * Owned by the adapter; setItems clears and refills it, so the caller's list is never shared.
     */
    private List<Store> items = new ArrayList<>();
    private String TAG = "RVStoreItems";
    /**
     * When false, a tap also finishes the host, which requires the constructor's context to be an
     * Activity.
     */
    private boolean isMain = false;

    public RVMainStoresAdapter(Context mContext, boolean main) {
        context = mContext;
        isMain = main;
    }

    public void setItems(List<Store> itemsList) {
        items.clear();
        // Copies the given stores; no change notification is sent here.
        items.addAll(itemsList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_store_main, parent, false);
        Log.d(TAG, "onCreateViewHolder: Creando view holder");
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Store aStore = items.get(position);
        setData(holder, aStore);
    }

    private void setData(ViewHolder holder, Store aStore) {
        // A recycled row may still show another store's labels; they start hidden, as laid out.
        holder.imgClosed.setVisibility(View.GONE);
        holder.lblFreeDelivery.setVisibility(View.GONE);
        holder.lblKind.setVisibility(View.GONE);
        holder.lblSubkind.setVisibility(View.GONE);
        holder.lblStoreName.setText(aStore.getStoreName());
        if(!aStore.isOpen()) {
            holder.imgClosed.setVisibility(View.VISIBLE);
        }
        // Free delivery is shown only for a store that delivers by itself at a cost below 1.0,
        // e.g. cost 0.5 with no external delivery shows it, while a cost of 1.0 or any external
        // delivery hides it.
        if(aStore.hasDelivery() && aStore.getDeliveryCost() < 1.0 && !aStore.hasExtDelivery()) {
            holder.lblFreeDelivery.setVisibility(View.VISIBLE);
        }
        if(aStore.kind != null && !aStore.kind.isEmpty()){
            // The first letter is upper-cased and underscores become spaces, so "pet_food" is
            // shown as "Pet food"; the empty check above keeps substring(0,1) from failing.
            String kindS = aStore.kind.substring(0,1).toUpperCase() + aStore.kind.substring(1);
            holder.lblKind.setText(kindS.replace("_", " "));
            holder.lblKind.setVisibility(View.VISIBLE);
        }
        // The subkind is shown only beside a non-empty kind and only when it differs, so kind
        // "food" with subkind "food" shows a single label.
        if(aStore.subkind != null && !aStore.subkind.isEmpty() && aStore.kind != null && !aStore.kind.isEmpty() && !aStore.subkind.equals(aStore.kind)){
            String subKindS = aStore.subkind.substring(0,1).toUpperCase() + aStore.subkind.substring(1);
            holder.lblSubkind.setText(subKindS.replace("_", " "));
            holder.lblSubkind.setVisibility(View.VISIBLE);
        }
        String imagePath = aStore.getBackground(0);
        // A new image service is made per bind and loads both the background and the marker image.
        ImagesService imgSrv = new ImagesService(context);
        imgSrv.loadImage(imagePath, holder.imgStore);
        imgSrv.loadImage(aStore.getMarker(), holder.imgStoreMarker);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView cv;
        private final TextView lblStoreName;
        private final ImageView imgStore;
        private final ImageView imgStoreMarker;
        private final ImageView imgClosed;
        private final TextView lblFreeDelivery;
        private final TextView lblKind;
        private final TextView lblSubkind;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view_main_store);
            lblStoreName = cv.findViewById(R.id.lblStoreName);
            imgStore = cv.findViewById(R.id.imgStore);
            imgStoreMarker = cv.findViewById(R.id.imgStoreMarker);
            imgClosed = cv.findViewById(R.id.img_closed);
            lblFreeDelivery = cv.findViewById(R.id.lbl_free_delivery);
            lblKind = cv.findViewById(R.id.lbl_kind);
            lblSubkind = cv.findViewById(R.id.lbl_subkind);
            Log.d(TAG, "ViewHolder: Asignando click listenewr");
            cv.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null store at that position ends the click without posting any command.
            Store aStore = items.get(getAdapterPosition());
            if(aStore == null)
                return;
            Bundle bnd = new Bundle();
            bnd.putInt("storeId", aStore.id_store);
            bnd.putString("store_name", aStore.getStoreName());
            // command code that opens the selected store
            App.getApp().postCommand(3004, bnd);
            // On the main screen the host stays open; elsewhere the context is cast to Activity
            // and closed after the command has been posted.
            if(!isMain)
                ((Activity) context).finish();
        }
    }
}
