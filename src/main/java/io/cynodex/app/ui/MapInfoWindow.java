/*
 * Supplies the content of Google Maps info windows for store markers. A marker's tag holds its
 * Store, or null for the user's own position, and one view inflated in the constructor is refilled
 * for every marker. The map shows the window as a snapshot of that view, so a store image that
 * arrives later only appears after showInfoWindow redraws it. The marker's snippet records how the
 * first load ended, so the redraw does not start another one.
 */
package io.cynodex.app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.cynodex.app.App;
import io.cynodex.app.R;
import io.cynodex.app.models.Store;
import io.cynodex.app.utils.YamFormatUtils;

public class MapInfoWindow  implements GoogleMap.InfoWindowAdapter {
    private Context mContext;
    private final String TAG = "mapWindow";
    /**
     * Inflated once and shared by all markers, so render must set every field it uses, visibility
     * included, each time.
     */
    private final View markerView;

    public MapInfoWindow(final Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        markerView = inflater.inflate(R.layout.infowindow_store2, null);

    }

    /**
     * Returning null keeps the map's default window frame and makes it call getInfoContents for
     * the inside.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        render(marker, markerView);

        DisplayMetrics displayMetrics = App.getApp().getResources().getDisplayMetrics();
        int height = (int) (displayMetrics.heightPixels  / displayMetrics.density) - 100;
        int width = (int) (displayMetrics.widthPixels / displayMetrics.density)  - 50;

        return markerView;
    }


    /**
     * With no Store the window shows only the my location label and hides address, slot circle and
     * logo, all of which the store branch makes visible again.
     */
    private void render(final Marker m, View view){
        Store s = (Store)m.getTag();
        TextView lblStoreName = view.findViewById(R.id.lblStoreName);
        TextView lblAddress = view.findViewById(R.id.lblAddress);
        TextView lblNextSlot = view.findViewById(R.id.lblNextSlot);
        ImageView imgLogo = view.findViewById(R.id.imgLogo);
        TextView lblServeType = view.findViewById(R.id.lblServeType);
        TextView lblType = view.findViewById(R.id.lblType);
        LinearLayout llCircle = view.findViewById(R.id.llCircle);
        Log.d(TAG, "Store :" + s);
        if (s == null) {
            lblStoreName.setText(mContext.getString(R.string.my_location));
            lblAddress.setVisibility(View.GONE);
            llCircle.setVisibility(View.GONE);
            imgLogo.setVisibility(View.GONE);
            return;
        }
        lblStoreName.setText(s.getStoreName());
        lblAddress.setVisibility(View.VISIBLE);
        llCircle.setVisibility(View.VISIBLE);
        imgLogo.setVisibility(View.VISIBLE);
        lblAddress.setText(s.address);
        Log.d(TAG, "Poniendo datos ");

        YamFormatUtils.FromNowDate from = null;

        // Stores with delivery show the next delivery slot, the others the next pickup slot, split
        // by DateFromNowParts into a count for lblNextSlot and a type text for lblType.
        if (s.hasDelivery()) {
            lblServeType.setText(mContext.getString(R.string.delivery));
            from = YamFormatUtils.DateFromNowParts(s.nextSlotDelivery);
        }else{
            lblServeType.setText(mContext.getString(R.string.pickup));
            from = YamFormatUtils.DateFromNowParts(s.nextSlot);
        }
        lblNextSlot.setText(String.valueOf(from.getQty()));
        lblType.setText(from.getType());
        Log.d(TAG, "Snippet : " + m.getSnippet());
        String img = s.getBackground(150);

        Log.d(TAG, "Cargando imagen ");



        // the snippet records the result of the first image load
        if (m.getSnippet() != null ) {
            Log.d(TAG, "Cargando imagen por segunda vez " + img);
            // A failed first load shows the fallback image at once instead of trying again; after
            // a successful one Glide loads the same image address again.
            if (m.getSnippet().equals("error")) {
                Log.d(TAG, "render: snippet con errror ");

                imgLogo.setImageResource(R.drawable.no_img_back);
            }else{
                Log.d(TAG, "render: snippet normal");
                Glide.with(mContext)
                        .load(img)
                        .error(R.drawable.no_img_back)
                        .into(imgLogo);
            }
        }else {
            // On the first load the listener records the outcome in the snippet and redraws the
            // window if it is still open. That runs render again through the branch above; without
            // the snippet, load and redraw would repeat endlessly.
            Log.d(TAG, "Cargando imagen primera vez: " + img);
            Glide.with(mContext)
                    .load(img)
                    .error(R.drawable.no_img_back)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.d(TAG, "onException: Error on image: " + e);
                            Log.d(TAG, "onException: Error on image: model: " + model );

                            // Returning true tells Glide the failure is handled, so the error
                            // drawable is not applied here; the redraw shows the fallback through
                            // the "error" branch.
                            m.setSnippet("error");
                            if (m.isInfoWindowShown()) m.showInfoWindow();
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Returning false lets Glide still set the image on imgLogo; the
                            // redraw then runs render again through the snippet branch.
                            m.setSnippet("listo");
                            if (m.isInfoWindowShown()) m.showInfoWindow();
                            return false;
                        }
                    })
                    .into(imgLogo);
        }

    }

}
