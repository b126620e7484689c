/*
 * Shows nearby stores as markers on a Google map, along with a marker for the device's last known
 * location, and keeps both current from store-list and location callbacks. onCreate puts a new
 * SupportMapFragment into the map container and subscribes to ApiGlobalInfo and App, and onDestroy
 * unsubscribes from both. onMapReady is the shared redraw path. It is reached from the map
 * callback, from setUserVisibleHint and from onLocationChanged, and it draws only once the page is
 * visible, a location permission is granted and a last location exists. Store ids in markedStores
 * keep repeated redraws from adding a store twice, and tapping a store's info window posts command
 * 3004 with that store's id and name.
 */
package io.cynodex.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.IApiNewStoresListener;
import io.cynodex.app.custom.CustomFragment;
import io.cynodex.app.models.Store;
import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.ui.MapInfoWindow;
import io.cynodex.app.utils.MapAdjust;
import io.cynodex.app.utils.YamUtils;

import java.util.ArrayList;
import java.util.List;

public class MapStoresFragment extends CustomFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, IApiNewStoresListener, ILocationListener {
    private String TAG = "Map";
    private Context mContext;
    private GoogleMap mMap;
    private SupportMapFragment supportMapFragment;
    private View view;
    /**
     * Seeded from ApiGlobalInfo in onCreate and fetched again in onMapReady while it is still
     * empty.
     */
    private List<Store> nearStores = new ArrayList<>();
    /**
     * Read from the "main" argument; when false, clicking an info window also finishes the host
     * activity.
     */
    private boolean isMain = false;
    /**
     * Set to true when onMapReady finds no location yet, or when a location arrives while the
     * fragment is detached.
     */
    private boolean waitForLocation = false;
    /**
     * The location from the last update that passed the 1 km filter in onLocationChanged; it is
     * null until the first update.
     */
    private Location oldLocation;
    /**
     * The marker whose info window is open, so that a second tap on it closes the window and a tap
     * on another marker closes it first.
     */
    private Marker lastOpenned = null;
    /**
     * Set to true once onMapReady has drawn with a location, and reset when it runs while hidden;
     * setUserVisibleHint requests the map only while this is false and mMap is null.
     */
    private boolean mapInitialized = false;
    private Marker myLocationMarker = null;
    /**
     * An id is added before the asynchronous icon load begins, so a store that repeats while its
     * first load is still running is ignored.
     */
    private List<Integer> markedStores = new ArrayList<>();


