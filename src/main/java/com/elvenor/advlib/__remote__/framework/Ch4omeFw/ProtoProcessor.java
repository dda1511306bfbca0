/*
 * Answers internal command URLs with a JSON string, looking only at the last path segment.
 * "sdkinfo" gives code 0 and a data object with the SDK version, app package, OS release and
 * device model. Any other command gives code -1 and "unknown command", and any exception gives the
 * bare {"code":-1}. Call doHandle, then read getProcessingResult.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.net.Uri;
import android.os.Build;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import org.json.JSONObject;

/**
 * 回答页面发给 http://qukansdk_internal/命令 的请求
 */
public class ProtoProcessor {
    private final String result;

    private ProtoProcessor(String result) {
        this.result = result;
    }

    public static ProtoProcessor doHandle(String url) {
        try {
            // Query and earlier segments are ignored, so "x/y/sdkinfo" and "sdkinfo?a=1" both
            // match, while "sdkinfo/" does not.
            if ("sdkinfo".equals(Uri.parse(url).getLastPathSegment())) {
                JSONObject data = new JSONObject()
                        .put("sdk_version", "2.280")
                        .put("app_package", ICliUtils.ContextUtil.getAppContext().getPackageName())
                        .put("os_version", Build.VERSION.RELEASE)
                        .put("model", Build.MODEL);
                return new ProtoProcessor(new JSONObject().put("code", 0).put("data", data).toString());
            }
            return new ProtoProcessor(new JSONObject().put("code", -1).put("message", "unknown command").toString());
        } catch (Exception e) {
            // This literal is returned when building either answer throws, including when the URL
            // cannot be parsed.
            return new ProtoProcessor("{\"code\":-1}");
        }
    }

    public String getProcessingResult() {
        return result;
    }
}
