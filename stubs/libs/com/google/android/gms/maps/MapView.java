// Stand-in for Google Maps (play-services-maps): a FrameLayout holding the map's plain surface.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        addView(map.surface(getContext()));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Nothing to resume, pause or release: the surface draws nothing that runs. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
