/*
 * Verifies two behaviours of PluginDetector. enablePlugin stores the plugin for its event in
 * TSConfig, yet isAvailable stays false. loadPlugins keeps going on a bad configuration, logging
 * one JSONException at debug level and one ClassNotFoundException at error level.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts captured log entries of the given priority whose message contains the text.
     */
    private long logs(int type, String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.type == type && log.msg.contains(text)).count();
    }

    @Test
    public void anEnabledPluginIsRecordedButNotVerified() throws Exception {
        PluginDetector detector = PluginDetector.getInstance();
        detector.enablePlugin(app, PluginDetector.PLUGIN_EVENT);
        assertEquals(PluginDetector.PLUGIN_EVENT, TSConfig.getInstance(app).getPluginForEvent(com.dorbefen.tslocationmanager.Application.wzG("")));
        assertFalse(detector.isAvailable(app));

        // Two entries go in, one numeric and one a string, and each of the two expected logs
        // appears exactly once.
        detector.loadPlugins(app, new JSONObject("{\"motion\": \"none\", \"location\": 1}"));
        assertEquals(1, logs(Log.DEBUG, "org.json.JSONException"));
        assertEquals(1, logs(Log.ERROR, "ClassNotFoundException"));
    }
}
