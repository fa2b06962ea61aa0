package com.cmcc.aoe.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cmcc.aoe.data.AOEInfo;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;

/**
 * Keeps values in two stores, the shared system settings table and the private AOEPref file, so
 * either one can restore the other. Writing system settings needs the WRITE_SETTINGS permission.
 */
public class AOESettingsUtil {
    public static final String PREFERENCEFILE_NAME = "AOEPref";

    public static final String PRE_APP_STARTTIME_NAME = "AppStartTime";
    public static final String PRE_APP_TOKEN_NAME = "AppAOEToken";

    /**
     *put string value to system settings and preference
     * @param aContext
     * @param aKey
     * @param aValue
     */
	public static void putString(Context aContext, String aKey, String aValue) {
        // System Sharing
        Settings.System.putString(aContext.getContentResolver(), aKey, aValue);
        // Preference Sharing
        SharedPreferences pre = aContext.getSharedPreferences(PREFERENCEFILE_NAME,
                Context.MODE_PRIVATE);
        // This is reached only if the system settings write above did not throw, so a failure
        // there leaves the preference unchanged.
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(aKey, aValue);
        // commit writes synchronously on the calling thread, and its result is not checked.
        editor.commit();
	}

    /**
     * put string to preference
     *
     * @param aContext
     * @param aKey
     * @param aValue
     */
    public static void putPrefString(Context aContext, String aKey, String aValue) {
        SharedPreferences pre = aContext.getSharedPreferences(PREFERENCEFILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(aKey, aValue);
        editor.commit();
    }

    /**
     * get string value from preference
     *
     * @param aContext context
     * @param aKey key
     * @return the value of the key
     */
	public static String getString(Context aContext, String aKey) {
		SharedPreferences pre = aContext.getSharedPreferences(
				PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
		// A missing key reads as an empty string, which syncStringItem treats as unset.
		return pre.getString(aKey, "");
	}

    /**
     * put int value to setting and preference
     *
     * @param aContext context
     * @param aKey key
     * @param aValue value
     */
	public static void putInt(Context aContext, String aKey, int aValue) {
        // System Sharing
        Settings.System.putInt(aContext.getContentResolver(), aKey, aValue);
        // Preference Sharing
        SharedPreferences pre = aContext.getSharedPreferences(PREFERENCEFILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt(aKey, aValue);
        editor.commit();
	}

    /**
     * get int value from preference with the key
     * @param aContext context
     * @param aKey key
     * @return value
     */
	public static int getInt(Context aContext, String aKey) {
		SharedPreferences pre = aContext.getSharedPreferences(
				PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
		// -1 marks a missing key, so a stored -1 cannot be told apart from no value.
		return pre.getInt(aKey, -1);
	}

    /**
     * get boolean value from preference
     *
     * @param aContext context
     * @param aKey key
     * @param aDef default value
     * @return boolean value
     */
	public static boolean getBoolean(Context aContext, String aKey, boolean aDef) {
		SharedPreferences pre = aContext.getSharedPreferences(
				PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
		return pre.getBoolean(aKey, aDef);
	}

    /**
     * put boolean value to preference
     *
     * @param aContext context
     * @param aKey key
     * @param aValue value
     */
	public static void putBoolean(Context aContext, String aKey, boolean aValue) {
		SharedPreferences pre = aContext.getSharedPreferences(
				PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean(aKey, aValue);
		editor.commit();
	}

    /**
     * save send sms flag to preference
     * @param aContext context
     * @param aFlag true or false
     */
	public static void saveSendSMSFlag(Context aContext, boolean aFlag) {
		// Common.mSendSmsFlag is also set so in-memory readers see the change without reading
		// preferences.
		putBoolean(aContext, "SendSmsFlag", aFlag);

        // Direct to put flag to global
        Common.mSendSmsFlag = aFlag;
	}

    /**
     * the flag for uploading UA
     * @param aContext context
     * @param aFlag true or false
     */
    public static void saveUploadUAFlag(Context aContext, boolean aFlag) {
        putBoolean(aContext, "UploadUAFlag", aFlag);
    }

    /**
     * get upload UA flag
     * @param aContext context
     * @return true or false
     */
    public static boolean getUploadUAFlag(Context aContext) {
        return getBoolean(aContext, "UploadUAFlag", false);
    }

    /**
     * Save the DES key to preference
     *
     * @param aContext
     * @param aDesKey
     */
	public static void saveDESKey(Context aContext, byte[] aDesKey) {
        String desString = DataConvert.bytesToHexString(aDesKey);

        // The key is stored only in AOEPref, not in system settings.
        AOESettingsUtil.putPrefString(aContext, "DESKey", desString);
	}

    /**
     * clear AOI info
     *
     * @param aContext context
     */
    public static void clearAOIInfo(Context aContext) {
        // null and -1 are the values the sync methods read as unset, so a later syncSettingAOEInfo
        // returns null and -1 for these items.
        Settings.System.putString(aContext.getContentResolver(), Common.KEY_SYSSETTING_AOIADDR, null);
        Settings.System.putInt(aContext.getContentResolver(), Common.KEY_SYSSETTING_AOIPORT, -1);
        Settings.System.putInt(aContext.getContentResolver(), Common.KEY_SYSSETTING_SSLPORT, -1);
        Settings.System.putString(aContext.getContentResolver(), Common.KEY_SYSSETTING_LOGURL, null);


        SharedPreferences pre = aContext.getSharedPreferences(PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        // Empty strings are stored so the preference side also reads as unset.
        editor.putString(Common.KEY_SYSSETTING_AOIADDR, "");
        editor.putInt(Common.KEY_SYSSETTING_AOIPORT, -1);
        editor.putInt(Common.KEY_SYSSETTING_SSLPORT, -1);
        editor.putString(Common.KEY_SYSSETTING_LOGURL, "");
        editor.commit();
    }

    /**
     * clear all preference info
     *
     * @param aContext context
     */
    public static void clearAllPrefInfo(Context aContext) {
        // Only AOEPref is cleared. The AppStartTime and AppAOEToken files and system settings keep
        // their values.
        SharedPreferences pre = aContext.getSharedPreferences(PREFERENCEFILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * synchronize aoi info with system setting and preference
     *
     * @param aContext context
     * @return aoe info object
     */
    public static AOEInfo syncSettingAOEInfo(Context aContext) {
        // Every item is synced, so each call may write to both stores.
        AOEInfo info = new AOEInfo();
        // IMSI
        info.mIMSI = syncStringItem(aContext, Common.KEY_SYSSETTING_DEVICEIMSI);
        // Lid
        info.mLid = syncStringItem(aContext, Common.KEY_SYSSETTING_DEVICETOKEN);
        // AOI Address
        info.mAOIAddress = syncStringItem(aContext, Common.KEY_SYSSETTING_AOIADDR);
        // AOI Port
        info.mAOIPort = syncIntItem(aContext, Common.KEY_SYSSETTING_AOIPORT);
        // AOI SSL Port
        info.mAOISSLPort = syncIntItem(aContext, Common.KEY_SYSSETTING_SSLPORT);
        // AOP Version
        info.mAOPVersion = syncStringItem(aContext, Common.KEY_SYSSETTING_AOPVERSION);
        // Log url
        info.mLogUrlAddress = syncStringItem(aContext, Common.KEY_SYSSETTING_LOGURL);

        return info;
    }

    /**
     * synchronize string value to system setting and preference with key
     *
     * @param aContext context
     * @param aKey key
     * @return string value
     */
    private static String syncStringItem(Context aContext, String aKey) {
        String ret = null;
        String settingStr = Settings.System.getString(aContext.getContentResolver(), aKey);
        // A non-empty system value wins and is copied into preferences. Otherwise a non-empty
        // preference value is written back to system settings. If both are empty the result is
        // null.
        if(settingStr != null && settingStr.length() > 0) {
            putPrefString(aContext, aKey, settingStr);
            ret = settingStr;
        } else {
            String preStr = getString(aContext, aKey);
            if(preStr != null && preStr.length() > 0) {
                Settings.System.putString(aContext.getContentResolver(), aKey, preStr);
                ret = preStr;
            }
        }

        return ret;
    }

    /**
     * synchronize int value to system setting and preference with key
     *
     * @param aContext context
     * @param aKey key
     * @return int value
     */
    private static int syncIntItem(Context aContext, String aKey) {
        int ret = -1;
        int settingVal = Settings.System.getInt(aContext.getContentResolver(), aKey, -1);
        // -1 is the unset marker. For example, if system settings have no value and preferences
        // hold 80, then 80 is written to system settings and returned.
        if(settingVal != -1) {
            // putInt also rewrites the same value into system settings.
            putInt(aContext, aKey, settingVal);
            ret = settingVal;
        } else {
            int preVal = getInt(aContext, aKey);
            if(preVal != -1) {
                Settings.System.putInt(aContext.getContentResolver(), aKey, preVal);
                ret = preVal;
            }
        }

        return ret;
    }

    /**
     * put app start time
     *
     * @param aContext context
     * @param aAppid appid
     * @param aTime time
     */
    public static void putAppStartTime(Context aContext, String aAppid, long aTime) {
        SharedPreferences pre = aContext.getSharedPreferences(
                PRE_APP_STARTTIME_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        // Start times live in their own file keyed by appid, so clearAllPrefInfo does not remove
        // them.
        editor.putLong(aAppid, aTime);
        editor.commit();
    }

    /**
     * get app start time
     *
     * @param aContext context
     * @param aAppid appid
     * @return saved time
     */
    public static long getAppStartTime(Context aContext, String aAppid) {
        SharedPreferences pre = aContext.getSharedPreferences(
                PRE_APP_STARTTIME_NAME, Context.MODE_PRIVATE);

        // -1 means no start time was saved for this appid.
        return pre.getLong(aAppid, -1) ;
    }

    /**
     * put app AOE token
     *
     * @param aContext context
     * @param aAppid appid
     * @param aToken aoe token
     */
    public static void putAppAOEToken(Context aContext, String aAppid, String aToken) {
        AOEDebugger.d("AOESDK", "putAppAOEToken token:" + aToken);
        SharedPreferences pre = aContext.getSharedPreferences(
                PRE_APP_TOKEN_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        // Tokens are kept per appid in their own file, apart from AOEPref.
        editor.putString(aAppid, aToken);
        editor.commit();
    }

    /**
     * get app AOE token, returns an empty string
     * if no token is saved for the appid.
     *
     * @param aContext context
     * @param aAppid appid
     * @return aoe token
     */
    public static String getAppAOEToken(Context aContext, String aAppid) {
        AOEDebugger.d("AOESDK", "getAppAOEToken aAppid:" + aAppid);
        SharedPreferences pre = aContext.getSharedPreferences(
                PRE_APP_TOKEN_NAME, Context.MODE_PRIVATE);

        return pre.getString(aAppid, "") ;
    }
}
