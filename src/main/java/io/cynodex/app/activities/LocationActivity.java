/*
 * Lets the user choose the location the app works with: the device's detected position, a place
 * typed into the autocomplete box, the point under the map's center, or one of the user's saved
 * addresses. The map camera drives most of it. Each camera stop reverse geocodes the map center
 * through updatePlace, which rewrites currentAddress and the search text. onPlaceSelected instead
 * fills currentAddress from place details and sets noUpdateAddress so that its own camera move
 * does not overwrite the result. Saved addresses load from the server into the parallel lists
 * addresses and spinnerArray. The three buttons leave through startMainActivity, which opens
 * MainActivity or, when the finish extra is set, only closes.
 */
package io.cynodex.app.activities;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seatgeek.placesautocomplete.DetailsCallback;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AddressComponent;
import com.seatgeek.placesautocomplete.model.AddressComponentType;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;
import com.seatgeek.placesautocomplete.model.PlaceDetails;

import io.cynodex.app.App;
import io.cynodex.app.MainActivity;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.UserService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Address;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.User;
import io.cynodex.app.services.LocationService;
import io.cynodex.app.ui.MapInfoWindow;
import io.cynodex.app.utils.Config;
import io.cynodex.app.utils.YamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationActivity extends CustomActivity
        implements GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, OnPlaceSelectedListener {

    /**
     * PARAM_FINISH is the boolean intent extra read in onCreate; it decides whether
     * startMainActivity opens MainActivity or only closes this screen.
     */
    private static final String TAG = "Loc",
    PARAM_FINISH = "finish";

    /**
     * Shared by both permission requests (showPermissionDialog and getCurrentPlace), so
     * onRequestPermissionsResult handles both the same way.
     */
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 0;
    /**
     * Built with enableAutoManage, so it connects and disconnects with this activity's lifecycle;
     * used only for the Places current-place query.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set in onMapReady and null before that.
     */
    private GoogleMap mMap;
    /**
     * True when the caller passed the finish extra; then leaving this screen starts no
     * MainActivity.
     */
    boolean finish = false;

    private User user = null;

    private Spinner spnAddress;
    private LinearLayout llAddresses;
    /**
     * addresses and spinnerArray run in parallel: entry i of spinnerArray holds the alias and
     * first line of addresses[i].
     */
    private List<Address> addresses = new ArrayList<>();
    private ArrayList<Map<String, String>> spinnerArray = new ArrayList<>();
    private PlacesAutocompleteTextView  txtPlaces;
    /**
     * The address the Select label commits. It starts as an empty Address, is replaced by
     * updateCurrentAddress after each reverse geocode, and is rebuilt by onPlaceSelected after a
     * typed place.
     */
    private Address currentAddress;
    /**
     * Set just before the camera moves to a typed place. updatePlace skips reverse geocoding while
     * it is set and the camera idle that ends the move clears it, so the chosen text and
     * currentAddress are kept.
     */
    private boolean noUpdateAddress = false;
    /**
     * Hidden in setupView and shown by setLocation, so Continue appears only after a manual
     * location has been stored.
     */
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // onMapReady runs later and asynchronously, and mMap stays null until it does.
        mapFragment.getMapAsync(this);

        currentAddress = new Address();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        finish = this.getIntent().getBooleanExtra(PARAM_FINISH, false);

        // enableAutoManage ties the client to this activity and sends connection failures to
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, this)
                .build();

        setupView();
        showPermissionDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Stops the LocationService that upService starts.
        stopService(new Intent(this, LocationService.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txtUseMyLocation:
                // Using the detected location requires one to exist; returning here also skips the
                // mylocation setting at the end of the method.
                if(App.getApp().getLastDetectedLocation() == null){
                    Toast.makeText(this, getString(R.string.no_location_detected),Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    // startMainActivity only posts its work to the main looper, so
                    // setManualLocation(false) still runs before the screen actually leaves.
                    startMainActivity();
                    App.getApp().setManualLocation(false);
                }
                break;
            case R.id.lblSelect:
                // Commits currentAddress (from the last reverse geocode or typed place) as the
                // manual location, named by its first address line, before leaving.
                setLocation(new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude()), currentAddress.getAddressLine1());
                startMainActivity();
                break;
            case R.id.btnContinue:
                // Continue becomes visible only after setLocation, so a manual location is already
                // stored when this runs.
                startMainActivity();
                break;
        }
        // Stores true only for the use-my-location view, and false for Select and Continue.
        Config.getInstance().setValue("mylocation",v.getId()==R.id.txtUseMyLocation);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady");
        // This is the last location cached by App. When it is absent, Places current-place
        // detection picks the starting point instead.
        Location lastLocation = App.getApp().getLastLocation();
        mMap = googleMap;


        mMap.setInfoWindowAdapter(new MapInfoWindow(this));
        mMap.setOnInfoWindowClickListener(this);

        // Every camera stop, from a user drag or an animateCamera move, reverse geocodes the new
        // map center.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                Log.d(TAG, "onCameraIdle: ");
                // location at the center of the map
                Location loc = new Location("");
                loc.setLatitude(mMap.getCameraPosition().target.latitude);
                loc.setLongitude(mMap.getCameraPosition().target.longitude);
                updatePlace(loc);
                // The flag is cleared after updatePlace runs. The idle that ends a typed-place
                // move is therefore skipped, and later drags geocode again.
                noUpdateAddress = false;
            }

        });

        Log.d(TAG, "Location de mapa: " + lastLocation);
        if(lastLocation == null){
            getCurrentPlace();
        }else{
            updateCamera(lastLocation);
        }
    }

    private void startMainActivity(){
        // Posting to the main looper defers the navigation until the current callback has
        // returned.
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With finish set, the screen only closes and returns to whatever started it. From
                // Lollipop on, finishAfterTransition lets an exit transition play.
                if(!finish) {
                    startActivity(new Intent(LocationActivity.this, MainActivity.class));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                }else{
                    finish();
                }
            }
        });
    }

    private void setupView() {
        TextView lblSelect = findViewById(R.id.lblSelect);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setVisibility(View.INVISIBLE);
        spnAddress = findViewById(R.id.spnAddress);
        llAddresses = findViewById (R.id.llAddresses);
        txtPlaces = findViewById(R.id.txtPlace);
        txtPlaces.setOnPlaceSelectedListener(this);
        // The bias uses the point passed to setCurrentLocation in updatePlace, and suggestions are
        // limited to geocode results.
        txtPlaces.setLocationBiasEnabled(true);
        txtPlaces.setResultType(AutocompleteResultType.GEOCODE);
        lblSelect.setOnClickListener(this);
        setTouchNClick(R.id.btnContinue);
        setTouchNClick(R.id.txtUseMyLocation);
        // Starts the async fetch of saved addresses; the spinner is built only when the response
        // arrives.
        getUserAddress();
    }

    private void showPermissionDialog() {
        // Asks for permission only when LocationService reports it missing. The service starts
        // either here or after the grant in onRequestPermissionsResult.
        if(!LocationService.checkPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_REQUEST_CODE);
        }else{
            upService();
        }
    }

    private void updatePlace(Location loc) {
        Log.i(TAG, "UpdatePlace - location: " + loc);

        // Skips both camera callbacks of the move to a place chosen in onPlaceSelected.
        if(noUpdateAddress){
            return;
        }

        if(loc == null) return;
        noUpdateAddress = false;

        // Feeds the point to the autocomplete box so that its suggestions are biased toward it.
        txtPlaces.setCurrentLocation(loc);

        Geocoder geocoder;
        List<android.location.Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Blocking lookup for at most one result. An IOException, such as one caused by no
            // network, is printed below and leaves the text and currentAddress unchanged.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

            ArrayList<String> addressLines = new ArrayList<>();

            if(addresses != null && addresses.size() > 0) {
                Log.d(TAG, "updatePlace - Address: " + addresses.get(0));
                if (addresses.get(0).getMaxAddressLineIndex() > 0) {
                    for(int i=0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        Log.d(TAG, "updatePlace - for: " + addresses.get(0).getAddressLine(i));
                        addressLines.add(addresses.get(0).getAddressLine(i));
                    }
                } else {
                    try {
                        Log.d(TAG, "updatePlace - try: ");
                        addressLines.add(addresses.get(0).getAddressLine(0));
                    } catch (Exception e) {
                    }
                }
                Log.d(TAG, "updatePlace - lines: " + addressLines);

                // currentAddress takes the geocoder result's own coordinates, not loc's, so Select
                // commits the matched address point.
                updateCurrentAddress(addresses.get(0));

                txtPlaces.setText(TextUtils.join(", ", addressLines));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces currentAddress with a new Address built from a geocoder result. Coordinates are
     * narrowed to float, and fields the result lacks are copied as the getters return them, for
     * example null.
     */
    private void updateCurrentAddress(android.location.Address gmsAddress) {
        Log.d(TAG, "updateCurrentAddress: actualiazando address: " + gmsAddress);
        currentAddress = new Address();
        currentAddress.setLongitude((float)gmsAddress.getLongitude());
        currentAddress.setLatitude((float)gmsAddress.getLatitude());
        currentAddress.setZipCode(gmsAddress.getPostalCode());
        currentAddress.setCity(gmsAddress.getLocality());
        currentAddress.setState(gmsAddress.getAdminArea());
        currentAddress.setCountry(gmsAddress.getCountryCode());

        if (gmsAddress.getMaxAddressLineIndex() >= 0) {
            currentAddress.setAddressLine1(gmsAddress.getAddressLine(0));
        }
        if (gmsAddress.getMaxAddressLineIndex() > 0) {
            currentAddress.setAddressLine2(gmsAddress.getAddressLine(1));
        }
    }

    private void updateCamera(Location location){
        // A null location leaves the camera where it is.
        if(location == null) return;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to the location
                .zoom(15)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder

        // onFinish geocodes the requested location itself. onCancel does nothing, so after an
        // interrupted move only the next camera idle geocodes.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                updatePlace(location);
            }

            @Override
            public void onCancel() {

            }
        });

    }

    private void upService(){
        // Store builds skip both the location service and the delayed location refresh.
        if(App.isStoreApp()) return;

        Log.d(TAG, "Iniciando servicio de ubicacion....");
        startService(new Intent(this, LocationService.class));

        // Runs App.updateLocation after a delay of 1, as YamUtils counts it, once the service
        // start has been requested.
        YamUtils.delay(1, new YamUtils.DelayCallback() {
            @Override
            public void afterDelay() {
                App.getApp().updateLocation();
            }
        });
    }

    /**
     * Stores a point and display name in App as the manual location and reveals Continue; used by
     * the Select label and the saved-address spinner.
     */
    private void setLocation(LatLng latLng, String name){
        Location loc = new Location("");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        Log.d(TAG, "set Manual location : " + loc + ": Name: " + name);
        App.getApp().setManualLocation(loc, name);
        btnContinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(grantResults));
        Log.d(TAG, "onRequestPermissionsResult: Request Code: " + requestCode);
        // getCurrentPlace checks FINE location and would ask again, so with only coarse granted it
        // is not called.
        if (requestCode == PERMISSION_LOCATION_REQUEST_CODE) {
            // Check the first requested permission.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: Permiso de location concedido");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    getCurrentPlace();
                // Runs whenever the first (coarse) permission was granted, whether or not fine
                // location was.
                upService();
            }
        }
    }

    private void getUserAddress(){
        user = ApiService.getInstance().getUserInfo();

        UserService userService = new UserService(this);
        // Without a signed-in user, nothing is requested and llAddresses keeps its layout
        // visibility.
        if(user == null)
            return;

        userService.getUserAddress(user.id, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.i(TAG, "Address: " + result.addresses);
                // A non-empty list replaces the current one and builds the spinner; an empty or
                // null list hides the block. Errors are ignored.
                if(result.addresses != null && result.addresses.size() > 0) {
                    addresses.clear();
                    addresses.addAll(result.addresses);
                    setupSpinner();
                    llAddresses.setVisibility(View.VISIBLE);
                }else{
                    llAddresses.setVisibility(View.GONE);
                }
            }

            @Override
            public void onApiActionResponseError(String error) {

            }
        });
    }

    /**
     * Fills spinnerArray from addresses, index for index, and binds it with a two-line adapter:
     * the alias goes to text1 and the first address line to text2.
     */
    private void setupSpinner() {
        int i;
        for(i=0; i<addresses.size(); i++){
            Address address = addresses.get(i);
            spinnerArray.add(getAddress(address.getAlias(), address.getAddressLine1()));
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter (
                this, spinnerArray, android.R.layout.simple_spinner_item, new String[] { "name", "address" }, new int[]{android.R.id.text1, android.R.id.text2}
        );

        simpleAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);

        spnAddress.setAdapter(simpleAdapter);
        spnAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection event without a row view changes nothing.
                if(view == null) return;

                Map<String, String> sel = spinnerArray.get(position);
                String name = sel.get("name");
                // Looks the address up by alias rather than by position, so the match depends on
                // aliases being distinct.
                setAddressLocation(name);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Row map for SimpleAdapter; its keys must match the from array in setupSpinner.
     */
    private Map<String, String> getAddress(String name, String address) {
        Map<String, String> map = new HashMap<>(2);
        map.put("name", name);
        map.put("address", address);
        return map;
    }

    /**
     * Applies every address whose alias equals the name. With duplicate aliases each match is set
     * in turn, so the last one becomes the manual location.
     */
    private void setAddressLocation(String aliasName){
        for(Address address : addresses){
            if(address.getAlias().equals(aliasName)){
                setLocation(new LatLng(address.getLatitude(), address.getLongitude()), aliasName);
            }
        }
    }

    private void getCurrentPlace() {
        // Without fine location, asks for both permissions and returns. The answer comes back
        // through onRequestPermissionsResult, which calls this again only when fine location was
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No tenemos permisos de ubicacion, pidiendo ...");
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_REQUEST_CODE);
            return;
        }
        // A null filter asks for likely places of any kind at the device's position.
        PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi
                .getCurrentPlace(mGoogleApiClient, null);
        result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
            @Override
            public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
                // only the most likely place is used
                for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                    Location loc = new Location("");
                    loc.setLatitude(placeLikelihood.getPlace().getLatLng().latitude);
                    loc.setLongitude(placeLikelihood.getPlace().getLatLng().longitude);
                    updateCamera(loc);
                    Log.i(TAG, String.format("Place '%s' has likelihood: %g",
                            placeLikelihood.getPlace().getName(),
                            placeLikelihood.getLikelihood()));
                    // The break stops after the first entry; an empty buffer moves nothing.
                    break;
                }
                // The buffer must be released after use to free its data, even when it is empty.
                likelyPlaces.release();
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only logs; tapping an info window has no other effect.
        Log.d(TAG, "onInfoWindowClick: place: " + marker);
    }


    @Override
    public void onPlaceSelected(Place place) {
        Log.d(TAG, "onPlaceSelected: place: " + place);

        // Fetches coordinates and address components for the picked suggestion. onFailure does
        // nothing, so the map and currentAddress then stay as they were.
        txtPlaces.getDetailsFor(place, new DetailsCallback() {
            @Override
            public void onSuccess(PlaceDetails details) {

                Location loc = new Location("");
                loc.setLatitude(details.geometry.location.lat);
                loc.setLongitude(details.geometry.location.lng);

                // Set before moving, so the geocoding this move triggers does not replace the
                // picked address or the typed text.
                noUpdateAddress = true;
                updateCamera(loc);

                // Rebuilt from the place details, not from the geocoder, with coordinates narrowed
                // to float.
                currentAddress = new Address();
                currentAddress.setLatitude((float) loc.getLatitude());
                currentAddress.setLongitude((float) loc.getLongitude());
                Log.d(TAG, "onSuccess: Componentes: " + details.address_components.toString());
                // A component may carry several types, and each type applies. A later component of
                // the same type overwrites an earlier one, except for the street parts, which are
                // joined.
                for(AddressComponent component: details.address_components){
                    for(AddressComponentType type: component.types){
                        switch (type){
                            case STREET_NUMBER:
                                currentAddress.setAddressLine1(currentAddress.getAddressLine1().isEmpty() ? component.short_name : currentAddress.getAddressLine1() + ", " + component.short_name);
                                break;
                            case ROUTE:
                                currentAddress.setAddressLine1(currentAddress.getAddressLine1().isEmpty() ? component.short_name : component.short_name + ", " + currentAddress.getAddressLine1());
                                break;
                            case SUBLOCALITY_LEVEL_1:
                                currentAddress.setAddressLine2(component.long_name);
                                break;
                            case LOCALITY:
                                currentAddress.setCity(component.long_name);
                                break;
                            case ADMINISTRATIVE_AREA_LEVEL_1:
                                currentAddress.setState(component.long_name);
                                break;
                            case COUNTRY:
                                currentAddress.setCountry(component.short_name);
                                break;
                            case POSTAL_CODE:
                                currentAddress.setZipCode(component.long_name);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });

    }

}
