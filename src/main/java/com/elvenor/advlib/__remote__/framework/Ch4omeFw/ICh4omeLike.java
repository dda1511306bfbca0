/*
 * Contract for the ad side of a landing-page view. It covers holding the AdsObject given through
 * passSelf, the click time, the incite dialog's position and display flags, starting downloads,
 * and report overloads that each add one more argument: the url, then langyanEnable.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * 落地页的广告一侧：广告数据、点击时间、下载、上报
 */
public interface ICh4omeLike {
    void passSelf(AdsObject ad);

    AdsObject getAdsObject();

    void setClickTime(long clickTime);

    long getClickTime();

    void setInciteDialogLocY(int y);

    boolean isShowInciteDialog();

    boolean isGuideToAppstore();

    void startDownload(String url);

    void Ch4omeLiteAsyncReport(String webview_action, String user_action);

    void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action);

    void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action, boolean langyanEnable);
}
