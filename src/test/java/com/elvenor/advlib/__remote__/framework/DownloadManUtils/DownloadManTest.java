/*
 * Drives DownloadMan end to end under Robolectric against a local AdNetworkStub, covering a full
 * ad download, resuming after a pause, a response without a length, and recovery after a 404. Each
 * test writes a seeded 300 KB payload into the temporary folder, which the stub is expected to
 * serve. Each test then compares the saved file with it byte for byte. Finish and failure
 * callbacks go into one shared events list. awaitEnd polls that list while draining the main
 * looper, so work the download posts back can run. The first test also follows the package-added
 * broadcast through EventBus, UniBundle and the report URLs the stub records.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.stubs.AdNetworkStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadManTest {
    /**
     * Base of every download URL; the file name is appended, so CDN + "app.apk" names the file
     * serve("app.apk") writes into the temporary folder.
     */
    private static final String CDN = "http://cdn.adnet.example/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 300 * 1024 = 307200 bytes. setUp fills it from Random(4), so the content is the same on
     * every run and is not all zero.
     */
    private final byte[] apk = new byte[300 * 1024];
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps only outcomes. Progress is ignored, finish adds "finish", and failure adds "failed "
     * plus the reason, so tests can check both order and reason, e.g. "failed HTTP 404".
     */
    private final DownloadMan.DownloadProgressListener recorder = new DownloadMan.DownloadProgressListener() {
        public void onProgress(DownloadMan man, long current, long total) {
        }

        public void onFinish(DownloadMan man, File file) {
            events.add("finish");
        }

        public void onFailed(DownloadMan man, String reason) {
            events.add("failed " + reason);
        }
    };
    private Application app;
    private AdNetworkStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Random(4).nextBytes(apk);
        // app.apk exists for every test; other names are written only by the tests that need them.
        serve("app.apk");
        stub = new AdNetworkStub(tmp.getRoot());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void serve(String name) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), apk);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, idling the main looper each round so callbacks
     * posted there run. The final assert fails the test if the condition is still false after
     * roughly five seconds.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * events is never cleared within a test, so count is a running total: awaitEnd(2) waits for a
     * second outcome after the first.
     */
    private void awaitEnd(int count) throws Exception {
        await(() -> events.size() >= count);
    }

    /** 按落地页 Ch4omeLite.startDownload 的方式建 */
    private DownloadMan build(String name) {
        // The download key comes from AdsObject.getDownloadKey for the same URL; tests later use
        // it to find the manager and its database row.
        Map<Object, Object> customMap = new HashMap<>();
        customMap.put("MAP_KEY_SEARCH_ID", "s2");
        DownloadMan man = DownloadMan.builder(app)
                .fileName(name)
                .downloadUrl(CDN + name)
                .appName("Game")
                .packageName("com.example.other")
                .logoUrl(CDN + "logo.png")
                .customMap(customMap)
                .downloadKey(new AdsObject().getDownloadKey(CDN + name))
                .build();
        man.setDownloadProgressListener(recorder);
        return man;
    }

    /**
     * Counts exact matches among the URLs the stub has received, so a repeated request shows up as
     * 2.
     */
    private long count(String url) {
        return stub.received().stream().filter(url::equals).count();
    }

    @Test
    public void adDownloadRunsToTheInstallerAndTheInstallIsMarked() throws Exception {
        // The ad JSON carries the package, the APK URL on the stub and an activation URL.
        // doStartDownload receives the DownloadBar2 whose label is checked afterwards.
        AdsObject ad = AdsObject.fromICliBundle(new ICliBundle("{\"search_id\":\"s1\",\"native_material\":{"
                + "\"app_package\":\"com.example.game\",\"download_url\":\"" + CDN + "app.apk\","
                + "\"activation_url\":\"http://rcv.adnet.example/act?id=1\"}}"));
        DownloadBar2 bar = new DownloadBar2(app);
        ad.doStartDownload(app, bar);
        String key = ad.getDownloadKey(CDN + "app.apk");
        // The running manager is fetched by key through DownloadMan.getDownloadMan, and the
        // recorder is attached there.
        DownloadMan.getDownloadMan(key).setDownloadProgressListener(recorder);
        awaitEnd(1);

        assertEquals(Collections.singletonList("finish"), events);
        assertEquals(DownloadMan.STATUS_FINISH, DownloadMan.getDownloadMan(key).getDownloadManStatus());
        // Child 1 of the bar is expected to read 安装 once the download is done.
        assertEquals("安装", ((TextView) bar.getChildAt(1)).getText().toString());
        // The database row supplies the storage path and file name, and the saved bytes must equal
        // the seeded payload.
        DownloadEntity entity = DownloadDao.getInstance(app).queryByDownloadKey(key);
        assertTrue(DownloadFileUtils.isDownloadFinish(entity));
        File file = new File(entity.storagePath, entity.fileName);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Finishing is expected to launch the package installer with a file Uri and the APK MIME
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // 安装完成：广播两次，激活地址只请求一次
        List<EventMsg> posted = new ArrayList<>();
        Observer observer = (o, msg) -> posted.add((EventMsg) msg);
        EventBus.get().register(observer);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        app.sendBroadcast(added);
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.get().unRegister(observer);
        // Exactly one message: code 23 carrying the package name.
        assertEquals(1, posted.size());
        assertEquals(23, posted.get(0).what);
        assertEquals("com.example.game", posted.get(0).obj);
        assertTrue(UniBundle.getLong("sp_time_app_add") > 0);
        // Reports are matched by their t= and search_id= parameters; await is needed because they
        // arrive asynchronously.
        await(() -> stub.received().stream().anyMatch(u -> u.contains("t=DOWNLOAD_INSTALLED") && u.contains("search_id=s1")));
        await(() -> count("http://rcv.adnet.example/act?id=1") == 1);
        assertTrue(stub.received().stream().anyMatch(u -> u.contains("t=DOWNLOAD_FINISH") && u.contains("search_id=s1")));
    }

    @Test
    public void pausedHalfWayResumesWithARangeRequest() throws Exception {
        serve("resume.apk");
        // 暂停留下的前半截；内容故意与服务器的不同，结果里还在就说明只取了后半截
        byte[] kept = new byte[apk.length / 2];
        // The partial file goes where the manager is expected to look: the app's external
        // Downloads folder, under the same file name.
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, "resume.apk");
        Files.write(file.toPath(), kept);
        DownloadMan man = build("resume.apk");
        // With half a file already present, a newly built manager reports pause.
        assertEquals(DownloadMan.STATUS_PAUSE, man.getDownloadManStatus());

        // Start, pause, start: the status is checked right after each call, so these state changes
        // are synchronous.
        man.startDownload(app, "");
        assertEquals(DownloadMan.STATUS_DOWNLOADING, man.getDownloadManStatus());
        man.setPauseState();
        assertEquals(DownloadMan.STATUS_PAUSE, man.getDownloadManStatus());
        man.startDownload(app, "");
        awaitEnd(1);

        assertEquals(Collections.singletonList("finish"), events);
        // Expected bytes: 0 to 153599 stay as kept (zeros) and 153600 to 307199 come from apk. A
        // full re-download would equal apk instead.
        byte[] expected = Arrays.copyOf(kept, apk.length);
        System.arraycopy(apk, kept.length, expected, kept.length, apk.length - kept.length);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertTrue(DownloadFileUtils.isDownloadFinish(DownloadDao.getInstance(app).queryByDownloadKey(man.getDownloadKey())));
    }

    @Test
    public void aResponseWithoutItsLengthFinishes() throws Exception {
        // Same file with a chunked query. The test expects a response of unknown length to finish
        // and still save the whole payload as chunked.apk.
        String url = CDN + "app.apk?chunked";
        // Only the builder fields this test needs are set; no app name, package or logo.
        DownloadMan man = DownloadMan.builder(app).fileName("chunked.apk").downloadUrl(url)
                .customMap(new HashMap<>()).downloadKey(new AdsObject().getDownloadKey(url)).build();
        man.setDownloadProgressListener(recorder);
        man.startDownload(app, "");
        awaitEnd(1);
        assertEquals(Collections.singletonList("finish"), events);
        DownloadEntity entity = DownloadDao.getInstance(app).queryByDownloadKey(man.getDownloadKey());
        assertTrue(DownloadFileUtils.isDownloadFinish(entity));
        assertArrayEquals(apk, Files.readAllBytes(new File(entity.storagePath, entity.fileName).toPath()));
    }

    @Test
    public void notFoundLeavesItResumable() throws Exception {
        // late.apk is not written yet, so the first request is expected to fail with 404.
        DownloadMan man = build("late.apk");
        man.startDownload(app, "");
        awaitEnd(1);
        assertEquals("failed HTTP 404", events.get(0));
        // After the failure the status falls back to pause, so a second startDownload, once the
        // file exists, runs to finish.
        assertEquals(DownloadMan.STATUS_PAUSE, man.getDownloadManStatus());

        serve("late.apk");
        man.startDownload(app, "");
        awaitEnd(2);
        assertEquals("finish", events.get(1));
    }
}
