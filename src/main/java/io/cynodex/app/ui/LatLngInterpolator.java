/*
 * Interpolates between two map coordinates for a given fraction, with Spherical following the
 * great circle. MarkerAnimation calls it on every frame.
 */
package io.cynodex.app.ui;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    /**
     * For Spherical, fraction 0 gives the first point and 1 gives the second.
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves along the great circle between the two points.
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude), fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude), toLng = Math.toRadians(to.longitude);
            double cosFromLat = Math.cos(fromLat), cosToLat = Math.cos(toLat);

            double sinHalfLat = Math.sin((toLat - fromLat) / 2), sinHalfLng = Math.sin((toLng - fromLng) / 2);
            // This is the haversine form of the central angle between the two points, in radians.
            double angle = 2 * Math.asin(Math.sqrt(sinHalfLat * sinHalfLat + cosFromLat * cosToLat * sinHalfLng * sinHalfLng));
            double sinAngle = Math.sin(angle);
            // Below this the two points nearly coincide (or are nearly antipodal), where dividing
            // by sinAngle would blow up, so the point is a plain linear blend.
            if (sinAngle < 1E-6)
                return new LatLng(from.latitude + fraction * (to.latitude - from.latitude),
                        from.longitude + fraction * (to.longitude - from.longitude));

            // These are slerp weights: at fraction 0, a is 1 and b is 0.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;
            // The weighted sum of the two unit vectors is turned back into latitude and longitude
            // with atan2.
            double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
            double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);
            return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
        }
    }
}
