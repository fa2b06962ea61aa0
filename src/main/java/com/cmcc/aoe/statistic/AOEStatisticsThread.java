/*
 * Runs one background worker that turns queued statistics records into text lines, appends them to
 * a log file on external storage, and uploads the whole file to a log server. An upload happens
 * when the file reaches a size limit or when a type "100" record arrives. Producers call
 * statistics(), which adds to a shared list and notifies the worker; run() takes records from the
 * head of that list one at a time and waits on the list when it is empty. A reply of HTTP 200
 * deletes and recreates the file, so logging starts afresh; cancel() sets a flag and wakes the
 * worker so the loop ends and the stream is closed.
 */
package com.cmcc.aoe.statistic;

import android.content.Context;

import com.cmcc.aoe.data.AOEHttpRsp;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.utils.AOEHttpUtil;
import com.cmcc.aoe.utils.AOESettingsUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class AOEStatisticsThread extends Thread{
	private static String TAG =  "AOEStatisticsThread";
	/**
	 * The single shared instance. run() sets it back to null when setup or I/O fails, so the next
	 * getStaticsticsThread call builds and starts a fresh thread.
	 */
	private static AOEStatisticsThread mStatisticsThread = null;
	private Context mContext = null;
	private ArrayList<AOEStatisticsData> mStaLogArray;
	private volatile boolean mCancelled = false;
	
	private static String STA_LOG_FILE_NAME = "aoe_statistics.log";
	private static String STA_LOG_FILE_PATH = Common.SDCARD_FILE_PATH + "statistics/";
	
	/**
	 * Upload threshold of 2048 bytes. It is checked after each record is handled, so a write that
	 * brings the file to 2050 bytes triggers an upload right away.
	 */
	private static int STA_LOG_MAX_LENGTH  = 1024*2;
	private File mStaLogFile = null;
	private AOEStatisticsThread(Context aContext){
		if (null==mStaLogArray){
			mStaLogArray = new ArrayList<AOEStatisticsData>();
		}
		mContext = aContext;
	}
	
	/**
	 * Creates the shared instance on the first call and starts it only while it is still NEW, so
	 * repeated calls never call start() twice. The context passed on later calls is ignored.
	 */
	public static AOEStatisticsThread getStaticsticsThread(Context aContext){
		if (null == mStatisticsThread){
			mStatisticsThread = new AOEStatisticsThread(aContext);
		}
		
		if (mStatisticsThread.getState() == Thread.State.NEW){
			mStatisticsThread.start();
		}
		return mStatisticsThread;
	}

	/**
	 * Null records are dropped. Notifying under the list lock wakes run() if it is blocked waiting
	 * on the empty list.
	 */
	public void statistics(AOEStatisticsData aData){
		AOEDebugger.d("AOESTATTREAD", "statistics start");
		if (null != aData){
			AOEDebugger.d("AOESTATTREAD", "aData is not null");
			synchronized(mStaLogArray) {
				mStaLogArray.add(aData);
				mStaLogArray.notify();
			}
		}
	}
	
	@Override
	public void run() {
		AOEDebugger.d(TAG, "[run]");
		try {
			File path = new File(STA_LOG_FILE_PATH);
			// If the directory cannot be made, the shared instance is cleared and the thread ends
			// without handling any record.
			if (!path.exists()){
				if (!path.mkdirs()){
					AOEDebugger.w(TAG, "make stat file dir failed");
					mStatisticsThread = null;
					return;
				}
			}
			
			mStaLogFile = new File(STA_LOG_FILE_PATH+ STA_LOG_FILE_NAME);
			if (!mStaLogFile.exists()){
				mStaLogFile.createNewFile();
			}
			
			BufferedOutputStream outStream = null;
			// Opened in append mode, so lines written by earlier runs are kept until an upload
			// succeeds.
			outStream = new BufferedOutputStream(new FileOutputStream(mStaLogFile, true));
			
			while(!mCancelled){
				int dataLength = mStaLogArray.size();
				if (dataLength > 0){
					// Records stay queued until a client id has been stored; meanwhile the worker
					// polls once a second.
					String clientId = AOESettingsUtil.getString(mContext, "AOE_PUSH_UID");
					if (clientId == null || clientId.length() <= 0){
						try { sleep(1000); } catch (InterruptedException e) { }
						continue;
					}
					
					String staLogText = "";
					AOEStatisticsData aData;
					// Only the head is read here and removed later, after its line is written, so
					// if the write throws the record is still at the head.
					synchronized (mStaLogArray) { aData = mStaLogArray.get(0); }
					String date = formateDataTime(aData.mLogTime);
					
					// Every line starts "<formatted time>#uid[<clientId>]#", followed by fields
					// that depend on the type.
					staLogText += date;
					staLogText += "#";
					staLogText += "uid";
					staLogText += "[";
					staLogText += clientId;
					staLogText += "]";
					staLogText += "#";
					
					// type "100" writes no line, it only triggers the upload below
					if (!aData.mStaType.equals("100")){
						if (aData.mStaType.equals("06")){
							// Type "06" stores the record time as the app's start time, so a later
							// "02" record for the same appid can compute a duration.
							AOESettingsUtil.putAppStartTime(mContext, aData.mAppid, aData.mLogTime);
							
							staLogText += "appid";
							staLogText += "[";
							staLogText += aData.mAppid;
							staLogText += "]";
							
							staLogText += "#";
							
							staLogText += "type";
							staLogText += "[";
							staLogText += aData.mStaType;
							staLogText += "]";
						}else if (aData.mStaType.equals("02")){
							// A stored value of -1 means no start time, and then no line is
							// written. The duration is in whole seconds: a start of 10000 ms and a
							// log time of 75500 ms give (75500-10000)/1000 = 65. The start time is
							// then reset to -1, so each start pairs with at most one end.
							long startTime = AOESettingsUtil.getAppStartTime(mContext, aData.mAppid);
							if (startTime != -1){
								long duration = (aData.mLogTime-startTime)/1000;
								
								staLogText += "appid";
								staLogText += "[";
								staLogText += aData.mAppid;
								staLogText += "]";
								
								staLogText += "#";
								
								staLogText += "type";
								staLogText += "[";
								staLogText += aData.mStaType;
								staLogText += "]";
								
								staLogText += "#";
								
								staLogText += "data";
								staLogText += "[";
								staLogText += String.valueOf(duration);
								staLogText += "]";
							}else{
								staLogText = "";
							}
							AOESettingsUtil.putAppStartTime(mContext, aData.mAppid, -1);
						}else{
							staLogText += "appid";
							staLogText += "[";
							staLogText += aData.mAppid;
							staLogText += "]";
							
							staLogText += "#";
							
							staLogText += "type";
							staLogText += "[";
							staLogText += aData.mStaType;
							staLogText += "]";
							
							// The data field is added only when it is present and not empty.
							if (null != aData.mLogData && aData.mLogData.length()> 0){
								staLogText += "#";
								staLogText += "data";
								staLogText += "[";
								staLogText += aData.mLogData;
								staLogText += "]";
							}
							
						}
						
						if (null != staLogText && staLogText.length() > 0){
							// Each line ends in CRLF and is flushed at once, so the file length
							// checked below already counts it.
							staLogText += '\r';
							staLogText += '\n';
							outStream.write(staLogText.getBytes("UTF-8"));
							outStream.flush();
						}
					}
					
					synchronized (mStaLogArray) { mStaLogArray.remove(0); }
					
					if ( aData.mStaType.equals("100") 
							|| mStaLogFile.length() >= STA_LOG_MAX_LENGTH){
						// Reads the whole file into memory, using available() as its size, and
						// sends it as the request body with an empty parameter list.
						FileInputStream fin = new FileInputStream(mStaLogFile);
				        int length = fin.available();
				        byte [] buffer = new byte[length];
				        fin.read(buffer);
				        fin.close();
				        
				        ArrayList<BasicNameValuePair> par = new ArrayList<BasicNameValuePair>();
					       
					    String url = "http://" + Common.mLogAddr + "/self_help/aoe/log?os=android";
					    AOEHttpRsp rsp = AOEHttpUtil.submitLogByPostSync(url, par, buffer);
					    // On a null response or any code other than 200, the file is left as it is
					    // and is sent again at the next trigger.
					    if (null != rsp){
					    	if (rsp.mRspCode == 200){
					    		//send succ
					    		outStream.close();
					    		mStaLogFile.delete();
					    		
								if (!mStaLogFile.exists()){
									mStaLogFile.createNewFile();
								}
								
								//reinit stalog file
								outStream = new BufferedOutputStream(new FileOutputStream(mStaLogFile, true));
					    	}
					    } 
					}
				}else{
					synchronized(mStaLogArray) {
						try {
							// Emptiness and the flag are checked again under the lock, so a record
							// added or a cancel() made after the unlocked size check is not
							// missed.
							if (mStaLogArray.isEmpty() && !mCancelled) mStaLogArray.wait();
						} catch (InterruptedException e) {
							AOEDebugger.e(TAG, "[run] e: " + e.getMessage());
						}
					}
				}
			}
			
			outStream.close();
		} catch (IOException e) {
			AOEDebugger.e(TAG, "[run] e: " + e.getMessage());
			e.printStackTrace();
			mStatisticsThread = null;
		}
	}
	
	public void cancel(){
		// Setting the flag under the list lock and notifying wakes a worker blocked in wait(), so
		// the loop sees the flag and exits.
		synchronized(mStaLogArray) {
			mCancelled = true;
			mStaLogArray.notify();
		}
	}
	
	private String formateDataTime(long aTime){
		// Formats epoch milliseconds in the default time zone to millisecond precision; a new
		// formatter is built for each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
		return sdf.format(aTime);
	}
}
