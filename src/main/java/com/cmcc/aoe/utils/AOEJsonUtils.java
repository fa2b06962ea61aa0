/*
 * Builds and parses the JSON text used for push state, tag operations, HTTP responses,
 * installed-app lists and UA reports, using org.json objects and the JsonHelper accessors for
 * reads. Each builder fills a JSONObject field by field and returns its toString(), and each
 * parser wraps the input in a JSONObject and copies named fields into a data object. Every method
 * catches JSONException itself, so builders fall back to an empty string or partial JSON and
 * parsers fall back to null. The installed-app and UA messages read the shared static
 * Common.DEVICE_TOKEN at call time for their "lid" field.
 */
package com.cmcc.aoe.utils;

import com.cmcc.aoe.data.AOEHttpRsp;
import com.cmcc.aoe.data.AOEInstalledAppHeadInfo;
import com.cmcc.aoe.data.AOEInstalledAppInfo;
import com.cmcc.aoe.data.AOEPushState;
import com.cmcc.aoe.data.AOETags;
import com.cmcc.aoe.data.AOEUAInfo;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to format json.
 *
 */
public class AOEJsonUtils {
	/**
	 * Create push state json string
	 *
	 * @param aList push state list
	 * @return json string
	 */
	public static String createPushStateJsonString(ArrayList<AOEPushState> aList) {
		// Starts empty so that a null or empty list returns "" rather than an object holding an
		// empty array.
		String jsonString = "";
		try {
			JSONObject obj = new JSONObject();

			JSONArray array = new JSONArray();
			// Example: two states give
			// {"pushStateMap":[{"appid":...,"PushState":...,"PushStateSync":...},{...}]}, with one
			// object per list entry in list order.
			if (aList != null && aList.size() > 0) {
				for (int i = 0; i < aList.size(); i++) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("appid", aList.get(i).mAppid);
					jsonObj.put("PushState", aList.get(i).mPushState);
					jsonObj.put("PushStateSync", aList.get(i).mSyncState);

					array.put(jsonObj);
				}

				obj.put("pushStateMap", array);

				jsonString = obj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// A JSON failure also returns "", so callers cannot tell it apart from an empty list.
			jsonString = "";
		}

		return jsonString;
	}

	/**
	 * Parse push state json string
	 * 
	 * @param aJsonStr json string
	 * @return push state list
	 */
	public static ArrayList<AOEPushState> parsePushStateJsonString(String aJsonStr) {
		// A missing or empty "pushStateMap" array gives an empty list, while input that is not a
		// JSON object gives null (see below), so callers must handle both.
		ArrayList<AOEPushState> stateList = new ArrayList<AOEPushState>();

		try {
			JSONObject jsonObject = new JSONObject(aJsonStr);
			// These key names match the ones createPushStateJsonString writes, so its output
			// parses back into the same states.
			JSONArray array = JsonHelper.getJSONArray(jsonObject, "pushStateMap");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = JsonHelper.getJSONObject(array, i);

					AOEPushState state = new AOEPushState();

					state.mAppid = JsonHelper.getString(obj, "appid");
					state.mPushState = JsonHelper.getInt(obj, "PushState");
					state.mSyncState = JsonHelper.getInt(obj, "PushStateSync");

					stateList.add(state);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

			// Discards any states already read, so a failure never returns a partial list.
			stateList = null;
		}

		return stateList;
	}

