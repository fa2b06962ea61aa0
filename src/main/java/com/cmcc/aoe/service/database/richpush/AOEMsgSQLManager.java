/*
 * Stores and reads rich push messages, keeping one table per app id inside a single message
 * database file. insertMsg creates the app's table on first use and then adds one row;
 * queryMessage reads that table back, newest first. Both methods are synchronized on the manager.
 * Each opens its own database through AOESQLiteOpenHelper and closes it before returning, so no
 * connection is held between calls. Database errors are logged and not rethrown; they show up only
 * in the return values.
 */
package com.cmcc.aoe.service.database.richpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.service.database.TaskData;

import java.util.ArrayList;

public class AOEMsgSQLManager {
	
	/**
	 * Used only through getWritableDatabase, which opens a new database object on every call.
	 */
	private AOESQLiteOpenHelper mDBOpenHelper;
	
	public AOEMsgSQLManager(Context aContext){
		mDBOpenHelper = new AOESQLiteOpenHelper(aContext, getDbPath());
	}
	
	/**
	 * Returns the new row id. It returns -1 when SQLite rejects the insert, and 0 when a database
	 * exception was caught, including a failure to open the file.
	 */
	public synchronized long insertMsg(String aAppid, AOERichMessageData aData){
		AOEDebugger.v("AOEDATABASEMANAGER", "New message insert: " + aAppid);
		long result = 0;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			// The table is created lazily, so an app id gets its table with its first message; IF
			// NOT EXISTS lets every later insert reuse it.
			String sqlstring = "CREATE TABLE IF NOT EXISTS "+msgTableName(aAppid)+" (" +
					" "+TaskData.ID+" INTEGER PRIMARY KEY " +
					"," + TaskData.MSG_ID + " VARCHAR" +
					"," + TaskData.MSG_TYPE + " INTERGER" +
					"," + TaskData.MSG_TITLE + " VARCHAR" +
					"," + TaskData.MSG_TEXT + " VARCHAR" +
					"," + TaskData.MSG_URL + " VARCHAR" +
					" " +
					")";
			AOEDebugger.v("AOEDATABASEMANAGER", "create table, sql:" + sqlstring);
			db.execSQL(sqlstring);
			ContentValues cv = new ContentValues();
			cv.put(TaskData.MSG_ID, aData.mMsgId);
			cv.put(TaskData.MSG_TITLE, aData.mMsgTitle);
			cv.put(TaskData.MSG_TEXT, aData.mMsgText);
			cv.put(TaskData.MSG_URL, aData.mMsgUrl);
			cv.put(TaskData.MSG_TYPE, aData.mType);
			// ID is not supplied, so SQLite assigns the next row id, and that id is what insert
			// returns.
			result = db.insert(msgTableName(aAppid), null, cv);
		} catch (SQLException e) {
			AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
			e.printStackTrace();
		} finally{
			// The database must be closed on every path, because each call opened its own database
			// object.
			if(db != null){
				db.close();
			}
		}
		AOEDebugger.v("AOEDATABASEMANAGER", "New message insert END, ROW: " + result );
		return result;
	}
	
	/**
	 * Returns the app's messages with the highest id first. The list is empty when the table
	 * exists but has no rows. It is null when the query throws, for example when no message was
	 * ever inserted for this app id and its table does not exist yet.
	 */
	public synchronized ArrayList<AOERichMessageData> queryMessage(String aAppid){
		AOEDebugger.v("AOEDATABASEMANAGER", "Query message: " + aAppid);
		ArrayList<AOERichMessageData> lResultList = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			String lSql = "select * from "+msgTableName(aAppid) +" order by id desc";
			AOEDebugger.v("AOEDATABASEMANAGER", "Query message sql: "+ lSql);
			cursor = db.rawQuery(lSql, null);
			if(cursor != null){
				lResultList = new ArrayList<AOERichMessageData>();
				// Rows are read by position in the cursor's order, so the list keeps the
				// descending id order.
				for(int i=0; i<cursor.getCount(); i++){
					cursor.moveToPosition(i);
					AOERichMessageData lData = new AOERichMessageData();
					lData.mMsgId = cursor.getString(cursor.getColumnIndex(TaskData.MSG_ID));
					lData.mMsgTitle = cursor.getString(cursor.getColumnIndex(TaskData.MSG_TITLE));
					lData.mMsgText = cursor.getString(cursor.getColumnIndex(TaskData.MSG_TEXT));
					lData.mMsgUrl = cursor.getString(cursor.getColumnIndex(TaskData.MSG_URL));
					lData.mType = cursor.getInt(cursor.getColumnIndex(TaskData.MSG_TYPE));
					lResultList.add(lData);
				}
			}
		} catch (SQLException e) {
			AOEDebugger.e("AOEDATABASEMANAGER", e.toString());
			e.printStackTrace();
		} finally{
			// The cursor is closed before the database that produced it.
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return lResultList;
	}
	
	
	/*
	 * Message table name for an appid, as a quoted SQL identifier
	 */
	private static String msgTableName(String aAppid) {
		// For example, app id abc gives "msg_abc", while a"b gives "msg_a""b": doubling the quote
		// keeps it inside the quoted identifier instead of ending it.
		String name = TaskData.MSG_TABLE_NAME + aAppid;
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/*
	 * Get Database path
	 */
	private String getDbPath() {
		
		String path = "";
		// External storage is read only when it reports as mounted.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			path += Environment.getExternalStorageDirectory().getAbsolutePath();

			path += TaskData.MSG_DB_PATH;
			
			path += "/";
			
			path += TaskData.MSG_DB_NAME;
		}
		return path;
	}

}
