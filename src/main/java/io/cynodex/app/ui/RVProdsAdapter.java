/*
 * Shows product cards with name, price, size, an optional promo price, a store logo or the store
 * name as text, and a list of flags. setData decides what each card shows from the Product. A tap
 * on the logo or name area replaces the main content frame with a products pager for that
 * product's store. A tap on the card opens ProductActivity with the product, using a shared-image
 * transition on Lollipop and later.
 */
package io.cynodex.app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.activities.ProductActivity;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.fragment.ProductsPagerFragment;
import io.cynodex.app.models.Flag;
import io.cynodex.app.models.Product;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class RVProdsAdapter extends RecyclerView.Adapter<RVProdsAdapter.ViewHolder> {

    private static final String TAG = "RVProds";
    /**
     * This is the caller's list itself, not a copy, so changes made by the caller appear after the
     * caller notifies the adapter.
     */
    private List<Product> products;
    /**
     * Logo clicks cast this to MainActivity, so the adapter has to be created with that activity
     * as its context.
     */
    private Context context;


    public RVProdsAdapter(List<Product> products, Context context) {
        this.products = products;
        this.context = context;
    }


    // Crea los nuevos views(lamado por el layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Crea una vista
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_main_product, parent, false);
        // Creamos el viewHolder
        return new ViewHolder(view);
    }

    //Reemplaza el contenido de una vista(lamado por el layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //obtiene elementos de un dataset en  esta posición
        //reemplaza el contenido del view con aquel elemento

        setData(holder, products.get(position));
    }

    private void setData(ViewHolder holder, Product product) {
        holder.txtName.setText(product.getProdName());
        holder.txtPrice.setText(YamFormatUtils.getMoney(product.getPrice()));
        holder.txtSize.setText(product.getSize());
        // The promo label is shown only when hasPromo is true; otherwise it is GONE so it takes no
        // space.
        if (product.hasPromo()) {
            holder.txtPromoPrice.setText(YamFormatUtils.getMoney(product.getPromoPrice()));
            // The strike-through flag is ORed into the existing paint flags so the others are
            // kept; it is never cleared, so the view keeps it on later binds.
            holder.txtPromoPrice.setPaintFlags(holder.txtPromoPrice.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG
            );
            holder.txtPromoPrice.setVisibility(View.VISIBLE);
        } else {
            holder.txtPromoPrice.setVisibility(View.GONE);
        }

        ImagesService imagesService = new ImagesService(holder.cv.getContext());
        // The image URL is chosen using the product's own store id.
        imagesService.loadImage(product.getImage(product.id_store), holder.imgProduct, 100);
        // Logo views show only when logo_store has text; otherwise both are GONE, as on a fresh
        // holder.
        if (product.logo_store != null && !product.logo_store.isEmpty()) {
            // Store.getLogo's default (no logo) is not shown as an image; the store name is shown
            // as text in its place.
            if (!product.logo_store.equals("https://app-host.example/assets/images/topnav/station-yellow.png")) {
                // The text block is made INVISIBLE rather than GONE, so it keeps its space in the
                // layout while the circular logo is shown.
                imagesService.loadImageCircle(product.logo_store, holder.imgLogoStore);
                holder.imgLogoStore.setVisibility(View.VISIBLE);
                holder.llCustomLogo.setVisibility(View.INVISIBLE);
            } else {
                holder.txtCustomLogo.setText(product.store_name);
                holder.llCustomLogo.setVisibility(View.VISIBLE);
                holder.imgLogoStore.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.llCustomLogo.setVisibility(View.GONE);
            holder.imgLogoStore.setVisibility(View.GONE);
        }

        // A holder showing no logo moves the product image to the parent's end; the added layout
        // rule stays on later binds of this holder.
        if (holder.imgLogoStore.getVisibility() == View.GONE)
            holder.prodLogoToEnd();

        // Flags are shown only when hasFEFlags is true; the flag text is not rewritten when the
        // box is hidden.
        if (product.hasFEFlags()) {
            setFlags(product, holder);
            holder.llFlags.setVisibility(View.VISIBLE);
        } else {
            holder.llFlags.setVisibility(View.GONE);
        }


    }

    /**
     * Joins the flag names with newlines and leaves no newline at the end. For example, flags A, B
     * and C give noFlag values 1, 2 and 3; a newline follows only when noFlag is less than 3, so
     * the result is "A\nB\nC".
     */
    private void setFlags(Product product, ViewHolder holder) {
        List<Flag> flags = product.getFEFlags();
        int noFlag = 0;
        StringBuilder builder = new StringBuilder();
        for (Flag f : flags) {
            ++noFlag;
            builder.append(f.name);
            if (noFlag < flags.size())
                builder.append("\n");
        }

        holder.txtFlags.setText(builder);

    }


    @Override
    public int getItemCount() {
        return products.size();
    }

    // clase ViewHolder que proporciona una referncia para los vistas de cada elemento del dataset
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        CardView cv;
        TextView txtName, txtPrice, txtPromoPrice, txtSize;
        LinearLayout llCustomLogo;
        TextView txtCustomLogo;
        LinearLayout llFlags;
        TextView txtFlags;
        ImageView imgProduct;
        ImageView imgLogoStore;
        /**
         * The product image container; prodLogoToEnd casts its layout params, so it must sit in a
         * RelativeLayout.
         */
        private final View llImgProd;


        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            txtName = itemView.findViewById(R.id.lblName);
            txtPrice = itemView.findViewById(R.id.lblPrice);
            txtPromoPrice = itemView.findViewById(R.id.lblPromo);
            txtSize = itemView.findViewById(R.id.lblSize);
            llCustomLogo = itemView.findViewById(R.id.ll_custom_logo);
            txtCustomLogo = itemView.findViewById(R.id.txt_custom_logo);
            llFlags = itemView.findViewById(R.id.ll_flags);
            txtFlags = itemView.findViewById(R.id.txt_flags);
            imgProduct = itemView.findViewById(R.id.imgProduct);
            imgLogoStore = itemView.findViewById(R.id.imgLogoStore);
            // Both logo views start GONE, matching the state setData uses when a product has no
            // logo.
            llCustomLogo.setVisibility(View.GONE);
            imgLogoStore.setVisibility(View.GONE);
            llImgProd = itemView.findViewById(R.id.llImgProd);
            // Both logo views and the card share this listener; onClick tells them apart by view
            // id.
            llCustomLogo.setOnClickListener(this);
            imgLogoStore.setOnClickListener(this);
            cv.setOnClickListener(this);
        }

        void prodLogoToEnd() {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) llImgProd.getLayoutParams();
            // The rule is added to the existing params and never removed, so the container stays
            // at the end of its parent for the life of this holder.
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            llImgProd.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            // The product is taken from the current position, so the tap matches what the list
            // holds now.
            Product product = products.get(getAdapterPosition());

            if (v.getId() == R.id.imgLogoStore || v.getId() == R.id.ll_custom_logo) {
                // abrir fragment
                CustomFragment fragment = (CustomFragment) ((MainActivity) context)
                        .getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The pager's arguments and title both come from the tapped product's store.
                final CustomFragment productsPager = ProductsPagerFragment.newInstance(0);
                String title = product.store_name;
                Bundle bundleProds = new Bundle();
                bundleProds.putInt("storeId", product.id_store);
                bundleProds.putString("store_name", product.store_name);
                productsPager.setArguments(bundleProds);
                productsPager.setTitle(title);
                final FragmentManager fMgr = ((MainActivity) context).getSupportFragmentManager();
                FragmentTransaction ft1 = fMgr.beginTransaction();
                ft1.replace(R.id.content_frame, productsPager);
                // Putting this on the back stack lets Back return to the screen that showed the
                // product list.
                ft1.addToBackStack(null);
                ft1.commit();
            } else {
                // Any click that is not on a logo view, which here means the card itself, opens
                // the product screen.
                viewProduct(v, product);
            }

        }
    }


    /**
     * The Product goes into the Intent as an extra, so it must be Parcelable or Serializable for
     * this putExtra call to accept it.
     */
    private void viewProduct(View v, Product prod) {
        Intent intent = new Intent(v.getContext(), ProductActivity.class);
        intent.putExtra("product", prod);

        // When the card is clicked, v is the card view, so the product image is found inside that
        // same card and used as the shared element.
        View sharedView = v.findViewById(R.id.imgProduct);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // "cynodex" is the shared element name, so the target screen's image has to use the
            // same transition name, and the view's context has to be an Activity.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) v.getContext(), sharedView, "cynodex");
            v.getContext().startActivity(intent, options.toBundle());
        } else {
            // Before Lollipop there are no scene transitions, so the screen opens without the
            // shared-image animation.
            v.getContext().startActivity(intent);
        }

    }

}
