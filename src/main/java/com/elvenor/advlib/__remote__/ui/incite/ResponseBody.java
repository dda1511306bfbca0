/*
 * Parses a JSON reply's code and message. A missing code reads as -1 and a missing message as an
 * empty string, while input that is not JSON makes the constructor throw.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import org.json.JSONObject;

/**
 * 广告网络接口的 JSON 应答：{"code":..,"message":..}
 */
public class ResponseBody {
    private final int code;
    private final String message;

    public ResponseBody(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        code = object.optInt("code", -1);
        message = object.optString("message");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
