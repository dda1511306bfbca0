/*
 * Object exposed to landing-page script. fetchInfo answers fixed string keys, and loadLifeCycle
 * pushes a lifecycle name into the page. datamodel and targetUrl are set after construction; until
 * then getSearchId answers "" and getTargetUrl answers null.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;

/**
 * 落地页里的 window.cpcAndroid
 */
public class JSCallback {
    private final Context context;
    private final IWebviewProxy view;
    private AdsObject datamodel;
    private String targetUrl;

    public JSCallback(Context context, IWebviewProxy view) {
        this.context = context;
        this.view = view;
    }

    public void setDatamodel(AdsObject datamodel) {
        this.datamodel = datamodel;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /** 把 Activity 的生命周期传给页面 */
    public void loadLifeCycle(String loc) {
        // The guarded call does nothing when the page has not defined window.cpcJs.lifeCycle.
        view.loadJs("javascript:window.cpcJs && window.cpcJs.lifeCycle && window.cpcJs.lifeCycle('" + loc + "');");
    }

    @JavascriptInterface
    public String fetchInfo(String key) {
        // String.valueOf turns a null key into "null", which falls to the default instead of
        // making the switch throw.
        switch (String.valueOf(key)) {
            case "getCpcSDKVersion":
                return "2.280";
            case "getSearchId":
                return datamodel == null ? "" : datamodel.getSearchID();
            case "getTargetUrl":
                return targetUrl;
            case "closeActivityPage":
                if (context instanceof Activity) {
                    // Methods marked @JavascriptInterface run off the main thread, so finish is
                    // posted to the main handler; "" is returned before the activity closes, and
                    // nothing closes when the context is not an Activity.
                    HandlerUtil.getMainHandler().post(((Activity) context)::finish);
                }
                return "";
            default:
                return "";
        }
    }
}
