/*
 * Robolectric test of BridgeCommand.enqueue against a running tracking request. Tracking is
 * started with fine location granted, a command batch is queued, and the test polls until TSConfig
 * reports tracking disabled. It then checks that no location listener is left. The second batch
 * puts two malformed commands before the last one, and each is expected to log exactly one error
 * while the last one still runs.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the same LocationManager that TrackingService looks up, used to
     * count registered listeners.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    private void startTracking() {
        TrackingService.start(app, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { }
            @Override public void onError(Integer errorCode) { }
        });
        assertTrue(TSConfig.getInstance(app).getEnabled());
        // One listener means the provider check and the permission check both passed, and mode 1
        // (the default) registered continuous updates.
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds, because the commands are
        // expected to finish after enqueue returns; the assert fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long errors(String text) {
        // Counts ERROR-level logcat entries containing the text; TSLog writes its records through
        // Log.println, which ShadowLog captures.
        return ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains(text)).count();
    }

    @Test
    public void stopRunsAloneAndAfterBadCommandsOfABatch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startTracking();
        BridgeCommand.enqueue(app, new JSONArray("[\"\"]"));
        // The single-command batch is expected to disable tracking and, as checked next, to remove
        // the listener.
        await(() -> !TSConfig.getInstance(app).getEnabled());
        assertEquals(0, locationManager.getLocationUpdateListeners().size());

        startTracking();
        // An empty array and an unknown action come before the last command, and the last one must
        // still run.
        BridgeCommand.enqueue(app, new JSONArray("[[], [\"noSuchAction\"], [\"\"]]"));
        await(() -> !TSConfig.getInstance(app).getEnabled());
        assertEquals(0, locationManager.getLocationUpdateListeners().size());
        // The empty array is expected to give one error whose text contains
        // "BridgeCommand.<init>", and the unknown action one error naming "noSuchAction".
        assertEquals(1, errors("BridgeCommand.<init>"));
        assertEquals(1, errors("noSuchAction"));
    }
}
