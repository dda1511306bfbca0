/*
 * Engine-neutral landing-page operations: loading pages, injecting JavaScript, forwarding
 * lifecycle names and the back key, stopping, exposing JavaScript interfaces and layout params,
 * and reporting to a WebViewEventListener. LandingPageTest drives both views through it.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.view;

import android.view.ViewGroup;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.JSCallback;

/**
 * 落地页的 WebView 一侧：系统 WebView（Ch4omeLite）与 X5（X5WebView）共用
 */
public interface IWebviewProxy {
    void setWebViewEventListener(Ch4omeLite.WebViewEventListener listener);

    void setTopPadding(int padding);

    void setHideProgressBar(boolean isHide);

    void loadWebUrl(String url);

    void realLoadURL(String url);

    void loadJs(String js);

    String getCurPageUrl();

    void loadLifeCycle(String loc);

    boolean keyDownEventCallBack();

    void force_stop();

    JSCallback getJSCallback();

    void addJsInterface(Object jsr, String alias);

    ViewGroup.LayoutParams getViewParams();

    void setViewParams(ViewGroup.LayoutParams params);
}
