/*
 * Drives TrackingService and BackgroundGeolocation against Robolectric's shadow LocationManager
 * and checks which location listeners they leave registered. fix() feeds one GPS location and
 * drains the main looper so callbacks run before the assertions. listeners() counts the registered
 * update listeners. Locations and error codes from recorder and pace outcomes from paceRecorder
 * all go into one list, so the tests can assert the exact order of mixed entries.
 */
package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private Application app;
    private ShadowLocationManager locationManager;
    /**
     * Holds Location objects, Integer error codes and pace result strings in arrival order.
     */
    private final List<Object> results = new ArrayList<>();

    private final TSLocationCallback recorder = new TSLocationCallback() {
        @Override public void onLocation(TSLocation location) {
            results.add(location.getLocation());
        }
        @Override public void onError(Integer errorCode) {
            results.add(errorCode);
        }
    };

    private final TSCallback paceRecorder = new TSCallback() {
        @Override public void onSuccess() {
            results.add("success");
        }
        @Override public void onFailure(String error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow provides simulateLocation, removeProvider and access to the registered update
        // listeners.
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        // Delivery is posted to the main looper, so idling it runs the callbacks before fix
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int listeners() {
        return locationManager.getLocationUpdateListeners().size();
    }

    @Test
    public void locationTrackingDeliversTheFirstFixAndKeepsUpdatesOn() {
        // Fine location permission is granted before start; without it start reports
        // ERROR_PERMISSION_DENIED, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, recorder);
        assertTrue(TSConfig.getInstance(app).getEnabled());

        fix(52.5);
        fix(52.6);
        // Only the first fix reaches recorder, yet one listener stays registered for further
        // updates.
        assertEquals(1, results.size());
        assertEquals(52.5, ((Location) results.get(0)).getLatitude(), 0);
        assertEquals(1, listeners());
    }

    @Test
    public void geofencesOnlyModeAsksForOneFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, recorder);
        // After switching to tracking mode 0 one listener is still registered, and it is removed
        // once the single fix has been delivered.
        TrackingService.changeTrackingMode(app, 0, recorder);
        assertEquals(0, TSConfig.getInstance(app).getTrackingMode());
        assertEquals(1, listeners());

        fix(48.1);
        assertEquals(1, results.size());
        assertEquals(48.1, ((Location) results.get(0)).getLatitude(), 0);
        assertEquals(0, listeners());
    }

    @Test
    public void changePaceStopsAndResumesUpdatesAndStopEndsTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(app);
        TrackingService.start(app, recorder);

        // Pausing removes the listener but leaves tracking enabled.
        bg.changePace(false, paceRecorder);
        assertEquals(0, listeners());
        assertTrue(TSConfig.getInstance(app).getEnabled());

        bg.changePace(true, paceRecorder);
        assertTrue(TSConfig.getInstance(app).getIsMoving());
        assertEquals(1, listeners());
        fix(40.0);
        // Both pace calls report success, and the fix after resuming is not passed to recorder, so
        // the list holds only the two pace results.
        assertEquals(List.of("success", "success"), results);

        bg.stop(paceRecorder);
        assertEquals(0, listeners());
        assertFalse(TSConfig.getInstance(app).getEnabled());

        // Once tracking is stopped, changePace(true) registers no listener again.
        bg.changePace(true, paceRecorder);
        assertEquals(0, listeners());
    }

    @Test
    public void missingPermissionOrProviderIsAnError() {
        // The first start has no permission. The second has permission but no GPS provider.
        // Together they yield the two error codes in that order and leave no listener.
        TrackingService.start(app, recorder);
        locationManager.removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, recorder);
        assertEquals(List.of(TrackingService.ERROR_PERMISSION_DENIED, TrackingService.ERROR_PROVIDER_UNAVAILABLE), results);
        assertEquals(0, listeners());
    }
}
