/*
 * Parses JSON command arrays into BridgeCommand objects, queues them in a shared static list, and
 * runs them one after another on the BackgroundGeolocation thread pool. enqueue splits the input
 * into an action name plus an optional argument per command, appends them under the list's lock,
 * and starts processing only if no run is already active. processNext takes the head of the queue
 * and starts it with a ResultCallback whose success and error paths both call processNext again,
 * so a command starts only after the previous one reports back. run picks a handler by action
 * name, and each handler reports through that callback, often from inside a library callback.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues commands given as JSON arrays and runs them one at a time.
 */
public class BridgeCommand implements Runnable {
    public static final String tag = Application.wzG("");
    private static final String prefix = Application.wzG("");

    /**
     * Commands waiting to run, in arrival order; every read and write happens inside
     * synchronized(pending), and that monitor is the lock for the whole queue.
     */
    private static final List<BridgeCommand> pending = new ArrayList<>();
    /**
     * Becomes true when one enqueue call wins the compareAndSet and stays true until processNext
     * finds the queue empty, so only one processing chain exists at a time.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Taken from index 0 of the command array and compared case-insensitively in run.
     */
    private String action;
    /**
     * Index 1 of the command array, kept as whatever type JSONArray.get returned, so handlers call
     * checkArgumentType before casting it; null when the array has only one element.
     */
    private Object argument = null;

    /**
     * Held weakly so a queued or running command does not keep the Context alive; getContext turns
     * a cleared reference into a CommandException.
     */
    private WeakReference<Context> contextRef;
    /**
     * Set by start. The queue advances only when one of its methods is called, so a handler path
     * that never calls it leaves running true and later commands waiting.
     */
    private ResultCallback callback;

    /**
     * Checked exception whose toString prepends a fixed prefix to the stored message; that string
     * is what the error logging writes.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }

        @Override public String toString() {
            return Application.wzG("") + this.message;
        }
    }

    /**
     * Completion hook that processNext gives each command; either method leads to the next queued
     * command being started.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * Elements past index 1 are ignored. An empty array makes getString(0) throw, and the
     * JSONException is rethrown as a CommandException so the array never enters the queue.
     */
    private BridgeCommand(JSONArray jsonArray) throws CommandException {
        try {
            this.action   = jsonArray.getString(0);

            if (jsonArray.length() > 1) {
                this.argument = jsonArray.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.wzG(""));
        }
    }

