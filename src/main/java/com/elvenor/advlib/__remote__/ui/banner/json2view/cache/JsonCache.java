/*
 * Finds a json2view template for a style, type and interaction type. It reads each file in the
 * app's files/json2view directory and returns the first one JsonCacheHelper.handleAd accepts, and
 * only then falls back to a classpath resource named after the style id. The Boolean in the result
 * marks where the template came from, which Paser uses in its error log. listFiles order is
 * unsorted, so when several files match, any one of them may win.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.cache;

import android.util.Pair;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.utils.LogMan;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Scanner;

/**
 * json2view 模板缓存：先找广告网络下发到本地目录的模板，再找 SDK 内置的模板
 */
public class JsonCache {
    public static final String CACHE_DIR = "json2view";

    /**
     * @return first 为模板内容（无可用模板时为空串），second 为 true 表示来自本地下发缓存，false 表示内置模板
     */
    public static Pair<String, Boolean> hasLocalJsonWithRecode(String styleId, int type, String interactionType) {
        // listFiles returns null when the directory does not exist, which skips straight to the
        // built-in lookup.
        File[] files = new File(ICliUtils.ContextUtil.getAppContext().getFilesDir(), CACHE_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    String json = read(new FileInputStream(file));
                    if (fits(json, styleId, type, interactionType)) {
                        return new Pair<>(json, true);
                    }
                } catch (Exception e) {
                    // An unreadable or invalid file is logged and skipped, and the search
                    // continues with the next file.
                    LogMan.w("JsonCache", "bad cached template " + file + ": " + e);
                }
            }
        }
        try {
            // For styleId s1 this looks up /json2view/s1.json; a null stream means no bundled
            // template exists for the style.
            InputStream in = JsonCache.class.getResourceAsStream("/" + CACHE_DIR + "/" + styleId + ".json");
            if (in != null) {
                String json = read(in);
                if (fits(json, styleId, type, interactionType)) {
                    return new Pair<>(json, false);
                }
            }
        } catch (Exception e) {
            LogMan.w("JsonCache", "bad built-in template " + styleId + ": " + e);
        }
        // An empty template paired with false; Paser then fails to parse it and returns null.
        return new Pair<>("", false);
    }

    private static boolean fits(String json, String styleId, int type, String interactionType) throws Exception {
        return JsonCacheHelper.handleAd(new JSONObject(json), styleId, type, interactionType);
    }

    private static String read(InputStream in) throws Exception {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token, and an empty stream gives an empty string. Closing the Scanner
            // also closes the stream that was passed in.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
