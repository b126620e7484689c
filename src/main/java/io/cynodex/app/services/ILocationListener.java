/*
 * Callback through which App tells registered listeners the location in use.
 */
package io.cynodex.app.services;

import android.location.Location;

public interface ILocationListener {
    void onLocationChanged(Location location);
}
