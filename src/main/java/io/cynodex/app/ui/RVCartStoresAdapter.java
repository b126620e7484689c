/*
 * Shows the shopping cart grouped by store: each row is a card with the store's name, logo,
 * subtotal, optional tax and discount, total, serve-type price and minimum, and a nested list of
 * that store's items. setItems hands in the list that binding, counting and clicks all read by
 * position, and setData fills one SimpleViewHolder from one StoreCart. Each holder wires its
 * card's swipe layout so that a completed swipe asks for confirmation, then removes every item of
 * that store, drops the row and asks for fresh cart info. A plain tap toggles the item list,
 * except in the store app. The coupon button applies or removes a coupon depending on whether one
 * is set, and the checkout button records the chosen cart and opens the order wizard.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.swipe.SwipeLayout;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.OrderWizard;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.ShopCartItem;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

public class RVCartStoresAdapter extends RecyclerView.Adapter<RVCartStoresAdapter.SimpleViewHolder> {
    private Context mContext;
    /**
     * Backing list for binding, counting and button clicks. It starts empty, so getItemCount
     * returns 0 until setItems is called, and swipe deletion removes entries from this same list.
     */
    private List<StoreCart> storeCarts = new ArrayList<>();
    private String TAG = "RVCartStoresAdapter";
    /**
     * Created once per adapter from the same context and reused for every card's logo.
     */
    private ImagesService images;


    /**
     * The context is used for string resources, for building both kinds of dialog and for starting
     * the order wizard.
     */
    public RVCartStoresAdapter(Context context) {
        mContext = context;
        images = new ImagesService(mContext);
    }

    /**
     * Keeps the caller's list reference instead of copying it, so swipe deletions also remove
     * entries from the caller's list. No change notification is sent here, so a refresh has to be
     * triggered separately to show new data.
     */
    public void setItems(List<StoreCart> data) {
        Log.i(TAG, "setItems: ");
        storeCarts = data;
    }

    @Override
    public RVCartStoresAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder: ");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_store_item, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: " + storeCarts.get(position));
        // All view filling is in setData so that binding by position and filling from a cart stay
        // separate.
        setData(holder, storeCarts.get(position));
    }

    /**
     * Fills one card from a StoreCart. Where a branch has an else, it sets visibility both ways,
     * because holders are reused for other stores.
     */
    private void setData(SimpleViewHolder holder, final StoreCart data) {


        // In the store app, cards for any store other than the app's own are made INVISIBLE, which
        // keeps their space in the list. Outside the store app this method never changes the
        // card's visibility.
        if (App.isStoreApp()) {
            if (App.getStoreId() != data.id_store) {
                holder.cvStoreCart.setVisibility(View.INVISIBLE);
            } else {
                holder.cvStoreCart.setVisibility(View.VISIBLE);
            }

        }
        holder.txtHeaderStoreName.setText(data.store.getStoreName());
        holder.txtSubtotal.setText(YamFormatUtils.getMoney(data.subtotal));
        // The tax row is shown only for a positive tax. Zero or less hides both the label and the
        // amount with GONE, so no blank row remains.
        if (data.tax > 0) {
            holder.txtTaxes.setText(YamFormatUtils.getMoney(data.tax));
            holder.lblTaxes.setVisibility(View.VISIBLE);
            holder.txtTaxes.setVisibility(View.VISIBLE);
        } else {
            holder.lblTaxes.setVisibility(View.GONE);
            holder.txtTaxes.setVisibility(View.GONE);
        }

        // Same rule as tax: a discount of 0 hides both discount views, while 12.5 is formatted as
        // money and shown.
        if (data.discount > 0) {
            holder.txtDescuento.setText(YamFormatUtils.getMoney(data.discount));
            holder.lblDescuento.setVisibility(View.VISIBLE);
            holder.txtDescuento.setVisibility(View.VISIBLE);
        } else {
            holder.lblDescuento.setVisibility(View.GONE);
            holder.txtDescuento.setVisibility(View.GONE);
        }

        holder.txtTotal.setText(YamFormatUtils.getMoney(data.total));

        // Delivery takes precedence over pickup, so a store that offers both shows only its
        // delivery texts and minimum.
        if (data.store.hasDelivery()) {

            // Read before the inner branch because only the in-house delivery text uses it; the
            // external-delivery text ignores it.
            double serveTypePrice = data.store.getServeTypePrice("delivery");
            holder.txtMinDelivery.setText(mContext.getResources().getString(R.string.min_cost_delivery));
            // The minimum is narrowed to float because that is the type passed to the money
            // formatter here.
            holder.qtyMinDelivery.setText(YamFormatUtils.getMoney((float)data.store.getServeTypeMin("delivery")));
            holder.llMinDelivery.setVisibility(View.VISIBLE);

            Log.i(TAG, "extDelivery" + data.store.hasExtDelivery());
            // External delivery shows who delivers (getDeliveryBy) in place of a price.
            if (data.store.hasExtDelivery()) {
                holder.txtServePrice.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.delivery_by),data.store.getDeliveryBy()));
                holder.txtServePrice.setVisibility(View.VISIBLE);
            } else {
                // A price of 0 or less is shown as the free text. For example, 25.0 is formatted
                // as money, while 0.0 reads as free.
                holder.txtServePrice.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.price_delivery), serveTypePrice > 0 ? YamFormatUtils.getMoney((float)serveTypePrice) : mContext.getResources().getString(R.string.free)));
                holder.txtServePrice.setVisibility(View.VISIBLE);
            }
        } else if (data.store.hasPickup()) {
            double servePrice = data.store.getServeTypePrice("pickup");
            // Pickup follows the same rule as delivery: a price of 0 or less shows the free text,
            // and the label and minimum switch to the pickup strings.
            holder.txtServePrice.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.price_pickup), servePrice > 0 ? YamFormatUtils.getMoney((float)servePrice) : mContext.getResources().getString(R.string.free)));
            holder.txtServePrice.setVisibility(View.VISIBLE);
            holder.txtMinDelivery.setText(mContext.getResources().getString(R.string.min_cost_pickup));
            holder.qtyMinDelivery.setText(YamFormatUtils.getMoney((float)data.store.getServeTypeMin("pickup")));
            holder.llMinDelivery.setVisibility(View.VISIBLE);
        }
        images.loadImage(data.store.getLogo(50), holder.imgLogoStore);
        // Tags the swipe layout with this cart, so a later delete acts on the store that is
        // currently bound to the card.
        holder.setSwipeLayout(holder.expandableButton1, data);
        // A new item adapter is built on every bind from this cart, so the nested list always
        // shows the current store's items.
        holder.itemsAdapter = new RVCartItemsAdapter(mContext, data);
        holder.recItems.setAdapter(holder.itemsAdapter);
    }


    @Override
    public int getItemCount() {
        return storeCarts.size();
    }

    /**
     * Holds one card's views and two flags shared by its listeners. swiping stops tap-to-expand
     * while a swipe is open, and dlgOpen stops a second delete dialog while one is showing.
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cvStoreCart;
        /**
         * Set right after the delete dialog is shown and cleared on confirm or dismiss. While it
         * is true, onOpen returns at once.
         */
        boolean dlgOpen = false;
        /**
         * True from the start of an opening swipe until the layout has fully closed again; taps
         * are ignored in between.
         */
        boolean swiping = false;
        private final ImageView imgLogoStore;
        private TextView txtHeaderStoreName;
        private TextView txtServePrice;
        private LinearLayout llMinDelivery;
        private TextView txtMinDelivery;
        private TextView qtyMinDelivery;
        private TextView txtSubtotal;
        private TextView lblTaxes;
        private TextView txtTaxes;
        private TextView lblDescuento;
        private TextView txtDescuento;
        public TextView txtTotal;
        private Button btnDiscount;
        private Button btnContinue;
        /**
         * Replaced on every bind with an adapter for the bound store's items.
         */
        private RVCartItemsAdapter itemsAdapter;
        //expandable
        CardView expandableButton1;
        private ExpandableLayout expandableLayout;
        private RecyclerView recItems;

        /**
         * Looks up the views once per inflated card. Both buttons send clicks to this holder's
         * onClick, which tells them apart by view id.
         */
        private SimpleViewHolder(View itemView) {
            super(itemView);
            cvStoreCart = itemView.findViewById(R.id.card_view);
            imgLogoStore = itemView.findViewById(R.id.imgLogoStore);
            txtHeaderStoreName = itemView.findViewById(R.id.txtHeaderStoreName);
            txtServePrice = itemView.findViewById(R.id.txtServePrice);
            llMinDelivery = itemView.findViewById(R.id.llMinDelivery);
            txtMinDelivery = itemView.findViewById(R.id.txtMinDelivery);
            qtyMinDelivery = itemView.findViewById(R.id.qtyMinDelivery);
            txtSubtotal = itemView.findViewById(R.id.txtSubtotal);
            lblTaxes = itemView.findViewById(R.id.lblTaxes);
            txtTaxes = itemView.findViewById(R.id.txtTaxes);
            lblDescuento = itemView.findViewById(R.id.lblDescuento);
            txtDescuento = itemView.findViewById(R.id.txtDescuento);
            txtTotal = itemView.findViewById(R.id.txtTotal);
            btnDiscount = itemView.findViewById(R.id.btnCoupon);
            btnContinue = itemView.findViewById(R.id.btnCheckout);
            btnContinue.setOnClickListener(this);
            btnDiscount.setOnClickListener(this);

            //setup expandable stuff
            expandableButton1 = itemView.findViewById(R.id.expandableButton1);
            expandableLayout = itemView.findViewById(R.id.expandableLayout1);
            recItems = itemView.findViewById(R.id.recCartItems);
            // The nested item list is vertical, and nested scrolling is turned off so it moves
            // with the outer list instead of scrolling by itself.
            recItems.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            recItems.setHasFixedSize(true);
            recItems.setNestedScrollingEnabled(false);
        }

        /**
         * Stores the cart as a tag under the R.id.swipe key. The confirm handler reads that tag
         * back, so it acts on the cart bound when the dialog is confirmed rather than one captured
         * earlier.
         */
        private void setSwipeLayout(View view, final StoreCart data) {
            final SwipeLayout swipeLayout = itemView.findViewById(R.id.swipe);
            swipeLayout.setTag(R.id.swipe, data);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "Toggle to expand");

                    // A tap does nothing while a swipe is open, and in the store app a tap never
                    // toggles the list.
                    if (swiping == false) {
                        if (!App.isStoreApp()) {
                            expandableLayout.toggle();
                        }
                    }
                }
            });

            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    Log.d(TAG, "Start open");
                    swiping = true;
                }

                @Override
                public void onOpen(final SwipeLayout swipeLayout) {
                    Log.d(TAG, "Open");
                    // Prevents a second dialog if the layout reports open again while one is
                    // already showing.
                    if (dlgOpen) {
                        return;
                    }

                    // collapse layout
                    if (expandableLayout.isExpanded()) {
                        expandableLayout.collapse();
                    }

                    String content = App.getApp().getString(R.string.are_you_sure_to_remove_this_item);
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(mContext.getString(R.string.are_you_sure))
                            .setContentText(content)
                            .setConfirmText(mContext.getString(R.string.yes_delete_it));

                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The cart comes from the tag, and its position comes from an equality
                            // lookup in the current list, so rows that shifted after earlier
                            // deletions are still found.
                            StoreCart item = (StoreCart) swipeLayout.getTag(R.id.swipe);
                            Log.d(TAG, "item: " + item.toString());
                            int position = storeCarts.indexOf(item);
                            Log.d(TAG, "Posicion a eliminar: " + position);
                            // Each item of the store is removed through the cart model before the
                            // row itself is dropped from the list.
                            for (ShopCartItem current : item.items) {
                                Log.i(TAG, "Hacemos peticion: " + current);
                                item.removeItemsStore(current, mContext);
                            }
                            // The tagged cart has to still be in storeCarts: otherwise indexOf
                            // returns -1 and remove(-1) throws IndexOutOfBoundsException.
                            storeCarts.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds the rows from the removed position onward so their positions
                            // match the list again. For example, removing row 1 of 4 leaves 3
                            // items and rebinds the range starting at 1 with a count of 3.
                            notifyItemRangeChanged(position, getItemCount());
                            Log.i(TAG, "Actualizamos carrito  ");
                            // Asks the shared info holder for fresh cart data after the local
                            // removal.
                            ApiGlobalInfo.getInstance().getShopCartInfo();
                            sDialog.dismissWithAnimation();
                            dlgOpen = false;

                        }
                    });
                    // Runs after both confirm and cancel. It re-expands the item list, closes the
                    // swipe and clears dlgOpen, so the next swipe can show a dialog again.
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // expand layout
                            if (!expandableLayout.isExpanded()) {
                                expandableLayout.expand();
                            }
                            // Closing with animation leads to onClose, which clears swiping so
                            // taps toggle the list again.
                            swipeLayout.close(true);
                            dlgOpen = false;
                        }
                    });

                    pDialog.show();
                    // Set after show, so any further onOpen calls return early until the dialog
                    // goes away.
                    dlgOpen = true;
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    Log.d(TAG, "Start Close");
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    Log.d(TAG, "Close");
                    // Only a full close resets the flag; onStartClose leaves it set.
                    swiping = false;
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    Log.d(TAG, "Start open");
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    Log.d(TAG, "Hand Release");
                }
            });

        }

        @Override
        public void onClick(View view) {
            // The cart is looked up by the holder's current adapter position, so it accounts for
            // rows removed since this card was bound.
            final StoreCart item = storeCarts.get(getAdapterPosition());
            switch (view.getId()) {

                case R.id.btnCheckout:
                    Log.i(TAG, "Entra a place order" + item);
                    // The intent started in placeOrder carries no extras, so the chosen cart
                    // reaches the wizard only through this shared instance. That is why it is set
                    // before placeOrder is called.
                    ApiGlobalInfo.getInstance().setStoreShopCart(item);
                    placeOrder();
                    break;
                case R.id.btnCoupon:
                    Log.i(TAG, "Entra a coupon");
                    checkCoupon(item);
                    break;

            }

        }

        private void placeOrder() {
            Intent intent = new Intent(mContext, OrderWizard.class);
            mContext.startActivity(intent);


        }

        /**
         * One button does both jobs: with no coupon it asks for a code, otherwise it asks to
         * confirm removal.
         */
        private void checkCoupon(StoreCart item) {

            if (item == null) {
                return;
            }


            if (item.coupon == null) {
                // show input dialog
                showInputCoupon(item);
            } else {
                removeCoupon(item);
            }
        }

        /**
         * The coupon is removed only when OK is pressed; cancel just closes the dialog.
         */
        private void removeCoupon(final StoreCart current) {

            String message = App.getApp().getString(R.string.are_you_sure_to_remove_coupon);
            String title = App.getApp().getString(R.string.remove_coupon);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            current.removeCoupon();

                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        /**
         * The code is read when OK is pressed and passed to applyCoupon as typed, even if empty.
         */
        private void showInputCoupon(final StoreCart current) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.apply_coupon));

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the dialog supplies the container through
            // setView.
            View couponLayout = inflater.inflate(R.layout.coupon_content, null, false);
            final EditText input = couponLayout.findViewById(R.id.input);

            alertDialog.setView(couponLayout);

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String code = input.getText().toString();
                    current.applyCoupon(code, mContext);
                }
            });

            alertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }

    }
}
