/*
 * Lists store subtypes as cards with an image, a display name and a store count, and posts a
 * filter command when one is tapped. The adapter owns its list, which setItems replaces without
 * notifying. On bind the holder receives its Subtype and an image load starts. setData then looks
 * for a string resource named after the subtype's value, falls back to its real name, and shows a
 * pluralised count only when that count is above zero.
 */
package io.cynodex.app.ui;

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
import io.cynodex.app.models.Subtype;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RVTypesStoresAdapter extends RecyclerView.Adapter<RVTypesStoresAdapter.ViewHolder> {

    private String TAG = "TypesStores";
    private final List<Subtype> items;
    private Context mContext;


    public RVTypesStoresAdapter(Context context) {
        this.mContext = context;
        this.items = new ArrayList<>();
        Log.i(TAG, "constructor");
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cv;
        public final TextView lblTypeStore;
        public final TextView lblQtyStores;
        public Subtype mItem;
        private ImageView imgSubtype;

        /**
         * When no R.string field has the value's name, subtypeToId returns 0 and getString(0)
         * throws. The catch then shows getRealName instead.
         */
        public void setData() {
            try {
                lblTypeStore.setText(mContext.getString(subtypeToId(mItem)));
            } catch (Exception e) {
                lblTypeStore.setText(mItem.getRealName());
            }
            // A count of zero or below hides the label rather than showing a quantity.
            if (mItem.count > 0) {
                // getQuantityString chooses the plural form from count and formats count into it;
                // String.format only receives the finished text.
                lblQtyStores.setText(String.format(mContext.getResources().getQuantityString(R.plurals.num_restaurants, mItem.count,mItem.count)));
                lblQtyStores.setVisibility(View.VISIBLE);
            } else {
                lblQtyStores.setVisibility(View.GONE);
            }
        }

        public ViewHolder(View itemView) {
            super(itemView);
            Log.i(TAG, "ViewHolder");
            cv = itemView.findViewById(R.id.card_view);
            lblTypeStore = itemView.findViewById(R.id.lblTypeStore);
            lblQtyStores = itemView.findViewById(R.id.lblQtyStores);
            imgSubtype = itemView.findViewById(R.id.imgSubtype);
            cv.setOnClickListener(this);
        }

        //TODO: Utilizar interface para gestionar evento (MVC) :)
        //TODO: Modificar a tag para que se pueda cotejar en la busqueda o listado segun la criteria seleccionada.

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("subtypeCriteria", mItem.value);
            bundle.putIntegerArrayList("storesId",mItem.storesId);
            // Together with subtypeCriteria, this flag sets the bundle apart from the tagCriteria
            // bundle that tag taps post under the same command 3002.
            bundle.putBoolean("isSubtypes",true);
            App.getApp().postCommand(3002,bundle);
        }

        /**
         * Reads the generated R.string class by reflection, so the value must match a resource
         * name exactly. Any failure, including a null value, is logged and yields 0.
         */
        private int subtypeToId(Subtype item) {
            String dynamicId = item.value;
            try {
                Field idField = R.string.class.getField(dynamicId);
                return idField.getInt(null);
            } catch (Exception e) {
                Log.i(TAG, "Exception: " + e);
                return 0;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_store, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Log.i(TAG, "onBindViewHolder");
        viewHolder.mItem = items.get(i);
        // A new ImagesService is created on every bind, and the image load starts before setData
        // fills in the text.
        ImagesService imagesService = new ImagesService(mContext);
        imagesService.loadImage(viewHolder.mItem.getImageSubkind(),viewHolder.imgSubtype);
        viewHolder.setData();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the given subtypes into the owned list; the caller has to notify the adapter
     * afterwards.
     */
    public void setItems(List<Subtype> types) {
        items.clear();
        items.addAll(types);
    }
}
