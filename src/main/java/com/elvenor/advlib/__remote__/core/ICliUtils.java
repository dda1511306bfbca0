package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class ICliUtils {

    /**
     * 把版本号整理成可以 Double.valueOf 比较的形式：保留第一个点，去掉其余的点和非数字字符
     */
    public static String TrimVersion(String version) {
        StringBuilder sb = new StringBuilder();
        boolean dot = false;
        for (char c : String.valueOf(version).toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            } else if (c == '.' && !dot) {
                dot = true;
                sb.append(c);
            }
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    public static class ContextUtil {
        /** 宿主正在运行的 Application，由 ActivityThread 取得，无需初始化 */
        public static Context getAppContext() {
            try {
                return (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** 打开已安装的应用 */
    public static void startActivity(Context context, String packageName) {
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
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
