/*
 * Holds the names the database code shares: the file name and version used by AOEDatabaseHelper,
 * the table and column names of its two tables, and the prefix, columns and location used for the
 * per-app message store.
 */
package com.cmcc.aoe.service.database;

public class TaskData {
	
	// 全局参数表定义
    // 数据库名字
	public static final String DATEBASE_NANE = "AoeAppInfo.db";
	// 数据库版本
	public static final int DATEBASE_VERSION = 1;
	
	// 表
	public static final String APPINFO_TABLE = "AppInfoTable";
	public static final String AOIINFO_TABLE = "AOIInfoTable";
	
	//共同字段
	public static final String INFO_ID = "_ID";
	/**
	 * Used only in AppInfoTable; AOIInfoTable stores its token under DEVICE_TOKEN instead.
	 */
	public static final String TOKEN = "token";
	
	// AppInfo table字段 
	public static final String APPID = "appid";
	public static final String PACKAGENAME = "packagename";
	public static final String PROVIDER = "provider";
	public static final String VERSION = "version";
	/**
	 * The constant name and the column name differ: rows store this value under the column "flag".
	 */
	public static final String REGFLAG = "flag";
	public static final String PUSHSTATE = "pushstate";
	public static final String PUSHSTATEFLAG = "pushstateflag";
	
	// AOIInfo table字段
	public static final String AOI_ID = "_ID";
	/**
	 * AOI_ID above uses the same "_ID" column name as INFO_ID; each table still has its own key.
	 */
	public static final String AOIADDR = "AOIAddress";
	public static final String DEVICE_TOKEN = "DeviceToken";
	public static final String AOISSLPORT = "SSLPort";
	public static final String AOIPORT = "AOIPort";
	public static final String DEVICE_IMSI = "IMSI";
	public static final String AOP_VERSION = "AOPVersion";
	
	// Message SQL : record table
	public final static String MSG_TABLE_NAME = "msg_";
	/**
	 * Declared INTEGER PRIMARY KEY in every message table, so it takes the row id and grows with
	 * each insert; queries sort on it to list the newest message first.
	 */
	public final static String ID = "id";
	public final static String MSG_ID = "msgId";
	public final static String MSG_TITLE = "msgTitle";
	public final static String MSG_TEXT = "msgText";
	public final static String MSG_URL = "msgUrl";
	public final static String MSG_CONTENT = "msgContent";
	public final static String MSG_TYPE = "msgType";
	
	//Message SQL database info
	public static final String MSG_DB_PATH = "database/";
	/**
	 * Joined after MSG_DB_PATH to form the message file, for example database/AOEMsgBox.db under
	 * the storage root that the open helper starts from.
	 */
	public static final String MSG_DB_NAME = "AOEMsgBox.db";
    
    
    
    
}
