/*
 * Renders Store entries as cards and turns a tap on a card into an app command that opens that
 * store. setData first resets the optional labels. It then fills the name, distance, rating,
 * free-delivery, kind and subkind labels, the closed label and the next available slot, and starts
 * image loads for the background and the logo. onClick packs the store's id and name into a Bundle
 * and posts command 3004 through App. When the adapter is not flagged isMain, it also finishes the
 * hosting context as an Activity.
 */
package io.cynodex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nekocode.badge.BadgeDrawable;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Store;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class RVStoresAdapter extends RecyclerView.Adapter<RVStoresAdapter.ViewHolder> {

    private List<Store> items;
    private static final String TAG = "RVStoreItems";
    private Context context;
    /**
     * When false, a tap also finishes the host, which needs context to be an Activity.
     */
    private boolean isMain=false;

    public RVStoresAdapter(List<Store> items, Context context, boolean isMain) {
        this.items = items;
        this.context = context;
        this.isMain = isMain;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CardView cv;
        private final TextView lblStoreName;
        private final ImageView imgStore;
        private final ImageView imgLogoStore;
        private final TextView lblDelivery;
        private final TextView lblServeType;
        private final TextView lblNextSlot;
        private final TextView lblNextSlotUnits;
        private final AppCompatRatingBar rating;
        private final TextView lblType;
        private final TextView lblFreeDelivery;
        private final TextView lblClosed;
        private final TextView lblSubtype;

        public ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);

            lblStoreName = cv.findViewById(R.id.lblStoreName);
            imgStore = cv.findViewById(R.id.imgStore);
            imgLogoStore = cv.findViewById(R.id.imgLogoStore);;
            lblDelivery = cv.findViewById(R.id.lblDelivery);
            lblServeType = cv.findViewById(R.id.lblServeType);
            lblNextSlot = cv.findViewById(R.id.lblNextSlot);
            lblNextSlotUnits = cv.findViewById(R.id.lblNextSlotUnits);
            rating = cv.findViewById(R.id.ratingBar);
            lblType = cv.findViewById(R.id.lblType);
            lblFreeDelivery = cv.findViewById(R.id.lbl_free_delivery);
            lblClosed = cv.findViewById(R.id.lbl_closed);
            lblSubtype = cv.findViewById(R.id.lbl_subtype);
            // These are the starting visibilities of the optional labels. setData restores them
            // and then makes visible those the store has data for.
            lblFreeDelivery.setVisibility(View.INVISIBLE);
            lblType.setVisibility(View.GONE);
            lblSubtype.setVisibility(View.GONE);
            cv.setOnClickListener(this);
        }

        //TODO: Utilizar interface para gestionar evento (MVC)
        @Override
        public void onClick(View v) {
            // The position is read at click time. A row without one (being removed or relaid out)
            // and a null entry in the list are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // items is the list given to the constructor, indexed by the position just checked.
            Store storeClick = items.get(getAdapterPosition());
            if (storeClick == null) return;
            Bundle bundle=new Bundle();
            // The command carries only the store's id and display name.
            bundle.putInt("storeId",storeClick.id_store);
            bundle.putString("store_name",storeClick.getStoreName());
            App.getApp().postCommand(3004,bundle);
            // Runs after the command is posted; the cast needs the adapter to have been built with
            // an Activity as its Context.
            if (!isMain) {
                ((Activity)context).finish();
            }
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_store, parent, false);
        Log.d(TAG, "onCreateViewHolder: Creando view holder");
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        setData(viewHolder, items.get(i));
    }

    private void setData(ViewHolder holder, Store item) {

        // A recycled row may still show another store's labels.
        holder.lblFreeDelivery.setVisibility(View.INVISIBLE);
        holder.lblType.setVisibility(View.GONE);
        holder.lblSubtype.setVisibility(View.GONE);
        holder.lblStoreName.setText(item.getStoreName());
        holder.lblDelivery.setText(item.getFormatDistance());
        holder.rating.setRating((float) item.store_pop);
        // The label shows only when the store delivers, the cost is below 1 and there is no
        // external delivery. For example, a cost of 0.5 with own delivery shows it, while a cost
        // of 0 with hasExtDelivery true does not.
        if (item.hasDelivery() && item.getDeliveryCost() < 1 && !item.hasExtDelivery()) {
            holder.lblFreeDelivery.setVisibility(View.VISIBLE);
        }
        // A null kind or subkind leaves its label GONE, as set by the reset above.
        if (item.kind != null) {
            holder.lblType.setText(item.kind);
            holder.lblType.setVisibility(View.VISIBLE);
        }
        if (item.subkind != null) {
            holder.lblSubtype.setText(item.subkind);
            holder.lblSubtype.setVisibility(View.VISIBLE);
        }
        // This replaces the plain kind text set just above with a badge span built from the same
        // kind. Visibility is still decided by the null check on kind.
        holder.lblType.setText(getTagType(item));

        // Unlike the other optional labels, lblClosed is set both ways on every bind, so it needs
        // no reset.
        holder.lblClosed.setVisibility(item.isOpen() ? View.GONE : View.VISIBLE);

        // Delivery stores count down to nextSlotDelivery, and the others to nextSlot. Either value
        // is split by DateFromNowParts into a quantity and a unit, shown in two text views.
        if (item.hasDelivery()) {
            holder.lblServeType.setText(context.getString(R.string.delivery));
            YamFormatUtils.FromNowDate slot = YamFormatUtils.DateFromNowParts(item.nextSlotDelivery);
            holder.lblNextSlot.setText(String.valueOf(slot.getQty()));
            holder.lblNextSlotUnits.setText(slot.getType());
        } else {
            holder.lblServeType.setText(context.getString(R.string.pickup));
            YamFormatUtils.FromNowDate slot = YamFormatUtils.DateFromNowParts(item.nextSlot);
            holder.lblNextSlot.setText(String.valueOf(slot.getQty()));
            holder.lblNextSlotUnits.setText(slot.getType());
        }
        // The sizes 200 and 45 are passed to the model's URL getters, and a new ImagesService is
        // created on every bind.
        String image = item.getBackground(200);
        String logo = item.getLogo(45);
        ImagesService imgService = new ImagesService(context);
        imgService.loadImage(image, holder.imgStore);
        imgService.loadImageCircle(logo, holder.imgLogoStore);
    }

    /**
     * Builds a single-text badge from the store's kind in the ggOrange colour and turns it into a
     * SpannableString, so it can be set as TextView text.
     */
    private SpannableString getTagType(Store item) {
        BadgeDrawable badge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_ONLY_ONE_TEXT)
                .text1(item.kind)
                .badgeColor(getBadgeColor(item))
                .build();

        return badge.toSpannable();
    }

    private int getBadgeColor(Store item) {
        // Context.getColor exists from API 23 (M) on; older versions go through ContextCompat for
        // the same colour resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(R.color.ggOrange);
        }
        return ContextCompat.getColor(context, R.color.ggOrange);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
