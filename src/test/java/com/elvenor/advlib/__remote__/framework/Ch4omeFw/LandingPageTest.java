/*
 * Robolectric test run twice, with Ch4omeLite and with X5WebView, asserting the same outcomes for
 * both. Each test opens a view with an ad built from JSON, calls the system WebView's client and
 * chrome client directly, and checks the requests the AdNetworkStub received, the scripts
 * injected, the listener events and the activities started. Reports are awaited by polling while
 * idling the main looper, since they arrive asynchronously.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.preload.interceptor.H5CacheLookup;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.trdparty.tencent.QQDLHelper;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialogNew;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.stubs.AdNetworkStub;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** 两个落地页（系统 WebView 上的 Ch4omeLite、X5 上的 X5WebView）做同样的事 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LandingPageTest {
    private static final String PAGE = "http://cdn.adnet.example/lp/index.html";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every script given to loadJs, in order, recorded by the subclasses built in open.
     */
    private final List<String> scripts = new ArrayList<>();
    /**
     * Last argument array per listener method name; a repeat call replaces the earlier entry.
     */
    private final Map<String, Object[]> events = new HashMap<>();
    private AdNetworkStub stub;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * True in the X5WebView run; picks the view class and the expected opt_isx5.
     */
    private final boolean x5;
    private IWebviewProxy web;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> views() {
        return Arrays.asList(new Object[]{"Ch4omeLite"}, new Object[]{"X5WebView"});
    }

    public LandingPageTest(String view) {
        x5 = "X5WebView".equals(view);
    }

    @Before
    public void setUp() throws Exception {
        Map<String, Object> tbs = new HashMap<>();
        tbs.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false"); // tbssdk 不去问腾讯的服务器（内核下载、日志上报）
        QbSdk.initTbsSettings(tbs);
        // The AdNetworkStub gets the temporary folder; tests write the files they later ask for,
        // the apk and qr.png, into it.
        stub = new AdNetworkStub(tmp.getRoot());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** 一个带广告和记录监听的落地页，挂在 Activity 上 */
    private void open(String material, String ad) throws Exception {
        // Either view is subclassed so each script is recorded before it is passed on.
        web = x5 ? new X5WebView(activity) {
            @Override
            public void loadJs(String js) {
                scripts.add(js);
                super.loadJs(js);
            }
        } : new Ch4omeLite(activity) {
            @Override
            public void loadJs(String js) {
                scripts.add(js);
                super.loadJs(js);
            }
        };
        activity.setContentView((View) web);
        // The ad always has search_id s1 and app_package com.adv.app; ad adds top-level fields,
        // material adds fields inside native_material. Example: open("", ",\"ad_type\":16") builds
        // {"search_id":"s1","ad_type":16,"native_material":{"app_name":"Adv","app_package":"com.adv.app"}}.
        ad().passSelf(AdsObject.fromICliBundle(new ICliBundle("{\"search_id\":\"s1\"" + ad + ",\"native_material\":{"
                + "\"app_name\":\"Adv\",\"app_package\":\"com.adv.app\"" + material + "}}")));
        // The listener is a dynamic proxy that stores each call's arguments in events under the
        // method's name.
        web.setWebViewEventListener((Ch4omeLite.WebViewEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Ch4omeLite.WebViewEventListener.class}, (p, m, a) -> events.put(m.getName(), a)));
    }

    private ICh4omeLike ad() {
        return (ICh4omeLike) web;
    }

    /** 真正加载页面的系统 WebView：X5 没有内核时是它包着的那个 */
    private WebView sys() {
        return x5 ? (WebView) ((X5WebView) web).getView() : (WebView) web;
    }

    /** 系统 WebView 的 client；X5 时是 tbssdk 的转接层，它再调 X5WebView 的 client */
    private WebViewClient client() {
        // Tests invoke the client's callbacks themselves; shadowOf reads the client set on the
        // system WebView.
        return shadowOf(sys()).getWebViewClient();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds 50 ms apart, about 5 s, idling the main looper each round so posted
        // callbacks run while reports arrive.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the failure message lists every request received.
        assertTrue(String.valueOf(stub.received()), done.getAsBoolean());
    }

    /** 替身收到的 op1（或路径）为 what 的请求 */
    private Uri find(String what) {
        for (String url : stub.received()) {
            Uri uri = Uri.parse(url);
            // Matches op1 or the path, so reports and plain requests such as /lp/index.html are
            // awaited alike.
            if (what.equals(uri.getQueryParameter("op1")) || what.equals(uri.getPath())) return uri;
        }
        return null;
    }

    private Uri await(String what) throws Exception {
        waitFor(() -> find(what) != null);
        String isx5 = find(what).getQueryParameter("opt_isx5");
        // A report that has opt_isx5 must say "1" in the X5 run and "0" otherwise.
        assertTrue(isx5 == null || isx5.equals(x5 ? "1" : "0"));
        return find(what);
    }

    /** 装上一个应用，handles 不为空时它能处理这个 Intent */
    private void install(String pkg, Intent handles) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Makes getPackageInfo, and so APKUtils.checkApkExist, see the package.
        shadowOf(activity.getPackageManager()).installPackage(info);
        if (handles == null) return;
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        // Lets queryIntentActivities and startActivity resolve this Intent to the app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handles, resolve);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent started() {
        // Pops the next started Intent, so successive calls see launches in order; null when none
        // remain.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static String read(WebResourceResponse response) {
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    private static WebResourceRequest request(String url) {
        // Every method of this WebResourceRequest proxy returns the URL's Uri, which is what
        // getUrl needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void loadsThePageAndReportsItsProgress() throws Exception {
        // Two click URLs and exp_feature 801; the capture report later names the first in the X5
        // run and the second in the system run.
        open(",\"clk\":[\"http://collect.adnet.example/clk?x=1\",\"http://rcv.adnet.example/clk?x=1\"]", ",\"exp_feature\":\"801\"");
        web.loadWebUrl(PAGE);
        assertEquals(PAGE, shadowOf(sys()).getLastLoadedUrl());
        // Starting the load reports BEGIN with search id s1, and onLoadBegin gets the URL as
        // second argument.
        Uri begin = await(Ch4omeLite.REPORT_LANDPAGE_BEGIN);
        assertEquals("s1", begin.getQueryParameter("search_id"));
        assertEquals(x5 ? "1" : "0", begin.getQueryParameter("opt_isx5"));
        assertEquals(PAGE, events.get("onLoadBegin")[1]);

        // After onPageFinished the view reports OK and injects the trace loader first, then the
        // performance script; onLoadFinish gets the URL third.
        client().onPageFinished(sys(), PAGE);
        await(Ch4omeLite.REPORT_LANDPAGE_OK);
        assertTrue(scripts.get(0).contains("s.src='" + Ch4omeLite.DEFAULT_TRACE_JS + "'"));
        assertTrue(scripts.get(1).contains("/npm/performance/performance.js"));
        assertEquals(PAGE, events.get("onLoadFinish")[2]);
        shadowOf(sys()).getWebChromeClient().onReceivedTitle(sys(), "Title");
        assertEquals("Title", events.get("onTitleAvailable")[1]);
        // Advancing the looper clock 2 s releases the delayed capture report.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Uri capture = await("REPORT_LANDPAGE_CAPTURE");
        assertEquals(x5 ? "http://collect.adnet.example/clk?x=1" : "http://rcv.adnet.example/clk?x=1", capture.getQueryParameter("onclk"));

        // The page sees a JS interface named cpcAndroid whose getTargetUrl answer is the page.
        JSCallback js = (JSCallback) shadowOf(sys()).getJavascriptInterface("cpcAndroid");
        assertEquals(PAGE, js.fetchInfo("getTargetUrl"));
        web.loadLifeCycle("onResume");
        assertTrue(scripts.get(2).contains("lifeCycle('onResume')"));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the BADURL report carries the failing URL in op3.
        client().onReceivedError(sys(), -2, "host lookup", PAGE);
        assertEquals(PAGE, await(Ch4omeLite.REPORT_LANDPAGE_BADURL).getQueryParameter("op3"));
        // A 500 response sends three reports, the last with the page in op2.
        client().onReceivedHttpError(sys(), request(PAGE), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        await("REPORT_LANDPAGE_500");
        await("REPORT_LANDPAGE_ERR_500");
        assertEquals(PAGE, await("WEBVIEW_FAILED").getQueryParameter("op2"));

        // With cfg_add_tk set in the advlib_unibundle preferences, the cfg URL is loaded with a tk
        // parameter appended.
        activity.getSharedPreferences("advlib_unibundle", 0).edit().putBoolean("cfg_add_tk", true).commit();
        web.loadWebUrl("http://cfg.adnet.example/reqhd?adslotid=1");
        assertEquals("http://cfg.adnet.example/reqhd?adslotid=1&tk=a3f7b5d1c2e9", shadowOf(sys()).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, sys().getSettings().getMixedContentMode());

        web = x5 ? new X5WebView(activity) : new Ch4omeLite(activity); // 广告还没 passSelf 就加载
        web.loadWebUrl(PAGE);
        assertEquals(PAGE, shadowOf(sys()).getLastLoadedUrl());
    }

    @Test
    public void weChatLinkReportsTheStayAndTheReturn() throws Exception {
        open("", "");
        // The WeChat package is installed with an activity for the link, so the view can open it.
        install("com.tencent.mm", view("weixin://dl/business"));
        assertTrue(client().shouldOverrideUrlLoading(sys(), "weixin://dl/business"));
        assertEquals("weixin://dl/business", started().getDataString());
        // A 1 ms tick releases MEANTIME; each later 5 s step releases the next report: SHORT, then
        // STAYINWX with the order-fans request, then LONG.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        await(Ch4omeLite.REPORT_USER_STAYINWX_MEANTIME);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(Ch4omeLite.REPORT_USER_STAYINWX_SHORT);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(Ch4omeLite.REPORT_USER_STAYINWX);
        assertEquals("s1", await("/external/site/order-fans").getQueryParameter("search_id"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(Ch4omeLite.REPORT_USER_STAYINWX_LONG);
        ((View) web).setVisibility(View.INVISIBLE);
        ((View) web).setVisibility(View.VISIBLE);
        // Hiding and showing the view counts as the return: BACK has opt_deeplink_type 0 and the
        // last script calls backClient.
        assertEquals("0", await(Ch4omeLite.REPORT_USER_STAYINWX_BACK).getQueryParameter("opt_deeplink_type"));
        assertTrue(scripts.get(scripts.size() - 1).contains("backClient"));
    }

    @Test
    public void deepLinksTakeTheirBranches() throws Exception {
        // yin_liu 1 in the material and ad_type 16 on the ad set up the branches checked below.
        open(",\"yin_liu\":1", ",\"ad_type\":16");
        // Without WeChat installed the link is still consumed and NO_WX is reported.
        assertTrue(client().shouldOverrideUrlLoading(sys(), "weixin://dl/business"));
        await(Ch4omeLite.REPORT_USER_STAYINWX_NO_WX);

        // A tel: link is started as an Intent and starts the STAYINDEALER reports.
        assertTrue(client().shouldOverrideUrlLoading(sys(), "tel:10086"));
        assertEquals("tel:10086", started().getDataString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        await(Ch4omeLite.REPORT_USER_STAYINDEALER_MEANTIME);

        install("com.yl.app", view("ylapp://open"));
        assertTrue(client().shouldOverrideUrlLoading(sys(), "ylapp://open"));
        assertEquals("ylapp://open", started().getDataString());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(Ch4omeLite.TRACE_TYPE_STATYIN_YINLIU, await(Ch4omeLite.REPORT_USER_STAYIN_YINLIU_15).getQueryParameter("t"));

        install("com.adv.app", null);
        // No pkg, so MagicJumper uses com.adv.app and opens the decoded dp inside it.
        assertTrue(client().shouldOverrideUrlLoading(sys(), "aiclkdp://open?dp=advapp%3A%2F%2Fhome"));
        Intent inApp = started();
        assertEquals("com.adv.app", inApp.getPackage());
        assertEquals("advapp://home", inApp.getDataString());
        // com.none is not installed, so MagicJumper gives false and the raw aiclkdp URL is started
        // instead.
        assertTrue(client().shouldOverrideUrlLoading(sys(), "aiclkdp://open?pkg=com.none"));
        assertEquals("aiclkdp://open?pkg=com.none", started().getDataString());

        // An .apk link is taken over rather than loaded, reported with t incite_game, and starts
        // nothing.
        assertTrue(client().shouldOverrideUrlLoading(sys(), "http://cdn.adnet.example/game.apk"));
        assertEquals("incite_game", await("URL_EXCEPTION_DOWNLOAD").getQueryParameter("t"));
        assertNull(started());
        assertFalse(client().shouldOverrideUrlLoading(sys(), PAGE));

        // A market: link given to loadWebUrl is started as an Intent, reported as DPLINK, and
        // fires onCh4omeRequestFinish.
        web.loadWebUrl("market://details?id=com.adv.app");
        assertEquals("market://details?id=com.adv.app", started().getDataString());
        await(Ch4omeLite.REPORT_LANDPAGE_DPLINK);
        assertTrue(events.containsKey("onCh4omeRequestFinish"));
    }

    @Test
    public void interceptsCachedPreloadedAndInternalRequests() throws Exception {
        // 100016 is H5CacheLookup.FEATURE_WEB_CACHE.
        open("", ",\"exp_feature\":\"100016\"");
        File js = new File(activity.getFilesDir(), "h5cache/cdn.adnet.example/lp/app.js");
        js.getParentFile().mkdirs();
        Files.write(js.toPath(), "var a=1;".getBytes());
        // A file at filesDir/h5cache/<host><path> answers the matching request.
        WebResourceResponse cached = client().shouldInterceptRequest(sys(), "http://cdn.adnet.example/lp/app.js");
        assertEquals("var a=1;", read(cached));

        // A page stored as cacheDir/webpreload/<md5 of URL>.html makes loadWebUrl add qk_preload=1
        // and answer that URL from the file.
        File page = new File(activity.getCacheDir(), "webpreload/" + H5CacheLookup.md5(PAGE) + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>preloaded</p>".getBytes());
        web.loadWebUrl(PAGE);
        String loaded = shadowOf(sys()).getLastLoadedUrl();
        assertEquals(PAGE + "?qk_preload=1", loaded);
        // The page path still reaches the AdNetworkStub.
        await("/lp/index.html");
        assertEquals("<p>preloaded</p>", read(client().shouldInterceptRequest(sys(), loaded)));

        // The internal host is answered locally: sdkinfo gives JSON with sdk_version, any other
        // path gives text containing -1.
        String info = read(client().shouldInterceptRequest(sys(), "http://qukansdk_internal/sdkinfo"));
        assertTrue(info, info.contains("\"sdk_version\":\"2.280\""));
        assertTrue(read(client().shouldInterceptRequest(sys(), "http://qukansdk_internal/other")).contains("-1"));
        // An uncached file gives null, so the WebView fetches it.
        assertNull(client().shouldInterceptRequest(sys(), "http://cdn.adnet.example/lp/other.js"));
    }

    @Test
    public void startDownloadOpensInstallsOrDownloadsTheApp() throws Exception {
        String name = x5 ? "lp-x5.apk" : "lp-adv.apk"; // 下载记录在进程里留着，两个视图各下各的
        String apk = "http://cdn.adnet.example/" + name;
        // These flags drive startDownload through the branches below in turn.
        open(",\"sub_category\":2", ",\"add_coin_with_install\":true,\"qq_download\":true");
        install(QQDLHelper.QQDL_PACKAGE, null);
        ad().startDownload(apk);
        assertEquals("tmast://appdetails?pname=com.adv.app", started().getDataString());
        shadowOf(activity.getPackageManager()).deletePackage(QQDLHelper.QQDL_PACKAGE);

        // Once the advertised app has a launcher activity, startDownload opens it and reports
        // REPORT_OPEN_APP.
        install("com.adv.app", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.adv.app"));
        ad().startDownload(apk);
        assertEquals("com.adv.app", started().getComponent().getPackageName());
        await("REPORT_OPEN_APP");
        shadowOf(activity.getPackageManager()).deletePackage("com.adv.app");
        File done = tmp.newFile("done.apk");
        Files.write(done.toPath(), new byte[100]);
        // A 100-byte file plus a saved record with totalBytes 100 is what a finished download of
        // done.apk looks like.
        DownloadEntity entity = new DownloadEntity();
        entity.downloadKey = ad().getAdsObject().getDownloadKey("http://cdn.adnet.example/done.apk");
        entity.storagePath = done.getParent();
        entity.fileName = done.getName();
        entity.totalBytes = 100;
        DownloadDao.getInstance(activity).save(entity);
        ad().startDownload("http://cdn.adnet.example/done.apk");
        // The started Intent carries the file's URI, and NOT_INSTALLED is reported.
        assertEquals(Uri.fromFile(done), started().getData());
        await("REPORT_DOWNLOAD_NOT_INSTALLED");

        // A 64 KiB file under the apk's name goes into the folder given to the AdNetworkStub
        // before downloading.
        Files.write(new File(tmp.getRoot(), name).toPath(), new byte[64 * 1024]);
        ad().startDownload(apk);
        // A new download shows InciteDialogNew.
        assertTrue(ShadowDialog.getLatestDialog() instanceof InciteDialogNew);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ad().getAdsObject().getDownloadKey(apk), ((Bundle) events.get("onDownloadFileStart")[0]).getString("downloadKey"));
        await("REPORT_DOWNLOAD_START");
        waitFor(() -> events.containsKey("onDownloadFileFinish"));
        assertEquals(100, ((Bundle) events.get("onDownloadFileProgress")[0]).getInt("progress"));
        assertTrue(((Bundle) events.get("onDownloadFileFinish")[0]).getString("filePath").endsWith(".apk"));
        // Event 23 with the package, as DownloadMan posts on install, closes the dialog.
        EventBus.get().postEvent(new EventMsg(23, "com.adv.app"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backKeyGoesBackClosesOrGuidesToTheAppstore() throws Exception {
        open("", ",\"exp_feature\":\"409\"");
        web.loadWebUrl(PAGE);
        client().onPageFinished(sys(), PAGE);
        shadowOf(sys()).setCanGoBack(true);
        // A page that can go back consumes the key with one goBack.
        assertTrue(web.keyDownEventCallBack());
        assertEquals(1, shadowOf(sys()).getGoBackInvocations());

        UniBundle.putLong("sp_time_app_add", System.currentTimeMillis());
        // With an install time recorded, the key instead shows the guide dialog and reports it
        // with t sdk_incite.
        assertTrue(web.keyDownEventCallBack());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("sdk_incite", await("SHOW_LANDPAGE_GUIDE_TO_APPSTORE").getQueryParameter("t"));
        // Confirming opens the host app's market page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());

        // A fresh ad without feature 409 and without onPageFinished does not consume the key and
        // reports the uncared click and the exit.
        open("", "");
        web.loadWebUrl(PAGE);
        assertFalse(web.keyDownEventCallBack());
        await(Ch4omeLite.REPORT_USER_UNCARE_CLICK);
        await(Ch4omeLite.REPORT_LANDPAGE_EXIT);
    }

    /** 长按页面，返回弹出的选项列表的第一项 */
    private TextView longPressFirstItem() {
        // The long press must be consumed and open a dialog; the first row of its first content
        // child is returned.
        assertTrue(shadowOf(sys()).getOnLongClickListener().onLongClick(sys()));
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void longPressOnAQrCodeSavesItAndOpensWeChatScan() throws Exception {
        // qr.png goes into the temporary folder, named as the hit-test URL ends.
        Files.write(tmp.newFile("qr.png").toPath(), new byte[]{1, 2, 3});
        String[] storage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        open("", "");
        // The long press lands on an image URL with imgType=wxQrcode.
        shadowOf(sys()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://img.adnet.example/qr.png?imgType=wxQrcode"));
        TextView save = longPressFirstItem();
        assertEquals("保存图片", save.getText().toString());
        save.performClick();
        // Lacking storage permission, the save reports SAVE_PERMISSION_NO and requests both
        // permissions.
        await("SAVE_PERMISSION_NO");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(storage, started().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        controller.recreate(); // 申请中转屏，Activity 重建
        // The retained PermissionFragment is found by tag on the recreated Activity; delivering
        // {0, 0}, both granted, lets the image be saved.
        controller.get().getFragmentManager().findFragmentByTag("advlib_permission").onRequestPermissionsResult(1, storage, new int[]{0, 0});
        await("REQUEST_SAVE_PERMISSION_SUCCESS");
        await("SAVE_IMG_SUCCESS");
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals("二维码已保存，请用微信扫一扫添加", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(storage);
        install("com.tencent.mm", null);
        // With permissions granted and WeChat installed, saving goes ahead at once and then opens
        // WeChat's scan screen.
        longPressFirstItem().performClick();
        await("SAVE_PERMISSION_EXIST");
        await("JUMP_WX_SCAN");
        assertEquals("com.tencent.mm.ui.LauncherUI", started().getComponent().getClassName());
        // A second insert for the second save.
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
