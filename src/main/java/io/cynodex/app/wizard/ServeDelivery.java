/*
 * Offers home delivery to one of the user's saved addresses, shown as a single-choice list.
 * getView inflates the layout, binds the widgets and then calls loadInfo. loadInfo copies the slot
 * chosen in NewOrder and asks UserService for the user's addresses. When they arrive,
 * refreshAddress fills the list and picks a starting address. Each time an address is picked, it
 * is written to the order and, when the store uses external delivery pricing, a price request
 * runs. That request stores its result on serveType for getCost and then notifies the change
 * listener.
 */
package io.cynodex.app.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.NewAddressMapsActivity;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.IOnChangeListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.api.UserService;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.ui.OptionsAddressAdapter;
import io.cynodex.app.utils.UiUtils;
import io.cynodex.app.utils.YamFormatUtils;

import java.util.List;

public class ServeDelivery extends Serve implements View.OnClickListener {

    private static final String TAG = "srvDelivery";


    /**
     * Stays null until the address request answers; isValidAddress, the click handler and
     * getServeData all index into it.
     */
    private       List<Address>  addresses;
    private StoresService stores;

    /**
     * Called with the chosen address once an external price request ends, on success or on error;
     * may be null.
     */
    private IOnChangeListener listener;


    private TextView lblNoAddress;
    private TextView lblAddressLine1;
    private ListView lstAddress;
    private NewOrder order;

    public ServeDelivery(Context context, NewOrder newOrder, IOnChangeListener listener) {
        super(context);
        this.order = newOrder;
        // Looks up the "delivery" entry of the store in the shared cart.
        this.serveType = storeCart.store.getServeType("delivery");
        this.listener = listener;
    }

    public View getView(Context context) {
        View view = View.inflate(context, R.layout.service_type_delivery, null);

        // Created only on the first getView call.
        if (stores == null) stores = new StoresService(context);

        setupView(view);

        return view;
    }

    private void setupView(View view) {

        Button btnNew = view.findViewById(R.id.btnNewAddress);

        lblNoAddress = view.findViewById(R.id.lblNoAddress);
        lblAddressLine1 = view.findViewById(R.id.lblAddressLine1);

        lstAddress = view.findViewById(R.id.lstAddress);

        btnNew.setOnClickListener(this);

        // Called after the widgets are bound, because the address callback writes into lstAddress
        // and both labels.
        loadInfo();
    }

    @Override
    protected void loadInfo() {
        // Runs first so slot is in place before the address request ends.
        this.getSlots();
        this.getAddress();

    }

