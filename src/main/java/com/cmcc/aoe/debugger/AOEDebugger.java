/*
 * Sends each log call through a switch for its level to logcat and, at high levels, also sends a
 * timestamped line to the file logger.
 */
package com.cmcc.aoe.debugger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log front end of the AOE code. Each level is switched by AOEDebugConfig; lines at
 * AOEDebugConfig.LOGLEVEL (6, Log.ERROR) and above also go to AOEFileLogger, whose files the
 * server can ask for (AOEServiceImplement.updateLog). Never throws.
 */
public class AOEDebugger {

	public static void v(String aTag, String aMsg) {
		if (AOEDebugConfig.VERBOSE) {
			log(Log.VERBOSE, aTag, aMsg);
		}
	}

	public static void d(String aTag, String aMsg) {
		if (AOEDebugConfig.DEBUG) {
			log(Log.DEBUG, aTag, aMsg);
		}
	}

	public static void i(String aTag, String aMsg) {
		if (AOEDebugConfig.INFO) {
			log(Log.INFO, aTag, aMsg);
		}
	}

	public static void w(String aTag, String aMsg) {
		if (AOEDebugConfig.WARN) {
			log(Log.WARN, aTag, aMsg);
		}
	}

	public static void e(String aTag, String aMsg) {
		if (AOEDebugConfig.ERROR) {
			log(Log.ERROR, aTag, aMsg);
		}
	}

	/**
	 * aLevel holds android.util.Log constants, so the file check is a plain numeric compare: ERROR
	 * (6) and ASSERT (7) pass it.
	 */
	private static void log(int aLevel, String aTag, String aMsg) {
		// Log.println refuses a null message
		String msg = String.valueOf(aMsg);
		Log.println(aLevel, aTag, msg);
		// the file logger's own lines stay out of its file, or a failing logger would feed itself
		if (aLevel >= AOEDebugConfig.LOGLEVEL && !"AOEFileLogger".equals(aTag)) {
			// A new formatter is made for each line because SimpleDateFormat must not be shared
			// between threads, and log calls come from many threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
			AOEFileLogger.getFileLogger().log(sdf.format(new Date()) + " " + aTag + " " + msg);
		}
	}
}
