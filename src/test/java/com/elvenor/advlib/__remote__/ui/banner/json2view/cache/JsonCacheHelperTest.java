/*
 * Checks which cached templates handleAd accepts for a given style id, int type and interaction
 * type string.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheHelperTest {

    /**
     * styleId s1, type "0" and interaction_type "2" are fixed. extra is spliced in before the
     * closing brace, so it must start with a comma.
     */
    private static JSONObject template(String extra) throws Exception {
        return new JSONObject("{\"styleId\":\"s1\",\"type\":\"0\",\"interaction_type\":\"2\"" + extra + "}");
    }

    @Test
    public void handleAdAcceptsOnlyAMatchingTemplate() throws Exception {
        // The style id, type and interaction type must each match; a mismatch in any one rejects
        // the template.
        assertTrue(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":2.28"), "s1", 0, "2"));
        assertTrue(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":\"2.1\""), "s1", 0, "2"));
        assertFalse(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":2.28"), "s2", 0, "2"));
        assertFalse(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":2.28"), "s1", 1, "2"));
        assertFalse(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":2.28"), "s1", 0, "1"));
        // 2.28 passes and 2.29 fails, so the limit lies between them. The value may be a number or
        // a string.
        assertFalse(JsonCacheHelper.handleAd(template(",\"minSdkVersion\":2.29"), "s1", 0, "2"));
        // A template without minSdkVersion is rejected.
        assertFalse(JsonCacheHelper.handleAd(template(""), "s1", 0, "2"));
        // 配置里的 type 也可能是数字
        assertTrue(JsonCacheHelper.handleAd(new JSONObject("{\"styleId\":\"s1\",\"type\":0,\"minSdkVersion\":2}"), "s1", 0, "2"));
    }
}
