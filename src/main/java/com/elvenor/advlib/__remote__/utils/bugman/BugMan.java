/*
 * Sends a throwable as an exception-tagged trace report with no ad, using the application context.
 * Only class names are sent. A null source or throwable becomes an empty string, and a null
 * message becomes the text null.
 */
package com.elvenor.advlib.__remote__.utils.bugman;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class BugMan {
    /** 把异常上报给广告网络 */
    public static void asyncReportException(Object source, String tag, String message, Throwable t) {
        Map<String, Object> params = new HashMap<>();
        params.put("op1", tag);
        params.put("op2", String.valueOf(message));
        params.put("opt_class", source == null ? "" : source.getClass().getName());
        params.put("opt_exception", t == null ? "" : t.getClass().getName());
        NetUtils.AsyncRcvReport(ICliUtils.ContextUtil.getAppContext(), null, "exception", params);
    }
}
