/*
 * Holds one ad parsed from a JSON object whose keys match the field names, plus an optional
 * native_material block and a free-form stash map. fromICliBundle parses bundle.content and wraps
 * the ad in a fresh Response that holds only this ad. The getters that read native_material fall
 * back to 0 or null when it is absent, while getNativeMaterial throws instead. doStartDownload
 * builds or reuses a DownloadMan keyed by the download URL and toggles it, and onShowedReport and
 * onClickedReport fire GET requests at the imp and clk URLs.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.content.Context;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.core.ICliBundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 一条广告，由广告服务器的 JSON 解析而来（键名与字段名一致）
 */
public class AdsObject {
    public String search_id;
    public int ad_type;
    public String exp_feature;
    public String play_type;
    public int coin_type;
    public String download_start_source;
    public boolean add_coin_with_install;
    public boolean qq_download;
    public NativeMaterial native_material;
    /**
     * Filled from the JSON "stash" object and by putStash. Values are raw JSON values, so a JSON
     * null is stored as JSONObject.NULL, not as Java null.
     */
    private final Map<String, Object> stash = new HashMap<>();
    /**
     * Left null for ads built by fromJson alone; getAds then returns a one-element list holding
     * just this ad.
     */
    private Response responseReference;

    public static class NativeMaterial {
        public String title;
        public String app_name;
        public String app_package;
        public String app_logo;
        public String class_name;
        public String activation_url;
        public String download_url;
        public long site_id;
        public long idea_id;
        public int yin_liu;
        public int sub_category;
        public int coin;
        /**
         * Both lists start empty, and fromJson replaces them with lists from strings(), which is
         * also empty for a missing array, so neither list is ever null after parsing.
         */
        public List<String> imp = new ArrayList<>();
        public List<String> clk = new ArrayList<>();
    }

    public static AdsObject fromICliBundle(ICliBundle bundle) throws Exception {
        // A malformed content string makes the JSONObject constructor throw, which fromICliBundle
        // passes on through its throws Exception clause.
        AdsObject ad = fromJson(new JSONObject(bundle.content));
        ad.responseReference = new Response();
        // The response holds exactly this one ad, so getAds gives [this] whether or not it came
        // through here.
        ad.responseReference.ads.add(ad);
        return ad;
    }

    static AdsObject fromJson(JSONObject json) {
        AdsObject ad = new AdsObject();
        // The opt getters return "" for a missing string, 0 for a missing number and false for a
        // missing boolean, so only native_material can stay null after parsing.
        ad.search_id = json.optString("search_id");
        ad.ad_type = json.optInt("ad_type");
        ad.exp_feature = json.optString("exp_feature");
        ad.play_type = json.optString("play_type");
        ad.coin_type = json.optInt("coin_type");
        ad.download_start_source = json.optString("download_start_source");
        ad.add_coin_with_install = json.optBoolean("add_coin_with_install");
        ad.qq_download = json.optBoolean("qq_download");
        JSONObject stash = json.optJSONObject("stash");
        if (stash != null) {
            for (Iterator<String> keys = stash.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps each value's JSON type, so numbers, booleans, nested objects and
                // arrays are stored as they are.
                ad.stash.put(key, stash.opt(key));
            }
        }
        JSONObject m = json.optJSONObject("native_material");
        // Without a native_material object the field stays null, and the getters and download and
        // report methods below treat that as no material.
        if (m != null) {
            NativeMaterial nm = new NativeMaterial();
            nm.title = m.optString("title");
            nm.app_name = m.optString("app_name");
            nm.app_package = m.optString("app_package");
            nm.app_logo = m.optString("app_logo");
            nm.class_name = m.optString("class_name");
            nm.activation_url = m.optString("activation_url");
            nm.download_url = m.optString("download_url");
            nm.site_id = m.optLong("site_id");
            nm.idea_id = m.optLong("idea_id");
            nm.yin_liu = m.optInt("yin_liu");
            nm.sub_category = m.optInt("sub_category");
            nm.coin = m.optInt("coin");
            nm.imp = strings(m.optJSONArray("imp"));
            nm.clk = strings(m.optJSONArray("clk"));
            ad.native_material = nm;
        }
        return ad;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public Response getResponseReference() {
        return responseReference;
    }

    public List<AdsObject> getAds() {
        // Falls back to a fresh one-element list when there is no response; otherwise it returns
        // the response's own mutable list.
        return responseReference == null ? Arrays.asList(this) : responseReference.ads;
    }

    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (native_material == null) {
            // The message carries search_id, which is "" when the JSON had none.
            throw new NoSuchMaterialException("no native_material in ad " + search_id);
        }
        return native_material;
    }

    public String getSearchID() {
        return search_id;
    }

    public int getAdType() {
        return ad_type;
    }

