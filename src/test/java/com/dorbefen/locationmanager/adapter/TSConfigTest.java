/*
 * Checks that a fresh store returns the getter defaults, that two updateWithJSONObject calls merge
 * rather than replace each other, and that a new instance reads the merged values back through the
 * typed getters.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateIsMergedAndReadBackByANewInstance() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        assertFalse(config.getEnabled());
        assertEquals(1, config.getTrackingMode());
        assertFalse(config.getIsMoving());

        // true is stored with putBoolean and 0, parsed as Integer, with putInt, which matches what
        // getEnabled and getTrackingMode read.
        config.updateWithJSONObject(new JSONObject("{\"enabled\": true, \"trackingMode\": 0}"));
        // The second update adds isMoving and keeps the keys stored by the first.
        config.updateWithJSONObject(new JSONObject("{\"isMoving\": true}"));

        // A new process: the instance is made anew from the stored values.
        Field instance = TSConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TSConfig restarted = TSConfig.getInstance(app);
        // Proves that clearing the field really made getInstance build a new object.
        assertNotSame(config, restarted);
        assertTrue(restarted.getEnabled());
        assertEquals(0, restarted.getTrackingMode());
        assertTrue(restarted.getIsMoving());
    }
}
