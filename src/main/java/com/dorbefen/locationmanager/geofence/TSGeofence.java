/*
 * Immutable circular region. Its Builder collects the values, and build() checks for an
 * identifier, a position and a positive radius before copying them into the instance. The Builder
 * keeps position and radius in boxed types, so "never set" is null and can be told apart from 0.
 * toJSON produces the form that BackgroundGeolocation stores as text under the identifier.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region, made by its Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * May be null, in which case toJSON leaves out the "extras" key.
     */
    private final JSONObject extras;

    /**
     * Thrown by the Builder for a geofence that lacks an identifier, a position or a radius above 0.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed because 0.0 is a valid latitude; null means that setLatitude was never called.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        /**
         * The notify flags default to false when unset, and loiteringDelay defaults to 0 without
         * any check.
         */
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            // Kept by reference, so later changes to this JSONObject show up in toJSON.
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null) {
                throw new Exception("A geofence needs an identifier");
            }
            // Only presence is checked; a latitude of 200, for example, still passes.
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // !(radius > 0) also rejects NaN, because NaN > 0 is false; setRadius(0) fails here as
            // well, as GeofenceTest checks.
            if (radius == null || !(radius > 0)) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(this);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        // build() has already rejected nulls, so auto-unboxing here cannot throw.
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Each call builds a new object. putOpt skips null extras.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("radius", radius)
                    .put("notifyOnEntry", notifyOnEntry)
                    .put("notifyOnExit", notifyOnExit)
                    .put("notifyOnDwell", notifyOnDwell)
                    .put("loiteringDelay", loiteringDelay)
                    .putOpt("extras", extras);
        } catch (JSONException e) {
            // Only a latitude or longitude that is not a number is refused; build() was given numbers.
            throw new IllegalStateException(e);
        }
    }
}
