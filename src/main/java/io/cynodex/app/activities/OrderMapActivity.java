/*
 * Tracks one order on a Google map and refreshes it every 10 seconds. onCreate reads the order id
 * and starts the asynchronous map load. onMapReady fetches the order once and starts the poll,
 * whose Runnable refetches and reschedules itself until the order reaches a final status; onPause
 * cancels the poll and onResume restarts it. Each response replaces the shared order field, and
 * createMarkers refreshes the info texts and the store, user and driver markers, adding each
 * marker once and animating it afterwards. The camera is framed only on the first fetch that
 * yields a store or driver marker.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.OrdersService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Order;
import io.cynodex.app.ui.LatLngInterpolator;
import io.cynodex.app.ui.MarkerAnimation;

import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

public class OrderMapActivity extends CustomActivity implements OnMapReadyCallback {

    private static final String TAG = "OrderMapAct";

    /**
     * Taken from the launching intent's "orderId" extra, and 0 when the extra is missing.
     */
    private int orderId;
    private TextView txtOrderStatus, txtUser, txtDriver, txtStore;
    private LinearLayout llOrderStatus;

    /**
     * Stays null until onMapReady, so onResume can tell whether the map and the poll have been
     * started yet.
     */
    private GoogleMap mMap;
    private MapView mapView;
    private Button btnExpandable;
    private ExpandableLayout expandableLayout;

    private OrdersService ordersService;
    private Order order;
    /**
     * Each marker stays null until its first position arrives; after that the same marker is
     * moved, so polls never add duplicates.
     */
    private Marker storeMarker, userMarker, driverMarker;

    /**
     * Built in initRunnerOrder and reposted through this Handler, which is created with the
     * activity and so runs posts on the main thread's looper.
     */
    private Runnable pollOrder;
    private final Handler handler = new Handler();
    /**
     * Cleared by updateMapPos after the first camera framing, so later polls move markers without
     * moving the camera.
     */
    private boolean isFirstTime = true;

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending poll so no fetches are scheduled while the activity is paused.
        handler.removeCallbacks(pollOrder);
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first start is onMapReady's; later ones restart the poll and the map onPause
        // dropped.
        if (mMap != null) {
            mapView.onResume();
            handler.postDelayed(pollOrder, 10000);
        }
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.order_tracker));
        this.ordersService = new OrdersService(this);

        initRunnerOrder();

        Intent i = getIntent();
        this.orderId = i.getIntExtra("orderId", 0);

        setupView();
    }

    private void setupView() {
        btnExpandable = findViewById(R.id.btn_expandable);
        expandableLayout = findViewById(R.id.expandable_layout);

        llOrderStatus = findViewById(R.id.ll_order_status);

        txtOrderStatus = findViewById(R.id.txt_order_status);
        txtUser = findViewById(R.id.txt_user);
        txtStore = findViewById(R.id.txt_store);
        txtDriver = findViewById(R.id.txt_driver);

        mapView = findViewById(R.id.mapTrack);
        // A null bundle means the map view restores no saved state when the activity is recreated.
        mapView.onCreate(null);
        // onMapReady is called back later; until then mMap stays null and no fetch or poll starts.
        mapView.getMapAsync(this);

        btnExpandable.setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The MapView is first resumed here, once the map exists; later in the activity's onResume.
        mapView.onResume();
        this.mMap = googleMap;
        // An empty click handler, so taps on the map trigger nothing.
        this.mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) { }
        });
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // One immediate fetch, then the first poll 10 seconds later; the Runnable reschedules
        // itself from there.
        getOrder();
        handler.postDelayed(pollOrder, 10000);
    }

    private void initRunnerOrder() {
        pollOrder = new Runnable() {
            public void run() {
                // The check below reads whatever order the latest handled response stored; while
                // no response has arrived, order is null and polling continues.
                getOrder();
                // Stop polling once the order has reached a final status
                if (order != null && (
                        order.order_status.equals("cancelled") ||
                        order.order_status.equals("incomplete") ||
                        order.order_status.equals("picked up"))) {
                    // Returning without postDelayed ends the loop; a later onResume fetches once
                    // more.
                    return;
                }
                // Reposting this same Runnable keeps a single poll chain, which onPause can remove
                // by reference.
                handler.postDelayed(this, 10000);
            }
        };
    }

    private void getOrder() {
        ordersService.getOrder(orderId, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult response) {
                // The response replaces the whole order object; nothing is merged with the
                // previous one.
                order = response.orderInfo;
                createMarkers();
            }

            @Override
            public void onApiActionResponseError(String error) {
            }
        });
    }

    private void createMarkers() {
        // Pickup orders have no delivery progress, so the status row is hidden instead of filled.
        if (!order.serveType.equals("pickup")) {
            txtOrderStatus.setText(getDeliveryStatus(order.delivery_status));
        } else {
            llOrderStatus.setVisibility(View.GONE);
        }

        if (order.store != null) {
            String storeName = String.format(Locale.getDefault(), getResources().getString(R.string.map_store_name), order.store.getStoreName());
            txtStore.setText(storeName);
            LatLng latLng = new LatLng(order.store.store_lat, order.store.store_lng);
            createStoreMarker(latLng);
        }

        if (order.user != null) {
            String userName = String.format(Locale.getDefault(), getResources().getString(R.string.map_user_name), order.user.username);
            txtUser.setText(userName);
            // The user marker sits at the order's own latitude/longitude, while the driver uses
            // delivery_lat/delivery_lng.
            LatLng latLng = new LatLng(order.latitude, order.longitude);
            createUserMarker(latLng);
        }

        if (order.driver != null) {
            String driverName = String.format(Locale.getDefault(), getResources().getString(R.string.map_driver_name), order.driver.username);
            txtDriver.setText(driverName);
            LatLng latLng = new LatLng(order.delivery_lat, order.delivery_lng);
            createMarkerDriver(latLng);
        } else {
            // With no driver assigned the text says pending, and any existing driver marker is
            // left where it was.
            txtDriver.setText(getResources().getString(R.string.map_driver_pending));
        }

        updateMapPos();
    }

    private void createStoreMarker(LatLng latLng) {
        if(storeMarker != null){
            // Later polls slide the existing marker to its new position along a spherical path
            // instead of recreating it; the user and driver markers do the same.
            MarkerAnimation.animateMarkerToGB(storeMarker, latLng, new LatLngInterpolator.Spherical());
        } else {
            // The title is set only at creation, so a later store name change does not reach the
            // marker.
            storeMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(order.store.getStoreName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
        }
    }

    private void createUserMarker(LatLng latLng) {
        if(userMarker != null){
            MarkerAnimation.animateMarkerToGB(userMarker, latLng, new LatLngInterpolator.Spherical());
        } else {
            userMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(order.user.username)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_my_location)));
        }
    }

    private void createMarkerDriver(LatLng latLng) {
        // A zero latitude or longitude means no driver position yet, so no marker is placed or
        // moved. For example, (0, -3.7) is skipped.
        if(latLng.latitude == 0 || latLng.longitude == 0) return;
        if(driverMarker != null){
            MarkerAnimation.animateMarkerToGB(driverMarker, latLng, new LatLngInterpolator.Spherical());
        } else {
            driverMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(order.driver.username)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_driver)));
        }
    }

    private void updateMapPos() {
        // A user marker alone never frames the camera. A store or driver marker is required, which
        // also keeps builder.build() from running with no points.
        if(driverMarker == null && storeMarker == null) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (storeMarker != null) builder.include(storeMarker.getPosition());
        if (userMarker != null) builder.include(userMarker.getPosition());
        if (driverMarker != null) builder.include(driverMarker.getPosition());

        // Bounds are assembled on every call, but only the first framing uses them.
        if (!isFirstTime)
            return;

        LatLngBounds bounds = builder.build();
        // First we need to set the camera to encompass all of
        //the markers.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

        // Keeps the zoom that the bounds fit just produced, but recentres on the driver, or on the
        // store when there is no driver marker.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(driverMarker == null ? storeMarker.getPosition() : driverMarker.getPosition())      // Sets the center of the map to the driver, or the store if there is none
                .zoom(mMap.getCameraPosition().zoom)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        // moveCamera applies at once, so this animation starts from the bounds fit.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        isFirstTime = false;

    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first so the base activity's own click handling still applies.
        super.onClick(v);
        if (v.getId() == R.id.btn_expandable) {
            // The label is set before toggle, so it names what the next click will do: expanded
            // now means it is collapsing, hence show_info.
            if (expandableLayout.isExpanded()) {
                btnExpandable.setText(R.string.show_info);
            } else {
                btnExpandable.setText(R.string.hide_info);
            }
            expandableLayout.toggle();
        }
    }

    private int getDeliveryStatus(int status) {
        // Any status other than on-the-way or arrived, including unknown values, maps to the
        // waiting text.
        int resId = R.string.waiting_for_delivery;
        switch (status) {
            case Order.DELIVERY_ON_THE_WAY:
                resId = R.string.on_the_way;
                break;
            case Order.DELIVERY_ARRIVED:
                resId = R.string.the_order_has_arrived;
                break;
        }
        return resId;
    }
}
