package com.tormeria.beautylibrary.network;

import android.content.Context;

import com.tormeria.kalle.Kalle;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's HTTP client: requests go through Kalle, downloads register here under their tag so that
 * {@link #cancel(Object)} stops both.
 */
public class HttpClient {

    private static final HttpClient instance = new HttpClient();

    private final Map<Object, List<Closeable>> downloads = new HashMap<>();
    private Context context;

    public static HttpClient getInstance() {
        return instance;
    }

    /** Keeps the application context for the client's lifetime. */
    public void init(Context context) {
        // Keeping the application context means a held Activity cannot outlive its screen through
        // this singleton.
        this.context = context.getApplicationContext();
    }

    /** Registers a running download; closing it stops the download. */
    public synchronized void add(Object tag, Closeable download) {
        // A list is created for a tag on its first download.
        List<Closeable> list = downloads.get(tag);
        if (list == null) {
            downloads.put(tag, list = new ArrayList<>());
        }
        list.add(download);
    }

    public synchronized void remove(Object tag, Closeable download) {
        List<Closeable> list = downloads.get(tag);
        // A tag's entry is removed along with its last download, so the map never keeps empty
        // lists.
        if (list != null && list.remove(download) && list.isEmpty()) {
            downloads.remove(tag);
        }
    }

    /** Cancels the requests and downloads made under the tag. */
    public void cancel(Object tag) {
        Kalle.cancel(tag);
        List<Closeable> list;
        // The list is taken out under the lock and closed outside it. A download that calls
        // remove() while closing then finds its tag gone.
        synchronized (this) {
            list = downloads.remove(tag);
        }
        if (list == null) {
            return;
        }
        for (Closeable download : list) {
            try {
                // A failing close is logged and the remaining downloads are still closed.
                download.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
