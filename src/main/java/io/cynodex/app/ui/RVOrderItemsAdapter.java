/*
 * Renders each line of an order as a card with product name, description, price, quantity line,
 * image, a fulfilled animation and a missing-item marker. The store id and the item list are fixed
 * at construction. Each bind runs setData, which sets every view of the recycled card so no state
 * from a previous item remains.
 */
package io.cynodex.app.ui;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.OrderItem;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;
import java.util.Locale;

/**
 * RVOrderItemsAdapter is an adapter used to display items in an order
 */
public class RVOrderItemsAdapter extends RecyclerView.Adapter<RVOrderItemsAdapter.ViewHolder> {
    private static final String TAG = "RVOrderItems";
    /**
     * Held by reference from the constructor; the adapter offers no way to swap it.
     */
    private List<OrderItem> items;
    /**
     * Passed to the product's getImage to choose that store's picture.
     */
    private int idStore;
    private ImagesService images;

    public RVOrderItemsAdapter(int storeId, List<OrderItem> orderItems) {
        this.idStore = storeId;
        this.items = orderItems;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_order_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrderItem item = items.get(position);
        setData(holder, item);
    }

    private void setData(ViewHolder holder, OrderItem item) {
        holder.txtName.setText( item.product.prod_name);
        // From Android N the HTML description keeps its styling in compact mode; older releases
        // turn it into plain text without styles.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.txtDescription.setText(Html.fromHtml(item.product.prod_desc, Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.txtDescription.setText(Html.fromHtml(item.product.prod_desc).toString()
            );
        }
        // The price line shows the item's total from getAmount, while the size line below shows
        // the unit price.
        holder.txtPrice.setText(YamFormatUtils.getMoney(item.getAmount()));
        // Fills qty_x_count_size with the quantity, the unit price as money and the product size,
        // in the device locale.
        holder.txtSize.setText(String.format(Locale.getDefault(), App.getApp().getString(R.string.qty_x_count_size),
                item.quantity, YamFormatUtils.getMoney(item.price), item.product.size));
        // Only the exact status "fulfilled" shows the badge and starts its animation; any other
        // status hides it, which matters because holders are reused.
        if(item.status.equals("fulfilled")){
            holder.llFulfilled.setVisibility(View.VISIBLE);
            holder.animationView.playAnimation();
        } else {
            holder.llFulfilled.setVisibility(View.GONE);
        }

        // Both branches set visibility so a reused card never keeps the marker of an earlier item.
        if(item.missing){
            holder.rlMissingItem.setVisibility(View.VISIBLE);
        } else {
            holder.rlMissingItem.setVisibility(View.GONE);
        }

        // The adapter holds no context, so the card's own context builds a new image service on
        // each bind, and 80 is passed as a fixed argument.
        images = new ImagesService(holder.cv.getContext());
        images.loadImage(item.product.getImage(idStore), holder.imgProduct, 80);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView txtName;
        TextView txtDescription;
        TextView txtPrice;
        TextView txtSize;
        RelativeLayout rlMissingItem;
        ImageView imgProduct;
        LinearLayout llFulfilled;
        LottieAnimationView animationView;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            txtName = itemView.findViewById(R.id.lblName);
            txtDescription = itemView.findViewById(R.id.lblDescription);
            txtPrice = itemView.findViewById(R.id.lblPrice);
            txtSize = itemView.findViewById(R.id.lblSize);
            rlMissingItem = itemView.findViewById(R.id.rl_missing_item);
            imgProduct = itemView.findViewById(R.id.imgProduct);
            llFulfilled = itemView.findViewById(R.id.llFulfilled);
            animationView = itemView.findViewById(R.id.animation_view);

        }

    }

}