    private void getAddress() {

        UserService userService = new UserService(context);

        // Asynchronous: the result arrives later through the callback. An error is ignored, so
        // addresses keeps its last value.
        userService.getUserAddress(this.storeCart.id_user, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                addresses = result.addresses;
                refreshAddress();
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    private void getSlots() {
        // The slot is only replaced when the order has one; otherwise the earlier value stays, and
        // getServeData needs a non-null slot.
        if (this.order.getSlotSelected() != null) {
            this.slot = this.order.getSlotSelected();

        }
    }

    @Override
    public void refreshView() {

    }

    private void refreshAddress() {
        // A null or empty list leaves the list view and labels as they were.
        if (this.addresses != null) {
            if (!this.addresses.isEmpty()) {

                OptionsAddressAdapter adapter = new OptionsAddressAdapter(context, this.addresses);

                this.lstAddress.setAdapter(adapter);
                // Single choice gives getServeData exactly one checked position to read.
                this.lstAddress.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                this.lstAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        CheckedTextView t = (CheckedTextView) view;

                        Log.d(TAG, "onItemClick: Name: " + t.getText() + " - " + t.isChecked());

                        // The click position indexes straight into addresses, so the adapter must
                        // show the items in list order.
                        lblNoAddress.setText(addresses.get(position).getAlias());
                        lblAddressLine1.setText(addresses.get(position).getAddressLine1());
                        order.setAddressSelected(addresses.get(position));
                        getDeliveryPrice(addresses.get(position));
                    }
                });
                UiUtils.setListViewHeightBasedOnChildren(lstAddress);
                this.setActiveAddress();


            }
        }
    }

    private void setActiveAddress() {

        // Precedence is: an address just added (bundle) first, then the order's earlier choice,
        // then the primary address, then index 0.
        int i = 0; // La direccion seleccionada de default es la primera

        if (bundle != null) { // Si es un address recien agregado, selecciona por el addressId, sino sera el primero

            // For example, with bundle addressId 7 and list ids [3, 7], i is 1. If 7 is not in the
            // list, i falls back to 0 even when the order already held a choice.
            i = this.getAddedIndex();

        } else if (this.order.addressSelected != null) { // En caso de que ya habia una seleccion, toma esa

            i = this.getSelectedIndex();

        } else {
            i = this.getPrimaryIndex();
        }

        lblNoAddress.setText(addresses.get(i).getAlias());
        lblAddressLine1.setText(addresses.get(i).getAddressLine1());
        // Marking the row checked keeps getCheckedItemPosition in getServeData in line with the
        // labels and the order.
        lstAddress.setItemChecked(i, true);
        order.setAddressSelected(addresses.get(i));
        // The starting address also gets its price, just as one picked by a click does.
        this.getDeliveryPrice(addresses.get(i));
    }

    private void getDeliveryPrice(Address address){
        // Without serveData or with extDelivery off, no request is made and the listener is not
        // called; getCost then returns the fixed price.
        if(this.serveType.serveData != null && this.serveType.serveData.extDelivery) {
            StoresService stores = new StoresService(context);
            LatLng ll = new LatLng(address.getLatitude(), address.getLongitude());
            stores.extDeliveryCost(this.storeCart.store.id_store, ll, new IApiResponseListener() {
                @Override
                public void onApiActionResponse(ApiResult result) {
                    // The price is written onto the shared serveType, so getCost returns it from
                    // now on.
                    serveType.deliveryPrice = result.deliveryPrice;
                    if(listener != null) listener.onChange(address);
                }

                @Override
                public void onApiActionResponseError(String error) {
                    // An earlier address's price no longer holds: getCost falls back to the fixed
                    // price.
                    serveType.deliveryPrice = null;
                    Toast.makeText(context, "Error: " + error, Toast.LENGTH_SHORT).show();
                    if(listener != null) listener.onChange(address);
                }
            });

        }
    }

    @Override
    public String getName() {
        return App.getAppContext().getString(R.string.delivery);
    }

    @Override
    public double getCost(){
        // For example, with extDelivery on and a fetched price of 45, this returns 45. Before any
        // fetch, or after a failed one, deliveryPrice is null and serveType.price is returned.
        if(this.serveType.serveData != null && this.serveType.serveData.extDelivery && this.serveType.deliveryPrice != null)
            return this.serveType.deliveryPrice.price;
        else
            return this.serveType.price;
    }

    private int getAddedIndex() {

        // A missing key gives 0, which then matches only an address whose id is 0.
        int addressId = 0;

        if (bundle != null) addressId = bundle.getInt("addressId", 0);


        // Returns the index of the first address whose id matches, or 0 if none does.
        for (Address x : this.addresses) {
            if (x.getAddressId() == addressId) {
                Log.d(TAG, "setActiveAddress: Agregada : " + x);
                return this.addresses.indexOf(x);
            }
        }

        return 0;
    }

    private int getSelectedIndex() {

        for (Address x : this.addresses) {
            // Matches by id rather than by object, so a choice made against an earlier load still
            // finds its place in the newly fetched list.
            if (x.getAddressId() == this.order.getAddressSelected().getAddressId()) {
                Log.d(TAG, "setActiveAddress: Selected : " + x);
                return this.addresses.indexOf(x);
            }
        }

        return 0;
    }

    private int getPrimaryIndex() {

        // Returns the first address flagged primary, or 0 if none is flagged.
        for (Address x : this.addresses) {
            if (x.isPrimary()) {
                Log.d(TAG, "setActiveAddress: Seleccionando primary : " + x);
                return this.addresses.indexOf(x);
            }
        }


        return 0;
    }

    @Override
    public boolean isValidAddress() {
        return this.addresses != null && this.addresses.size() > 0;
    }

    @Override
    public String getServeData() {
        // For example, this returns {"slot":"<DateToJSON of slotDelivery>","addressId":12}. It
        // needs slot to be set and a row to be checked, because an unchecked list gives position
        // -1.
        return "{\"slot\":\"" + YamFormatUtils.DateToJSON(this.slot.slotDelivery) + "\",\"addressId\":" + this.addresses.get(lstAddress.getCheckedItemPosition()).getAddressId() + "}";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNewAddress) {
            this.addNewAddress(v);
        }
    }

    private void addNewAddress(View view) {
        // Needs context to be an Activity; the result comes back to it under request code 2.
        Intent intent = new Intent(this.context, NewAddressMapsActivity.class);

        ((Activity) context).startActivityForResult(intent, 2);
    }

    @Override
    public String getImage() {
        return "/images/icons/svg/dynamic/city-delivery-icon.svg";
    }

    @Override
    public String getRealName() {
        return "delivery";
    }

    @Override
    public int getTitle() {
        return R.string.same_day_delivery;
    }

    @Override
    public boolean isValid() {
        // Always valid; address checks go through isValidAddress.
        return true;
    }
}
