/*
 * Shows category cards, each with a name and an SVG image, from a list the adapter owns. The list
 * is replaced through setItems. A tap on a card posts command 3001 to App with the card's category
 * id.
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
import io.cynodex.app.models.Category;

import java.util.ArrayList;
import java.util.List;

public class RVPopularCategoryAdapter extends RecyclerView.Adapter<RVPopularCategoryAdapter.ViewHolder> {
    /**
     * Owned by the adapter: setItems copies into it, so later changes to the caller's list do not
     * show here.
     */
    private final List<Category> mValues = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_popular_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem must be set before setData, because setData and onClick both read it.
        holder.mItem = mValues.get(position);
        holder.setData();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * This replaces the contents but does not notify RecyclerView, so the caller has to notify
     * before the new items are drawn.
     */
    public void setItems(List<Category> list) {
        mValues.clear();
        mValues.addAll(list);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;
        public final TextView mTitle;
        public Category mItem;
        private ImageView img;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.lblTitle);
            img = view.findViewById(R.id.imgCategory);
            mView.setOnClickListener(this);
        }

        public void setData() {
            // A new ImagesService is made on each bind, using the context of the item view.
            ImagesService imagesService = new ImagesService(itemView.getContext());
            mTitle.setText(mItem.getName());
            imagesService.loadSvg(mItem.getImage(), img);
        }


        @Override
        public void onClick(View v) {
            Bundle extras = new Bundle();
            // The id comes from mItem, which is the category last bound to this holder.
            extras.putInt("category", mItem.id_category);
            App.getApp().postCommand(3001, extras);
        }
    }
}