    /**
     * Called by enqueue while it holds the lock. A command that fails to parse is logged and
     * dropped, while the other commands of the same batch are still added.
     */
    private static void addCommand(JSONArray args) {
        try {
            pending.add(new BridgeCommand(args));
        } catch (CommandException e) {
            // Failed to parse the command: log the error with its stack trace.
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
    * Enqueue and run an incoming command
    * @param context context
    * @param commandsJson array of command arguments
    */
    public static void enqueue(final Context context, JSONArray commandsJson) {
        // Holding the lock while adding keeps a batch contiguous in the queue and keeps
        // processNext from reading the list mid-update.
        synchronized(pending) {
            // enqueue
            try {
                // The type of element 0 decides batch or single: [[a, x], [b]] adds two commands,
                // while [a, x] adds one. An empty array makes get(0) throw, which is logged below
                // and adds nothing.
                if (commandsJson.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, len = commandsJson.length(); i < len; i++) {
                        // If an element is not an array, getJSONArray throws and the loop stops;
                        // commands already added stay queued.
                        addCommand(commandsJson.getJSONArray(i));
                    }
                } else {
                    addCommand(commandsJson);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.wzG("") + e.getMessage()));
            }
        }

        // Only the caller that flips running from false to true starts the chain; later callers
        // just add to the queue it is already draining. The Context from this call is the one the
        // chain hands to every command it starts.
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * The context and callback are stored before the command is submitted, so run finds them set
     * on the worker thread.
     */
    private void start(Context context, final ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Throws instead of returning null, so handlers can rely on a live Context once this returns.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.wzG(""));
        }
        return context;
    }

    /**
     * First called by enqueue, then from each command's callback, often on a pool thread. Clearing
     * running inside the lock means any enqueue that adds after this point sees false and starts a
     * new chain.
     */
    private static void processNext(Context context) {
        synchronized(pending) {
            if (pending.isEmpty()) {
                running.set(false);
                return;
            }
            BridgeCommand command = pending.remove(0);
            // The callback captures the same context, so every following command receives it too;
            // start only submits to the pool, so the lock is released before the command actually
            // runs.
            command.start(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onError(CommandException e) {
                    // Log the error and process the next command.
                    TSLog.logger.error(TSLog.error(e.toString() + Application.wzG("")), e);
                    processNext(context);
                }
            });
        }
    }

    /**
     * Requires an exact class match, not a subtype: for example an Integer argument to a handler
     * expecting Boolean fails, and a null argument fails with its own message.
     */
    private void checkArgumentType(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(this.action + Application.wzG("") + clazz + Application.wzG(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(this.action + Application.wzG("") + clazz + Application.wzG("") + this.argument.getClass().toString());
        }
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.wzG("") + action + Application.wzG("") + argument + Application.wzG(""));
        try {
            // A CommandException thrown synchronously by any handler is caught below and passed to
            // onError, so the queue still advances; handlers that finish later report through the
            // callbacks they pass on.
            if (action.equalsIgnoreCase(Application.wzG(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                // This branch and the next share changeTrackingMode and differ only in the mode
                // value, 1 here and 0 below.
                changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.wzG(""))) {
                destroyLog();
            } else {
                // An unrecognised action is reported as an error and the queue moves on.
                callback.onError(new CommandException(Application.wzG("") + action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    /**
     * Saves the new mode in TSConfig, then switches or starts TrackingService; the command
     * completes when the service reports a location or an error code.
     */
    private void changeTrackingMode(final int newMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        // enabled and modeChanged are read before setTrackingMode, so modeChanged compares the new
        // mode with the previously stored one.
        boolean enabled = config.getEnabled();
        boolean modeChanged = (config.getTrackingMode() != newMode);
        config.setTrackingMode(newMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };

        // For example, with stored mode 0, newMode 1 and tracking enabled, changeTrackingMode
        // runs; if the mode is unchanged or tracking is disabled, start is called instead.
        if (modeChanged && enabled) {
            // Switched tracking modes while enabled.
            TrackingService.changeTrackingMode(context, newMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Expects a Boolean giving the moving state; when it already equals the stored value, no
     * library call is made and the command succeeds at once.
     */
    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(context);

        TSConfig config = TSConfig.getInstance(context);
        boolean moving = (Boolean) argument;
        if (config.getIsMoving() != moving) {
            instance.changePace(moving, new TSCallback() {
                @Override public void onSuccess() {
                    callback.onSuccess();
                }
                @Override public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Completion depends on the stop callback; a failure message becomes the CommandException
     * passed to onError.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        instance.stop(new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
    /**
    * Update TSConfig from the JSON argument
    * @throws CommandException if the argument is not a JSONObject or the context is gone
    */
    private void updateConfig() throws CommandException {
        // The update runs synchronously on the worker thread, so success is reported as soon as
        // updateWithJSONObject returns.
        checkArgumentType(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    /**
     * Copies only the keys present in data onto a TSGeofence.Builder, leaving absent ones at the
     * builder's defaults, and lets build validate the result. Radius is read as a double and
     * narrowed to float, while the flag and delay fields are cast from the stored value rather
     * than converted.
     */
    private static TSGeofence buildGeofence(JSONObject data) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (data.has(Application.wzG(""))) {
            builder.setIdentifier(data.getString(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setLatitude(data.getDouble(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setLongitude(data.getDouble(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setRadius((float) data.getDouble(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setNotifyOnEntry((Boolean) data.get(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setNotifyOnExit((Boolean) data.get(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setNotifyOnDwell((Boolean) data.get(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setLoiteringDelay((Integer) data.get(Application.wzG("")));
        }
        if (data.has(Application.wzG(""))) {
            builder.setExtras(data.getJSONObject(Application.wzG("")));
        }
        return builder.build();
    }

    /**
     * Building and adding both happen synchronously; a JSON or TSGeofence error from either step
     * becomes onError carrying that exception's message.
     */
    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        try {
            instance.addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every geofence is built before the library is called, so one invalid entry rejects the whole
     * batch and none are added. Each element must be a JSONObject.
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray data = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i = 0, len = data.length(); i<len; i++) {
            try {
                geofences.add(buildGeofence(data.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                this.callback.onError(new CommandException(e.getMessage()));
                // Returning here skips the library call and keeps the callback from being reached
                // a second time.
                return;
            }
        }
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        instance.addGeofences(geofences, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The String argument is passed through unchanged as the geofence identifier.
     */
    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(context);
        instance.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * A missing argument is treated as an empty list, so it passes checkArgumentType and an empty
     * identifier list is handed to removeGeofences.
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray list = (JSONArray) argument;
            for (int i = 0, len = list.length(); i < len; i++) {
                // Elements are turned into identifiers with toString, so a number such as 7
                // becomes the identifier "7".
                identifiers.add(list.get(i).toString());
            }
        } catch (JSONException e) {
            // Thrown rather than reported, so run's catch passes it to onError.
            throw new CommandException(e.getMessage());
        }
        Context context = getContext();
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(context);
        instance.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * The String argument is the upload URL; a new SQLQuery from create goes along with it, and
     * the command completes from the uploadLog callback.
     */
    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Takes no argument; completion comes from the destroyLog callback, with a failure message
     * reported as an error.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation instance = BackgroundGeolocation.getInstance(getContext());
        instance.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
}
