/*
 * An X5-based WebView that shows ad landing pages for the AdsObject handed in, reports each stage
 * of the visit through Ch4omeLiteAsyncReport, and routes APK downloads and non-HTTP links. loadUrl
 * records current_url and begin_time, may swap in a preloaded URL, and then either opens a
 * non-HTTP link as an intent or passes the page to the engine. The engine's callbacks in
 * ADWebViewClient and ADWebChromeClient serve cached responses, inject trace scripts and track
 * load state through PAGE_LOAD_NORMAL_FLAG and PAGE_LOAD_FINISH. Links to outside apps post
 * delayed messages, keyed by this view, to the shared main-thread sHandler so it can report how
 * long the user stays away, and onVisibilityChanged cancels the rest when the view shows again.
 * startDownload, reached from the engine's download listener, opens, installs, starts or pauses an
 * app download, and force_stop tears the view down once.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.ReportUtil;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.core.proto.utils.JumpWeChatHelper;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.callback.ChromeDownloadListener;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.WebPreloadManager;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor.X5LocalCacheInterceptor;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadFileUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.ui.HintFloatWindow;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.ui.MIDUReadingDownloadWindow;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.config.GlobalConfig;
import com.elvenor.advlib.__remote__.framework.imageloader.ImageLoaderHelper;
import com.elvenor.advlib.__remote__.framework.report.capture.CaptureMan;
import com.elvenor.advlib.__remote__.framework.report.innosa.InnoSAReportMan;
import com.elvenor.advlib.__remote__.framework.report.innosa.body.ReportBodyBase;
import com.elvenor.advlib.__remote__.framework.trdparty.tencent.QQDLHelper;
import com.elvenor.advlib.__remote__.ui.ADBrowserHelper;
import com.elvenor.advlib.__remote__.ui.behavior.event.EventHelper;
import com.elvenor.advlib.__remote__.ui.dialog.CenterDialog;
import com.elvenor.advlib.__remote__.ui.dialog.DialogItem;
import com.elvenor.advlib.__remote__.ui.elements.DownloadDialog;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialogNew;
import com.elvenor.advlib.__remote__.ui.elements.ProgressIndicatorDialog;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.GuideToAppstoreDialog;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;
import com.elvenor.advlib.__remote__.ui.incite.tryplay.InciteGameReportHelper;
import com.elvenor.advlib.__remote__.utils.LogMan;
import com.elvenor.advlib.__remote__.utils.bugman.BugMan;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class X5WebView
        extends WebView
        implements ICh4omeLike, IWebviewProxy
{

    /**
     * A single static handler on the main looper is shared by every instance. Each message carries
     * its owning view in Message.obj. That object picks the view to report on, and it is also the
     * token that removeCallbacksAndMessages(this) uses to cancel only this view's pending
     * dwell-time reports.
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message message)
        {
            // Every sender in this class sets obj to the view. A message with no obj cannot be
            // tied to a page, so it is logged and dropped instead of causing a null dereference.
            final X5WebView self = (X5WebView)message.obj;
            if (self == null)
            {
                LogMan.e("Ch4omeLite", "BUG: send non-empty message to sHandler with a null Message.obj!");
                return;
            }
            // Each message code maps to one report event. Codes this switch does not list fall to
            // default and are ignored. The 15/20/25 codes go to the "clkmagic3" receiver tag, and
            // the rest use the tag taken from the data model's stash.
            switch (message.what)
            {
                default:
                    return;
                case Ch4omeLite.MSG_STAYIN_YINLIU_25:
                    self.Ch4omeLiteAsyncReport("", "dp_yinliu_25_seconds", "NONE", false, "clkmagic3");
                    return;
                case Ch4omeLite.MSG_STAYIN_YINLIU_20:
                    self.Ch4omeLiteAsyncReport("", "dp_yinliu_20_seconds", "NONE", false, "clkmagic3");
                    return;
                case Ch4omeLite.MSG_STAYIN_YINLIU_15:
                    self.Ch4omeLiteAsyncReport("", "dp_yinliu_15_seconds", "NONE", false, "clkmagic3");
                    return;
                case Ch4omeLite.MSG_STAYIN_WX_LONG:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_LONG", "NONE");
                    return;
                case Ch4omeLite.MSG_STAYIN_WX:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX", "NONE");
                    self.reportWX2JingYu();
                    return;
                case Ch4omeLite.MSG_STAYIN_WX_SHORT:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_SHORT", "NONE");
                    return;
                case Ch4omeLite.MSG_STAYIN_WX_MEANTIME:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_MEANTIME", "NONE");
                    return;
                case Ch4omeLite.MSG_STAYIN_DIALER:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER", "NONE");
                    return;
                case Ch4omeLite.MSG_STAYIN_DIALER_SHORT:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER_SHORT", "NONE");
                    return;
                case Ch4omeLite.MSG_STAYIN_DIALER_MEANTIME:
                    self.Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINDEALER_MEANTIME", "NONE");
                    return;
            }
        }
    };
    /**
     * This class only cancels the timer, in onDetachedFromWindow, so any scheduled coin work stops
     * when the view leaves the window. It never creates one; a subclass is expected to assign it.
     */
    protected Timer addCoinTimer;// 增加一个timer模块
    /**
     * The time is set through setClickTime. Only when it is positive does every report add
     * opt_click_to_now, the milliseconds between the click and the report.
     */
    private long mClickTime;// 记录点击发生的系统时间（UTC）
    private ChromeDownloadListener mDownloadListener;// 下载进度句柄
    private DownloadMan mDownloadMan;//下载句柄
    /**
     * Running total, in milliseconds, of the time spent inside shouldInterceptRequest across all
     * requests of this view. It is sent with every report as opt_intercept_request_time and is
     * never reset here.
     */
    private long mInterceptRequestTime;
    /**
     * A one-shot latch. Once the CFG 302 redirect event has been reported from
     * shouldOverrideUrlLoading, later redirects on this view do not report it again.
     */
    private boolean mIsReportedCache;
    private JSCallback mJSCallback;// JS接口的回调
    private long mJumpToWXTime;
    /**
     * Works like mJumpToWXTime, but for the yin_liu deeplink jumps. It is measured and cleared in
     * onVisibilityChanged.
     */
    private long mJumpToYLTime;
    private Ch4omeLite.WebViewEventListener mListener;// 各类状态和事件的回调接口
    /**
     * Comma-separated list of URLs answered by X5LocalCacheInterceptor, each followed by a comma,
     * for example "a.js,b.css,". It stays null until the first hit, and reports send an empty
     * opt_use_qkcache while it is null.
     */
    private StringBuilder mQKCache;
    /**
     * Becomes true once any request is served from a file downloaded by WebPreloadManager. It is
     * never cleared, so opt_use_cache stays "1" for the rest of this view's life.
     */
    private boolean mUsedCache;
    protected String pageTitle;
    private ProgressBar pbar;// 顶部显示进度条
    protected long startTime;
    protected String startUrl;
    protected String timerUrl;

    protected AdsObject datamodel = null;// 数据模型引用
    /**
     * Set together with PAGE_LOAD_FINISH when a non-data page finishes normally. force_stop reads
     * it to tell a quick back-out on a page that never loaded from a normal exit.
     */
    private boolean isJSLoadSuccess = false;
    private int CUSTOM_TITLE_HEIGHT = 0;// 自定义标题高度
    /**
     * False until the first normal onPageFinished. It keeps REPORT_LANDPAGE_OK, the redirect
     * report and the CaptureMan capture to one time each. keyDownEventCallBack also reads it to
     * decide whether a back press goes to the page history or closes the view; loadUrl does not
     * reset it.
     */
    private boolean PAGE_LOAD_FINISH = false;// 网页加载完成标准动作
    /**
     * loadUrl sets it to true, and onReceivedHttpError clears it for the main URL. While it is
     * false, onPageFinished skips every success report, so a page that answered with an HTTP error
     * is not counted as loaded.
     */
    private boolean PAGE_LOAD_NORMAL_FLAG = false;// 网页状态正常标记
    private Context grand = null;// 全局Context入口
    /**
     * Timestamp taken in loadUrl. Every report sends the time since then as _t, and force_stop
     * compares it against its 3000 ms window.
     */
    private long begin_time = 0L;// 访问时间
    /**
     * Cleared by the first force_stop call so the teardown runs only once. Later calls only log a
     * warning.
     */
    private boolean ALIVE_FLAG = true;// 当前webview环境有效性标志
    private boolean isAllowWebPageChangeTitle = true;// 允许网页修改标题
    private ProgressIndicatorDialog mDialog = null;// CPI下载对话框
    /**
     * -1 means no position was requested. invokeIncitePopup applies the value only when it is not
     * -1, so the dialog keeps its default placement otherwise. mDialogLocY works the same way.
     */
    private int mDialogLocX = -1;
    private int mDialogLocY = -1;
    protected boolean isHideProgressBar = false;// 是否隐藏进度条
    /**
     * Updated on every loadUrl after any preload substitution. isSameUrl compares the engine's
     * callback URLs against it to tell main-page events from sub-resource events.
     */
    protected String current_url = "";// 实际访问的URL（可能跟加载的URL不同）

    private int mDeeplinkType = Ch4omeLite.DEEPLINK_OF_DEFAULT; // 0 微信, 1 QQ，2 引流，-1没有



    /**
     * All three constructors store the context in grand before calling onCh4omeLiteInit. Init
     * builds the JS callback and the progress bar from grand, so swapping these two lines would
     * hand them a null context.
     */
    public X5WebView(Context context)
    {
        super(context);
        grand = context;
        onCh4omeLiteInit();
    }

    public X5WebView(Context context, AttributeSet attrset)
    {
        super(context, attrset);
        grand = context;
        onCh4omeLiteInit();
    }

    public X5WebView(Context context, AttributeSet attrset, int defStyleAttr)
    {
        super(context, attrset, defStyleAttr);
        grand = context;
        onCh4omeLiteInit();
    }



    /**
     * The model must be passed in for most behaviour to work: while datamodel is null,
     * Ch4omeLiteAsyncReport sends nothing, downloads fall back to a plain VIEW intent and the
     * incite dialog cannot be built.
     */
    public void passSelf(AdsObject adsobject)
    {
        datamodel = adsobject;
        dataReady();
    }

    public AdsObject getAdsObject()
    {
        return datamodel;
    }

    /**
     * Pushes the current model into the JS bridge created in onCh4omeLiteInit. The null check
     * covers the case of no bridge being present.
     */
    protected void dataReady()
    {
        if(mJSCallback != null)
            mJSCallback.setDatamodel(datamodel);
    }

    public void setAllowWebPageChangeTitle(boolean flag)
    {
        isAllowWebPageChangeTitle = flag;
    }

    public void setWebViewEventListener(Ch4omeLite.WebViewEventListener webvieweventlistener)
    {
        mListener = webvieweventlistener;
    }

    public void setTopPadding(int padding)
    {
        CUSTOM_TITLE_HEIGHT = padding;
    }

    /**
     * Passing true hides the bar at once. Passing false does not show it again; it only lets
     * onProgressChanged make it visible on the next progress update below 100.
     */
    public void setHideProgressBar(boolean flag)
    {
        isHideProgressBar = flag;
        if(pbar != null && flag)
            pbar.setVisibility(GONE);
    }

    /**
     * Moves a dialog that already exists and also stores the value, so a dialog created later by
     * invokeIncitePopup gets the same X. setInciteDialogLocY below does the same for Y.
     */
    public void setInciteDialogLocX(int x)
    {
        if(mDialog != null)
            mDialog.setDialogLocationX(x);
        mDialogLocX = x;
    }

    public void setInciteDialogLocY(int y)
    {
        if(mDialog != null)
            mDialog.setDialogLocationY(y);
        mDialogLocY = y;
    }

    /**
     * Picks InciteDialogNew, which is given the coin count, when the model says coins are added on
     * install, and DownloadDialog otherwise, then applies any stored position. It returns null
     * when there is no model or when building the dialog throws, and the exception is reported
     * through BugMan. Callers check for null before showing.
     */
    private ProgressIndicatorDialog invokeIncitePopup()
    {
        try {
            if(datamodel != null)
            {
                ProgressIndicatorDialog dialog;
                int coins = datamodel.getShowCoin();
                if(datamodel.isAddCoinWithInstall()) {
                    dialog = new InciteDialogNew(getContext(), coins, datamodel);
                } else {
                    dialog = new DownloadDialog(getContext(), datamodel);
                }
                if(mDialogLocX != -1) {
                    dialog.setDialogLocationX(mDialogLocX);
                }
                if(mDialogLocY != -1) {
                    dialog.setDialogLocationY(mDialogLocY);
                }
                return dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "exp_X5WebView_invokeIncitePopup", String.valueOf(e.getMessage()), e);
        }
        return null;
    }

    /**
     * The title goes to the listener with an empty Bundle. Nothing is sent when no listener is
     * set.
     */
    protected final void setGrantContentTitle(String title)
    {
        if(mListener != null)
        {
            mListener.onTitleAvailable(this, title, new Bundle());
        }
    }

    /**
     * Called when this view or an ancestor changes visibility. Only a change to VISIBLE matters
     * here, which usually means the user came back from an app opened by a deeplink.
     */
    protected void onVisibilityChanged(View view, int visibility)
    {
        if(visibility == VISIBLE)
        {
            sHandler.removeCallbacksAndMessages(this);
            if(mDeeplinkType == Ch4omeLite.DEEPLINK_OF_WX || mDeeplinkType == Ch4omeLite.DEEPLINK_OF_QQ)
            {
                LogMan.d("Ch4omeLite", "backClient");
                loadJs("javascript:window.cpcJs.backClient();");
                // Reports the measured time away as op3. A jump at 1000 ms with a return at 9400
                // ms sends "8400". The type and the timestamp are reset afterwards, so a later
                // visibility change does not report again.
                Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_BACK", String.valueOf(System.currentTimeMillis() - mJumpToWXTime));
                mDeeplinkType = Ch4omeLite.DEEPLINK_OF_DEFAULT;
                mJumpToWXTime = 0L;
            } else
            if(mDeeplinkType == Ch4omeLite.DEEPLINK_OF_YINLIU)
            {
                LogMan.d("Ch4omeLite", "backClient");
                loadJs("javascript:window.cpcJs.backClient();");
                Ch4omeLiteAsyncReport("", "dp_yinliu_jump_back", String.valueOf(System.currentTimeMillis() - mJumpToYLTime));
                mDeeplinkType = Ch4omeLite.DEEPLINK_OF_DEFAULT;
                mJumpToYLTime = 0L;
            }
        }
    }

    /**
     * Entry point for every page load. It resets the per-load state, sends non-HTTP schemes to an
     * intent, and only then reports REPORT_LANDPAGE_BEGIN and hands HTTP and javascript URLs to
     * the engine.
     */
    public void loadUrl(String url)
    {
        // Asks the preloader whether a cached copy exists for this URL and the model's experiment
        // features. When it returns a non-empty URL, a GET with no callback is still sent to the
        // original URL, and the cached URL replaces it for the rest of this method.
        String realUrl = WebPreloadManager.getInstance().getCacheUrlByExtra(url, datamodel == null ? null : datamodel.getExpFeature());
        if(!TextUtils.isEmpty(realUrl))
        {
            HttpLite.get().doGetRequest(url, null, null);
            url = realUrl;
        }
        // The URL is recorded before the length check, so even an invalid URL shows up in the
        // report as op2.
        current_url = url;
        if(mJSCallback != null)
            mJSCallback.setTargetUrl(current_url);
        begin_time = System.currentTimeMillis();
        // A new load starts as normal. Only onReceivedHttpError for this URL can clear the flag
        // again.
        PAGE_LOAD_NORMAL_FLAG = true;
        // Anything shorter than four characters cannot hold the "http" prefix checked next. Such a
        // URL is reported as invalid and nothing is loaded.
        if(url.length() < 4)
        {
            LogMan.e("Ch4omeLite", "bad protocol");
            Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_INVALID_URL", "NONE");
            return;
        }
        // The "http" prefix test also lets "https" through. Everything else except javascript:
        // URLs, for example "tel:" or a custom scheme, leaves the WebView and is opened as an
        // activity.
        if(!url.substring(0, 4).equals("http") && !url.startsWith("javascript")) {
            Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_DPLINK", "NONE");
            LogMan.i("loadUrl","\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
            Intent intent = null;
            // aiclkdp links are offered to MagicJumper first. A VIEW intent is built only when
            // there is a model and MagicJumper reports failure. With no model, intent stays null
            // and nothing is launched.
            if(url.startsWith("aiclkdp://")) {
                LogMan.i("Ch4omeLite", "aiclkdp protocol matches, perform native jump");
                if(datamodel != null && !ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel)) {
                    LogMan.i("Ch4omeLite", "failed to parse deeplink, fallback to action_view");
                    Uri uri = Uri.parse(url);
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                }
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
            }
            try {
                // 深链已由aiclkdp处理时没有intent
                if(intent != null)
                    grand.startActivity(intent);
            } catch(Exception exception) {
                BugMan.asyncReportException(this, "exp_X5WebView_loadUrl", exception.getMessage(), exception);
            }
            // The listener is told the request is finished even when the intent failed or was
            // never built, so the host can close or move on without waiting for a page.
            if(mListener != null) {
                mListener.onCh4omeRequestFinish(this);
            }
            return;
        }
        // The begin report and the listener callback are sent before the engine starts loading, so
        // callbacks that arrive later always follow them.
        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_BEGIN", "NONE");
        if(mListener != null){
            mListener.onLoadBegin(this, current_url);
        }
        // An empty hook that subclasses can override to act on the final URL just before the
        // engine loads it.
        beforeloadUrl(url);
        super.loadUrl(url);
    }

    protected void beforeloadUrl(String url)
    {
    }

    /**
     * Note the parameter order: the first argument here becomes the webview_action. The URL is
     * always current_url, and a null current_url is sent as the text "null".
     */
    public void Ch4omeLiteAsyncReport(String webview_action, String user_action)
    {
        Ch4omeLiteAsyncReport(String.valueOf(current_url), webview_action, user_action);
    }

    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action)
    {
        Ch4omeLiteAsyncReport(url, webview_action, user_action, false);
    }

    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action, boolean langyanEnable)
    {
        Ch4omeLiteAsyncReport(url, webview_action, user_action, langyanEnable, "");
    }

    /**
     * Builds one report map and sends it asynchronously through NetUtils. When getAdsObject() is
     * null the call does nothing at all, so events raised before passSelf are lost.
     */
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action, boolean langyanEnable, String type)
    {
        long current_time = System.currentTimeMillis();
        AdsObject model = getAdsObject();
        if(model != null)
        {
            Map<String,String> map = new HashMap<>();
            // Only the langyanEnable overload adds these three keys. That includes the domain
            // extracted from the reported URL, so the same event can be sent twice, with and
            // without them, as the error handlers do.
            if(langyanEnable) {
                map.put("opt_lyr", "android_cpc_sdk_lpload");
                map.put("opt_domain", NetUtils.getDomainName(url));
                map.put("opt_source", "cpc");
            }
            map.put("op1", webview_action);
            map.put("op2", String.valueOf(url));
            // "NONE" and empty values mean no user action, so op3 is left out of the map instead
            // of being sent as that text.
            if(!TextUtils.isEmpty(user_action) && !"NONE".equals(user_action))
                map.put("op3", user_action);
            String memberid = (String)model.getStash("memberid");
            if(!TextUtils.isEmpty(memberid))
                map.put("opt_memberid", memberid);
            // Elapsed time since the last loadUrl. A load at 1000 ms and a report at 4500 ms send
            // "3500". If no load happened yet, begin_time is 0 and the value is the full current
            // time.
            map.put("_t",String.valueOf(current_time - begin_time));
            if(!TextUtils.isEmpty(model.getAppName()))
                map.put("opt_appname", model.getAppName());
            if(!TextUtils.isEmpty(model.getPackageName()))
                map.put("opt_package", model.getPackageName());
            if(mClickTime > 0L)
                map.put("opt_click_to_now", String.valueOf(current_time - mClickTime));
            if(model.native_material != null)
                map.put("opt_siteid", String.valueOf(model.native_material.site_id));
            map.put("opt_isx5", "1");
            map.put("opt_play_type", getAdsObject().getPlayType());
            // Records whether this report was built off the main thread, which happens for events
            // raised on engine worker threads.
            map.put("opt_isasyn", Looper.myLooper() != Looper.getMainLooper() ? "1" : "0");
            map.put("opt_prefetch_html", GlobalConfig.getInstance().isWebviewPrefetchHtml() ? "1" : "0");
            map.put("opt_use_cache", mUsedCache ? "1" : "0");
            map.put("opt_use_qkcache", mQKCache == null ? "" : mQKCache.toString());
            map.put("opt_intercept_request_time", String.valueOf(mInterceptRequestTime));
            if(mDeeplinkType != Ch4omeLite.DEEPLINK_OF_DEFAULT)
                map.put("opt_deeplink_type", String.valueOf(mDeeplinkType));
            // An explicit type wins. Otherwise the model may supply a tag under "alter_rcv_tag",
            // and "lpload" is used when it does not.
            String rcvTag = type;
            if (TextUtils.isEmpty(type)) {
                rcvTag = model.getStash("alter_rcv_tag", "lpload");
            }
            NetUtils.AsyncRcvReport(getContext(), model, rcvTag, map);
        }
    }

    /**
     * Runs once from each constructor. It applies a software layer on some devices, registers the
     * JS bridges, sets up the engine and attaches the progress bar and the four listeners that
     * drive the rest of this class.
     */
    protected void onCh4omeLiteInit(){
        //兼容OPPO webview显示问题
        if (ICliUtils.PhoneBrandChecker.isOppo()) {
            LogMan.i("Ch4omeLite", "Manufacturer = OPPO detected");
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT < 25) {
                LogMan.i("Ch4omeLite", "brand=OPPO, SDK_INT=" + Build.VERSION.SDK_INT + ", disable hardware accelerate for webview sane.");
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }
        // The bridge is exposed to page scripts as "cpcAndroid". The same object later receives
        // the model, the target URL and lifecycle events from this class.
        mJSCallback = new JSCallback(grand, this);
        addJavascriptInterface(mJSCallback, "cpcAndroid");
        JSBridgeRegister.addAppJavascriptInterfaces(this);
        WebSettings websettings = getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        websettings.setLoadWithOverviewMode(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setAllowFileAccess(true);
        websettings.setPluginState(WebSettings.PluginState.ON);
        websettings.setSupportZoom(true);// 支持缩放
        websettings.setUseWideViewPort(true);// 适配方式
        websettings.setDomStorageEnabled(true);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setAppCacheEnabled(true);
        String webview_cache_path = getContext().getCacheDir().getAbsolutePath();
        websettings.setAppCachePath(webview_cache_path);
        websettings.setDatabaseEnabled(true);
        websettings.setDatabasePath(webview_cache_path);
        // Appends an SDK marker and a kernel tag to the engine's default user agent, so pages and
        // servers can detect this container.
        websettings.setUserAgentString((new StringBuilder()).append(websettings.getUserAgentString()).append(" clicash_android v=").append("2.280").append(" qu_app_x5_kernel").toString());// 手机App UA
        if(Build.VERSION.SDK_INT >= 21) {
            LogMan.i("Ch4omeLite", "Enable mixed content mode (above lolipop)");
            getSettings().setMixedContentMode(2); // 兼容模式：http的脚本和frame不加载
        }
        // Remote debugging of web contents is switched on only when the host app has one of the
        // two package names listed here, and only on API 19 or later.
        if (Build.VERSION.SDK_INT >= 19
                && ("com.aiclk.browserdemo.debug".equals(getContext().getPackageName()) || "com.elvenor.advqtt".equals(getContext().getPackageName()))) {
            LogMan.i("Ch4omeLite", "Ch4omeLite enable debugging in this instance");
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setBackgroundColor(Color.WHITE);
        // A horizontal bar 8 pixels high, spanning the full width and added as a child of this
        // view. onProgressChanged drives it, and removeAllViews in the teardown removes it.
        pbar = new ProgressBar(grand, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);
        setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams wwlp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(wwlp);
        // The chrome client handles the title and progress, the download listener sends file
        // downloads to startDownload, the view client handles interception, load results and URL
        // routing, and the long-click listener handles QR-code images.
        setWebChromeClient(new ADWebChromeClient());
        setDownloadListener(new WebViewDownloadListener());
        setWebViewClient(new ADWebViewClient());
        setOnLongClickListener(new AdLongClickListener());
        addView(pbar);
    }

    /**
     * Any URL that isSameUrl does not match, including null, counts as a redirect.
     */
    private boolean isRedirect(String url){
        return !isSameUrl(url);
    }

    private boolean isSameUrl(String url){
        return url != null && (url.equals(current_url) || url.substring(0, url.length() - 1).equals(current_url));
    }

    /**
     * Called when the landing page is closed. It latches ALIVE_FLAG, cancels pending dwell-time
     * messages and may report an abandoned click before the real teardown is posted.
     */
    public void force_stop()
    {
        if(!ALIVE_FLAG) {
            LogMan.w("Ch4omeLite", "Already released ...");
        } else {
            ALIVE_FLAG = false;
            sHandler.removeCallbacksAndMessages(this);
            // A close within 3 s of loadUrl on a page that never finished loading counts as an
            // uncaring click. For example, a back press 1200 ms after the load started, before
            // onPageFinished, sends REPORT_USER_UNCARE_CLICK.
            if(System.currentTimeMillis() - begin_time < 3000L && !isJSLoadSuccess)
                Ch4omeLiteAsyncReport(current_url, "REPORT_USER_UNCARE_CLICK", "NONE");
            // The teardown is queued on the view's message queue, so it runs after the current
            // callback returns instead of stopping the engine in the middle of it.
            post(new Runnable(){
                public void run(){
                    X5WebView.this.__force__stop__();
                }
            });
        }
    }

    /**
     * Detaches the dialog from the EventBus and the download listener from this view, stops and
     * blanks the page, removes child views, and sends the exit report last.
     */
    private void __force__stop__(){
        LogMan.i("Ch4omeLiteLite", "Stop performs anything and await further operation");

        if(mDialog != null)
            EventBus.get().unRegister(mDialog);
        if(mDownloadListener != null)
            mDownloadListener.resetResource(null, null);
        setDownloadListener(null);
        stopLoading();
        loadData("<title> </title>", "text/html; charset=UTF-8", null);
        removeAllViews();
        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_EXIT", "NONE");
    }

    /**
     * Returns true when the back press was consumed here. It is consumed by the app-store guide
     * dialog or by history navigation on a fully loaded page. It returns false after force_stop,
     * so the host activity can finish.
     */
    public boolean keyDownEventCallBack()
    {
        boolean flag = true;
        if(!isGuideToAppstore()) {
            if(canGoBack()) {
                if(!PAGE_LOAD_FINISH) {
                    LogMan.i("Ch4omeLite", "The land page didn't load correctly in this session, send BACK event to activity instead of webview.");
                    force_stop();
                    flag = false;
                } else {
                    goBack();
                }
            } else {
                flag = false;
                force_stop();
            }
        }
        return flag;
    }

    /**
     * The guide applies when the stored app-add time or the stored chance time is within one day,
     * unless the stored guide time is today. The dialog is also shown only for models carrying
     * experiment feature "409".
     */
    public boolean isGuideToAppstore() {
        boolean isJump = false;
        long packageAddTime = UniBundle.getLong("sp_time_app_add");
        long guideTime = UniBundle.getLong("sp_time_guide_to_appstore");
        long chance = UniBundle.getLong("sp_chance_guide_to_appstore");
        if (ICliUtils.DateUtils.isWithInDays(packageAddTime, 1) || ICliUtils.DateUtils.isWithInDays(chance, 1)) {
            isJump = true;
        }
        if (ICliUtils.DateUtils.isToday(guideTime)) {
            isJump = false;
        }
        // When the dialog is shown, the current time is saved under the key that the isToday check
        // reads, and a show event goes to the collect endpoint. The back press then counts as
        // handled.
        if (isJump && datamodel != null && datamodel.hasExpFeature("409")) {
            new GuideToAppstoreDialog(getContext(), datamodel).show();
            UniBundle.putLong("sp_time_guide_to_appstore", new Date().getTime());
            Map map = new HashMap();
            map.put("t", "sdk_incite");
            map.put("op1", "SHOW_LANDPAGE_GUIDE_TO_APPSTORE");
            map.put("op3", datamodel.getStash("memberid", ""));
            map.put("opt_v", "2.280");
            map.put("opt_adslotid", "7220135");
            HttpLite.get().doGet(ICliFactory.getUrlHttp2Https("http://collect.adnet.example/trace"), map, null);
            return true;
        }
        return false;
    }

    /**
     * True once startDownload has created an incite dialog. The field is not cleared afterwards,
     * so this stays true for the rest of the view's life.
     */
    public boolean isShowInciteDialog()
    {
        return mDialog != null;
    }

    /**
     * Returns whatever the helper's jumpToScan reports. saveImageToGallery shows a toast instead
     * when this returns false.
     */
    private boolean jumpWeChatScan(String str){
        JumpWeChatHelper jumpHelper = new JumpWeChatHelper(getContext());
        jumpHelper.setAdsObject(datamodel);
        jumpHelper.setStrTip(str);
        return jumpHelper.jumpToScan();
    }

    /**
     * Reports the permission state, asks for storage permission if needed, saves the image and
     * then tries to open the scan screen. Every step sends an op1 event with the same "t" and
     * "opt_src" keys in the shared data map.
     */
    private void saveImageToGallery(final String url) {
        // A one-element array, so the anonymous listener can overwrite the start time with the
        // elapsed time. Lambdas and inner classes cannot reassign a captured local.
        final long[] lastTimeMillis = {System.currentTimeMillis()};
        String[] permissions={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final Map data = new ArrayMap();
        data.put("t", "lpload");
        data.put("opt_src", "long_click");
        final ICliUtils.StateListener stateListener = new ICliUtils.StateListener() {
            @Override
            public void onSuccess() {
                // Math.max clamps to zero when the clock moved backwards. For example, a start at
                // 5000 and a callback at 5800 send opt_time "800".
                lastTimeMillis[0] = Math.max(System.currentTimeMillis() - lastTimeMillis[0], 0);

                data.put("op1", "SAVE_IMG_SUCCESS");
                data.put("opt_time", "" + lastTimeMillis[0]);
                NetUtils.AsyncRcvReport(getContext(), datamodel, data);

                boolean jumpResult = jumpWeChatScan("打开微信扫一扫，点击右上角“相册”选择二维码照片扫码添加");
                if (!jumpResult) {
                    ToastUtils.showShort(getContext(), "二维码已保存，请用微信扫一扫添加");
                }
            }

            @Override
            public void onFail() {
                lastTimeMillis[0] = Math.max(System.currentTimeMillis() - lastTimeMillis[0], 0);

                data.put("op1", "SAVE_IMG_FAIL");
                data.put("opt_time", "" + lastTimeMillis[0]);
                NetUtils.AsyncRcvReport(getContext(), datamodel, data);
            }
        };
        // Without permission, the save runs only after the request succeeds. If the request is
        // denied, only REQUEST_SAVE_PERMISSION_FAIL is reported and no image is saved.
        if (ICliUtils.PermissionUtil.lacksPermission(getContext(), permissions)) {
            data.put("op1", "SAVE_PERMISSION_NO");
            NetUtils.AsyncRcvReport(getContext(), datamodel, data);

            ICliUtils.PermissionUtil.requestPermission(getContext(), permissions, new ICliUtils.StateListener() {
                        @Override
                        public void onSuccess() {
                            data.put("op1", "REQUEST_SAVE_PERMISSION_SUCCESS");
                            NetUtils.AsyncRcvReport(getContext(), datamodel, data);

                            ImageLoaderHelper.saveImageIntoGallery(getContext(), url, stateListener);
                        }

                        @Override
                        public void onFail() {
                            data.put("op1", "REQUEST_SAVE_PERMISSION_FAIL");
                            NetUtils.AsyncRcvReport(getContext(), datamodel, data);
                        }
                    });
        } else {
            data.put("op1", "SAVE_PERMISSION_EXIST");
            NetUtils.AsyncRcvReport(getContext(), datamodel, data);

            ImageLoaderHelper.saveImageIntoGallery(getContext(), url, stateListener);
        }
    }

    /**
     * Adds the time since lastTime to the running total. Each path through shouldInterceptRequest
     * calls it once, so a request adds its own duration exactly one time.
     */
    private void appendInterceptTime(long lastTime)
    {
        mInterceptRequestTime = mInterceptRequestTime + (System.currentTimeMillis() - lastTime);
    }

    /**
     * Injects the trace script, taken from remote config when it is set and from the built-in
     * default otherwise, and then the performance script. Nothing is injected when current_url is
     * null or when APKUtils reports this model as one of its excluded kinds.
     */
    private void loadTraceJsIfNeeded(){
        // chiTu or JingYu no need for jssdk
        if (current_url == null || ICliUtils.APKUtils.isChiTuOrJingYu(datamodel))
            return;
        String remoteTraceJs = GlobalConfig.getInstance().getChromeTraceJs();
        if (TextUtils.isEmpty(remoteTraceJs)) {
            Ch4omeHelper.injectJSSDK(this, "//cdn.adnet.example/trace/trace.js?auto=1");
        } else {
            Ch4omeHelper.injectJSSDK(this,remoteTraceJs);
        }
        Ch4omeHelper.injectJSSDK(this,"https://static.media.example/npm/performance/performance.js");
    }

    /**
     * Cancels the coin timer before the normal detach, so no scheduled task runs against a view
     * that has left the window.
     */
    protected void onDetachedFromWindow() {
        if (addCoinTimer != null) {
            addCoinTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only "onResume" resumes the engine's JS timers. Every lifecycle string, including that one,
     * is also forwarded to the JS bridge.
     */
    public void loadLifeCycle(String activityLife){
        if("onResume".equals(activityLife))
            resumeTimers();
        if(mJSCallback != null)
            mJSCallback.loadLifeCycle(activityLife);
    }

    public String getCurPageUrl(){
        return getUrl();
    }

    /**
     * Runs script without going through this class's loadUrl, so current_url, begin_time and the
     * load reports are left alone. Empty input does nothing, and failures go to BugMan instead of
     * being thrown.
     */
    public void loadJs(String js){
        if(TextUtils.isEmpty(js)) {
            return;
        }
        try {
            if(Build.VERSION.SDK_INT >= 19) {
                evaluateJavascript(js, new ValueCallback<String>(){
                    public void onReceiveValue(String value) {

                    }
                });
            } else {
                // Before API 19, a javascript: URL is loaded through the parent's loadUrl. The
                // override would otherwise set current_url to the script text and send a begin
                // report.
                super.loadUrl(js);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "exp_X5WebView_loadJs", e.getMessage(), e);
        }
    }

    /**
     * Sends site, idea, search id and the current deeplink type to the order-fans endpoint. A
     * missing native material throws NoSuchMaterialException, which is reported separately from
     * other failures.
     */
    public void reportWX2JingYu() {
        try {
            Map param = new ICliUtils.MapFactory().append("site_id", datamodel.getNativeMaterial().site_id)
                    .append("idea_id", datamodel.getNativeMaterial().idea_id)
                    .append("search_id", datamodel.search_id)
                    .append("type", mDeeplinkType)
                    .getMap();
            HttpLite.get().doGetRequest(ICliFactory.getUrlHttp2HttpsSmall("http://site-api.adnet.example/external") + "/site/order-fans", param, new HttpLite.HttpCallback<String>(){
                public void onSuccess(String response) {
                    try {
                        // Any response code other than 200 is reported as JY_REQUEST_ERROR with
                        // the code. A body that is not JSON is only printed.
                        int code = new JSONObject(response).optInt("code");
                        if(code != 200)
                            BugMan.asyncReportException(this, "JY_REQUEST_ERROR", "" + code, null);
                    } catch (JSONException jsonexception) { 
                        jsonexception.printStackTrace();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } catch(NoSuchMaterialException e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "NoSuchMaterialException_X5WebView_reportWX2JingYu", e.getMessage(), e);
        } catch(Exception e1) {
            e1.printStackTrace();
            BugMan.asyncReportException(this, "exp_X5WebView_reportWX2JingYu", e1.getMessage(), e1);
        }
    }

    //点击往下开始计时
    public void setClickTime(long clickTime){
        mClickTime = clickTime;
    }

    public long getClickTime(){
        return mClickTime;
    }

    /**
     * Loads the URL straight into the engine, skipping the preload lookup, scheme routing, state
     * reset and begin report done by loadUrl.
     */
    public void realLoadURL(String url){
        super.loadUrl(url);
    }

    public void addJsInterface(Object object, String name){
        addJavascriptInterface(object, name);
    }

    public ViewGroup.LayoutParams getViewParams()
    {
        return getLayoutParams();
    }

    public void setViewParams(ViewGroup.LayoutParams layoutparams){
        setLayoutParams(layoutparams);
    }

    /**
     * Adds the tk parameter to qualifying CFG URLs before the normal loadUrl path.
     */
    public void loadWebUrl(String url){
        loadUrl(addTkInCFG(url));
    }

    private String addTkInCFG(String rawUrl){
        String url = rawUrl;
        if(Ch4omeHelper.isCfgUrl(rawUrl) && GlobalConfig.getInstance().isCfgAddTk()) {
            if(rawUrl.contains("?"))
                url = (new StringBuilder()).append(rawUrl).append("&tk=").append(CoreConstant.QUKANTKID).toString();
            else
                url = (new StringBuilder()).append(rawUrl).append("?tk=").append(CoreConstant.QUKANTKID).toString();
        }
        return url;
    }

    public JSCallback getJSCallback(){
        return mJSCallback;
    }

    /**
     * Handles a file download from the page. It tries, in order: the QQ download helper, launching
     * an app that is already installed, installing a finished download, and otherwise starting,
     * resuming or pausing a DownloadMan with a progress dialog attached.
     */
    public void startDownload(String url)
    {
        // Without a model there is nothing to track, so the URL is handed to the system as a plain
        // VIEW intent.
        if(datamodel == null){
            LogMan.e("Ch4omeLite", "load APK install without bundle ???");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            grand.startActivity(intent);
        } else {
            Ch4omeLiteAsyncReport(current_url, "WEBVIEW_DOWNLOAD_START", "");
            // If the QQ helper accepts the model, it owns the download and nothing below runs.
            boolean startQQDLSuccess = QQDLHelper.startQQDLHelper(getContext(), datamodel);
            if(!startQQDLSuccess) {
                try {
                    String packageName = datamodel.getPackageName();
                    // An installed package is launched instead of being downloaded again, and the
                    // open time is reported.
                    if(ICliUtils.APKUtils.checkApkExist(grand, packageName)) {
                        new ADBrowserHelper.Builder().jumpLauncher(grand, datamodel, datamodel.search_id, packageName).jump();
                        ReportUtil.reportOpenAppTime(grand, datamodel);
                    } else {
                        // The key comes from the model and the URL. It finds a stored download
                        // record and also the in-memory DownloadMan below, so both lookups must
                        // use the same key.
                        String downloadKey = datamodel.getDownloadKey(url);
                        DownloadEntity downloadEntity = DownloadDao.getInstance(grand).queryByDownloadKey(downloadKey);
                        if (downloadEntity != null && DownloadFileUtils.isDownloadFinish(downloadEntity)) {
                            Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_NOT_INSTALLED", "");
                            File file = new File(downloadEntity.storagePath,downloadEntity.fileName);
                            new ADBrowserHelper.Builder().jumpPmInstall(getContext(), datamodel, datamodel.getSearchID(), file.getAbsolutePath()).jump();
                        } else {
                            // The listener learns the key before any dialog or download starts, so
                            // it can match later progress events to this download.
                            if(mListener != null)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("downloadKey", downloadKey);
                                mListener.onDownloadFileStart(bundle);
                            }

                            // The URL is stashed on the model under "landpage_download_url".
                            datamodel.putStash("landpage_download_url", url);
                            // The incite dialog is shown only for sub_category 2 when neither
                            // experiment feature "100056" nor "100060" is set. It is created once
                            // and reused, is shown only if not already visible, and is registered
                            // for the close-dialog event.
                            if(datamodel.getNativeMaterial().sub_category == 2
                                    && !datamodel.hasExpFeature("100056")
                                    && !datamodel.hasExpFeature("100060")) {
                                if(mDialog == null) {
                                    mDialog = invokeIncitePopup();
                                }
                                if(mDialog != null && !mDialog.isShowing()) {
                                    mDialog.show();
                                }
                                if(mDialog != null) {
                                    EventHelper.registCloseDialogEvent(mDialog);
                                }
                            }
                            // A DownloadMan already in memory for this key means a download began
                            // earlier, possibly from another view.
                            DownloadMan memeoryDownloadMan = DownloadMan.getDownloadMan(datamodel.getDownloadKey(url));
                            if(memeoryDownloadMan != null) {
                                List<DownloadMan.DownloadProgressListener> list = memeoryDownloadMan.getDownloadProgressListener();
                                if(list != null) {
                                    // Takes over the first ChromeDownloadListener already attached
                                    // to that download and points it at this view's dialog and
                                    // listener, so its progress shows here.
                                    for(int i = 0; i < list.size(); i++) {
                                        DownloadMan.DownloadProgressListener downlodprogresslistener = list.get(i);
                                        if(downlodprogresslistener instanceof ChromeDownloadListener) {
                                            mDownloadListener = (ChromeDownloadListener)downlodprogresslistener;
                                            mDownloadListener.resetResource(mDialog, mListener);
                                            break;
                                        }
                                    }
                                }
                                // A second tap acts as a toggle. A download that is not started or
                                // paused is started, and one that is downloading is paused. Other
                                // states are left alone.
                                if((memeoryDownloadMan.getDownloadManStatus() == DownloadMan.STATUS_NOT_START
                                        || memeoryDownloadMan.getDownloadManStatus() == DownloadMan.STATUS_PAUSE)) {
                                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                                    memeoryDownloadMan.startDownload(getContext(), "");
                                } else if(memeoryDownloadMan.getDownloadManStatus() == DownloadMan.STATUS_DOWNLOADING) {
                                    memeoryDownloadMan.setPauseState();
                                }
                            } else {
                                // Guesses the file name from the URL, with a random UUID as the
                                // fallback base and "apk" as the extension.
                                String fileName_def = ICliUtils.HTTPUtils.guessFileName(
                                        url, "",
                                        "application/octet-stream",
                                        UUID.randomUUID().toString(),
                                        "apk");
                                Map<Object, Object> customMap = new HashMap<>();
                                customMap.put("MAP_KEY_SEARCH_ID", datamodel.getSearchID());
                                customMap.put("MAP_KEY_IDEA_ID", datamodel.getIdeaId());
                                customMap.put("MAP_KEY_FEATURE_ID", datamodel.getExpFeature());
                                customMap.put("MAP_KEY_COIN", datamodel.getNativeMaterial().coin);
                                customMap.put("MAP_KEY_COIN_TYPE", datamodel.getCoinType());
                                customMap.put("MAP_KEY_MEMBER_ID", datamodel.getStash("memberid"));
                                customMap.put("MAP_KEY_ACTIVATION_URL", datamodel.getNativeMaterial().activation_url);
                                customMap.put("MAP_KEY_INSTALL_ATTR", datamodel.getStash("installAttr"));
                                customMap.put("MAP_KEY_PLAY_TYPE", datamodel.getPlayType());
                                customMap.put("MAP_KEY_DOWNLOAD_START_SOURCE", datamodel.getDownloadStartSource());
                                // The custom map carries the ad's ids, coin data and install
                                // attributes with the download, under the MAP_KEY_* keys. The same
                                // download key as the lookups above is set here.
                                DownloadMan dman = DownloadMan.builder(getContext().getApplicationContext())
                                        .fileName(fileName_def)
                                        .downloadUrl(url)
                                        .appName(datamodel.getAppName())
                                        .packageName(datamodel.getPackageName())
                                        .logoUrl(datamodel.getNativeMaterial().app_logo)
                                        .customMap(customMap)
                                        .downloadKey(datamodel.getDownloadKey(url))
                                        .build();
                                // Only a fresh or paused download is started, together with the
                                // reading window and, for feature "100049", the hint float window.
                                // Any other state is only logged.
                                if ((dman.getDownloadManStatus() == DownloadMan.STATUS_NOT_START || dman.getDownloadManStatus() == DownloadMan.STATUS_PAUSE)) {
                                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                                    dman.startDownload(getContext(), "");
                                    MIDUReadingDownloadWindow.showWindow(datamodel);
                                    if (datamodel.hasExpFeature("100049")) {
                                        new HintFloatWindow(datamodel).showStart();
                                    }
                                } else {
                                    LogMan.i("Ch4omeLite", "Already started???");
                                }
                                // A new ChromeDownloadListener is attached only when the built
                                // DownloadMan differs from the one this view already tracks, so
                                // the same download does not get a second listener from this view.
                                if (dman != mDownloadMan) {
                                    mDownloadMan = dman;
                                    mDownloadListener = new ChromeDownloadListener(datamodel, dman, hashCode());
                                    mDownloadListener.resetResource(mDialog, mListener);
                                    dman.setDownloadProgressListener(mDownloadListener);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Falls back to the exception's class name when there is no message, so
                    // REPORT_DOWNLOAD_ERROR always carries some text as op3.
                    String errmessage = e.getMessage();
                    if (errmessage == null) {
                        if (e.getClass().getName() == null)
                            errmessage = "unknown";
                        else
                            errmessage = e.getClass().getName();
                    }
                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR", errmessage);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every download the engine raises goes to startDownload with only its URL. The user agent,
     * content disposition, MIME type and length are ignored.
     */
    class WebViewDownloadListener
            implements DownloadListener
    {

        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        {
            startDownload(url);
        }
    }

    class ADWebChromeClient
            extends WebChromeClient
    {

        /**
         * Forwards page titles to the listener unless title changes are turned off. A failure is
         * reported twice, the second time with the extra domain keys.
         */
        public void onReceivedTitle(WebView webview, String title)
        {
            super.onReceivedTitle(webview, title);
            if(!isAllowWebPageChangeTitle) {
                return;
            }
            try {
                // Titles longer than 14 characters that begin with "data:text/html" are not
                // forwarded. A title of exactly that text, 14 characters, still gets through.
                if(title.length() > 14 && title.substring(0, 14).equals("data:text/html"))
                    return;
                setGrantContentTitle(title);
            } catch(Exception e) {
                try{
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onReceivedTitle, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_", (new StringBuilder()).append("In onReceivedTitle() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_RECEIVED_TITLE", (new StringBuilder()).append("In onReceivedTitle() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Progress 100 hides the bar and checks the view's size. Lower values show the bar, unless
         * it was hidden on purpose, and set its progress.
         */
        public void onProgressChanged(WebView webview, int newProgress)
        {
            try{
                if(newProgress == 100) {
                    pbar.setVisibility(GONE);
                    int height = getHeight();
                    int width = getWidth();
                    LogMan.i("Ch4omeLite", (new StringBuilder()).append("size rerange to h=").append(height).append(", w=").append(width).toString());
                    // A view less than 200 px tall is treated as collapsed. The listener is asked
                    // to resize to the screen height minus the custom title height, for example
                    // 1920 − 150 = 1770, while the current width is kept.
                    if(height < 200) {
                        height = getContext().getResources().getDisplayMetrics().heightPixels - CUSTOM_TITLE_HEIGHT;
                        width = getWidth();
                        LogMan.i("Ch4omeLite", (new StringBuilder()).append("Requesting rerange to h=").append(height).append(", w=").append(width).toString());
                        if(mListener != null){
                            mListener.onCh4omeResizing(X5WebView.this, height, width);
                        }
                    }
                } else {
                    // When isHideProgressBar is set, the bar is neither shown nor updated for any
                    // progress below 100.
                    if(!isHideProgressBar){
                        if(pbar.getVisibility() == GONE) {
                            pbar.setVisibility(VISIBLE);
                        }
                        pbar.setProgress(newProgress);
                    }
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onProgressChanged, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", (new StringBuilder()).append("In onProgressChanged() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_PROGRESS_CHANGED", (new StringBuilder()).append("In onProgressChanged() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
            // The parent callback runs last, even if the work above failed and was reported.
            super.onProgressChanged(webview, newProgress);
        }
    }

    class ADWebViewClient
            extends WebViewClient
    {
        /**
         * Tries, in order: the local cache interceptor, a file preloaded by WebPreloadManager,
         * then the internal scheme answered by ProtoProcessor. Anything else, or any failure along
         * the way, falls back to the parent's default response.
         */
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            long lastTime = System.currentTimeMillis();
            WebResourceResponse webResourceResponse = null;
            try {
                // A cache hit is recorded in mQKCache and its time is added to the running total.
                // The preload and internal-scheme checks are then skipped.
                WebResourceResponse cacheResponse = X5LocalCacheInterceptor.intercept(grand, url, datamodel == null ? null : datamodel.getExpFeature());
                if (cacheResponse != null) {
                    if (mQKCache == null) {
                        mQKCache = new StringBuilder();
                    }
                    mQKCache.append(url).append(",");
                    appendInterceptTime(lastTime);
                    webResourceResponse = cacheResponse;
                } else {
                    // A preloaded file is always served as UTF-8 "text/html", whatever the
                    // requested resource was, and mUsedCache is set for later reports.
                    File downloadedFile = WebPreloadManager.getInstance().getDownloadedFile(url);
                    if (downloadedFile != null && downloadedFile.exists()) {
                        mUsedCache = true;
                        webResourceResponse = new WebResourceResponse("text/html", "utf-8", new FileInputStream(downloadedFile));
                        appendInterceptTime(lastTime);
                    } else if (url != null && url.startsWith("http://qukansdk_internal/")) {
                        webResourceResponse = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(ProtoProcessor.doHandle(url).getProcessingResult().getBytes()));
                        appendInterceptTime(lastTime);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // This also runs when a branch above threw, so a failed cache read still returns the
            // engine's normal response. The time spent is counted either way.
            if (webResourceResponse == null) {
                webResourceResponse = super.shouldInterceptRequest(webView, url);
                appendInterceptTime(lastTime);
            }
            return webResourceResponse;
        }

        /**
         * Reports a successful main-page load once, injects the trace scripts after each finished
         * page, notifies the listener and may schedule a capture. It marks the page as loaded at
         * the end.
         */
        public void onPageFinished(WebView webview, String url)
        {
            try {
                // Without a URL or a current_url there is nothing to compare or report, so only
                // the parent callback runs.
                if(url == null || current_url == null){
                    super.onPageFinished(webview, url);
                    return;
                }
                if(!url.startsWith("data")){
                    // The built-in error page, or a load already flagged by onReceivedHttpError,
                    // skips every success report and the trace injection.
                    if("file:///android_asset/www/error.html".equals(url) || !PAGE_LOAD_NORMAL_FLAG){
                        LogMan.i("Ch4omeLite", "loading error page, ignore further operation.");
                        super.onPageFinished(webview, url);
                        return;
                    }
                    // Only the first normal finish reports OK. It also reports a redirect when the
                    // finished URL is not current_url, or current_url plus one character.
                    if(!PAGE_LOAD_FINISH){
                        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_OK", "NONE");
                        if(isRedirect(url))
                            Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_REDIRECT", "NONE");
                    }
                    // The prepare report is sent before injection, so a failed injection can be
                    // told apart from one that was never tried. Both failure reports include the
                    // exception message.
                    try {
                        LogMan.i("Ch4omeLite", "Enforce loading trace.js");
                        Ch4omeLiteAsyncReport(current_url, "REPORT_TRACEJS_PREPARE", "NONE");
                        loadTraceJsIfNeeded();
                    } catch(Exception exception) {
                        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_TRACE", "" + exception.getMessage());
                        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_TRACE", "" + exception.getMessage(), true);
                        exception.printStackTrace();
                    }
                    if(mListener != null){
                        mListener.onLoadFinish(X5WebView.this,url, current_url);
                    }
                    // Only on the first finish, and only for models with experiment feature "801",
                    // "802" or "803", is a CaptureMan posted to run 2000 ms later with the page
                    // and click data.
                    if (!PAGE_LOAD_FINISH && datamodel != null && (datamodel.hasExpFeature("801") || datamodel.hasExpFeature("802") || datamodel.hasExpFeature("803"))) {
                        String onClickUrl = "";
                        try {
                            // Picks the first click URL on the collect host, sent as "onclk". If
                            // none matches, or reading the list throws, an empty string is sent.
                            Iterator<String> clks = datamodel.getNativeMaterial().clk.iterator();
                            while (true) {
                                if (!clks.hasNext()) {
                                    break;
                                }
                                String clk = clks.next();
                                if (!TextUtils.isEmpty(clk) && (clk.startsWith("http://collect.adnet.example") || clk.startsWith("https://collect.adnet.example"))) {
                                    onClickUrl = clk;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        postDelayed(new CaptureMan(X5WebView.this, datamodel.getExpFeature(), new ICliUtils.MapFactory()
                                .append("current_url", current_url)
                                .append("onok_url", url)
                                .append("search_id", datamodel.getSearchID())
                                .append("onclk", onClickUrl)
                                .getMap()), 2000);
                    }
                    // From here on, the first-finish reports and the capture are not repeated for
                    // later pages or reloads, and keyDownEventCallBack uses history navigation.
                    PAGE_LOAD_FINISH = true;
                    isJSLoadSuccess = true;
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onPageFinished, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", (new StringBuilder()).append("In onPageFinished() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_PAGE_FINISHED", (new StringBuilder()).append("In onPageFinished() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
            super.onPageFinished(webview, url);
        }

        /**
         * Returns true when the app handles the URL itself, or blocks it, and false to let the
         * engine load it. HTTP(S), data, javascript and file URLs stay in the engine, and other
         * schemes are sent to activities.
         */
        public boolean shouldOverrideUrlLoading(WebView webview, String url)
        {
            boolean bRet = false;
            try {
                // For ad type 16, any APK link the page navigates to is blocked and reported
                // instead of being downloaded.
                if(datamodel != null && datamodel.getAdType() == 16 && (url.endsWith(".apk") || url.contains(".apk?"))){
                    InciteGameReportHelper.reportEvent(getContext(), datamodel, "URL_EXCEPTION_DOWNLOAD");
                    return true;
                } else {
                    // The first four characters pick the route. "http" covers https, and "java"
                    // covers javascript:.
                    String protocol = url.substring(0, 4);
                    if(!"http".equals(protocol)
                            && !"data".equals(protocol)
                            && !"java".equals(protocol)
                            && !"file".equals(protocol))
                    {
                        // aiclkdp links are always consumed. MagicJumper gets the first try, and a
                        // VIEW intent is launched only if it fails while a model exists.
                        if(url.startsWith("aiclkdp://"))
                        {
                            if(datamodel != null && !ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel))
                            {
                                LogMan.e("ADBrowser", "Cannot parse aiclkdp schema, fallback to ACTION_VIEW");
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                grand.startActivity(intent);
                            }
                            return true;
                        } else {
                            LogMan.i("Ch4omeLite", (new StringBuilder()).append("\"").append(url).append("\" is not a http-based protocol, use VIEW instead").toString());
                            if(!url.startsWith("weixin://") && !url.startsWith("mqqwpa://")) {
                                if(url.startsWith("tel:")) {
                                    LogMan.d("Ch4omeLite", "match dealer protocol!");
                                    Message message1 = Message.obtain();
                                    message1.what = Ch4omeLite.MSG_STAYIN_DIALER_MEANTIME;
                                    message1.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message1, 1);
                                    Message message2 = Message.obtain();
                                    message2.what = Ch4omeLite.MSG_STAYIN_DIALER_SHORT;
                                    message2.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message2, 5000);
                                    Message message3 = Message.obtain();
                                    message3.what = Ch4omeLite.MSG_STAYIN_DIALER;
                                    message3.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message3, 10000);
                                } else if(datamodel != null && datamodel.native_material != null
                                        && datamodel.native_material.yin_liu == 1 && ICliUtils.APKUtils.checkDeeplinkSanity(grand, url))
                                {
                                    // The type and jump time set here let onVisibilityChanged
                                    // report dp_yinliu_jump_back when the user returns.
                                    mDeeplinkType = Ch4omeLite.DEEPLINK_OF_YINLIU;
                                    Message message1 = Message.obtain();
                                    message1.what = Ch4omeLite.MSG_STAYIN_YINLIU_15;
                                    message1.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message1, 15000);
                                    Message message2 = Message.obtain();
                                    message2.what = Ch4omeLite.MSG_STAYIN_YINLIU_20;
                                    message2.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message2, 20000);
                                    Message message3 = Message.obtain();
                                    message3.what = Ch4omeLite.MSG_STAYIN_YINLIU_25;
                                    message3.obj = X5WebView.this;
                                    sHandler.sendMessageDelayed(message3, 25000);
                                    mJumpToYLTime = System.currentTimeMillis();
                                }
                            } else {
                                // The type is set before the sanity check, so reports raised from
                                // here on, including the failure report, carry opt_deeplink_type.
                                mDeeplinkType = url.startsWith("mqqwpa://") ? Ch4omeLite.DEEPLINK_OF_QQ : Ch4omeLite.DEEPLINK_OF_WX;
                                // When checkDeeplinkSanity rejects the URL, the link is consumed
                                // without launching anything and without scheduling dwell reports.
                                if(!ICliUtils.APKUtils.checkDeeplinkSanity(grand, url)) {
                                    LogMan.d("Ch4omeLite", "has no weixin!");
                                    Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_NO_WX", "NONE");
                                    return true;
                                }
                                LogMan.d("Ch4omeLite", "match weixin!");
                                // Four dwell reports at 1 ms, 5 s, 10 s and 15 s, each tagged with
                                // this view so onVisibilityChanged can cancel the ones still
                                // pending.
                                Message message = Message.obtain();
                                message.what = Ch4omeLite.MSG_STAYIN_WX_MEANTIME;
                                message.obj = X5WebView.this;
                                sHandler.sendMessageDelayed(message, 1);
                                Message message1 = Message.obtain();
                                message1.what = Ch4omeLite.MSG_STAYIN_WX_SHORT;
                                message1.obj = X5WebView.this;
                                sHandler.sendMessageDelayed(message1, 5000);
                                Message message2 = Message.obtain();
                                message2.what = Ch4omeLite.MSG_STAYIN_WX;
                                message2.obj = X5WebView.this;
                                sHandler.sendMessageDelayed(message2, 10000);
                                Message message3 = Message.obtain();
                                message3.what = Ch4omeLite.MSG_STAYIN_WX_LONG;
                                message3.obj = X5WebView.this;
                                sHandler.sendMessageDelayed(message3, 15000);
                                mJumpToWXTime = System.currentTimeMillis();
                            }
                            // Every non-aiclkdp custom scheme that gets this far is launched as a
                            // new-task VIEW intent. A failed launch is reported under the current
                            // deeplink type, and BugMan gets the exception.
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                grand.startActivity(intent);
                            } catch(Exception e)
                            {
                                if(mDeeplinkType == Ch4omeLite.DEEPLINK_OF_WX || mDeeplinkType == Ch4omeLite.DEEPLINK_OF_QQ)
                                    Ch4omeLiteAsyncReport("", "REPORT_USER_STAYINWX_JUMP_FAILED", "NONE");
                                else if(mDeeplinkType == Ch4omeLite.DEEPLINK_OF_YINLIU)
                                    Ch4omeLiteAsyncReport("", "dp_yinliu_jump_failed", "NONE", false, "clkmagic3");
                                LogMan.e("Ch4omeLite", "failed to load Activity!");
                                e.printStackTrace();
                                BugMan.asyncReportException(this, "exp_Ch4omeLite_shouldOverrideUrlLoading", e.getMessage(), e);
                            }
                            // The URL is consumed even when the activity failed to start, so the
                            // engine never tries to load the custom scheme itself.
                            bRet = true;
                        }
                    } else {
                        // Checked once per view, for http(s) navigations only. When current_url is
                        // on a configured preload host and the target is the fixed game host, the
                        // CFG 302 event is sent with feature "100016" appended as true or false,
                        // for example "REPORT_LANDPAGE_CFG_302_true".
                        if(datamodel != null && !mIsReportedCache && "http".equals(protocol) && current_url != null) {
                            String curHost = Uri.parse(current_url).getHost();
                            if(GlobalConfig.getInstance().getWebPreloadHosts().contains(curHost)) {
                                String redirectHost = Uri.parse(url).getHost();
                                if ("game.playhub.example".equalsIgnoreCase(redirectHost)) {
                                    mIsReportedCache = true;
                                    Ch4omeLiteAsyncReport("REPORT_LANDPAGE_CFG_302_" + datamodel.hasExpFeature("100016"), "NONE");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in shouldOverrideUrlLoading, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrlLoading() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_OVERRIDE_URL", "In shouldOverrideUrlLoading() ==> " + e.getMessage(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
            return bRet;
        }

        /**
         * Handles load errors only for the main URL, as matched by isSameUrl, and only on API 23
         * and later. Sub-resource failures are ignored.
         */
        public void onReceivedError(WebView webview, WebResourceRequest webresourcerequest, WebResourceError webresourceerror)
        {
            try {
                // The error page hook runs before the BADURL report. That report carries the
                // failing URL both as op2 and as op3.
                if(Build.VERSION.SDK_INT >= 23 && isSameUrl(webresourcerequest.getUrl().toString())) {
                    showErrorPage();
                    int errorCode = webresourceerror.getErrorCode();
                    LogMan.e("Ch4omeLiteLite", (new StringBuilder()).append("webpage dead with response code ").append(errorCode).toString());
                    String webview_action = "REPORT_LANDPAGE_" + "BADURL";
                    String user_action = webresourcerequest.getUrl().toString();
                    Ch4omeLiteAsyncReport(webresourcerequest.getUrl().toString(), webview_action, user_action);
                    if(NetUtils.isAiclkCdn(user_action))
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, String.valueOf(user_action), webview_action)));
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_RECEIVED_ERROR", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Reports when a trace.js from one of the listed CDN host variants is about to load. This
         * pairs with REPORT_TRACEJS_PREPARE sent from onPageFinished.
         */
        public void onLoadResource(WebView webview, String url){
            if(url != null && url.matches(".*//cdn.(adnet|adcash|adclick).example/trace/trace.js.*"))
                Ch4omeLiteAsyncReport(current_url, "REPORT_TRACEJS_WILL_LOAD", "NONE");
        }

        /**
         * The older error callback does the same as the request-based one above, with no API level
         * check, and skips a null failingUrl.
         */
        public void onReceivedError(WebView webview, final int errorCode, String desc, final String failingUrl)
        {
            try {
                if(failingUrl != null && isSameUrl(failingUrl)) {
                    LogMan.e("Ch4omeLiteLite", (new StringBuilder()).append("webpage dead with response code ").append(errorCode).toString());
                    showErrorPage();
                    String failed = "REPORT_LANDPAGE_BADURL";
                    Ch4omeLiteAsyncReport(failingUrl, failed, failingUrl);
                    if(NetUtils.isAiclkCdn(failingUrl))
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, failingUrl, failed)));
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_RECEIVED_ERROR_2", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Reports HTTP error statuses for the main URL on API 21 and later. The code is part of
         * the event name, so a 404 sends "REPORT_LANDPAGE_404" and, with the domain keys,
         * "REPORT_LANDPAGE_ERR_404".
         */
        public void onReceivedHttpError(WebView webview, WebResourceRequest webresourcerequest, WebResourceResponse webresourceresponse)
        {
            try {
                if(Build.VERSION.SDK_INT >= 21 && isSameUrl(webresourcerequest.getUrl().toString())) {
                    showErrorPage();
                    int rcode = webresourceresponse.getStatusCode();
                    LogMan.e("Ch4omeLiteLite", (new StringBuilder()).append("webpage dead with response code ").append(rcode).toString());
                    // Clearing the flag makes the onPageFinished that follows skip the success
                    // reports and the trace injection for this failed page.
                    PAGE_LOAD_NORMAL_FLAG = false;
                    String webview_action = (new StringBuilder()).append("REPORT_LANDPAGE_").append(rcode).toString();
                    String user_action = webresourcerequest.getUrl().toString();
                    Ch4omeLiteAsyncReport(webresourcerequest.getUrl().toString(), webview_action, user_action);
                    Ch4omeLiteAsyncReport(webresourcerequest.getUrl().toString(), (new StringBuilder()).append("REPORT_LANDPAGE_ERR_").append(rcode).toString(), user_action, true);
                    if(NetUtils.isAiclkCdn(user_action))
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents("WEBVIEW_FAILED", new ReportBodyBase("WEBVIEW_FAILED", X5WebView.class, String.valueOf(user_action), webview_action)));
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString());
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR_RECEIVED_HTTP_ERROR", (new StringBuilder()).append("In onReceivedError() ==> ").append(e.getMessage()).toString(), true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogMan.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * An empty hook called first by each of the three error callbacks for the main URL. A
         * subclass of this client can override it to show its own error view.
         */
        protected void showErrorPage(){
        }
    }

    class AdLongClickListener implements View.OnLongClickListener {
        AdLongClickListener() {
        }

        /**
         * Returns true for any image hit, so the engine's default long-press menu is suppressed
         * even when no dialog is shown. Other hit types return false.
         */
        public boolean onLongClick(View view) {
            boolean handled = false;
            final WebView.HitTestResult result = getHitTestResult();
            if (result != null) {
                int type = result.getType();
                switch (type) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        final String url = result.getExtra();
                        // Only images whose URL contains "imgType=wxQrcode" get the save/cancel
                        // dialog. Saving goes through saveImageToGallery, and cancel only closes
                        // the dialog.
                        if (url != null && url.contains("imgType=wxQrcode")) {
                            DialogItem saveItem = new DialogItem("保存图片", new DialogItem.Action() {
                                @Override
                                public void onClick() {
                                    saveImageToGallery(url);
                                }
                            });
                            DialogItem cancelItem = new DialogItem("取消", new DialogItem.Action() {
                                @Override
                                public void onClick() {

                                }
                            });
                            CenterDialog dialog = new CenterDialog(getContext());
                            dialog.addItem(saveItem);
                            dialog.addItem(cancelItem);
                            dialog.show();
                        }
                        handled = true;
                        break;
                }
            }
            return handled;
        }
    }

}
