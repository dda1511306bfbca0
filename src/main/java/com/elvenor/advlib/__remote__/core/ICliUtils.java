/*
 * Static Android helpers shared across the SDK, each group in its own nested class. MagicJumper
 * checks APKUtils.checkApkExist before building an Intent. Permission requests go through a
 * retained headless Fragment that asks in onCreate, then removes itself and answers the
 * StateListener when the results arrive.
 */
package com.elvenor.advlib.__remote__.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ICliUtils {

    /**
     * 把版本号整理成可以 Double.valueOf 比较的形式：保留第一个点，去掉其余的点和非数字字符
     */
    public static String TrimVersion(String version) {
        StringBuilder sb = new StringBuilder();
        boolean dot = false;
        // String.valueOf turns null into "null", which has no digits, so a null version becomes
        // "0".
        for (char c : String.valueOf(version).toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            } else if (c == '.' && !dot) {
                // Only the first dot is kept: "2.280.1-beta" becomes "2.2801".
                dot = true;
                sb.append(c);
            }
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    public static class ContextUtil {
        /** 宿主正在运行的 Application，由 ActivityThread 取得，无需初始化 */
        public static Context getAppContext() {
            // Calls the static ActivityThread.currentApplication() by reflection; any failure
            // returns null, so callers must check for null.
            try {
                return (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * requestPermission and ImageLoaderHelper.saveImageIntoGallery each answer a request with one
     * of these two calls.
     */
    public interface StateListener {
        void onSuccess();

        void onFail();
    }

    public static class MapFactory<K, V> {
        private final Map<K, V> map = new HashMap<>();

        public MapFactory<K, V> append(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> getMap() {
            return map;
        }
    }

    public static class PhoneBrandChecker {
        public static boolean isOppo() {
            return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
        }
    }

    /** 打开已安装的应用 */
    public static void startActivity(Context context, String packageName) {
        // getLaunchIntentForPackage gives null for a package that is missing or has no launcher
        // activity, and then nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static class APKUtils {
        public static boolean checkApkExist(Context context, String packageName) {
            if (TextUtils.isEmpty(packageName)) return false;
            try {
                // getPackageInfo throws for an uninstalled package; that and any other failure
                // become false.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** 有已安装的应用能打开这个链接 */
        public static boolean checkDeeplinkSanity(Context context, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // An empty list of activities resolving ACTION_VIEW for the URL means no installed app
            // can open it.
            return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        }

        /** 落地页是赤兔/鲸鱼建站的页面（带 site_id），页面自带监测 */
        public static boolean isChiTuOrJingYu(AdsObject ad) {
            return ad != null && ad.native_material != null && ad.native_material.site_id > 0;
        }
    }

    public static class MagicJumper {
        /**
         * aiclkdp://open?pkg=包名&dp=深链：在该应用中打开深链，无 dp 时启动该应用；无 pkg 时用广告的包名。
         * 应用未安装或无法打开时返回 false
         */
        public static boolean aiclkdpHandle(Context context, String url, AdsObject ad) {
            try {
                Uri uri = Uri.parse(url);
                String pkg = uri.getQueryParameter("pkg");
                // Without pkg the ad's package is used; a null ad throws here and the call ends as
                // false.
                if (TextUtils.isEmpty(pkg)) pkg = ad.getPackageName();
                if (!APKUtils.checkApkExist(context, pkg)) return false;
                String dp = uri.getQueryParameter("dp");
                Intent intent = TextUtils.isEmpty(dp)
                        ? context.getPackageManager().getLaunchIntentForPackage(pkg)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(dp)).setPackage(pkg);
                if (intent == null) return false;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static class HTTPUtils {
        public static String guessFileName(String url, String contentDisposition, String mimeType, String defaultName, String extension) {
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // URLUtil falls back to a name starting with downloadfile when it finds nothing
            // better; the caller's default name replaces it.
            if (name.startsWith("downloadfile")) name = defaultName;
            int dot = name.lastIndexOf('.');
            // The extension is always replaced: "game.bin" with "apk" gives "game.apk", and
            // ".cfg", whose only dot is at index 0, gives ".cfg.apk".
            return (dot > 0 ? name.substring(0, dot) : name) + "." + extension;
        }
    }

    public static class DateUtils {
        public static boolean isWithInDays(long time, int days) {
            long passed = System.currentTimeMillis() - time;
            // True only for a positive time that is not in the future and is under days whole days
            // old; 24L keeps the product in long. Example: days = 1 allows up to 86,399,999 ms
            // ago.
            return time > 0 && passed >= 0 && passed < days * 24L * 3600 * 1000;
        }

        public static boolean isToday(long time) {
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(time);
            // Calendar days in the default time zone, not a 24-hour window: 23:59 yesterday is not
            // today.
            return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        }
    }

    public static class PermissionUtil {
        public static boolean lacksPermission(Context context, String[] permissions) {
            for (String permission : permissions) {
                // Stops at the first permission not granted; an empty array means nothing is
                // lacking.
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return true;
            }
            return false;
        }

        /** 通过 Activity 上一个无界面的 Fragment 申请权限，结果回给 listener */
        public static void requestPermission(Context context, String[] permissions, StateListener listener) {
            // A fragment needs an Activity, so any other context fails at once without asking.
            if (!(context instanceof Activity)) {
                listener.onFail();
                return;
            }
            PermissionFragment fragment = new PermissionFragment();
            fragment.permissions = permissions;
            fragment.listener = listener;
            ((Activity) context).getFragmentManager().beginTransaction()
                    .add(fragment, PermissionFragment.TAG).commitAllowingStateLoss();
        }

        public static class PermissionFragment extends Fragment {
            public static final String TAG = "advlib_permission";
            String[] permissions;
            StateListener listener;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Retained so the fields set by requestPermission survive an Activity recreation;
                // a retained fragment's onCreate does not run again, so the request is not
                // repeated.
                setRetainInstance(true);
                requestPermissions(permissions, 1);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
                boolean granted = results.length > 0;
                // An empty result array counts as denied; otherwise every entry must be granted,
                // e.g. {0, 0} succeeds and {0, -1} fails.
                for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                if (granted) listener.onSuccess();
                else listener.onFail();
            }
        }
    }
}
