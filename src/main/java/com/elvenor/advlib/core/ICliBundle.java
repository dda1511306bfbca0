package com.elvenor.advlib.core;

/**
 * SDK 交给宿主的单个广告：content 为广告服务器返回的广告 JSON
 */
public class ICliBundle {
    public String content;

    public ICliBundle(String content) {
        this.content = content;
    }
}
