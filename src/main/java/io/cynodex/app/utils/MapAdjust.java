package io.cynodex.app.utils;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web-Mercator helpers for moving a map point by a screen offset.
 */
public class MapAdjust {

    /**
     * Returns the point offsetY pixels above and offsetX pixels right of latLng at this zoom. The
     * map world is 256 dp wide at zoom 0.
     */
    public static LatLng xyToLL(int offsetY, int offsetX, LatLng latLng, int zoom) {
        double worldSize = 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
        double sinLat = Math.sin(Math.toRadians(latLng.latitude));
        double x = (latLng.longitude + 180) / 360 * worldSize + offsetX;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize - offsetY;

        double lng = x / worldSize * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
