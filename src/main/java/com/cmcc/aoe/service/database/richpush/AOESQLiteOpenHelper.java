/*
 * Opens the message database as a file on shared storage instead of the app's private database
 * folder. Both get methods of SQLiteOpenHelper are replaced by createDbFile. It creates the
 * directory and an empty file when they are missing, then opens the file directly. Each call
 * therefore returns a new database object that the caller must close. The version callbacks stay
 * empty, because AOEMsgSQLManager creates the message tables when it inserts.
 */
package com.cmcc.aoe.service.database.richpush;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.database.TaskData;

import java.io.File;
import java.io.IOException;

public class AOESQLiteOpenHelper extends SQLiteOpenHelper {
	
	public AOESQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	public AOESQLiteOpenHelper(Context context, String name) {
		super(context, name, null, 1);
	}


	/**
	 * The overrides below skip the base class logic that would call this, so nothing needs to
	 * happen here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
	@Override
    public synchronized SQLiteDatabase getReadableDatabase() {
		// Readable and writable requests both get the same read-write database.
		return createDbFile();
    }
	
	@Override
    public synchronized SQLiteDatabase getWritableDatabase() {
		return createDbFile();
    }

	/**
	 * create database file
	 */
	private SQLiteDatabase createDbFile(){
		SQLiteDatabase result = null;
		AOEDebugger.v("AOEDATABASEMANAGER", "Create DB FILE START");
		// Starts as true, so a file that already exists goes straight to opening.
		boolean bfile = true;
		
		String path = Common.SDCARD_FILE_PATH;
		path += TaskData.MSG_DB_PATH;
		
		File dbpath = new File(path);
		if(!dbpath.exists()){
			AOEDebugger.v("AOEDATABASEMANAGER", "Make dir");
			// A failed mkdirs is only logged; if the directory is still missing, createNewFile
			// then throws an IOException, which ends in the exception below.
			if(!dbpath.mkdirs()){
				//创建文件夹失败
				AOEDebugger.e("AOEDATABASEMANAGER", "Make dir error");
			}
		}
		
		File dbfile = new File(path+TaskData.MSG_DB_NAME);
		if(!dbfile.exists()){
			try {
				bfile = dbfile.createNewFile();
				
			} catch (IOException e) {
				bfile = false;
				AOEDebugger.e("AOESERVICES", "Create db file error： " + e.toString());
				e.printStackTrace();
			}

		}
		if(bfile){
			// Opened without a cursor factory, so queries return the default cursor type.
			result = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			AOEDebugger.v("AOEDATABASEMANAGER", "Create DB FILE SUCCESS");
		} else {
			// as SQLiteOpenHelper does: the callers catch it instead of getting no database
			throw new SQLiteCantOpenDatabaseException("Create DB FILE failed: " + dbfile);
		}
		return result;
	}
}
