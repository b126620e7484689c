/*
 * Builds the navigation drawer header: the user's first name and accumulated points, a profile
 * photo or logo, and one of two spinners. The customer app gets saved delivery addresses and the
 * store app gets store branches. Setup runs once from the constructor, and each spinner is filled
 * when its API callback answers. Choosing an entry writes the choice into App: a manual location,
 * or a branch id and name that also go to shared preferences. setCurrentLocation keeps the address
 * spinner in line with App's location mode on every location change, and destroy must be called to
 * drop the location listener registered in setupView.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import io.cynodex.app.App;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.activities.LocationActivity;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.fragment.ProfileFragment;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Store;
import io.cynodex.app.models.User;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.utils.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainHeader implements ILocationListener {
    private static final String TAG = "MainHeader";
    private final Context context;
    private final DrawerLayout drawer;
    private final View header;
    private TextView lblTitle;
    private TextView lblFirstName;
    private TextView lblEmail;
    private Spinner spnAddress;
    private Spinner spnBranches;

    /**
     * Saved addresses of the user as last returned by the API; setupSpinner lists them between the
     * fixed entries and setAddressLocation looks them up by alias.
     */
    List<Address> addresses = new ArrayList<>();
    private User user = null;

    /**
     * Rows of the address spinner, each a map with "name" and "address" keys as read by its
     * SimpleAdapter. An empty list means setupSpinner has not run yet, which setCurrentLocation
     * relies on to build it on demand.
     */
    private ArrayList<Map<String, String>> spinnerArray = new ArrayList<>();
    /**
     * Rows of the branch spinner with "id", "store" and "address" keys; the main store is always
     * row 0.
     */
    private ArrayList<Map<String, String>> spinnerArrayBranches = new ArrayList<>();
    /**
     * Counts calls of initializeSpinner; while it is 0 the branch listener treats a selection as
     * the spinner's first one and only restores the stored branch instead of saving a change.
     */
    private int checks =0 ;
    public MainHeader(final Context context, final View view, final DrawerLayout drawer) {
        this.context = context;
        this.header = view;
        this.drawer = drawer;
        // The user is read once here and this header never reloads it.
        this.user = ApiService.getInstance().getUserInfo();
        setupView();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Unregisters from App's location listeners so onLocationChanged no longer runs against this
     * header's views; call it when the header is discarded.
     */
    public void destroy(){
        android.util.Log.d(TAG, "destroy: quitando listener....");
        App.getApp().removeLocationListener(this);
    }

    private void setupView(){
        lblTitle = this.header.findViewById(R.id.lblTitle);
        lblFirstName = this.header.findViewById(R.id.lblFirstName);
        lblEmail = this.header.findViewById(R.id.lblEmail);
        spnAddress = this.header.findViewById(R.id.spnAddress);
        spnBranches = this.header.findViewById(R.id.spnBranches);
        setupInfoUser();

        // The two modes exclude each other: the customer app shows the profile photo and address
        // spinner, the store app the logo and branch spinner, and the other spinner is hidden.
        if (!App.isStoreApp()) {
            setupProfileImage();
            getUserAddress();
            spnBranches.setVisibility(View.GONE);
        }else{
            setupStoreImage();
            spnAddress.setVisibility(View.GONE);
            getStoreBranches();
        }


        // Registered last, so by the first onLocationChanged every view field is already bound.
        App.getApp().addLocationListener(this);
    }

    /**
     * Asks for the branches of the main store. With none, whether null or empty, the title shows
     * the store name and the spinner stays hidden; otherwise the title reads the stores label and
     * the spinner is filled. An error response leaves the header as it was.
     */
    private void getStoreBranches(){
        StoresService s = new StoresService(this.context);
        s.getBranches(App.getMainStoreId(), new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                android.util.Log.d(TAG, "onApiActionResponse branches" + result.stores);
                if (result.stores == null || result.stores.size() < 1){
                    lblTitle.setText(App.getAppStoreName());
                    spnBranches.setVisibility(View.GONE);
                    return;
                }
                lblTitle.setText(context.getString(R.string.stores));
                spnBranches.setVisibility(View.VISIBLE);
                setupSpinnerBranches(result.stores);
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    /**
     * Rebuilds the branch rows from scratch: the main store first, with the main label in its
     * address slot, then each active store in the order received, skipping inactive ones. It ends
     * with setCurrentLocation, which in the store app builds the hidden address spinner the first
     * time because spinnerArray is still empty.
     */
    private void setupSpinnerBranches(final List<Store> stores){
        Map<String, String> mainStore = createBranchMap(App.getMainStoreId(), App.getMainStoreName(), context.getString(R.string.main));
        spinnerArrayBranches.clear();
        spinnerArrayBranches.add(mainStore);
        Store store;

        for(int i=0; i<stores.size(); i++){
            store = stores.get(i);
            if (store.active) {
                addSpinnerArrayBranches(store);
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(this.context, spinnerArrayBranches, android.R.layout.simple_spinner_item, new String[]{"store", "address"}, new int[]{android.R.id.text1, android.R.id.text2} );
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
        spnBranches.setAdapter(adapter);

        spnBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (view == null){
                    return;
                }
                ((TextView)view).setTextColor(Color.WHITE);
                // the first selection only restores the saved branch
                if (checks < 1) {
                    initializeSpinner();
                    return;
                }

                // From here on a selection is a user choice: the branch id and name go into App
                // and, as strings, into the ggPreferences file, then the drawer closes and
                // ApiGlobalInfo is notified of the new store.
                Map<String, String> m = spinnerArrayBranches.get(position);
                android.util.Log.d(TAG, "Seleccionado" + position + " - " + m);
                // Parsing cannot fail here because every id was written by String.valueOf(int) in
                // createBranchMap.
                App.setBranchId(Integer.parseInt(m.get("id")));
                App.setBranchName(m.get("store"));

                SharedPreferences preferences = App.getAppContext().getSharedPreferences("ggPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = preferences.edit();
                edt.putString("branch_id", m.get("id"));
                edt.putString("branch_name", m.get("store"));
                edt.apply();

                drawer.closeDrawer(GravityCompat.START);
                // notify
                ApiGlobalInfo.getInstance().notifyNewStore();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        setCurrentLocation();
    }

    /**
     * One branch row; the id is kept as text because SimpleAdapter rows are String maps, and it is
     * parsed back with Integer.parseInt on selection.
     */
    private Map<String, String> createBranchMap(int id, String store, String address){
        Map<String, String> sto = new HashMap<>();
        sto.put("id", String.valueOf(id));
        sto.put("store", store);
        sto.put("address", address);
        return sto;
    }

    /**
     * A null address shows as N/A. Anything longer than 30 characters is cut to its first 29 plus
     * "...", so a 40-character address becomes 32 characters, while one of exactly 30 stays whole.
     */
    private void addSpinnerArrayBranches(Store store){
        String address = "N/A";
        if (store.address != null) {
            address = (store.address.length() > 30) ? store.address.substring(0, 29) + "..." : store.address;
        }
        Map<String, String>sto = createBranchMap(store.id_store, store.getStoreName(), address);
        spinnerArrayBranches.add(sto);
    }

    /**
     * Selects the row whose id equals App.getStoreId(); if none matches, the selection is left as
     * is. checks is raised either way, so this runs only for the first selection event.
     */
    private void initializeSpinner(){
        int selected = -1;
        for (int i=0; i<spinnerArrayBranches.size(); i++) {
            Map<String, String> s = spinnerArrayBranches.get(i);
            if (Integer.parseInt(s.get("id")) == App.getStoreId()){
                selected = i;
                break;
            }
        }
        if (selected >= 0) {
            spnBranches.setSelection(selected);
        }
        checks++;
    }

    /**
     * With no user the name and points labels keep their layout values.
     */
    private void setupInfoUser(){
        if (this.user == null ){
            return;
        }
        lblFirstName.setText(this.user.firstName);
        // Points are put into the acc_points format string using the device's default locale.
        lblEmail.setText(String.format(Locale.getDefault(), this.context.getString(R.string.acc_points), this.user.acc_points));
    }

    /**
     * Without a user the spinner is built with only the fixed entries, my location and other
     * location. Otherwise the address list is replaced by the API result and the spinner rebuilt;
     * an error response changes nothing.
     */
    public void getUserAddress(){
        if (this.user == null){
            setupSpinner();
            return;
        }
        UserService us = new UserService(this.context);
        us.getUserAddress(this.user.id, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                addresses.clear();
                addresses.addAll(result.addresses);
                setupSpinner();
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    private void setupStoreImage(){
        ImageView imgProfile = this.header.findViewById(R.id.imgProfile);
        imgProfile.setImageDrawable(context.getDrawable(R.drawable.main_logo));
    }

    /**
     * The photo and its click action are set only for a user with a non-zero image id; otherwise
     * the view keeps its layout image and has no click handler.
     */
    private void setupProfileImage(){
        ImageView imgProfile = this.header.findViewById(R.id.imgProfile);
        ImagesService is = new ImagesService(this.context);
        if (this.user != null && this.user.id_image != 0){
            is.loadImageCircle(this.user.id_image, imgProfile, 64);

            imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.imgProfile){
                        CustomFragment profile = ProfileFragment.newInstance();
                        profile.setTitle(context.getString(R.string.title_activity_profile));

                        // The cast requires the header to be created with a MainActivity as its
                        // context. The profile replaces the content frame and goes on the back
                        // stack so Back returns to the previous screen.
                        FragmentTransaction ft = ((MainActivity) context).getSupportFragmentManager().beginTransaction();

                        ft.replace(R.id.content_frame,profile);
                        ft.addToBackStack(null);
                        ft.commit();

                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            });
        }

    }

    /**
     * Rows are my location first, one per saved address (alias over first address line), then
     * other location last; with addresses Home and Work that gives four rows, at indices 0 to 3.
     */
    private void setupSpinner(){
        String myLocation = App.getAppContext().getString(R.string.my_location);
        String myLocationDesc = App.getAppContext().getString(R.string.my_location_desc);
        String manualLocation = App.getApp().getString(R.string.other_location);

        spinnerArray.clear();
        spinnerArray.add(getAddress(myLocation, myLocationDesc));
        for(int i=0; i<addresses.size(); i++){
            Address ad = addresses.get(i);
            spinnerArray.add(getAddress(ad.getAlias(), ad.getAddressLine1()));
        }
        spinnerArray.add(getAddress(manualLocation, ""));

        SimpleAdapter adapter =
                new SimpleAdapter(this.context, spinnerArray, android.R.layout.simple_spinner_item, new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2} );
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
        spnAddress.setAdapter(adapter);

        spnAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (view == null){
                    return;
                }
                ((TextView)view).setTextColor(Color.WHITE);
                // Entries are told apart by their shown name, compared with the same string
                // resources used to build them, so an address alias equal to one of those labels
                // is handled as that entry.
                String name = spinnerArray.get(position).get("name");
                android.util.Log.d(TAG, "Seleccionado : " + position + " - " + name);

                // Other location opens LocationActivity with the finish flag set and changes
                // nothing here.
                if (name.equals(App.getApp().getString(R.string.other_location))){
                    Intent i = new Intent(MainHeader.this.context, LocationActivity.class);
                    i.putExtra("finish", true);
                    context.startActivity(i);
                    return;
                }
                if (name.equals(App.getApp().getString(R.string.my_location))) {
                    android.util.Log.d(TAG, "onItemSelected: Es MyLocation...");
                    Config.getInstance().setValue("mylocation", true);
                    App.getApp().setManualLocation(false);

                }else if (name.equals(App.getApp().getString(R.string.custom))){
                    App.getApp().setManualLocation(App.getApp().getLastManualLocation(), spinnerArray.get(position).get("address"));
                }else{
                    setAddressLocation(name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        setCurrentLocation();

    }

    /**
     * Applies the coordinates of the saved address whose alias matches, as a manual location named
     * by that alias. The loop does not stop at a match, so with duplicate aliases each is applied
     * and the last one stays; no match leaves the location unchanged.
     */
    private void setAddressLocation(String name){
        for(Address ad : addresses){
            if (ad.getAlias().equals(name)){
                Location l = new Location("");
                l.setLongitude(ad.getLongitude());
                l.setLatitude(ad.getLatitude());
                android.util.Log.d(TAG, "POniendo manual location ");
                App.getApp().setManualLocation(l, name);
            }
        }
    }

    /**
     * Matches the address spinner to App's state. If the rows do not exist yet it builds them, and
     * setupSpinner calls back here once they do, so the recursion ends after one round.
     */
    private void setCurrentLocation(){
        if (spinnerArray.size() == 0){
            setupSpinner();
            return;
        }
        android.util.Log.d(TAG, "Es manual location: " + App.getApp().isManualLocation());
        int index = 0;
        if (!App.getApp().isManualLocation()) {
            String name = App.getApp().getString(R.string.my_location);
            index = getArrayIndex(name);
        }else{
            // A manual location is looked up by its stored name among the row names. Example: rows
            // my location, Home, Work, other and stored name "Av. Central" find no match, so a
            // custom row with that address goes in at index 1, the adapter is refreshed and index
            // 1 is selected; a later call reuses that row and only updates its address.
            String address = Config.getInstance().getValue("locationName", "");
            index = getArrayIndex(address);
            // unknown manual location: show it as the "custom" entry
            if (index == -1){
                String name = App.getApp().getString(R.string.custom);
                Map<String, String> a = getArrayItem(name);
                if (a == null) {
                    a = getAddress(name, address);
                    spinnerArray.add(1, a);
                }else{
                    a.put("address", address);
                }
                ((SimpleAdapter) spnAddress.getAdapter()).notifyDataSetChanged();
                index = getArrayIndex(name);
            }

        }
        android.util.Log.d(TAG, "Index de addrss: " + index);
        // index is -1 only when a name is not found, and then the selection is left alone.
        if (index >= 0) {
            android.util.Log.d(TAG, "Asignando seleccion");
            spnAddress.setSelection(index);
        }
    }

    /**
     * Position of the first row with this name, or -1. indexOf compares maps by content, which
     * still lands on that row because every earlier row has a different name.
     */
    private int getArrayIndex(String name){
        Map<String, String> a = getArrayItem(name);
        if (a == null) return -1;
        return spinnerArray.indexOf(a);
    }

    private Map<String, String> getArrayItem(String name){
        for (Map<String, String> a : spinnerArray) {
            if (a.get("name").equals(name)){
                return a;
            }
        }
        return null;
    }

    /**
     * Builds one address row; the keys must match the "name" and "address" columns given to the
     * SimpleAdapter in setupSpinner.
     */
    private Map<String, String> getAddress(String name, String address){
        Map<String, String>add = new HashMap<>(2);
        add.put("name", name);
        add.put("address", address);
        return add;
    }

    @Override
    public void onLocationChanged(Location location) {
        android.util.Log.d(TAG, "onLocationChanged :" + location);
        setCurrentLocation();

    }
}
