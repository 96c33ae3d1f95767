/*
 * Keeps a set of configuration values as static fields and keeps them in step with
 * SharedPreferences, driven by a list of SettingItem descriptors. Each descriptor gives a key, a
 * type code (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array), a default,
 * and optionally a setter name, a minimum and flags; its key must also be the name of the static
 * field that reflection assigns. A remote JSON payload goes through applyRemoteSettings, which
 * reads and clamps each value, passes it through the optional setter, assigns the field and writes
 * the value to the preferences; applyDefaults does the same with defaults, and buildSettingsJson
 * reads stored values back for logging. verifySignature compares a digest built from the package
 * name with a manifest meta-data value and posts a SettingsFailureEvent when they differ. The
 * prefs field must be set before any method that reads or edits preferences is called.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.licensing.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so one copy is shared by every caller in the process, and each
 * SettingItem key must match a static field declared here.
 */
public class SettingsManager {
    public static final long ZERO_LONG = 0;
    public static final boolean DEFAULT_DISABLED = false;
    public static final boolean DEFAULT_ACTIVE = true;
    public static final boolean DEFAULT_INACTIVE = false;
    public static final boolean DEFAULT_ON = true;
    public static final boolean DEFAULT_OPTIONAL = false;
    public static final boolean DEFAULT_SILENT = false;
    public static final boolean DEFAULT_OFF = false;

    public static final long DEFAULT_TIMEOUT = 10000;
    public static final long DEFAULT_DELAY     = 1000;
    public static final long DEFAULT_WAIT      = 10000;
    public static final long DEFAULT_INTERVAL  = 1000;
    public static final long DEFAULT_DISTANCE_FILTER = 5;
    public static final float DEFAULT_ACCURACY = 100;
    public static final int DEFAULT_PRIORITY = 1;
    public static final int DEFAULT_MODE = 0;
    public static final int UNSET_VALUE = -1;

    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final int DEFAULT_RETRY = 5;
    public static final int DEFAULT_LEVEL = 0;
    public static final int DEFAULT_UNSET = -1;
    public static final int DEFAULT_STEP = 25;
    public static final int DEFAULT_BATTERY_THRESHOLD = 75;
    public static final boolean DEFAULT_FLAG = false;
    public static final int DEFAULT_NONE = -1;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = false;
    public static final boolean DEFAULT_FLAG_LOG = false;

    /**
     * These are computed once when the class loads, each through Application.decode.
     */
    public static final String ENCODED_PRIMARY   = Application.decode("");
    public static final String ENCODED_SECONDARY = Application.decode("");
    public static final String ENCODED_TERTIARY  = Application.decode("");
    public static final String ENCODED_QUATERNARY = Application.decode("");

    public static final String EMPTY_PREFIX = "";
    public static final String EMPTY_SUFFIX = "";
    public static final String ENCODED_EXTRA = Application.decode("");
    public static final String EMPTY_PREFIX_TWO = "";
    public static final String EMPTY_TAG = "";
    public static final String ENCODED_ALTERNATE = Application.decode("");
    private static final String ENCODED_INTERNAL = Application.decode("");
    public static final String ENCODED_AUXILIARY = Application.decode("");
    public static final String EMPTY_NAME = "";
    public static final String EMPTY_SEPARATOR = "";
    public static final String ENCODED_SUPPLEMENTARY = Application.decode("");
    public static final String FALLBACK_KEY    = null;

    public static final Float DEFAULT_MAX_DISTANCE = 100.0F;
    public static final Float DEFAULT_SCALE = 10.0F;
    public static final Integer DEFAULT_PERIOD = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Integer DEFAULT_LIMIT = 25;
    public static final Boolean DEFAULT_FALSE = Boolean.FALSE;
    public static final Integer DEFAULT_ZERO = 0;
    public static final Integer DEFAULT_TIMEOUT_MS = 60000;
    public static final Integer DEFAULT_COUNT = DEFAULT_ZERO;

