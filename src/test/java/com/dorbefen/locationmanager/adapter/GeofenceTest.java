/*
 * Robolectric tests of geofence storage through BackgroundGeolocation. They check that adding
 * replaces by identifier, that geofences survive a fresh singleton, that removal reports the right
 * results in order, that an empty list clears everything, and that the Builder refuses incomplete
 * input. A shared recorder appends one entry per callback, so one assertion checks both the
 * outcomes and their sequence.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final TSCallback recorder = new TSCallback() {
        @Override public void onSuccess() {
            results.add("success");
        }
        @Override public void onFailure(String error) {
            results.add("failure");
        }
    };

    /**
     * Longitude and radius are fixed; only latitude varies, so a replaced entry can be told apart
     * from the one it replaced.
     */
    private static TSGeofence geofence(String identifier, double latitude) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(latitude).setLongitude(13.4)
                .setRadius(200).setNotifyOnEntry(true).build();
    }

    /**
     * Clears the static instance by reflection, so getInstance builds a new object that reads the
     * same SharedPreferences.
     */
    private BackgroundGeolocation restarted() throws Exception {
        Field instance = BackgroundGeolocation.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return BackgroundGeolocation.getInstance(app);
    }

    @Test
    public void geofencesAreKeptByIdentifierAndRemoved() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(app);
        bg.addGeofence(geofence("home", 52.5));
        // "home" appears again with 52.6 and replaces the 52.5 stored just above; this call
        // records the first "success".
        bg.addGeofences(List.of(geofence("work", 52.4), geofence("gym", 52.3), geofence("home", 52.6)), recorder);
        String home = app.getSharedPreferences("TSGeofences", Context.MODE_PRIVATE).getString("home", null);
        // A delta of 0 works because the double goes through the JSON text and comes back
        // unchanged.
        assertEquals(52.6, new JSONObject(home).getDouble("latitude"), 0);

        // The geofences remain after the reset because they live in SharedPreferences, not in the
        // instance.
        bg = restarted();
        bg.removeGeofence("home", recorder);
        bg.removeGeofence("home", recorder);
        bg.removeGeofences(List.of("work"), recorder);
        bg.removeGeofence("work", recorder);
        bg.removeGeofence("gym", recorder);
        // The expected sequence is: addGeofences success; "home" success, then failure;
        // removeGeofences("work") success; "work" failure because it is already gone; "gym"
        // success.
        assertEquals(List.of("success", "success", "failure", "success", "failure", "success"), results);
    }

    @Test
    public void anEmptyListRemovesAll() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(app);
        bg.addGeofences(List.of(geofence("a", 1), geofence("b", 2)), recorder);
        // The empty list clears both entries, so both removes below fail.
        bg.removeGeofences(List.of(), recorder);
        bg.removeGeofence("a", recorder);
        bg.removeGeofence("b", recorder);
        assertEquals(List.of("success", "success", "failure", "failure"), results);
    }

    @Test
    public void builderRefusesAnIncompleteGeofence() {
        // This builder has no identifier.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build());
        // This builder has no longitude.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setRadius(100).build());
        // A radius of 0 fails the "above 0" check.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setLongitude(2).setRadius(0).build());
    }
}
