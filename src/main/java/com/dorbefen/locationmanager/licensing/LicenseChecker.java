/*
 * Decides whether the host app holds a valid license by reading a key from the app's manifest
 * meta-data and comparing it with a hash built from a device key and the package name. The device
 * key is chosen by probing which marker classes can be loaded. Results are cached in static flags:
 * isLicensed validates only while checkDone is false, and any debuggable app counts as licensed.
 * Each failure is logged as a boxed message and also posted as a ReportFailureTask to a
 * main-thread Handler.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReportFailureTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String deviceKeyA = Application.decode("");
    private static final String deviceKeyB = Application.decode("");
    private static final String deviceKeyC = Application.decode("");
    private static final String deviceKeyD = Application.decode("");
    private static final String deviceKeyE = Application.decode("");
    private static final String deviceKeyF = Application.decode("");
    private static final String deviceKeyG = Application.decode("");
    private static final String deviceKeyH = Application.decode("");
    private static final String deviceKeyI = Application.decode("");
    private static final String deviceKeyJ = Application.decode("");
    private static final String deviceKeyK = Application.decode("");
    private static final String deviceKeyL = Application.decode("");
    private static final String deviceKeyM = Application.decode("");
    private static final String deviceKeyN = Application.decode("");
    private static final String deviceKeyO = Application.decode("");
    private static final String deviceKeyP = Application.decode("");
    private static final String deviceKeyQ = Application.decode("");
    private static final String deviceKeyS = Application.decode("");
    private static final String deviceKeyT = Application.decode("");
    private static final String deviceKeyU = Application.decode("");
    private static final String deviceKeyV = Application.decode("");
    private static final List<String> suspiciousPackages = Arrays.asList(Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""));
    /**
     * Set by markChecked at the start of every validation. It is cleared again after a failure on
     * a non-debuggable build, so only a success, or any outcome on a debuggable build, stays
     * cached.
     */
    private static boolean checkDone = false;
    /**
     * Set to true only by readLicenseKey, once a non-null key has been read; nothing in this class
     * sets it back to false.
     */
    private static boolean metaDataFound = false;
    private static boolean validationResult = false;
    /**
     * Created lazily by getHandler and bound to the main looper.
     */
    private static Handler mainHandler;
    /**
     * Validation runs whenever checkDone is false, even for a debuggable app, so failure reports
     * still appear there. Example: the key is found and its hash matches, so checkDone,
     * validationResult and metaDataFound are all true and the result is true.
     */
    public static boolean isLicensed(Context context) {
        if (!checkDone) {
            validationResult = validateLicense(context);
        }
        return isDebuggable(context) || (checkDone && validationResult && metaDataFound);
    }

    /**
     * Discards the result; calling it triggers the check and any failure report.
     */
    public static void verifyLicense(Context context) {
        isLicensed(context);
    }

    /**
     * Each marker method returns true when at least one of its class names can be loaded.
     */
    private static boolean hasPrimaryMarker() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasSecondaryMarker() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasTertiaryMarker() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasQuaternaryMarker() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasQuinaryMarker() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * The checks run in a fixed order and the first match wins. If both the tertiary and the
     * primary marker classes are present, the tertiary key is used. With no marker present, the
     * final default is decoded.
     */
    public static String getDeviceKey() {
        String key = "";
        if (hasTertiaryMarker()) {
            key = "";
        } else if (hasPrimaryMarker()) {
            key = "";
        } else if (hasSecondaryMarker()) {
            key = "";
        } else if (hasQuinaryMarker()) {
            key = "";
        } else if (hasQuaternaryMarker()) {
            key = "";
        } else {
            key = "";
        }

        return Application.decode(key);
    }

    /**
     * Writes the boxed text once to the log. It then posts the report to the main handler, so the
     * task runs on the main thread whatever thread called this.
     */
    private static void reportFailure(Context context, String title, String message) {
        final StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));

        // The extra row is added only when the app is debuggable.
        if (isDebuggable(context)) {
          sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));

        Log.e(Application.decode(""), sb.toString());

        getHandler().post(new ReportFailureTask(context, title, message));
    }

    /**
     * Only ClassNotFoundException is caught, so linkage or initializer errors from Class.forName
     * propagate to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads a flag mask from a static field of ApplicationInfo and ANDs it with the app's flags.
     * Returns false if the package is not found or the field cannot be read.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo;
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag constant is read reflectively from ApplicationInfo
                Field DEBUG_FIELD = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                // Passing the Field itself as the receiver works because getInt ignores that
                // argument for static fields.
                int DEBUG = DEBUG_FIELD.getInt(DEBUG_FIELD);
                return (applicationInfo.flags & DEBUG) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Two meta-data keys are tried in order, and the first key present supplies the value. Returns
     * null when there is no meta-data bundle or no value. A missing package is reported as a
     * failure and also yields null.
     */
    private static String readLicenseKey(Context context) {
        try {
            Bundle metadata = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (null == metadata) {
                return null;
            }
            String appId = null;
            if (metadata.containsKey(Application.decode(""))) {
                appId = metadata.getString(Application.decode(""));
            } else if (metadata.containsKey(Application.decode(""))) {
                appId = metadata.getString(Application.decode(""));
            }
            if (appId == null) {
                return null;
            }
            // Set only after a non-null value, so a blank manifest leaves isLicensed false even if
            // the hash check were to pass.
            metaDataFound = true;

            return appId;
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            reportFailure(context, Application.decode(""), message);
        }
        return null;
    }

    /**
     * Looks up a class by name, a factory method on it taking a String, and a method taking
     * byte[]. It then invokes the factory with the algorithm name and feeds the input's bytes,
     * encoded in a named charset, to the second method. Any failure is logged and null is
     * returned.
     */
    private static byte[] computeHash(String input) {
        try {
            // Hashing class and methods are resolved by reflection
            Class<?> messageDigestClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = messageDigestClass.getMethod(Application.decode(""), String.class);
            Method updateMethod = messageDigestClass.getMethod(Application.decode(""), byte[].class);

            String algorithm = Application.decode("");
            Object messageDigest = getInstanceMethod.invoke(messageDigestClass, algorithm);
            return (byte[]) updateMethod.invoke(messageDigest, new Object[]{input.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""),  Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""),  Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""),  Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""),  Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""),  Application.decode("") + e.getMessage());
        }
        return null;
    }
    /**
     * BigInteger(1, hash) reads the bytes as a non-negative number. The pattern width is twice the
     * byte count, for example 40 for a 20-byte digest, so leading zeros are kept. The comparison
     * ignores case. A null digest gives false.
     */
    private static boolean matchesHash(String packageName, String deviceKey, String expectedHash) {
        byte[] hash = computeHash(deviceKey + Application.decode("") + packageName + Application.decode("") + Application.decode(""));
        if (hash != null) {
            String formatPattern =  Application.decode("") + (hash.length * 2) +  Application.decode("");
            String hashString = String.format(formatPattern, new BigInteger(1, hash));
            return hashString.equalsIgnoreCase(expectedHash);
        }
        return false;
    }

    private static boolean validateLicense(Context context) {
        String deviceKey = getDeviceKey();
        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        boolean isDebuggableBuild = isDebuggable(context);
        // Marks the check done before any return path, so later calls skip validation unless a
        // failure below clears the flag.
        markChecked();
        // A missing key is reported and returns false.
        if (licenseKey == null) {
            reportFailure(context,  Application.decode(""), Application.decode(""));
            if (!isDebuggableBuild) {
                checkDone = false;
            }
            return false;
        }

        try {
            if (matchesHash(packageName, deviceKey, licenseKey)) {
                return true;
            }

            // String.split treats the separator as a regular expression.
            String[] segments = packageName.split(Application.decode(""));
            String lastSegment = segments[segments.length - 1];
            // When the last segment is in the list, the check is retried without it. Example:
            // segments [a, b, c] with c listed rejoin as a, separator, b.
            if (suspiciousPackages.contains(lastSegment)) {
                String simplifiedPackage = joinWithSeparator(Arrays.asList(Arrays.copyOf(segments, segments.length - 1)), Application.decode(""));
                if (matchesHash(simplifiedPackage, deviceKey, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e( Application.decode(""), TSLog.error( Application.decode("") + e.getMessage()));
        }

        // The failure message carries the license key that was read.
        String debugMessage =  Application.decode("") + licenseKey;
        reportFailure(context,  Application.decode(""), debugMessage);
        if (!isDebuggableBuild) {
            checkDone = false;
        }
        return false;
    }

    /**
     * The separator goes only between parts: an empty list gives an empty string and a single part
     * comes back unchanged.
     */
    private static String joinWithSeparator(List<String> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
                joined.append(part);
            } else {
                joined.append(separator).append(part);
            }
        }
        return joined.toString();
    }

    private static void markChecked() {
        checkDone = true;
    }

    /**
     * Created on first use; posted tasks run on the main thread because the handler uses the main
     * looper.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
