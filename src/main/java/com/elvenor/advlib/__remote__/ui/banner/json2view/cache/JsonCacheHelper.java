/*
 * Decides whether a cached JSON layout config fits an ad request. handleAd runs four checks in a
 * fixed order (style id, type, interaction type, minimum SDK version) and stops at the first that
 * fails. The style id and minimum-version checks fail when their key is missing or unreadable. The
 * type and interaction-type checks pass when their key is absent, empty or unreadable.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.cache;

import android.text.TextUtils;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *   json  配置  校验
 * */
public class JsonCacheHelper {
	
	
	/**
     * 校验 styleid type interactionType minSdkVersion
     * 返回false 则不处理
     * */
	public static boolean handleAd(JSONObject json,String styleid,int type,String interactionType) {
		// Style id must match. It is checked first, so a mismatch skips the other three checks.
		if (!handleStyleId(json,styleid) ) {
			return false;
		}
		
		// The int type is compared as a decimal string, e.g. 3 is checked against "3".
		if (!handleType(json, type+"")) {
			return false;
		}
		
		if (!handleInteractionType(json, interactionType)) {
			return false;
		}
		
		if (!handleMinsdkVersion(json)) {
			return false;
		}
    	
    	return true;
	}
	
	
	
	
	/**
	 * A getString failure leaves jsonType null, which counts as empty and passes. Otherwise the
	 * stored value must equal requestType exactly, case included.
	 */
	private static boolean handleInteractionType(JSONObject json,String requestType) {
		if (!json.has("interaction_type")) {
			return true;
		}
		
		String jsonType = null;
		
		try {
			jsonType = json.getString("interaction_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// json 中 interaction_type 为空时直接返回true
		if (TextUtils.isEmpty(jsonType)) {
			return true;
		}
		
		if (jsonType.equals(requestType)) {
			return true;
		}
		
		return false;
	}
	
	
	
	
	/**
	 * A missing key throws JSONException and yields false. An Integer 3 is widened to 3.0, and any
	 * other value must parse from its toString. A minimum of 0 always passes; otherwise the parsed
	 * result of TrimVersion("2.280") must be at least the minimum.
	 */
	private static boolean handleMinsdkVersion(JSONObject json) {
		
		boolean res = false;
		
		try {
			Object o = json.get("minSdkVersion");
			Double sdkminVersion = 0D;
			if(o instanceof Double){
				sdkminVersion = (Double) o;
			}else if(o instanceof Integer){
				sdkminVersion =  new Double((Integer) o);
			}else{
				String s = o.toString();
				sdkminVersion = Double.valueOf(s);
			}
			String sdkVersion = ICliUtils.TrimVersion("2.280");
			if (sdkminVersion==0D||(Double.valueOf(sdkVersion) >= sdkminVersion)) {
				res = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return res;
	}
	
	
	
	/**
	 * Same rule as the interaction check: absent, empty or unreadable passes, otherwise an exact
	 * string match.
	 */
	private static boolean handleType(JSONObject json, String requestType) {
		if (!json.has("type")) {
			return true;
		}
		String jsonType = null;
		try {
			jsonType = json.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(jsonType)) {
			return true;
		}
		if (jsonType.equals(requestType)) {
			return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * Uses Object.equals on the raw value, so a stored number 12 does not match the string "12". A
	 * missing key throws and gives false.
	 */
	private static boolean handleStyleId(JSONObject json, String styleId) {
		boolean res = false;
		try {
			if (json.get("styleId").equals(styleId)) {
				res = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

}
