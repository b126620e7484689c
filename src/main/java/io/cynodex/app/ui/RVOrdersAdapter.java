/*
 * Shows the user's orders as cards in a RecyclerView and loads them itself through OrdersService
 * as soon as it is built. The card type decides two things: which list is fetched (active orders
 * for LARGE_CARD, all orders otherwise) and which command a tap posts through App (timeline or
 * details). OrdersService answers through onApiActionResponse or onApiActionResponseError on this
 * adapter. A store selection reported by ApiGlobalInfo calls onSelectStore, which runs the same
 * fetch again. Each holder keeps the Order it last bound, so the click listener made in
 * onCreateViewHolder can read that order's id.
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
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiOnSelectStoreListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.fragment.OrderDetailsFragment;
import io.cynodex.app.fragment.OrderTimelineFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Order;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;
import java.util.Locale;

public class RVOrdersAdapter extends RecyclerView.Adapter<RVOrdersAdapter.ViewHolder> implements IApiResponseListener, IApiOnSelectStoreListener {
    private static final String  TAG                = "RVOrdersAdapters";
    public static final  int     LARGE_CARD         = 0;
    public static final  int     MINI_CARD          = 1;
    /**
     * Only LARGE_CARD is tested by getOrders and the click handler, so any other value, not just
     * MINI_CARD, behaves as the mini card.
     */
    private              int     cardType           = LARGE_CARD;
    private final        Context context;
    /**
     * Its visibility is set inside getItemCount, so it follows the list size each time
     * RecyclerView asks for the count.
     */
    private              TextView emptyView;


    /**
     * Stays null until the first successful response, and each response replaces it whole instead
     * of merging into it.
     */
    private List<Order> orders;


    public RVOrdersAdapter(Context context, int cardType,TextView emptyView) {
        this.cardType = cardType;
        this.context = context;
        this.emptyView = emptyView;
        // The fetch starts during construction, so the list stays empty until the asynchronous
        // response reaches onApiActionResponse.
        getOrders();
    }




    /**
     * Both branches pass this adapter as the listener, so either list arrives through the same
     * callbacks; a new OrdersService is made on each call.
     */
    private void getOrders() {
        OrdersService os = new OrdersService(context);
        if (cardType == LARGE_CARD) {
            os.getActiveOrders(this);
        } else {
            os.getOrders(this);
        }
    }


    // Crea los nuevos views(lamado por el layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Crea una vista
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_active_order, parent, false);
        //Creamos el viewHolder
        ViewHolder vh = new ViewHolderActive(v);
        //Asignando en RecyclerView, un click listener para la vista
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: Hicieron click en la v: " + vh.order);
                Bundle bundle = new Bundle();
                // vh.order is set by setData on each bind, so a recycled holder sends the id of
                // the order it shows now, not the one it was created for.
                bundle.putInt("orderId", vh.order.id_order);
                // This is the same card-type test as in getOrders: active-order cards open the
                // timeline and the others open the details.
                if (cardType == LARGE_CARD) {
                    App.getApp().postCommand(OrderTimelineFragment.SHOW_TIMELINE_ORDER, bundle);
                } else {
                    App.getApp().postCommand(OrderDetailsFragment.SHOW_ORDER_DETAILS, bundle);
                }
            }
        });


        return vh;

    }

    //Reemplaza el contenido de una vista(lamado por el layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //obtiene elementos de un dataset en  esta posición
        //reemplaza el contenido del view con aquel elemento

        holder.setData(orders.get(position));

    }

    @Override
    public int getItemCount() {
        // While no response has arrived this returns 0 without touching emptyView, so the empty
        // label keeps its layout visibility until the first list comes in.
        if (orders == null) return 0;

        if (orders.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        return orders.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.d(TAG, "onAttachedToRecyclerView");
        // Store selections trigger onSelectStore, which reloads the list, while the list is on
        // screen; a list that leaves the window stops listening until it comes back.
        ApiGlobalInfo.getInstance().addNewStoreListener(this);
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                ApiGlobalInfo.getInstance().addNewStoreListener(RVOrdersAdapter.this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                ApiGlobalInfo.getInstance().removeNewStoreListener(RVOrdersAdapter.this);
            }
        });
    }

    @Override
    public void onApiActionResponse(ApiResult result) {
        // The list is taken as the result gives it; if result.orders is null, getItemCount goes
        // back to returning 0.
        orders = result.orders;
        notifyDataSetChanged();
    }

    @Override
    public void onApiActionResponseError(String err) {
        // The dialog is built on the adapter's context, and the orders already shown stay as they
        // were.
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Oops...")
                .setContentText("Error: " + err)
                .show();
    }

    @Override
    public void onSelectStore() {
        Log.d(TAG, "onSelectStore");
        // The current cards stay on screen until the new response replaces the list.
        getOrders();
    }

    // clase ViewHolder que proporciona una referncia para los vistas
    public static class ViewHolderActive extends ViewHolder {
        //Propiedades de la tarjeta
        CardView cv;

        /**
         * Each label is set on every bind in setData, so no text from a previously bound order
         * carries over to a reused holder.
         */
        TextView lblStoreName;
        TextView lblDate;
        TextView lblServeType;
        TextView lblStatus;
        TextView lblTotal;
        TextView lblItems;
        private TextView lblCode;


        //Constructor del viewHolder
        public ViewHolderActive(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            // Asignancion a los views
            lblStoreName = itemView.findViewById(R.id.lblStoreName);
            lblDate = itemView.findViewById(R.id.lblDate);
            lblServeType = itemView.findViewById(R.id.lblServeType);
            lblStatus = itemView.findViewById(R.id.lblStatus);
            lblTotal = itemView.findViewById(R.id.lblTotal);
            lblItems = itemView.findViewById(R.id.lblItems);
            lblCode = itemView.findViewById(R.id.lblCode);


        }


        @Override
        public void setData(Order order) {
            // Storing the order first lets the click listener read the id of the order shown now.
            super.setData(order);
            lblStoreName.setText(order.store.getStoreName());
            lblDate.setText(YamFormatUtils.formatDateShort(order.pickup_date));

            lblCode.setText("(" + order.order_code + ")");
            // Either flag marks the order as delivery; it shows as pickup only when both flags are
            // false.
            if (order.delivery || order.ext_delivery) {
                lblServeType.setText(App.getAppContext().getString(R.string.delivery));
            } else {
                lblServeType.setText(App.getAppContext().getString(R.string.pickup));
            }

            // The default is empty, so a status string that matches no case exactly, including
            // case and spacing, leaves the label blank; order_status must be non-null, since a
            // string switch on null throws NullPointerException.
            String statusText = "";
            switch (order.order_status) {
                case "incomplete":
                    // incomplete
                    statusText = App.getAppContext().getString(R.string.status_incomplete);
                    break;
                case "pending":
                    statusText = App.getAppContext().getString(R.string.status_pending);
                    break;
                case "in progress":
                    // in progress
                    statusText = App.getAppContext().getString(R.string.status_in_progress);
                    break;
                case "ready":
                    // ready
                    statusText = App.getAppContext().getString(R.string.status_ready);
                    break;
                case "picked up":
                    // picked up
                    statusText = App.getAppContext().getString(R.string.status_picked_up);
                    break;
                case "cancelled":
                    // cancelled
                    statusText = App.getAppContext().getString(R.string.status_cancelled);
                    break;
            }

            lblStatus.setText(statusText);
            lblTotal.setText(YamFormatUtils.getMoney(order.total));
            // The cast passes the count to the format as an int, and any fractional part is
            // dropped.
            lblItems.setText(String.format(Locale.getDefault(),App.getAppContext().getString(R.string.fmt_d_items),(int) order.items_count));
        }


    }

    /**
     * Holds the bound order for the click listener; onCreateViewHolder always creates the
     * ViewHolderActive subclass, so its overriding setData is what runs.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Order order;


        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void setData(Order order) {
            this.order = order;
        }
    }

}
