/*
 * Runs HTTP GETs off the main thread and posts the result or exception back to the main handler.
 * request() appends params to the URL as query parameters, and fetch() reads the whole body as
 * UTF-8 on a background thread. doGetRequest returns the raw string, while doGet also parses it
 * into a ResponseBody and turns a parse error into onFail. Status codes of 400 or higher become
 * failures, and connect and read each time out after 10 seconds.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.net.Uri;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * SDK 唯一的 HTTP 客户端：后台线程 GET，结果回到主线程
 */
public class HttpLite {
    private static final HttpLite sInstance = new HttpLite();

    public interface HttpCallback<T> {
        void onSuccess(T t);

        /**
         * The default is a no-op, so callers may implement only onSuccess.
         */
        default void onFail(Exception e) {
        }
    }

    public static HttpLite get() {
        return sInstance;
    }

    public void doGet(String url, Map<String, ?> params, final HttpCallback<ResponseBody> callback) {
        request(url, params, new HttpCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ResponseBody body;
                try {
                    body = new ResponseBody(s);
                } catch (Exception e) {
                    // Calls this adapter's own onFail, which forwards to the caller's callback, so
                    // parse errors arrive exactly like network errors, on the main thread.
                    onFail(e);
                    return;
                }
                if (callback != null) callback.onSuccess(body);
            }

            @Override
            public void onFail(Exception e) {
                if (callback != null) callback.onFail(e);
            }
        });
    }

    public void doGetRequest(String url, Map<String, ?> params, HttpCallback<String> callback) {
        request(url, params, callback);
    }

    private void request(String url, Map<String, ?> params, final HttpCallback<String> callback) {
        final String fullUrl = buildUrl(url, params);
        HandlerUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Exception error = null;
                try {
                    result = fetch(fullUrl);
                } catch (Exception e) {
                    error = e;
                }
                // Without a callback the request still runs, but nothing is posted.
                if (callback == null) return;
                // Copied into finals because the anonymous Runnable can only capture effectively
                // final locals.
                final String r = result;
                final Exception err = error;
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) callback.onFail(err);
                        else callback.onSuccess(r);
                    }
                });
            }
        });
    }

    static String buildUrl(String url, Map<String, ?> params) {
        // Null or empty params return the URL unchanged.
        if (params == null || params.isEmpty()) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return builder.build().toString();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            // Any code below 400 is read as a success.
            if (code >= 400) throw new IOException("HTTP " + code + " " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on error alike.
            conn.disconnect();
        }
    }
}
