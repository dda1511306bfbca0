/*
 * Drives GuessAppItemView, an item for trying an app and voting on it for coins, against a local
 * AdNetworkStub. The path runs through download, install broadcast, launch, a 180-second trial and
 * the vote. Views are found by text prefix through a depth-first search. await advances the main
 * looper's clock 10 ms per round. install registers a launcher activity so a package counts as
 * installed. The tests check vote percentages, coin toasts, the voted-apps record and the failure
 * toasts.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class GuessAppItemViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AdNetworkStub stub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        stub = new AdNetworkStub(tmp.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static counter, reset so every test starts from zero.
        TaskCenterPresenter.sGuessAppRightNum = 0;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Up to 500 rounds of a 10 ms sleep plus 10 ms of looper time, so delayed posts also advance;
     * fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Search id g1, the given member id and package, and an APK URL on the stub named after the
     * package. material is spliced into native_material, so it must be empty or start with a
     * comma.
     */
    private GuessAppItemView item(String pkg, String member, String material) throws Exception {
        return new GuessAppItemView(activity, AdsObject.fromICliBundle(new ICliBundle("{\"search_id\":\"g1\",\"stash\":{\"memberid\":\""
                + member + "\"},\"native_material\":{\"app_package\":\"" + pkg + "\",\"download_url\":\"http://cdn.adnet.example/"
                + pkg + ".apk\"" + material + "}}")));
    }

    /**
     * Depth-first, parent before children; returns the first view of the type that passes the
     * test, or null.
     */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Prefix match, so "我很喜欢1" finds a result label like 我很喜欢100% but not the plain 我很喜欢 button.
     */
    private static TextView text(View root, String prefix) {
        return find(root, TextView.class, t -> t.getText().toString().startsWith(prefix));
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The coin toast is a custom view, so its text is searched inside the toast's view.
     */
    private static boolean coinToastHas(String text) {
        return ShadowToast.getLatestToast() != null && text(ShadowToast.getLatestToast().getView(), text) != null;
    }

    /**
     * Adds a launcher activity for the package to the shadow package manager, so the app looks
     * installed and can be started.
     */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** 打开应用，体验满倒计时后投票 */
    private View tryAndVote(View root, boolean like) throws Exception {
        text(root, "打开").performClick();
        // 181 seconds of looper time passes the 180-second trial required before voting.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        text(root, like ? "我很喜欢" : "感觉一般").performClick();
        return root;
    }

    @Test
    public void downloadOpenAndVoteForCoins() throws Exception {
        Files.write(tmp.getRoot().toPath().resolve("com.example.guess.apk"), new byte[2048]);
        List<EventMsg> events = new ArrayList<>();
        Observer observer = (o, msg) -> events.add((EventMsg) msg);
        EventBus.get().register(observer);
        View root = item("com.example.guess", "m1", ",\"class_name\":\"工具\"").getView();
        activity.setContentView(root);
        assertNotNull(text(root, "工具"));

        // A vote before downloading only shows a toast.
        text(root, "我很喜欢").performClick();
        assertTrue(toastIs("下载并体验后才能评价哦"));
        // The DownloadBar2 trigger starts the download; completion shows up as the installer
        // activity launch.
        find(root, DownloadBar2.class, b -> true).getDownloadTrigger().performClick();
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity.getApplication()).getNextStartedActivity().getType());
        install("com.example.guess");
        // After install, the package-added broadcast is expected to reveal the open button.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.guess")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, text(root, "打开").getVisibility());

        text(root, "打开").performClick();
        assertEquals("com.example.guess", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        text(root, "我很喜欢").performClick();
        // After opening, a vote before the trial ends is refused with a toast.
        assertTrue(toastIs("体验180秒后才能评价哦"));
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        text(root, "我很喜欢").performClick();
        await(() -> coinToastHas("+20金币"));
        EventBus.get().unRegister(observer);
        // As the only voter, the like share is 100% and so-so 0%. The vote area is then hidden,
        // the package is stored in sp_voted_apps and EventBus receives code 37 with the package.
        assertEquals("我很喜欢100%", text(root, "我很喜欢1").getText().toString());
        assertEquals("感觉一般0%", text(root, "感觉一般0").getText().toString());
        assertEquals(View.GONE, ((View) text(root, "感觉一般").getParent()).getVisibility()); // 投票区已隐藏
        assertTrue(UniBundle.getStrings("sp_voted_apps").contains("com.example.guess"));
        assertTrue(events.stream().anyMatch(e -> e.what == 37 && "com.example.guess".equals(e.obj)));

        // A new item for the same package and member, without class_name, shows 精选应用; voting again
        // gives the no-repeat toast.
        View again = item("com.example.guess", "m1", "").getView();
        assertNotNull(text(again, "精选应用"));
        tryAndVote(again, true);
        await(() -> toastIs("不能重复评价"));
    }

    @Test
    public void voteResultBranches() throws Exception {
        install("com.example.vote");
        // Members v0 to v5 vote like, like, then four times so-so, and each item waits for the
        // task-complete text.
        boolean[] votes = {true, true, false, false, false, false};
        View[] results = new View[votes.length];
        for (int i = 0; i < votes.length; i++) {
            results[i] = tryAndVote(item("com.example.vote", "v" + i, "").getView(), votes[i]);
            View result = results[i];
            await(() -> text(result, "恭喜你完成任务") != null);
            // Only the third vote, the first so-so one, is expected to pay the +5 consolation.
            if (i == 2) await(() -> coinToastHas("安慰金") && coinToastHas("+5金币"));
        }
        // 2:1 时投“一般”猜错：喜欢比例向上取整 67，拿安慰金
        assertEquals("我很喜欢67%", text(results[2], "我很喜欢6").getText().toString());
        assertEquals("感觉一般33%", text(results[2], "感觉一般3").getText().toString());
        // 2:4 时向下取整 33
        assertEquals("我很喜欢33%", text(results[5], "我很喜欢3").getText().toString());
        // Result 2 shows the failed guess and result 5, at 2 likes to 4 so-so, the successful one.
        await(() -> text(results[2], "竞猜失败") != null && text(results[5], "恭喜你竞猜成功") != null);

        GuessAppItemView item = item("com.example.vote", "x", "");
        // Code 3 and a null result both give the rating-failed toast. So does a vote after the
        // stub stops.
        item.onVoteResult(VoteResult.fromJson("{\"code\":3}"));
        assertTrue(toastIs("评价失败"));
        item.onVoteResult(null);
        assertTrue(toastIs("评价失败"));
        stub.stop();
        tryAndVote(item.getView(), true);
        await(() -> toastIs("评价失败"));
    }
}
