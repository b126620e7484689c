/*
 * Started by MainActivity outside store apps, it asks each provider enabled at creation for
 * updates and passes every fix to App.onNewLocation, which stores it and notifies listeners when
 * not in manual mode. The static helpers work without a running service: App calls
 * getLastKnownLocation at startup and in updateLocation.
 */
package io.cynodex.app.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.cynodex.app.App;

/**
 * Listens to every enabled location provider while started and hands each fix to App.
 */
public class LocationService extends Service implements LocationListener {
    private static final String TAG = "LocationSrv";
    /**
     * Passed to requestLocationUpdates for each provider: 30000 ms and 50 m between updates.
     */
    private static final long MIN_TIME = 30000;
    private static final float MIN_DISTANCE = 50;

    private LocationManager locationManager;

    public static boolean checkPermission(Context context) {
        // Either a fine or a coarse location grant is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest last known fix of the enabled providers, or null (also without permission).
     */
    public static Location getLastKnownLocation(Context context) {
        if (!checkPermission(context)) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers; for example, a gps fix with time 1000
        // and a network fix with time 2000 give the network fix, and a tie keeps the first one
        // found.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without permission locationManager stays null, so onDestroy skips removeUpdates.
        if (!checkPermission(this)) {
            Log.w(TAG, "onCreate: no location permission");
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A provider enabled later is not added, since onProviderEnabled does nothing.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        App.getApp().onNewLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
