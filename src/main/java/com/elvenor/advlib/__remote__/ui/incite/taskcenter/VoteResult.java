/*
 * Parses the JSON reply of the vote endpoint into a holder with a required integer code and an
 * optional data object. That object holds the guess outcome, the up and down counts, the coin
 * amounts and the coin URLs. Fields are private and set only in fromJson, and no setters exist.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import org.json.JSONObject;

/**
 * 应用竞猜评价接口的应答
 */
public class VoteResult {
    private int code;
    private DataBean data;

    public static VoteResult fromJson(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        VoteResult result = new VoteResult();
        // getInt throws when code is missing or not numeric, so the whole parse fails and callers
        // must catch.
        result.code = object.getInt("code");
        JSONObject d = object.optJSONObject("data");
        // When data is absent or not an object, getData returns null. Inside data, missing keys
        // default to false, 0 or an empty string through the opt getters.
        if (d != null) {
            DataBean data = new DataBean();
            data.is_right = d.optBoolean("is_right");
            data.up = d.optInt("up");
            data.down = d.optInt("down");
            data.right_coins = d.optInt("right_coins");
            data.wrong_coins = d.optInt("wrong_coins");
            data.right_coin_url = d.optString("right_coin_url");
            data.wrong_coin_url = d.optString("wrong_coin_url");
            result.data = data;
        }
        return result;
    }

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private boolean is_right;
        private int up;
        private int down;
        private int right_coins;
        private int wrong_coins;
        private String right_coin_url;
        private String wrong_coin_url;

        public boolean isIsRight() {
            return is_right;
        }

        public int getUp() {
            return up;
        }

        public int getDown() {
            return down;
        }

        public int getRightCoins() {
            return right_coins;
        }

        public int getWrongCoins() {
            return wrong_coins;
        }

        public String getRightCoinUrl() {
            return right_coin_url;
        }

        public String getWrongCoinUrl() {
            return wrong_coin_url;
        }
    }
}
