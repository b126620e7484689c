/*
 * Wizard step that chooses how an order will be paid and writes the choice into the NewOrder it
 * was given. setupView binds the views, then either reuses the order's stored pay method or asks
 * UserService for the user's methods. That reply is filtered by the store's online and cash
 * settings, given commissions, and passed to updateView, which selects and shows one method. A
 * pick in the PaymentMethods dialog, a card returned from NewCard, or a bill chosen in the spinner
 * each updates currentPayMethod and the order together. nextIf lets the wizard advance only once
 * currentPayMethod is set.
 */
package io.cynodex.app.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.fcannizzaro.materialstepper.AbstractStep;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.NewCard;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.dialogs.PaymentMethods;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.PayMethod;
import io.cynodex.app.models.StoreCart;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderPayment extends AbstractStep {
    private static final String TAG = "orderPayment";
    /**
     * Request code used to start NewCard; onActivityResult acts only on results carrying it.
     */
    private static final int NEW_CARD = 6;
    private TextView txtTip;
    private CardView cvTip;
    private TextView lblComm;
    private Spinner spnBill;
    private LinearLayout llBill;
    private String error;
    /**
     * Attached by newInstance through setOrder before the view is built, because setupView and the
     * callbacks read and write it.
     */
    private NewOrder order;
    /**
     * Selected method; getPayMethods resets it to null and updateView picks one, and nextIf
     * refuses to advance while it is null.
     */
    private PayMethod currentPayMethod;
    /**
     * Methods shown in the dialog and read by updateView; getPayMethods fills it from the service
     * reply plus an optional cash entry.
     */
    private List<PayMethod> payMethods;
    private ImageView imgIcon;
    private TextView txtAlias;
    private TextView txtDescriptor;
    private Button newCard;
    private Button changeCard;
    private View cardPayMethod;
    private TextView txtNoAcceptOnline;
    /**
     * Id of a card just added through NewCard, or 0 for none; while it is above 0, updateView
     * selects that card instead of the current one.
     */
    private int addedPayMethod = 0;

    /**
     * Cart read from the global info holder; it supplies the user id, the store's payment settings
     * and the total used for commissions.
     */
    private StoreCart storeCart;


    public static OrderPayment newInstance(NewOrder order) {
        OrderPayment orderPayment = new OrderPayment();
        orderPayment.setOrder(order);

        return orderPayment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreate confirm");
        storeCart = ApiGlobalInfo.getInstance().getStoreShopCart();

    }

    @Override
    public String name() {
        return App.getAppContext().getString(R.string.payment);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView");
        View view = inflater.inflate(R.layout.order_confirm, container, false);
        setupView(view);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed activity leaves the current selection as it was.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case NEW_CARD:
                Log.d(TAG, "onActivityResult: Llego nueva tarjeta : " + data);
                // The new card's id is kept and the list fetched again, so updateView can find the
                // card in the fresh list and select it.
                addedPayMethod =  data.getIntExtra("methodId", 0);
                getPayMethods();
                break;
        }
    }


    private void setupView(View v) {
        imgIcon = v.findViewById(R.id.imgIcon);
        txtAlias = v.findViewById(R.id.txtAlias);
        txtDescriptor = v.findViewById(R.id.txtDescriptor);
        cardPayMethod = v.findViewById(R.id.card_pay_method);
        llBill = v.findViewById(R.id.llBill);
        spnBill = v.findViewById(R.id.spnBill);
        lblComm = v.findViewById(R.id.lblComm);
        cvTip = v.findViewById(R.id.cv_tip);
        txtTip = v.findViewById(R.id.txt_tip);
        txtNoAcceptOnline = v.findViewById(R.id.txt_not_accept_online);
        // The tip card starts hidden; updateView shows it for any serve other than pickup.
        cvTip.setVisibility(View.GONE);
        newCard = v.findViewById(R.id.btnNewPaymentMethod);
        changeCard = v.findViewById(R.id.btnChangePayment);
        newCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NewCard.class);
                startActivityForResult(intent, NEW_CARD);
            }
        });

        // One listener serves both the change button and the method card; it opens a dialog over
        // the current list.
        View.OnClickListener payMethodClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                PaymentMethods listPaymentMethods = new PaymentMethods();
                listPaymentMethods.setMethods(payMethods);
                listPaymentMethods.setListener(new IOnChangeListener() {
                    @Override
                    public void onChange(Object selected) {
                        // Clearing the added-card id first stops updateView from replacing the
                        // user's pick with that card.
                        addedPayMethod = 0;
                        currentPayMethod = (PayMethod) selected;
                        order.setPayMethod(currentPayMethod);
                        updateView();
                    }
                });
                listPaymentMethods.show(fm, "change payment");
            }
        };
        txtTip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(TAG, "Seteamos tips: ");
                // Empty or unparsable text sets a tip of 0: "abc" gives 0, "2.5" gives 2.5.
                if (!s.toString().isEmpty())
                    try {
                        order.setTip(Float.parseFloat(s.toString()));
                    } catch (Exception e) {
                        order.setTip(0);
                    }
                else
                    order.setTip(0);
            }
        });
        changeCard.setOnClickListener(payMethodClickListener);
        cardPayMethod.setOnClickListener(payMethodClickListener);

        // A method already stored in the order, for example when the view is rebuilt, is shown
        // again without a network call.
        if (order.getPayMethod() != null) {
            currentPayMethod = order.getPayMethod();
            updateView();
        } else {
            getPayMethods();
        }


    }

    private void getPayMethods() {

        final UserService userService = new UserService(getContext());
        userService.getPayMethods(storeCart.id_user, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // A reply reaching a step that has left the wizard is dropped; a new view asks
                // again.
                if (!isAdded()) return;
                // The previous selection is dropped so that updateView chooses again from the new
                // list.
                currentPayMethod = null;
                order.setPayMethod(null);
                payMethods = result.pay_methods;
                // Stores that take no online payment get an emptied list and both card buttons
                // hidden, which leaves at most the cash entry.
                if(!storeCart.store.accept_online_pay) {
                    payMethods.clear();
                    newCard.setVisibility(View.GONE);
                    changeCard.setVisibility(View.GONE);
                    txtNoAcceptOnline.setVisibility(View.VISIBLE);
                }

                // Commissions are worked out before cash is appended, so the cash entry is never
                // passed through calcCommisions.
                if (storeCart.store.payCommToUser) calcCommisions(payMethods);

                if (storeCart.store.accept_cash) {
                    PayMethod cash = new PayMethod();
                    cash.type = "cash";
                    cash.alias = getString(R.string.cash);
                    cash.subtype = "cash";

                    payMethods.add(cash);
                }
                updateView();
            }

            @Override
            public void onApiActionResponseError(String errorMessage) {
                Toast.makeText(mStepper, "Error:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gives every method the same commission, based on the cart total plus the serve cost. Example
     * with a total of 90 and a cost of 10: US gives 100 × 0.029 + 0.3 = 3.2, and any other country
     * gives 100 × 0.039 + 6 = 9.9.
     */
    private void calcCommisions(List<PayMethod> payMethods) {
        for (PayMethod pm : payMethods) {

            if (storeCart.store.country.equals("US"))
                pm.commision = (storeCart.total + order.getServe().getCost())  * 0.029 + 0.3;
            else
                pm.commision = (storeCart.total + order.getServe().getCost()) * 0.039 + 6;

        }
    }

    private void updateView() {

        // With an empty list the card shows the 'none' text in red and no method is chosen after a
        // fetch, so nextIf will refuse to advance.
        if (payMethods.isEmpty()) {
            txtAlias.setText(getResources().getString(R.string.none));
            txtAlias.setTextColor(getResources().getColor(R.color.ggRed));
            txtDescriptor.setVisibility(View.GONE);
            return;
        }
        int index = 0;
        cardPayMethod.setVisibility(View.VISIBLE);

        // A freshly added card wins: its index is looked up and the current method cleared, so the
        // next block selects that card.
        if(addedPayMethod > 0) {
            index = getAddedIndex();
            order.setPayMethod(null);
            currentPayMethod = null;
            Log.d(TAG, "updateView: Hay nuevo metodo : " + addedPayMethod + " index: " + index);
        }

        // Without an added card or an earlier pick, the first entry (index 0) is the default.
        if (currentPayMethod == null) {
            currentPayMethod = payMethods.get(index);
        }

        // Written back on every call so the order matches what the card shows.
        order.setPayMethod(currentPayMethod);
        Log.d(TAG, "updateView: PayMethod: " + currentPayMethod);
        txtAlias.setText(currentPayMethod.alias);
        // Cards show their description through the ending-number format and hide the bill picker;
        // cash shows the bill spinner, whose choice is stored on the method.
        if (!currentPayMethod.type.equals("cash")) {
            txtDescriptor.setText(String.format(Locale.getDefault(), getString(R.string.ending_number_card),
                    currentPayMethod.description));
            llBill.setVisibility(View.GONE);
        } else {
            txtDescriptor.setText(currentPayMethod.description);
            setupSpinner();
            llBill.setVisibility(View.VISIBLE);
        }

        // A commission above 0 is shown as "+(amount)"; otherwise the label is only emptied and
        // its visibility is left unchanged.
        if (currentPayMethod.commision > 0) {
            lblComm.setText(String.format(Locale.getDefault(), "+(%s)", YamFormatUtils.getMoney((float) currentPayMethod.commision)));
            lblComm.setVisibility(View.VISIBLE);

        } else {
            lblComm.setText("");
        }
        // The theme-aware getDrawable overload exists from Lollipop on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgIcon.setImageDrawable(getResources().getDrawable(currentPayMethod.getDrawable(), getContext().getTheme()));
        } else {
            imgIcon.setImageDrawable(getResources().getDrawable(currentPayMethod.getDrawable()));
        }

        // The tip card is shown when a serve is set and is not pickup; nothing in updateView hides
        // it again.
        if (order.getServe() != null && !order.getServe().getRealName().equals("pickup")) {
            cvTip.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns the position of the method whose id matches addedPayMethod, or 0 when none matches,
     * in which case the first method is chosen.
     */
    private int getAddedIndex() {
        for (PayMethod pm : payMethods ) {
            if (pm.id_paymethod == addedPayMethod) {
                return payMethods.indexOf(pm);
            }
        }
        return 0;
    }

    private void setupSpinner() {
        // Each rate gives the smallest multiple of that rate strictly above the total, and repeats
        // are skipped. For a total of 137.5: 50→150, 100→200, 200→200 (skipped), 500→500 and
        // 1000→1000, giving [150, 200, 500, 1000].
        int[] billRates = new int[]{50, 100, 200, 500, 1000};
        final List<Integer> list = new ArrayList<>();
        double total = order.getTotal();
        for (int rate : billRates) {
            int amount = (int) ((total + rate) / rate) * rate;

            if (list.indexOf(amount) == -1) list.add(amount);
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, list);

        spnBill.setAdapter(dataAdapter);
        spnBill.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                // Calls with no item view are ignored, so no bill is stored from them.
                if (view == null) return;

                // The chosen amount is stored as text on the cash method, and the order is updated
                // with it.
                currentPayMethod.bill = list.get(pos).toString();
                order.setPayMethod(currentPayMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }


    @Override
    public boolean nextIf() {
        // With no method the error text is set; the stepper reads it back through error().
        if (currentPayMethod == null) {
            setError(getString(R.string.must_select_paymethod));
            return false;
        }

        return true;
    }

    @Override
    public String error() {
        return error;
    }

    public void setError(String msg) {
        error = msg;
    }

    public void setOrder(NewOrder order) {
        this.order = order;
    }
}
