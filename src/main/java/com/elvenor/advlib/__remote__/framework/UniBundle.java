/*
 * Wraps one private SharedPreferences file as static typed getters and putters, looking the
 * preferences up anew on every call instead of caching them. Writes use apply(), so they reach
 * disk in the background, while a read in the same process already sees the new value.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.Set;

/**
 * SDK 的持久化存储（SharedPreferences）
 */
public class UniBundle {
    private static SharedPreferences sp() {
        return ICliUtils.ContextUtil.getAppContext().getSharedPreferences("advlib_unibundle", Context.MODE_PRIVATE);
    }

    public static long getLong(String key) {
        return sp().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sp().getBoolean(key, defaultValue);
    }

    public static Set<String> getStrings(String key) {
        // Returns null, not an empty set, when the key was never stored. GlobalConfig turns that
        // null into an empty set.
        return sp().getStringSet(key, null);
    }

    public static void putStrings(String key, Set<String> value) {
        sp().edit().putStringSet(key, value).apply();
    }
}