    public String getExpFeature() {
        return exp_feature;
    }

    public boolean hasExpFeature(String feature) {
        // Splits on bare commas with no trimming: for "a,b" the feature "b" matches, but for "a,
        // b" it does not, and an empty or null exp_feature never matches.
        return !TextUtils.isEmpty(exp_feature) && Arrays.asList(exp_feature.split(",")).contains(feature);
    }

    public String getPlayType() {
        return play_type;
    }

    public int getCoinType() {
        return coin_type;
    }

    public String getDownloadStartSource() {
        return download_start_source;
    }

    public boolean isAddCoinWithInstall() {
        return add_coin_with_install;
    }

    public long getIdeaId() {
        // Returns 0 when there is no native material, the same as a parsed idea_id of 0.
        return native_material == null ? 0 : native_material.idea_id;
    }

    public int getShowCoin() {
        return native_material == null ? 0 : native_material.coin;
    }

    public String getAppName() {
        return native_material == null ? null : native_material.app_name;
    }

    public String getPackageName() {
        return native_material == null ? null : native_material.app_package;
    }

    public Object getStash(String key) {
        return stash.get(key);
    }

    public String getStash(String key, String defaultValue) {
        Object value = stash.get(key);
        // Anything non-null is turned into a string: a stored 5 gives "5", and a stored
        // JSONObject.NULL gives "null" rather than the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    public void putStash(String key, Object value) {
        stash.put(key, value);
    }

    /** 同一下载地址同一个 key */
    public String getDownloadKey(String url) {
        // A name-based (MD5) UUID of the URL's bytes in the platform charset, so the same URL
        // always gives the same key; a null URL is hashed as the text "null".
        return UUID.nameUUIDFromBytes(String.valueOf(url).getBytes()).toString();
    }

    /** 下载条被点：未开始或暂停则开始（已下完则安装），下载中则暂停；和落地页用同一个 DownloadMan */
    public void doStartDownload(Context context, DownloadBar2 downloadBar) {
        // Does nothing when there is no material or no download URL, and in that case downloadBar
        // is not bound either.
        if (native_material == null || TextUtils.isEmpty(native_material.download_url)) return;
        String url = native_material.download_url;
        String key = getDownloadKey(url);
        // A DownloadMan found under this URL's key is reused; a new one is built only when the
        // lookup returns null.
        DownloadMan dman = DownloadMan.getDownloadMan(key);
        if (dman == null) {
            // Values here may be null: both stash lookups return null for absent keys, and
            // getAppName and getPackageName are null without material.
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("MAP_KEY_SEARCH_ID", getSearchID());
            customMap.put("MAP_KEY_IDEA_ID", getIdeaId());
            customMap.put("MAP_KEY_FEATURE_ID", getExpFeature());
            customMap.put("MAP_KEY_COIN", native_material.coin);
            customMap.put("MAP_KEY_COIN_TYPE", getCoinType());
            customMap.put("MAP_KEY_MEMBER_ID", getStash("memberid"));
            customMap.put("MAP_KEY_ACTIVATION_URL", native_material.activation_url);
            customMap.put("MAP_KEY_INSTALL_ATTR", getStash("installAttr"));
            customMap.put("MAP_KEY_PLAY_TYPE", getPlayType());
            customMap.put("MAP_KEY_DOWNLOAD_START_SOURCE", getDownloadStartSource());
            // The application context is used for the builder, and the file is named after the
            // key, such as key + ".apk".
            dman = DownloadMan.builder(context.getApplicationContext())
                    .fileName(key + ".apk")
                    .downloadUrl(url)
                    .appName(getAppName())
                    .packageName(getPackageName())
                    .logoUrl(native_material.app_logo)
                    .customMap(customMap)
                    .downloadKey(key)
                    .build();
        }
        // Each call toggles: a running download is paused, and any other status leads to
        // startDownload.
        if (dman.getDownloadManStatus() == DownloadMan.STATUS_DOWNLOADING) {
            dman.setPauseState();
        } else {
            dman.startDownload(context, "");
        }
        // The bar is bound after the status change on every click, whether the DownloadMan was
        // reused or new.
        downloadBar.bind(dman);
    }

    /** 曝光监测 */
    public void onShowedReport() {
        // With no material nothing is requested; each non-empty impression URL gets one GET.
        requestAll(native_material == null ? null : native_material.imp);
    }

    /** 点击监测 */
    public void onClickedReport() {
        requestAll(native_material == null ? null : native_material.clk);
    }

    private static void requestAll(List<String> urls) {
        if (urls == null) return;
        for (String url : urls) {
            // Empty entries are skipped, duplicates are each requested, and no callback is passed,
            // so results are not looked at.
            if (!TextUtils.isEmpty(url)) HttpLite.get().doGetRequest(url, null, null);
        }
    }
}
