/*
 * Lists categories as cards, each with a name and an SVG image, and nests a second instance of
 * this adapter inside each card to show that category's children in an expandable area. Binding
 * fills the child adapter and shows an expand button only when children exist. Tapping the button
 * toggles the area and switches its label between the expand and collapse texts with the child
 * count. Tapping elsewhere on the card posts a command carrying the category id, choosing the
 * store or the global command by whether storeId is positive.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

public class RVCategoryAdapter extends RecyclerView.Adapter<RVCategoryAdapter.ViewHolder> {

    private List<Category> categories = new ArrayList<>();
    private Context mContext;
    /**
     * 0 means the list is not tied to a store. onClick checks storeId > 0 to choose between the
     * store and the global command.
     */
    private int storeId = 0;
    private ImagesService images;
    private static final String TAG = "CatAdapter";

    /**
     * The given list is used as is, not copied. Child adapters receive a fresh empty list that
     * setItems later refills in place.
     */
    public RVCategoryAdapter(Context context, int storeId, List<Category> items) {
        super();

        mContext = context;
        this.storeId = storeId;
        categories = items;

        images = new ImagesService(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_category_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.category = categories.get(position);
        holder.mTitle.setText(holder.category.getName());

        images.loadSvg(holder.category.getImage(), holder.img);

        // The expand button is shown only for categories with at least one child, and its label
        // carries the child count. A recycled row starts collapsed and without the button, so the
        // children it held before can't be shown.
        holder.btnExpandCat.setVisibility(View.GONE);
        holder.expandableLayout.collapse();
        if (holder.category.childs != null) {
            if (holder.category.childs.size() > 0) {
                setItems(holder);
                holder.btnExpandCat.setText(String.format(Locale.getDefault(), mContext.getString(R.string.expand_cat), holder.category.childs.size()));
                holder.btnExpandCat.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Refills the holder's child adapter in place from the bound category's children and tells it
     * to redraw. onBindViewHolder calls it only when childs is non-null and non-empty.
     */
    public void setItems(ViewHolder holder) {
        holder.adapter.categories.clear();
        holder.adapter.categories.addAll(holder.category.childs);
        holder.adapter.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Category category;
        private final View mView;
        private final TextView mTitle;
        private ImageView img;
        private Button btnExpandCat;
        private ExpandableLayout expandableLayout;
        private RecyclerView recyclerViewChilds;
        private RVCategoryAdapter adapter;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTitle = itemView.findViewById(R.id.lblTitle);
            img = itemView.findViewById(R.id.imgCategory);

            btnExpandCat = itemView.findViewById(R.id.btn_expand_Cat);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            recyclerViewChilds = itemView.findViewById(R.id.listChilds);
            recyclerViewChilds.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            recyclerViewChilds.setHasFixedSize(true);
            recyclerViewChilds.setNestedScrollingEnabled(false);
            // Each holder gets its own child adapter with the same storeId, so tapping a child
            // card posts the same kind of command as tapping its parent.
            adapter = new RVCategoryAdapter(mContext, storeId, new ArrayList<Category>());
            recyclerViewChilds.setAdapter(adapter);
            // event
            mView.setOnClickListener(this);
            btnExpandCat.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The label is chosen from the state before toggling: an expanded area is about to
            // collapse, so it gets the expand text. For example, with 3 children, collapsing shows
            // expand_cat formatted with 3.
            if (view.getId() == R.id.btn_expand_Cat) {

                if (expandableLayout.isExpanded()) {
                    btnExpandCat.setText(String.format(Locale.getDefault(), mContext.getString(R.string.expand_cat), category.childs.size()));
                } else {
                    btnExpandCat.setText(String.format(Locale.getDefault(), mContext.getString(R.string.collapse_cat), category.childs.size()));
                }
                expandableLayout.toggle();
            } else {
                // Trigger interface
                Bundle bundle = new Bundle();
                bundle.putInt("category", this.category.id_category);
                // store_name is added only in the store app, and only alongside storeId.
                if (storeId > 0) {
                    bundle.putInt("storeId", storeId);
                    if (App.isStoreApp()) {bundle.putString("store_name", App.getAppStoreName());}
                    // store category command
                    App.getApp().postCommand(3004, bundle);
                } else {
                    // global category command
                    App.getApp().postCommand(3001, bundle);
                }
            }
        }
    }
}
