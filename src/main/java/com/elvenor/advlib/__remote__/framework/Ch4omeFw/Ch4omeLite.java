package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor.H5LocalCacheInterceptor;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装 WebView
 */
public class Ch4omeLite extends WebView implements ICh4omeLike, IWebviewProxy {

    /**
     * Passed as alterRcvTag by the yin_liu stay and jump-failure reports, so those events go under
     * this tag instead of the one read from the AdsObject stash.
     */
    public static final String TRACE_TYPE_STATYIN_YINLIU = "clkmagic3";
    /**
     * Prefix completed with a callback name or an HTTP status code, for example
     * "REPORT_LANDPAGE_ERR_" + "TRACE". Reports built on it are sent with langyanEnable set to
     * true.
     */
    public static final String REPORT_LANDPAGE_ERR_NEW = "REPORT_LANDPAGE_ERR_";
    /**
     * Completed with the boolean result of hasExpFeature("100016"), giving "..._302_true" or
     * "..._302_false".
     */
    public static final String REPORT_LANDPAGE_CFG_302 = "REPORT_LANDPAGE_CFG_302_";
    /**
     * Also used as a plain prefix: onReceivedHttpError appends the status code, so a 404 is
     * reported as "REPORT_LANDPAGE_404".
     */
    public static final String REPORT_LANDPAGE_ERR = "REPORT_LANDPAGE_";
    public static final String REPORT_LANDPAGE_EXIT = "REPORT_LANDPAGE_EXIT";
    public static final String REPORT_LANDPAGE_RELOAD = "REPORT_LANDPAGE_RELOAD";
    public static final String REPORT_LANDPAGE_OK = "REPORT_LANDPAGE_OK";
    public static final String REPORT_LANDPAGE_BEFORE_USING_WEBVIEW = "REPORT_LANDPAGE_BEFORE_USING_WEBVIEW";
    public static final String REPORT_LANDPAGE_INIT_WEBVIEW = "REPORT_LANDPAGE_INIT_WEBVIEW";
    public static final String REPORT_LANDPAGE_BADURL = "REPORT_LANDPAGE_BADURL";
    public static final String REPORT_LANDPAGE_BEGIN = "REPORT_LANDPAGE_BEGIN";
    public static final String REPORT_LANDPAGE_DPLINK = "REPORT_LANDPAGE_DPLINK";
    public static final String REPORT_LANDPAGE_REDIRECT = "REPORT_LANDPAGE_REDIRECT";
    public static final String REPORT_LANDPAGE_INVALID_URL = "REPORT_LANDPAGE_INVALID_URL";
    public static final String REPORT_USER_CHOOSE_RIGHT = "REPORT_USER_CHOOSE_RIGHT";
    public static final String REPORT_USER_UNCARE_CLICK = "REPORT_USER_UNCARE_CLICK";
    public static final String REPORT_USER_ADD_COIN = "REPORT_USER_ADD_COIN";
    public static final String REPORT_USER_ADD_COIN_REPEAT = "REPORT_USER_ADD_COIN_REPEAT";
    public static final String REPORT_USER_LAUNCH_WX_MINIPROGRAM_BEGIN = "REPORT_USER_LAUNCH_WX_MINIPROGRAM_BEGIN";
    public static final String REPORT_USER_LAUNCH_WX_MINIPROGRAM_SUCCEED = "REPORT_USER_LAUNCH_WX_MINIPROGRAM_SUCCEED";
    public static final String REPORT_USER_LAUNCH_WX_MINIPROGRAM_FAILED = "REPORT_USER_LAUNCH_WX_MINIPROGRAM_FAILED";
    public static final String REPORT_USER_LAUNCH_WX_SHARE_SUCCEED = "REPORT_USER_LAUNCH_WX_SHARE_SUCCEED";
    public static final String REPORT_USER_LAUNCH_WX_SHARE_FAILED = "REPORT_USER_LAUNCH_WX_SHARE_FAILED";


    /**
     * Optional host callback. Every use in this class checks it for null first, so running without
     * a listener only skips the notifications.
     */
    private WebViewEventListener mListener;
    /**
     * Cancelled in onDetachedFromWindow when it is non-null, so no timer task keeps running after
     * the view leaves its window.
     */
    protected Timer addCoinTimer;
    protected AdsObject datamodel = null;
    /**
     * Set through setClickTime, or defaulted to begin_time by the first loadUrl while it is still
     * 0 or less. Reports include opt_click_to_now only when it is positive.
     */
    private long mClickTime;
    /**
     * Set together with PAGE_LOAD_FINISH after the first normal onPageFinished. force_stop reads
     * it to decide whether a quick close counts as an uninterested click.
     */
    private boolean isJSLoadSuccess = false;
    /**
     * Height set through setTopPadding. onProgressChanged subtracts it from the screen height when
     * it asks the listener to resize a collapsed view.
     */
    private int CUSTOM_TITLE_HEIGHT = 0;
    //是否使用内部错误页面
    private boolean USE_INTERNAL_ERROR_PAGE = true;
    /**
     * Set once the first normal page finish is handled. It keeps REPORT_LANDPAGE_OK and the
     * capture task to a single run, and keyDownEventCallBack checks it before navigating back.
     */
    private boolean PAGE_LOAD_FINISH = false;//页面是否加载完成
    /**
     * loadUrl sets it to true and onReceivedHttpError clears it. While it is false, onPageFinished
     * treats the finished page as an error page and skips reporting and trace injection.
     */
    private boolean PAGE_LOAD_NORMAL_FLAG = false;//标记页面是正常页面，手动点击返回键时loadUrl error页面，goback到正常页面 防止 死循环
    /**
     * Context given to the constructor. Activities are started from it, and JSCallback, the
     * progress bar and the cache interceptor are built with it.
     */
    private Context grand = null;
    private ProgressBar pbar;
    /**
     * Time of the latest loadUrl call. Each report's "_t" value is measured from it, so reports
     * sent before any load measure from 0.
     */
    private long begin_time = 0;
    private ChromeDownloadListener mDownloadListener;
    /**
     * Cleared by the first force_stop, so later calls only log and return and the teardown is
     * posted once.
     */
    private boolean ALIVE_FLAG = true;//清理flag
    private boolean isAllowWebPageChangeTitle = true;//默认广告落地页可以修改标题
    /**
     * Incite dialog, created lazily by startDownload through invokeIncitePopup. isShowInciteDialog
     * reports whether it exists, not whether it is currently showing.
     */
    private ProgressIndicatorDialog mDialog = null;
    /**
     * -1 means no position was requested. invokeIncitePopup applies only values other than -1.
     */
    private int mDialogLocX = -1;
    private int mDialogLocY = -1;
    private JSCallback mJSCallback;
    /**
     * The DownloadMan that last had a ChromeDownloadListener attached here. The attachment is
     * skipped when the same instance comes back.
     */
    private DownloadMan mDownloadMan;


    /**
     * Every constructor stores the context in grand before onCh4omeLiteInit runs, because that
     * init builds JSCallback and the progress bar from grand.
     */
    public Ch4omeLite(Context paramContext) {
        super(paramContext);
        grand = paramContext;
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        grand = paramContext;
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        grand = paramContext;
        onCh4omeLiteInit();
    }

    /**
     * Stores the model and passes it on to JSCallback through dataReady, so page scripts and
     * reports see the same AdsObject.
     */
    @Override
    public void passSelf(AdsObject bundle) {
        datamodel = bundle;
        dataReady();
    }

    @Override
    public AdsObject getAdsObject() {
        return datamodel;
    }

    /**
     * Hook that forwards the current model. It is a no-op when JSCallback has not been built yet.
     */
    protected void dataReady() {
        if (null != mJSCallback) {
            mJSCallback.setDatamodel(datamodel);
        }
    }

    public void setAllowWebPageChangeTitle(boolean result) {
        isAllowWebPageChangeTitle = result;
    }

