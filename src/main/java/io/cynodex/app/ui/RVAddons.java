/*
 * Lists add-ons in a RecyclerView with a different card per add-on kind. getItemViewType returns
 * each Addon's own view type, onCreateViewHolder inflates the matching layout and getVHFromType
 * wraps it in the matching holder class, then onBindViewHolder hands the Addon to that holder. The
 * adapter passes itself to every holder as its change listener and forwards each onChange to the
 * listener set through setOnChangeListener.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.cynodex.app.R;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.Addon;

import java.util.List;

public class RVAddons extends RecyclerView.Adapter<VHAddonBase> implements IOnChangeListener {
    private String TAG = "RVAddons";
    List<Addon> items;
    Context context;

    public RVAddons(List<Addon> items, Context context) {
        this.items = items;
        this.context = context;
    }
/**
 * Outer listener; while it is null, changes reported by holders are dropped.
 */
IOnChangeListener listener;
    public void setOnChangeListener(IOnChangeListener listener){
        this.listener = listener;
    }


    @Override
    public int getItemViewType(int position) {
        return items.get(position).getTypeView();
    }

    @Override
    public VHAddonBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // The normal card is the layout used when the view type matches none of the cases.
        int idResource = R.layout.card_normal_addon;

        switch (viewType) {
            case Addon.VIEW_NORMAL_ADDON:
                idResource = R.layout.card_normal_addon;
                break;
            case Addon.VIEW_OPTIONS_ADDON:
                idResource = R.layout.card_options_addon;
                break;
            case Addon.VIEW_VALUE_ADDON:
                idResource = R.layout.card_value_addon;
                break;

        }
        View view = LayoutInflater.from(parent.getContext()).
                inflate(idResource, parent, false);

        return getVHFromType(viewType,view);

    }

    /**
     * The cases must match those in onCreateViewHolder, so that each holder class gets the layout
     * it expects.
     */
    private VHAddonBase getVHFromType(int viewType,View view) {
        VHAddonBase holder = null;
        switch (viewType) {
            case Addon.VIEW_NORMAL_ADDON:
                holder = new VHNormalAddon(view,this);
                break;
            case Addon.VIEW_OPTIONS_ADDON:
                holder = new VHOptionsAddon(view, this );
                break;
            case Addon.VIEW_VALUE_ADDON:

                holder = new VHValueAddon(view,this);
                break;

        }
        return holder;
    }


    @Override
    public void onBindViewHolder(VHAddonBase holder, int position) {
        Addon card = items.get(position);
        holder.setData(card);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onChange(Object data) {
        if(listener!=null){
            listener.onChange(data);
        }
    }


}
