/*
 * Shows a store cart's items in a RecyclerView and edits the cart from each row. The adapter's
 * list is the same object as storeCart.items, so the cart's changes to that list are what the
 * adapter counts and binds. Each ViewHolder fills in image, name, prices, quantity and add-on
 * badges, and routes its plus and minus buttons to the cart. It attaches a swipe listener once;
 * opening the swipe asks for confirmation and, on confirm, removes the item and notifies the
 * adapter. The item a swipe deletes is read from the SwipeLayout's tag, which is refreshed on
 * every bind.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.swipe.SwipeLayout;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.models.Addon;
import io.cynodex.app.models.ShopCartItem;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

/**
 * Implementación del adapter del RecyclerView para la lista de los itemsCart
 */

public class RVCartItemsAdapter extends RecyclerView.Adapter<RVCartItemsAdapter.ViewHolder> {

    /**
     * Set in the constructor to storeCart.items, so a removal through this reference also changes
     * the cart's list.
     */
    private List<ShopCartItem> items;
    private Context mContext;
    private StoreCart storeCart;
    private String TAG = "RVCartItems";


    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        /**
         * Set once the swipe listener is attached; holders are reused across binds, and without
         * this flag each bind would add another listener.
         */
        boolean hasListener =false;
        /**
         * True while this holder's remove dialog is showing, so repeated onOpen callbacks do not
         * stack dialogs; cleared on confirm and on dismiss.
         */
        boolean dlgOpen =false;
        CardView cv;
        TextView txtName;
        TextView txtTotal;
        TextView txtPrice;
        TextView txtAddons;
        TextView txtCantidad;
        ImageView img;
        ImageButton btnMinus;
        ImageButton btnPlus;
        RelativeLayout rlProduct;



        public ViewHolder(View v) {
            super(v);

            cv = v.findViewById(R.id.card_view);
            rlProduct = v.findViewById(R.id.rl_product);
            img = v.findViewById(R.id.img);
            txtName = v.findViewById(R.id.txtName);
            txtTotal = v.findViewById(R.id.txtTotal);
            txtCantidad = v.findViewById(R.id.txtCantidad);
            txtPrice = v.findViewById(R.id.txtPrice);
            txtAddons = v.findViewById(R.id.txtAddons);
            btnMinus = v.findViewById(R.id.btnMinusOne);
            btnPlus = v.findViewById(R.id.btnPlusOne);

            //regitrar los eventos
            btnMinus.setOnClickListener(this);
            btnPlus.setOnClickListener(this);
        }

        /**
         * holder is always this holder itself, as passed from onBindViewHolder.
         */
        public void setData(ViewHolder holder, ShopCartItem data, int position) {
            Log.d(TAG, "setData: position: "+position);

            // A new ImagesService is created on each bind to load the product image for this
            // item's store into the row.
            ImagesService imgService = new ImagesService(mContext);
            imgService.loadImage(data.product.getImage(data.id_store), holder.img, 65);

            holder.txtName.setText(data.product.getProdName());
            holder.txtTotal.setText(YamFormatUtils.getMoney(data.getStorePrice()));
            // The row total uses the store price, while this line shows the unit price followed by
            // the product size.
            holder.txtPrice.setText(String.format("%s | %s", YamFormatUtils.getMoney(data.price), data.product.getSize()));
            holder.txtCantidad.setText(String.valueOf((int)data.quantity));
            //registrar eventos
            holder.setSwipeLayout(holder.cv, data);

            // data.addons must be non-null; an empty list hides the add-on text entirely.
            if(data.addons.size()==0){
                holder.txtAddons.setVisibility(View.GONE);
            }else{
               // deja lo addons formateados
                holder.txtAddons.setVisibility(View.VISIBLE);
                SpannableString spannableString = new SpannableString("");
                for (Addon addon : data.addons){
                    Log.d(TAG, "setData: addon: "+addon);
                    // Each badge is prefixed with a newline, so add-ons A and B give "\nA\nB".
                    // TextUtils.concat keeps any spans the badges carry.
                    spannableString = new SpannableString(TextUtils.concat(spannableString,"\n",addon.getBadge()));
                }
                holder.txtAddons.setText(spannableString);

            }

        }

