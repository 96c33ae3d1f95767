/*
 * Checks, under Robolectric, that every license entry point refuses the test application. The four
 * calls come from LicenseChecker and SettingsManager. Each call logs one error report naming the
 * package and queues one long toast, and no settings end up applied.
 */
package com.dorbefen.locationmanager.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dorbefen.locationmanager.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyCheckRefusesReportsAndShowsAToast() {
        assertFalse(LicenseChecker.isLicensed(app));
        LicenseChecker.verifyLicense(app);
        assertFalse(SettingsManager.isLicensed(app));
        SettingsManager.validateLicense(app);
        assertFalse(SettingsManager.isSettingsApplied());

        // Only error-level entries that contain both the box border and the package name are
        // counted, so unrelated logs do not change the total. One report per call gives four.
        long reports = ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains("+---") && log.msg.contains(app.getPackageName()))
                .count();
        assertEquals(4, reports);
        // Toasts are posted to the main looper, so it must be drained before the toast count and
        // the latest toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
