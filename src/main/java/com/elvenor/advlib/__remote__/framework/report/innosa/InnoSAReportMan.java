/*
 * Constructing an instance sends one innosa report at once, using the body's params with the event
 * name added as op1 and the app context. The instance keeps nothing, so it exists only for this
 * side effect.
 */
package com.elvenor.advlib.__remote__.framework.report.innosa;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.report.innosa.body.ReportBodyBase;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.Map;

/**
 * 构造即上报一个 InnoSA 事件
 */
public class InnoSAReportMan {
    public InnoSAReportMan(InnoSAEvents events) {
        Map<String, Object> params = events.body.toParams();
        params.put("op1", events.event);
        NetUtils.AsyncRcvReport(ICliUtils.ContextUtil.getAppContext(), null, "innosa", params);
    }

    public static class InnoSAEvents {
        final String event;
        final ReportBodyBase body;

        public InnoSAEvents(String event, ReportBodyBase body) {
            this.event = event;
            this.body = body;
        }
    }
}