        public void setSwipeLayout(final View itemView, ShopCartItem item) {
            final SwipeLayout swipeLayout  = itemView.findViewById(R.id.swipe);
            // the holder is recycled, so the tag must always point at the bound item
            swipeLayout.setTag(R.id.swipe,item);
            // Everything below runs only on the holder's first bind. The listener looks the item
            // up from the tag rather than using the captured parameter.
            if(hasListener){
                return;
            }
            hasListener = true;

            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    Log.d(TAG, "Start open");
                }

                @Override
                public void onOpen(final SwipeLayout layout) {
                    Log.d(TAG, "Open");


                    // A second onOpen while the dialog is still up is ignored.
                    if(dlgOpen){
                        return;
                    }
                    String msg = App.getApp().getString(R.string.are_you_sure_to_remove_this_item);

                    SweetAlertDialog pDialog =new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(mContext.getString(R.string.are_you_sure))
                            .setContentText(msg)
                            .setConfirmText(mContext.getString(R.string.yes_delete_it));


                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            // The item is read at confirm time, so it is whichever item the row is
                            // bound to now, not the one bound when the listener was added.
                            ShopCartItem item = (ShopCartItem)layout.getTag(R.id.swipe);
                            Log.d(TAG, "item: "+item.toString());
                            // indexOf matches by equals; -1 means the item is no longer in the
                            // list, and then only a log entry is written.
                            int position = items.indexOf(item);
                            Log.d(TAG, "Posicion a eliminar: "+position);

                            if (position != -1){
                                // items is the same list as storeCart.items. The removal has to
                                // take effect before notifyItemRemoved so that the item count
                                // matches; removeItem itself removes only when the server answers.
                                storeCart.removeItem(item,mContext);
                                items.remove(position);
                                notifyItemRemoved(position);
                                // Rebinds the rows after the removed one so that they see their
                                // shifted positions.
                                notifyItemRangeChanged(position, getItemCount());
                                sDialog.dismissWithAnimation();


                            }else{
                                Log.d(TAG, "No se encuentra la subs "+ item.toString());
                                Log.d(TAG, "No se encuentra la subs "+ item.id_item);
                            }
                            dlgOpen = false;

                        }

                    });

                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Every dismiss closes the swipe, whether or not the item was removed,
                            // so the row returns to its resting state.
                            layout.close(true);
                            dlgOpen = false;

                        }
                    });





                    pDialog.show();
                    // Set after show so that further onOpen calls return early until confirm or
                    // dismiss clears it.
                    dlgOpen=true;

                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    Log.d(TAG, "Start Close");
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    Log.d(TAG, "Close");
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
        public void onClick(View v) {
            //obtiene la position de la card seleccionada
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The item is found by the current adapter position rather than the bound position,
            // because removals shift positions.
            ShopCartItem item = items.get(getAdapterPosition());

            switch(v.getId()) {
                case R.id.btnMinusOne:
                    storeCart.minusOne(item,mContext);
                    break;
                case R.id.btnPlusOne:
                    storeCart.plusOne(item,mContext);
                    break;

            }

        }
    }

    public RVCartItemsAdapter(Context mContext, StoreCart storeCart) {
        this.mContext = mContext;
        this.storeCart = storeCart;
        // Shares the cart's list instead of copying it; see the note on the items field.
        items = storeCart.items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG ,  "onCreateViewHolder");

        View  v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.cart_list_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.i(TAG ,  "onBindViewHolder"+String.valueOf(items.get(position)));

        // The holder passes itself as the first argument, so setData fills in its own views.
        holder.setData(holder, items.get(position),position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
