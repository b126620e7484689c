/*
 * Lists a product's images as small cards and, inside PhotoActivity, moves that activity's pager
 * to the tapped image. setItems feeds the list, and onBindViewHolder puts each Image into its
 * holder. The holder loads the picture and reports its own position when clicked.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.cynodex.app.R;
import io.cynodex.app.activities.PhotoActivity;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * RVImagesProductAdapter is a simple adapter that will display product images in a RecyclerView within the
 * PhotoActivity
 */
public class RVImagesProductAdapter extends RecyclerView.Adapter<RVImagesProductAdapter.ViewHolder> {
    /**
     * Final and owned by the adapter; callers add to it through setItems but can never replace it.
     */
    private final List<Image> images;
    private Context mContext;

    public RVImagesProductAdapter(Context ctx) {
        mContext = ctx;
        images = new ArrayList<>();
    }

    /**
     * Set the images to be viewed
     * @param items A List of Image objects to be displayed
     */
    public void setItems(List<Image> items) {
        // Appends rather than replaces, so two calls with 4 images each leave 8 rows; no change
        // notification is sent here.
        images.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_img_product, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem = images.get(position);
        holder.setData();
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Image mItem;
        private CardView cvImgProd;
        private ImageView imgProd;

        public void setData() {
            // A fresh image service is made on each bind and fetches the picture by its image id,
            // with the fixed argument 70.
            new ImagesService(mContext).loadImage(mItem.id_image, imgProd, 70);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            cvImgProd = itemView.findViewById(R.id.card_view);
            imgProd = itemView.findViewById(R.id.img_product);
            cvImgProd.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // In any other host context the tap does nothing; the position sent is the row's
            // current adapter position.
            if(mContext instanceof PhotoActivity){
                ((PhotoActivity)mContext).setPagerPosition(getAdapterPosition());
            }
        }
    }
}
