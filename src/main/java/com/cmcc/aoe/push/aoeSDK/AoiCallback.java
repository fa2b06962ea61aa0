/*
 * Callbacks the host app implements; each reports the outcome of one SDK request by its error
 * code, with a token or data where the request returns one.
 */
package com.cmcc.aoe.push.aoeSDK;

/**
 * Results of AoiSDK for the host app. Error 0 is success.
 */
public interface AoiCallback {
	void onInit(int aError, String aToken);

	void onUnregister(int aError);

	void onPostData(int aError, byte[] aData);

	void onNotifyData(int aError, byte[] aData);

	void onSetPushState(int aError);

	void onSetTags(int aError);
}
