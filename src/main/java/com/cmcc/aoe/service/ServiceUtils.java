package com.cmcc.aoe.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cmcc.aoe.data.AOECellidLocation;
import com.cmcc.aoe.data.AOEInstalledAppInfo;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.push.AOEService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 
 * This class is Utilities for AOE.
 * 
 * 
 */
public class ServiceUtils {

	/**
	 * This array is returned directly by getAOIPVersionBytes, so a change through any reference is
	 * seen by every caller.
	 */
	public static byte[] comVersion = { 0x01, 0x00 };

	/**
	 * 
	 * Check if specified service is running.
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @param className
	 *            The service class name
	 * 
	 * @return boolean The service is running or not running
	 * 
	 */
	public static boolean isServiceRunning(Context aContext, String className) {
		boolean isRunning = false;
		// get running services by activity manager
		ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are examined.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		if (serviceList.size() > 0) {
			initCommonPushChannel(aContext);
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(className)) {
					String pkgName = serviceList.get(i).service.getPackageName();
					String channel = ServiceUtils.getAOEPushChannel(aContext, pkgName);
					// A service with the right class name counts only if its package is on this
					// process's push channel. initCommonPushChannel above makes sure
					// Common.mPushChannel is filled before the comparison.
					if (channel != null && channel.equals(Common.mPushChannel)) {
						isRunning = true;
						break;
					}
				}
			}
		}
		return isRunning;
	}

	/**
	 * 
	 * Check if specified process is running.
	 * 
	 * @param mContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @param processName
	 *            The process name
	 * @return boolean The process is running or not running
	 */
	public static boolean isProcessRunning(Context mContext, String processName) {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isRunning = false;

		// get running processes by activity manager
		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		// A null or empty process list counts as not running.
		if (appProcessList != null && appProcessList.size() > 0) {
			for (int i = 0; i < appProcessList.size(); i++) {
				if (appProcessList.get(i).processName.equals(processName)) {
					isRunning = true;
					break;
				}
			}
		} else {
			isRunning = false;
		}

		return isRunning;
	}

	/**
	 * 
	 * Check if network is available.
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return boolean The network is available or not available
	 * 
	 */
	public static boolean isNetworkAvailable(Context context) {

		AOEDebugger.v("AOESERVICES", "isNetworkAvailable START");

		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.isConnected()) {

			AOEDebugger.v("AOESERVICES", "NetworkInfo isAvailable() = " + info.isAvailable());
			AOEDebugger.v("AOESERVICES", "NetworkInfo isConnected() = " + info.isConnected());

			ret = true;
		}

		return ret;
	}

	/**
	 * 
	 * Check if AOIP address is set.
	 * 
	 * @return boolean The AOIP SMS registry status
	 * 
	 */
	public static boolean isAOESMSRegistered() {
		boolean ret = false;

		if (Common.mAOIAddr != null && Common.mAOIAddr.length() > 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * 
	 * Check if DES key is set.
	 * 
	 * @return boolean DES key exists or not exits
	 * 
	 */
	public static boolean isDESKeySaved() {
		boolean ret = false;

		if (Common.getDesKey() != null && Common.getDesKey().length > 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * 
	 * Check if cs address exist or not.
	 * 
	 * @return boolean The cs address exists or not exits
	 * 
	 */
	public static boolean isCsAddrExist() {
		boolean ret = false;
		if (Common.mCsAddr != null && Common.mCsAddr.length() > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 
	 * List installed applications that use the AOE SDK on the current push
	 * channel.
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return list The matching applications
	 * 
	 */
	public static List<ApplicationInfo> appListUsingAoeSDK(Context context) {
		List<ApplicationInfo> appList = new LinkedList<ApplicationInfo>();
		initCommonPushChannel(context);
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(packs.get(i).packageName, PackageManager.GET_META_DATA);
				// Packages without metadata are skipped. A package must carry both
				// "appid_with_aoe_push" and a matching channel to be listed.
				if (info.metaData != null) {
					String appidStr = info.metaData.getString("appid_with_aoe_push");
					String appChannel = ServiceUtils.getAOEPushChannel(info);
					Log.d("test", "appChannel:" + appChannel);
					Log.d("test", "Common.mPushChannel:" + Common.mPushChannel);
					if (appidStr != null && appChannel != null && appChannel.equals(Common.mPushChannel)) {

						appList.add(info);

					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appList;
	}

	/**
	 * 
	 * Get appid of installed application
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return info HashMap packName and appid of application
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static HashMap<String, String> installedPackagesWithAOEInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		initCommonPushChannel(context);
		List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (ApplicationInfo applicationInfo : applicationInfos) {
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				String appidStr = bundle.getString("appid_with_aoe_push");
				String channel = ServiceUtils.getAOEPushChannel(applicationInfo);
				if (channel != null && channel.equals(Common.mPushChannel) && appidStr != null && appidStr.length() > 0
						&& appidStr.indexOf("(") >= 0 && appidStr.indexOf(")") > appidStr.indexOf("(")) {

					// The appid is the text between the first '(' and the first ')', for example
					// "name(12345)" gives "12345". A value without both, in that order, is skipped.
					// Later packages with the same appid replace earlier ones in the map.
					String appid = appidStr.substring(appidStr.indexOf("(") + 1, appidStr.indexOf(")"));
					String packageName = applicationInfo.packageName;

					AOEDebugger.v("AOESERVICES", "installedPackagesWithAOEInfo appid = " + appid);
					AOEDebugger.v("AOESERVICES", "installedPackagesWithAOEInfo packageName = " + packageName);

					hashMap.put(appid, packageName);
				}
			}
		}
		return hashMap;
	}

	/**
	 * 
	 * Encode all character with SHA256
	 * 
	 * @param message
	 *            All Character except binary signal
	 * @return message The object SHA256 in hexadecimal form
	 * 
	 */
	public static String EncodeSHA256(String message) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

			// Without SHA-256 the input comes back unhashed. An encoding failure returns null
			// instead.
			return message;
		}
		try {
			md.update(message.getBytes("UTF-8"));
			byte[] byteData = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// The mask turns a negative byte into 0..255, for example -5 becomes 251 and
				// prints "fb" instead of "fffffffb".
				int loInt = byteData[i] & 0x000000FF;
				String hex = Integer.toHexString(loInt);
				// Single-digit values are padded, so 0x0a prints "0a" and the result is always 64
				// hex characters.
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 
	 * Obtains the subscriber ID for a GSM phone.
	 * 
	 * @param aContext
	 *            Interface to global information about an application
	 *            environment
	 * @return String the subscriber ID
	 * 
	 */
	public static String getIMSI(Context aContext) {
		String f_imsiStr = null;
		TelephonyManager telManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (hasSIMCard(aContext)) {
				f_imsiStr = telManager.getSubscriberId();
			}
		}
		return f_imsiStr;
	}

	/**
	 * 
	 * Calculate 2*(IMSI)
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @return calculate result
	 * 
	 */
	public static String getIMSIFuction(Context aContext) {
		String f_imsiStr = getIMSI(aContext);
		String imsi = null;
		if (f_imsiStr != null) {
			// The IMSI must be all digits or Long.valueOf throws. The largest 15-digit value
			// doubled still fits in a long.
			long f_imsiInt = Long.valueOf(f_imsiStr) * 2;
			imsi = String.valueOf(f_imsiInt);
		}

		return imsi;
	}

	/**
	 * 
	 * Indicates whether a SIM card is present in the device. Currently
	 * always reports that no SIM card is present.
	 * 
	 * @param aContext
	 * 
	 * @return false
	 */
	public static boolean hasSIMCard(Context aContext) {
		return false;
	}

	/**
	 * 
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID
	 * or ESN for CDMA phones, null if device ID is not available.
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @return String unique ID of device
	 * 
	 */
	public static String getIMEI(Context aContext) {
		String f_imeiStr = null;
		TelephonyManager telManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			f_imeiStr = telManager.getDeviceId();
		}
		return f_imeiStr;
	}

	/**
	 * 
	 * Returns MAC address, null if MAC address is not available.
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @return String mac address of device
	 * 
	 */
	public static String getMAC(Context aContext) {
		String macAddress = null;
		WifiManager wifi = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				macAddress = info.getMacAddress();
			} else {
				macAddress = null;
			}
		}

		return macAddress;
	}

	/**
	 * 
	 * Returns unique device token
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @return String device token
	 * 
	 */
	public static String getDeviceToken(Context aContext) {
		String devToken = null;
		// formatter time format.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date curDate = new Date(System.currentTimeMillis());
		String ctime = formatter.format(curDate);
		// get unique identifier of device
		String devID = getIMEI(aContext);
		// device id is not available
		if (devID == null) {
			String macAddress = getMAC(aContext);
			if (macAddress != null) {
				devToken = EncodeSHA256(macAddress + ctime);
			}
		} else if (devID.length() > 0) {
			devToken = EncodeSHA256(devID + ctime);
		}

		return devToken;
	}

	/**
	 * 
	 * Generate application sequence number
	 * 
	 * @return mSEQ application sequence number
	 * 
	 */
	public static int generateMSEQ() {
		// The counter wraps before it would overflow. After MAX_VALUE the next value is 1, so 0 is
		// never returned.
		if (Common.mAOPMSEQ >= Integer.MAX_VALUE) {
			Common.mAOPMSEQ = 0;
		}
		Common.mAOPMSEQ++;
		return Common.mAOPMSEQ;
	}

	/**
	 * 
	 * Get AOIP version of device/
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return AOIP version
	 */
	public static String getAOIPVersion(Context context) {
		return "1.0";
	}

	/**
	 * 
	 * Get AOIP version in binary form.
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return AOIP version
	 */
	public static byte[] getAOIPVersionBytes(Context context) {
		return comVersion;
	}

	/**
	 * 
	 * Returns the operating system version.
	 * 
	 * @return OS version
	 * 
	 */
	public static String getOSVersion() {
		return "Android" + android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 
	 * Get device type
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return device model
	 * 
	 */
	public static String getDeviceType(Context context) {

		return android.os.Build.MODEL;
	}

	/**
	 * 
	 * Get screen resolution of device
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return screen resolution
	 * 
	 */
	public static String getScreenResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Width comes first, in the current orientation, for example "720*1280".
		return (dm.widthPixels + "*" + dm.heightPixels);
	}

	public static String getUAIMSI(Context aContext) {
		String result = null;
		TelephonyManager telManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			result = telManager.getSubscriberId();
		}
		return result;
	}

	/**
	 * 
	 * Get the User Agent information string
	 * 
	 * @param context
	 *            This is an interface to global information about an
	 *            application environment
	 * @return string information of User Agent
	 */
	public static String getUAInfo(Context context) {
		// Example result: "UA: AOIP=1.0;OS=Android4.4;DEV=model;SCREEN=720*1280", with ";IMSI=..."
		// appended only when a subscriber ID is available.
		String UA = "UA: AOIP=" + getAOIPVersion(context) + ";OS=" + getOSVersion() + ";DEV=" + getDeviceType(context) + ";SCREEN=" + getScreenResolution(context);

		String imsi = getUAIMSI(context);
		if (imsi != null && imsi.length() > 0) {
			UA += ";";
			UA += "IMSI=";
			UA += imsi;
		}

		return UA;
	}

	/**
	 * Find the AOE register service with the highest service version on the
	 * current push channel. When several clients share that version, the one
	 * whose package file has the earliest modification time is chosen. Falls
	 * back to the first resolved service.
	 */
	public static ResolveInfo getLatestService(Context aContext) {
		ResolveInfo latest = null;
		float version = 0.0f;

		PackageManager pm = aContext.getPackageManager();
		List<ResolveInfo> services = pm.queryIntentServices(new Intent("com.cmcc.aoe.push.Register"), PackageManager.GET_META_DATA);
		AOEDebugger.d("AOESERVICES", "[getLastService] services:" + services);
		initCommonPushChannel(aContext);
		for (int i = 0; i < services.size(); ++i) {
			// version
			ResolveInfo ri = services.get(i);
			Bundle b = ri.serviceInfo.metaData;
			float v = b != null ? b.getFloat("service_version") : 0.0f;
			// The comparison is strict, so on equal versions the first match in resolve order is
			// kept. The tie-break below may replace it.
			if (v > version) {
				// app channel
				String pkgName = ri.serviceInfo.packageName;
				String channel = ServiceUtils.getAOEPushChannel(aContext, pkgName);

				if (channel != null && channel.equals(Common.mPushChannel)) {
					version = v;
					latest = ri;
				}
			}
		}
		// 找出所有服务版本相同的client
		List<ResolveInfo> lists = new LinkedList<ResolveInfo>();
		for (ResolveInfo ri : services) {
			Bundle b = ri.serviceInfo.metaData;
			float v = b != null ? b.getFloat("service_version") : 0.0f;
			if (v == version) {
				// app channel
				String pkgName = ri.serviceInfo.packageName;
				String channel = ServiceUtils.getAOEPushChannel(aContext, pkgName);
				if (channel != null && channel.equals(Common.mPushChannel)) {
					lists.add(ri);
				}
			}
		}
		// The time-based tie-break runs only when more than one client shares the top version. A
		// candidate whose package is missing from appListUsingAoeSDK (no appid metadata) gets no
		// entry and cannot win the tie-break.
		HashMap<Long, ResolveInfo> map = new HashMap<Long, ResolveInfo>();
		if (null != lists && lists.size() > 1) {
			List<ApplicationInfo> appInfos = ServiceUtils.appListUsingAoeSDK(aContext);
			AOEDebugger.d("AOESERVICES", "appInfos.size" + appInfos.size());

			for (ResolveInfo ri : lists) {
				for (ApplicationInfo appInfo : appInfos) {
					if (ri.serviceInfo.packageName.equals(appInfo.packageName)) {
						String dir = appInfo.sourceDir;
						long time = new File(dir).lastModified();
						map.put(time, ri);
						AOEDebugger.d("AOESERVICES", "[getLastService] appInfo.packageName:" + appInfo.packageName);
						AOEDebugger.d("AOESERVICES", "[getLastService] modify time:" + time);

					}
				}
			}

		}
		// pick the client with the earliest package modification time
		if (!map.isEmpty()) {
			Set<Long> set = map.keySet();
			AOEDebugger.d("AOESERVICES", "map.size:" + map.size());
			Iterator<Long> iter = set.iterator();
			// The map is keyed by modification time, so the smallest key is the package file
			// changed longest ago. Two candidates with the same time share one key, and the one
			// put last is kept.
			long earliest = iter.next();

			while (iter.hasNext()) {
				long modified = iter.next();
				if (modified < earliest) {
					earliest = modified;
				}
			}
			latest = map.get(earliest);
		}
		AOEDebugger.d("AOESERVICES", "[getLastService] version:" + version);
		// Final fallback: the first resolved service is used even if its push channel differs from
		// Common.mPushChannel. The result is null only when nothing resolves the Register action.
		if (latest == null && services.size() > 0) {
			latest = services.get(0);
			AOEDebugger.d("AOESERVICES", "[getLastpackagename]:" + latest.serviceInfo.packageName);
		}
		return latest;
	}

	/**
	 * Find the resolved AOE register service that matches a running service
	 * of the given class on the current push channel, or null if none.
	 */
	public static ResolveInfo getRunningService(Context aContext, String aClassName) {
		ResolveInfo matched = null;
		// get running services by activity manager
		ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		initCommonPushChannel(aContext);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				// The outer loop runs until a running service of this class both resolves the
				// Register action and is on the current push channel.
				if (serviceList.get(i).service.getClassName().equals(aClassName)) {
					ActivityManager.RunningServiceInfo runningInfo = serviceList.get(i);
					PackageManager pm = aContext.getPackageManager();
					List<ResolveInfo> services = pm.queryIntentServices(new Intent("com.cmcc.aoe.push.Register"), PackageManager.GET_META_DATA);
					for (int j = 0; j < services.size(); j++) {
						ResolveInfo ri = services.get(j);
						if (ri.serviceInfo.packageName.equals(runningInfo.service.getPackageName())) {
							if (ri.serviceInfo.name.equals(runningInfo.service.getClassName())) {
								String pkgName = ri.serviceInfo.packageName;
								String channel = ServiceUtils.getAOEPushChannel(aContext, pkgName);
								if (channel != null && channel.equals(Common.mPushChannel)) {
									matched = ri;
									break;
								}
							}
						}
					}
					// Leave the outer loop as soon as a match is found, so the first matching
					// running service wins.
					if (matched != null) {
						break;
					}
				}
			}
		}
		return matched;
	}

	/**
	 * 
	 * Get the process name of specified process
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @param aPID
	 *            This is the PID of the process
	 * @return process name
	 * 
	 */
	public static String getProcessName(Context aContext, int aPID) {
		String processName = "";
		ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iter = processes.iterator();

		ActivityManager.RunningAppProcessInfo info = null;

		while (iter.hasNext()) {
			info = iter.next();
			// Scanning continues after a match, so if several entries share the PID the last one
			// wins. The result is "" when none match.
			if (info.pid == aPID) {
				processName = info.processName;
			}
		}

		return processName;
	}

	public static boolean checkNetWorkCountry(Context aContext) {
		AOEDebugger.v("AOESERVICES", "checkNetWorkCountry START");
		boolean ret = true;

		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only mobile connections are checked. Wi-Fi or no active network returns true.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
			String countryIso = tm.getNetworkCountryIso();
			String countryOpr = tm.getNetworkOperator();

			AOEDebugger.d("AOESERVICES", "checkNetWorkCountry countryIso = " + countryIso);
			AOEDebugger.d("AOESERVICES", "checkNetWorkCountry countryOpr = " + countryOpr);

			// The comparison is case-sensitive against the lowercase ISO code "cn".
			if (!countryIso.equals("cn")) {
				ret = false;
			}
		}
		AOEDebugger.v("AOESERVICES", "checkNetWorkCountry END, ret = " + ret);

		return ret;
	}

	public static final String getAppid(Context aContext) {
		String appid = "";
		String packageName = aContext.getPackageName();
		ApplicationInfo info;
		try {
			info = aContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String appidStr = info.metaData.getString("appid_with_aoe_push");
			if (appidStr != null && appidStr.length() > 0) {
				// Uses the same parenthesis rule as installedPackagesWithAOEInfo. The result stays
				// "" when the key is absent or empty.
				appid = appidStr.substring(appidStr.indexOf("(") + 1, appidStr.indexOf(")"));
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appid;
	}

	public static final AOECellidLocation getCellId(Context aContext) {
		AOEDebugger.d("AOESERVICES", "getCellId START");

		AOECellidLocation loc = new AOECellidLocation();
		try {
			TelephonyManager tel = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = tel.getPhoneType();
			AOEDebugger.d("AOESERVICES", "getCellId , phoneTYPE:" + phoneType);
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				GsmCellLocation location = (GsmCellLocation) tel.getCellLocation();
				loc.mLocCellid = location.getCid();
				loc.mLocLac = location.getLac();
				loc.mLocType = TelephonyManager.PHONE_TYPE_GSM;
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation location = (CdmaCellLocation) tel.getCellLocation();
				loc.mLocCellid = location.getBaseStationId();
				loc.mLocLati = location.getBaseStationLatitude();
				loc.mLocLang = location.getBaseStationLongitude();
				loc.mLocType = TelephonyManager.PHONE_TYPE_CDMA;
			}
		} catch (Exception e) {
			AOEDebugger.e("AOESERVICES", "getCellId ERROR, e:" + e);
			loc = null;
		}
		AOEDebugger.d("AOESERVICES", "getCellId END");
		return loc;
	}

	public static Proxy getNetworkProxy(Context context) {
		AOEDebugger.d("AOESERVICES", "getNetworkProxy START");

		Proxy proxy = null;

		String proxyUrl = android.net.Proxy.getDefaultHost();
		int proxyPort = android.net.Proxy.getDefaultPort();

		if (proxyUrl != null && proxyUrl.length() > 0) {
			InetSocketAddress socketAddr = new InetSocketAddress(proxyUrl, proxyPort);
			// The system default proxy host and port are wrapped as an HTTP proxy. The result is
			// null when no default host is set.
			proxy = new Proxy(Proxy.Type.HTTP, socketAddr);

			AOEDebugger.d("AOESERVICES", "getNetworkProxy proxyUrl = " + proxyUrl);
			AOEDebugger.d("AOESERVICES", "getNetworkProxy proxyPort = " + proxyPort);
		}

		AOEDebugger.d("AOESERVICES", "getProxyUrl END");
		return proxy;
	}

	/**
	 * 
	 * Get service version code
	 * 
	 * @param aContext
	 *            This is an interface to global information about an
	 *            application environment
	 * @return service version code
	 * 
	 */
	public static String getAOEVersion(Context aContext) {
		String ret = "";
		ComponentName cn = new ComponentName(aContext, AOEService.class);
		ServiceInfo info = null;
		try {
			info = aContext.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			AOEDebugger.e("AOESERVICES", "getAOEVersion e:" + e.toString());
			e.printStackTrace();
		}
		if (info != null) {
			// A missing "service_version" key yields "0.0". The result is "" when this package
			// declares no AOEService.
			float version = info.metaData.getFloat("service_version");
			ret = String.valueOf(version);
		}
		return ret;
	}

	public static List<AOEInstalledAppInfo> getAllInstalledApp(Context aContext) {

		List<AOEInstalledAppInfo> apps = new ArrayList<AOEInstalledAppInfo>();

		PackageManager pManager = aContext.getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);

			// 只显示用户添加的软件，系统软件不显示
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				AOEInstalledAppInfo info = new AOEInstalledAppInfo();
				info.mPkgName = pak.applicationInfo.packageName;
				info.mAppName = pManager.getApplicationLabel(pak.applicationInfo).toString();
				info.mVersion = pak.versionName;
				apps.add(info);
			}
		}
		return apps;
	}

	public static AOEInstalledAppInfo getSelectedAppInfo(Context aContext, String aPkgName) {
		AOEInstalledAppInfo info = new AOEInstalledAppInfo();

		PackageManager pManager = aContext.getPackageManager();
		PackageInfo pkgInfo;
		try {

			pkgInfo = pManager.getPackageInfo(aPkgName, 0);

			info.mPkgName = pkgInfo.applicationInfo.packageName;
			info.mAppName = pManager.getApplicationLabel(pkgInfo.applicationInfo).toString();
			info.mVersion = pkgInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			AOEDebugger.e("AOESERVICES", "getSelectedAppInfo e:" + e.toString());
			// Null tells the caller the package is not installed.
			info = null;
			e.printStackTrace();
		}
		return info;
	}

	public static String splitPackName(String aSrc) {
		String pkgName = aSrc;
		if (aSrc != null && aSrc.length() > 0) {
			String prefix = "package:";
			// Strips the "package:" scheme used in package intent data, for example
			// "package:com.example.app" becomes "com.example.app". Any other input, including
			// null, is returned unchanged.
			if (aSrc.startsWith(prefix)) {
				pkgName = aSrc.substring(prefix.length()).trim();
			}
		}
		return pkgName;
	}

	public static String getAOEPushChannel(Context aContext) {
		AOEDebugger.d("AOESERVICES", "getAOEPushChannel START");
		// Stays "" if this package's own info cannot be read. That "" is then cached by
		// initCommonPushChannel.
		String pushChannel = "";
		String packageName = aContext.getPackageName();
		ApplicationInfo info;
		try {
			info = aContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			pushChannel = info.metaData != null ? info.metaData.getString("aoe_push_channel") : null;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pushChannel == null) {
			pushChannel = "DEFAULT";
		}
		AOEDebugger.d("AOESERVICES", "getAOEPushChannel pushChannel:" + pushChannel);
		AOEDebugger.d("AOESERVICES", "getAOEPushChannel END");
		return pushChannel;
	}

	/**
	 * Returns "DEFAULT" when the package has no "aoe_push_channel" entry. It returns "" when the
	 * package is not installed, so an uninstalled package never matches a named channel.
	 */
	private static String getAOEPushChannel(Context aContext, String aPkgName) {
		String pushChannel = "";
		ApplicationInfo info;
		try {
			info = aContext.getPackageManager().getApplicationInfo(aPkgName, PackageManager.GET_META_DATA);
			pushChannel = info.metaData != null ? info.metaData.getString("aoe_push_channel") : null;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pushChannel == null) {
			pushChannel = "DEFAULT";
		}
		return pushChannel;
	}

	public static void initCommonPushChannel(Context aContext) {
		// The channel is read once and cached in Common.mPushChannel. Later calls keep the cached
		// value until it is cleared.
		if (Common.mPushChannel == null || Common.mPushChannel.length() <= 0) {
			Common.mPushChannel = ServiceUtils.getAOEPushChannel(aContext);
		}
	}

	/**
	 * Same defaulting rule as the Context variants, but it reads metadata already loaded by the
	 * caller.
	 */
	private static String getAOEPushChannel(PackageItemInfo aInfo) {
		String ret = aInfo.metaData.getString("aoe_push_channel");
		if (ret == null) {
			ret = "DEFAULT";
		}
		return ret;
	}

}
