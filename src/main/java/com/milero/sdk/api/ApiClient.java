/*
 * Form-encodes a parameter map on the caller's thread, sends it as a POST on a shared thread pool,
 * and hands the outcome to the listener on the main thread. Success and failure are told apart
 * only by whether a body was read. HTTP 200 gives onSucceed with the body, any other status gives
 * onFailed with that status, and an I/O error gives onFailed with -1. postEvent and requestNotice
 * build signed maps and post them to the base address.
 */
package com.milero.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.milero.sdk.YPApp;
import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts signed parameter maps to the SDK server as a form. The request runs on a background
 * thread; the listener is called on the main looper, with what 0 and the caller's tag on success.
 */
public class ApiClient {
    /**
     * Cached pool: each request gets an idle or new thread, so concurrent posts run in parallel
     * and their callbacks may arrive in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Posts to the SDK's API address. activity is the page the call serves, or null.
     */
    public static void post(Activity activity, Map<String, Object> params, String tag, HttpListener listener) {
        // The address is read from the manifest on every call.
        postToUrl(ApiUrls.getBaseUrl(), params, tag, activity, listener);
    }

    public static void postToUrl(final String url, Map<String, Object> params, final String tag, Activity activity,
                                 final HttpListener listener) {
        // Encoded before the hand-off, so changes made to params after this call don't reach the
        // request.
        final String body = encode(params);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    // The body must be written and closed before getResponseCode, which sends the
                    // request and waits for the reply.
                    out.close();
                    final int status = conn.getResponseCode();
                    // Any non-200 status, including other 2xx codes, is a failure; for example,
                    // 404 reaches onFailed as code 404 with "HTTP 404".
                    if (status != HttpURLConnection.HTTP_OK) {
                        deliver(listener, status, tag, null, "HTTP " + status);
                        return;
                    }
                    // read never returns null, so a 200 always lands in onSucceed, even with an
                    // empty body "".
                    deliver(listener, 0, tag, read(conn.getInputStream()), null);
                } catch (IOException e) {
                    LogUtil.e(e);
                    // Timeouts and connection errors land here with code -1; String.valueOf turns
                    // a null message into "null".
                    deliver(listener, -1, tag, null, String.valueOf(e.getMessage()));
                } finally {
                    if (conn != null) {
                        // Runs on every path, including the early return after a bad status.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Reports an event; the map gets the base parameters and its sign here.
     */
    public static void postEvent(Map<String, Object> params) {
        // The timestamp is in whole seconds, as a string; for example, 1500 ms gives "1".
        SignUtil.addBaseParams(params, YPApp.getInstance(), System.currentTimeMillis() / 1000 + "",
                AccountManager.get().getUid());
        // The sign is computed after the base params are in, so it is taken over the full map; a
        // key added after this line would not be covered.
        params.put("sign", SignUtil.sign(params));
        // The outcome is only logged and nothing is retried.
        post(null, params, "", new HttpListener() {
            @Override
            public void onSucceed(int what, String tag, String response) {
                LogUtil.d("event reported: " + response);
            }

            @Override
            public void onFailed(int code, String msg) {
                LogUtil.e("event report failed: " + msg);
            }
        });
    }

    public static void requestNotice(HttpListener listener) {
        post(null, SignUtil.build(YPApp.getInstance(), "notice"), "", listener);
    }

    private static void deliver(final HttpListener listener, final int code, final String tag, final String response,
                                final String error) {
        // A Handler on the main looper moves the callback to the main thread; the listener is
        // called without a null check, so it must be non-null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    listener.onSucceed(code, tag, response);
                } else {
                    listener.onFailed(code, error);
                }
            }
        });
    }

    /** The map as a URL-encoded query or form body, in the map's order. */
    public static String encode(Map<String, Object> params) {
        // Keys and values are UTF-8 percent-encoded with spaces as '+' and joined by '&'. For
        // example, a LinkedHashMap {a=1, b="x y"} gives "a=1&b=x+y", and a null value becomes
        // "null". A HashMap gives no fixed order.
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // On an encoding failure, the pairs built so far are returned.
            LogUtil.e(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole body in 4 KB chunks, closes the stream and decodes the bytes as UTF-8.
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
