/*
 * Appends one timestamped line per writeData call to a log file in the files folder of the
 * application context that MHCore holds. Calls are serialised on the single instance, so lines
 * written at the same time do not interleave.
 */
package com.tormeria.beautylibrary.manager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to the SDK's log file in the app's files folder.
 */
public class LogManager {

    private static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    public synchronized void writeData(String data) {
        Context context = MHCore.getInstance().getAppContext();
        // Before MHCore has a context the line is dropped, not buffered.
        if (context == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + data + "\n";
        // The true argument opens the file in append mode, so it grows across calls; a write
        // failure only prints the stack trace.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "tormeria_sdk.log"), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
