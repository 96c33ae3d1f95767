/*
 * Builds a long toast that shows the title, a line break, then the message.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a failure's title and message to the user; run it on the main thread.
 */
public class ReportFailureTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ReportFailureTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, which is why it must run on the main thread; a null
        // title or message prints as "null".
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
