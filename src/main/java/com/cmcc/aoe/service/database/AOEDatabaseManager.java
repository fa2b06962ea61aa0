/*
 * Stores and reads per-app rows in the AppInfoTable of an SQLite database opened through
 * AOEDatabaseHelper. Each row holds appid, package name, provider, version, token, an update flag
 * and two push-state columns. Every public method opens the database itself, does its work and
 * closes it in a finally block, so callers never open or close anything. All methods are
 * synchronized on the manager instance, so calls made through one instance never overlap. Batch
 * writers wrap their loop in one transaction, while readers return an empty value, -1 or null when
 * an SQLException is caught.
 */
package com.cmcc.aoe.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.cmcc.aoe.data.AOEAppInfo;
import com.cmcc.aoe.data.AOEPushState;
import com.cmcc.aoe.debugger.AOEDebugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no cached database handle, only the helper; each call asks the helper for a fresh readable
 * or writable database and closes it before returning.
 */
public class AOEDatabaseManager {

	/* context used to open the database */
	private Context mContext = null;

	/**
	 * Source of every SQLiteDatabase used here; it is built once in the constructor and never
	 * reassigned, so it is set before any other method can run.
	 */
	private AOEDatabaseHelper mDBOpenHelper;

	/**
	 * Constructor
	 * @param aContext
	 */
	public AOEDatabaseManager(Context aContext) {
		AOEDebugger.v("AOEDATABASEMANAGER", "AOEDatabaseManager contruct");
		mContext = aContext;
		// The context is kept only to build the helper; no other method reads mContext.
		mDBOpenHelper = new AOEDatabaseHelper(mContext);
	}
	
	
	/**
     * insert the String to database
     * @param aAppid
     * @param aPackagename
     * @param aProvider
     * @param aVersion
     * @param aToken
     * @param aFlag
     * @return  a long value
     */
    public synchronized long insertIntoAppinfoTable(String aAppid, String aPackagename, String aProvider, String aVersion, String aToken,int aFlag) {
        // Adds one new row; the result is the row ID from SQLiteDatabase.insert, or 0 if an
        // SQLException reaches the catch block.
        AOEDebugger.v("AOEDATABASEMANAGER", "Insert into AppInfo_Table");
        SQLiteDatabase db = null;
        long rowid = 0;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();    //store the key-value pair
            cv.put("appid", aAppid);
            cv.put("packagename", aPackagename);
            cv.put("provider", aProvider);
            cv.put("version", aVersion);
            cv.put("token", aToken);
            cv.put("flag", aFlag);
            // New rows start with pushstate YES and pushstateflag NO; the NO flag makes the row
            // appear in queryAppPushStateList, which selects only rows whose pushstateflag equals
            // PUSH_STATE_NO.
            cv.put("pushstate", AOEPushState.PUSH_STATE_YES);
            cv.put("pushstateflag", AOEPushState.PUSH_STATE_NO);
            // No lookup for an existing row with the same appid is made before inserting.
            rowid = db.insert("AppInfoTable", null, cv);
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
            // The finally block still runs and closes the database before this value is returned.
            return rowid;
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
        return rowid;
    }
	
