/*
 * Stepper step where the user picks how an order is fulfilled: pickup, delivery or provider.
 * onCreate takes the store cart, and onCreateView builds a Serve for each type the store offers
 * and shows its cost on a card. It then picks a default, and changeServeType highlights the chosen
 * card, swaps in that serve's views and stores it in the shared NewOrder. nextIf decides whether
 * the stepper may advance and leaves a message for error(). Slot and address screens report back
 * through onActivityResult into the order's current serve.
 */
package io.cynodex.app.wizard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.VerifyPhoneActivity;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.models.Slot;
import io.cynodex.app.models.Store;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.models.User;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.Locale;

public class OrderDeliveryMethod extends AbstractStep {

    private static final String TAG ="orderSettle";
    /**
     * Shared with the rest of the wizard; must be set before the view is built, since
     * setupServeTypes and nextIf read it.
     */
    private NewOrder order;
    private CardView cvPickup;
    private CardView cvDelivery;
    private CardView cvProvider;
    private CardView cvServeSelected;
    private TextView txtNotDeliveryMethods;
    private LinearLayout llContent;
    private StoreCart storeCart;
    private NestedScrollView scrollView;
    /**
     * Address id returned by the address screen, or 0 when the result carries none.
     */
    private int addedAddress = 0;
    private TextView txtDeliveryBy;

    /**
     * Each stays null unless the store offers that type, in which case setupServeTypes creates it.
     */
    private ServePickup servePickup=null;
    private ServeDelivery serveDelivery=null;
    private ServeProvider serveProvider=null;

    private TextView txtCostPickup;
    private TextView txtCostDelivery;
    private TextView txtCostProvider;
    /**
     * Rebuilt on every changeServeType; the delivery change listener refreshes it when it exists.
     */
    private ServeSelected serveSelected =null;
    private String error;

    /**
     * Factory that injects the order; the stepper calls onCreate and onCreateView later.
     */
    public static OrderDeliveryMethod newInstance(NewOrder order){
        OrderDeliveryMethod wizardDeliveryMethod = new OrderDeliveryMethod();
        wizardDeliveryMethod.setOrder(order);
        return wizardDeliveryMethod;
    }

    @Override
    public boolean nextIf() {
        boolean validate=true;

        Serve serve=order.getServe();
        User user = ApiService.getInstance().getUserInfo();


        if(serve==null) {
            validate=false;
            setError(getString(R.string.must_select_serve_type));
        }

        else if (!user.phone_checked){
            validate=false;
            // Offers the verification screen in a dialog while also blocking the step.
            setupDialogVerifyPhone();
            setError(getString(R.string.verify_phone_required));
        }

        else if((serve.getRealName().toLowerCase().equals("delivery") || serve.getRealName().toLowerCase().equals("provider")) && !serve.isValidAddress()) {
            validate = false;
            setError(getString(R.string.no_address_selected));
        }
        else if(serve.getMinimum()>order.getTotal())
        {
            validate = false;
            setError(String.format(Locale.getDefault(),getString(R.string.this_server_type_require_minimum), YamFormatUtils.getMoney((float) serve.getMinimum())));
        }
        return validate;
    }

