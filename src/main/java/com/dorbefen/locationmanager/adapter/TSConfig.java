/*
 * Holds one configuration object per application context. It keeps no cached fields: every getter
 * reads the "TSConfig" SharedPreferences and every setter applies an edit at once. Because of
 * this, a new instance, or a new process, sees the same values. updateWithJSONObject writes any
 * keys with a type taken from their JSON value, and the keys "enabled", "trackingMode" and
 * "isMoving" are the ones the typed getters read. The event-to-plugin map shares the file under a
 * key prefix.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The library's configuration, one per app. Its values live in SharedPreferences, so a new process
 * reads them back.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSConfig";
    private static final String ENABLED = "enabled";
    private static final String TRACKING_MODE = "trackingMode";
    private static final String IS_MOVING = "isMoving";
    /**
     * Keeps event keys apart from configuration keys; for example, event "location" is stored as
     * "plugin.location".
     */
    private static final String PLUGIN_PREFIX = "plugin.";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Same identity check as BackgroundGeolocation.getInstance, with TSLog.init run first.
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            TSLog.init(application);
            instance = new TSConfig(application);
        }
        return instance;
    }

    public boolean getEnabled() {
        // Reads false until a value has been stored.
        return preferences.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    /**
     * @return 1 for location tracking, 0 for geofences only
     */
    public int getTrackingMode() {
        // Defaults to 1, so a fresh install tracks locations.
        return preferences.getInt(TRACKING_MODE, 1);
    }

    public void setTrackingMode(int trackingMode) {
        preferences.edit().putInt(TRACKING_MODE, trackingMode).apply();
    }

    public boolean getIsMoving() {
        return preferences.getBoolean(IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        preferences.edit().putBoolean(IS_MOVING, isMoving).apply();
    }

    /**
     * Merges the given keys into the configuration.
     */
    public void updateWithJSONObject(JSONObject config) {
        SharedPreferences.Editor editor = preferences.edit();
        // The runtime type of each value picks the putter, so a key stays readable only through a
        // getter of the matching type. For example, "trackingMode" must arrive as a JSON integer,
        // because getTrackingMode reads it with getInt.
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // A whole number that fits in an int arrives as Integer; a larger one arrives as
                // Long.
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                // Other numbers, such as a parsed 1.5, are narrowed to float.
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                // Strings are stored as they are; nested objects, arrays and JSON null are stored
                // as their text, null as "null".
                editor.putString(key, String.valueOf(value));
            }
        }
        // All the keys are written in one apply, and keys missing from the object are left
        // unchanged.
        editor.apply();
    }

    /**
     * Records the plugin that handles the event.
     */
    public void setPluginForEvent(int pluginId, String event) {
        // A later call for the same event replaces the stored plugin id.
        preferences.edit().putInt(PLUGIN_PREFIX + event, pluginId).apply();
    }

    /**
     * @return the plugin that handles the event, 0 when none
     */
    public int getPluginForEvent(String event) {
        // Because 0 means none, a registered plugin id must be non-zero.
        return preferences.getInt(PLUGIN_PREFIX + event, 0);
    }
}
