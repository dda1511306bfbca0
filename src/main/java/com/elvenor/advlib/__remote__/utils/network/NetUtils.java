/*
 * Builds trace reports sent as GET requests with no callback, and checks URL hosts. The tagged
 * overload adds the type key t. The base overload then adds the ad's search and idea ids, which
 * caller params may overwrite.
 */
package com.elvenor.advlib.__remote__.utils.network;

import android.content.Context;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;

import java.util.HashMap;
import java.util.Map;

public class NetUtils {
    public static final String REPORT_URL = "http://rcv.adnet.example/trace";

    /** 上报到广告网络 /trace，t 为上报类型，附带广告身份 */
    public static void AsyncRcvReport(Context context, AdsObject adsObject, String tag, Map<String, ?> params) {
        Map<String, Object> all = new HashMap<>();
        if (params != null) all.putAll(params);
        // t is put after the caller params, so a caller-supplied t is replaced by the tag.
        all.put("t", tag);
        AsyncRcvReport(context, adsObject, all);
    }

    public static void AsyncRcvReport(Context context, AdsObject adsObject, Map<String, ?> params) {
        Map<String, Object> all = new HashMap<>();
        if (adsObject != null) {
            all.put("search_id", adsObject.getSearchID());
            all.put("idea_id", adsObject.getIdeaId());
        }
        if (params != null) all.putAll(params);
        HttpLite.get().doGetRequest(REPORT_URL, all, null);
    }

    public static String getDomainName(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // A null URL and a URL without a host both yield an empty string, so isAiclkCdn never sees
        // null.
        return host == null ? "" : host;
    }

    /** 广告网络自己的 CDN */
    public static boolean isAiclkCdn(String url) {
        String host = getDomainName(url);
        return host.equals("cdn.adnet.example") || host.endsWith(".cdn.adnet.example");
    }
}
