/*
 * Static logger used by the whole library. The Logger methods all go through log(), which drops
 * records above the current level, adds any stack trace, writes to logcat under one tag, and
 * inserts a row once init has opened the database. init does nothing when called again for the
 * same application, so each singleton's getInstance can call it. error, warn, header and boxRow
 * only build strings, and callers pass the result to logger. setMaxHistory, destroyLog and
 * uploadLog work on the same table, and uploadLog runs on BackgroundGeolocation's single-thread
 * pool.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log: each record goes to logcat and, once the library has been handed a Context,
 * into a SQLite table (time, level, message).
 */
public class TSLog {
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARN = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    private static final String TAG = "TSLocationManager";
    private static final String DATABASE = "tslocationmanager.db";
    private static final String TABLE = "log";
    /**
     * Indexed by the stored level; index 0 is unused because levels start at 1.
     */
    private static final String[] LEVEL_NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    /**
     * Uses the same indexing to map a level to the logcat priority given to Log.println.
     */
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
    private static final String BOX_LINE = "+--------------------------------------------------------------\n";
    /**
     * Equals 86,400,000 ms, and it is long so that days * DAY_MS cannot overflow int: 30 days is
     * 2,592,000,000, which is above the int maximum.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static final Logger logger = new Logger();

    /**
     * The default of 5 lets all four levels through. With 0, every level (1 or more) is greater,
     * so nothing is kept. volatile makes a change from another thread visible to log().
     */
    private static volatile int logLevel = 5;
    private static Context appContext;
    /**
     * Stays null until init; until then records go only to logcat.
     */
    private static volatile SQLiteDatabase database;

    public static class Logger {
        public void error(String message) {
            log(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            log(LOG_LEVEL_ERROR, message, error);
        }

        public void warn(String message) {
            log(LOG_LEVEL_WARN, message, null);
        }

        public void info(String message) {
            log(LOG_LEVEL_INFO, message, null);
        }

        public void debug(String message, Throwable error) {
            log(LOG_LEVEL_DEBUG, message, error);
        }
    }

    /**
     * Opens the log table of the application that the context belongs to.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        // Compared by identity, so calls from any component of the same app return at once.
        if (application == appContext) {
            return;
        }
        SQLiteDatabase db = application.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        // AUTOINCREMENT ids grow with each insert, which SQLQuery uses to keep insertion order
        // among equal timestamps.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level INTEGER, message TEXT)");
        // Both are assigned only after the table exists, so log() never sees a database without
        // it.
        appContext = application;
        database = db;
    }

    private static void log(int level, String message, Throwable error) {
        // For example, with logLevel 3 INFO (3) is kept and DEBUG (4) is dropped.
        if (level > logLevel) {
            return;
        }
        if (error != null) {
            // The trace is stored in the same row as the message.
            message = message + "\n" + Log.getStackTraceString(error);
        }
        // level must be 1 to 4 to index PRIORITIES; the Logger methods only pass those values.
        Log.println(PRIORITIES[level], TAG, message);
        // The volatile field is read once, so a concurrent init cannot change the database between
        // the null check and the insert.
        SQLiteDatabase db = database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", level);
            values.put("message", message);
            db.insert(TABLE, null, values);
        }
    }

    public static String error(String message) {
        // Only adds the prefix and does not log; TrackingService passes the result to
        // logger.error.
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    /**
     * @return the top of a text box, with the title in it
     */
    public static String header(String title) {
        // For example, header("Start") gives a blank line, the rule, "| Start" and the rule again,
        // each ending with a newline.
        return "\n" + BOX_LINE + boxRow(title) + BOX_LINE;
    }

    /**
     * @return one line of a text box
     */
    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    /**
     * Keeps records up to the given level: 0 none, 1 error, 2 warn, 3 info, 4 debug, 5 all.
     */
    public static void setLogLevel(int level) {
        // No range check is made: a negative value drops everything, and values above 4 act like
        // 5.
        logLevel = level;
    }

    /**
     * Deletes the records older than the given number of days.
     */
    public static void setMaxHistory(int days) {
        SQLiteDatabase db = database;
        if (db != null) {
            // For example, with days 7 at time T, rows older than T - 604,800,000 are deleted;
            // days 0 deletes everything older than now. Nothing happens before init.
            String oldest = String.valueOf(System.currentTimeMillis() - days * DAY_MS);
            db.delete(TABLE, "timestamp < ?", new String[]{oldest});
        }
    }

    /**
     * Empties the log.
     */
    public static void destroyLog(Context context) {
        init(context);
        // init just above makes database non-null here.
        database.delete(TABLE, null, null);
    }

    /**
     * POSTs the records that the query selects to the url, one a line, on the library's thread pool.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // Opens the database on the caller's thread, so the worker reads an open table.
        init(context);
        // The callback runs on the pool's worker thread, not the main thread, and only after tasks
        // submitted earlier.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole selection is read into memory before connecting.
                    byte[] body = readRecords(query).getBytes(StandardCharsets.UTF_8);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        // Closing the stream ends the body; getResponseCode then waits for the
                        // server's reply.
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                        int status = connection.getResponseCode();
                        // Any 2xx counts as success; for example, 404 reports "HTTP 404".
                        if (status >= 200 && status < 300) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure("HTTP " + status);
                        }
                    } finally {
                        // Runs even when reading the response throws.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // A malformed url raises MalformedURLException, which is an IOException, so it
                    // also ends here.
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    private static String readRecords(SQLQuery query) {
        // SimpleDateFormat is not thread-safe, so each call makes its own. It uses the default
        // time zone, and Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder body = new StringBuilder();
        // A null selection returns every row in the query's order, and try-with-resources closes
        // the cursor.
        try (Cursor cursor = database.query(TABLE, new String[]{"timestamp", "level", "message"},
                null, null, null, null, query.getOrderBy())) {
            while (cursor.moveToNext()) {
                // Each line is the formatted time, the level name looked up by its stored number,
                // and the message, for example "… INFO Location …".
                body.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                        .append(LEVEL_NAMES[cursor.getInt(1)]).append(' ')
                        .append(cursor.getString(2)).append('\n');
            }
        }
        return body.toString();
    }
}
