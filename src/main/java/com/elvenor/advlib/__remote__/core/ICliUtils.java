package com.elvenor.advlib.__remote__.core;

import android.content.Context;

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
}
