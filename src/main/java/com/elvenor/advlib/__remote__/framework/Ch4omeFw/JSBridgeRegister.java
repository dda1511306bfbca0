/*
 * Static registry that the host fills with JS interface objects by alias.
 * addAppJavascriptInterfaces installs every object registered so far on the given view, so only
 * objects registered before that call reach that view.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 宿主 App 登记给落地页的 JS 接口
 */
public class JSBridgeRegister {
    /**
     * Keeps registration order; registering an alias again replaces its object but keeps the
     * alias's original position.
     */
    private static final Map<String, Object> sInterfaces = new LinkedHashMap<>();

    /** 宿主调用：登记一个 JS 接口 */
    public static synchronized void register(String alias, Object jsInterface) {
        sInterfaces.put(alias, jsInterface);
    }

    /**
     * Holds the class lock while iterating, so a concurrent register waits instead of changing the
     * map mid-loop.
     */
    public static synchronized void addAppJavascriptInterfaces(IWebviewProxy view) {
        for (Map.Entry<String, Object> entry : sInterfaces.entrySet()) {
            view.addJsInterface(entry.getValue(), entry.getKey());
        }
    }
}
