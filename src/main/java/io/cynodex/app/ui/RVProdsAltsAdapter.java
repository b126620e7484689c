/*
 * Shows alternative products in a horizontal-style card list that reuses the popular-store card
 * layout, with each card showing a product's name and image. A tap fetches the full product from
 * ProdsService for this adapter's store. The result is passed to
 * ProductActivity.onTapAlternativeProd after the store id is set on it.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.cynodex.app.R;
import io.cynodex.app.activities.ProductActivity;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Product;

import java.util.List;

public class RVProdsAltsAdapter extends RecyclerView.Adapter<RVProdsAltsAdapter.ViewHolder> {

    private final Context mContext;

    /**
     * This is the caller's list itself, not a copy, so the adapter shows whatever that list holds
     * when RecyclerView asks for it.
     */
    private final List<Product> alternatives;
    /**
     * Sent with every info request and written onto each fetched product, because the alternatives
     * are all treated as coming from this one store.
     */
    private final int idStore;


    /**
     * Constructor
     *
     * @param context Contexto de la aplicacion
     * @param alts    Arreglo de productos que son los alternativos encontradors
     * @param idStore Id de la tienda de los productos
     */
    public RVProdsAltsAdapter(Context context, List<Product> alts, int idStore) {
        mContext = context;
        alternatives = alts;
        this.idStore = idStore;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Crea una vista.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_popular_store, parent, false);
        // The store card layout is reused, so the product name goes in lblShortName and the
        // product image in imgStoreMarker.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // reemplaza el contenido del view con aquel elemento
        holder.mItem = alternatives.get(position);
        // mItem is set before setData because both setData and onClick read the bound product.
        holder.setData();
    }

    @Override
    public int getItemCount() {
        return alternatives.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;
        public final TextView mShortName;
        public Product mItem;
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
            mShortName.setText(mItem.getProdName());

            // The image URL here comes from getImage without a store id, unlike the main product
            // list.
            imagesService.loadImage(mItem.getImage(), img, 100);

        }


        @Override
        public void onClick(View v) {
            // Pedimos la info
            Product productAlt = alternatives.get(getAdapterPosition());
            // A null entry makes the tap do nothing, and no request is sent.
            if (productAlt == null) return;

            ProdsService ps = new ProdsService(mContext);
            // The card's product holds only enough data to list it; the full product is requested
            // by its id and this adapter's store.
            ps.info(productAlt.id_product, idStore, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {
                    // The product from the response gets idStore set on it before it is passed on,
                    // and mContext must be the ProductActivity for that call to succeed.
                    Product product = result.product;
                    // seteamos el id del store
                    product.id_store = idStore;
                    ((ProductActivity) mContext).onTapAlternativeProd(product);
                }

                // A failed request is dropped here, so a tap whose request fails leaves the screen
                // unchanged.
                @Override
                public void onApiActionResponseError(String err) {

                }
            });

        }
    }
}
