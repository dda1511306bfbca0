package com.elvenor.advlib.__remote__.core;

import com.elvenor.advlib.__remote__.framework.config.GlobalConfig;

public class ICliFactory {
    public static String getUrlHttp2Https(String url) {
        return toHttps(url, GlobalConfig.getInstance().isHttps());
    }

    /** 小流量接口的 https 开关 */
    public static String getUrlHttp2HttpsSmall(String url) {
        return toHttps(url, GlobalConfig.getInstance().isHttpsSmall());
    }

    private static String toHttps(String url, boolean on) {
        // Null or non-http URLs pass through unchanged.
        return on && url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
    }
}
