/*
 * Turns a message-received broadcast into an activity launch chosen by the PushType extra, then
 * passes the same intent to the base class's handleReceiveAction. Open-app pushes start either the
 * app's launcher activity or a class named in PushPropertyData. URL pushes view the data as a URI,
 * and rich pushes open AOEMessageBoxActivity with the MsgId and the data. Other types start the
 * launcher activity. If the launch throws ActivityNotFoundException, the launcher activity is
 * started as a fallback.
 */
package com.cmcc.aoe.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.debugger.AOEDebugConfig;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.richpush.messagebox.AOEMessageBoxActivity;

/**
 * 消息类ACOM广播 接收类
 * 
 */
public class AOEMessageBroadcastReceiver extends AOEBroadcastReceiver {

	/**
	 * 
	 * 收到广播后处理方法
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
					"Receive message broadcast");

			// 收到消息
			String action = intent.getAction();
			if (action != null
					&& action.equals("com.aoe.action.MESSAGE_RECEIVED")) {

				int type = intent.getIntExtra("PushType", -1);
				
				String data = intent.getStringExtra("PushPropertyData");
				String msgId = intent.getStringExtra("MsgId");
				String appid = intent.getStringExtra("appid");
				intent.getStringExtra("TaskId");
				
				Intent msgIntent;
				// 此处适配不同的推送类型
				if (type == Common.NOTI_DELIVER_OPEN_APP) {
					// push启动应用

					// 如果data为空或者长度为0，则为简约启动
					if (data == null || data.length() <= 0) {
						PackageManager pm = context.getPackageManager();
						ApplicationInfo applicationInfo = context
								.getApplicationInfo();
						msgIntent = pm
								.getLaunchIntentForPackage(applicationInfo.packageName);
					} else {
						// 此时是精确启动
						msgIntent = new Intent();
						// Non-empty data is taken as the full class name of an activity inside
						// this app's own package.
						msgIntent.setClassName(context, data);
					}
				} else if (type == Common.NOTI_DELIVER_URL) {
					// push打开网址
					msgIntent = new Intent();
					msgIntent.setAction(Intent.ACTION_VIEW);
					msgIntent.setData(Uri.parse(data));
				} else if (type == Common.NOTI_DELIVER_CUSTOM) {
					// push应用消息：启动主页面
					PackageManager pm = context.getPackageManager();
					ApplicationInfo applicationInfo = context
							.getApplicationInfo();
					msgIntent = pm
							.getLaunchIntentForPackage(applicationInfo.packageName);
				} else if (type == Common.NOTI_DELIVER_RICHPUSH) {
					msgIntent = new Intent();
					msgIntent.putExtra("MsgId", msgId);
					msgIntent.putExtra("PushPropertyData", data);
					msgIntent.setClass(context, AOEMessageBoxActivity.class);
				} else {
					PackageManager pm = context.getPackageManager();
					ApplicationInfo applicationInfo = context
							.getApplicationInfo();
					msgIntent = pm
							.getLaunchIntentForPackage(applicationInfo.packageName);
				}
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
				// Activity. CLEAR_TOP brings an existing instance of the target forward by
				// finishing the activities above it.
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					context.startActivity(msgIntent);
				} catch (ActivityNotFoundException e) {
					// 如果启动某些activity异常，比如打开url的时候url地址不对导致启动新的系统activity后报错，则启动再默认的应用
					
					AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER, "Start activity error: " + e.toString());					
					startApp(context);
				}
				
				// This runs after the launch, so the activity start has already been requested
				// before handleReceiveAction possibly kills this process.
				statistics(context, intent, appid);
				
			}
		}
	}
	
	private void statistics(Context context, Intent intent, String appid) {
		
		handleReceiveAction(context, intent);
	}
	
	/**
	 * Fallback that starts this app's launcher activity with the same flags as the primary launch.
	 * Exceptions from this start are not caught here.
	 */
	private void startApp(Context context){
		
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = context
				.getApplicationInfo();
		Intent msgIntent = pm
				.getLaunchIntentForPackage(applicationInfo.packageName);
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(msgIntent);
	}
	
}
