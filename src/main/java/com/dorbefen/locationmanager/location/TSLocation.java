/*
 * Wraps an android Location without copying it; getLocation returns that same object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location fix as the host delivered it.
 */
public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
