/*
 * Streams a url into dir/fileName on a new thread named after the download, posting progress,
 * success or failure to the main looper. The worker and the stop handle registered under the url
 * share a cancel flag and the open connection. A failed or canceled download deletes its file, and
 * only a failure that was not a cancel reaches onFailure.
 */
package com.tormeria.beautylibrary.utils;

import android.os.Handler;
import android.os.Looper;

import com.tormeria.beautylibrary.network.HttpClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a file on a worker thread and reports on the main thread. A download runs under its url as tag:
 * {@code HttpClient.getInstance().cancel(url)} stops it, removes the partial file and reports nothing more.
 */
public class DownloadUtil {

    private static final DownloadUtil instance = new DownloadUtil();

    public static DownloadUtil getInstance() {
        return instance;
    }

    public interface Callback {
        /** Percent done, 0..100; -1 while the size is unknown. */
        void onProgress(int progress);

        void onSuccess(File file);

        void onFailure(Exception e);
    }

    public void download(final String name, String dir, String fileName, final String url, final Callback callback) {
        final File file = new File(dir, fileName);
        // A one-slot holder, so the stop handle can reach a connection the worker opens later.
        final HttpURLConnection[] connection = new HttpURLConnection[1];
        final AtomicBoolean canceled = new AtomicBoolean();
        final Closeable stop = new Closeable() {
            @Override
            public void close() {
                // Locked together with the worker's check below: either this sees the connection
                // and disconnects it, or the worker sees the flag and returns before using it.
                synchronized (canceled) {
                    canceled.set(true);
                    if (connection[0] != null) {
                        connection[0].disconnect();
                    }
                }
            }
        };
        HttpClient.getInstance().add(url, stop);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    synchronized (canceled) {
                        // Canceled before connecting: nothing is written and no callback runs, and
                        // finally still unregisters the handle.
                        if (canceled.get()) return;
                        connection[0] = conn;
                    }
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new IOException(name + ": HTTP " + conn.getResponseCode());
                    }
                    // This is -1 when the server sends no length, which makes every progress value
                    // -1.
                    long total = conn.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        // -2 matches no real progress, so the first chunk always posts; later
                        // chunks post only when the value changes.
                        int last = -2;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            if (canceled.get()) throw new IOException(name + ": canceled");
                            out.write(buffer, 0, n);
                            done += n;
                            // With total 200000 and done 8192, progress is 4; done is a long, so
                            // the product cannot overflow on large files.
                            int progress = total > 0 ? (int) (done * 100 / total) : -1;
                            if (progress != last) {
                                last = progress;
                                final int p = progress;
                                post(new Runnable() {
                                    public void run() {
                                        callback.onProgress(p);
                                    }
                                });
                            }
                        }
                    }
                    // A cancel after the last read still takes the failure path, deleting the file
                    // instead of reporting success.
                    if (canceled.get()) throw new IOException(name + ": canceled");
                    post(new Runnable() {
                        public void run() {
                            callback.onSuccess(file);
                        }
                    });
                } catch (final IOException e) {
                    file.delete();
                    if (!canceled.get()) {
                        post(new Runnable() {
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                } finally {
                    HttpClient.getInstance().remove(url, stop);
                }
            }
        }, "download-" + name).start();
    }

    private static void post(Runnable runnable) {
        // Each post goes to the main looper's queue, so callbacks run on the main thread in
        // posting order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