    @Override
    public String error() { return error; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"OnCreate delivery");
        // Read here so the cart's store is ready when onCreateView calls setupServeTypes.
        storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();
    }

    @Override
    public String name() {
        return App.getAppContext().getString(R.string.delivery_info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"OnCreateView");
        View view = inflater.inflate(R.layout.order_delivery_method, container, false);
        setupView(view);
        return view;
    }

    @Override
    public void onNext() {
        super.onNext();
    }

    private void setupView(View view) {

        scrollView = view.findViewById(R.id.scroll_view);
        txtNotDeliveryMethods = view.findViewById(R.id.txt_not_delivery_methods);
        txtCostPickup = view.findViewById(R.id.txt_cost_pickup);
        txtCostDelivery = view.findViewById(R.id.txt_cost_delivery);
        txtCostProvider = view.findViewById(R.id.txt_cost_provider);
        txtDeliveryBy = view.findViewById(R.id.txt_delivery_by);
        cvServeSelected = view.findViewById(R.id.cardServeSelected);

        cvPickup = view.findViewById(R.id.cv_pickup);
        cvDelivery = view.findViewById(R.id.cv_delivery);
        cvProvider = view.findViewById(R.id.cv_provider);
        llContent = view.findViewById(R.id.llServiceContent);

        cvPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("DeliveryMethod","Dio click: pickuo ");
                changeServeType(servePickup);
                // Pickup passes false and the address-based types pass true; every option then
                // scrolls to the selected-serve card.
                scrollToDown(false);
            }
        });
        cvDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("DeliveryMethod","Dio click: delivery");
                changeServeType(serveDelivery);
                scrollToDown(true);
            }
        });
        cvProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("DeliveryMethod","Dio click: provider");
                changeServeType(serveProvider);
                scrollToDown(true);
            }
        });
        setupServeTypes();
    }

    /**
     * Serves are built only when the store has serve types and is not in-store only. Otherwise the
     * "no delivery methods" text stays visible and no serve is selected.
     */
    private void setupServeTypes() {

        Store store=storeCart.store;

        if(store.hasServeTypes() && !store.hasOnlyInStore()) {
            txtNotDeliveryMethods.setVisibility(View.GONE);

            if (store.hasPickup()) {
                servePickup = new ServePickup(getContext(),order);
                txtCostPickup.setText(servePickup.getCost()==0? getString(R.string.free) : YamFormatUtils.getMoney((float) servePickup.getCost()));
                cvPickup.setVisibility(View.VISIBLE);
            }
            if (store.hasDelivery()) {
                // When delivery data changes, the cost and "delivery by" text are redrawn from the
                // serve's data. The summary card is refreshed if one is showing.
                serveDelivery = new ServeDelivery(getContext(), order, new IOnChangeListener() {
                    @Override
                    public void onChange(Object data) {
                        Log.d(TAG, "onChange:" + data);

                        txtCostDelivery.setText(serveDelivery.getCost()==0? getString(R.string.free) : YamFormatUtils.getMoney((float) serveDelivery.getCost()));
                        txtDeliveryBy.setText(String.format(Locale.getDefault(),getResources().getString(R.string.delivery_provided_by),serveDelivery.serveType.serveData.deliveryBy));
                        if (serveSelected != null)
                            serveSelected.updateView(serveDelivery);

                    }
                });
                txtCostDelivery.setText(serveDelivery.getCost()==0? getString(R.string.free) : YamFormatUtils.getMoney((float) serveDelivery.getCost()));
                // Before any change event, the store's short name is shown as the one delivering.
                txtDeliveryBy.setText(String.format(Locale.getDefault(),getResources().getString(R.string.delivery_provided_by),storeCart.store.getShortName()));
                cvDelivery.setVisibility(View.VISIBLE);
            }
            if (store.hasProvider()) {
                serveProvider = new ServeProvider(getContext(),order);
                txtCostProvider.setText(serveProvider.getCost()==0? getString(R.string.free) : YamFormatUtils.getMoney((float) serveProvider.getCost()));
                cvProvider.setVisibility(View.VISIBLE);
            }

            // An order that already has a serve keeps it; otherwise a default is chosen.
            if(order.getServe()==null) {
                initServe();
            }


            // Runs even for an existing serve so its views are rebuilt for this fresh layout; a
            // null serve here would fail on getRealName.
            changeServeType(order.getServe());
        }
    }

    /**
     * Preference is delivery, then pickup, then provider, among the types the store offers.
     */
    private void initServe() {

        if (storeCart.store.hasDelivery())
        {
            order.setServe(serveDelivery);
        }
        else if (storeCart.store.hasPickup())
        {
            order.setServe(servePickup);
        }
        else if (storeCart.store.hasProvider())
        {
            order.setServe(serveProvider);
        }
    }


    public void setOrder(NewOrder order) {
        this.order = order;
    }

    /**
     * All cards are reset to white first, so exactly one is highlighted; a name other than the
     * three cases leaves none highlighted. The order is updated last, after its views are in
     * place.
     */
    private void changeServeType(Serve type){
        cvPickup.setCardBackgroundColor(Color.WHITE);
        cvDelivery.setCardBackgroundColor(Color.WHITE);
        cvProvider.setCardBackgroundColor(Color.WHITE);

        switch (type.getRealName()){
            case "pickup":
                cvPickup.setCardBackgroundColor(getResources().getColor(R.color.colorAccentLight));
                break;
            case "delivery":
                cvDelivery.setCardBackgroundColor(getResources().getColor(R.color.colorAccentLight));
                break;
            case "provider":
                cvProvider.setCardBackgroundColor(getResources().getColor(R.color.colorAccentLight));
                break;
        }
        serveSelected = new ServeSelected(getContext());

        llContent.removeAllViews();
        llContent.addView(type.getView(getContext()));
        cvServeSelected.removeAllViews();
        cvServeSelected.addView(serveSelected.getView(type));
        order.setServe(type);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: "+resultCode);
        // Only RESULT_OK results are handled, and both cases act on whichever serve the order
        // holds now.
        if (resultCode == Activity.RESULT_OK) {
            //Refrescar items
            if(requestCode==Slot.SLOT_CHANGE){
                // The chosen slot arrives as a Serializable extra under "result".
                Slot slot = (Slot) data.getExtras().getSerializable("result");
                order.getServe().setSlot(slot);
                order.getServe().refreshView();
            }
            // Request code 2 carries an address id; the serve reloads with it in a bundle,
            // defaulting to 0.
            if(requestCode==2){
                Log.d(TAG, "onActivityResult: Actualizando info");
                addedAddress = data.getIntExtra("addressId",0);

                Bundle bundle = new Bundle();
                bundle.putInt("addressId",data.getIntExtra("addressId",0));
                order.getServe().reload(bundle);
            }
        }
    }

    /**
     * Confirming starts phone verification and then dismisses the dialog.
     */
    private void setupDialogVerifyPhone()
    {
        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.verify_phone))
                .setContentText(getString(R.string.verify_phone_message))
                .setConfirmText(getString(R.string.verify_phone_go));

        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                startPhoneCheck();
                sweetAlertDialog.dismissWithAnimation();
            }
        });
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        pDialog.show();
    }

    private void startPhoneCheck(){

        // Posts the launch to the main looper; the "finish" extra is set to true for
        // VerifyPhoneActivity.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), VerifyPhoneActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("finish",true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * The card position is read when the runnable runs, 700 ms later, after the views were
     * swapped, not at call time.
     */
    private void scrollToDown(boolean openKb){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0,(int) cvServeSelected.getY());
            }
        }, 700);
    }

    /**
     * Set by nextIf and returned by error() when the step refuses to advance.
     */
    public void setError(String error) {
        this.error = error;
    }

}
