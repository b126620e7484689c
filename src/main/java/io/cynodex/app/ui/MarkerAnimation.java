/*
 * Moves a map marker by running a one-second eased ValueAnimator from 0 to 1 and placing the
 * marker at the interpolated point on each frame.
 */
package io.cynodex.app.ui;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {

    /**
     * Moves the marker from where it is to finalPosition over one second.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator) {
        // The start is captured once, so each frame measures from the original spot rather than
        // from the marker's current position.
        final LatLng start = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction already includes the accelerate-decelerate easing.
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), start, finalPosition));
            }
        });
        animator.start();
    }
}
