/*
 * Shows popular stores as cards, each with a short name and a marker image, from a list the
 * adapter owns. The list is replaced through setItems. A tap on a card posts command 3004 to App
 * with the store's id and full name.
 */
package io.cynodex.app.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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

public class RVPopularStoresAdapter extends RecyclerView.Adapter<RVPopularStoresAdapter.ViewHolder> {
    /**
     * setItems fills this by copying, so the adapter does not share the caller's list.
     */
    private final List<Store> storesPop = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_popular_store, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem has to be set before setData, which reads it to fill the card.
        holder.mItem = storesPop.get(position);
        holder.setData();
    }

    @Override
    public int getItemCount() {
        return storesPop.size();
    }

    /**
     * This replaces the contents without notifying RecyclerView, so the caller must notify before
     * the change is drawn.
     */
    public void setItems(List<Store> list) {
        storesPop.clear();
        storesPop.addAll(list);
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;
        public final TextView mShortName;
        public Store mItem;
        private ImageView img;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mShortName = view.findViewById(R.id.lblShortName);
            img = view.findViewById(R.id.imgStoreMarker);
            mView.setOnClickListener(this);
        }

        public void setData() {
            ImagesService imagesService = new ImagesService(itemView.getContext());
            mShortName.setText(mItem.getShortName());
            // The image is the store's marker, loaded through a new ImagesService made on this
            // bind.
            imagesService.loadImage(mItem.getMarker(), img);
        }



        @Override
        public void onClick(View v) {
            // The store is looked up at click time from the current position; a null entry makes
            // the tap do nothing.
            Store store2Call= storesPop.get(getAdapterPosition());
            if (store2Call==null) return;
            Bundle params=new Bundle();
            params.putInt("storeId",store2Call.id_store);
            // The full store name is sent alongside the id, while the card itself shows the short
            // name.
            params.putString("store_name",store2Call.getStoreName());
            App.getApp().postCommand(3004,params);
        }
    }
}
