/*
 * Defines the on-device schema for the app registration table and the connection-info table, with
 * the file name, version and column names taken from TaskData. SQLiteOpenHelper calls onCreate the
 * first time the file is opened, and calls onUpgrade when the stored version is lower than
 * TaskData.DATEBASE_VERSION.
 */
package com.cmcc.aoe.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcc.aoe.debugger.AOEDebugger;

public class AOEDatabaseHelper extends SQLiteOpenHelper{

    public AOEDatabaseHelper(Context context) {
        super(context, TaskData.DATEBASE_NANE, null, TaskData.DATEBASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	AOEDebugger.v("AOEDATABASEMANAGER", " AOEDatabaseHelper create ");
        // Each app row keeps an autoincrement key, so ids of deleted rows are not handed out
        // again; readers of the table must query the same TaskData column names.
        String sql = "CREATE TABLE "+TaskData.APPINFO_TABLE+" " +
            "(" +
                TaskData.INFO_ID+" INTEGER primary key autoincrement,"+
                TaskData.APPID+" TEXT,"+
                TaskData.PACKAGENAME+" TEXT,"+
                TaskData.PROVIDER+" TEXT,"+
                TaskData.VERSION+" INTEGER,"+
                TaskData.TOKEN+" TEXT,"+
                TaskData.REGFLAG+" INTEGER,"+
                TaskData.PUSHSTATE+" INTEGER, "+
                TaskData.PUSHSTATEFLAG+" INTEGER "+
            ");";
        
        String aoiSql = "CREATE TABLE "+TaskData.AOIINFO_TABLE+" (" +
        		TaskData.AOI_ID+" INTEGER primary key autoincrement," +
        		TaskData.AOIADDR+" TEXT,"+
                TaskData.AOIPORT+" INTEGER,"+
        		TaskData.AOISSLPORT+" INTEGER,"+
        		TaskData.DEVICE_TOKEN+" TEXT,"+
        		TaskData.DEVICE_IMSI+" TEXT,"+
        		TaskData.AOP_VERSION+" TEXT"+
        		");";
        
        db.execSQL(sql);
        db.execSQL(aoiSql);
		AOEDebugger.v("AOEDATABASEMANAGER", " AOEDatabaseHelperr.onCreate end ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: both tables are dropped and then rebuilt empty through
        // onCreate, so raising the version wipes every stored registration and connection setting.
        db.execSQL("DROP TABLE IF EXISTS "+TaskData.APPINFO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+TaskData.AOIINFO_TABLE);
        onCreate(db);
    }

}
