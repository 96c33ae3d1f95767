/*
 * Entry point for an app that keeps one instance per application context and passes work on to the
 * library's other classes. Tracking calls go to TrackingService and the persisted flags go to
 * TSConfig. Geofences are stored as JSON text in their own SharedPreferences file, keyed by
 * identifier, so they outlive the instance. The log is handled by TSLog. Every callback is
 * answered before the method returns, except changePace when moving, which answers when the first
 * fix or an error arrives.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for an app: tracking, geofences and the log.
 */
public class BackgroundGeolocation {
    /**
     * Name of the SharedPreferences file that holds the geofences; GeofenceTest reads this file
     * directly under the same name.
     */
    private static final String GEOFENCES = "TSGeofences";

    /**
     * Written only inside the synchronized getInstance.
     */
    private static BackgroundGeolocation instance;
    /**
     * Has a single worker, so tasks such as a log upload run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private final Context context;
    private final SharedPreferences geofences;

    private BackgroundGeolocation(Context context) {
        this.context = context;
        this.geofences = context.getSharedPreferences(GEOFENCES, Context.MODE_PRIVATE);
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Contexts are compared by identity, after both sides have been reduced to the application
        // context, so an Activity and its Application get the same instance. TSLog.init runs
        // before the constructor, so the log table exists before anything is logged.
        if (instance == null || instance.context != application) {
            TSLog.init(application);
            instance = new BackgroundGeolocation(application);
        }
        return instance;
    }

    /**
     * @return the executor that the library's background work runs on, one task at a time
     */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Stops the location requests and disables tracking.
     */
    public void stop(TSCallback callback) {
        // Removes the request before clearing the flag; the callback always reports success.
        TrackingService.stopUpdates(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    /**
     * Records whether the device moves. While tracking is enabled in tracking mode 1, moving keeps the
     * updates on and stationary stops them.
     */
    public void changePace(boolean isMoving, final TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setIsMoving(isMoving);
        // When tracking is disabled or in mode 0 only the flag is recorded, and success is
        // reported at once.
        if (!config.getEnabled() || config.getTrackingMode() != 1) {
            callback.onSuccess();
        } else if (isMoving) {
            // TrackingService.start also sets enabled to true and replaces any running request.
            // The callback waits for the first fix, which is delivered on the main looper.
            TrackingService.start(context, new TSLocationCallback() {
                @Override
                public void onLocation(TSLocation location) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Integer errorCode) {
                    // The numeric code becomes its decimal text; for example
                    // ERROR_PERMISSION_DENIED (1) becomes "1".
                    callback.onFailure(errorCode.toString());
                }
            });
        } else {
            // Enabled stays true here, so a later changePace(true) requests locations again.
            TrackingService.stopUpdates(context);
            callback.onSuccess();
        }
    }

    /**
     * Keeps the geofence, in place of one with the same identifier.
     */
    public void addGeofence(TSGeofence geofence) {
        // apply() writes to disk in the background but updates the in-memory map at once, so a
        // contains() right after this finds the key.
        geofences.edit().putString(geofence.getIdentifier(), geofence.toJSON().toString()).apply();
    }

    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        // One editor commits the whole list in a single apply. A later entry with a repeated
        // identifier overwrites an earlier one.
        SharedPreferences.Editor editor = geofences.edit();
        for (TSGeofence geofence : list) {
            editor.putString(geofence.getIdentifier(), geofence.toJSON().toString());
        }
        editor.apply();
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // Removing an absent identifier reports failure, so removing the same geofence twice gives
        // success and then failure.
        if (!geofences.contains(identifier)) {
            callback.onFailure("No geofence " + identifier);
            return;
        }
        geofences.edit().remove(identifier).apply();
        callback.onSuccess();
    }

    /**
     * Removes the listed geofences, or all of them when the list is empty.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        SharedPreferences.Editor editor = geofences.edit();
        // The loop below adds nothing for an empty list. Unknown identifiers in a non-empty list
        // are not reported, and the method always reports success.
        if (identifiers.isEmpty()) {
            editor.clear();
        }
        for (String identifier : identifiers) {
            editor.remove(identifier);
        }
        editor.apply();
        callback.onSuccess();
    }

    /**
     * Empties the log.
     */
    public void destroyLog(TSCallback callback) {
        // TSLog.destroyLog opens the table itself, so this works before anything has been logged.
        TSLog.destroyLog(context);
        callback.onSuccess();
    }
}
