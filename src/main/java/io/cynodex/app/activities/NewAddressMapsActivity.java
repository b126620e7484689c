/*
 * Lets the user choose an address by panning a map or by picking an autocomplete suggestion, and
 * keeps `currentAddress` in step with that choice. onCreate asks for the map asynchronously.
 * onMapReady centres the camera on the last known location and installs a camera-idle listener
 * that reverse-geocodes the map centre through updatePlace. onPlaceSelected instead fills
 * `currentAddress` from the place details and sets `noUpdateAddress`, so the next updatePlace call
 * is skipped. Tapping `lblSelect` sends `currentAddress` to NewAddress; when that activity returns
 * RESULT_OK, its addressId is relayed to this activity's caller.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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
import com.seatgeek.placesautocomplete.model.Place;
import com.seatgeek.placesautocomplete.model.PlaceDetails;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.Address;
import io.cynodex.app.ui.MapInfoWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewAddressMapsActivity extends CustomActivity implements
        OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, OnPlaceSelectedListener {

    /**
     * Request code for starting NewAddress; onActivityResult only acts on results carrying this
     * code.
     */
    public static final int CHECK_ADDRESS = 2;
    private static final String TAG = "newAddressMap";
    private GoogleMap mMap;
    private PlacesAutocompleteTextView txtPlaces;
    private TextView lblSelect;
    /**
     * Replaced with a new object on each geocode or place selection, never edited in place; this
     * object is what lblSelect sends to NewAddress.
     */
    private Address currentAddress;
    /**
     * One-shot flag: the next updatePlace call clears it and returns without changing the text
     * field or currentAddress.
     */
    private boolean noUpdateAddress=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, so mMap stays null until then.
        mapFragment.getMapAsync(this);

        // Gives lblSelect a non-null Address to send even before any geocode or place selection
        // has filled it.
        currentAddress = new Address();

        setupView();

    }

    private void setupView() {

        //Place Picker
        txtPlaces = findViewById(R.id.txtPlace);
        txtPlaces.setOnPlaceSelectedListener(this);

        //Label de agregar
        lblSelect = findViewById(R.id.lblSelect);
        lblSelect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.lblSelect) {
            Intent intent = new Intent(this, NewAddress.class);

            Bundle args = new Bundle();
            // putSerializable requires a Serializable value, so Address must implement
            // Serializable for this line to compile.
            args.putSerializable("address", currentAddress);

            intent.putExtras(args);

            // The result arrives in onActivityResult under CHECK_ADDRESS.
            startActivityForResult(intent, CHECK_ADDRESS);

        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the last known location and listens for camera idle events
     * to update the selected address.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Can be null; updatePlace and updateCamera both return early on null, leaving the map at
        // its default view.
        Location lastLocation = App.getApp().getLastLocation();

        mMap = googleMap;

        // Without either location permission the method stops here, so no camera move, info window
        // adapter or idle listener is installed and panning never updates the address.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            return;
        }

        // Fills the text from the stored location right away; the idle event after the animation
        // below reverse-geocodes the camera centre again.
        updatePlace(lastLocation);
        Log.d(TAG, "Location de mapa: " +lastLocation);
        updateCamera(lastLocation);

        // Info window adapter and click listener for markers.
        mMap.setInfoWindowAdapter(new MapInfoWindow(this));
        mMap.setOnInfoWindowClickListener(this);

        //Camara cuando se detiene
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Runs whenever the camera stops moving, so each pan or zoom ends with a reverse
                // geocode of the target under the screen centre.
                Location loc = new Location("");
                loc.setLatitude(mMap.getCameraPosition().target.latitude);
                loc.setLongitude(mMap.getCameraPosition().target.longitude);
                updatePlace(loc);
            }
        });
    }

    /**
     * Hace focus a la camara en una direccion
     * @param location the location
     */
    private void updateCamera(Location location) {
        if (location == null)
            return;

        // Fixed view: zoom 15, rotated to bearing 90 and tilted 40 degrees, whatever the camera
        // showed before.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(15)
                .bearing(90).tilt(40).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Actualiza el AutoCompleteTextView con la direccion como parametro
     *
     * @param location the location
     */
    private void updatePlace(final Location location) {
        // The flag is consumed here even if location is null, so it suppresses exactly one call.
        if (noUpdateAddress) {
            noUpdateAddress = false;
            return;
        }

        //Si es nula, no continuar
        if (location == null)
            return;

        noUpdateAddress = false;
        txtPlaces.setCurrentLocation(location);

        String strAddress = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Only one result is requested, and only the first element of the list is used.
            List<android.location.Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            List<String> addressFragments = new ArrayList<String>();

            // A null or empty result also leaves the previous text and currentAddress in place.
            if (addresses == null || addresses.size() <= 0)
                return;

            Log.d(TAG, "onMapReady: Address: " + addresses.get(0));
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                addressFragments.add(addresses.get(0).getAddressLine(i));
            }

            // currentAddress is replaced before the text changes, so both reflect the same
            // geocoder result.
            updateCurrentAddress(addresses.get(0));

            strAddress = TextUtils.join(", ", addressFragments);
            txtPlaces.setText(strAddress);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Actualiza el current Address from tipo Address (no el place de autocomplete)
     * @param address
     */
    private void updateCurrentAddress(android.location.Address address) {
        Log.d(TAG, "updateCurrentAddress: actualiazando address: " + address);
        currentAddress = new Address();
        // Coordinates are narrowed from double to float for storage in Address.
        currentAddress.setLongitude((float) address.getLongitude());
        currentAddress.setLatitude((float) address.getLatitude());
        currentAddress.setZipCode(address.getPostalCode());
        currentAddress.setCity(address.getLocality());
        currentAddress.setState(address.getAdminArea());
        // Stores the country code, matching the COUNTRY short_name stored by the place-selection
        // path.
        currentAddress.setCountry(address.getCountryCode());

        if (address.getMaxAddressLineIndex() >= 0)
            currentAddress.setAddressLine1(address.getAddressLine(0));

        if (address.getMaxAddressLineIndex() > 0)
            currentAddress.setAddressLine2(address.getAddressLine(1));
    }

    /**
     * Ejecutado cuando se selecciona una direccion desde el place picker
     * @param place - Place seleccionado
     */
    @Override
    public void onPlaceSelected(final Place place) {

        Log.d(TAG, "onPlaceSelected: Cambio el place : " + place);
        // The details arrive asynchronously; onFailure is empty, so a failed lookup leaves the
        // camera, text, currentAddress and noUpdateAddress unchanged.
        txtPlaces.getDetailsFor(place, new DetailsCallback() {
            @Override
            public void onSuccess(final PlaceDetails details) {

                Location placeLocation = new Location("");
                placeLocation.setLatitude(details.geometry.location.lat);
                placeLocation.setLongitude(details.geometry.location.lng);
                // Set before the camera moves, so the camera-idle updatePlace call that follows
                // returns early instead of overwriting the place-derived address with a
                // reverse-geocoded one.
                noUpdateAddress = true; //Indicar para que no actualice el address del place selected
                updateCamera(placeLocation);

                currentAddress = new Address();
                currentAddress.setLatitude((float)placeLocation.getLatitude());
                currentAddress.setLongitude((float)placeLocation.getLongitude());

                Log.d(TAG, "onSuccess: Componentes: " + details.address_components.toString());

                //Buscar la informacion basada en cada tipo
                for(AddressComponent address: details.address_components) {

                    // One component can carry several types; each recognised type writes its
                    // field, and later components overwrite earlier ones for the same field.
                    for (AddressComponentType type : address.types) {

                        switch (type) {
                            case ROUTE:
                                // ROUTE prepends and STREET_NUMBER appends, so both orders give
                                // "route, number". With route "Main St" and number "12": number
                                // first gives "12", then route gives "Main St, 12"; route first
                                // gives "Main St", then number gives "Main St, 12".
                                currentAddress.setAddressLine1(currentAddress.getAddressLine1().isEmpty() ? address.short_name
                                        : address.short_name + ", " + currentAddress.getAddressLine1());
                                break;
                            case STREET_NUMBER:
                                currentAddress.setAddressLine1(currentAddress.getAddressLine1().isEmpty() ? address.short_name
                                        : currentAddress.getAddressLine1() + ", " + address.short_name);
                                break;
                            case SUBLOCALITY_LEVEL_1:
                                currentAddress.setAddressLine2(address.long_name);
                                break;
                            case LOCALITY:
                                currentAddress.setCity(address.long_name);
                                break;
                            case ADMINISTRATIVE_AREA_LEVEL_1:
                                currentAddress.setState(address.long_name);
                                break;
                            case COUNTRY:
                                currentAddress.setCountry(address.short_name);
                                break;
                            case POSTAL_CODE:
                                currentAddress.setZipCode(address.long_name);
                                break;
                        }

                    }
                }



            }
            @Override
            public void onFailure(final Throwable failure) {
            }
        });
    }

    /**
     * If the address has been correctly saved (and mapped), exit from here and return the
     * address id to the caller
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code or request code leaves this activity open.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHECK_ADDRESS) {


                Intent intent = new Intent();
                // Falls back to 0 when NewAddress returned no addressId extra.
                intent.putExtra("addressId", data.getIntExtra("addressId", 0));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Ocultar el teclado si se toca fuera de un EditText
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only release and move events are examined; the event is always passed on below, so the
        // touch still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            View view = getCurrentFocus();
            // WebView input fields are skipped by checking the class name prefix.
            if (view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                view.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the parent's coordinates. For example, a view
                // at screen x 100 with left 20 and right 220, touched at raw x 350, gives x = 350
                // + 20 - 100 = 270. That is beyond right, so the touch counts as outside and the
                // keyboard is hidden.
                float x = ev.getRawX() + view.getLeft() - scrcoords[0];
                float y = ev.getRawY() + view.getTop() - scrcoords[1];

                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);

                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

}
