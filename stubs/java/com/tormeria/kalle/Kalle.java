/*
 * Stand-in for com.tormeria.kalle.Kalle, the HTTP library this project calls (not served by any registry). Only
 * the members called: post/get build a request that runs with HttpURLConnection on a worker thread (POST sends the
 * params form-encoded) and calls back on the main thread; cancel(tag) stops the requests made under the tag, which
 * then report only onEnd.
 */
package com.tormeria.kalle;

import android.os.Handler;
import android.os.Looper;

import com.tormeria.kalle.simple.SimpleCallback;
import com.tormeria.kalle.simple.SimpleResponse;
import com.tormeria.kalle.simple.cache.CacheMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Kalle {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Map<Object, List<Request>> TAGGED = new HashMap<>();

    private Kalle() {
    }

    public static Request post(String url) {
        return new Request(url, "POST");
    }

    public static Request get(String url) {
        return new Request(url, "GET");
    }

    public static void cancel(Object tag) {
        List<Request> requests;
        synchronized (TAGGED) {
            requests = TAGGED.remove(tag);
        }
        if (requests != null) {
            for (Request request : requests) {
                request.cancel();
            }
        }
    }

    public static final class Request {
        private final String url;
        private final String method;
        private Object tag;
        private CacheMode cacheMode = CacheMode.NETWORK;
        private Params params = Params.newBuilder().build();
        private volatile boolean canceled;
        private volatile HttpURLConnection connection;

        private Request(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public Request tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Request cacheMode(CacheMode cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public Request setParams(Params params) {
            this.params = params;
            return this;
        }

        public void perform(final SimpleCallback<String> callback) {
            if (tag != null) {
                synchronized (TAGGED) {
                    List<Request> list = TAGGED.get(tag);
                    if (list == null) TAGGED.put(tag, list = new ArrayList<>());
                    list.add(this);
                }
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SimpleResponse<String, String> response = null;
                    Exception error = null;
                    try {
                        response = execute();
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        if (tag != null) {
                            synchronized (TAGGED) {
                                List<Request> list = TAGGED.get(tag);
                                if (list != null && list.remove(Request.this) && list.isEmpty()) TAGGED.remove(tag);
                            }
                        }
                    }
                    final SimpleResponse<String, String> finalResponse = response;
                    final Exception finalError = error;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!canceled) {
                                if (finalError != null) callback.onException(finalError);
                                else callback.onResponse(finalResponse);
                            }
                            callback.onEnd();
                        }
                    });
                }
            });
        }

        private void cancel() {
            canceled = true;
            HttpURLConnection conn = connection;
            if (conn != null) conn.disconnect();
        }

        private SimpleResponse<String, String> execute() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            if (canceled) throw new IOException("canceled");
            conn.setUseCaches(cacheMode != CacheMode.NETWORK);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if ("POST".equals(method)) {
                byte[] body = params.encoded().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                }
            }
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return new SimpleResponse<>(code, code / 100 == 2 ? body : null);
        }
    }
}