    /**
     * Packs page, title and the main flag into the arguments; this class reads back only "main",
     * in onCreate.
     */
    public static MapStoresFragment newInstance(int page, String title, boolean isMain) {
        MapStoresFragment fragment = new MapStoresFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        args.putBoolean("main", isMain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the page becomes visible, this reruns onMapReady on an existing map to redraw, or
     * requests the map asynchronously if it was never set up; becoming hidden does nothing here.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        Log.d(TAG, "setUserVisibleHint: Revisando que actualizar del mapa....");
        if (visible) {
            //Si ya esta inicializado el mapa
            if (mMap != null) {
                onMapReady(mMap);
            } else {
                //Si no ha sido inicializado nunca
                if (!mapInitialized) {
                    // Null until onCreate has created the map fragment.
                    if (supportMapFragment != null) {
                        supportMapFragment.getMapAsync(this);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: Quitando listeners....");
        App.getApp().removeLocationListener(this);
        ApiGlobalInfo.getInstance().removeNewStoresListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        mContext = getActivity();


        // Whatever sits in the R.id.map container is replaced by a new map fragment;
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        supportMapFragment = ((SupportMapFragment) fm.findFragmentById(R.id.map));
        supportMapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.map, supportMapFragment).commitAllowingStateLoss();
        // The map is requested now only if the page is visible; otherwise setUserVisibleHint
        // requests it when the page is shown.
        if (getUserVisibleHint()) {
            supportMapFragment.getMapAsync(this);
        }

        isMain = getArguments().getBoolean("main");

        // Takes the stores that are already known, so onMapReady can mark them without waiting for
        // onNewNearStores.
        nearStores = ApiGlobalInfo.getInstance().getActualNearStores();
        ApiGlobalInfo.getInstance().addNewStoresListener(this);
        App.getApp().addLocationListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private void addStoreMarkers(List<Store> stores) {
        createMarkers(stores);
    }

    private void createMarkers(List<Store> stores) {
        Log.d(TAG, "LLegaron tiendas: " + stores.size() + " agregando markers ");
        // Stores passed in before the map exists add no markers; onMapReady later draws nearStores
        // instead.
        if (mMap == null) {
            return;
        }

        for (Store store : stores) {
            createMarker(store);
        }
    }


    /**
     * The icon is loaded asynchronously at 30dp square. If the load fails, marker_default is used
     * instead, so a marker is still added. A store that already has a marker gets no second one.
     */
    private void createMarker(final Store store) {
        // Checking and recording the id before the load starts means a store gets a single marker
        // across all calls.
        if (markedStores.contains(store.id_store)) return;
        markedStores.add(store.id_store);
        App.getAppContext().getResources();
        int markerHeight = YamUtils.dp2px(30);
        int markerWidth = markerHeight;

        Glide.with(this)
                .load(store.getMarker())
                .asBitmap()
                .error(R.drawable.marker_default)
                .into(new SimpleTarget<Bitmap>(markerWidth, markerHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(store.store_lat, store.store_lng))
                                .title(store.getStoreName())
                                .icon(BitmapDescriptorFactory.fromBitmap(resource)));
                        // The store is stored on the marker's tag so that onInfoWindowClick can
                        // read its id and name back.
                        marker.setTag(store);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // Feeds the decoded default drawable through onResourceReady, so the
                        // fallback marker is built the same way, but at the drawable's own size
                        // instead of 30dp.
                        onResourceReady(BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.marker_default), null);
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once and then reused, so a recreated view keeps the same map
        // container.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_stores_map, container, false);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Location lastLocation = App.getApp().getLastLocation();
        mMap = googleMap;
        // Without either location permission, the map is stored but nothing is drawn.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        App.getApp().updateLocation();

        // The built-in location dot stays off; myLocationMarker shows the position instead.
        mMap.setMyLocationEnabled(false);
        Log.d(TAG, "Location de mapa: " + lastLocation);
        Log.d(TAG, "Fragment visible: " + getUserVisibleHint());

        // While hidden, clearing mapInitialized lets the next visible call request the map again.
        if (!getUserVisibleHint()) {
            mapInitialized = false;
            return;
        }

        if (lastLocation == null) {
            Log.d(TAG, "onMapReady: Actualizando ubicacion");
            App.getApp().updateLocation();
            waitForLocation = true;
            return;
        }

        mapInitialized = true;
        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        // Reused across redraws, so repeated calls move one marker instead of stacking new ones.
        if (myLocationMarker == null) {
            myLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("You are here").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_my_location)));
        } else {
            myLocationMarker.setPosition(latLng);
        }


        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Sets the center of the map to the last location
                .zoom(15)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The info window adapter and the click handlers are installed again on every redraw,
        // replacing the previous ones.
        mMap.setInfoWindowAdapter(new MapInfoWindow(mContext));
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap first hides any open window; tapping the same marker again only closes it
                // and clears lastOpenned.
                if (lastOpenned != null) {
                    lastOpenned.hideInfoWindow();
                    if (lastOpenned.equals(marker)) {
                        lastOpenned = null;

                        return true;
                    }
                }

                LatLng latLngOld = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                Log.d(TAG, "onMarkerClick: latlon anterior: " + latLngOld);

                // The camera moves to a point 60dp away from the marker, converted by
                // MapAdjust.xyToLL at the current zoom cast to an int (15.7 becomes 15).
                int offsetY = YamUtils.dp2px(60);
                LatLng newLatLng = MapAdjust.xyToLL(offsetY, 0, latLngOld, (int) mMap.getCameraPosition().zoom);
                Log.d(TAG, "onMarkerClick: latlon nuevo : " + newLatLng);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));

                marker.showInfoWindow();
                lastOpenned = marker;
                // Returning true consumes the tap, so the map's default centring and window
                // handling do not run.
                return true;
            }
        });

        if (nearStores.size() == 0) {
            nearStores = ApiGlobalInfo.getInstance().getActualNearStores();
        }

        // Leaves before adding markers if the fragment was detached in the meantime.
        if (isDetached()) return;

        createMarkers(nearStores);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers without a Store tag, such as the own-location marker, are ignored.
        Store currentStore = (Store) marker.getTag();
        if (currentStore == null) return;

        Bundle bundle = new Bundle();
        bundle.putInt("storeId", currentStore.id_store);
        bundle.putString("store_name", currentStore.getStoreName());
        App.getApp().postCommand(3004, bundle);


        if (!isMain) {
            ((Activity) mContext).finish();
        }
    }

    @Override
    public void onNewNearStores(List<Store> stores) {
        if (isDetached()) return;

        addStoreMarkers(stores);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: Location actualizada....." + App.getApp().getLastLocation() + " -> " + location);
        if (isDetached()) {
            waitForLocation = true;
            return;
        }

        // The own-location marker follows every update, including small ones that the filter below
        // drops.
        if (myLocationMarker != null) {
            Log.d(TAG, "onLocationChanged: Actualizando posicion del marker myLocation");
            myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        //Ignorar los cambios de ubicacion menores a 1 Km
        if (oldLocation != null) {
            // Example: a move of 800 m from oldLocation stops here after moving the marker, while
            // a move of 1200 m replaces oldLocation and reruns onMapReady, which recentres the
            // camera; the first update always passes.
            if (oldLocation.distanceTo(location) < 1000) return;
        }

        oldLocation = location;
        if (mMap != null) {
            onMapReady(mMap);
        }
    }
}
