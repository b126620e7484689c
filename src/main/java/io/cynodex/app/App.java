package io.cynodex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import io.cynodex.app.services.ILocationListener;
import io.cynodex.app.services.LocationService;
import io.cynodex.app.utils.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Application: static access to the context, store-app settings, the chosen branch, the current
 * location (detected or manual) with its listeners, and commands for the running MainActivity.
 */
public class App extends Application {
    private static final String TAG = "App";
    private static App FInstance = null;

    private static int branchId = 0;
    private static String branchName = null;

    private MainActivity mainActivity = null;
    private final List<ILocationListener> locationListeners = new ArrayList<>();
    private Location lastDetectedLocation = null;
    private Location lastManualLocation = null;
    private boolean manualLocation = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FInstance = this;

        // The branch chosen in MainHeader is saved as a string under "branch_id".
        SharedPreferences prefs = getSharedPreferences("ggPreferences", MODE_PRIVATE);
        String savedBranch = prefs.getString("branch_id", null);
        if (savedBranch != null) {
            branchId = Integer.parseInt(savedBranch);
            branchName = prefs.getString("branch_name", null);
        }
        lastDetectedLocation = LocationService.getLastKnownLocation(this);
    }

    public static App getApp() {
        return FInstance;
    }

    public static Context getAppContext() {
        return FInstance;
    }

    public static boolean isStoreApp() {
        return getMainStoreId() > 0;
    }

    public static boolean hasLocation() {
        return FInstance.getLastLocation() != null;
    }

    /**
     * The chosen branch, or the main store when none was chosen.
     */
    public static int getStoreId() {
        return branchId > 0 ? branchId : getMainStoreId();
    }

    public static int getMainStoreId() {
        return FInstance.getResources().getInteger(R.integer.app_store_id);
    }

    public static String getMainStoreName() {
        return FInstance.getString(R.string.app_name);
    }

    public static String getAppStoreName() {
        return branchName != null ? branchName : getMainStoreName();
    }

    public static void setBranchId(int id) {
        branchId = id;
    }

    public static void setBranchName(String name) {
        branchName = name;
    }

    public static String getResourcesHostDir() {
        return FInstance.getString(R.string.host_url);
    }

    /**
     * MainActivity registers itself in onCreate and passes null in onDestroy.
     */
    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public void postCommand(int code, Bundle args) {
        if (mainActivity == null) {
            Log.w(TAG, "postCommand: no MainActivity for command " + code);
            return;
        }
        mainActivity.onCommand(code, args);
    }

    /**
     * The manual location in manual mode, otherwise the last detected one; null if none.
     */
    public Location getLastLocation() {
        return manualLocation ? lastManualLocation : lastDetectedLocation;
    }

    public Location getLastDetectedLocation() {
        return lastDetectedLocation;
    }

    public Location getLastManualLocation() {
        return lastManualLocation;
    }

    public boolean isManualLocation() {
        return manualLocation;
    }

    public void setManualLocation(boolean manual) {
        this.manualLocation = manual;
        notifyLocation();
    }

    public void setManualLocation(Location location, String name) {
        this.lastManualLocation = location;
        this.manualLocation = true;
        Config.getInstance().setValue("locationName", name);
        notifyLocation();
    }

    /**
     * Called by LocationService with every fix. Listeners hear of it only in detected mode.
     */
    public void onNewLocation(Location location) {
        this.lastDetectedLocation = location;
        if (!manualLocation)
            notifyLocation();
    }

    /**
     * Reads the last known fix now and handles it like a new one.
     */
    public void updateLocation() {
        Location location = LocationService.getLastKnownLocation(this);
        if (location != null)
            onNewLocation(location);
    }

    public void addLocationListener(ILocationListener listener) {
        if (!locationListeners.contains(listener))
            locationListeners.add(listener);
    }

    public void removeLocationListener(ILocationListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * Config "location" always holds the location in use. Listeners are called on a copy, since
     * they may add or remove listeners while being told.
     */
    private void notifyLocation() {
        Location location = getLastLocation();
        if (location == null) return;
        Config.getInstance().setValue("location", location);
        for (ILocationListener listener : new ArrayList<>(locationListeners))
            listener.onLocationChanged(location);
    }
}
