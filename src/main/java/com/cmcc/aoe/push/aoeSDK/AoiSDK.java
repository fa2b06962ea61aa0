/*
 * Connects an app to a background push service over Android Messenger IPC and relays the service's
 * replies to an AoiCallback. Every request is a Message carrying a Bundle, with replyTo set to
 * mMessenger so that responses reach IncomingHandler, which maps the reply's error code and
 * dispatches on msg.what. init chooses which service to start and bind, and a restart-done
 * broadcast rebinds later. onServiceConnected then sends a bind message and either registers or
 * re-registers. The flags mServiceRestart, mRegistered and mBindLatestService are shared by the
 * connection, the broadcast receiver and the handler, and they decide which of those paths is
 * taken.
 */
package com.cmcc.aoe.push.aoeSDK;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cmcc.aoe.data.AOEMessageType;
import com.cmcc.aoe.data.AOENotificationInfo;
import com.cmcc.aoe.data.AOETags;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.ServiceUtils;
import com.cmcc.aoe.utils.AOENotificationUtil;
import com.cmcc.aoe.utils.AOESettingsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AoiSDK {

	/**
	 * Set when the connection comes up and cleared when it drops. Every request method checks it
	 * first and returns -4 while it is null.
	 */
	private Messenger mService = null;
	/**
	 * Static, so it is shared by all instances. IncomingHandler is a static class and reads
	 * mContext and mAppid directly instead of going through its SDK reference.
	 */
	private static Context mContext = null;

	private AoiCallback mCallback = null;
	/**
	 * Becomes true as soon as bindService is called, before any connection exists. uninit relies
	 * on it to decide whether to unbind.
	 */
	private boolean mIsBind;

	private static String mAppid;
	private String mProvider;
	private String mVersion;
	/**
	 * Set by the restart broadcast or by AOE_MESSAGE_CLOSE_OLD_SERVICE. On the next connection it
	 * selects re-registration over a fresh register, and it stops REG_RSP from calling onInit
	 * again.
	 */
	private boolean mServiceRestart = false;
	private boolean mRegistered = false;
	/**
	 * Set when init finds an older service version running and asks it to close. The next restart
	 * broadcast then counts as the first binding rather than a restart.
	 */
	private boolean mBindLatestService = false;

	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mService = new Messenger(service);

	        try {
	            // Sent first on every connection, so the service learns the reply Messenger before
	            // any registration message arrives.
	            Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_BIND_SERVICE);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
				AOEDebugger.i("AOESDK", "onServiceConnected()");
				AOEDebugger.d("AOESDK", "mServiceRestart: " + mServiceRestart);
				AOEDebugger.d("AOESDK", "mRegistered: " + mRegistered);

				// Re-registration needs both flags, and it reuses the appid, provider and version
				// saved by the last register call.
				if (mServiceRestart && mRegistered) {
					AOEDebugger.d("AOESDK", "SDK ReSend Register msg");
					Bundle bundle = new Bundle();
					bundle.putString("appid", mAppid);
					bundle.putString("provider", mProvider);
					bundle.putString("version", mVersion);

					Message msg2 = Message.obtain(null, AOEMessageType.AOE_MESSAGE_APP_REREG, 0, 0);
					msg2.replyTo = mMessenger;
					msg2.setData(bundle);
					mService.send(msg2);
				}

	        } catch (RemoteException e) {
				if ((e != null) && (e.getMessage() != null)) {
					AOEDebugger.e("AOESDK", e.getMessage());
				}
	        }

			// Covers the first bind, and also a restart where registration never succeeded.
			// Traces: restart=false gives register; restart=true with registered=true gives REREG
			// only; restart=true with registered=false gives register. This runs even if the sends
			// above threw.
			if (!mServiceRestart || !mRegistered) {
				register(mAppid, "", "");
			}
			// Cleared after each connection, so a later reconnect without a new broadcast is
			// handled as a fresh registration.
			mServiceRestart = false;
	    }

	    public void onServiceDisconnected(ComponentName className) {
			AOEDebugger.d("AOESDK", "onServiceDisconnected ");
	        // mIsBind is left true here, so uninit will still unbind.
	        mService = null;
	    }
	};

	/**
	 * Returns -2 when the device has neither IMEI nor MAC, and 0 otherwise. Binding is
	 * asynchronous, so registration and onInit happen later, from onServiceConnected and the
	 * REG_RSP reply.
	 */
	public int init(final Context aContext, final String aAppid,
			final AoiCallback aCb) {
		AOEDebugger.v("AOESDK", " init start ");
		int error = 0;
		mCallback = aCb;
		mContext = aContext;
		mAppid = aAppid;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cmcc.aoe.push.ServiceRestartDone");
		AOEDebugger.d("AOESDK", "Register restart done receiver");
		// Whenever the service announces a finished restart, the receiver binds to whichever
		// service is currently the latest.
		aContext.registerReceiver(new BroadcastReceiver() {
	        @Override
	        public void onReceive(final Context context, Intent aIntent) {
				AOEDebugger.d("AOESDK", "SDK receive restart Broadcast");
				// When init asked an old service to close, the broadcast that follows is the first
				// real binding and is not marked as a restart. The flag is consumed either way.
				if (!mBindLatestService) {
					mServiceRestart = true;
				}
				mBindLatestService = false;
				
				Intent intent = new Intent();
				ResolveInfo resolveInfo = ServiceUtils.getLatestService(context);
				intent.setClassName(resolveInfo.serviceInfo.packageName,
			                resolveInfo.serviceInfo.name);
				mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				mIsBind = true;
			}
	    }, filter);
		
		boolean isServiceRunning = ServiceUtils.isServiceRunning(aContext, "com.cmcc.aoe.push.AOEService");
		ResolveInfo runningService = ServiceUtils.getRunningService(aContext, "com.cmcc.aoe.push.AOEService");
		ResolveInfo latestService = ServiceUtils.getLatestService(aContext);
		//if no imei and no mac address
		if (ServiceUtils.getIMEI(aContext) == null && ServiceUtils.getMAC(aContext) == null) {
			error = -2;
		} else if (isServiceRunning) {
			// Versions come from each service's "service_version" meta-data.
			float runningServiceVersion = runningService.serviceInfo.metaData.getFloat("service_version");
			float latestServiceVersion = latestService.serviceInfo.metaData.getFloat("service_version");
			// Floats are compared with a tolerance: 1.2 and 1.2004 count as equal, while 1.2 and
			// 1.3 do not.
			if (Math.abs(runningServiceVersion - latestServiceVersion) < 0.001) {
				 //bind to running service
				AOEDebugger.v("AOESDK", " Latest service is running ");
				// On a repeated init the connection may already exist, so it registers directly
				// instead of binding a second time.
				if (mIsBind) {
					error = register(aAppid, "", "");
				} else {
					bindService(runningService);
				}
			} else {
				AOEDebugger.v("AOESDK", " Old service is running ");
				mBindLatestService = true;
				Intent intent = new Intent();
				intent.setClassName(runningService.serviceInfo.packageName,
		                runningService.serviceInfo.name);
				Bundle bundle = new Bundle();
				// The CloseOldService extra tells the running service that this start is a request
				// to shut down and restart, rather than a normal start.
				bundle.putBoolean("CloseOldService", true);
				//let service realize that this binding is to restart service
				intent.putExtra("bundle", bundle);
				mContext.startService(intent);
			}

		} else {
			AOEDebugger.v("AOESDK", "Service is NOT running ");
			// With no service found at all, nothing is bound and the method still returns 0.
			if (latestService != null) {
				bindService(latestService);
			}
		}

		return error;
	}

	/**
	 * Returns -1 when nothing is bound, and 0 after unbinding.
	 */
	public int uninit() {
		int error = -1;

		if (mIsBind) {
			if (mService != null) {
				try {
					// The unbind message is sent only while connected, so the service can drop
					// this client's reply Messenger.
					Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_UNBIND_SERVICE);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					AOEDebugger.e("AoeSDK", e.getMessage());
				}
			}
			
			mContext.unbindService(mConnection);
			mIsBind = false;
			error = 0;
		}
		return error;
	}

	/**
	 * Saves the parameters so that onServiceConnected can send the same values in a
	 * re-registration after a service restart.
	 */
	private int register(String appid, String provider, String version) {
		mAppid = appid;
		mProvider = provider;
		mVersion = version;
		//statistics: app register
		appStatistics("06", null);
		int error;

		if (mService != null) {
			Bundle bundle = new Bundle();
			bundle.putString("appid", appid);
			bundle.putString("provider", provider);
			bundle.putString("version", version);

			Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_REG,
					0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);
			try {
				mService.send(msg);
				// mRegistered is set only when the send did not throw, but the method returns 0 in
				// either case.
				mRegistered = true;
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.toString());
			}
			error = 0;
		} else {
			error = -4;
		}

		return error;
	}

	/**
	 * mRegistered is not cleared here; it is cleared when AOE_MESSAGE_UNREG_RSP arrives.
	 */
	public int unregister(String appid) {
		int error;
		if (mService != null) {
			Bundle bundle = new Bundle();
			bundle.putString("appid", appid);

			Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_UNREG,
					0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.getMessage());
			}
			error = 0;
		} else {
			error = -4;
		}
		return error;
	}

	/**
	 * The service's answer arrives later through onPostData, with any bytes it returns under
	 * "postData".
	 */
	public int postData(String appid, byte[] buff) {
		int error;
		if (mService != null) {
			Bundle bundle = new Bundle();
			bundle.putString("appid", appid);
			bundle.putByteArray("postData", buff);

			Message msg = Message.obtain(null, AOEMessageType.AOE_MESSAGE_POST,
					0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.getMessage());
			}
			error = 0;
		} else {
			error = -4;
		}
		return error;

	}

	/**
	 * Wraps the single app's state in a one-entry map, so it shares the message format used by
	 * setPushStates.
	 */
	public int setPushState(String appid, int pushStatus) {
		HashMap<String, Integer> appPushstate = new HashMap<String, Integer>();
		appPushstate.put(appid, pushStatus);
		return setPushStates(appPushstate, appid);
	}

	/**
	 * The tags go to the appid stored by init, not a caller-supplied one. delTags sends the same
	 * message type with the operation "DEL" instead of "ADD".
	 */
	public int setTags(ArrayList<String> aTags) {
		int error;

		if (mService != null) {
			AOETags tag = new AOETags();
			tag.mAppid = mAppid;
			tag.mTagsOpr = "ADD";
			tag.mTags = aTags;
			Bundle bundle = new Bundle();
			bundle.putString("appid", mAppid);
			bundle.putSerializable("tags", tag);

			Message msg = Message.obtain(null,
					AOEMessageType.AOE_MESSAGE_SET_TAGS, 0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.getMessage());
			}
			error = 0;
		} else {
			error = -4;
		}

		return error;
	}

	public int delTags(ArrayList<String> aTags) {
		int error;

		if (mService != null) {
			AOETags tag = new AOETags();
			tag.mAppid = mAppid;
			tag.mTagsOpr = "DEL";
			tag.mTags = aTags;
			Bundle bundle = new Bundle();
			bundle.putString("appid", mAppid);
			bundle.putSerializable("tags", tag);

			Message msg = Message.obtain(null,
					AOEMessageType.AOE_MESSAGE_SET_TAGS, 0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.getMessage());
			}
			error = 0;
		} else {
			error = -4;
		}

		return error;
	}

	/**
	 * upload statistics data for error, and other info.
	 * @param aType statistics type code
	 * @param aData including the error code or the other info, may be null.
	 * @return 0 on success, -1 for an empty type, -4 if no service is bound
	 */
	public int appStatistics(String aType, String aData) {
		int error = -1;
		// A null or empty type is rejected with -1 before connectivity is checked.
		if ((aType == null) || aType.length() <= 0) {
			return error;
		}
		if (mService != null) {
			Bundle bundle = new Bundle();
			bundle.putString("appid", mAppid);
			bundle.putString("StaType", aType);
			//may be null
			if (aData != null && aData.length() > 0) {
				bundle.putString("StaLogData", aData);
			}

			Message msg = Message.obtain(null,
					AOEMessageType.AOE_MESSAGE_STATISTIC, 0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				if ((e != null) && (e.getMessage() != null)) {
					AOEDebugger.e("AoeSDK", e.getMessage());
				}
			}
			error = 0;
		} else {
			error = -4;
		}
		return error;
	}


	private int setPushStates(HashMap<String, Integer> mapAppPushstate,
			String appid) {
		int error;

		if (mService != null) {
			Bundle bundle = new Bundle();
			// The map is sent as a Serializable, and "appid" identifies the caller separately from
			// the map keys.
			bundle.putSerializable("pushStateMap", mapAppPushstate);
			bundle.putString("appid", appid);
			Message msg = Message.obtain(null,
					AOEMessageType.AOE_MESSAGE_PUSHSTATE, 0, 0);
			msg.replyTo = mMessenger;
			msg.setData(bundle);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				AOEDebugger.e("AoeSDK", e.getMessage());
			}
			error = 0;
		} else {
			error = -4;
		}

		return error;
	}

	/**
	 * Passed as replyTo in every outgoing message, so every reply goes to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	static class IncomingHandler extends Handler {
		/**
		 * The handler holds the SDK only through a weak reference, so the long-lived Messenger
		 * does not keep the SDK instance reachable.
		 */
		WeakReference<AoiSDK> mWRSdk;
		IncomingHandler(AoiSDK aSdk) {
			mWRSdk = new WeakReference<AoiSDK>(aSdk);
		}

		@Override
		public void handleMessage(Message msg) {
			AOEDebugger.d("AOESDK", "IncomingHandler handleMessage");
			AoiSDK sdk = mWRSdk.get();
			int error = 0;
			Bundle data = msg.getData();
			//error code
			if (data.getInt("errorCode") != 200) {
				if (data.getInt("errorCode") == -5) {
					error = -5;
				} else if (data.getInt("errorCode") == -6) {
					error = -6;
				} else if (data.getInt("errorCode") == -7) {
					error = -7;
				} else {
					error = -1;
				}
			}

			switch (msg.what) {
			//---SDK callback----------------
			case AOEMessageType.AOE_MESSAGE_REG_RSP: {
			    AOEDebugger.d("AOESDK", "Message type : AOE_MESSAGE_REG_RSP");
			    sdk.mRegistered = true;
			    String token = data.getString("token");
			    AOEDebugger.d("AOESDK", "token:" + token);
				// After a restart the re-registration reply is absorbed: onInit is not called
				// again and the token is not stored again.
				if (!sdk.mServiceRestart) {
					AOEDebugger.d("AOESDK", "call onInit");
		    		sdk.mCallback.onInit(error, token);
		    		sdk.mServiceRestart = false;
		    		AOESettingsUtil.putAppAOEToken(mContext, mAppid, token);
				}
			    break;
			}
			case AOEMessageType.AOE_MESSAGE_UNREG_RSP: {
				sdk.mRegistered = false;
				sdk.mCallback.onUnregister(error);
				break;
			}
			case AOEMessageType.AOE_MESSAGE_POST_RSP: {
				byte[] buff =  data.getByteArray("postData");

				sdk.mCallback.onPostData(error, buff);
				break;
			}
			case AOEMessageType.AOE_MESSAGE_NOTIFY: {
				AOEDebugger.d("AOESDK", "Message type : AOE_MESSAGE_NOTIFY");
				//handle notification
				sdk.handleNotiMessage(data, error);
				break;
			}
			case AOEMessageType.AOE_MESSAGE_PUSHSTATE_RSP: {
				sdk.mCallback.onSetPushState(error);
				break;
			}
			case AOEMessageType.AOE_MESSAGE_SET_TAGS_RSP:{
				sdk.mCallback.onSetTags(error);
				break;
			}
			// The service asks this client to drop the old binding. The flag marks the coming
			// rebind, triggered by the restart broadcast, as a restart.
			case AOEMessageType.AOE_MESSAGE_CLOSE_OLD_SERVICE: {
				sdk.mServiceRestart = true;
				//unbind old service;
				AOEDebugger.d("AOESDK", "SDK unbind old service");
				sdk.uninit();
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void handleNotiMessage(Bundle aData, int aErr) {
		// PushType 1 delivers the payload to the app, and types 2 to 5 are shown as notifications.
		// Any other value is ignored.
		int deliverType = aData.getInt("PushType");
		//type 1 is handed to the app callback, types 2 to 5 are shown as notifications
    	if (deliverType == Common.NOTI_DELIVER_TRAN) {
    		String notify = aData.getString("notifyData");
    		String taskId = aData.getString("TaskId");
    		try {
    		    AOEDebugger.d("AOESDK", "call onNotifyData");
    		    // The string is encoded as UTF-8 bytes. A missing notifyData makes getBytes throw,
    		    // and the catch below logs that exception.
    		    byte[] buffer = notify.getBytes("UTF-8");
    			mCallback.onNotifyData(aErr, buffer);
    		} catch (Exception e) {
    			e.printStackTrace();
    			AOEDebugger.e("AOESDK", "Notify exception, e = " + e);
    		}
    	} else if (deliverType == Common.NOTI_DELIVER_OPEN_APP || deliverType == Common.NOTI_DELIVER_URL
    			|| deliverType == Common.NOTI_DELIVER_CUSTOM || deliverType == Common.NOTI_DELIVER_RICHPUSH) {
    		String notiProperty = aData.getString("PushProperty");
    		String msgid = aData.getString("MsgId");
    		String taskId = aData.getString("TaskId");
    		Bitmap bitmapSmall = aData.getParcelable("PushPropertyImage");
			AOENotificationInfo notiInfo = new AOENotificationInfo();
			notiInfo.mType = deliverType;
			notiInfo.mProperty = notiProperty;
			notiInfo.mAppid = mAppid;
			notiInfo.mMsgId = msgid;
			notiInfo.mTaskId = taskId;
			// The image is optional and is copied into the notification info only when the bundle
			// carries one.
			if (bitmapSmall != null) {
				notiInfo.mBitmap = bitmapSmall;
		    }
			AOENotificationUtil.showNotification(mContext, notiInfo);
       }
	}

	/**
	 * Bind to service
	 * @param aInfo target service info
	 */
	private void bindService(ResolveInfo aInfo) {
		Intent intent = new Intent();
		intent.setClassName(aInfo.serviceInfo.packageName,
                aInfo.serviceInfo.name);
		Bundle bundle = new Bundle();
		// StartServiceOnly marks this start as a plain launch, as opposed to the CloseOldService
		// request in init.
		bundle.putBoolean("StartServiceOnly", true);
		intent.putExtra("bundle", bundle);
		// The service is started before it is bound, so it keeps running on its own after this
		// client unbinds.
		mContext.startService(intent);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBind = true;
	}
}
