package com.cmcc.aoe.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON reads: a missing or mistyped value gives null (0 for ints) instead of an exception.
 */
public class JsonHelper {

	public static JSONArray getJSONArray(JSONObject aObj, String aName) {
		return aObj == null ? null : aObj.optJSONArray(aName);
	}

	public static JSONObject getJSONObject(JSONArray aArray, int aIndex) {
		return aArray == null ? null : aArray.optJSONObject(aIndex);
	}

	public static String getString(JSONObject aObj, String aName) {
		return aObj == null ? null : aObj.optString(aName, null);
	}

	public static int getInt(JSONObject aObj, String aName) {
		return aObj == null ? 0 : aObj.optInt(aName);
	}
}
