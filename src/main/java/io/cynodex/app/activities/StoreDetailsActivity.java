/*
 * Shows one store, given by the "storeId" int extra (0 when absent), with a map, service options,
 * timetable, recent orders and share buttons. onCreate starts the map fragment's asynchronous load
 * and getStore's two chained requests. The view and the map marker are built only after both
 * requests return. Map and data can arrive in either order, so mMap and store.images act as shared
 * readiness markers: updateMap waits for mMap, and onMapReady places the marker only once
 * store.images is set. setupView fills the screen and creates a RecentOrders for the store, whose
 * shop-cart listener onPause removes.
 */
package io.cynodex.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.ImagesService;
import io.cynodex.app.api.StoresService;
import io.cynodex.app.custom.CustomActivity;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Store;
import io.cynodex.app.ui.RVScheduleItemsAdapter;
import io.cynodex.app.utils.YamFormatUtils;
import io.cynodex.app.utils.YamUtils;

import java.util.Locale;

public class StoreDetailsActivity extends CustomActivity implements OnMapReadyCallback {

    private static final String TAG = "StoreDtls";
    /**
     * Null until the info request answers; its images field is set only by the second request,
     * which marks the data as complete.
     */
    private Store store = null;
    /**
     * Null until onMapReady; before that updateMap returns without drawing.
     */
    private GoogleMap mMap;
    private StoresService stores;
    private ShareDialog shareDialog;
    private ImagesService images;
    /**
     * Created in setupView, so it stays null if the screen pauses before the store has loaded.
     */
    private RecentOrders recentOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_details);

        // Created up front so that a share click only has to build the link content.
        shareDialog = new ShareDialog(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Completes through onMapReady, which may come before or after the store requests.
        mapFragment.getMapAsync(this);

        // Inicializar Services.
        images = new ImagesService(StoreDetailsActivity.this);
        stores = new StoresService(StoreDetailsActivity.this);

        // Passed to getStore unchanged, including the 0 default.
        int storeId = getIntent().getIntExtra("storeId",0);

        getStore(storeId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards the case where setupView never ran.
        if(recentOrders!=null)
            recentOrders.removeShopCartChangeListener();
    }

    /**
     * Loads the store, then its pictures. The view is built only after both succeed. On an error
     * it is shown and the screen closes.
     */
    public void getStore(Integer id) {
        stores.info(id, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                Log.d(TAG,"onApiActionResponse: Store llegada : "+result.store);
                store = result.store;
                // The pictures are requested with id_store from the freshly loaded store; an error
                // in either request shows a toast and closes the screen.
                stores.getPictures(store.id_store, new IApiResponseListener() {
                    @Override
                    public void onApiActionResponse(ApiResult result) {
                        // Assigned before setupView and updateMap so that a later onMapReady finds
                        // both store and images set.
                        store.images = result.images;

                        setupView();

                        // If the map is not ready by now, updateMap returns early and onMapReady
                        // places the store.
                        updateMap(new LatLng(store.store_lat, store.store_lng), store.getStoreName());
                    }
                    @Override
                    public void onApiActionResponseError(String errorCode) {
                        Toast.makeText(StoreDetailsActivity.this, "Error: " + errorCode, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

            }

            @Override
            public void onApiActionResponseError(String errorCode) {
                Toast.makeText(StoreDetailsActivity.this, "Error: " + errorCode, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that updateMap calls after this point can move the camera and add the marker.
        mMap = googleMap;
        // A store that loaded first is placed now.
        if(store != null && store.images != null)
            updateMap(new LatLng(store.store_lat, store.store_lng), store.getStoreName());
    }


    private void updateMap(LatLng latLng, final String text){

        Log.i(TAG,"LatLng: "+latLng.toString());
        // Returns early when onMapReady has not been called yet; it calls again then.
        if(mMap == null)
            return;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to the store location
                .zoom(15)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        // The camera jumps without animation before the icon loads, so it is already in place when
        // the marker is added.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Glide decodes the marker image at this size in both width and height.
        final int iconSize = YamUtils.dp2px(30);

        // Glide delivers the bitmap asynchronously, and the marker is added once a bitmap is
        // ready, or with the default icon when none loads.
        SimpleTarget simpleTarget = new SimpleTarget<Bitmap>(iconSize, iconSize) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(text)
                        .icon(BitmapDescriptorFactory.fromBitmap(resource)));
            }

            // This failure path ignores errorDrawable and builds the icon directly from
            // marker_default, the same resource given to error().
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(text)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
            }
        };

        // The marker image comes from store.getMarker(), so the store must be loaded before this
        // runs.
        Glide.with(this)
                .load(store.getMarker())
                .asBitmap()
                .error(R.drawable.marker_default)
                .into(simpleTarget);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG,"onNewIntent: Llego este intent: "+intent);
    }

    /**
     * Requires store with its images; called once from the pictures callback.
     */
    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar_android);
        CollapsingToolbarLayout tbCollapse = findViewById(R.id.tbCollapse);

        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tbCollapse.setTitle(store.getStoreName());


        final ContentLoadingProgressBar pbLoading = findViewById(R.id.pbLoading);
        final NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
        AppBarLayout appBarLayout = findViewById(R.id.android_appbar_layout);
        ImageView imgStore = findViewById(R.id.imgStoreDtls);
        TextView txtAboutUs = findViewById(R.id.txtAboutUs);
        ImageView imgPickup = findViewById(R.id.imgPickup);
        TextView lblMinPickup = findViewById(R.id.lblMinPickup);
        TextView lblPricePickup = findViewById(R.id.lblPricePickup);

        ImageView imgDelivery = findViewById(R.id.imgDelivery);
        TextView lblMinDelivery = findViewById(R.id.lblMinDelivery);
        TextView lblPriceDelivery = findViewById(R.id.lblPriceDelivery);

        ImageView imgProvider = findViewById(R.id.imgProvider);
        TextView lblMinProvider = findViewById(R.id.lblMinProvider);
        TextView lblPriceProvider = findViewById(R.id.lblPriceProvider);

        TextView txtAddressLine1 = findViewById(R.id.txtAddressLine1);
        txtAddressLine1.setText(store.address);
        TextView txtAddressLine2 = findViewById(R.id.txtAddressLine2);
        // With city "Springfield", state "IL" and zip "62701", this line reads "Springfield, IL
        // 62701".
        txtAddressLine2.setText(store.city+", "+store.state+" "+store.zip_code);

        CardView cvRecentOrders = findViewById(R.id.cv_recent_orders);
        // Bound to the card and the store id; onPause removes its shop-cart listener.
        recentOrders = new RecentOrders(this, cvRecentOrders, store.id_store);

        ImageView shareFacebook = findViewById(R.id.shareFacebook);
        shareFacebook.setOnClickListener(this);

        ImageView shareTwitter = findViewById(R.id.shareTwitter);
        shareTwitter.setOnClickListener(this);

        LinearLayout llPickup = findViewById(R.id.llPickup);
        LinearLayout llDelivery = findViewById(R.id.llDelivery);
        LinearLayout llProvider = findViewById(R.id.llProvider);

        // Every service row starts hidden and is shown only if the store offers that service, so a
        // delivery-only store shows one row.
        llPickup.setVisibility(View.GONE);
        llDelivery.setVisibility(View.GONE);
        llProvider.setVisibility(View.GONE);

        images.loadImage(store.getBackground(250), imgStore);

        // The two-argument Html.fromHtml exists only from API 24; older devices use the
        // single-argument form. A missing "AboutUs" extra falls back to description_coming_soon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtAboutUs.setText(Html.fromHtml(store.getExtras("AboutUs",getString(R.string.description_coming_soon)), Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtAboutUs.setText(Html.fromHtml(store.getExtras("AboutUs", getString(R.string.description_coming_soon))));
        }

        if(store.hasPickup()) {

            double price = store.getServeTypePrice("pickup");

            llPickup.setVisibility(View.VISIBLE);
            lblMinPickup.setText(String.format(Locale.getDefault(), getString(R.string.min_cost), YamFormatUtils.getMoney((float) store.getServeTypeMin("pickup"))));
            // A price above 0 is shown as money after narrowing to float, and 0 or less shows the
            // "free" string: 2.5 shows getMoney(2.5f), 0.0 shows free.
            lblPricePickup.setText(String.format(Locale.getDefault(), getString(R.string.price_pickup), price > 0 ? YamFormatUtils.getMoney((float) price) : getString(R.string.free)));

            images.loadSvg(App.getResourcesHostDir()+"/images/icons/svg/dynamic/city-pickup-icon.svg", imgPickup);
        }
        if(store.hasDelivery()) {
            llDelivery.setVisibility(View.VISIBLE);
            lblMinDelivery.setText(String.format(Locale.getDefault(), getString(R.string.min_cost), YamFormatUtils.getMoney((float) store.getServeTypeMin("delivery"))));
            images.loadSvg(App.getResourcesHostDir()+"/images/icons/svg/dynamic/city-delivery-icon.svg", imgDelivery);

            // The external price is fetched asynchronously; the label keeps its layout text until
            // the response, and keeps it for good without a location or on an error.
            if(store.hasExtDelivery()){
                getPriceExtDelivery(lblPriceDelivery);
            }else {
                double price = store.getServeTypePrice("delivery");
                lblPriceDelivery.setText(String.format(Locale.getDefault(), getString(R.string.price_delivery), price > 0 ? YamFormatUtils.getMoney((float) price) : getString(R.string.free)));
            }
        }
        if(store.hasProvider()) {

            double price = store.getServeTypePrice("provider");

            llProvider.setVisibility(View.VISIBLE);
            lblMinProvider.setText(String.format(Locale.getDefault(), getString(R.string.min_cost), YamFormatUtils.getMoney((float) store.getServeTypeMin("provider"))));
            lblPriceProvider.setText(String.format(Locale.getDefault(), getString(R.string.price_provider), price > 0 ? YamFormatUtils.getMoney((float) price) : getString(R.string.free)));
            images.loadSvg(App.getResourcesHostDir()+"/images/icons/svg/dynamic/city-provider-icon.svg", imgProvider);
        }
        // Esto elimina el indicador de loading y muestra el contenido.
        pbLoading.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);
        appBarLayout.setVisibility(View.VISIBLE);

        // Lists store.timetable vertically; setHasFixedSize tells the RecyclerView that item
        // changes do not resize it.
        RecyclerView recSchedule = findViewById(R.id.recSchedule);
        RVScheduleItemsAdapter adapter = new RVScheduleItemsAdapter(this, store.timetable);

        recSchedule.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recSchedule.setLayoutManager(llm);

        recSchedule.setAdapter(adapter);
    }

    private void getPriceExtDelivery(final TextView lblPriceDelivery){

        // A separate StoresService instance serves just this request.
        StoresService storesService = new StoresService(StoreDetailsActivity.this);

        // Uses the last location App holds; without one, no cost request is made.
        Location location = App.getApp().getLastLocation();
        if(location == null)
            return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        storesService.extDeliveryCost(store.id_store, latLng, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                // Uses the same free-or-money rule as the other price labels.
                double price = result.deliveryPrice.price;
                lblPriceDelivery.setText(String.format(Locale.getDefault(), getString(R.string.price_delivery), price > 0 ? YamFormatUtils.getMoney((float) price) : getString(R.string.free)));
            }

            @Override
            public void onApiActionResponseError(String errorCode) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG,"onClick");

        if(v.getId() == R.id.shareFacebook){

            Log.i(TAG,"Share on facebook: ");

            // The dialog is shown only when the share SDK can present link content; the link is
            // host_url + "/store/" + the store's domain.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(getString(R.string.host_url)+"/store/"+store.domain))
                        .setContentDescription(store.getStoreName())
                        .build();

                shareDialog.show(linkContent);
            }

        }else if(v.getId() == R.id.shareTwitter){

            // This button does not target one app: it sends plain text through the system chooser,
            // and the text is visit_my_store directly followed by the store URL, with no separator
            // added.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.visit_my_store)+getString(R.string.host_url)+"/store/"+store.domain);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share using"));
        }
    }
}
