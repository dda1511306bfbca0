/*
 * Resolves a URL to a file under filesDir/h5cache when the web-cache experiment is on, and gives
 * callers a MIME type and an MD5 hex key.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * SDK 本地 H5 缓存：filesDir/h5cache/host/path，系统 WebView 与 X5 的拦截器共用
 */
public class H5CacheLookup {
    /** 落地页缓存实验 */
    public static final String FEATURE_WEB_CACHE = "100016";

    public static boolean isCacheOn(String expFeature) {
        // Whole comma-separated entries are compared: "801,100016" turns it on, "1000160" does
        // not.
        return !TextUtils.isEmpty(expFeature) && Arrays.asList(expFeature.split(",")).contains(FEATURE_WEB_CACHE);
    }

    public static File find(Context context, String url, String expFeature) {
        if (url == null || !isCacheOn(expFeature)) return null;
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null || TextUtils.isEmpty(uri.getPath())) return null;
        File dir = new File(context.getFilesDir(), "h5cache");
        File file = new File(dir, uri.getHost() + uri.getPath());
        try {
            // Canonical paths resolve "..", so a path leaving h5cache is refused; the trailing
            // separator also refuses sibling folders whose names start with h5cache.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return file.isFile() ? file : null;
    }

    public static String mimeType(File file) {
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime == null ? "application/octet-stream" : mime;
    }

    public static String md5(String text) {
        try {
            // %032x left-pads with zeros so the key is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            // Falls back to the string's hash code if MD5 or UTF-8 is unavailable.
            return String.valueOf(text.hashCode());
        }
    }
}