	/**
	 * Create tag json string
	 * 
	 * @param aTags tags property
	 * @return json string
	 */
	public static String createTagJsonString(AOETags aTags) {
		// aTags must not be null, because only JSONException is caught here; a JSON failure leaves
		// this "".
		String jsonString = "";

		try {
			JSONObject obj = new JSONObject();
			JSONArray setTagsArray = new JSONArray();

			obj.put("device", "Android");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("appid", aTags.mAppid);

			JSONArray listArray = new JSONArray();
			JSONObject listJsonObj = new JSONObject();
			listJsonObj.put("token", aTags.mToken);
			listJsonObj.put("opr", aTags.mTagsOpr);

			JSONArray tagArray = new JSONArray();
			// A null or empty tag list still writes "tagnames":[], so the structure stays the
			// same.
			if (aTags.mTags != null && aTags.mTags.size() > 0) {
				for (int i = 0; i < aTags.mTags.size(); i++) {
					tagArray.put(aTags.mTags.get(i));
				}
			}

			listJsonObj.put("tagnames", tagArray);
			listArray.put(listJsonObj);

			jsonObj.put("list", listArray);

			// Final shape:
			// {"device":"Android","setTags":[{"appid":...,"list":[{"token":...,"opr":...,"tagnames":[...]}]}]},
			// with one appid entry and one list entry per call.
			setTagsArray.put(jsonObj);
			obj.put("setTags", setTagsArray);
			jsonString = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AOEDebugger.d("AOEMSGCONSTRUCT", "json string = " + jsonString);

		return jsonString;
	}

	/**
	 * Parse http Response
	 * 
	 * @param aJsonStr json string
	 * @return response, or null if the string is empty or invalid
	 */
	public static AOEHttpRsp parseHttpRspJson(String aJsonStr) {
		AOEHttpRsp rsp = null;

		// Null or empty input skips parsing and returns null without logging.
		if(aJsonStr != null && aJsonStr.length() > 0) {
			AOEDebugger.d("AOEMSGCONSTRUCT", "parseHttpRspJson json string = " + aJsonStr);

			try {
				JSONObject jsonObject = new JSONObject(aJsonStr);

				rsp = new AOEHttpRsp();
				// "errorCode" goes to mRspCode and "errorDesc" goes to mRspContent; how a missing
				// key is handled depends on JsonHelper.
				rsp.mRspCode = JsonHelper.getInt(jsonObject, "errorCode");
				rsp.mRspContent = JsonHelper.getString(jsonObject, "errorDesc");
			} catch (JSONException e) {
				e.printStackTrace();

				rsp = null;
			}
		}

		return rsp;
	}

	/**
	 * Create install applications info to json string format message
	 *
	 * @param aList application info list
	 * @param aInfo application ext info
	 * @return json string
	 */
	public static String createInstalledAppInfoMessage(List<AOEInstalledAppInfo> aList, AOEInstalledAppHeadInfo aInfo) {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createInstalledAppInfoMessage start");

		// Created outside the try so that, after a JSON failure, the toString() below still
		// returns the fields put before it.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lid", Common.DEVICE_TOKEN);
			jsonObject.put("os", "Android");
			// aInfo must not be null, because only JSONException is caught.
			jsonObject.put("osv", aInfo.mOsVersion);
			jsonObject.put("aoev", aInfo.mAoeVersion);
			jsonObject.put("imei", aInfo.mImei);
			jsonObject.put("flag", aInfo.mFlag);

			// A null list leaves out the "apps" key entirely, while an empty list writes
			// "apps":[].
			if (aList != null) {
				JSONArray jsonArray = new JSONArray();

				for (int i = 0; i < aList.size(); i++) {
					JSONObject obj = new JSONObject();

					AOEInstalledAppInfo info = aList.get(i);

					obj.put("pkg", info.mPkgName);
					obj.put("appname", info.mAppName);
					obj.put("appv", info.mVersion);

					// Writing at index i matches appending, because i counts up from 0 with no
					// gaps.
					jsonArray.put(i, obj);
				}

				jsonObject.put("apps", jsonArray);
			}

		} catch (JSONException e) {
			AOEDebugger.e("AOEMSGCONSTRUCT", "createInstalledAppInfoMessage error: " + e);

			e.printStackTrace();
		}

		String msg = jsonObject.toString();

		AOEDebugger.v("AOEMSGCONSTRUCT", "createInstalledAppInfoMessage end");

		return msg;
	}

	/**
	 * Create ua info to json string format message
	 *
	 * @param aInfo ua info
	 * @return json string
	 */
	public static String createUAInfoMessage(AOEUAInfo aInfo) {
		AOEDebugger.v("AOEMSGCONSTRUCT", "createUAInfoMessage start");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lid", Common.DEVICE_TOKEN);
			jsonObject.put("os", "Android");
			jsonObject.put("osv", aInfo.mOSVersion);
			jsonObject.put("aoev", aInfo.mAoeVersion);

			// A null IMEI or IMSI is left out of the message rather than written as a key.
			if(aInfo.mImei != null) {
				jsonObject.put("imei", aInfo.mImei);
			}

			if(aInfo.mImsi != null) {
				jsonObject.put("imsi", aInfo.mImsi);
			}

			jsonObject.put("screen", aInfo.mScreen);
			jsonObject.put("device", aInfo.mDeviceType);
		} catch (JSONException e) {
			AOEDebugger.e("AOEMSGCONSTRUCT", "createUAInfoMessage error: " + e);

			e.printStackTrace();
		}

		// As in the installed-app message, a failure partway through still returns the fields put
		// so far.
		String msg = jsonObject.toString();

		AOEDebugger.v("AOEMSGCONSTRUCT", "createUAInfoMessage end");

		return msg;
	}
}
