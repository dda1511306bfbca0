/*
 * Turns an H5CacheLookup hit into an X5 WebResourceResponse that streams the cached file, and
 * returns null when there is no file or it cannot be opened.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;

public class X5LocalCacheInterceptor {
    /** 本地 H5 缓存里有这个 url 时返回它（X5 的 WebResourceResponse），否则 null */
    public static WebResourceResponse intercept(Context context, String url, String expFeature) {
        File file = H5CacheLookup.find(context, url, expFeature);
        if (file == null) return null;
        try {
            // The charset is fixed to utf-8 and the MIME type comes from the file; the stream
            // stays open for the web view to read.
            return new WebResourceResponse(H5CacheLookup.mimeType(file), "utf-8", new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }
}
