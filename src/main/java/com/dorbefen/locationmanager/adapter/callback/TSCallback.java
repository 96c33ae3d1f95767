/*
 * Receives the outcome of a library operation: success, or failure with an error text.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