    /**
     * These boxed fields start as null, so any getter below that returns a primitive unboxes them
     * and throws NullPointerException if it runs before the field has been assigned.
     */
    public static Long lastSyncTime;
    public static Integer distanceUnits;
    public static ArrayList<Integer> typeList;
    public static Boolean registered;
    public static Integer currentTrackId;
    public static Long stationaryTimeout;
    public static Boolean encrypted;
    public static Boolean watchingMotion;
    public static Integer priority;
    public static Integer minTimeInterval;
    public static String deviceId;
    public static String locationProvider;
    public static Boolean started;
    public static Integer foregroundService;
    public static Boolean processing;
    public static Integer progressResolution;
    public static JSONObject extras;
    public static JSONObject defaults;
    public static JSONObject deviceConfig;
    public static String accountId;
    public static String apiToken;
    public static String secondaryKey;
    public static String platformLabel;
    public static Integer httpTimeout;
    public static Long startTimestamp;
    public static Boolean uploadEnabled;
    public static Boolean healthy;
    public static Boolean activeState;
    public static Integer smallestDisplacement;
    public static Boolean autoCompleted;
    public static Boolean suppressLogs;
    public static Boolean demoMode;
    public static Boolean scheduled;
    public static Boolean batteryOptimized;
    public static Boolean guardEnabled;
    public static Integer maxRetries;
    public static Boolean oreoOrNewer;
    public static Integer stopTimeout;
    public static String orgName;
    public static String appId;
    public static String lastProvider;
    public static String primaryUrl;
    public static String secondaryUrl;
    public static String elasticProfile;
    public static JSONArray whitelist;
    public static String logSecret;
    public static Boolean syncEnabled;
    public static String instanceLabel;
    public static Integer speedFilter;
    public static Boolean remoteControlled;
    public static Boolean loggingEnabled;
    public static String licenseKey;
    public static Boolean backgroundEnabled;
    public static Float scale;
    public static Float displacementScale;
    public static Integer desiredAccuracy;
    public static Float radius;
    public static Long maxAge;
    public static Long retryDelay;
    public static Integer batchSize;
    public static Long intervalMs;
    public static Boolean autoRecord;
    public static Float multiplier;
    public static Boolean startOnBoot;
    /**
     * These three start with values, so getLogLevel and getMaxHistory work in applyRemoteSettings
     * even when the payload holds neither key.
     */
    public static Boolean highRiskMode = Boolean.FALSE;
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    /**
     * applyDefaults, applyRemoteSettings and buildSettingsJson walk this list in order, which
     * decides the order in which fields are assigned and preference entries are written.
     */
    public static ArrayList<SettingItem> settingsItems = new ArrayList<>();
    /**
     * Holds the keys found in the last remote payload; applyRemoteSettings clears it first and
     * containsSetting queries it.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Every method that reads or edits preferences dereferences this directly.
     */
    private static SharedPreferences    prefs;
    /**
     * shouldStartWatchdog reads this together with started; setForceStop changes it.
     */
    private static boolean              forceStop = false;
    /**
     * markSettingsLocked sets this, and checkAndInit reads it along with debuggableFlag and
     * hasSigningKey.
     */
    private static boolean initialized = false;
    private static boolean debuggableFlag = false;
    private static boolean useLegacyPath = false;
    /**
     * readMetaDataKey sets this only when the manifest value is found.
     */
    private static boolean hasSigningKey = false;
    /**
     * verifySignature refreshes this before it logs, so logSettingsFailure knows which texts to
     * show.
     */
    private static boolean debuggable = false;
    /**
     * Only applyRemoteSettings sets this, and only to true.
     */
    private static boolean settingsApplied = false;

