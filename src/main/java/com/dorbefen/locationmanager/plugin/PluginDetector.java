/*
 * Decides whether a plugin is enabled for this app, and starts plugin classes by reflection.
 * isAvailable asks TSConfig which plugin is set for an event and picks the meta-data key for it.
 * verifyPlugin then reads that key's value from the manifest and compares it with a hex digest
 * that checkHash builds from the key and the package name, retrying once with the last package
 * segment dropped. If that fails, isApplicationFlagSet can still mark the plugin available. One
 * shared instance caches both the positive result and the flag test, and enablePlugin stores the
 * plugin choice in TSConfig before running the check.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginDetector {

    private static final String primaryKey              = Application.wzG("");
    private static final String secondaryKey            = Application.wzG("");
    private static final String tertiaryKey             = Application.wzG("");

    public static final int PLUGIN_EVENT                 = 1;
    /**
     * Maps a plugin id to the class name that loadPlugins hands to initPlugin; only PLUGIN_EVENT
     * is registered, in the static block below.
     */
    private static final Map<Integer, String> pluginNames   = new HashMap<Integer, String>();
    /**
     * Last package segments that verifyPlugin may strip before its second hash check.
     */
    private static final List<String> packageSuffixes       = Arrays.asList(Application.wzG(""), Application.wzG(""), Application.wzG(""), Application.wzG(""), Application.wzG(""), Application.wzG(""), Application.wzG(""));
    static {
        pluginNames.put(PLUGIN_EVENT, Application.wzG(""));
    }
    private static PluginDetector instance;

    /**
     * Set only while it is false, so once either check passes it stays true for the life of the
     * instance.
     */
    private Boolean detected = false;
    /**
     * Null means the flag test has not run yet; isApplicationFlagSet fills it on its first call.
     */
    private Boolean applicationFlagSet = null;

    /**
     * The unlocked null test is a fast path; createInstance repeats the test under the class lock,
     * so it builds at most one instance.
     */
    public static PluginDetector getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Reads a meta-data value from this application's AndroidManifest.xml.
     */
    private String readMetaData(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                return null;
            }
            String value = metaData.getString(key);
            return (value == null) ? null : value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts delim between elements but not before the first or after the last; for example
     * ["x","y","z"] with "-" gives "x-y-z", and an empty list gives an empty string.
     */
    private static String join(List<String> array, String delim) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> i = array.iterator();
        boolean more = false;
        while (i.hasNext()) {
            if (!more) {
                more = true;
            } else {
                builder.append(delim);
            }
            builder.append(i.next());
        }
        return builder.toString();
    }

    private void logFailure(String key, String packageName) {
        TSLog.logger.error(TSLog.error(key + Application.wzG("") + packageName));
    }

    /**
     * Builds the digest input from the key and package name joined with fixed strings. It formats
     * the digest as a positive number in hex, with a width of two characters per digest byte, and
     * compares it with the manifest value ignoring case. Any failure yields false.
     */
    private boolean checkHash(String packageName, String key, String value) {
        MessageDigest md = null;
        try {
            // A missing digest algorithm is logged and counts as a failed check instead of
            // propagating.
            md = MessageDigest.getInstance(Application.wzG(""));
        } catch (Exception e) {
            logFailure(Application.wzG("") + key, packageName);
            return false;
        }

        try {
            byte[] digest = md.digest((key + Application.wzG("") + packageName + Application.wzG("") + Application.wzG("")).getBytes(Application.wzG("")));

            String hex = String.format(Application.wzG("") + digest.length * 2 + Application.wzG(""), new BigInteger(1, digest));

            return hex.equalsIgnoreCase(value);
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.wzG("")));
        }
        return false;
    }

    private static synchronized PluginDetector createInstance() {
        if (instance == null) {
            instance = new PluginDetector();
        }
        return instance;
    }

    /**
     * Every reflection failure is only logged, so a missing or malformed plugin class never stops
     * the caller. An unknown id reaches here as a null name, and its failure falls to the last
     * handler.
     */
    private void initPlugin(Context context, String className) {
        try {
            // Calls a static method of the class with the context, then a no-arg method on its result
            Class<?> plugin = Class.forName(className);
            Method factoryMethod = plugin.getMethod(Application.wzG(""), Context.class);
            Method instanceMethod = plugin.getMethod(Application.wzG(""));
            // The class object is passed as the receiver; Method.invoke ignores the receiver for a
            // static method.
            Object pluginInstance = factoryMethod.invoke(plugin, context);
            instanceMethod.invoke(pluginInstance);
        } catch(ClassNotFoundException e) {
            Log.e(Application.wzG(""),e.toString());
        } catch(NoSuchMethodException e) {
            Log.e(Application.wzG(""),e.toString());
        } catch(IllegalAccessException e) {
            Log.e(Application.wzG(""),e.toString());
        } catch(InvocationTargetException e) {
            Log.e(Application.wzG(""),e.toString());
        } catch(Exception e) {
            Log.e(Application.wzG(""),e.toString());
        }
    }

    /**
     * Tests this application's flags against an ApplicationInfo flag looked up by name; the result is cached.
     */
    private boolean isApplicationFlagSet(Context c) {
        if (applicationFlagSet != null) {
            return applicationFlagSet;
        }

        String packageName = c.getPackageName();
        try {
            Boolean flagSet = null;
            try {
                Field f = ApplicationInfo.class.getDeclaredField(Application.wzG(""));
                // The mask is read from the named ApplicationInfo field and ANDed with this app's
                // flags; any nonzero result means the flag is set.
                flagSet = (c.getPackageManager().getApplicationInfo(packageName, 0).flags & f.getInt(f)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                flagSet = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                flagSet = false;
            }

            // Cached even when false, so the package manager is queried once per instance.
            applicationFlagSet = flagSet;
            return applicationFlagSet;

        } catch(PackageManager.NameNotFoundException e) {
            applicationFlagSet = false;
            return applicationFlagSet;
        }
    }

    /**
     * A missing meta-data value fails at once. Otherwise the full package name is tried first; if
     * its last segment is in packageSuffixes, the name without that segment is tried too, so such
     * variants can share one key value. packageName is reassigned, so the failure log names the
     * last name tried.
     */
    private boolean verifyPlugin(Context context, String key) {
        String packageName = context.getPackageName();
        String value = readMetaData(context, key);

        if (value == null) {
            logFailure(Application.wzG("") + key, Application.wzG("") + key + Application.wzG(""));
            return false;
        }

        try {
            if (checkHash(packageName, key, value)) {
                return true;
            }
            // Retry without the last package segment when it is one of the known suffixes
            String[] els = packageName.split(Application.wzG(""));
            String lastEl = els[els.length - 1];

            if (packageSuffixes.contains(lastEl)) {
                packageName = join(Arrays.asList(Arrays.copyOf(els, els.length - 1)), Application.wzG(""));
                if (checkHash(packageName, key, value)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.wzG("")));
        }

        logFailure(Application.wzG("") + key, packageName);

        return false;
    }

    /**
     * Unknown ids are ignored. isAvailable is called right after the setting is stored, so the
     * check result is computed and cached immediately.
     */
    public void enablePlugin(Context context, int id) {
        switch(id) {
            case PLUGIN_EVENT:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.wzG(""));
                isAvailable(context);
                return;
            default:
                return;
        }
    }

    /**
     * Each JSON value is read as an integer plugin id and the key itself is not used. A value that
     * is not an integer is logged and skipped, and the remaining entries still load.
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> iterator = plugins.keys();
        while (iterator.hasNext()) {
            String event = iterator.next();
            try {
                Integer id = plugins.getInt(event);
                String className = pluginNames.get(id);

                initPlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * A cached true is returned without rechecking; while the result is false, both checks run
     * again on every call. A plugin id of zero or less skips the manifest check, and only
     * PLUGIN_EVENT has a key, so other ids rely on the flag test alone.
     */
    public boolean isAvailable(Context context) {
        if (!detected) {
            // Get plugin per event..
            int plugin = TSConfig.getInstance(context).getPluginForEvent(Application.wzG(""));
            if (plugin > 0) {
                String key = null;

                switch(plugin) {
                    case PLUGIN_EVENT:
                        key = Application.wzG("");
                        break;
                }
                if (key != null) {
                    detected = verifyPlugin(context, key);
                }
            }
            if (!detected && isApplicationFlagSet(context)) {
                detected = true;
            }
        }
        return detected;
    }


}
