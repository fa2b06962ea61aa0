/*
 * Runs the body of a background push service: it turns start intents into events for a push state
 * machine, relays requests from bound client SDKs over Messenger, and delivers server
 * notifications back to the right app. Start intents go through serviceStartImplement, which may
 * delay them on a Timer, and then init() loads device and server settings once. The intent is then
 * posted to a private HandlerThread, where onHandleIntent maps the broadcast action to a system
 * event. Client messages and state machine results both arrive on MessageHandler and are routed by
 * what in handleAllMessage. Two maps shared by these paths tie appids to client Messengers and to
 * notifications still waiting for their app, and several results are also kept in static Common
 * fields and settings.
 */
package com.cmcc.aoe.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.SmsMessage;

import com.cmcc.aoe.data.AOEAppInfo;
import com.cmcc.aoe.data.AOEEventType;
import com.cmcc.aoe.data.AOEHttpRsp;
import com.cmcc.aoe.data.AOEInfo;
import com.cmcc.aoe.data.AOEInstalledAppHeadInfo;
import com.cmcc.aoe.data.AOEInstalledAppInfo;
import com.cmcc.aoe.data.AOEMessageType;
import com.cmcc.aoe.data.AOEPushState;
import com.cmcc.aoe.data.AOESetTagsRsp;
import com.cmcc.aoe.data.AOETags;
import com.cmcc.aoe.data.AOEUAInfo;
import com.cmcc.aoe.data.AOIRspCode;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.debugger.AOEFileLogger;
import com.cmcc.aoe.event.AOEAPPEvent;
import com.cmcc.aoe.event.AOEEvent;
import com.cmcc.aoe.event.AOEEventCreator;
import com.cmcc.aoe.event.AOEPostEvent;
import com.cmcc.aoe.event.AOEPushStateEvent;
import com.cmcc.aoe.event.AOEUnRegEvent;
import com.cmcc.aoe.push.AOEService;
import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.service.database.AOEDatabaseManager;
import com.cmcc.aoe.service.database.richpush.AOEMsgSQLManager;
import com.cmcc.aoe.statemachine.AOEStateMachineManager;
import com.cmcc.aoe.statemachine.message.AOENotiMsgProperty;
import com.cmcc.aoe.statemachine.message.AOENotifyMsg;
import com.cmcc.aoe.statemachine.message.AOERegRspMsg;
import com.cmcc.aoe.statemachine.message.AOPMessageParser;
import com.cmcc.aoe.statistic.AOEStatisticsData;
import com.cmcc.aoe.statistic.AOEStatisticsThread;
import com.cmcc.aoe.timer.CallbackTimer;
import com.cmcc.aoe.timer.ITimerCallback;
import com.cmcc.aoe.utils.AOEFileUtil;
import com.cmcc.aoe.utils.AOEHttpUtil;
import com.cmcc.aoe.utils.AOESettingsUtil;
import com.cmcc.aoe.utils.AOETokenUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class implement AOEService,
 * and all service functions are implemented in this class.
 * For all sub state machine including AOIController will send messages to
 * @{link com.cmcc.aoe.service.AOEServiceImplement}, and they will be handled
 * in @{link com.cmcc.aoe.service.AOEServiceImplement} in function handleAllMessage
 *
 */
public class AOEServiceImplement implements ITimerCallback{

	private Context mContext            = null;
	/**
	 * Looper of the private "AOEService" HandlerThread; serviceDestroyImplement quits it, which
	 * ends any intent processing still queued there.
	 */
	private Looper  mServiceLooper      = null;
	/**
	 * Posts start intents to that thread; startAOEService only posts after init() returned 0, so
	 * onHandleIntent can rely on Common being loaded.
	 */
	private ServiceHandler mServiceHandler = null;

	private AOEDatabaseManager      mDBManager = null; 
	/**
	 * Built once and started; it is handed mMsgHandler, so every result it produces comes back
	 * through handleAllMessage.
	 */
	private AOEStateMachineManager  mSMManager = null;
	/**
	 * Receives both client SDK messages and state machine results, on the looper of the thread
	 * that built this object.
	 */
	private MessageHandler          mMsgHandler = null;
	private AOEService              mService = null;
	private AOEMsgSQLManager        mRichMsgSqlManager = null;
	private CallbackTimer           mStaLogUploadTimer; //upload statistics log between 22:00 and 24:00
	
	
	// All SDKs bind to this service
	List<Messenger> mBindClients = new ArrayList<Messenger>(); 
	
	// SDK apps that have register on this service
	HashMap<String, Messenger>     mClientsMap = new HashMap<String , Messenger>();
	/**
	 * Notifications that could not reach their app, per appid, in arrival order; waitNotifyMsg
	 * appends, and handleRegMsg or handleAppRegRspMsg take the whole list out to resend it.
	 */
	HashMap<String, ArrayList<AOENotifyMsg>>  mNotifyMsg = new HashMap<String, ArrayList<AOENotifyMsg>>();

	/**
	 * Posts forwarded to the state machine and not yet answered: +1 in handlePostMsg, -1 in
	 * handlePostRspMsg; while above Common.POST_MSG_MAX_COUNT, new posts are answered with error
	 * -5.
	 */
	private int     mPostMsgCount  = 0;
	/**
	 * Set when a CloseOldService intent arrives; serviceDestroyImplement then starts the newest
	 * installed service before ending this process.
	 */
	private boolean mIsServiceVersionChange;
	
	// Whether init data still needs to run
	private boolean mNeedInitDataFlag = true;

	// Timer to delay service start after boot
	private Timer mBootCompleteActionTimer;
	
	// Timer for waiting network stable after connect.connectivity.change event
	private Timer mNetworkChangedWaitTimer;

	/**
	 * Default constructor
	 */
	public AOEServiceImplement(){
		
	}
	
	/**
	 * Constructor function
	 * 
	 * @param aService
	 *            The pointer to the service
	 */
	public AOEServiceImplement(AOEService aService) {
		mService = aService;
        mContext = aService.getApplicationContext();
		mIsServiceVersionChange = false;
		mDBManager = new AOEDatabaseManager(mContext);
		mMsgHandler = new MessageHandler(aService);
		mRichMsgSqlManager = new AOEMsgSQLManager(mContext);
		
		if (mSMManager == null) {
			AOEDebugger.v("AOESERVICES", "new mSMMmanger");
			// mMsgHandler must already exist here, because the state machine posts all its results
			// to it; the null check keeps a second setup from creating another machine.
			mSMManager = new AOEStateMachineManager(mMsgHandler, mContext);
			mSMManager.start();
		}

		// Channel suffixes are added to the settings keys before anything reads or writes them.
		initSettingKey();
		// Start intents are processed on this separate thread, not on the thread that delivers
		// client messages.
		HandlerThread thread = new HandlerThread("AOEService");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
	}
	
	/**
	 * Same setup as the AOEService constructor, for an instance made with the default constructor;
	 * it must run before any other method, since every field used later is set here.
	 */
	public void init(AOEService aService) {
		mService = aService;
        mContext = aService.getApplicationContext();
		mIsServiceVersionChange = false;
		mDBManager = new AOEDatabaseManager(mContext);
		mMsgHandler = new MessageHandler(aService);
		mRichMsgSqlManager = new AOEMsgSQLManager(mContext);

		if (mSMManager == null) {
			AOEDebugger.v("AOESERVICES", "new mSMMmanger");
			mSMManager = new AOEStateMachineManager(mMsgHandler, mContext);
			mSMManager.start();
		}

		initSettingKey();
		HandlerThread thread = new HandlerThread("AOEService");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
	}
	
