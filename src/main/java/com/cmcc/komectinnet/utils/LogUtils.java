/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.cmcc.komectinnet.utils;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "KEMECTINNET";

	/**
	 * debug日志输出
	 * 
	 * @param text
	 */
	public static void debug(String text) {
		Log.d(TAG, text);
	}
}