    /**
     * On API 26 and later the field is set to TRUE before it is returned; on older releases the
     * stored value is returned unchanged, so it must already be assigned.
     */
    private static boolean isOreoOrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrNewer = Boolean.TRUE;
        }
        return oreoOrNewer;
    }

    private static boolean isUploadEnabled() {
        return uploadEnabled;
    }

    private static long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * Turns an empty key into null so callers only test for null; the field itself must be
     * non-null for isEmpty.
     */
    private static String getSecondaryKey() {
        return !secondaryKey.isEmpty() ? secondaryKey : null;
    }

    private static JSONObject getDefaults() {
        return defaults;
    }

    private static String getLogSecret() {
        return logSecret;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    /**
     * Falls back to a fixed decoded value when no provider has been assigned.
     */
    private static String getLocationProvider() {
        return locationProvider == null ? Application.decode("") : locationProvider;
    }

    private static String getAccountId() {
        return accountId;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    private static boolean isDebugLogging() {
        return loggingEnabled;
    }

    private static String getApiToken() {
        return !apiToken.isEmpty() ? apiToken : null;
    }

    private static Integer getMaxBatchSize() {
        return batchSize;
    }

    private static long getMaxAge() {
        return maxAge;
    }

    /**
     * Accepts only two values, compared case-insensitively; any other label is logged with a
     * warning and replaced in the field, so later calls return the replacement without warning
     * again.
     */
    private static String getPlatformLabel() {
        if (!platformLabel.equalsIgnoreCase(Application.decode(""))
                && !platformLabel.equalsIgnoreCase(Application.decode(""))) {
            String message = Application.decode("");
            TSLog.logger.warn(TSLog.warn(message + platformLabel));
            platformLabel = Application.decode("");
        }
        return platformLabel;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getProgressResolution() {
        return progressResolution;
    }

    private static int getPriority() {
        return priority;
    }

    private static Integer getMinTimeInterval() {
        return minTimeInterval;
    }

    private static Integer getDistanceUnits() {
        return distanceUnits;
    }

    private static String getLastProvider() {
        return lastProvider;
    }

    private static String getPrimaryUrl() {
        return primaryUrl;
    }

    private static String getElasticProfile() {
        return elasticProfile;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    // Prefers the secondary URL when set, otherwise the primary one.
    private static String getEffectiveUrl() {
        // secondaryUrl must be non-null; an empty primaryUrl is returned as it is.
        return !secondaryUrl.isEmpty() ? secondaryUrl : primaryUrl;
    }

    /**
     * Rounds the distance to the nearest step of 5, halves rounding up, and adds that many
     * multiples of the base. With displacementScale 10 and multiplier 1, distance 12 gives
     * floor(2.4 + 0.5) = 2, so 10 + 10 * 1 * 2 = 30, and 12.5 gives 3, so 40. A zero or negative
     * distance, or isLowPower, returns the base alone.
     */
    private static float computeDistanceBuffer(float distance) {
        if (distance <= 0 || SettingsManager.isLowPower()) {
            return SettingsManager.displacementScale;
        }

        float nv = (float) Math.floor(distance / 5.0 + 0.5);
        if (nv < 0) nv = 0;

        return displacementScale + displacementScale * multiplier * nv;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * True only for keys that were present in the most recent remote payload.
     */
    private static Boolean containsSetting(String key) {
        return SettingsManager.changedKeys.contains(key);
    }

    /**
     * Reads the stored value with the getter that matches the type code, using the item's default
     * when the key is absent. Types 1 to 4 cast the default to the matching boxed type. A default
     * of the wrong class, or a stored value of a different type (SharedPreferences getters throw
     * ClassCastException for that), is logged and the default is returned. An unknown type code
     * yields null.
     */
    private static Object readPreferenceValue(SettingItem item) {
        try {
            switch (item.type) {
                case 0:
                    // A string item's default is stored as text, so a non-string default is
                    // converted with toString.
                    String defaultStr = item.defaultValue != null ? item.defaultValue.toString() : null;
                    return prefs.getString(item.key, defaultStr);
                case 1:
                    return prefs.getInt(item.key, (Integer) item.defaultValue);
                case 2:
                    return prefs.getFloat(item.key, (Float) item.defaultValue);
                case 3:
                    return prefs.getBoolean(item.key, (Boolean) item.defaultValue);
                case 4:
                    return prefs.getLong(item.key, (Long) item.defaultValue);
                case 5:
                    try {
                        // JSON items are stored as text, so the default's toString is the
                        // fallback; the default must be non-null here, and text that fails to
                        // parse yields an empty object instead.
                        String jsonStr = prefs.getString(item.key, item.defaultValue.toString());
                        return new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + item.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        String jsonStr = prefs.getString(item.key, item.defaultValue.toString());
                        // As with objects, text that fails to parse is logged and yields an empty
                        // array.
                        return new JSONArray(jsonStr);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + item.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + item.key + Application.decode("")));
            return item.defaultValue;
        }
    }

    // Passes the value through the static setter named by the item, if any.
    private static Object resolveViaMethod(Object val, SettingItem item) {
        if (val == null) {
            val = item.defaultValue;
        }
        if (item.setterName == null) {
            return val;
        }
        try {
            Class<?>[] paramTypes = null;
            // Booleans and JSON types leave paramTypes null, so they never go through a setter
            // even when one is named.
            switch (item.type) {
                case 1:
                    paramTypes = new Class[]{Integer.class};
                    break;
                case 2:
                    paramTypes = new Class[]{Float.class};
                    break;
                case 4:
                    paramTypes = new Class[]{Long.class};
                    break;
                case 0:
                    paramTypes = new Class[]{String.class};
                    break;
                default:
                    paramTypes = null;
                    break;
            }

            Method method;
            if (paramTypes != null) {
                // getDeclaredMethod also finds private static setters, and invoking them is
                // allowed because the call comes from this same class; the setter must take the
                // boxed type chosen above.
                method = SettingsManager.class.getDeclaredMethod(item.setterName, paramTypes);
            } else {
                method = null;
            }

            if (method != null) {
                // The setter's return value becomes the result, and the class argument is ignored
                // for a static method.
                return method.invoke(SettingsManager.class, val);
            } else {
                return val;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Reflection failures are logged and the input value is returned unchanged.
        return val;
    }

    /**
     * json.get throws JSONException for an absent key, so callers check has first.
     */
    private static Object readFromJson(JSONObject json, SettingItem item) throws JSONException {
        Object val = json.get(item.key);
        // org.json's NULL sentinel equals null, so an explicit JSON null in the payload falls back
        // to the default.
        if (val.equals(null)) {
            return item.defaultValue;
        }

        try {
            // Numeric and boolean types are coerced with org.json's typed getters, which also
            // accept numeric strings such as "5"; types 0, 5 and 6 keep the raw value.
            switch (item.type) {
                case 1:
                    val = json.getInt(item.key);
                    break;
                case 2:
                    // Float items are read as double and narrowed to float.
                    val = (float) json.getDouble(item.key);
                    break;
                case 3:
                    val = json.getBoolean(item.key);
                    break;
                case 4:
                    val = json.getLong(item.key);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + item.key + Application.decode("") + val
                    + Application.decode("") + item.defaultValue + Application.decode("")));
            return item.defaultValue;
        }

        // Values below the item's minimum are replaced by that minimum.
        if (item.minValue != null) {
            Object minVal = item.minValue;
            boolean belowMin = false;

            switch (item.type) {
                case 1:
                    belowMin = (Integer) val < (Integer) minVal;
                    break;
                case 2:
                    belowMin = (Float) val < (Float) minVal;
                    break;
                case 4:
                    belowMin = (Long) val < (Long) minVal;
                    break;
                default:
                    break;
            }

            if (belowMin) {
                TSLog.logger.warn(TSLog.warn(Application.decode("")
                        + item.key + Application.decode("") + val + Application.decode("") + minVal));
                val = minVal;
            }
        }

        return val;
    }

    /**
     * Updates the field and persists it with apply, which writes to disk in the background; the
     * setters below that take an editor follow the same pattern.
     */
    private static void setStartTimestamp(long startTimestamp) {
        SettingsManager.startTimestamp = startTimestamp;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), SettingsManager.startTimestamp);
        editor.apply();
    }

    private static void setDebugLogging(Boolean loggingEnabled) {
        SettingsManager.loggingEnabled = loggingEnabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), SettingsManager.loggingEnabled);
        editor.apply();
    }

    private static void setScale(Float scale) {
        SettingsManager.scale = scale;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), SettingsManager.scale);
        editor.apply();
    }

    /**
     * Changes memory only; nothing is written to preferences.
     */
    private static void setCurrentTrackId(Integer trackId) {
        SettingsManager.currentTrackId = trackId;
    }

    /**
     * Mirrors the type codes of readPreferenceValue so that a stored value reads back as the same
     * type. Types 1 to 4 unbox val, so it must be non-null; JSON types are stored as their text.
     */
    private static void writeToEditor(Object val, SettingItem item, SharedPreferences.Editor editor) {
        switch (item.type) {
            case 0:
                String str = val != null ? val.toString() : null;
                // A null string is passed to putString, which SharedPreferences treats like
                // removing the key.
                editor.putString(item.key, str);
                break;
            case 1:
                editor.putInt(item.key, (Integer) val);
                break;
            case 2:
                editor.putFloat(item.key, (Float) val);
                break;
            case 4:
                editor.putLong(item.key, (Long) val);
                break;
            case 3:
                editor.putBoolean(item.key, (Boolean) val);
                break;
            case 5:
            case 6:
                editor.putString(item.key, val.toString());
                break;
            default:
                break;
        }
    }

    /**
     * When the app is debuggable, both texts are replaced with fixed decoded ones. The result is
     * written to logcat, and the same title and detail are posted on the default EventBus as a
     * SettingsFailureEvent.
     */
    private static void logSettingsFailure(String title, String detail) {
        if (debuggable) {
            title = Application.decode("");
            detail = Application.decode("");
        }

        String message = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(detail)).toString();

        Log.i(Application.decode(""), message);
        EventBus.getDefault().post(new SettingsFailureEvent(title, detail));
    }

    /**
     * Applies only keys that are present in the payload and not marked localOnly. The field
     * receives the setter's result, while the preferences receive the value as read and clamped. A
     * single apply at the end commits every write together, and settingsApplied turns true even
     * for an empty payload.
     */
    private static void applyRemoteSettings(JSONObject remote) {
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        int count = settingsItems.size();
        for (int i = 0; i < count; i++) {
            SettingItem item = settingsItems.get(i);
            if (item.localOnly) {
                continue;
            }

            if (!remote.has(item.key)) {
                continue;
            }

            try {
                // The key is recorded before it is read, so a key whose value fails to parse still
                // counts for containsSetting.
                changedKeys.add(item.key);
                Object val = readFromJson(remote, item);
                setFieldByReflection(resolveViaMethod(val, item), item);
                writeToEditor(val, item, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This runs after the loop, so a logLevel or maxHistory from the payload takes effect at
        // once.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        editor.apply();
        settingsApplied = true;
    }

    private static void setForceStop(boolean forceStop) {
        SettingsManager.forceStop = forceStop;
    }

    private static boolean checkSignature(Context context) {
        return verifySignature(context);
    }

    private static String getAppId() {
        return appId;
    }

    /**
     * Unboxes its argument, so null throws. For example, -1, -2 and 0 map to 100, 10 maps to 102,
     * 100 maps to 104, 1000 and 3000 map to 105, and anything else, such as 404, maps to 102.
     */
    private static Integer mapErrorCode(Integer httpStatus) {
        Integer mapped;
        switch (httpStatus) {
            case -1:
            case -2:
            case 0:
                mapped = 100;
                break;
            case 10:
                mapped = 102;
                break;
            case 100:
                mapped = 104;
                break;
            case 1000:
            case 3000:
                mapped = 105;
                break;
            default:
                mapped = 102;
        }
        return mapped;
    }

    /**
     * Sets the base that computeDistanceBuffer returns and scales; it is held in memory only.
     */
    private static void setBaseDistance(float distance) {
        SettingsManager.displacementScale = distance;
    }

    /**
     * On the legacy path the signature is checked, its result is ignored and defaults are skipped.
     * Otherwise debuggable builds do nothing, and other builds run applyDefaults whenever any of
     * initialized, debuggableFlag or hasSigningKey is false.
     */
    private static void checkAndInit(Context context) {
        if (useLegacyPath) {
            verifySignature(context);
            return;
        }

        if (!isDebuggable(context)) {
            boolean needInit = !initialized || !debuggableFlag || !hasSigningKey;
            if (needInit) {
                applyDefaults();
            }
        }
    }

    // Assigns the value to the static field whose name is the item's key.
    private static void setFieldByReflection(Object param, SettingItem item) {
        try {
            // The field must be static, because the receiver is null, and the value must fit the
            // field's type; a missing field is logged and skipped.
            Field field = SettingsManager.class.getDeclaredField(item.key);
            field.set(null, param);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + item.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + item.key));
            e.printStackTrace();
        }
    }

    private static void setLicenseKey(String licenseKey) {
        SettingsManager.licenseKey = licenseKey;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), licenseKey);
        editor.apply();
    }

    /**
     * Stores the flag in remoteControlled and persists it under a decoded key.
     */
    private static void setAutoStart(boolean enabled) {
        SettingsManager.remoteControlled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean getStartOnBoot() {
        return startOnBoot;
    }

    private static String getOrgName() {
        return orgName;
    }

    // Values -2..2 come back as they are; any other value is returned unchanged too.
    private static Integer normalizeLevel(Integer level) {
        // For example, 1 passes the -2, -1 and 0 tests, normalized becomes 1, the equality with 1
        // skips the inner return, and 1 is returned. An input of 7 returns early as 7.
        int value = level;
        int normalized = -2;
        if (value != -2) {
            normalized = -1;
            if (value != -1) {
                if (value == 0) {
                    level = 0;
                    return level;
                }
                normalized = 1;
                if (value != 1) {
                    normalized = 2;
                    if (value != 2) {
                        return level;
                    }
                }
            }
        }
        level = normalized;
        return level;
    }

    /**
     * Returns the manifest meta-data string under a decoded name, or null when that entry or the
     * package itself can't be found.
     */
    private static String readMetaDataKey(Context context) {
        String pkgName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            String key = appInfo.metaData.getString(
                    Application.decode(""));
            if (key == null) {
                return null;
            }
            hasSigningKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Memory only, read back through getDeviceIdentifier.
     */
    private static void setDeviceId(String deviceId) {
        SettingsManager.deviceId = deviceId;
    }

    /**
     * Updates backgroundEnabled and persists it so it survives a restart.
     */
    private static void setTracking(boolean enabled) {
        SettingsManager.backgroundEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                Application.decode(""),
                backgroundEnabled
        );
        editor.apply();
    }

    /**
     * True only while started is TRUE and forceStop is false; started must be non-null.
     */
    private static boolean shouldStartWatchdog() {
        return started && !forceStop;
    }

    private static Float getScale() {
        return scale;
    }

    private static Integer getForegroundService() {
        return foregroundService;
    }

    /**
     * Removes the characters matched by a decoded pattern, splits the rest, and maps each
     * recognised token, ignoring case, to the codes 0, 1, 2, 8 or 7. Tokens it doesn't recognise
     * are logged and skipped. Order and duplicates are kept.
     */
    private static ArrayList<Integer> parseTypeList(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String entry : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int type;
            if (entry.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (entry.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (entry.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (entry.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else {
                if (!entry.equalsIgnoreCase(Application.decode(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decode("")
                            + entry));
                    continue;
                }
                type = 7;
            }
            list.add(type);
        }
        return list;
    }

    /**
     * Reads a static int field of ApplicationInfo, named by a decoded string, and tests that bit
     * in the app's flags; getInt ignores its object argument for a static field. Any lookup
     * failure is logged or ignored and returns false.
     */
    private static boolean isDebuggable(Context context) {
        String pkgName = context.getPackageName();
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(
                    Application.decode(""));
            int appFlags = context.getPackageManager()
                    .getApplicationInfo(pkgName, 0).flags;
            int debugBit = flagField.getInt(flagField);
            return (appFlags & debugBit) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static boolean isProcessing() {
        return processing;
    }

    /**
     * Both license methods delegate to LicenseChecker with the same context.
     */
    public static boolean isLicensed(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    /**
     * Both conditions are needed: watchingMotion must be TRUE and minTimeInterval non-zero, and
     * neither may be null.
     */
    private static boolean isWatchingMotion() {
        return watchingMotion && minTimeInterval != 0;
    }

    private static Integer getSpeedFilter() {
        return speedFilter;
    }

    public static void validateLicense(Context context) {
        LicenseChecker.verifyLicense(context);
    }

    private static JSONArray getWhitelist() {
        return whitelist;
    }

    private static String getInstanceLabel() {
        return instanceLabel;
    }

    /**
     * Computes debuggable first so that any failure message below uses the right texts. A missing
     * manifest value fails at once with its own message.
     */
    private static boolean verifySignature(Context context) {
        debuggable = isDebuggable(context);

        String pkgName = context.getPackageName();
        String expectedHash = readMetaDataKey(context);

        String errTitle;
        String errBody;

        if (expectedHash == null) {
            errTitle = Application.decode("");
            errBody = Application.decode("");
            logSettingsFailure(errTitle, errBody);
            return false;
        }

        MessageDigest md = null;
        try {
            // If the algorithm is unavailable, md stays null and the check falls through to the
            // mismatch failure.
            md = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            md = null;
        }

        if (md != null) {
            // Marks initialized as soon as a digest is available, before the comparison, so a
            // mismatch still sets it.
            markSettingsLocked();
            try {
                // The digest input is the package name followed by two decoded parts, encoded with
                // a decoded charset name.
                String raw = pkgName + Application.decode("")
                        + Application.decode("");
                byte[] digest = md.digest(raw.getBytes(Application.decode("")));

                // The format string embeds twice the digest length, 64 for a 32-byte digest, and
                // is applied to the digest read as a non-negative BigInteger. The comparison
                // ignores case.
                String fmt = Application.decode("") + (digest.length * 2) + Application.decode("");
                String hex = String.format(fmt, new BigInteger(1, digest));

                if (hex.equalsIgnoreCase(expectedHash)) {
                    return true;
                }
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(Application.decode("")));
            }
        }

        // The mismatch failure carries the package name as its detail.
        errTitle = Application.decode("");
        errBody = pkgName;
        logSettingsFailure(errTitle, errBody);
        return false;
    }

    private static boolean isBackgroundEnabled() {
        return SettingsManager.backgroundEnabled;
    }

    private static boolean getHighRiskMode() {
        return highRiskMode;
    }

    private static boolean isActive() {
        return SettingsManager.activeState;
    }

    private static long getIntervalMs() {
        return intervalMs;
    }

    /**
     * Includes only items that have a stored entry, so items that were never written are left out.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject result = new JSONObject();
        int count = settingsItems.size();

        for (int i = 0; i < count; i++) {
            SettingItem item = settingsItems.get(i);

            if (!prefs.contains(item.key)) {
                continue;
            }

            Object val = readPreferenceValue(item);

            // Floats pass through their text to Double, so a stored 1.1f shows as 1.1 instead of
            // the widened 1.100000023841858.
            if (item.type == 2) {
                val = Double.valueOf(val.toString());
            }

            try {
                // JSONObject.put rejects NaN and infinite doubles; such an item is logged and left
                // out.
                result.put(item.key, val);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + item.key + Application.decode("")), e);
            }
        }

        return result;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getCurrentTrackId() {
        return currentTrackId;
    }

    private static float getRadius() {
        return radius;
    }

    private static Integer getSmallestDisplacement() {
        return smallestDisplacement;
    }

    private static boolean isForceStop() {
        return forceStop;
    }

    private static boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Reads autoRecord; computeDistanceBuffer uses it to return the base distance unscaled.
     */
    private static boolean isLowPower() {
        return autoRecord;
    }

    private static boolean isHealthy() {
        return SettingsManager.healthy;
    }

    private static boolean isRegistered() {
        return registered;
    }

    private static long getStationaryTimeout() {
        return stationaryTimeout;
    }

    private static float getDisplacementScale() {
        return displacementScale;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static ArrayList<Integer> getTypeList() {
        return typeList;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static String getDeviceIdentifier() {
        return deviceId;
    }

    private static boolean isRemoteControlled() {
        return SettingsManager.remoteControlled;
    }

    private static void clearPending() {
    }

    private static JSONObject getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * Becomes true after the first applyRemoteSettings and stays true for the life of the process.
     */
    public static boolean isSettingsApplied() {
        return settingsApplied;
    }

    private static long getRetryDelay() {
        return retryDelay;
    }

    /**
     * Compares against a decoded value ignoring case; licenseKey must be non-null.
     */
    private static boolean isLicenseMissing() {
        return licenseKey.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    /**
     * Pretty-prints the stored settings with an indent of 2 between a header and a trailer; if the
     * JSON fails to render, only the header and trailer are logged.
     */
    private static void logSettingsSnapshot() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));

        try {
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isDemoMode() {
        return demoMode;
    }

    // Writes defaults for items that are not stored yet or are not persistent.
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();

        int count = settingsItems.size();
        for (int i = 0; i < count; i++) {
            SettingItem item = settingsItems.get(i);

            // An item is kept only when it is both stored and persistent, so items that aren't
            // persistent are reset to their default on every run.
            if (prefs.contains(item.key) && item.persistent) {
                continue;
            }

            // As in applyRemoteSettings, the field takes the setter's result while the preferences
            // take the raw default, all committed by the single apply below.
            Object val = resolveViaMethod(item.defaultValue, item);
            setFieldByReflection(val, item);
            writeToEditor(item.defaultValue, item, editor);
        }

        editor.apply();
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    /**
     * Sets only initialized; verifySignature calls it once a digest algorithm has been obtained.
     */
    private static void markSettingsLocked() {
        initialized = true;
    }

    private static boolean isAutoCompleted() {
        return SettingsManager.autoCompleted;
    }

    private static boolean isSuppressLogs() {
        return suppressLogs;
    }

    private static boolean isGuardEnabled() {
        return guardEnabled;
    }
}
