/*
 * Holds the four fields of an InnoSA event body and flattens them into a new report parameter map
 * with fixed keys.
 */
package com.elvenor.advlib.__remote__.framework.report.innosa.body;

import java.util.HashMap;
import java.util.Map;

public class ReportBodyBase {
    private final String name;
    private final Class<?> source;
    private final String url;
    private final String action;

    public ReportBodyBase(String name, Class<?> source, String url, String action) {
        this.name = name;
        this.source = source;
        this.url = url;
        this.action = action;
    }

    public Map<String, Object> toParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("opt_name", name);
        // source must be non-null, or toParams throws. Only the simple class name is sent, so a
        // class a.b.Foo becomes Foo.
        params.put("opt_source", source.getSimpleName());
        params.put("op2", url);
        params.put("op3", action);
        return params;
    }
}
