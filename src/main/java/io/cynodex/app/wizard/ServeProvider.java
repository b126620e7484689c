/*
 * Offers serving through a provider at one of the user's addresses, chosen in a Spinner, together
 * with an HTML note taken from the ServeType. getView inflates the layout, binds the widgets and
 * calls loadInfo. loadInfo shows the note at once and fetches the addresses asynchronously.
 * refreshAddress then fills the spinner, or shows the no-address label, and picks a starting
 * address. The order's address is set only through the spinner's selection listener. The cost is
 * always the fixed price.
 */
package io.cynodex.app.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.activities.NewAddressMapsActivity;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.api.UserService;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.ui.AddressAdapter;

import java.util.List;

public class ServeProvider extends Serve implements View.OnClickListener{


    private static final String TAG = "srvProvider";


    private StoresService stores;
    private NewOrder order;
    /**
     * Null until the address request answers; refreshView and getServeData read it.
     */
    private List<Address> addresses;


    private TextView lblNoAddress;
    private TextView lblInfo;

    private Spinner spnAddress;
    private Button btnNew;

    public ServeProvider(Context context, NewOrder newOrder) {
        super(context);
        this.order  = newOrder;
        // Looks up the "provider" entry of the store in the shared cart.
        this.serveType = this.storeCart.store.getServeType("provider");
    }


    @Override
    protected void loadInfo() {

        this.getAddress();
        // Runs before the addresses arrive. It needs serveData to be non-null and lblInfo to be
        // bound, so loadInfo must follow setupView.
        lblInfo.setText(Html.fromHtml(this.serveType.serveData.info));

    }

    @Override
    public String getName(){
        return App.getAppContext().getString(R.string.provider_title);
    }

    @Override
    public double getCost(){
        return this.serveType.price;
    }

    @Override
    public void refreshView() {

        // Redraws from the cached list without a new request; the widgets from getView must exist.
        this.refreshAddress();


    }

    private void refreshAddress(){
        // A null or empty list hides the spinner and shows the no-address label.
        if(this.addresses != null && !this.addresses.isEmpty()){
            this.lblNoAddress.setVisibility(View.GONE);
            this.spnAddress.setVisibility(View.VISIBLE);
            AddressAdapter adapter = new AddressAdapter(context,this.addresses);
            spnAddress.setAdapter(adapter);
            spnAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Reads the spinner's current position, which gives the same index as i.
                    order.setAddressSelected(addresses.get(spnAddress.getSelectedItemPosition()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // Runs after the listener is attached, so the setSelection call in setActiveAddress
            // can pass the choice on to the order.
            this.setActiveAddress();


        }else{
            this.lblNoAddress.setVisibility(View.VISIBLE);
            this.spnAddress.setVisibility(View.GONE);
        }
    }

    private void setActiveAddress(){
        int i;

        // Same precedence as delivery: an address just added, then the order's earlier choice,
        // then the primary address, then index 0.
        if(bundle != null){ // Si es un address recien agregado, selecciona por el addressId, sino sera el primero

            i = this.getAddedIndex();

        }else if(this.order.addressSelected != null){ // En caso de que ya habia una seleccion, toma esa

            i = this.getSelectedIndex();

        }else{
            i = this.getPrimaryIndex();
        }

        spnAddress.setSelection(i);
    }

    private int getAddedIndex(){

        int addressId = 0;

        // For example, with bundle addressId 7 and list ids [3, 7], the loop returns 1. A missing
        // key or an unknown id gives 0.
        if(bundle != null) addressId = bundle.getInt("addressId",0);


        for(Address x: this.addresses) {
            if(x.getAddressId() == addressId){
                Log.d(TAG,"setActiveAddress: Agregada : " + x);
                return this.addresses.indexOf(x);
            }
        }

        return 0;
    }

    private int getSelectedIndex() {

        for(Address x: this.addresses) {
            // Matches by id so an earlier choice maps onto the newly fetched list.
            if(x.getAddressId() == this.order.getAddressSelected().getAddressId()){
                Log.d(TAG,"setActiveAddress: Selected : " + x);
                return this.addresses.indexOf(x);
            }
        }

        return 0;
    }

    private int getPrimaryIndex(){

        // Returns the first primary address, or 0 if none is flagged.
        for(Address x: this.addresses) {
            if(x.isPrimary()){
                Log.d(TAG,"setActiveAddress: Seleccionando primary : " + x);
                return this.addresses.indexOf(x);
            }
        }


        return 0;
    }

    public View getView(Context context) {
        View view = View.inflate(context, R.layout.service_type_provider, null);

        // Created only on the first getView call.
        if(this.stores == null) this.stores = new StoresService(context);

        setupView(view);


        return view;
    }


    private void setupView(View view){

        spnAddress = view.findViewById(R.id.spnAddress);
        btnNew = view.findViewById(R.id.btnNewAddress);
        lblNoAddress = view.findViewById(R.id.lblNoAddress);
        lblInfo = view.findViewById(R.id.lblInfo);

        btnNew.setOnClickListener(this);

        loadInfo();


    }


    private void getAddress(){

        UserService userService = new UserService(context);

        userService.getUserAddress(this.storeCart.id_user, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                addresses = result.addresses;
                refreshAddress();
            }

            @Override
            public void onApiActionResponseError(String error) {
                // On error the spinner keeps its last state and addresses is left unchanged.
                Toast.makeText(context, "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.provider_title;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isValidAddress(){
        return this.addresses != null && this.addresses.size() > 0;
    }

    @Override
    public String getServeData() {
        // For example, this produces { "addressId":12}, with no slot. It needs a non-empty list,
        // which is what isValidAddress checks.
        return "{ \"addressId\":"+ this.addresses.get(spnAddress.getSelectedItemPosition()).getAddressId() + "}";
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnNewAddress){
            this.addNewAddress(v);
        }
    }

    private void addNewAddress(View view){
        // Needs context to be an Activity; the result comes back to it under request code 2.
        Intent intent = new Intent(this.context,NewAddressMapsActivity.class);

        ((Activity)context).startActivityForResult(intent, 2);
    }

    @Override
    public String getImage() {
        return "/images/icons/svg/dynamic/city-provider-icon.svg";
    }

    @Override
    public String getRealName() {
        return "provider";
    }
}
