/*
 * Carries a title and a detail text; both fields are final, so the event never changes once
 * created.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings could not be verified.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String detail;

    public SettingsFailureEvent(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }
}
