/*
 * Process-wide singleton that maps a landing URL to a preloaded HTML file in the webpreload folder
 * under the cache dir, named after H5CacheLookup.md5 of the URL. getCacheUrlByExtra appends the
 * marker when caching is on for the ad's feature and the file exists. getDownloadedFile reverses
 * that, stripping the marker to find the same file.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor.H5CacheLookup;

import java.io.File;

/**
 * 预加载的落地页：cacheDir/webpreload/md5(url).html；
 * 命中时加载带 qk_preload=1 的地址，由 shouldInterceptRequest 交给本地文件
 */
public class WebPreloadManager {
    private static final WebPreloadManager sInstance = new WebPreloadManager();
    private static final String MARK = "qk_preload=1";

    public static WebPreloadManager getInstance() {
        return sInstance;
    }

    public File getDownloadedFile(String url) {
        // Only URLs that end with the marker are looked up, and null is returned once the file is
        // gone.
        if (url == null || !url.endsWith(MARK)) return null;
        // Drops the marker and the one '?' or '&' before it: "page?x=1&qk_preload=1" becomes
        // "page?x=1", which is the URL the file was saved under.
        File file = fileOf(url.substring(0, url.length() - MARK.length() - 1));
        return file.isFile() ? file : null;
    }

    /** 有预加载的页面时返回要改加载的地址，否则返回空串 */
    public String getCacheUrlByExtra(String url, String expFeature) {
        // An empty string, not null, means there is nothing to load instead.
        if (url == null || !H5CacheLookup.isCacheOn(expFeature) || !fileOf(url).isFile()) return "";
        // "page" becomes "page?qk_preload=1", and "page?x=1" becomes "page?x=1&qk_preload=1".
        return url + (url.contains("?") ? "&" : "?") + MARK;
    }

    private static File fileOf(String url) {
        File dir = new File(ICliUtils.ContextUtil.getAppContext().getCacheDir(), "webpreload");
        return new File(dir, H5CacheLookup.md5(url) + ".html");
    }
}