	/**
	 * start to process service the application call startService.
	 *
	 * @param intent
	 *            The intent passed to the service from the
	 *            applications
	 * @param startId
	 *            	A unique integer representing this specific
	 *            	request to start
	 */
	public void serviceStartImplement(final Intent intent, final int startId) {
		// Only a bundle holding an OriginalIntent with a boot or connectivity action is deferred;
		// anything else, including a null intent, falls through to an immediate startAOEService.
		if (intent != null) {		
			Bundle bundle = intent.getBundleExtra("bundle");
			if (bundle != null) {
				Intent broadcastIntent = bundle.getParcelable("OriginalIntent");
				if (broadcastIntent != null) {
					String action = broadcastIntent.getAction();					
					
					// A new boot intent cancels a pending boot timer, so repeated boot intents
					// lead to a single start, Common.AOE_BOOT_COM_ACTION_DELAY ms after the last
					// one.
					if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
						if (mBootCompleteActionTimer != null) {
							mBootCompleteActionTimer.cancel();
							mBootCompleteActionTimer = null;
						}
						
						mBootCompleteActionTimer = new Timer();
						
						// Start the service 30 seconds after boot
						final long delay = Common.AOE_BOOT_COM_ACTION_DELAY;
						TimerTask messagTask = new TimerTask() {
							@Override
							public void run() {
								// Runs on the Timer's own thread; startAOEService only posts the
								// intent, so onHandleIntent still runs on the service thread.
								startAOEService(intent);
							}
						};
						mBootCompleteActionTimer.schedule(messagTask, delay);
						return;
					} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// init() runs right away here; when it fails (no device token yet), no
						// delayed start is scheduled, and the next connectivity intent retries it.
						int ret = init();
						
						// The pending start is cancelled even when init fails, so a burst of
						// connectivity changes yields at most one start,
						// Common.AOE_NET_CHANGED_ACTION_DELAY ms after the last one.
						if (mNetworkChangedWaitTimer != null) {
							mNetworkChangedWaitTimer.cancel();
							mNetworkChangedWaitTimer = null;
						}
						
						if (ret == 0) {
							mNetworkChangedWaitTimer = new Timer();

							// Start the service 10 seconds after the connectivity change
							final long delay = Common.AOE_NET_CHANGED_ACTION_DELAY;
							TimerTask messagTask = new TimerTask() {
								@Override
								public void run() {
									startAOEService(intent);
								}
							};
							mNetworkChangedWaitTimer.schedule(messagTask, delay);
						}
						return;
					}
				}
				
			}
		}
				
		startAOEService(intent);
	}
	
	/**
	 * stop the service if the old one is closed.
	 */
	public void serviceDestroyImplement(){
		// Quitting the looper first stops further onHandleIntent calls from the queue.
		mServiceLooper.quit();
		// Only after a CloseOldService request: cached settings are cleared and the newest service
		// is started with a synthetic PACKAGE_ADDED intent plus ServiceRestarted, so the new
		// process rebuilds its app table and tells SDKs to rebind.
		if (mIsServiceVersionChange) {
			AOESettingsUtil.clearAllPrefInfo(mContext);
			AOEDebugger.d("AOESERVICES", "Start Latest Service beforeOld Service died");
			ResolveInfo latestService = ServiceUtils.getLatestService(mContext);
			
			Intent serIntent = new Intent();
			serIntent.setClassName(latestService.serviceInfo.packageName, latestService.serviceInfo.name);
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("OriginalIntent", new Intent(Intent.ACTION_PACKAGE_ADDED));
			bundle.putBoolean("ServiceRestarted", true);
			serIntent.putExtra("bundle", bundle);
			mContext.startService(serIntent); 
			mIsServiceVersionChange = false;
		}
		
		// The process is always ended here, with or without the handover above.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	/**
	 * Process handler output function, the output can be different based on
	 * some intent
	 * @param aIntent The intent associate with the handler
	 */
	public void onHandleIntent(Intent aIntent){		
		AOEDebugger.v("AOESERVICES", "[onHandleIntent]");
		// Both events go through the same state machine handler, so STARTED is queued ahead of
		// whatever event this intent produces below.
		if(mSMManager.isInitState()){
			sendSysMsgtoStateMachine(AOEEventType.AOE_EVENT_STARTED, null);
		}
		
		String action;
		Bundle bundle = null;
		
		if(aIntent != null){
			bundle =  aIntent.getBundleExtra("bundle");
		}
		
		if(bundle != null){
			// StartServiceOnly does nothing beyond the STARTED event above.
			boolean startServiceOnly = bundle.getBoolean("StartServiceOnly" , false);
			if(startServiceOnly){
				AOEDebugger.d("AOESERVICES", "StartServiceOnly");
			}else {
				boolean closeService = bundle.getBoolean("CloseOldService" ,false);
				// Tells every bound SDK to drop this service, then stops it; the flag makes
				// serviceDestroyImplement start the replacement.
				if(closeService) {
					mIsServiceVersionChange = true;
					AOEDebugger.d("AOESERVICES", "Send Unbind Service Event to SDK");
					sendMessageToAllSDK(AOEMessageType.AOE_MESSAGE_CLOSE_OLD_SERVICE);
					mService.stopSelf();
				} else {
					// A bundle without StartServiceOnly or CloseOldService must carry
					// OriginalIntent with an action; every branch below is chosen by that action.
					Intent broadcastIntent = bundle.getParcelable("OriginalIntent");
					
					action =  broadcastIntent.getAction();
					AOEDebugger.d("AOESERVICES", "Broadcast action : " + action);
					
					if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
						sendSysMsgtoStateMachine(AOEEventType.AOE_EVENT_BOOT_COMPLETED ,null);						
						
					} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
						// A connectivity change is passed on only while a network is available.
						if( ServiceUtils.isNetworkAvailable(mContext)){
							sendSysMsgtoStateMachine(AOEEventType.AOE_EVENT_NETWORK_CHANGED, null);					
						}
					} else if (action.equals("android.intent.action.DATA_SMS_RECEIVED")) {
						// A data SMS counts as a wake-up only with a SIM present and a PDU whose
						// sender matches the number isWakeupMsg checks.
						if ( ServiceUtils.hasSIMCard(mContext) 
								&&	isWakeupMsg(broadcastIntent)){
							 sendSysMsgtoStateMachine(AOEEventType.AOE_EVENT_DATA_SMS_REC,null);
						}
					} else if(action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED)){
							//event: the aoe app be uninstalled or installed
							String eventBody = getChangedAppIDsAndSyncDB();
							if(eventBody != null && eventBody.length() > 0) {
								// Common.mAppidString is rebuilt from the synced table before the
								// event goes out.
								Common.mAppidString = getAppIDsFromDB();
								
								AOEDebugger.d("AOESERVICES", 
										"AOE_EVENT_APP_INSTALL_AND_UNINSTALL eventBody =  " + eventBody);
								sendSysMsgtoStateMachine(AOEEventType.AOE_EVENT_APP_INSTALL_AND_UNINSTALL, eventBody);
							}
							
							//report the installed or uninstalled aoe app to server. 
							String pkgName = ServiceUtils.splitPackName(broadcastIntent.getDataString());
							// Reported to the log host apart from the event: a removed app is
							// known only by its package name, while an added one is looked up in
							// full and not reported when that lookup returns null.
							if(pkgName != null && pkgName.length() > 0){
								AOEInstalledAppHeadInfo headInfo = new AOEInstalledAppHeadInfo();
								headInfo.mOsVersion = ServiceUtils.getOSVersion();
								headInfo.mAoeVersion = ServiceUtils.getAOEVersion(mContext);
								headInfo.mImei = ServiceUtils.getIMEI(mContext);
								AOEInstalledAppInfo info;
								
								if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
									headInfo.mFlag = AOEInstalledAppHeadInfo.FLAG_DELETE_APP;//uninstall aoe app
									info = new AOEInstalledAppInfo();
									info.mPkgName = pkgName;
								} else {
									headInfo.mFlag = AOEInstalledAppHeadInfo.FLAG_ADD_APP;//install aoe app
									info = ServiceUtils.getSelectedAppInfo(mContext, pkgName);
								}
								
								if(info != null){
									String url = "http://" + Common.mLogAddr + "/self_help/aoe/applist";
									AOEHttpUtil.submitInstalledAppInfoByPost(url, mContext, headInfo, info, null);
								}
							}

					} else if(action.equals("com.aoe.action.MESSAGE_RECEIVED")) {
						// A custom-deliver message with data is re-sent to its app with deliver
						// type Common.NOTI_DELIVER_TRAN; every such broadcast also records a type
						// "01" statistic with the task id, whether or not anything was sent.
						int type  = broadcastIntent.getIntExtra("PushType",-1); 
						String notiData  =  broadcastIntent.getStringExtra("PushPropertyData");
						String appid = broadcastIntent.getStringExtra("appid");
						String taskid = broadcastIntent.getStringExtra("TaskId");
						if(type == Common.NOTI_DELIVER_CUSTOM && notiData!= null && notiData.length() > 0) {
							AOENotifyMsg msg = new AOENotifyMsg();
							msg.mContent = notiData;	
							msg.mDeliverType = Common.NOTI_DELIVER_TRAN;
							
							sendNotifyData(appid, msg);
						}
						
						AOEStatisticsData data = new AOEStatisticsData();
						data.mAppid = broadcastIntent.getStringExtra("appid");
						data.mStaType = "01";
						data.mLogData = taskid;
						data.mLogTime = new Date().getTime();
						
						AOEStatisticsThread.getStaticsticsThread(mContext).statistics(data);
					}
								
					//If service is restarted, we should tell sdk to re-bind to service
					boolean serviceRestart = bundle.getBoolean("ServiceRestarted" ,false);
					// Runs after any action, including the synthetic PACKAGE_ADDED that
					// serviceDestroyImplement sends to the replacement service.
					if(serviceRestart) {
						AOEDebugger.d("AOESERVICES", "Send Restart_Service_Done Broadcast : call sdk to rebind to service");
						mContext.sendBroadcast(new Intent("com.cmcc.aoe.push.ServiceRestartDone"));
					}
					AOEDebugger.v("AOESERVICES", "onHandleIntent  end");
				}
			}
		} 
	}

	
	/**
	 * Send message to service handler for later processing
	 *
	 * @param aIntent Intent with event information
	 */
	private void startAOEService(final Intent aIntent){
		AOEDebugger.v("AOESERVICES", "startAOEService start");
		// The intent is dropped when init() fails; mNeedInitDataFlag stays true, so a later start
		// intent tries again.
		if (init() == 0) {
			Message msg = mServiceHandler.obtainMessage();
			msg.obj = aIntent;
			mServiceHandler.sendMessage(msg);
		}
		AOEDebugger.v("AOESERVICES", "startAOEService end");
	}

	
	/**
	 * Function to initiate the service
	 * @return The integer to indicate it's init ok. 0 represent yes
	 */
	private int init(){	
		AOEDebugger.v("AOESERVICES", "init start");
		int ret = 0;
		
		// Settings are loaded once per process; after a success the flag is false and later calls
		// return 0 at once.
		if(mNeedInitDataFlag == false) {
			AOEDebugger.v("AOESERVICES", "mNeedInitDataFlag = " + mNeedInitDataFlag);
			// do nothing
		} else {
			AOEInfo info = AOESettingsUtil.syncSettingAOEInfo(mContext);
			// Any IMSI change below, including a removed SIM (system IMSI null while one is
			// stored), saves the new value and clears cached AOI info, so data tied to the old SIM
			// is not reused.
			String sysImsi = ServiceUtils.getIMSI(mContext);
			AOEDebugger.v("AOESERVICES", "sysImsi : " + sysImsi);
			AOEDebugger.v("AOESERVICES", "imsi in setting: " + info.mIMSI);
			
			// A stored AOP version other than Common.AOP_TAG clears cached AOI info;
			// handleRegRspMsg writes the current tag after each registration response.
			if(info.mAOPVersion != null) {
				if(info.mAOPVersion.compareTo(Common.AOP_TAG) != 0) {
					AOESettingsUtil.clearAOIInfo(mContext);
				}
			}
			
			// clear common settings when IMSI changed
			if(sysImsi != null && !sysImsi.equals(info.mIMSI))
			{
				AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_DEVICEIMSI, sysImsi);
				AOESettingsUtil.clearAOIInfo(mContext);
			}
			else if(sysImsi == null && info.mIMSI != null)
			{
				AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_DEVICEIMSI, sysImsi);
				AOESettingsUtil.clearAOIInfo(mContext);
			}
			
			Common.mHasSIM = ServiceUtils.hasSIMCard(mContext);

			AOEDebugger.v("AOESERVICES", "LID in settings: " + info.mLid);
			// Without a stored LID the device token becomes the LID; if even that is empty, init
			// returns -1 before anything in Common is set.
			if(info.mLid == null || info.mLid.length() <= 0) {
				info.mLid = ServiceUtils.getDeviceToken(mContext);
			
				if(info.mLid == null || info.mLid.length() <= 0)	{
                    return -1;
                }

				// A new LID resets the UA-upload flag so handleDNSRegRspMsg uploads UA info again,
				// sends a full installed-app report, stores the LID and clears AOI info.
				AOESettingsUtil.saveUploadUAFlag(mContext, false);
                String url = "http://" + Common.mLogAddr + "/self_help/aoe/applist";

                AOEInstalledAppHeadInfo headInfo = new AOEInstalledAppHeadInfo();
                headInfo.mOsVersion = ServiceUtils.getOSVersion();
                headInfo.mAoeVersion = ServiceUtils.getAOEVersion(mContext);
                headInfo.mFlag = AOEInstalledAppHeadInfo.FLAG_ALL_APP;
                headInfo.mImei = ServiceUtils.getIMEI(mContext);
                // Upload general info
                AOEHttpUtil.submitInstalledAppInfoByPost(url, mContext, headInfo, null, null);

				AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_DEVICETOKEN, info.mLid);
				//A new lid was obtained, refresh setting info
				AOESettingsUtil.clearAOIInfo(mContext);
			} 
			
			// From here Common holds the identity and servers used by the rest of the service;
			// stored values replace the defaults only when present, a port of -1 meaning none was
			// stored.
			Common.DEVICE_TOKEN = info.mLid;
			Common.DEVICE_IMSI = sysImsi;

			AOEDebugger.v("AOESERVICES", "settingAOIAddr in settings: " + info.mAOIAddress);
			if(info.mAOIAddress != null && info.mAOIAddress.length() > 0){
			   Common.mAOIAddr = info.mAOIAddress;
			}
			
			AOEDebugger.v("AOESERVICES", "settingAOIPort in settings: " + info.mAOIPort); 
			if(info.mAOIPort != -1){
			   Common.mAOIPort = info.mAOIPort;
			}
			
			AOEDebugger.v("AOESERVICES", "settingSSLPort in settings: " + info.mAOISSLPort);
			if(info.mAOISSLPort != -1){
			   Common.mAOISSLPort = info.mAOISSLPort;
			}
			
			if(info.mLogUrlAddress != null  && info.mLogUrlAddress.length() > 0){
				AOEDebugger.v("AOESERVICES", "settingLogUrl in settings: " + info.mLogUrlAddress);
				Common.mLogAddr = info.mLogUrlAddress;
			}

			// The DES key is kept as a hex string in private preferences; Common.mCsAddr is only
			// loaded when a key exists.
			SharedPreferences desPref = mContext.getSharedPreferences("AOEPref", Context.MODE_PRIVATE);
			String desKey = desPref.getString("DESKey", null);	
			Common.mSendSmsFlag = desPref.getBoolean("SendSmsFlag", false);
			Common.mMsgId   = desPref.getString("MsgID", null);
	
			AOEDebugger.v("AOESERVICES", "desKey in sharedpreference: " + (desKey != null ? "set" : "null"));
			
			if(desKey != null) {
				Common.setDesKey(DataConvert.hexStringTobytes(desKey));
				AOEDebugger.v("AOESERVICES", "Common.mDESKey : " 
									+ (Common.getDesKey() != null ? "set" : "null"));
				Common.mCsAddr  = desPref.getString("CsIp", null);
				AOEDebugger.v("AOESERVICES", "Common.mCsAddr : " + Common.mCsAddr); 
			}

			// The app table is reconciled with installed packages before the appid list is built
			// from it.
			syncDbAppInfo();
			Common.mAppidString = getAppIDsFromDB();
			
			//upload statistics log between 22:00 and 24:00
			startStaLogUploadTimer();
			
			mNeedInitDataFlag = false;
			AOEDebugger.v("AOE", "init end");
		}
        
		return ret;
	}
  	
	/**
	* process all msgs that handlers received
	*
	* @param Message The message passing to handler
	*/
    public void handleAllMessage(Message msg){
 		// Runs on MessageHandler's thread for every message, whether from a client SDK (data and
 		// replyTo set) or from the state machine (obj set); unknown types are ignored.
 		switch(msg.what){
 		//REG
 		case AOEMessageType.AOE_MESSAGE_REG:
 			handleRegMsg(msg);
 			break;
 			
 		case AOEMessageType.AOE_MESSAGE_REG_RSP:
 			handleRegRspMsg(msg);
 			break;
 		//APP_REG
 		case AOEMessageType.AOE_MESSAGE_APP_REG_RSP:
 			handleAppRegRspMsg(msg);
 			break;
 		//UNREG	
 		case AOEMessageType.AOE_MESSAGE_UNREG:
 			handleUnregMsg(msg);
 			break;
 		
 		case AOEMessageType.AOE_MESSAGE_UNREG_RSP:
 			handleUnregRspMsg(msg);
 			break;
 			
 		//Push State
 		case AOEMessageType.AOE_MESSAGE_PUSHSTATE:
 			handlePushstateMsg(msg);
 			break;
 			
 		case AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP:
 			handlePushstateRspMsg(msg);
 			break;
 		        	
 	   	//POST
 		case AOEMessageType.AOE_MESSAGE_POST:
 			handlePostMsg(msg);
 			break;
 			
 		case AOEMessageType.AOE_MESSAGE_POST_RSP:
 			handlePostRspMsg(msg);
 			break;
 			
 		//NOTIFY
 		case AOEMessageType.AOE_MESSAGE_NOTIFY: 
 			 handleNotifyMsg(msg);
             break;

 		case AOEMessageType.AOE_MESSAGE_REG_DNS_RSP:
 				handleDNSRegRspMsg(msg);
 			break;
 			
 		case AOEMessageType.AOE_MESSAGE_BIND_SERVICE:
 				// BIND and UNBIND keep mBindClients, the list sendMessageToAllSDK reaches; it is
 				// separate from mClientsMap, which is keyed by appid.
 				mBindClients.add(msg.replyTo);
 				AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_BIND_SERVICE");
 			break;
 		case AOEMessageType.AOE_MESSAGE_UNBIND_SERVICE:
 				mBindClients.remove(msg.replyTo);
 				AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_UNBIND_SERVICE");
 			break;
 		case AOEMessageType.AOE_MESSAGE_APP_REREG:
 				handleAppReregMsg(msg);
 			break;
 			
 		case AOEMessageType.AOE_MESSAGE_SET_TAGS:
 				handleSetTagsMsg(msg);
 			break;
 		case AOEMessageType.AOE_MESSAGE_STATISTIC:
 				handleLogStatisticsMsg(msg);
 			break;
 		default:
 			break;
 		}
 		
 	}

    
    /**
     * Handle the Register message
     *
     * @param aMsg The register message to be handle
     */
    private void handleRegMsg(final Message aMsg) {
    	AOEDebugger.v("AOESERVICES", "handleRegMsg start");
    	AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_REG");
	
		// Without a replyTo nothing happens: no mapping, no DB write and no event.
		Messenger client = aMsg.replyTo;
		if(client != null){
			// Save the appid and Messenger mapping
			Bundle data = aMsg.getData();
			String appid = data.getString("appid");
			String provider = data.getString("provider");			
			String version = data.getString("version");
			
			AOEDebugger.d("AOESERVICES", "AOE_MESSAGE_REG appid = " + appid);
			
			// The newest Messenger always replaces an earlier one for the appid; the other
			// handlers below do the same.
			if(mClientsMap.get(appid) != null){
    			mClientsMap.remove(appid);
    		}
			
    		mClientsMap.put(appid, client);
    		
    		//register or re-register
			HashMap<String,String> hashMap = ServiceUtils.installedPackagesWithAOEInfo(mContext);
			// Package names come from installed packages that carry AOE info and fill the package
			// column of a new row.
			int result = mDBManager.findFromAppInfoTable(appid);
			
			AOEDebugger.d("AOESERVICES", "AOE_MESSAGE_REG find result = " + result);
			// First registration: insert a row, send APP_REG with body "+appid", and append
			// "appid," to Common.mAppidString if it is not listed; the SDK gets its REG_RSP later
			// from handleAppRegRspMsg.
			if(result == Common.NOTFOUND){	//first registration
				String packagename = hashMap.get(appid);
				AOEDebugger.d("AOESERVICES", "packagename = " + packagename);
				mDBManager.insertIntoAppinfoTable(appid, packagename, provider, version, null, 0);
				
				AOEEvent regEvent = AOEEventCreator.createAppEvent(
						AOEEventType.AOE_EVENT_APP_REG, "+" + appid);
				sendAppMsgtoStateMachine(regEvent);
				
				if(!Common.mAppidString.contains(appid)) {
					Common.mAppidString += appid;
					Common.mAppidString += ",";
				}
			}else {
				// Has register before
				if(mDBManager.isNeedUpdate(appid)) {
					// Re-Register if needed
					AOEEvent regEvent = AOEEventCreator.createAppEvent(
							AOEEventType.AOE_EVENT_APP_REG, "+" + appid);
					sendAppMsgtoStateMachine(regEvent);
				} else if (mSMManager.isInitState()) {
					// A known app is also re-registered while the state machine is still in its
					// initial state.
					AOEEvent regEvent = AOEEventCreator.createAppEvent(
							AOEEventType.AOE_EVENT_APP_REG, "+" + appid);
					sendAppMsgtoStateMachine(regEvent);
				} else {
					// It's no need to register again
					Bundle dataRes = mDBManager.getAppInfoFromDB(appid);
					// Already registered, nothing to update and the machine running: the SDK is
					// answered at once from the stored row with AOI_RSP_OK, then queued
					// notifications go out now that a Messenger is known.
					dataRes.putInt("errorCode", AOIRspCode.AOI_RSP_OK);
					sendResponseToSDK(AOEMessageType.AOE_MESSAGE_REG_RSP, dataRes);
					
					
					if(mNotifyMsg.get(appid) != null) {
    					// Get the Messenger again, send notify data
			    	    // each waiting one in turn; one that still can't go waits again
			    	    for(AOENotifyMsg pending : mNotifyMsg.remove(appid)) {
			    		    // The list was removed from mNotifyMsg before iterating, so a failed
			    		    // send re-queues into a fresh list and this loop is not disturbed.
			    		    sendNotifyData(appid, pending);
				    	}
    				}
				}
			}
		}
		
	}
	
    /**
     * Handle the APP Re-Register message
     *
     * @param aMsg The AOE_MESSAGE_APP_REREG message to be handle
     */
    private void handleAppReregMsg(final Message aMsg) {
    	AOEDebugger.v("AOESERVICES", "handleAppReregMsg start");
    	AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_APP_REREG");
    		
    	Bundle data = aMsg.getData();
		String appid = data.getString("appid");
		String provider = data.getString("provider");
		String version = data.getString("version");
		
		Messenger client = aMsg.replyTo;
		// Only refreshes the Messenger mapping and adds a DB row if none exists; unlike
		// handleRegMsg it sends no event and no response.
		if(client != null){
			if(mClientsMap.get(appid) != null){
    			mClientsMap.remove(appid);
    			
    		}
    		mClientsMap.put(appid, client);	
		}
		
		
		//register or re-register
		int id = mDBManager.findFromAppInfoTable(appid);
		AOEDebugger.d("AOESERVICES", "AOE_MESSAGE_REREG find result = " + id);
		
		if(id == Common.NOTFOUND){//re-register
			HashMap<String,String> hashMap = ServiceUtils.installedPackagesWithAOEInfo(mContext);
			String packagename = hashMap.get(appid);
			mDBManager.insertIntoAppinfoTable(appid, packagename, provider, version, null, 0);
		} 
	}
    
    /**
     * Handle the Unregister message
     *
     * @param aMsg The unregister messateg to be handle
     */
	private void handleUnregMsg(final Message aMsg) {
		AOEDebugger.v("AOESERVICES", "handleUnregMsg start");
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_UNREG");
		Bundle data = aMsg.getData();
		String appid = data.getString("appid");
		
		Messenger clientP = aMsg.replyTo;
		if(clientP != null){
			if(mClientsMap.get(appid) != null){
    			mClientsMap.remove(appid);			
    		}	
    		mClientsMap.put(appid, clientP);	
		}
		
		//Unregister reported to server and update DB
		AOEEvent unRegEvent = AOEEventCreator.createAppEvent(
				AOEEventType.AOE_EVENT_UNREG, "-" + appid);
		// The unregister event ("-appid") is queued and the row deleted at once, without waiting
		// for the server; the SDK's answer comes from handleUnregRspMsg.
		sendAppMsgtoStateMachine(unRegEvent);
		
		int id = mDBManager.findFromAppInfoTable(appid);
		if(id != Common.NOTFOUND){	
			mDBManager.delete(id);
		}
	}	
		
	/**
	 * Handle the Post message
	 *
	 * @param aMsg The Post message to be handle
	 */
	private void handlePostMsg(final Message aMsg) {
		AOEDebugger.v("AOESERVICES", "handlePostMsg start");
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_POST");
		
		Bundle data = aMsg.getData();
		byte[] buff =  data.getByteArray("postData");
		// A null payload is only logged; the SDK gets no response.
		if(buff == null){
			
			AOEDebugger.d("AOEDebugConfig.DEBUG_TAG_AOESERVICES", "POST DATA IS NULL");
			
		}else{
			String buf;
			try {
				// Decoded only for the debug log; the raw bytes are what is forwarded.
				buf = new String(buff,"UTF-8");
				AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_POST buff = " + buf);
	
				String appid = data.getString("appid");				
				Messenger clientP = aMsg.replyTo;
				
				if(clientP != null){
					if(mClientsMap.get(appid) != null){
		    			mClientsMap.remove(appid);			
		    		}	
		    		mClientsMap.put(appid, clientP);	
				}
				
				// Checked in order: too many posts in flight gives -5, more than
				// Common.AOE_MSG_MAX_LENGTH bytes gives -7; either way the bytes are echoed back
				// to the SDK in POST_RSP.
				if(mPostMsgCount >Common.POST_MSG_MAX_COUNT){
					AOEDebugger.e("AOE", "POST MESSAGE ERROR( WAITING QUEUE ) -5 " + "AOE_ERROR_POST_OVERFLOW APPID = " + appid);
					
					Bundle dataRes = new Bundle();
					dataRes.putInt("errorCode", -5);
					dataRes.putString("appid", appid);
					dataRes.putByteArray("postData", buff);
					
					sendResponseToSDK(AOEMessageType.AOE_MESSAGE_POST_RSP, dataRes);
				}else if(buff.length > Common.AOE_MSG_MAX_LENGTH){
					Bundle dataRes = new Bundle();
					dataRes.putInt("errorCode", -7);
					dataRes.putString("appid", appid);
					dataRes.putByteArray("postData", buff);
					
					sendResponseToSDK(AOEMessageType.AOE_MESSAGE_POST_RSP, dataRes);
				}else {
					// Counted before sending, so the decrement in handlePostRspMsg balances it.
					mPostMsgCount++;
					
	                AOEEvent postEvent = AOEEventCreator.createAppEvent(
	                		AOEEventType.AOE_EVENT_POST, appid);                
	                ((AOEAPPEvent)postEvent).mPostData = buff;
	                
	                sendAppMsgtoStateMachine(postEvent);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}   
		}
	}
	
	/**
	 * Handle the Push State message
	 *
	 * @param aMsg The PushState message to be handle
	 */
	private void handlePushstateMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_PUSHSTATE");
		
		Bundle bundle = aMsg.getData();
		String appid = bundle.getString("appid");
		
		Messenger clientP = aMsg.replyTo;
		if(clientP != null){
			if(mClientsMap.get(appid) != null){
    			mClientsMap.remove(appid);			
    		}	
    		mClientsMap.put(appid, clientP);	
		}
		
		// The client sends a map of appid to state; a missing or empty map does nothing.
		HashMap <String, Integer> stateMap = (HashMap<String, Integer>)bundle.getSerializable("pushStateMap");
		
		ArrayList<AOEPushState> stateList = mDBManager.queryAllAppPushStateList();
		
		if(stateMap != null && stateMap.size() > 0){

			//if new push state equal db then remove it
			if (stateList != null &&  stateList.size() > 0) {
				// Drops entries the DB already holds with the same state and marked synced; e.g.
				// {a1:1, a2:0} with a1 stored as YES and synced leaves {a2:NO}.
				stateMap = checkPushState(stateMap, stateList);
			}
			
			// update app_push_status table
			mDBManager.updateAppPushState(stateMap);
			
			// The filtered map is written to the DB even when empty; an event goes to the state
			// machine only when something changed.
			if(stateMap != null && stateMap.size() > 0) {
				AOEEvent pushEvent = AOEEventCreator.createAppEvent(
						AOEEventType.AOE_EVENT_PUSH_STATE, appid);				
				((AOEAPPEvent)pushEvent).mAppPushStatus = stateMap;
				// update push event
				sendAppMsgtoStateMachine(pushEvent);
			}
		}	
	}
	
	/**
	 * Handle the Register Response message 
	 *
	 * @param aMsg The Register Response message to be handle
	 */
	private void handleRegRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_REG_RSP");
		AOERegRspMsg regRspMsg = (AOERegRspMsg) aMsg.obj;
		String tokenContent = regRspMsg.mToken;
		
		AOEDebugger.d("AOESERVICES", "tokenContent :" + tokenContent);
		
		// Token content is a ';'-separated list like "(a1,t1);(a2,t2)": each part gives the appid
		// between '(' and ',' and the token between ',' and ')', here a1 and t1. After any
		// response, all stored push states are resent and the AOP tag stored.
		if(tokenContent != null && tokenContent.length() > 0){
			//  Maybe has multi-apps register fail or unregister fail
			String[] strings = tokenContent.split(";");
			
			ArrayList<AOEAppInfo> appInfos = new ArrayList<AOEAppInfo>();
			for(String str: strings){
				AOEAppInfo info = new AOEAppInfo();
				info.mAppid = str.substring(str.indexOf('(')+1, str.indexOf(','));
				info.mToken = str.substring(str.indexOf(',')+1, str.indexOf(')'));

				appInfos.add(info);
				
				//Update Appinfos in DB
				mDBManager.updateAppInfos(appInfos);
				
				// AOE_PUSH_UID is overwritten for each part, so the last part's token decides it.
				AOESettingsUtil.putString(mContext, "AOE_PUSH_UID", AOETokenUtil.tokenToHexUserid(info.mToken));
			}
		} 
		
		//Sync push state after reg rsp
		syncPushStateData();
		
		//Store the current AOP version
		AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_AOPVERSION, Common.AOP_TAG);
	}

	/**
	 * Handles the answer to one app's registration: appid and token come from token content
	 * "(appid,token)" when present, otherwise from the trimmed requested appid with an empty
	 * token, and the DB row is updated either way. Only an app with a known Messenger is answered,
	 * and its queued notifications go out before the REG_RSP.
	 */
	private void handleAppRegRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_APP_REG_RSP");
		AOERegRspMsg regRspMsg = (AOERegRspMsg) aMsg.obj;
		
		int errorCode = regRspMsg.mRspCode;
		String tokenContent = regRspMsg.mToken;
		String regAppId = Common.trimAppId(regRspMsg.mRegAppid);

		String appid = "";
		String token = "";
		AOEDebugger.d("AOESERVICES", "tokenContent :" + tokenContent);
		
		// if token content is not null, parse it to appid and token
		if(tokenContent != null && tokenContent.length() > 0){
			appid = tokenContent.substring(tokenContent.indexOf('(')+1, tokenContent.indexOf(','));
			token = tokenContent.substring(tokenContent.indexOf(',')+1, tokenContent.indexOf(')'));
		} else {
			appid = regAppId;
		}
		
		// Update Appinfos in DB
		mDBManager.updateAppInfo(appid, token);
		
		if(mClientsMap.get(appid) != null){
			if(mNotifyMsg.get(appid) != null) {
				// Get the Messenger again, send notify data
				AOEDebugger.v("AOESERVICES", "NOTI MSG NEED TO SEND TO APP");
    	    	// each waiting one in turn; one that still can't go waits again
    	    	for(AOENotifyMsg pending : mNotifyMsg.remove(appid)) {
    	    		// Same take-then-resend as in handleRegMsg; a failed send re-queues and
    	    		// broadcasts a wake-up.
    	    		sendNotifyData(appid, pending);
    	    	}
    		}
			
			Bundle dataRes = new Bundle();
			dataRes.putString("appid", appid);
			dataRes.putInt("errorCode", errorCode);
			dataRes.putString("token", token);
			sendResponseToSDK(AOEMessageType.AOE_MESSAGE_REG_RSP, dataRes);
		}
	}

	/**
	 * Handle the name server's answer: the handle center has put the AOI address, ports and log
	 * host into Common before sending it; keep them for init() on the next start, and upload the
	 * UA info if that has not been done yet.
	 *
	 * @param aMsg The AOE_MESSAGE_REG_DNS_RSP message, obj is the AOERegDNSRspMsg
	 */
	private void handleDNSRegRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_REG_DNS_RSP");
		// Common was filled before this message; saving it under the channel-suffixed keys lets
		// init() restore the same servers on the next start.
		AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_AOIADDR, Common.mAOIAddr);
		AOESettingsUtil.putInt(mContext, Common.KEY_SYSSETTING_AOIPORT, Common.mAOIPort);
		AOESettingsUtil.putInt(mContext, Common.KEY_SYSSETTING_SSLPORT, Common.mAOISSLPort);
		AOESettingsUtil.putString(mContext, Common.KEY_SYSSETTING_LOGURL, Common.mLogAddr);
		// The flag is set true only by HttpHandler on an HTTP 200 reply, so UA info is retried on
		// each DNS answer until one upload succeeds.
		if (!AOESettingsUtil.getUploadUAFlag(mContext)) {
			uploadUAInfo();
		}
	}
	
	/**
	 * Handle the Unregister Response message 
	 *
	 * @param aMsg The unregister response message to be handle
	 */
	private void handleUnregRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_UNREG_RSP");
		// The event carries the "-appid" body that handleUnregMsg created; the sign is stripped so
		// the response finds the client.
		AOEUnRegEvent eventRes = (AOEUnRegEvent) aMsg.obj;
		String appidUnReg = eventRes.mUnRegAppId;
		if(appidUnReg.startsWith("-")) {
			appidUnReg = appidUnReg.substring(1);
		}
		int errorCode = eventRes.mError;
		
		Bundle dataRes = new Bundle();
		dataRes.putString("appid", appidUnReg);
		dataRes.putInt("errorCode", errorCode);
		
		// Sent before the mapping is removed, so the SDK still receives its own reply.
		sendResponseToSDK(AOEMessageType.AOE_MESSAGE_UNREG_RSP, dataRes);
		
		// If unregister success then remove appid-messager dock in mClientsMap
		if(errorCode == AOIRspCode.AOI_RSP_OK) {
			mClientsMap.remove(appidUnReg);
		}
	}
		
	/**
	 * Handle the Post Response message 
	 *
	 * @param aMsg The Post response message to be handle
	 */
	private void handlePostRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_POST_RSP");
		// Balances the increment in handlePostMsg for every answered post, success or failure.
		mPostMsgCount--;
		
		AOEPostEvent eventPost = (AOEPostEvent) aMsg.obj;
		
		Bundle dataRes = new Bundle();
                    
        dataRes.putInt("errorCode", eventPost.mError);
        dataRes.putString("appid", eventPost.mPostAppId);
        dataRes.putByteArray("postData", eventPost.mBuff);
		sendResponseToSDK(AOEMessageType.AOE_MESSAGE_POST_RSP, dataRes);
	}
	
	/**
	 * Handle the Push State Response message 
	 *
	 * @param aMsg The Push State response message to be handle
	 */
	private void handlePushstateRspMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_PUSHSTATE_RSP");
		
		AOEPushStateEvent eventRes = (AOEPushStateEvent)aMsg.obj;
		int errorCode = eventRes.mError;
		String pushStateContent = eventRes.mPushState;
	

		// Content looks like "(a1,1);(a2,0)": each part split on ',' gives ["(a1", "1)"], and
		// dropping the first and last character gives appid a1 and status 1.
		if((pushStateContent != null) && (pushStateContent.length() > 0)) {
			String[] strings = pushStateContent.split(";");
			if( strings  == null) {
				return;
			}
			
			ArrayList<AOEPushState> stateList = new ArrayList<AOEPushState>();
			for(String s: strings){
				String[] appState = s.split(",");
				if(appState != null && appState.length > 1) {
					String appid = appState[0].substring(1, appState[0].length());
					String status = appState[1].substring(0, appState[1].length() - 1);
					
					// Only apps with a Messenger get a PUSHSTATE_RSP; the DB check below runs for
					// every part.
					if(mClientsMap.get(appid) != null){
						Bundle dataRes = new Bundle();
						dataRes.putInt("errorCode", errorCode);
						dataRes.putString("appid", appid);
						
						sendResponseToSDK(AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP, dataRes);
					}
					//Update push state in push state table
					AOEPushState state = mDBManager.queryAppPushState(appid);
					// A stored state is marked synced only when the server echoed the same state
					// and it was not synced yet; all such rows are written in one call after the
					// loop.
					if(state != null && state.mPushState == AOEPushState.getPushState(status)
							&& state.mSyncState == AOEPushState.PUSH_STATE_NO) {
						// Only if push status is the same as notify MSG
						state.mSyncState = AOEPushState.PUSH_STATE_YES;
						stateList.add(state);
					}
				}	
			}
			if(stateList != null && stateList.size() > 0){
				mDBManager.updateAppPushState(stateList);
			}
		}
	}
	
	/**
	 * Handle the Notify Message 
	 *
	 * @param aMsg The notify response message to be handle
	 */
	private void handleNotifyMsg(final Message aMsg) {
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_NOTIFY");
        
		AOENotifyMsg notifyMsg = (AOENotifyMsg) aMsg.obj;
		
		String msgContent = notifyMsg.mContent;
		AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_NOTIFY msgContent = " + msgContent);

        String appid = notifyMsg.mDstAPPID;
        
        // Notifies for this appid, or with deliver type Common.NOTI_DELIVER_UPLOAD_LOG, are log
        // requests handled by updateLog and never reach an app.
        if(appid.equals("999999999999")) {
        	// Way 1, process logs asked by CS
        	updateLog(notifyMsg);
        } else if(notifyMsg.mDeliverType == Common.NOTI_DELIVER_UPLOAD_LOG) { 
        	// Way 2, process commands asked by CS
        	updateLog(notifyMsg);    
        } else {
    		int ret = 0;
    		//Check the app state, if not registered or connection logon, return
    		AOEPushState state = mDBManager.queryAppPushState(appid);
    		
    		
    		// Delivery needs a push-state row: no row means the message is only logged, and push
    		// turned off means it is dropped.
    		if(state != null){
    			if(state.mPushState == AOEPushState.PUSH_STATE_NO) {
    			// If the user close the push notification, return NO
    				return;
    			}
    			
    			
    			String packageName = state.mPackageName;

    			// Rich push content is saved first; if saving returns -1 the app is not told at
    			// all.
    			if(notifyMsg.mDeliverType == Common.NOTI_DELIVER_RICHPUSH)
    			{
    				//save html as file and insert into database
    				ret = handleRichPushMessage(notifyMsg);
    			}
    			    
    			if(0 == ret) {
        			// Whether the process runs decides the path, since a Messenger in mClientsMap
        			// may belong to a dead client: not running means wake it and queue; running
        			// means send now, and sendNotifyData itself queues and wakes on failure.
        			boolean isAppRunning = ServiceUtils.isProcessRunning(mContext, packageName);	
        			// mClientsMap could not determine the concerned app is running or not
        			// Because the client may be died without unreg from server or disconnect
        			// from server
        			AOEDebugger.d("AOESERVICES", "isAppRunning = " + isAppRunning);

        			if(!isAppRunning)
        			{
        				// If do not reference and app is not running, wake up app
        				// As can not check whether the app is bind to remote service
        				
        				sendBroadcastToApp(packageName);
        				waitNotifyMsg(appid, notifyMsg);
        			}
        			else
        			{ 
        				// If process is running, just send data directly
        				// also send data to app through binder
        				sendNotifyData(appid, notifyMsg);
        				
					}
    			}

    		} else {
    			// No record in DB for this app, just log it
    			AOEDebugger.e("AOESERVICES", "Could not get app info from DB, APPID: " + appid);
    		}
        }
		
	}

	/**
	 * This function will save the html file and insert the info for rich message to
	 * database.
	 *
	 * @param aMsg The notify message body 
	 * @return 0 is successfully, -1 means failed.
	 */
	private int handleRichPushMessage(final AOENotifyMsg aMsg)
	{
		// Returns 0 also when there is no property or no URL; then nothing is saved and the notify
		// still goes out. It returns -1 for missing HTML, a bad message id or an encoding error.
		int ret = 0;
		
		AOEDebugger.v("AOESERVICES", "handleRichPushMessage start");
		
		// 1.parse property 
		if( aMsg.mDeliverProperty != null && aMsg.mDeliverProperty.length() > 0)
		{
			try {
				AOENotiMsgProperty pro = 
						AOPMessageParser.parseNotiMsgProperty(aMsg.mDeliverType, aMsg.mDeliverProperty);
				
				if(pro != null && pro.mUrl != null && pro.mUrl.length() > 0)
				{
					// 2.save html data as file
					byte[] htmlData = aMsg.mRichMsgHtmlData;
					if(htmlData != null && htmlData.length > 0)
					{
						File path = new File(Common.SDCARD_FILE_PATH + "files/html/");
						// If the folder can't be made, the message is neither saved nor failed:
						// ret stays 0.
						if(!path.exists() && !path.mkdirs()) {
							 AOEDebugger.w("AOESERVICES", "make html file dir failed");
						} else {	
							// The message id becomes part of the path, so the canonical-path check
							// below rejects any id that resolves outside files/html/, such as one
							// containing "../".
							String fileName = Common.SDCARD_FILE_PATH + "files/html/" + aMsg.mMsgId + ".html" ;
							if (!isInDirectory(path, new File(fileName))) {
								AOEDebugger.e("AOESERVICES", "handleRichPushMessage invalid msg id" );
								return -1;
							}
							AOEFileUtil.saveFileByte(mContext, htmlData, fileName, false);
							
							AOERichMessageData data = new AOERichMessageData();
							data.mMsgId = aMsg.mMsgId;
							data.mMsgUrl = pro.mUrl;
							data.mType = pro.mType;
							data.mMsgText = pro.mText;
							data.mMsgTitle = pro.mTitle;
							
							// 3.update the database, insert to database
							mRichMsgSqlManager.insertMsg(aMsg.mDstAPPID, data);
						}
					}
					else
					{
						AOEDebugger.e("AOESERVICES", "handleRichPushMessage Get html error" );
						ret = -1;
					}
				}
			} catch (UnsupportedEncodingException e) {
				AOEDebugger.e("AOESERVICES", "Parse noti property error, e = " + e);
				ret = -1;
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * True only when aFile's canonical path starts with aDir's canonical path plus a separator;
	 * e.g. dir /x/html and file /x/html/../a.html resolve to /x/html/ and /x/a.html, giving false.
	 * Any IOException counts as outside.
	 */
	private static boolean isInDirectory(File aDir, File aFile) {
		try {
			String dir = aDir.getCanonicalPath() + File.separator;
			return aFile.getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Handle the Set Tags message
	 *
	 * @param aMsg The set tags message to be handle
	 */
	private void handleSetTagsMsg(final Message aMsg) {
        AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_SET_TAGS");
        // The tags report goes to the log host; its answer comes back as SET_TAGS_RSP on a new
        // HttpHandler.
        String url = "http://" + Common.mLogAddr + "/self_help/tag/report";
        
        AOETags tags = (AOETags) aMsg.getData().getSerializable("tags");
        // The app's stored token is attached; without one the SDK gets -8 right away and nothing
        // is sent.
        tags.mToken  = mDBManager.getAppToken(tags.mAppid);
        
        if(tags.mToken != null && tags.mToken.length() > 0)
        {
			AOEHttpUtil.submitTagsByPost(url, tags, new HttpHandler(this));
        } else {
        	Bundle dataRes = new Bundle();
			dataRes.putInt("errorCode",-8);
			dataRes.putString("appid", tags.mAppid);
			sendResponseToSDK(AOEMessageType.AOE_MESSAGE_SET_TAGS_RSP, dataRes);
        }
		
	}
	
	
	/**
	 * Turns a client's statistic request into AOEStatisticsData stamped with the current time and
	 * hands it to the shared statistics thread; empty log data is left unset.
	 */
	private void handleLogStatisticsMsg(final Message aMsg) {
        AOEDebugger.d("AOESERVICES", "Message type : AOE_MESSAGE_STATISTIC");
        
        Bundle bundle = aMsg.getData();
        
		AOEStatisticsData data = new AOEStatisticsData();
		data.mAppid = bundle.getString("appid");
		data.mStaType = bundle.getString("StaType");
		String logData =bundle.getString("StaLogData");
		if(logData != null && logData.length() > 0) {
			data.mLogData = logData;	
		}
		
		data.mLogTime = new Date().getTime();
		
		AOEStatisticsThread.getStaticsticsThread(mContext).statistics(data);
		
	}
	 
	/**
	 * format and send the notification data to the concerned APPs
	 *
	 * @param appid  The install APP's appid
	 * @param aMsg	
	 * @return true means send successfully, false means not
	 */
	private boolean sendNotifyData(String appid, AOENotifyMsg aMsg) {
		AOEDebugger.v("AOESERVICES", "sendNotifyData start");
		// Returns true only when a Messenger exists and send did not throw.
		boolean ret = true;		

		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", AOIRspCode.AOI_RSP_OK);
		bundle.putString("notifyData", aMsg.mContent);
		bundle.putInt("PushType", aMsg.mDeliverType);
		bundle.putString("PushProperty", aMsg.mDeliverProperty);
		bundle.putString("TaskId", aMsg.mTaskId);
		bundle.putString("MsgId",   aMsg.mMsgId);
		if(aMsg.mNotiBitmap != null) {
			bundle.putParcelable("PushPropertyImage", aMsg.mNotiBitmap);
		}
		
		// A missing or failing Messenger is removed from mClientsMap, so later sends wait until
		// the app registers again.
		Messenger client = mClientsMap.get(appid);
		
		Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_NOTIFY, 0, 0);               
		msg.setData(bundle);
		
		if(client == null) {
		    AOEDebugger.v("AOESERVICES", "sendNotifyData client is null");
		    mClientsMap.remove(appid);
			ret = false;
		} else {
			try{
			    client.send(msg);
			}catch(RemoteException e){
				mClientsMap.remove(appid);
				e.printStackTrace();
				AOEDebugger.v("AOESERVICES", "sendNotifyData error : " + e.toString());
				ret = false;
			}
		}
		
		// need wake up the app
		if(!ret) {
			// On failure the app is woken with a rebind broadcast and the message queued; it is
			// resent when the app registers again through handleRegMsg or handleAppRegRspMsg.
			String packageName = mDBManager.getPackageName(appid);
			sendBroadcastToApp(packageName);
			
			//Add the notify message to queue, when can bind remote service
			//try notify
			waitNotifyMsg(appid, aMsg);
		}
		
		AOEDebugger.v("AOESERVICES", "sendNotifyData end");
		
		return ret;   
	}
	
	
    /**
     * Send a system event to the state machine.
     */
    private void sendSysMsgtoStateMachine(int eventType,String eventBody){
        AOEDebugger.d("AOESERVICES", "sendMsgToMachine, event type: " + eventType);

        // System events carry only a type and an optional body; they share the state machine's
        // queue with app events, so all are handled in the order sent.
        AOEEvent sysEvent = AOEEventCreator.createSysEvent(eventType, eventBody);
        Message msg = Message.obtain();
        msg.obj = sysEvent;
        mSMManager.getmSMHandler().sendMessage(msg);
    }

	private void sendAppMsgtoStateMachine(AOEEvent aEvent){
		AOEDebugger.d("AOESERVICES", "sendMsgToMachine,  event type: " + aEvent.mEventType);
		
		Message msg = Message.obtain();
        msg.obj = aEvent;
        mSMManager.getmSMHandler().sendMessage(msg);
	}
	

	
	/**
	 * After processing the received msg, create the response msg, and send to SDK
	 *
	 * @param messageType  The process result type
	 * @param bundle	The data passing to handler
	 */
	private void sendResponseToSDK(int messageType, Bundle bundle)  {
		AOEDebugger.d("AOESERVICES", "sendResponseToSDK, msg type: " + messageType);

		// The target is chosen by the bundle's appid, so every response bundle must carry it; with
		// no Messenger the response is dropped, and a dead one is removed.
		String appid = bundle.getString("appid");
		AOEDebugger.d("AOESERVICES", "sendResponseToSDK, appid: " + appid);

		Messenger client = mClientsMap.get(appid);
		Message msgResponse = Message.obtain();
		msgResponse.what = messageType;
		msgResponse.setData(bundle);

		if(client != null){
			try{
				AOEDebugger.v("AOESERVICES", "sendResponseToSDK start send ");
				client.send(msgResponse);
			}catch(RemoteException e){
				mClientsMap.remove(appid);
				e.printStackTrace();
			}
		}
		AOEDebugger.v("AOESERVICES", "sendResponseToSDK end");
	}
	
	/**
	 * After processing the received msg, create the response msg, and send to SDK
	 *
	 * @param aMessageType  The process result type
	 */
	private void sendMessageToAllSDK(int aMessageType) {
		AOEDebugger.d("AOESERVICES", "sendMessageToAllSKD, msg type: " + aMessageType);

		//send to all sdk
		AOEDebugger.d("AOESERVICES", "sendMessageToAllSKD, mBindClients size:" + mBindClients.size());
		
		// iterate over a copy so dead clients can be removed from the list
		for(Messenger messenger: new ArrayList<Messenger>(mBindClients)) {
			// Iterates a copy so a client that throws can be removed from mBindClients inside the
			// loop.
			Message msgResponse = Message.obtain();
			msgResponse.what = aMessageType;
			if(messenger != null){
				try{
					AOEDebugger.v("AOESERVICES", "sendResponseToSDK start send");
					messenger.send(msgResponse);
				}catch(RemoteException e){
					mBindClients.remove(messenger);
					e.printStackTrace();
				}
			}
		}
		
		AOEDebugger.v("AOESERVICES", "sendResponseToSD end");
	}
	
	
    /**
     * for a specific packageName, send broadcast to wake up it and rebind the remote service
     * broadcast process is different according to android OS version
     */
    private void sendBroadcastToApp(String packageName) {
    	AOEDebugger.d("AOESERVICES", "sendBroadcast = " + packageName);
    	Intent intent = new Intent();     
        intent.setAction("com.aoe.action.WAKEUP_APP_REBIND");    	
        intent.setPackage(packageName);
        
        // From API 12 broadcasts skip stopped apps by default, so this flag is needed to wake a
        // force-stopped app; the explicit package limits delivery to that app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // also reach apps in stopped state
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
        
        mContext.sendBroadcast(intent);
	}

	/**
	 * compare the local database with current install packages, get the changed APPs 
	 * including those have been uninstalled or newly installed
	 *  @return the changed APPs' appids 
	 */      
    private String getChangedAppIDsAndSyncDB()
    {
    	AOEDebugger.v("AOESERVICES", "getChangedAppIDsAndSyncDB start ");
	    String changedAppIDs = "";
	    HashMap<String,String> hashMap = ServiceUtils.installedPackagesWithAOEInfo(mContext);
        Set<String> set = hashMap.keySet();
        AOEDebugger.v("AOESERVICES", "getChangedAppIDsAndSyncDB hashMap.size = " + hashMap.size());
        
        // The branch is chosen by counts: nothing installed or fewer installed than rows means
        // look for removals, otherwise look for additions. E.g. installed {a1,a2} vs rows
        // {a1,a2,a3} gives "-a3," and deletes that row; installed {a1,a2,a4} vs {a1,a2} gives
        // "+a4," and inserts it. With equal counts only additions are looked for.
        List<AOEAppInfo> listDB = mDBManager.getAppIDsFromDB();
        
        AOEDebugger.v("AOESERVICES", "getChangedAppIDsAndSyncDB listDB.size = " + listDB.size());
        
        //new installation or uninstallation
        if(set.size() == 0 || set.size() < listDB.size()) {
        	for(int i = 0; i < listDB.size(); i++){
        		String appidDB = listDB.get(i).mAppid;
        		boolean installed = false;
        		
        		for (String appid: set) {  
        			if(appidDB.equals(appid)) {
        				installed = true;
        				// A kept app whose package name changed is updated in place.
        				if(!hashMap.get(appid).equals(listDB.get(i).mPackageName)){
        					
        					mDBManager.updatePackageName(appidDB, hashMap.get(appid));
        				}
        				break;
        			}
        		}
        			
        		if(!installed){
        			changedAppIDs += "-";
        			changedAppIDs += appidDB;
        			changedAppIDs += ",";
        			int id = mDBManager.findFromAppInfoTable(appidDB); //uninstall
        			if(id != Common.NOTFOUND){
        				mDBManager.delete(id);
        			}
        		}
        	}
        }else {
	        for (String appid: set) {  
	        	 String packageName = hashMap.get(appid);
	        	 
	        	 int id = mDBManager.findFromAppInfoTable(appid);
	        	 if(id == Common.NOTFOUND){ //install
	        		 changedAppIDs += "+";
	        		 changedAppIDs += appid;
	        		 changedAppIDs += ",";
	        		 mDBManager.insertIntoAppinfoTable(appid, packageName, null, null, null, 0);
	        	 }else { 
	        		 //update the package name in case it changed
	        		 mDBManager.updatePackageName(appid, packageName);
	        	 }
	        } 
        }
        
        AOEDebugger.d("AOESERVICES", "getChangedAppIDsAndSyncDB changedAppIDs = " + changedAppIDs);
        return changedAppIDs;
	}
	
    /**
     * used to check if the received msg is wakeup message.
     * @param aIntent The intent with SMS message
     * @return true if it's wakeup message, otherwise not
     */
    private boolean isWakeupMsg(Intent aIntent) {    	
    	AOEDebugger.v("AOESERVICES", "isWakeupMsg start");
    	boolean ret = false;       
        
		// pdus holds one byte array per SMS part; each is parsed and its sender compared with the
		// fixed number, stopping at the first match.
		Object[] messages = (Object[]) aIntent.getSerializableExtra("pdus");
		
        byte[][] pduObjs = new byte[messages.length][];
         
        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
  
        }
        int pduCount = pduObjs.length;
        
        SmsMessage[] msgs = new SmsMessage[pduCount];
        
        for (int i = 0; (i < pduCount) && !ret; i++) {
        	
    	    //create a sms object of type Sms Message by passing it the pdu format. 
    	    msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
    	    String senderNumber = msgs[i].getOriginatingAddress();
    	    AOEDebugger.d("AOESERVICES", "senderNumber = " + senderNumber);
    	                
    	    //compare the sender number with the server number. 
    	    if (senderNumber != null && senderNumber.equals("5550100")) {
    	    	ret = true;
    	    }
        } 
        AOEDebugger.d("AOESERVICES", "ret = " + ret);
        AOEDebugger.v("AOESERVICES", "isWakeupMsg end");
        
        return ret;
	}
  
	/**
     * get all appids from local database
     *
     * @return the string giving all appids,separated by comma
     */
    private String getAppIDsFromDB(){
    	// Builds a comma-terminated list such as "a1,a2,", skipping an appid already found in the
    	// string.
    	String str = new String();
    	List<AOEAppInfo> listDB = mDBManager.getAppIDsFromDB();
		for(int i = 0; i < listDB.size(); i++){
			//skip duplicate appid 
			if(!str.contains(listDB.get(i).mAppid)){			
				str += listDB.get(i).mAppid;
				str += ",";
			}			
		}
		
		return str;
    }
    
	public MessageHandler getmMsgHandler() {
		return mMsgHandler;
	}
	
	/**
	 * Returns the live map, so changes made by a caller affect delivery here.
	 */
	public HashMap<String, Messenger> getmClientsMap() {
		return mClientsMap;
	}
	
	public HashMap<String, ArrayList<AOENotifyMsg>> getNotifyMsg() {
		return mNotifyMsg;
	}

	// a notify that waits for its app, after any that wait already
	private void waitNotifyMsg(String appid, AOENotifyMsg aMsg) {
		// Creates the list on first use; messages keep arrival order.
		if(mNotifyMsg.get(appid) == null) {
			mNotifyMsg.put(appid, new ArrayList<AOENotifyMsg>());
		}
		mNotifyMsg.get(appid).add(aMsg);
	}
	
	/**
	 * Sync push status state from database
	 * 
	 */
	private void syncPushStateData(){
		AOEDebugger.v("AOESERVICES", "syncPushStateData start");
		// Sends every stored app's push state in one PUSH_STATE event; an empty table sends
		// nothing.
		List<AOEPushState> stateList = mDBManager.queryAppPushStateList();
		if(stateList != null && stateList.size() > 0) {
			AOEAPPEvent pushEvent = new AOEAPPEvent();
			pushEvent.mEventType = AOEEventType.AOE_EVENT_PUSH_STATE;
			HashMap <String, Integer> stateMap = new HashMap<String, Integer>();
			for(int i = 0; i < stateList.size(); i++) {
				stateMap.put(stateList.get(i).mAppid, stateList.get(i).mPushState);
			}
			pushEvent.mAppPushStatus = stateMap;
			sendAppMsgtoStateMachine(pushEvent);
		}
		AOEDebugger.v("AOESERVICES", "syncPushStateData end");
	}
	
	 /**
     * compare the local database with current install packages, get the changed APPs 
     * including those have been uninstalled or newly installed
     *  
     */      
    private void syncDbAppInfo()
    {
    	AOEDebugger.v("AOESERVICES", "syncDbAppInfo start ");
	    
	    HashMap<String,String> hashMap = ServiceUtils.installedPackagesWithAOEInfo(mContext);
	    AOEDebugger.v("AOESERVICES", "syncDbAppInfo hashMap.size = " + hashMap.size());
        Set<String> set = hashMap.keySet();
        
        List<AOEAppInfo> listDB = mDBManager.getAppIDsFromDB();
        AOEDebugger.v("AOESERVICES", "syncDbAppInfo listDB.size = " + listDB.size());
        
        // Two passes: installed appids missing from the DB become add entries (deleteFlag false),
        // DB appids not installed become delete entries (deleteFlag true), and syncAppInfo applies
        // both. E.g. installed {a1,a4}, rows {a1,a3} gives add a4, delete a3. With nothing
        // installed, all rows are deleted.
        boolean found = false;
        
        if(set.size() > 0) {
	        ArrayList<AOEAppInfo> appinfoList = new ArrayList<AOEAppInfo>();
	        
	        //add new install apps
	        for (String appid: set) {  
	        	found = false;
	        	for(int i = 0; i < listDB.size(); i++) {
	        		if(appid.equals(listDB.get(i).mAppid)){
	        			found = true;
	        			break;
	        		}
	        	}
	        		
	        	if(!found) { 
	        		AOEAppInfo appInfo = new AOEAppInfo();
	        		appInfo.mAppid = appid;
	        		appInfo.mPackageName = hashMap.get(appid);
	        		appInfo.mDeleteFlag = false;
	        		appinfoList.add(appInfo);
	        	}
	        }
	        
	        //delete uninstal apps
	        found = false;
	        for(int i = 0; i < listDB.size(); i++) {
	        	found = false;
	        	for (String appid: set) {   
	        		if(appid.equals(listDB.get(i).mAppid)) {
	        			found = true;
	        			break;
	        		}
	        	}	
	        		
	        	if(!found){
	        		AOEAppInfo appInfo = new AOEAppInfo();
					appInfo.mAppid = listDB.get(i).mAppid;
					appInfo.mPackageName = "";
					appInfo.mDeleteFlag = true;
					appinfoList.add(appInfo);
	        	}
	        }
	        
	        mDBManager.syncAppInfo(appinfoList);
		
        } else { 
        	// delete all
        	mDBManager.deleteAllInfo();
        }
	}
	
	/**
	 * According to new coming app push state to update the DB one 
	 *
	 * @param aStateMap The new coming app push status map
	 * @param aDBStateList The current app push status list in DB
	 * @return The real need update push state map
	 */
	public HashMap<String, Integer> checkPushState(HashMap<String, Integer> aStateMap,
							  ArrayList<AOEPushState> aDBStateList){
		
		boolean sameInDB = false;
		HashMap<String, Integer> ret = new HashMap<String, Integer>();
		
		Iterator<Map.Entry<String, Integer>> iter = aStateMap.entrySet().iterator();
		
		
		while (iter.hasNext()) {
			sameInDB = false;
			Map.Entry<String, Integer> entry =  iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			
			// Any value other than "1" counts as push off.
			int pushState = AOEPushState.PUSH_STATE_NO;
			if(val.toString().equals("1")) {
				pushState = AOEPushState.PUSH_STATE_YES;
			}
			
			// A match needs the same appid, the same state and a DB row already marked synced;
			// states on unsynced rows are sent again.
			for(int i = 0; i < aDBStateList.size(); i++) {
				if(key.toString().equals(aDBStateList.get(i).mAppid) 
						&& pushState == aDBStateList.get(i).mPushState
						&& aDBStateList.get(i).mSyncState == AOEPushState.PUSH_STATE_YES) {
					sameInDB = true;
				} 
			}
			
			if(!sameInDB) {
				ret.put(key.toString(), pushState);
			} 
			
		}
		return ret;
	}
	
	/**
     * Handler that passes messages from the state machine to the service implement
     */
	public static class MessageHandler extends Handler{
		
		/*WeakReference during MEM leak analysis after self allocation*/
		WeakReference<AOEService> mWRService;
		
		public MessageHandler(AOEService service){
			mWRService = new WeakReference<AOEService>(service);
		}
		
		@Override
        public void handleMessage(Message msg) {
				// The service is held only weakly; each message goes to the service's current
				// implement object.
				AOEService service = mWRService.get();
				service.getServiceImplement().handleAllMessage(msg);
        }
	}
	
	/**
     * save the tokens of the given app to local file
     *
     * @param aInfos The app infos to check
     *       
     */	
	private void saveAppidToken(ArrayList<AOEAppInfo> aInfos) {
		
		AOEDebugger.v("AOESERVICES", "saveAppidToken start");
		// Writes to a fixed file on external storage, replacing its content.
		String filePath = Environment.getExternalStorageDirectory() 
				+ "/aoe/push/appid_token.txt";
		String content = "";
		
		if(aInfos != null && aInfos.size() > 0) {
			for(int i = 0; i < aInfos.size(); i++) {
				AOEDebugger.v("AOESERVICES", "saveAppidToken appid = " + aInfos.get(i).mAppid);
				// Only entries whose appid equals this literal add a line; the file is written
				// even if none match.
				if(aInfos.get(i).mAppid.equals("YOUR_APP_ID")) {
					content += aInfos.get(i).mToken;
					content += "\r\n";
				}
			}
			
			AOEFileUtil.saveFileByte(mContext, content, filePath, false);
		}
		
		
	}
	
	/**
     * save notify message info to local file
     *
     * @param aAppid The app id of the message
     * @param aContent The string need to save in file
     */	
 	private void saveNotiMsgInfo(String aAppid, String aContent) {
 		
 		// Appends one timestamped line per call.
 		String filePath = Environment.getExternalStorageDirectory() 
 										+ "/aoe/push/notiInfo.txt";
 		Date date = new Date();	
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String dateStr = sdf.format(date);
        String notiInfo = "Appid: " + aAppid 
        					+ ", notify msg content: " + aContent;
        
        String str = dateStr + " " + notiInfo;
 		
 		AOEFileUtil.saveFileByte(mContext, str, filePath, true);
 	
 	}

 	
	 /**
	 * Inner class indicates as the handler for HTTP responses
	 */
	private static class HttpHandler extends Handler{
		
		/*WeakReference during MEM leak analysis after self allocation*/
		WeakReference<AOEServiceImplement> mWRService;
		
		/**
		 * The implicit Handler() constructor binds to the creating thread's looper, so replies are
		 * handled on the thread that made the request.
		 */
		HttpHandler(AOEServiceImplement aService){
			mWRService = new WeakReference<AOEServiceImplement>(aService);
		};
		
        @Override
        public void handleMessage(Message msg) {
            AOEDebugger.d("AOESDK", "Handle messge: " + msg.what);
            AOEServiceImplement service = mWRService.get();
            
            super.handleMessage(msg);
            
            switch (msg.what)
            {
                case AOEMessageType.AOE_MESSAGE_SET_TAGS_RSP:
                	
                	AOESetTagsRsp tagsRsp = (AOESetTagsRsp)msg.obj; 
                	
            		Bundle dataRes = new Bundle();                    
                    dataRes.putInt("errorCode", tagsRsp.mRspCode);
                    dataRes.putString("appid", tagsRsp.mAppid);
                    service.sendResponseToSDK(AOEMessageType.AOE_MESSAGE_SET_TAGS_RSP, dataRes);
                	break;
                	
                case AOEMessageType.AOE_MESSAGE_UPLOAD_UA_INFO: 
                	AOEHttpRsp rsp = (AOEHttpRsp)msg.obj; 
                	// Only HTTP 200 sets the UA flag; any other code leaves it false, so the next
                	// DNS answer uploads again.
                	if(rsp.mRspCode == 200) {
                		service.saveUploadUAFlag(true);
                		
                	}
                	break;
                default:
                    break;
            }
        }
    }
	
	@Override
	public void timedOut(CallbackTimer aTimer) {
		AOEDebugger.v("AOESERVICES", "timedOut start");
		// Only this class's statistics timer is acted on: it queues a type "100" statistic and
		// schedules the next run.
		if(aTimer == mStaLogUploadTimer) {
			AOEDebugger.v("AOESERVICES", 
					"start to upload statistic log");
			
			AOEStatisticsData data = new AOEStatisticsData();
			data.mStaType = "100";
			
			AOEStatisticsThread.getStaticsticsThread(mContext).statistics(data);
		
			//Set timer again
			startStaLogUploadTimer();
		}
	}
	
	
	private void startStaLogUploadTimer(){
		AOEDebugger.v("AOESERVICES", "startStaLogUploadTimer start");
		long now = System.currentTimeMillis();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		
		Random ra = new Random();
		// The hour is Common.STALOG_UPLOAT_START_TIME or the one after, with a random minute,
		// spreading uploads over a two-hour window.
		int hour = ra.nextInt(2) + Common.STALOG_UPLOAT_START_TIME; //retrive log file from 22:00~00:00
		int minute = ra.nextInt(60) + 0; //retrive log file from 22:00~00:00
		
		//set log file retrive time
		if(calendar.get(Calendar.HOUR_OF_DAY) >= Common.STALOG_UPLOAT_START_TIME) {
			//The next day
			calendar.add(Calendar.DAY_OF_YEAR, 1); 
			if (calendar.getTimeInMillis() < now) {
				calendar.add(Calendar.YEAR, 1);
			}
		}
		
		// At or after the start hour the date moves to tomorrow; e.g. with a start hour of 22, at
		// 23:10 the trigger becomes tomorrow at 22:xx or 23:xx, while at 09:00 it is today.
		// Seconds are kept from now.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		long triggerAtTime = calendar.getTimeInMillis();
		
		// The timer is created once and reused: cancel, set the new delay, restart.
		if(mStaLogUploadTimer == null){
			mStaLogUploadTimer = new CallbackTimer(this, triggerAtTime - now,
					TimeUnit.MILLISECONDS, false, mContext);
		}
		mStaLogUploadTimer.cancel();
		mStaLogUploadTimer.setDelay(triggerAtTime - now);
		mStaLogUploadTimer.start();
		
		AOEDebugger.v("AOESERVICES", "delay: " + (triggerAtTime - now));
		AOEDebugger.v("AOESERVICES", "startStaLogUploadTimer end" );
	}
	
	private void updateLog(final AOENotifyMsg aMsg){
		AOEDebugger.v("AOESERVICES", "updateLog start");
		
		try {
			AOENotiMsgProperty pro = AOPMessageParser.parseNotiMsgProperty(
					aMsg.mDeliverType, aMsg.mDeliverProperty);
			if(pro != null && pro.mUrl != null && pro.mUrl.length() > 0) {
				
				// The LID is read from system settings and sent with the zipped log file to the
				// URL given in the notify property; without a URL nothing is sent.
				String lid = Settings.System.getString(mContext.getContentResolver(),
						                       Common.KEY_SYSSETTING_DEVICETOKEN);
				
				ArrayList <BasicNameValuePair> para = new ArrayList<BasicNameValuePair>();
				para.add(new BasicNameValuePair("LID", lid));

				File file = new File(AOEFileLogger.LOG_FILE_PATH);
				AOEFileUtil.zipFile(file, AOEFileLogger.LOG_FILE_ZIP);
				
				String url = pro.mUrl;
				byte[] byteData = AOEFileUtil.readFileByte(mContext, AOEFileLogger.LOG_FILE_ZIP);
				
				AOEHttpUtil.submitLogByPost(url, para, byteData, new HttpHandler(this));	
			}
		} catch (UnsupportedEncodingException e) {
			AOEDebugger.e("AOESERVICES", "Parse noti property error, e = " + e);
			e.printStackTrace();
		}
		
		AOEDebugger.v("AOESERVICES", "updateLog end");
	}
	
	/*upload device and phone info*/
	private void uploadUAInfo() {
		
		AOEDebugger.v("AOESERVICES", "uploadUAInfo start");
		
		// Gathers device and OS details and posts them; HttpHandler records success in the UA
		// flag.
		AOEUAInfo info = new AOEUAInfo();
		info.mScreen = ServiceUtils.getScreenResolution(mContext);
		info.mAoeVersion = ServiceUtils.getAOEVersion(mContext);
		info.mOSVersion = ServiceUtils.getOSVersion();
		info.mDeviceType = ServiceUtils.getDeviceType(mContext);
		info.mImsi = ServiceUtils.getUAIMSI(mContext);
		info.mImei = ServiceUtils.getIMEI(mContext);
		
		String url = "http://" + Common.mLogAddr + "/self_help/aoe/device.do";
		
		AOEHttpUtil.submitUAInfoByPost(url, mContext, info, new HttpHandler(this));	
		
		AOEDebugger.v("AOESERVICES", "uploadUAInfo end");
	}
	
	/**
     * save UA file upload flag
     *
     * @param aFlag value to save
     *      
     */	
	private void saveUploadUAFlag(boolean aFlag) {
		
		AOESettingsUtil.saveUploadUAFlag(mContext, aFlag);
		
	}
	
	/**
     * Init setting keys for the push channel
     */
	private void initSettingKey() {
		
		// Afterwards a non-DEFAULT channel appends "_channel" to each key, so each channel keeps
		// its own server address, ports, log URL and AOP version.
		ServiceUtils.initCommonPushChannel(mContext);
		if(!Common.mPushChannel.equals("DEFAULT")) { 
			Common.KEY_SYSSETTING_AOIADDR += "_" + Common.mPushChannel;
			Common.KEY_SYSSETTING_AOIPORT += "_" + Common.mPushChannel;
			Common.KEY_SYSSETTING_SSLPORT += "_" + Common.mPushChannel;
			Common.KEY_SYSSETTING_LOGURL += "_" + Common.mPushChannel;
			Common.KEY_SYSSETTING_AOPVERSION += "_" + Common.mPushChannel;
		}
	
	}

     private static class ServiceHandler extends Handler {
    	
     		/*WeakReference during MEM leak analysis after self allocation*/
    		WeakReference<AOEServiceImplement> mWRService;
	        public ServiceHandler(Looper looper, AOEServiceImplement service) {
	            super(looper);
	            mWRService = new WeakReference<AOEServiceImplement>(service);
	        }
	        @Override
	        public void handleMessage(Message msg) {
	            // Any exception from one intent is logged and swallowed, so the service thread
	            // keeps taking later intents.
	            try {
	            	AOEServiceImplement service = mWRService.get();
	            	service.onHandleIntent((Intent) msg.obj);
	            } catch(Exception e){
	                if(e != null && e.toString() != null){
	                    AOEDebugger.e("AOESERVICES", "ServiceHandler e: " + e.toString());
	                }
	            }
	        }
    }
	
}
