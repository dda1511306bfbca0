/*
 * Two static helpers for the landing-page web view: a host check for the ad network's config
 * pages, and a script-tag injector.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.net.Uri;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

public class Ch4omeHelper {
    /** 广告网络 cfg 域名下的页面 */
    public static boolean isCfgUrl(String url) {
        // Only an exact host match counts, so subdomains fail; a null URL, or text with no host,
        // gives false.
        return url != null && "cfg.adnet.example".equals(Uri.parse(url).getHost());
    }

    /** 往页面里加一个引用 jsUrl 的 script 标签 */
    public static void injectJSSDK(IWebviewProxy view, String jsUrl) {
        // Runs as a javascript: URL through loadJs. The added script tag makes the page fetch and
        // run jsUrl once it has been appended to document.body.
        view.loadJs("javascript:(function(){var s=document.createElement('script');s.src='" + jsUrl
                + "';document.body.appendChild(s);})();");
    }
}
