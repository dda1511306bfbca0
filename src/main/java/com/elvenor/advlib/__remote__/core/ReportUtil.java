/*
 * Sends one "lpload" report through NetUtils.AsyncRcvReport, marking that the ad's installed app
 * was opened, with its package name and the current wall-clock time in milliseconds.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportUtil {
    /** 上报打开已安装应用的时间 */
    public static void reportOpenAppTime(Context context, AdsObject ad) {
        Map<String, Object> params = new HashMap<>();
        params.put("op1", "REPORT_OPEN_APP");
        // getPackageName returns null for an ad without native material, and that null goes into
        // the map as is.
        params.put("opt_package", ad.getPackageName());
        params.put("opt_time", System.currentTimeMillis());
        NetUtils.AsyncRcvReport(context, ad, "lpload", params);
    }
}
