/*
 * Read-only accessors for remote switches stored in UniBundle under cfg_ keys. Each value is read
 * from storage on every call and falls back to false or empty when absent. Nothing here writes
 * these keys, so each value is whatever was last stored.
 */
package com.elvenor.advlib.__remote__.framework.config;

import com.elvenor.advlib.__remote__.framework.UniBundle;

import java.util.Collections;
import java.util.Set;

/**
 * 广告网络下发的远程开关，SDK 存在 UniBundle 里；没存时取默认值
 */
public class GlobalConfig {
    /**
     * Eagerly built singleton that holds no state of its own; every value comes from storage.
     */
    private static final GlobalConfig sInstance = new GlobalConfig();

    public static GlobalConfig getInstance() {
        return sInstance;
    }

    /** 远程配置的 trace.js 地址，空则用默认地址 */
    public String getChromeTraceJs() {
        return UniBundle.getString("cfg_chrome_trace_js", "");
    }

    /** cfg 页面是否追加 tk 参数 */
    public boolean isCfgAddTk() {
        return UniBundle.getBoolean("cfg_add_tk", false);
    }

    /** 做页面预加载的 host 白名单 */
    public Set<String> getWebPreloadHosts() {
        Set<String> hosts = UniBundle.getStrings("cfg_web_preload_hosts");
        // Maps an absent key to an immutable empty set, so callers can iterate without a null
        // check but cannot add to the result.
        return hosts == null ? Collections.<String>emptySet() : hosts;
    }

    public boolean isWebviewPrefetchHtml() {
        return UniBundle.getBoolean("cfg_webview_prefetch_html", false);
    }

    public boolean isHttps() {
        return UniBundle.getBoolean("cfg_https", false);
    }

    public boolean isHttpsSmall() {
        return UniBundle.getBoolean("cfg_https_small", false);
    }
}
