/*
 * Keeps at most one LocationManager request for the GPS provider, shared by all callers through a
 * static listener under the class lock. start marks tracking enabled, cancels any previous
 * request, checks that the provider exists and that location permission is granted, and then
 * registers a listener on the main looper: continuous updates in tracking mode 1, one update
 * otherwise. Every fix is logged at INFO, and only a request's first fix reaches its callback.
 * changeTrackingMode stores the mode before start reads it, and stopUpdates cancels the request
 * without touching the enabled flag.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Asks the host's LocationManager for locations: tracking mode 1 keeps updates coming, 0 asks for one
 * fix only. The first fix of each request goes to its callback.
 */
public class TrackingService {
    /** The app lacks the location permission. */
    public static final int ERROR_PERMISSION_DENIED = 1;
    /** The host has no such location provider. */
    public static final int ERROR_PROVIDER_UNAVAILABLE = 2;

    /**
     * Only GPS is used; a device without it makes start report ERROR_PROVIDER_UNAVAILABLE.
     */
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Asks for at most one update per second, at any distance moved.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    /**
     * The single active request, or null when there is none.
     */
    private static LocationListener listener;

    /**
     * Enables tracking and requests locations in the configured tracking mode.
     */
    public static synchronized void start(Context context, final TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Set before any check, so it stays true even when start ends with an error.
        config.setEnabled(true);
        LocationManager locationManager = getLocationManager(context);
        // The previous request is cancelled first, so no more than one listener is ever
        // registered.
        removeUpdates(locationManager);

        if (locationManager.getProvider(PROVIDER) == null) {
            TSLog.logger.error(TSLog.error("No location provider " + PROVIDER));
            callback.onError(ERROR_PROVIDER_UNAVAILABLE);
            return;
        }
        LocationListener request = new LocationListener() {
            // Belongs to this request only, and is touched only on the main looper.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLog.logger.info("Location " + location);
                if (first) {
                    first = false;
                    callback.onLocation(new TSLocation(location));
                }
            }
        };
        try {
            // Either fine or coarse location is enough. The SecurityException thrown here goes to
            // the same catch as one raised by LocationManager.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Neither fine nor coarse location is permitted");
            }
            if (config.getTrackingMode() == 1) {
                // Fixes are delivered on the main looper, whatever thread called start.
                locationManager.requestLocationUpdates(PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, request, Looper.getMainLooper());
            } else {
                locationManager.requestSingleUpdate(PROVIDER, request, Looper.getMainLooper());
            }
            // Stored only after registration succeeds, so a failed request leaves listener null.
            listener = request;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Location permission denied"), e);
            callback.onError(ERROR_PERMISSION_DENIED);
        }
    }

    /**
     * Drops the running request and starts again in the new tracking mode.
     */
    public static synchronized void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // The mode is persisted first because start reads it back from TSConfig.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    /**
     * Drops the running request; tracking stays enabled.
     */
    public static synchronized void stopUpdates(Context context) {
        removeUpdates(getLocationManager(context));
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void removeUpdates(LocationManager locationManager) {
        // Does nothing when no request is active, so repeated stop calls are harmless.
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
