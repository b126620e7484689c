/*
 * Wizard step that summarises the cart and the order before the order is placed. setupView fills
 * the item list and the subtotal, shows the delivery, tax and discount rows only for amounts above
 * 0, and hooks the notes field so every edit is written into the order. The tip can change after
 * this view is built, so the tip row and total are read from the order again each time the step
 * becomes visible. Tapping the header row expands or collapses the item list.
 */
package io.cynodex.app.wizard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.ui.RVCheckoutItemsAdapter;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

public class OrderReview extends AbstractStep implements View.OnClickListener {
    private static final String TAG = "orderSettle";
    /**
     * Attached by newInstance through setOrder before the view exists; setupView, updateTipView
     * and the notes watcher all use it.
     */
    private NewOrder order;
    /**
     * Read in onCreate, which runs before onCreateView, so setupView can use it.
     */
    private StoreCart storeCart;
    private LinearLayout llTip;
    private TextView txtTip;
    private TextView txtTotal;
    private ExpandableLayout expandableLayout;
    private ImageView imgExpandable;


    public static OrderReview newInstance(NewOrder order) {
        OrderReview orderReview = new OrderReview();
        orderReview.setOrder(order);

        return orderReview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreate review");
        storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();

    }

    @Override
    public String name() {
        return App.getAppContext().getString(R.string.review);
    }

    @Override
    public void onStepVisible() {
        super.onStepVisible();
        // Refreshes the tip and total, which can change while this step is off screen.
        updateTipView();


    }

    private void updateTipView() {
        // The tip row appears only for a tip above 0; a tip of 0 hides it, and so does unparsable
        // input in the payment step, which stores 0.
        if (order.getTip() > 0) {
            llTip.setVisibility(View.VISIBLE);
            txtTip.setText(YamFormatUtils.getMoney(order.getTip()));
        } else {
            llTip.setVisibility(View.GONE);
        }
        // The total is read from the order again here, so it follows any change made since the
        // view was built.
        txtTotal.setText(YamFormatUtils.getMoney(order.getTotal()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView");
        View view = inflater.inflate(R.layout.order_review, container, false);
        setupView(view);

        return view;
    }

    @Override
    public void onNext() {

        super.onNext();
    }

    private void setupView(View v) {
        RelativeLayout rlExpandableButton = v.findViewById(R.id.rlExpandableButtom);
        imgExpandable = v.findViewById(R.id.img_expandable);
        TextView txtCountItems = v.findViewById(R.id.txtCountItems);
        TextView txtSubtotal = v.findViewById(R.id.txt_subtotal);
        LinearLayout llDelivery = v.findViewById(R.id.ll_delivery);
        TextView txtDelivery = v.findViewById(R.id.txt_delivery);
        LinearLayout llTaxes = v.findViewById(R.id.ll_taxes);
        TextView txtTaxes = v.findViewById(R.id.txt_taxes);
        llTip = v.findViewById(R.id.ll_tip);
        txtTip = v.findViewById(R.id.txt_tip);
        LinearLayout llDiscount = v.findViewById(R.id.ll_discount);
        TextView txtDiscount = v.findViewById(R.id.txt_discount);
        txtTotal = v.findViewById(R.id.txtTotal);
        expandableLayout = v.findViewById(R.id.expandableLayout);
        TextView txtNotes = v.findViewById(R.id.txtNotes);
        // All optional rows start hidden, and each is shown below only when its amount is above 0.
        llDelivery.setVisibility(View.GONE);
        llTaxes.setVisibility(View.GONE);
        llTip.setVisibility(View.GONE);
        llDiscount.setVisibility(View.GONE);

        txtCountItems.setText(String.format(Locale.getDefault(), getString(R.string.fmt_d_items), storeCart.itemsCount));//POner la cantidad de items
        // The order's serve must already be set here, since it is dereferenced; a delivery cost of
        // 0 keeps the row hidden.
        if (order.getServe().getCost() > 0) {
            llDelivery.setVisibility(View.VISIBLE);
            txtDelivery.setText(YamFormatUtils.getMoney((float) order.getServe().getCost()));
        }
        if (storeCart.tax > 0) {
            llTaxes.setVisibility(View.VISIBLE);
            txtTaxes.setText(YamFormatUtils.getMoney(storeCart.tax));
        }
        if (storeCart.discount > 0) {
            llDiscount.setVisibility(View.VISIBLE);
            txtDiscount.setText(YamFormatUtils.getMoney(storeCart.discount));
        }
        updateTipView();
        txtSubtotal.setText(YamFormatUtils.getMoney(storeCart.subtotal));
        txtTotal.setText(YamFormatUtils.getMoney(order.getTotal()));

        // Items from the cart are listed vertically through RVCheckoutItemsAdapter.
        RecyclerView recItems = v.findViewById(R.id.recItems);
        recItems.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        RVCheckoutItemsAdapter adapter = new RVCheckoutItemsAdapter();

        recItems.setAdapter(adapter);
        adapter.setItems(storeCart, getContext());

        // The fragment handles the tap itself, and onClick tells the row apart by its id.
        rlExpandableButton.setOnClickListener(this);

        txtNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(TAG, "Seteamos notes: ");
                // Each edit replaces the order's notes with the whole current text, so clearing
                // the field sets empty notes.
                order.setNotes(s.toString());
            }
        });
    }


    public void setOrder(NewOrder order) {
        this.order = order;
    }


    @Override
    public void onClick(View v) {
        // The layout is toggled first and the icon is then chosen from the new state: expanded
        // shows ic_expand, collapsed shows ic_collapse.
        if (v.getId() == R.id.rlExpandableButtom) {
            expandableLayout.toggle();
            if(expandableLayout.isExpanded()) {
                imgExpandable.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand));
            } else {
                imgExpandable.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapse));
            }
        }

    }
}
