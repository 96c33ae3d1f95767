/*
 * Receives either the first location fix of a request or a numeric TrackingService error code.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer errorCode);
}