    @Override
    public void setWebViewEventListener(WebViewEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setTopPadding(int padding) {
        CUSTOM_TITLE_HEIGHT = padding;
    }

    /**
     * Moves a dialog that already exists and also remembers the coordinate, so a dialog created
     * later by invokeIncitePopup gets the same position.
     */
    public void setInciteDialogLocX(int x) {
        if (mDialog != null)
            mDialog.setDialogLocationX(x);
        mDialogLocX = x;
    }

    @Override
    public void setInciteDialogLocY(int y) {
        if (mDialog != null)
            mDialog.setDialogLocationY(y);
        mDialogLocY = y;
    }

    /**
     * Creates an InciteDialogNew when the model adds coins on install, and a DownloadDialog
     * otherwise, then applies any remembered position. It returns null when there is no model or
     * construction throws; the exception is reported, not rethrown.
     */
    private ProgressIndicatorDialog invokeIncitePopup() {
        try {
            if (datamodel != null) {
                int coin = datamodel.getShowCoin();
                ProgressIndicatorDialog dialog;
                if (datamodel.isAddCoinWithInstall()) {
                    dialog = new InciteDialogNew(getContext(), coin, datamodel);
                } else {
                    dialog = new DownloadDialog(getContext(), datamodel);
                }
                if (mDialogLocX != -1)
                    dialog.setDialogLocationX(mDialogLocX);
                if (mDialogLocY != -1)
                    dialog.setDialogLocationY(mDialogLocY);
                return dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "exp_Ch4omeLite_invokeIncitePopup", String.valueOf(e.getMessage()), e);
        }
        return null;
    }

    /**
     * Sends the title to the listener with an empty Bundle. It does nothing when no listener is
     * set.
     */
    final protected void setGrantContentTitle(String title) {
        if (mListener != null) {
            mListener.onTitleAvailable(this, title, new Bundle());
        }
    }


    /**
     * Serves both as the message code and as the delay in milliseconds for the last weixin/mqqwpa
     * stay message, so changing it changes both.
     */
    public static final int MSG_STAYIN_WX_LONG = 15000;

    /**
     * The message codes for stay tracking double as sHandler "what" values, so they must stay
     * distinct from each other.
     */
    public static final int MSG_STAYIN_WX_MEANTIME = 1;
    public static final int MSG_STAYIN_WX_SHORT = 5000;
    public static final int MSG_STAYIN_WX = 10000;
    public static final int MSG_STAYIN_YINLIU_15 = 20000;
    public static final int MSG_STAYIN_YINLIU_20 = 30000;
    public static final int MSG_STAYIN_YINLIU_25 = 40000;
    private long mJumpToWXTime;
    /**
     * Same as mJumpToWXTime, but for the yin_liu deeplink jump.
     */
    private long mJumpToYLTime;
    /**
     * Dialer codes used for tel: jumps. Their values differ from all the other codes handled in
     * sHandler's switch.
     */
    public static final int MSG_STAYIN_DIALER = -268369920;
    public static final int MSG_STAYIN_DIALER_SHORT = -268414976;
    public static final int MSG_STAYIN_DIALER_MEANTIME = -268435455;
    //MSG_STAYIN_WX_MEANTIME驻留微信时打开并马上返回时的上报
    public static final String REPORT_ICON_STAYINWX_MEANTIME = "REPORT_ICON_STAYINWX_MEANTIME";
    public static final String REPORT_ICON_STAYINWX_SHORT = "REPORT_ICON_STAYINWX_SHORT";
    //驻留微信时间1/5/10/15秒的上报
    public static final String REPORT_ICON_STAYINWX = "REPORT_ICON_STAYINWX";
    public static final String REPORT_ICON_STAYINWX_LONG = "REPORT_ICON_STAYINWX_LONG";


    /**
     * Kind of deeplink last launched from shouldOverrideUrlLoading. It decides which return report
     * onVisibilityChanged sends, is added to every report as opt_deeplink_type while it is not
     * DEFAULT, and becomes the "type" field of reportWX2JingYu.
     */
    private int mDeeplinkType = DEEPLINK_OF_DEFAULT;
    /**
     * Makes the CFG_302 report in shouldOverrideUrlLoading happen at most once per instance.
     */
    private boolean mIsReportedCache;//是否上报过缓存命中的 302
    private boolean mUsedCache;//是否使用了缓存
    /**
     * Comma-terminated list of URLs served by H5LocalCacheInterceptor, sent as opt_use_qkcache. It
     * is created lazily, and reports send an empty string while it is null.
     */
    private StringBuilder mQKCache;//使用了哪些缓存
    /**
     * Running total, in milliseconds, of the time spent in shouldInterceptRequest over all
     * requests of this instance.
     */
    private long mInterceptRequestTime; //拦截 url 总耗时

    /**
     * Adds the time elapsed since lastTime to the running total. For example, a request that
     * started at 1000 and ends at 1030 adds 30 ms.
     */
    private void appendInterceptTime(long lastTime) {
        mInterceptRequestTime += System.currentTimeMillis() - lastTime;
    }

    public static final int DEEPLINK_OF_DEFAULT = -1;
    public static final int DEEPLINK_OF_WX = 0;
    public static final int DEEPLINK_OF_QQ = 1;
    public static final int DEEPLINK_OF_YINLIU = 2;

    /**
     * Runs only while current_url is non-null and skips models that isChiTuOrJingYu accepts. It
     * injects the remotely configured trace script, or the default one when the config is empty,
     * and then always injects DEFAULT_QTT_JS.
     */
    private void loadTraceJsIfNeeded() {
        if (current_url != null) {
            if (ICliUtils.APKUtils.isChiTuOrJingYu(datamodel)) {
                return;
            }
            String remoteTraceJs = GlobalConfig.getInstance().getChromeTraceJs();
            if(TextUtils.isEmpty(remoteTraceJs)) {
                //未配置远程 trace.js 时注入默认地址
                Ch4omeHelper.injectJSSDK(this, DEFAULT_TRACE_JS);
            }else {
                Ch4omeHelper.injectJSSDK(this, remoteTraceJs);
            }
            Ch4omeHelper.injectJSSDK(this, DEFAULT_QTT_JS);
        }
    }

    /**
     * Sends every download the page starts to startDownload with only the URL. User agent, content
     * disposition, MIME type and length are ignored.
     */
    class WebViewDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String ua, String contentDisposition,
                                    String mimetype, long contentLength) {
            startDownload(url);
        }
    }

    /**
     * Minimal HTML that __force__stop__ loads to replace the current page. Its data: URL is
     * ignored by onPageFinished.
     */
    public static final String blankpage = "<title> </title>";


    /**
     * When the view becomes visible again, first drops all pending stay messages whose obj is this
     * instance, so only the delays that already passed get reported. After a weixin jump at t=1000
     * and a return at t=7500, the 1 ms and 5000 ms reports have fired, the 10000 and 15000 ms ones
     * are removed, and REPORT_USER_STAYINWX_BACK carries "6500".
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        //当通过微信scheme进入过微信后，visibility发生变化（文档说是visibility是window的visibility，非view），回到本view时，visibility==VISIBLE
        if (visibility == VISIBLE) {
            sHandler.removeCallbacksAndMessages(this);
            if ((mDeeplinkType == DEEPLINK_OF_WX) || (mDeeplinkType == DEEPLINK_OF_QQ)) {
                LogMan.d("Ch4omeLite", "backClient");
                // Tells the page script the user came back, then resets the deeplink type so a
                // later visibility change does not report again.
                loadJs("javascript:window.cpcJs.backClient();");
                Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_BACK, String.valueOf(System.currentTimeMillis() - mJumpToWXTime));
                mDeeplinkType = DEEPLINK_OF_DEFAULT;
                mJumpToWXTime = 0;
            } else if (mDeeplinkType == DEEPLINK_OF_YINLIU){
                LogMan.d("Ch4omeLite", "backClient");
                loadJs("javascript:window.cpcJs.backClient();");
                Ch4omeLiteAsyncReport("", REPORT_USER_STAYIN_YINLIU_BACK, String.valueOf(System.currentTimeMillis() - mJumpToYLTime));
                mDeeplinkType = DEEPLINK_OF_DEFAULT;
                mJumpToYLTime = 0;
            }
        }
    }

    public static final String REPORT_USER_STAYINWX = "REPORT_USER_STAYINWX";
    public static final String REPORT_USER_STAYINWX_SHORT = "REPORT_USER_STAYINWX_SHORT";
    public static final String REPORT_USER_STAYINWX_LONG = "REPORT_USER_STAYINWX_LONG";
    public static final String REPORT_USER_STAYINWX_MEANTIME = "REPORT_USER_STAYINWX_MEANTIME";
    public static final String REPORT_USER_STAYINWX_BACK = "REPORT_USER_STAYINWX_BACK";
    public static final String REPORT_USER_STAYINWX_NO_WX = "REPORT_USER_STAYINWX_NO_WX";
    public static final String REPORT_USER_STAYINWX_JUMP_FAILED = "REPORT_USER_STAYINWX_JUMP_FAILED";
    public static final String REPORT_TRACEJS_WILL_LOAD = "REPORT_TRACEJS_WILL_LOAD";
    public static final String REPORT_TRACEJS_PREPARE = "REPORT_TRACEJS_PREPARE";

    public static final String REPORT_USER_CLICK_MAKEUP_AD = "REPORT_USER_CLICK_MAKEUP_AD";//补偿发生的无感点击事件
    public static final String REPORT_USER_STAYINDEALER = "REPORT_USER_STAYINDEALER";
    public static final String REPORT_USER_STAYINDEALER_SHORT = "REPORT_USER_STAYINDEALER_SHORT";
    public static final String REPORT_USER_STAYINDEALER_MEANTIME = "REPORT_USER_STAYINDEALER_MEANTIME";
    public static final String REPORT_USER_STAYIN_YINLIU_15 = "dp_yinliu_15_seconds";
    public static final String REPORT_USER_STAYIN_YINLIU_20 = "dp_yinliu_20_seconds";
    public static final String REPORT_USER_STAYIN_YINLIU_25 = "dp_yinliu_25_seconds";
    public static final String REPORT_USER_STAYIN_YINLIU_BACK = "dp_yinliu_jump_back";
    public static final String REPORT_USER_STAYIN_YINLIU_JUMP_FAILED = "dp_yinliu_jump_failed";
    public static final String REPORT_VLP_ENTER_SEEK = "REPORT_VLP_ENTER_SEEK";
    public static final String REPORT_VLP_EXIT_SEEK = "REPORT_VLP_EXIT_SEEK";
    protected String pageTitle;
    protected long startTime;
    protected String timerUrl;
    protected String startUrl;


    /**
     * Static handler on the main looper that turns delayed stay messages into reports. Every
     * message must carry the sending Ch4omeLite in obj, which is also the token that
     * removeCallbacksAndMessages(this) uses to cancel them; a null obj is only logged.
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Ch4omeLite mBrowserElement = (Ch4omeLite) message.obj;
            if (null == mBrowserElement) {
                LogMan.e("Ch4omeLite","BUG: send non-empty message to sHandler with a null Message.obj!");
                return;
            }
            switch (message.what) {
                case MSG_STAYIN_WX_MEANTIME:
                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINWX_MEANTIME, "NONE");
                    break;
                case MSG_STAYIN_WX_SHORT:
                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINWX_SHORT, "NONE");
                    break;
                case MSG_STAYIN_WX:

                    // The 10-second weixin/mqqwpa mark is the only one that also calls
                    // reportWX2JingYu.
                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINWX, "NONE");
                    mBrowserElement.reportWX2JingYu();
                    break;
                case MSG_STAYIN_WX_LONG:
                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINWX_LONG, "NONE");
                    break;
                case MSG_STAYIN_YINLIU_15:
                    // The yin_liu marks go through the five-argument overload so they use
                    // TRACE_TYPE_STATYIN_YINLIU as the receiver tag, with langyanEnable off.
                    mBrowserElement.Ch4omeLiteAsyncReport("", REPORT_USER_STAYIN_YINLIU_15, "NONE", false, Ch4omeLite.TRACE_TYPE_STATYIN_YINLIU);

                    break;
                case MSG_STAYIN_YINLIU_20:

                    mBrowserElement.Ch4omeLiteAsyncReport("", REPORT_USER_STAYIN_YINLIU_20, "NONE", false, Ch4omeLite.TRACE_TYPE_STATYIN_YINLIU);
                    break;
                case MSG_STAYIN_YINLIU_25:

                    mBrowserElement.Ch4omeLiteAsyncReport("", REPORT_USER_STAYIN_YINLIU_25, "NONE", false, Ch4omeLite.TRACE_TYPE_STATYIN_YINLIU);
                    break;
                case MSG_STAYIN_DIALER:

                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINDEALER, "NONE");
                    break;
                case MSG_STAYIN_DIALER_SHORT:

                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINDEALER_SHORT, "NONE");
                    break;
                case MSG_STAYIN_DIALER_MEANTIME:

                    mBrowserElement.Ch4omeLiteAsyncReport("", Ch4omeLite.REPORT_USER_STAYINDEALER_MEANTIME, "NONE");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The URL this instance actually loaded, which may be a preload cache URL rather than the one
     * the caller passed. It starts as "", and isSameUrl compares callback URLs against it.
     */
    protected String current_url = "";

    protected boolean isHideProgressBar = false;

    /**
     * Hides the bar right away when the flag is true. Clearing the flag does not show it again;
     * onProgressChanged shows it on the next progress update below 100.
     */
    @Override
    public void setHideProgressBar(boolean isHide) {
        isHideProgressBar = isHide;
        if (pbar != null && isHide)
            pbar.setVisibility(GONE);
    }

    /**
     * Builds everything the view needs before any load, in a set order. The JS bridge is
     * registered before the settings and clients, the clients are installed, and the progress bar
     * is added last as a child view.
     */
    protected void onCh4omeLiteInit() {
        // When isOppo() is true on API levels 22 to 24, the view is switched to a software layer.
        if (ICliUtils.PhoneBrandChecker.isOppo()) {
            LogMan.i("Ch4omeLite","Manufacturer = OPPO detected");
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT < 25) {
                LogMan.i("Ch4omeLite","brand=OPPO, SDK_INT=" + Build.VERSION.SDK_INT + ", disable hardware accelerate for webview sane.");
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Exposes JSCallback to page scripts under the name "cpcAndroid". JSBridgeRegister then
        // adds the app's other interfaces to the same view.
        mJSCallback = new JSCallback(grand, this);
        addJavascriptInterface(mJSCallback, "cpcAndroid");
        JSBridgeRegister.addAppJavascriptInterfaces(this);

        WebSettings localWebSettings = getSettings();
        localWebSettings.setJavaScriptEnabled(true);


        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        localWebSettings.setLoadWithOverviewMode(true);
        localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        localWebSettings.setAllowFileAccess(true);
        localWebSettings.setPluginState(WebSettings.PluginState.ON);
        localWebSettings.setSupportZoom(true);
        localWebSettings.setUseWideViewPort(true);
        localWebSettings.setDomStorageEnabled(true);
        localWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        localWebSettings.setAppCacheEnabled(true);
        // The marker is appended to the WebView's existing user agent instead of replacing it, so
        // the default agent text is kept.
        final String webview_add_on = " clicash_android v=2.280";
        // The app cache and the web database share the app's cache directory.
        final String webview_cache_path = getContext().getCacheDir().getAbsolutePath();
        localWebSettings.setAppCachePath(webview_cache_path);
        localWebSettings.setDatabaseEnabled(true);
        localWebSettings.setDatabasePath(webview_cache_path);
        localWebSettings.setUserAgentString(localWebSettings.getUserAgentString() + webview_add_on);


        // 5.0以上允许https页面混显http的图片等(5.0 WebView不能混显https和http)，http的脚本和frame不加载
        if (Build.VERSION.SDK_INT >= 21) {
            LogMan.i("Ch4omeLite","Enable mixed content mode (above lolipop)");
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        /************ set webview debugging on ***************/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is turned on when the unstable-build flag is set or the host
            // package name equals one of the two fixed names below.
            boolean publish_in_unstable = CoreConstant.UNSTABLE_VERSION;
            boolean is_in_qukan = "com.aiclk.browserdemo.debug".equals(getContext().getPackageName());
            boolean is_in_qukan_release = "com.elvenor.advqtt".equals(getContext().getPackageName());
            if (publish_in_unstable || is_in_qukan || is_in_qukan_release) {
                LogMan.i("Ch4omeLite", "Ch4omeLite enable debugging in this instance");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        /*************************************************/

        this.setBackgroundColor(0xFFFFFFFF);

        // Horizontal progress bar 8 pixels tall, filled from onProgressChanged and hidden once
        // progress reaches 100.
        pbar = new ProgressBar(grand, null,
                android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);
        this.setBackgroundColor(0xFFFFFFFF);
        ViewGroup.LayoutParams wwlp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(wwlp);

        // Installing the clients and listeners here means each instance has its own error, title,
        // download and long-press handling from the start.
        setWebChromeClient(new ADWebChromeClient());

        setDownloadListener(new WebViewDownloadListener());
        setWebViewClient(new ADWebViewClient());
        setOnLongClickListener(new AdLongClickListener());

        this.addView(pbar);
    }

    /**
     * 长按
     */
    class AdLongClickListener implements OnLongClickListener {

        /**
         * Consumes long presses on any image hit, so the default image menu never appears. The
         * save dialog appears only when the image URL contains "imgType=wxQrcode"; any other hit
         * is left to the default handling.
         */
        @Override
        public boolean onLongClick(View v) {
            WebView.HitTestResult result = getHitTestResult();
            if (result == null)
                return false;

            int type = result.getType();
            switch (type) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case HitTestResult.SRC_IMAGE_ANCHOR_TYPE://保存图片
                    final String url = result.getExtra();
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
                        CenterDialog dialog = new CenterDialog(Ch4omeLite.this.getContext());
                        dialog.addItem(saveItem);
                        dialog.addItem(cancelItem);
                        dialog.show();
                    }
                    return true;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Returns the result of JumpWeChatHelper.jumpToScan. saveImageToGallery shows a toast only
     * when this returns false.
     */
    private boolean jumpWeChatScan(String tip) {
        JumpWeChatHelper jumpWeChatHelper = new JumpWeChatHelper(getContext());
        jumpWeChatHelper.setAdsObject(datamodel);
        jumpWeChatHelper.setStrTip(tip);
        return jumpWeChatHelper.jumpToScan();
    }

    /**
     * 保存二维码图片到相册，缺少存储权限时先申请
     */
    private void saveImageToGallery(final String url) {
        // A one-element array lets the anonymous listener overwrite the start time with the
        // elapsed time. Math.max keeps the value at 0 or more if the clock goes backwards.
        final long[] lastTimeMillis = {System.currentTimeMillis()};
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // One map is shared by every report of this save flow; each step overwrites "op1" (and
        // later "opt_time") before sending.
        final Map<String, String> data = new ArrayMap<>();
        data.put("t", "lpload");
        data.put("opt_src", "long_click");
        // Reports the save result with the elapsed time. After a successful save it tries to open
        // the scanner and falls back to a toast when that jump fails.
        final ICliUtils.StateListener stateListener = new ICliUtils.StateListener() {
            @Override
            public void onSuccess() {
                lastTimeMillis[0] = Math.max(System.currentTimeMillis() - lastTimeMillis[0], 0L);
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
                lastTimeMillis[0] = Math.max(System.currentTimeMillis() - lastTimeMillis[0], 0L);
                data.put("op1", "SAVE_IMG_FAIL");
                data.put("opt_time", "" + lastTimeMillis[0]);
                NetUtils.AsyncRcvReport(getContext(), datamodel, data);
            }
        };
        // With permission missing, the save starts only after the runtime request succeeds. Either
        // outcome of the request is reported first; when the permission is already held, the save
        // starts at once.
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
     * Stops any coin timer before the WebView detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (addCoinTimer != null) {
            addCoinTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Forwards page titles to the listener and drives the progress bar.
     */
    class ADWebChromeClient extends WebChromeClient {


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            //get content's title first, otherwise get grant's title
            if (isAllowWebPageChangeTitle) {
                try {
                    // Titles of 14 characters or fewer always pass. Longer titles are dropped when
                    // they begin with "data:text/html", so "data:text/html,<p>" is not forwarded.
                    if (title.length() <= 14 || !title.substring(0, 14).equals("data:text/html"))
                        setGrantContentTitle(title);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        LogMan.e("Ch4omeLite","catch error in onReceivedTitle, report an error!");
                        Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR, "In onReceivedTitle() ==> " + e.getMessage());
                        Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "RECEIVED_TITLE", "In onReceivedTitle() ==> " + e.getMessage(), true);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        LogMan.e("Ch4omeLite","Damn...");
                    }
                }
            }
        }

        /**
         * At 100 percent the bar is hidden. If the view is then under 200 pixels tall, the
         * listener is asked to resize it to screen height minus CUSTOM_TITLE_HEIGHT; for example,
         * 1920 minus 150 gives 1770. Below 100 percent the bar is shown and updated unless hiding
         * was requested.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try {
                if (newProgress == 100) {
                    pbar.setVisibility(GONE);
                    int webview_height = getHeight();
                    int webview_width = getWidth();
                    LogMan.i("Ch4omeLite","size rerange to h=" + webview_height + ", w=" + webview_width);
                    if (webview_height < 200) {
                        int custom_height = getContext().getResources().getDisplayMetrics().heightPixels - CUSTOM_TITLE_HEIGHT;
                        LogMan.i("Ch4omeLite","Requesting rerange to h=" + custom_height + ", w=" + webview_width);
                        if (null != mListener) {
                            mListener.onCh4omeResizing(Ch4omeLite.this, custom_height, webview_width);
                        }
                    }
                } else {
                    if (!isHideProgressBar) {
                        if (View.GONE == pbar.getVisibility()) {
                            pbar.setVisibility(VISIBLE);
                        }
                        pbar.setProgress(newProgress);
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in onProgressChanged, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onProgressChanged() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "PROGRESS_CHANGED", "In onProgressChanged() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Serves cached or internal responses, classifies page finishes and errors against
     * current_url, and routes non-web schemes to the system.
     */
    class ADWebViewClient extends WebViewClient {

        @Override
        public void onPageCommitVisible(WebView view, String url) {

            super.onPageCommitVisible(view, url);
        }

        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse rvalue;
            long interceptRequestTime = System.currentTimeMillis();
            try {
                WebResourceResponse response = H5LocalCacheInterceptor.intercept(grand, url, datamodel == null ? null : datamodel.getExpFeature());
                if (null != response) {
                    // Records each URL answered from the local H5 cache; after two hits the list
                    // reads "urlA,urlB,".
                    if (mQKCache == null) {
                        mQKCache = new StringBuilder();
                    }
                    mQKCache.append(url).append(",");
                    appendInterceptTime(interceptRequestTime);
                    return response;
                }
                //加载预加载缓存下载文件
                File localHtmlFile = WebPreloadManager.getInstance().getDownloadedFile(url);
                if (null != localHtmlFile && localHtmlFile.exists()) {
                    // Only preload-file hits set mUsedCache (reported as opt_use_cache=1); hits
                    // from the H5 interceptor do not.
                    mUsedCache = true;
                    WebResourceResponse webResourceResponse = new WebResourceResponse("text/html", "utf-8", new FileInputStream(localHtmlFile));
                    appendInterceptTime(interceptRequestTime);
                    return webResourceResponse;
                } else if (url != null && url.startsWith("http://qukansdk_internal/")) {
                    // Answers the internal protocol with the text produced by ProtoProcessor,
                    // served as HTML with no network request.
                    WebResourceResponse sdkProtocol = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(ProtoProcessor.doHandle(url).getProcessingResult().getBytes()));
                    appendInterceptTime(interceptRequestTime);
                    return sdkProtocol;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            rvalue = super.shouldInterceptRequest(view, url);
            appendInterceptTime(interceptRequestTime);
            return rvalue;
        }

        /**
         * Handles the first real finish of the main page. data: pages fall through untouched,
         * error pages and pages after an HTTP error return early, and a normal finish reports
         * success, injects trace scripts, notifies the listener and may schedule a capture.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if (url == null || current_url == null) {
                    super.onPageFinished(view, url);
                    return;
                }
                // Covers the blank page loaded by __force__stop__. No flags change here, and the
                // method still ends in super.onPageFinished.
                if (url.startsWith("data")) {
                    // data 页面不做处理
                } else if (Ch4omeLite.DEFAULT_ERROR_PAGE.equals(url) ||
                        !PAGE_LOAD_NORMAL_FLAG) {

                    LogMan.i("Ch4omeLite","loading error page, ignore further operation.");
                    super.onPageFinished(view, url);
                    return;
                } else {
                    // Reports success once per instance. A redirect report follows when the
                    // finished URL differs from current_url beyond one trailing character.
                    if (!PAGE_LOAD_FINISH) {
                        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_OK, "NONE");
                        if (isRedirect(url))
                            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_REDIRECT, "NONE");
                    }

                    // Trace scripts are injected on every normal finish, not only the first. The
                    // PREPARE report is sent before injection, and failures are reported under
                    // both TRACE error keys.
                    if (current_url != null) {
                        try {
                            LogMan.i("Ch4omeLite","Enforce loading trace.js");
                            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_TRACEJS_PREPARE, "NONE");
                            loadTraceJsIfNeeded();
                        } catch (Exception e) {
                            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR + "TRACE", "" + e.getMessage());
                            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "TRACE", "" + e.getMessage(), true);
                            e.printStackTrace();
                        }
                    }
                    if (null != mListener) {
                        mListener.onLoadFinish(Ch4omeLite.this, url, Ch4omeLite.this.current_url);

                    }
                    // Only on the first finish, and only for models with experiment 801, 802 or
                    // 803, a CaptureMan runs 2000 ms later. It gets both URLs, the search id and
                    // the first click URL that starts with the fixed receiver host, or "" when
                    // none matches or reading the material throws.
                    if (!PAGE_LOAD_FINISH && null != datamodel
                            && (datamodel.hasExpFeature("801")
                            || datamodel.hasExpFeature("802")
                            || datamodel.hasExpFeature("803")
                    )) {
                        String onClickUrl = "";
                        try {
                            for (String clkurl : datamodel.getNativeMaterial().clk) {
                                if (!TextUtils.isEmpty(clkurl)) {
                                    if (clkurl.startsWith("http://rcv.adnet.example")
                                            || clkurl.startsWith("https://rcv.adnet.example")) {
                                        onClickUrl = clkurl;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        postDelayed(new CaptureMan(Ch4omeLite.this, datamodel.getExpFeature(),
                                        new ICliUtils.MapFactory<String,String>()
                                                .append("current_url", current_url)
                                                .append("onok_url", url)
                                                .append("search_id", datamodel.getSearchID())
                                                .append("onclk", onClickUrl)
                                                .getMap()
                        ), 2000);
                    }
                    // From here on, later finishes skip the one-time reports, and
                    // keyDownEventCallBack allows goBack.
                    PAGE_LOAD_FINISH = true;//设置标志位
                    isJSLoadSuccess = true;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in onPageFinished, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onPageFinished() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "PAGE_FINISHED", "In onPageFinished() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }
            super.onPageFinished(view, url);
        }


        /**
         * Decides in order: blocked APK links for ad type 16, aiclkdp deeplinks, other non-web
         * schemes handed to the system with stay tracking, and web schemes, which may trigger a
         * one-time 302 report. Returning true stops the WebView from loading the URL; falling
         * through to false lets it load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // For ad type 16, any URL ending in ".apk" or containing ".apk?" is reported and
                // swallowed, so no download starts from the page.
                if (null != datamodel && 16 == datamodel.getAdType()
                        && (url.endsWith(".apk") || url.contains(".apk?"))) {
                    InciteGameReportHelper.reportEvent(getContext(), datamodel,
                            "URL_EXCEPTION_DOWNLOAD");
                    return true;
                }
                // 判断时候需要直接打开url的scheme
                if (url.startsWith("aiclkdp://")) {
                    if (datamodel != null && !ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel)) {
                        LogMan.e("ADBrowser", "Cannot parse aiclkdp schema, fallback to ACTION_VIEW");
                        Intent ka_intent = new Intent(Intent.ACTION_VIEW);
                        ka_intent.setData(Uri.parse(url));
                        ka_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        grand.startActivity(ka_intent);
                    }
                    return true;
                }
                // Only the first four characters are compared, so "https" passes as "http" and
                // "javascript:" as "java".
                String scheme = url.substring(0, 4);
                if (!("http".equals(scheme) || "data".equals(scheme) || "java".equals(scheme) || "file".equals(scheme))) {
                    LogMan.i("Ch4omeLite","\"" + url + "\" is not a http-based protocol, use VIEW instead");
                    //微信/QQ 跳转
                    if (url.startsWith("weixin://") || url.startsWith("mqqwpa://")) {

                        // The type is set before the install check, so it stays WX or QQ even when
                        // the app is missing and the jump is refused.
                        mDeeplinkType = url.startsWith("mqqwpa://") ? DEEPLINK_OF_QQ : DEEPLINK_OF_WX;
                        if (!ICliUtils.APKUtils.checkDeeplinkSanity(grand, url)) {
                            LogMan.d("Ch4omeLite", "has no weixin!");
                            Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_NO_WX, "NONE");
                            return true;//拦截url
                        }
                        LogMan.d("Ch4omeLite","match weixin!");
                        // Queues stay reports at 1, 5000, 10000 and 15000 ms, all tagged with this
                        // instance. A return to the view cancels the ones that have not yet fired.
                        Message meantimeMsg = Message.obtain();
                        meantimeMsg.what = MSG_STAYIN_WX_MEANTIME;
                        meantimeMsg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(meantimeMsg, 1);

                        Message shortMsg = Message.obtain();
                        shortMsg.what = MSG_STAYIN_WX_SHORT;
                        shortMsg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(shortMsg, 5000);

                        Message msg = Message.obtain();
                        msg.what = MSG_STAYIN_WX;
                        msg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(msg, 10000);

                        Message longMsg = Message.obtain();
                        longMsg.what = MSG_STAYIN_WX_LONG;
                        longMsg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(longMsg, MSG_STAYIN_WX_LONG);

                        mJumpToWXTime = System.currentTimeMillis();
                    } else if (url.startsWith("tel:")) {
                        LogMan.d("Ch4omeLite", "match dealer protocol!");
                        Message meantimeMsg = Message.obtain();
                        meantimeMsg.what = MSG_STAYIN_DIALER_MEANTIME;
                        meantimeMsg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(meantimeMsg, 1);

                        Message shortMsg = Message.obtain();
                        shortMsg.what = MSG_STAYIN_DIALER_SHORT;
                        shortMsg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(shortMsg, 5000);

                        Message msg = Message.obtain();
                        msg.what = MSG_STAYIN_DIALER;
                        msg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(msg, 10000);
                    } else if (null != datamodel
                            && null != datamodel.native_material
                            && datamodel.native_material.yin_liu == 1
                            && ICliUtils.APKUtils.checkDeeplinkSanity(grand, url)) {
                        mDeeplinkType = DEEPLINK_OF_YINLIU;
                        Message msg;
                        msg = Message.obtain();
                        msg.what = MSG_STAYIN_YINLIU_15;
                        msg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(msg, 15000);
                        msg = Message.obtain();
                        msg.what = MSG_STAYIN_YINLIU_20;
                        msg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(msg, 20000);
                        msg = Message.obtain();
                        msg.what = MSG_STAYIN_YINLIU_25;
                        msg.obj = Ch4omeLite.this;
                        sHandler.sendMessageDelayed(msg, 25000);
                        mJumpToYLTime = System.currentTimeMillis();
                    }
                    // Every non-web scheme that reaches this point, tracked or not, is opened with
                    // ACTION_VIEW in a new task. A launch failure sends the jump-failed report
                    // that matches the deeplink type before logging.
                    try {
                        Intent ka_intent = new Intent(Intent.ACTION_VIEW);
                        ka_intent.setData(Uri.parse(url));
                        ka_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        grand.startActivity(ka_intent);
                    } catch (Exception e2) {
                        if (mDeeplinkType == DEEPLINK_OF_WX || mDeeplinkType == DEEPLINK_OF_QQ) {
                            Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_JUMP_FAILED, "NONE");
                        } else if (mDeeplinkType == DEEPLINK_OF_YINLIU){
                            Ch4omeLiteAsyncReport("", REPORT_USER_STAYIN_YINLIU_JUMP_FAILED, "NONE", false, Ch4omeLite.TRACE_TYPE_STATYIN_YINLIU);
                        }
                        LogMan.e("Ch4omeLite","failed to load Activity!");
                        e2.printStackTrace();
                        BugMan.asyncReportException(this, "exp_Ch4omeLite_shouldOverrideUrlLoading", e2.getMessage(), e2);
                    }
                    return true;
                } else {
                    // The config-302 report fires at most once, and only for an http(s) navigation
                    // from a page whose host is in the preload host list toward the fixed game
                    // host. It uses the two-argument overload, so op2 becomes current_url.
                    if (null != datamodel && !mIsReportedCache) {
                        if (scheme.equals("http") && current_url != null) {
                            String host = Uri.parse(current_url).getHost();
                            if (GlobalConfig.getInstance().getWebPreloadHosts().contains(host)) {//小容量的白名单
                                String urlHost = Uri.parse(url).getHost();
                                if ("game.gamehub.example".equalsIgnoreCase(urlHost)) {
                                    mIsReportedCache = true;
                                    Ch4omeLiteAsyncReport(REPORT_LANDPAGE_CFG_302 + datamodel.hasExpFeature("100016"), "NONE");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in shouldOverrideUrlLoading, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrlLoading() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "OVERRIDE_URL", "In shouldOverrideUrlLoading() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }

            return false;
        }

        /**
         * Runs only on API 23+ and only when the error belongs to the main page; sub-resource
         * failures are ignored. It reports REPORT_LANDPAGE_BADURL with the failing URL, and also
         * sends an InnoSA event when isAiclkCdn accepts that URL.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                if (Build.VERSION.SDK_INT >= 23 && isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    LogMan.e("Ch4omeLiteLite","webpage dead with response code " + error.getErrorCode());
                    String webview_action = Ch4omeLite.REPORT_LANDPAGE_BADURL;
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);
                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents(
                                "WEBVIEW_FAILED",
                                new ReportBodyBase("WEBVIEW_FAILED", Ch4omeLite.class, String.valueOf(user_action), webview_action)));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "RECEIVED_ERROR", "In onReceivedError() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }
        }

        //onLoadResource方法是每个资源加载，都会调用，可以用做白名单管理
        @Override
        public void onLoadResource(WebView view, String url) {
            if (url != null && url.matches(".*//cdn.adnet.example/trace/trace.js.*"))
                Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_WILL_LOAD, "NONE");
        }

        /**
         * Legacy error callback with the same rule: only a failing URL that matches current_url
         * shows the error page and is reported.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                if (failingUrl != null && isSameUrl(failingUrl)) {
                    LogMan.e("Ch4omeLiteLite","webpage dead with response code " + errorCode);
                    showErrorPage();
                    String webview_action = (Ch4omeLite.REPORT_LANDPAGE_BADURL);
                    String user_action = failingUrl;
                    Ch4omeLiteAsyncReport(failingUrl, webview_action, user_action);
                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents(
                                "WEBVIEW_FAILED",
                                new ReportBodyBase("WEBVIEW_FAILED",Ch4omeLite.class, user_action, webview_action)));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "RECEIVED_ERROR_2", "In onReceivedError() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }
        }

        /**
         * Empty as written. Every error callback calls it before reporting.
         */
        protected void showErrorPage() {

        }

        /**
         * For a main-page HTTP error on API 21+, clears PAGE_LOAD_NORMAL_FLAG, so the following
         * onPageFinished is treated as an error page. It reports the status both as
         * REPORT_LANDPAGE_<code> and as REPORT_LANDPAGE_ERR_<code> with langyanEnable on, for
         * example REPORT_LANDPAGE_500 and REPORT_LANDPAGE_ERR_500.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
                if (Build.VERSION.SDK_INT >= 21 && isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    int rcode = errorResponse.getStatusCode();
                    LogMan.e("Ch4omeLiteLite","webpage dead with response code " + rcode);
                    PAGE_LOAD_NORMAL_FLAG = false;//标记页面未正常加载
                    String webview_action = Ch4omeLite.REPORT_LANDPAGE_ERR + rcode;
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(user_action, webview_action, user_action);
                    Ch4omeLiteAsyncReport(user_action, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + rcode, user_action, true);
                    if (NetUtils.isAiclkCdn(user_action)) {
                        new InnoSAReportMan(new InnoSAReportMan.InnoSAEvents(
                                "WEBVIEW_FAILED",
                                new ReportBodyBase("WEBVIEW_FAILED",Ch4omeLite.class, String.valueOf(user_action), webview_action)));
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    LogMan.e("Ch4omeLite","catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                    Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_ERR_NEW + "RECEIVED_HTTP_ERROR" , "In onReceivedError() ==> " + e.getMessage(), true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    LogMan.e("Ch4omeLite","Damn...");
                }
            }
        }

    }

    /**
     * 判断加载的地址是否发生了重定向
     */
    private boolean isRedirect(String url) {
        // Any URL that isSameUrl rejects counts as a redirect, including one reached only through
        // cache substitution.
        return !isSameUrl(url);
    }

    private boolean isSameUrl(String urlone) {
        return urlone != null && (urlone.equals(current_url) || urlone.substring(0, urlone.length() - 1).equals(current_url));//跳转可能多出一个/
    }

    /**
     * Runs the teardown once per instance. It first cancels this view's pending stay messages,
     * then reports an uninterested click if the page was closed within 3000 ms of begin_time
     * before any normal finish.
     */
    @Override
    public void force_stop() {
        if (!ALIVE_FLAG) {
            LogMan.w("Ch4omeLite","Already released ...");
            return;
        }
        ALIVE_FLAG = false;
        sHandler.removeCallbacksAndMessages(this);

        /**
         * 如果广告页加载时间3s之内，没加载完成直接硬点关闭 认为用户无兴趣点击
         */
        if (System.currentTimeMillis() - begin_time < 3000 && !isJSLoadSuccess) {
            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_USER_UNCARE_CLICK, "NONE");
        }
        // The actual teardown is posted to the view's queue and runs after the current callback
        // returns.
        post(new Runnable() {

            @Override
            public void run() {
                __force__stop__();
            }
        });

    }

    /**
     * Unregisters the incite dialog from EventBus, detaches the download listener's dialog and
     * host references, stops loading, swaps in the blank page, removes the progress bar and sends
     * REPORT_LANDPAGE_EXIT. The report still goes out because datamodel is kept.
     */
    private void __force__stop__() {
        LogMan.i("Ch4omeLiteLite","Stop performs anything and await further operation");
        if (mDialog != null) {
            EventBus.get().unRegister(mDialog);
        }
        if (mDownloadListener != null) {
            mDownloadListener.resetResource(null, null);
        }
        setDownloadListener(null);
        stopLoading();
        loadData(blankpage, "text/html; charset=UTF-8", null);
        this.removeAllViews();
        Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_EXIT, "NONE");
    }


    /**
     * 如果返回值为 false(不消耗) 需要 ADBrowser endExitClient
     * 如果返回值为 true 不需要再关闭
     *
     * @return
     */
    @Override
    public boolean keyDownEventCallBack() {
        // A guide dialog shown by isGuideToAppstore consumes the back press. Otherwise the view
        // steps back only when history exists and the landing page finished normally; every other
        // case tears the view down through force_stop.
        if (isGuideToAppstore())
            return true;
        if (canGoBack()) {
            if(!PAGE_LOAD_FINISH) {
                LogMan.i("Ch4omeLite","The land page didn't load correctly in this session, send BACK event to activity instead of webview.");
                force_stop();
                return false;
            }else {
                goBack();
                return true;
            }
        }
        force_stop();
        return false;
    }

    /**
     * Eligible when the app was added within the last day, or the guide toast ran within the last
     * day, and the guide has not been shown today. It also needs a model with experiment 409.
     * Showing the guide stores the current time, so it is shown at most once per day.
     */
    @Override
    public boolean isGuideToAppstore() {
        long addTime = UniBundle.getLong("sp_time_app_add");
        long guideLastTime = UniBundle.getLong("sp_time_guide_to_appstore");
        long guideLastTimeToast = UniBundle.getLong("sp_chance_guide_to_appstore");
        boolean run =
                ((ICliUtils.DateUtils.isWithInDays(addTime, 1) ||
                        ICliUtils.DateUtils.isWithInDays(guideLastTimeToast, 1))
                        && !ICliUtils.DateUtils.isToday(guideLastTime));
        if (run && datamodel != null && datamodel.hasExpFeature("409")) {
            new GuideToAppstoreDialog(getContext(), datamodel).show();
            UniBundle.putLong("sp_time_guide_to_appstore", new Date().getTime());
            // The guide report is sent straight over HttpLite with fixed "t", version and slot
            // values, plus the stashed member id or "".
            Map<String, String> dict = new HashMap<>();
            dict.put("t", "sdk_incite");
            dict.put("op1", "SHOW_LANDPAGE_GUIDE_TO_APPSTORE");
            dict.put("op3", datamodel.getStash("memberid", ""));
            dict.put("opt_v", "2.280");
            dict.put("opt_adslotid", "7220135");
            HttpLite.get().doGet(ICliFactory.getUrlHttp2Https("http://rcv.adnet.example/trace"), dict, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean isShowInciteDialog() {
        return mDialog != null;
    }

    /**
     * webview加载 http地址
     */
    @Override
    public void loadWebUrl(String url) {
        // Public entry point that adds the tk parameter to config URLs before the full loadUrl
        // logic runs.
        loadUrl(addTkInCFG(url));

    }

    /**
     * 配置页地址按配置追加 tk 参数
     *
     * @param url
     */
    private String addTkInCFG(String url) {
        // Appends tk only when Ch4omeHelper.isCfgUrl accepts the URL and the global config turns
        // the option on. It picks "&" or "?" depending on whether the URL already has a query, so
        // "...?a=1" becomes "...?a=1&tk=<id>".
        if (Ch4omeHelper.isCfgUrl(url) && GlobalConfig.getInstance().isCfgAddTk()) {
            String qtt_appid = CoreConstant.QUKANTKID;
            if (url.contains("?")) {
                url = url + "&tk=" + qtt_appid;
            } else {
                url = url + "?tk=" + qtt_appid;
            }
        }
        return url;
    }

    /**
     * Called from the 10-second weixin/mqqwpa stay message. It sends the site, idea and search ids
     * and the deeplink type to the fixed site API, and a reply whose "code" is not 200 goes to
     * BugMan. A model without native material throws NoSuchMaterialException, which is reported
     * separately.
     */
    public void reportWX2JingYu() {
        try {
            Map<String, Object> params = new ICliUtils.MapFactory<String, Object>()
                    .append("site_id", datamodel.getNativeMaterial().site_id)
                    .append("idea_id", datamodel.getNativeMaterial().idea_id)
                    .append("search_id", datamodel.search_id)
                    .append("type", mDeeplinkType)
                    .getMap();
            HttpLite.get().doGetRequest(
                    ICliFactory.getUrlHttp2HttpsSmall(DEFAULT_JY_URL) + "/site/order-fans",
                    params,
                    new HttpLite.HttpCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                // A reply that is not valid JSON is only printed. It is not
                                // reported.
                                int code = new JSONObject(s).optInt("code");
                                if (code != 200) {
                                    BugMan.asyncReportException(this, "JY_REQUEST_ERROR", code + "", null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (NoSuchMaterialException e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "NoSuchMaterialException_Ch4omeLite_reportWX2JingYu", e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "exp_Ch4omeLite_reportWX2JingYu", e.getMessage(), e);
        }
    }

    /**
     * Tries these in order: a plain ACTION_VIEW when no model is set, the QQDLHelper path,
     * launching the app when the package is installed, installing a finished local download, and
     * finally starting or toggling a DownloadMan. Exceptions in the last three branches are
     * reported as REPORT_DOWNLOAD_ERROR.
     */
    @Override
    public void startDownload(String url) {
        // Without a model the URL is simply opened with ACTION_VIEW, without NEW_TASK and without
        // reporting.
        if (datamodel == null) {
            LogMan.e("Ch4omeLite","load APK install without bundle ???");
            Intent ka_intent = new Intent(Intent.ACTION_VIEW);
            ka_intent.setData(Uri.parse(url));
            grand.startActivity(ka_intent);
        } else {
            Ch4omeLiteAsyncReport(current_url, "WEBVIEW_DOWNLOAD_START", "");
            // When QQDLHelper reports that it took over the download, nothing else runs.
            boolean startQQDLSuccess = QQDLHelper.startQQDLHelper(getContext(), datamodel);
            if (!startQQDLSuccess) {
                try {
                    String pkgName = datamodel.getPackageName();
                    if (ICliUtils.APKUtils.checkApkExist(grand, pkgName)) {
                        new ADBrowserHelper
                                .Builder()
                                .jumpLauncher(grand, datamodel, datamodel.search_id, pkgName)
                                .jump();
                        ReportUtil.reportOpenAppTime(grand, datamodel);
                    } else {
                        // The download key derived from the URL looks up a stored DownloadEntity.
                        // A finished file is installed instead of being downloaded again.
                        String downloadKey = datamodel.getDownloadKey(url);
                        DownloadEntity localDownLoad = DownloadDao.getInstance(grand).queryByDownloadKey(downloadKey);
                        //检查APK是否就绪
                        if (localDownLoad != null
                                && DownloadFileUtils.isDownloadFinish(localDownLoad)) {//安装
                            Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_NOT_INSTALLED", "");
                            File localfile = new File(localDownLoad.storagePath, localDownLoad.fileName);
                            new ADBrowserHelper
                                    .Builder()
                                    .jumpPmInstall(getContext(), datamodel, datamodel.getSearchID(), localfile.getAbsolutePath())
                                    .jump();
                        } else {//新下载
                            // The listener hears about the new download before any dialog or
                            // DownloadMan work, and gets the same download key.
                            if (null != mListener) {
                                Bundle mBundle = new Bundle();
                                mBundle.putString("downloadKey", downloadKey);
                                mListener.onDownloadFileStart(mBundle);
                            }
                            // 持久化下载地址，如果开发者自己重新打开落地页，拿到这个地址手工安装
                            datamodel.putStash("landpage_download_url", url);

                            // 显示激励下载弹窗
                            if (datamodel.getNativeMaterial().sub_category == 2 && !datamodel.hasExpFeature("100056") && !datamodel.hasExpFeature("100060")) {
                                if (mDialog == null) {
                                    mDialog = invokeIncitePopup();
                                }
                                if (mDialog != null && !mDialog.isShowing())
                                    mDialog.show();
                                if (mDialog != null)
                                    EventHelper.registCloseDialogEvent(mDialog);
                            }


                            // DownloadMan keeps instances in memory by download key. When one
                            // exists, its existing ChromeDownloadListener is pointed at this
                            // view's dialog and listener.
                            DownloadMan dman = DownloadMan.getDownloadMan(datamodel.getDownloadKey(url));//内存态的
                            if (dman != null) {
                                List<DownloadMan.DownloadProgressListener> list = dman.getDownloadProgressListener();
                                if (list != null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        DownloadMan.DownloadProgressListener d = list.get(i);
                                        if (d instanceof ChromeDownloadListener) {
                                            mDownloadListener = (ChromeDownloadListener) d;
                                            mDownloadListener.resetResource(mDialog, mListener);
                                            break;
                                        }
                                    }
                                }
                                // Taps act as a toggle: a download that is not started or is
                                // paused resumes from where it stopped, and one that is running is
                                // paused. Any other status is left alone.
                                if (dman.getDownloadManStatus() == DownloadMan.STATUS_NOT_START
                                        || dman.getDownloadManStatus() == DownloadMan.STATUS_PAUSE) {//断点重连
                                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                                    dman.startDownload(getContext(), "");
                                } else if (dman.getDownloadManStatus() == DownloadMan.STATUS_DOWNLOADING) {
                                    dman.setPauseState();
                                }
                            } else {
                                // A new DownloadMan gets a file name guessed from the URL, falling
                                // back to a random UUID with an "apk" extension. Ad ids, coin data
                                // and the stashed member id travel in its custom map.
                                String local_download_file_name = ICliUtils.HTTPUtils.guessFileName(url, "", "application/octet-stream", UUID.randomUUID().toString(), "apk");
                                Map<Object, Object> customMap = new HashMap<Object, Object>();
                                customMap.put("MAP_KEY_SEARCH_ID", datamodel.getSearchID());
                                customMap.put("MAP_KEY_IDEA_ID", datamodel.getIdeaId());
                                customMap.put("MAP_KEY_FEATURE_ID", datamodel.getExpFeature());
                                customMap.put("MAP_KEY_COIN", datamodel.getNativeMaterial().coin);
                                customMap.put("MAP_KEY_COIN_TYPE", datamodel.getCoinType());
                                //因为native_material中的memberid是不全的，需要从令牌flow传过来，所以用stash里的
                                customMap.put("MAP_KEY_MEMBER_ID", datamodel.getStash("memberid"));
                                customMap.put("MAP_KEY_ACTIVATION_URL", datamodel.getNativeMaterial().activation_url);
                                customMap.put("MAP_KEY_INSTALL_ATTR", datamodel.getStash("installAttr"));
                                customMap.put("MAP_KEY_PLAY_TYPE", datamodel.getPlayType());
                                customMap.put("MAP_KEY_DOWNLOAD_START_SOURCE", datamodel.getDownloadStartSource());
                                dman = DownloadMan.builder(getContext().getApplicationContext())
                                        .fileName(local_download_file_name)
                                        .downloadUrl(url)
                                        .appName(datamodel.getAppName())
                                        .packageName(datamodel.getPackageName())
                                        .logoUrl(datamodel.getNativeMaterial().app_logo)
                                        .customMap(customMap)
                                        .downloadKey(datamodel.getDownloadKey(url))
                                        .build();
                                // A new download also shows the reading download window, plus a
                                // start hint for experiment 100049. A manager that is already past
                                // these states is only logged.
                                if (dman.getDownloadManStatus() == DownloadMan.STATUS_NOT_START
                                        || dman.getDownloadManStatus() == DownloadMan.STATUS_PAUSE) {
                                    //for report
                                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                                    dman.startDownload(getContext(), "");
                                    MIDUReadingDownloadWindow.showWindow(datamodel);
                                    if (datamodel.hasExpFeature("100049")) {
                                        new HintFloatWindow(datamodel).showStart();
                                    }
                                } else {
                                    LogMan.i("Ch4omeLite","Already started???");
                                }

                                // Attaches a fresh ChromeDownloadListener only when this manager
                                // differs from the last one handled here, so the same manager does
                                // not get a second listener from this view.
                                if (dman != mDownloadMan) {
                                    mDownloadMan = dman;
                                    mDownloadListener = new ChromeDownloadListener(datamodel, dman, hashCode());
                                    mDownloadListener.resetResource(mDialog, mListener);
                                    dman.setDownloadProgressListener(mDownloadListener);
                                }
                            }
                        }
                    }
                } catch (Exception exp) {
                    // Falls back to the exception class name when the message is null, so the
                    // error report always has a non-empty op3.
                    String errmessage = exp.getMessage();
                    if (null == errmessage) {
                        if (null != exp && null != exp.getClass() && null != exp.getClass().getName()) {
                            errmessage = exp.getClass().getName();
                        } else {
                            errmessage = "unknown";
                        }
                    }
                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR", errmessage);
                    exp.printStackTrace();
                }
            }
        }
    }

    /**
     * Chains down to the five-argument form. This overload fills the URL with current_url, the
     * next turns langyanEnable off, and the next leaves the receiver tag empty.
     */
    @Override
    public void Ch4omeLiteAsyncReport(String webview_action, String user_action) {
        Ch4omeLiteAsyncReport(String.valueOf(current_url), webview_action, user_action);
    }

    @Override
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action) {
        Ch4omeLiteAsyncReport(url, webview_action, user_action, false);
    }

    @Override
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action, boolean langyanEnable) {
        Ch4omeLiteAsyncReport(url, webview_action, user_action, langyanEnable, "");
    }

    public static final String DEFAULT_QTT_JS = "https://static.newsapp.example/npm/performance/performance.js";

    public static final String DEFAULT_TRACE_JS = "//cdn.adnet.example/trace/trace.js?auto=1";

    public static final String DEFAULT_JY_URL = "http://site-api.adnet.example/external";

    public static final String ERROR_AD_PAGE = "https://cfg.adnet.example/reqhd?adslotid=7946320";

    public static final String DEFAULT_ERROR_PAGE = "file:///android_asset/www/error.html";

    /**
     * Builds one report and sends it asynchronously. It does nothing until passSelf has supplied a
     * model. op1 carries the event name and op2 the URL, and "_t" is milliseconds since
     * begin_time; a report 2500 ms after loadUrl carries "_t"="2500".
     */
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action, boolean langyanEnable, String alterRcvTag) {
        final long current_time = System.currentTimeMillis();
        AdsObject model = getAdsObject();
        if (model == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();

        // langyanEnable adds three fields: a fixed opt_lyr value, the domain of the URL and the
        // source "cpc".
        if (langyanEnable) {
            //为灵秀提供观测点
            params.put("opt_lyr", "android_cpc_sdk_lpload");
            params.put("opt_domain", NetUtils.getDomainName(url));
            params.put("opt_source", "cpc");
        }

        params.put("op1", webview_action);
        params.put("op2", String.valueOf(url));
        // "NONE" is the marker for no detail, so op3 is left out for it and for empty values.
        if (!TextUtils.isEmpty(user_action) && !"NONE".equals(user_action)) {
            params.put("op3", user_action);
        }


        String memberid = (String) model.getStash("memberid");
        if (!TextUtils.isEmpty(memberid)) {
            params.put("opt_memberid", memberid);
        }
        params.put("_t", String.valueOf(current_time - begin_time));
        if (!TextUtils.isEmpty(model.getAppName()))
            params.put("opt_appname", model.getAppName());
        if (!TextUtils.isEmpty(model.getPackageName()))
            params.put("opt_package", model.getPackageName());
        if (mClickTime > 0) {
            params.put("opt_click_to_now", String.valueOf(current_time - mClickTime));
        }
        if (model.native_material != null)
            params.put("opt_siteid", String.valueOf(model.native_material.site_id));
        params.put("opt_isx5", "0");
        params.put("opt_play_type", getAdsObject().getPlayType());
        // "1" means the report was built off the main thread, for example from a download
        // callback.
        params.put("opt_isasyn", Looper.myLooper() == Looper.getMainLooper() ? "0" : "1");
        params.put("opt_prefetch_html", GlobalConfig.getInstance().isWebviewPrefetchHtml() ? "1" : "0");
        params.put("opt_use_cache", mUsedCache ? "1" : "0");
        params.put("opt_use_qkcache", null == mQKCache ? "" : mQKCache.toString());
        params.put("opt_intercept_request_time", String.valueOf(mInterceptRequestTime));
        if (mDeeplinkType != DEEPLINK_OF_DEFAULT) {
            params.put("opt_deeplink_type", String.valueOf(mDeeplinkType));
        }
        // An empty alterRcvTag falls back to the stashed "alter_rcv_tag", and then to "lpload".
        String mOptAlterRcvTag = TextUtils.isEmpty(alterRcvTag) ? model.getStash("alter_rcv_tag", "lpload") : alterRcvTag;
        NetUtils.AsyncRcvReport(getContext(),
                model,
                mOptAlterRcvTag,
                params
        );
    }


    /**
     * "onResume" resumes the WebView's JavaScript timers. Every phase name, including that one, is
     * passed on to JSCallback.
     */
    @Override
    public void loadLifeCycle(String loc) {
        if ("onResume".equals(loc)) {
            resumeTimers();
        }
        if (mJSCallback != null)
            mJSCallback.loadLifeCycle(loc);
    }

    @Override
    public String getCurPageUrl() {
        return getUrl();
    }

    /**
     * Runs script without going through this class's loadUrl, so begin_time, current_url and the
     * load reports stay untouched. API 19+ uses evaluateJavascript and ignores the result; older
     * versions use the base loadUrl. Empty input is ignored.
     */
    @Override
    public void loadJs(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } else {
                super.loadUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.asyncReportException(this, "exp_Ch4omeLite_loadJs", e.getMessage(), e);
        }
    }

    @Override
    public void setClickTime(long clickTime) {
        mClickTime = clickTime;
    }

    @Override
    public long getClickTime() {
        return mClickTime;
    }

    /**
     * 这是真正的 LoadURL 逻辑
     *
     * @param url
     */
    @Override
    public void realLoadURL(String url) {
        // Goes straight to the base WebView loader, skipping cache substitution, tracking state
        // and deeplink routing.
        super.loadUrl(url);
    }

    /**
     * Resets begin_time and swaps in a preload cache URL when WebPreloadManager has one. It then
     * sets current_url and the JS target and marks the load normal. URLs shorter than four
     * characters are only reported, other non-web schemes are handed to the system, and http(s) or
     * javascript URLs load in the view.
     */
    @Override
    public void loadUrl(String url) {
        begin_time = System.currentTimeMillis();
        String cacheUrl = WebPreloadManager.getInstance().getCacheUrlByExtra(url, datamodel == null ? null : datamodel.getExpFeature());
        // On a cache hit, the original URL is still fetched with a GET whose result is discarded,
        // while the view loads the cache URL.
        if (!TextUtils.isEmpty(cacheUrl)) {//命中了缓存
            HttpLite.get().doGetRequest(url, null, null);
            url = cacheUrl;
        }
        current_url = url;
        if (null != mJSCallback) {
            mJSCallback.setTargetUrl(current_url);
        }
        // Only the first load sets a default click time, so later loads keep measuring from that
        // first click.
        if (mClickTime <= 0) mClickTime = begin_time;
        PAGE_LOAD_NORMAL_FLAG = true;//标记页面正常加载
        // For example "abc" (three characters) is reported as an invalid URL, and nothing is
        // loaded.
        if (url != null && url.length() < 4) {
            LogMan.e("Ch4omeLite","bad protocol");
            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_INVALID_URL, "NONE");
        } else if (url != null && !url.substring(0, 4).equals("http") && !url.startsWith("javascript")) {
            Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_DPLINK", "NONE");
            LogMan.d("loadUrl", "\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
            Intent intent = null;
            if (url.startsWith("aiclkdp://")) {
                LogMan.i("Ch4omeLite","aiclkdp protocol matches, perform native jump");
                // When MagicJumper handles an aiclkdp link, intent stays null and no activity is
                // started here. Without a model the link is dropped as well.
                if (datamodel != null && !ICliUtils.MagicJumper.aiclkdpHandle(getContext(), url, datamodel)) {
                    LogMan.i("Ch4omeLite","failed to parse deeplink, fallback to action_view");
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
                // aiclkdp 已被原生处理时无需再启动 Activity
                if (intent != null)
                    grand.startActivity(intent);
            } catch (Exception e) {
                BugMan.asyncReportException(this, "exp_Ch4omeLite_loadUrl", e.getMessage(), e);
            }
            // The listener is told the request is done even though nothing loads in the view, so
            // the host can close or move on.
            if (null != mListener)
                mListener.onCh4omeRequestFinish(this);

        } else {
            Ch4omeLiteAsyncReport(current_url, Ch4omeLite.REPORT_LANDPAGE_BEGIN, "NONE");
            if (null != mListener)
                mListener.onLoadBegin(Ch4omeLite.this, current_url);
            // Hook that runs after the BEGIN report and listener call, right before the real load.
            // It is empty here.
            beforeloadUrl(url);
            super.loadUrl(url);
        }
    }

    protected void beforeloadUrl(String url) {

    }

    @Override
    public JSCallback getJSCallback() {
        return mJSCallback;
    }

    /**
     * Registers any object under the given name without checks. It works like the "cpcAndroid"
     * registration in onCh4omeLiteInit.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object jsr, String alias) {
        addJavascriptInterface(jsr, alias);
    }

    @Override
    public ViewGroup.LayoutParams getViewParams() {
        return getLayoutParams();
    }

    @Override
    public void setViewParams(ViewGroup.LayoutParams params) {
        setLayoutParams(params);
    }

    /**
     * Callbacks to the host. This class calls the title, download-start, resizing, request-finish,
     * load-begin and load-finish methods directly, and passes the listener to
     * ChromeDownloadListener through resetResource.
     */
    public interface WebViewEventListener {
        void onTitleAvailable(IWebviewProxy webview, String title, Bundle extraBundle);

        void onDownloadFileStart(Bundle bundle);//文件开始下载反馈

        void onDownloadFileProgress(Bundle extraBundle);

        void onDownloadFileFinish(Bundle extraBundle);

        void onDownloadFileFailed(Bundle extraBundle);

        void onCh4omeResizing(IWebviewProxy webview, int target_height, int target_width);

        /**
         * Called only for non-web URLs handed to the system by loadUrl.
         */
        void onCh4omeRequestFinish(IWebviewProxy webview);//请求发送完成，对于非http协议或者跳转 对开发者无意义

        /**
         * Called with current_url, which may already be the preload cache URL.
         */
        void onLoadBegin(IWebviewProxy webview, String currentUrl);

        /**
         * effectUrl is the URL that actually finished, which can be a redirect target. currentUrl
         * is the URL this view asked to load.
         */
        void onLoadFinish(IWebviewProxy webview, String effectUrl, String currentUrl);
    }

}