	/**
     * delete the row whose _ID matches
     * @param aRow the _ID of the row
     */
    public synchronized void delete(int aRow) {
        // Deletes by primary key; the int is passed as a string bind argument, e.g. 12 becomes
        // {"12"}. An ID with no matching row deletes nothing and raises no error.
        AOEDebugger.v("AOEDATABASEMANAGER", "Delete from appinfo_table");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();   //open the database for writing
            String where = "_ID = ?";
            String[] whereValue = {Integer.toString(aRow)};
            db.delete("AppInfoTable", where, whereValue);    //employ the DB's delete method
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * delete information in accordance with the appid
     * @param aAppid
     */
    public synchronized void delete(String aAppid) {
        // Removes every row whose appid equals aAppid, so if several rows share one appid they all
        // go.
        AOEDebugger.v("AOEDATABASEMANAGER", "Delete from appinfo_table, appid = " + aAppid);
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            String where = "appid = ?";
            String[] whereValue = {aAppid};
            db.delete("AppInfoTable", where, whereValue);
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * clear all information from database file
     */
    public synchronized void deleteAllInfo() {
        AOEDebugger.v("AOEDATABASEMANAGER", "Delete all from appinfo_table");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            // A null where clause deletes every row; the table itself stays, so later inserts
            // still work.
            db.delete("AppInfoTable", null, null);    //delete all rows in the table
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * Update the token and flag in accordance with the row
     * @param aRow     location in database
     * @param aToken   
     * @param aFlag    
     */
    public synchronized void updateAppInfo(int aRow, String aToken, int aFlag) {
        AOEDebugger.v("AOEDATABASEMANAGER", "Update appinfo_table ");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            // Only the token is bound; flag and _ID are concatenated as integers, e.g. aRow 5 and
            // aFlag 0 give "update AppInfoTable set token=?, flag=0 where _ID= 5". Setting flag to
            // 0 makes isNeedUpdate report true for that row's appid.
            String sqlstring = "update AppInfoTable set "
                    + "token=?"
                    + ", flag"
                    + "=" + Integer.toString(aFlag)
                    + " where _ID" + "= "
                    + Integer.toString(aRow);

            // The logged text shows the placeholder, not the token value.
            AOEDebugger.d("AOEDATABASEMANAGER", "string : " + sqlstring);

            db.execSQL(sqlstring, new Object[] {aToken});   //update the map value in the database table
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * update the token and set the flag to 1 in accordance with the appid
     * @param aAppid
     * @param aToken
     */
    public synchronized void updateAppInfo(String aAppid, String aToken) {
        AOEDebugger.v("AOEDATABASEMANAGER", "updateAppInfo start ");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            // Flag is fixed at 1 and both token and appid are bound, giving "update AppInfoTable
            // set token=?, flag=1 where appid= ?"; afterwards isNeedUpdate returns false for that
            // appid, since it reports true only for flag 0.
            String sqlstring = "update AppInfoTable set "
                    + "token=?"
                    + ", flag"
                    + "=" + Integer.toString(1)
                    + " where appid" + "= ?";

            AOEDebugger.d("AOEDATABASEMANAGER", "sql string : " + sqlstring);
            db.execSQL(sqlstring, new Object[] {aToken, aAppid});
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * update the AppInfo array
     * @param aAppInfos array
     */
    public synchronized void updateAppInfos(ArrayList<AOEAppInfo> aAppInfos) {
        AOEDebugger.v("AOEDATABASEMANAGER", "updateAppInfos start");
        SQLiteDatabase db = null;
        // A null or empty list returns before the database is opened, so no transaction is
        // started.
        if (null == aAppInfos || aAppInfos.size() <= 0) {
            return;
        }

        try {
            db = mDBOpenHelper.getWritableDatabase();
            // The transaction groups all updates: they commit together at setTransactionSuccessful
            // and endTransaction, or, if any execSQL throws, the catch ends the transaction
            // without marking success and the earlier updates in the batch are rolled back.
            db.beginTransaction();
            for (int i = 0; i < aAppInfos.size(); i++) {
                String sql = "update AppInfoTable set "
                        + "token=?"
                        + ", flag"
                        + "=" + Integer.toString(1)
                        + " where appid" + "= ?";

                AOEDebugger.d("AOEDATABASEMANAGER", "sql string : " + sql);
                // Each item's mToken and mAppid are bound; an appid with no row matches nothing
                // and the loop goes on. Each matched row gets flag 1, the same as
                // updateAppInfo(String, String).
                db.execSQL(sql, new Object[] {aAppInfos.get(i).mToken, aAppInfos.get(i).mAppid});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
            if (null != db) {
                // Ending without setTransactionSuccessful discards the batch; this happens before
                // the database is closed in finally.
                db.endTransaction();
            }
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * Update ProviderAddress and ProviderVersion in accordance with the _ID
     * @param aRow the _ID of the row
     * @param aAddress the provider's address parameter
     * @param aVersion the provider's version parameter
     */
    public synchronized void updateAppProviderAndVersion(int aRow, String aAddress, String aVersion) {
        AOEDebugger.v("AOEDATABASEMANAGER", "Update appinfo_table ");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            // Provider and version are bound, the _ID is concatenated, e.g. aRow 3 gives "update
            // AppInfoTable set provider=?, version=? where _ID= 3"; token, flag and push columns
            // are left untouched.
            String sqlstring = "update AppInfoTable set "
                    + "provider=?"
                    + ", version"
                    + "=?"
                    + " where _ID" + "= "
                    + Integer.toString(aRow);

            AOEDebugger.d("AOEDATABASEMANAGER", "string : " + sqlstring);
            db.execSQL(sqlstring, new Object[] {aAddress, aVersion});
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * find the _ID in accordance with appid
     * @param aAppid    
     */
    public synchronized int findFromAppInfoTable(String aAppid) {
        // -1 is the not-found value; it is returned when no row matches or when an SQLException is
        // caught.
        int row = -1;
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();    
            // find runs the appid select through query and reads the _ID of the first matching
            // row.
            row = find(db, "AppInfoTable", aAppid);
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
        AOEDebugger.d("AOEDATABASEMANAGER", "Find from appinfo_table: id = " + row);
        return row;
    }


    /**
     * query the database information in accordance with the key
     * @param aDb          
     * @param aTableName   
     * @param aStr         query key
     * @return Cursor      the data from database
     */
    private synchronized Cursor query(SQLiteDatabase aDb, String aTableName, String aStr) {
        // Builds a parameterised select for one of two tables: AppInfoTable keyed by appid,
        // AOIInfoTable keyed by DeviceToken. Any other name leaves the cursor null. The caller
        // owns the returned cursor and must close it before closing aDb.
        AOEDebugger.d("AOEDATABASEMANAGER", "query from : " + aTableName);
        Cursor mCur = null;
        String sql;
        //AppInfoTable is keyed by appid, AOIInfoTable by DeviceToken
        if (aTableName == "AppInfoTable") {    
            sql = "select * from AppInfoTable where appid=?";
            String[] selectionArgs = {aStr};
            mCur = aDb.rawQuery(sql, selectionArgs);
        } else if (aTableName == "AOIInfoTable") {
            sql = "select * from AOIInfoTable where DeviceToken=?";
            String[] selectionArgs = {aStr};
            mCur = aDb.rawQuery(sql, selectionArgs);
        }
        return mCur;
    }

    /**
     * find the _ID of the row matching the key
     * @param aDb          
     * @param aTableName   
     * @param aStr         query key
     * @return row         the _ID, or -1 if not found
     */
    private synchronized int find(SQLiteDatabase aDb, String aTableName, String aStr) {
        AOEDebugger.v("AOEDATABASEMANAGER", "Find in appinfo_table");
        // Stays -1 when the cursor has no rows.
        int row = -1;
        Cursor mCur = query(aDb, aTableName, aStr);

        // Only the first matching row is read; if several rows share the key, the others are
        // ignored.
        if (mCur != null && mCur.moveToFirst()) {
            if (aTableName == "AppInfoTable") {
                row = mCur.getInt(mCur.getColumnIndex("_ID"));
            } else if (aTableName == "AOIInfoTable") {
                row = mCur.getInt(mCur.getColumnIndex("_ID"));
            }
        }
        // Only the cursor is closed here; aDb stays open and its caller closes it, as
        // findFromAppInfoTable does in its finally block.
        mCur.close();
        return row;
    }

    /**
     * getAppIDsFromDB  get the appInfos array from database
     * @return List   array used to store AppInfo
     */
    public synchronized List<AOEAppInfo> getAppIDsFromDB() {
    	AOEDebugger.v("AOEDATABASEMANAGER", "Get AppIDs From appinfo_table");
        // The database is opened before the try, so an SQLException thrown while opening is not
        // caught here and reaches the caller.
        SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
        Cursor mCur = null;
        List<AOEAppInfo> mList = new ArrayList<AOEAppInfo>();
       
        try {
            // Reads all columns of all rows with no ordering clause, so list order is whatever
            // SQLite returns.
            mCur = db.query("AppInfoTable", null, null, null, null, null, null);
            while (mCur.moveToNext()) { 
                AOEAppInfo appInfo = new AOEAppInfo();
                // Only appid and packagename are copied; every other AOEAppInfo field keeps the
                // value its constructor gives it.
                appInfo.mAppid = mCur.getString(mCur.getColumnIndex("appid"));
                appInfo.mPackageName = mCur.getString(mCur.getColumnIndex("packagename"));
                mList.add(appInfo);
            }
            
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != mCur) {
                mCur.close();
                mCur = null;
            }
            if (null != db) {
                db.close();
                db = null;
            }
        }
       
        // Empty when the table has no rows or when the query failed.
        return mList; 
    }


    /**
     * getAppInfoFromDB  get the appInfo from database
     * @param mAppid    appid
     * @return Bundle   array used to store AppInfo
     */
    public synchronized Bundle getAppInfoFromDB(String mAppid) {
    	AOEDebugger.v("AOEDATABASEMANAGER", "Get AppInfo From appinfo_table");
        SQLiteDatabase mDb = null;
        Cursor mCur = null;
        // Returned unchanged when no row matches or on error, so callers get an empty Bundle
        // rather than null.
        Bundle mBundle = new Bundle();  //store the extend value
        try {
            mDb = mDBOpenHelper.getReadableDatabase();
            // The appid is bound into the select built by query; only the first matching row is
            // copied.
            mCur = query(mDb, "AppInfoTable", mAppid);
            if (mCur != null && mCur.moveToFirst()) {
                String mStr;
                mStr = mCur.getString(mCur.getColumnIndex("appid"));
                mBundle.putString("appid",mStr);
                mStr = mCur.getString(mCur.getColumnIndex("packagename"));
                mBundle.putString("packagename",mStr);
		        mStr = mCur.getString(mCur.getColumnIndex("provider"));
		        mBundle.putString("provider",mStr);
		        mStr = mCur.getString(mCur.getColumnIndex("version"));
		        mBundle.putString("version",mStr);
		        mStr = mCur.getString(mCur.getColumnIndex("token"));
		        mBundle.putString("token",mStr);
		        // The push state is stored under the key "PushState", unlike the string fields,
		        // which use their lower-case column names as keys; flag and pushstateflag are not
		        // copied.
		        int mPushState = mCur.getInt(mCur.getColumnIndex("pushstate"));
		        mBundle.putInt("PushState", mPushState);
            } 
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != mCur) {
                mCur.close(); 
                mCur = null;
            }
            if (null != mDb) {
                mDb.close();
                mDb = null;
            }
        }
       
        return mBundle; 
    }

    /**
     * determine whether need to update
     * @return boolean the appInfo need to be updated
     */
    public synchronized boolean isNeedUpdate(String aAppid) {
        AOEDebugger.v("AOEDATABASEMANAGER", "isNeedUpdate start");
        SQLiteDatabase mDb = null;
        Cursor mCur = null;
        // Starts false, so a missing appid or a caught SQLException reports that no update is
        // needed.
        boolean mRet = false;
        try {
        	mDb = mDBOpenHelper.getReadableDatabase();
        	mCur = query(mDb, "AppInfoTable", aAppid);
            //whether the mCur exists
            if (mCur.moveToFirst()) {
		        int mFlag = mCur.getInt((mCur.getColumnIndex("flag")));
		        // Only flag 0 counts as needing an update; updateAppInfo(String, String) and
		        // updateAppInfos write 1, while updateAppInfo(int, String, int) can write any
		        // value.
		        if (mFlag == 0)  {
		        	mRet = true;
		        }
            }
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != mCur) {
                mCur.close();
                mCur = null;
            }
            if (null != mDb) {
                mDb.close();
                mDb = null;
            }
        }
        AOEDebugger.d("AOEDATABASEMANAGER", "isNeedUpdate =" + mRet);
        return mRet;
    }

    /**
     * get corresponding packageName
     * @param  aAppid        appid
     * @return Sting packageName
     */
    public synchronized String getPackageName(String aAppid) {
        SQLiteDatabase mDb = null;
        Cursor mCur = null;
        // Stays the empty string when the appid has no row or an SQLException is caught.
        String mPackageName = "";
        AOEDebugger.v("AOEDATABASEMANAGER", "GetPackageName start");
        AOEDebugger.v("AOEDATABASEMANAGER", "Appid: " + aAppid);
        try {
        	mDb = mDBOpenHelper.getReadableDatabase();
        	mCur = query(mDb, "AppInfoTable", aAppid);
            //whether the mCur exists
            if (mCur != null && mCur.moveToFirst()) {
		        // Taken from the first matching row only.
		        mPackageName = mCur.getString(mCur.getColumnIndex("packagename"));
            } 
        } catch (SQLException e) {
            AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != mCur) {
                mCur.close();
                mCur = null;
            }
            if (null != mDb) {
                mDb.close();
                mDb = null;
            }
        }
        AOEDebugger.d("AOEDATABASEMANAGER", "PackageName = " + mPackageName);
        return mPackageName;
    }


    /**
     * updateAppPushState: update the push state of the cache
     * @param aStateList
     * @return boolean
     */
    public synchronized boolean updateAppPushState(List<AOEPushState> aStateList) {
    	AOEDebugger.v("AOEDATABASEMANAGER", "updateAppPushState start");
    	// Starts true, so a null or empty list returns true without touching the database; only a
    	// caught SQLException turns it false.
    	boolean result = true;
    	SQLiteDatabase db = null;
        //check the aStateList
        if (null != aStateList && aStateList.size() > 0) {
            try {
                db = mDBOpenHelper.getWritableDatabase();
                // One transaction covers the whole list, so a failure on any entry rolls back
                // every entry before it.
                db.beginTransaction();
                for (int i = 0; i < aStateList.size(); i++) {
                    // Push state and sync state are concatenated as integers and only appid is
                    // bound, e.g. mPushState 1, mSyncState 0 and appid "x" give "update
                    // AppInfoTable set pushstate=1, pushstateflag=0 where appid= ?" bound with
                    // "x".
                    String sql = "update AppInfoTable set "
                            + "pushstate=" + aStateList.get(i).mPushState
                            + ", pushstateflag" + "=" + aStateList.get(i).mSyncState
                            + " where appid" + "= ?";
                    AOEDebugger.d("AOEDATABASEMANAGER", "string : " + sql);
                    db.execSQL(sql, new Object[] {aStateList.get(i).mAppid});   //update the each push state in the database
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
                if (null != db) {
                    db.endTransaction();
                }
                // Reported after the rollback, so false means none of the list was written.
                result = false;
                AOEDebugger.e("AOEDATABASEMANAGER", "Update push state failed, e = " + e.toString());
            } finally {
                if (null != db) {
                    db.close();
                    db = null;
                }
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "updateAppPushState end ret = " + result);
        return result;
    }

    /**
     * updateAppPushState: update the push state of the cache
     * @param aStateMap
     * @return boolean
     */
    public synchronized boolean updateAppPushState(HashMap<String, Integer> aStateMap) {
    	AOEDebugger.v("AOEDATABASEMANAGER", "updateAppPushState start");
    	boolean result = true;
    	SQLiteDatabase db = null;
        //check the aStateMap
        if (null != aStateMap && aStateMap.size() > 0) {
            try {
                db = mDBOpenHelper.getWritableDatabase();
                db.beginTransaction();
                // HashMap iteration order is unspecified; each key is a distinct appid, so every
                // update targets its own rows.
                Iterator<Map.Entry<String, Integer>> iter = aStateMap.entrySet().iterator();  
                while (iter.hasNext()) {
                    Map.Entry<String, Integer> entry = iter.next();
                    Object key = entry.getKey();
                    Object val = entry.getValue();
                    //according to the Entry's value to  PUSH_STATE
                    int mPushState = AOEPushState.PUSH_STATE_NO; 
                    // The value is compared through its text: Integer 1 gives YES, any other value
                    // such as 0 or 2 gives NO. The map {"a"=1, "b"=0} sets a to PUSH_STATE_YES and
                    // b to PUSH_STATE_NO.
                    if (val.toString().equals("1")) {
                        mPushState = AOEPushState.PUSH_STATE_YES;
                    } else {
                        mPushState = AOEPushState.PUSH_STATE_NO;
                    }
                    // pushstateflag is always set to NO here, so every updated row is returned by
                    // queryAppPushStateList afterwards.
                    String sql = "update AppInfoTable set "
                            + "pushstate=" + mPushState
                            + ", pushstateflag" + "=" + AOEPushState.PUSH_STATE_NO
                            + " where appid" + "= ?";
                    AOEDebugger.d("AOEDATABASEMANAGER", "string : " + sql);
                    // The key's text is bound as the appid; a key with no row updates nothing.
                    db.execSQL(sql, new Object[] {key.toString()});   //update the table in the database
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
                if (null != db) {
                    db.endTransaction();
                }
                result = false;
                AOEDebugger.e("AOEDATABASEMANAGER", "Update push state failed, e = " + e.toString());
            } finally {
                if (null != db) {
                    db.close();
                    db = null;
                }
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "updateAppPushState end ret = " + result);
        return result;
    }


    /**
     * queryAppPushStateList: get the push state which pushStateFlag == PUSH_STATE_NO of the cache
     * @return ArrayList<AOEPushState> which pushStateFlag == PUSH_STATE_NO
     */
    public synchronized ArrayList<AOEPushState> queryAppPushStateList()	{
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAppPushStateList start");
        SQLiteDatabase db = null;
        Cursor cur = null;
        ArrayList<AOEPushState> stateList = new ArrayList<AOEPushState>();
        try {
            db = mDBOpenHelper.getReadableDatabase();
            // Selects rows whose pushstateflag equals PUSH_STATE_NO, the value written by
            // insertIntoAppinfoTable and updateAppPushState(HashMap); rows inserted by syncAppInfo
            // carry YES and are left out until their flag is changed.
            String sql = "select appid, pushstate, pushstateflag from AppInfoTable"
                    + " where pushstateflag = "
                    + AOEPushState.PUSH_STATE_NO;
            cur = db.rawQuery(sql, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Each row yields an AOEPushState with appid, push state and sync state;
                    // mPackageName is not set here.
                    AOEPushState state = new AOEPushState();
                    state.mAppid = cur.getString(cur.getColumnIndex("appid"));
                    state.mPushState = cur.getInt(cur.getColumnIndex("pushstate"));
                    state.mSyncState = cur.getInt(cur.getColumnIndex("pushstateflag"));
                    stateList.add(state);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            AOEDebugger.e("AOEDATABASEMANAGER", "Query push state failed, e = " + e.toString());
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
            if (null != cur) {
                cur.close();
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAppPushStateList end, statelist size = " + stateList.size());
        // Empty when no row has the NO flag or when the query failed.
        return stateList;
    }


    /**
     * queryAppPushState: get the push state according to appId
     * @param aAppid: App's appId
     * @return AOEPushState : which has the pushState pushStateFlag etc.
     */
    public synchronized AOEPushState queryAppPushState(String aAppid) {
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAppPushState start, appid = " + aAppid);
        SQLiteDatabase db = null;
        Cursor cur = null;
        // Stays null when no row matches or on error, so callers must check for null.
        AOEPushState state = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();
            String sql = "select appid, packagename, pushstate, pushstateflag"
                    + " from AppInfoTable"
                    + " where appid = ?";
            // String.valueOf turns a null appid into the text "null", so a null argument searches
            // for that text instead of failing.
            cur = db.rawQuery(sql, new String[] {String.valueOf(aAppid)});
            if (cur != null) {
                if (cur.moveToFirst()) {
                    state = new AOEPushState();
                    state.mAppid = cur.getString(cur.getColumnIndex("appid"));
                    state.mPushState = cur.getInt(cur.getColumnIndex("pushstate"));
                    state.mSyncState = cur.getInt(cur.getColumnIndex("pushstateflag"));
                    // Unlike the two list queries, this one also fills mPackageName.
                    state.mPackageName = cur.getString(cur.getColumnIndex("packagename"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            AOEDebugger.e("AOEDATABASEMANAGER", "Query push state failed, e = " + e.toString());
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
            if (null != cur) {
                cur.close();
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAppPushState end");
        return state;
    }


    /**
     * queryAllAppPushStateList: get cache push state of the AppInfoTable
     * @return ArrayList<AOEPushState> the cache's push state
     */
    public synchronized ArrayList<AOEPushState> queryAllAppPushStateList() {
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAllAppPushStateList start");
        SQLiteDatabase db = null;
        Cursor cur = null;
        ArrayList<AOEPushState> stateList = new ArrayList<AOEPushState>();
        try {
            db = mDBOpenHelper.getReadableDatabase();
            // Every row is read with no filter on pushstateflag; packagename is not selected.
            String sql = "select appid, pushstate, pushstateflag from AppInfoTable";
            cur = db.rawQuery(sql, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    AOEPushState state = new AOEPushState();
                    state.mAppid = cur.getString(cur.getColumnIndex("appid"));
                    state.mPushState = cur.getInt(cur.getColumnIndex("pushstate"));
                    state.mSyncState = cur.getInt(cur.getColumnIndex("pushstateflag"));
                    stateList.add(state);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            AOEDebugger.e("AOEDATABASEMANAGER", "Query push state failed, e = " + e.toString());
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
            if (null != cur) {
                cur.close();
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "queryAllAppPushStateList end, stateList size = " + stateList.size());
        return stateList;
    }


    /**
     * syncAppInfo: synchronize the AppInfoTable information when the DataProvider appInfor changes.
     * @param aChangedInfoList: the changed information of the DataProvider
     * @return boolean
     */
    public synchronized boolean syncAppInfo(ArrayList<AOEAppInfo> aChangedInfoList) {
        AOEDebugger.v("AOEDATABASEMANAGER", "syncAppInfo start");
        SQLiteDatabase db = null;
        // Sum of delete counts and insert row IDs, used only in the log line; one delete removing
        // 1 row plus one insert returning row ID 7 logs row = 8.
        long row = 0;
        boolean ret = true;
        if (null != aChangedInfoList && aChangedInfoList.size() > 0) {
            try {
                db = mDBOpenHelper.getWritableDatabase();
                db.beginTransaction();
                for (int i = 0; i < aChangedInfoList.size(); i++) {
                    AOEAppInfo info = aChangedInfoList.get(i);
                    // Entries with mDeleteFlag set remove every row with that appid; all other
                    // entries are inserted as new rows, with no update of an existing row for the
                    // same appid.
                    if (info.mDeleteFlag) {
                        String where = "appid = ?";
                        String[] whereValue = {info.mAppid};
                        row += db.delete("AppInfoTable", where, whereValue);  //delete the informantion which has the deleteFlag==true value
                    } else { // add new data into the AppInfoTable
                        ContentValues cv = new ContentValues();    //store the key-value pair
                        cv.put("appid", info.mAppid);
                        cv.put("packagename", info.mPackageName);
                        cv.put("provider", info.mProvider);
                        cv.put("version", info.mVersion);
                        cv.put("token", info.mToken);
                        cv.put("flag", info.mFlag);
                        cv.put("pushstate", AOEPushState.PUSH_STATE_YES);
                        // Synced rows get pushstateflag YES, unlike insertIntoAppinfoTable's NO,
                        // so queryAppPushStateList leaves them out.
                        cv.put("pushstateflag", AOEPushState.PUSH_STATE_YES);
                        // The row ID returned by insert is only added to the logged sum and is not
                        // checked.
                        row += db.insert("AppInfoTable", null, cv);  //insert the information into the db
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                AOEDebugger.v("AOEDATABASEMANAGER", "syncAppInfo row = " + row);
            } catch (SQLException e) {
                e.printStackTrace();
                if (null != db) {
                    // Ending the transaction without success rolls back every delete and insert
                    // made earlier in this call.
                    db.endTransaction();
                }
                ret = false;
                AOEDebugger.e("AOEDATABASEMANAGER", "Query push state failed, e = " + e.toString());
            } finally {
                if (null != db) {
                    db.close();
                    db = null;
                }
            }
        }
        AOEDebugger.v("AOEDATABASEMANAGER", "syncAppInfo end");
        return ret;
    }


    /**
     * getAppToken: obtain the correct token
     * @param aAppid: the app's appid
     * @return String
     */
    public synchronized String getAppToken(String aAppid) {
        AOEDebugger.v("AOEDATABASEMANAGER", "Get token start, appid = " + aAppid);
        SQLiteDatabase db = null;
        Cursor cur = null;
        // Stays the empty string when the appid has no row or an SQLException is caught.
        String ret = "";

        try {
            db = mDBOpenHelper.getReadableDatabase();
            String sql = "select token"
                    + " from AppInfoTable"
                    + " where appid = ?";
            cur = db.rawQuery(sql, new String[] {String.valueOf(aAppid)});
            if (cur != null && cur.moveToFirst()) {
                // Taken from the first matching row; other columns are not selected.
                ret = cur.getString(cur.getColumnIndex("token"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            ret = "";
            AOEDebugger.e("AOEDATABASEMANAGER", "Get token failed, e = " + e.toString());
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
            if (null != cur) {
                cur.close();
            }
        }
        AOEDebugger.d("AOEDATABASEMANAGER", "Get token end, token = " + ret);
        return ret;
    }
    
    /**
     * Update the package name in accordance with the appid
     * @param appid String  appid
     * @param packageName String  packageName
     */
    public synchronized void updatePackageName(String appid, String packageName) {
        AOEDebugger.v("AOEDATABASEMANAGER", "Update package name ");
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            // Both values are bound and only packagename changes; an appid with no row updates
            // nothing.
            String sqlstring = "update AppInfoTable set "
                    + "packagename=?"
                    + " where appid" + "= ?";

            AOEDebugger.d("AOEDATABASEMANAGER", "string : " + sqlstring);
            db.execSQL(sqlstring, new Object[] {packageName, appid});
        } catch (SQLException e) {
        	AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
                db = null;
            }
        }
    }
	
}
