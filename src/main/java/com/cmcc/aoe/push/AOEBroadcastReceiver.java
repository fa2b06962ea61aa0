/*
 * Decides, on each received broadcast, which installed copy of the AOE push service should run.
 * handleReceiveAction compares this process's package with the running service and the latest
 * installed service, both found through ServiceUtils. It then either starts a service, passing the
 * original intent inside a bundle, or kills this process. Subclasses filter broadcasts first and
 * then call handleReceiveAction.
 */
package com.cmcc.aoe.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.cmcc.aoe.debugger.AOEDebugConfig;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.service.ServiceUtils;

/**
 * ACOM广播 接收类基类
 * 
 */
public class AOEBroadcastReceiver extends BroadcastReceiver {

	/**
	 * 
	 * 收到广播后处理方法
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
				"Receive broadcast");
		handleReceiveAction(context, intent);

	}

	/**
	 * 根据收到的广播进行相应处理
	 */
	protected void handleReceiveAction(Context context, Intent intent) {
		String action = intent.getAction();
		AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER, "Action:"
				+ action);

		// The package is the process name up to the first colon, so a process named pkg:remote
		// gives pkg. A name that starts with a colon (index 0) is kept whole.
		String processName = ServiceUtils.getProcessName(context,
				android.os.Process.myPid());
		AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER, "processName:"
				+ processName);
		String packageName = processName;
		int index = processName.indexOf(":");
		if (index > 0) {
			packageName = processName.substring(0, index);
		}
		AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER, "packageName:"
				+ packageName);

		ResolveInfo runningService = ServiceUtils.getRunningService(context,
				"com.cmcc.aoe.push.AOEService");

		// The latest service and its metaData are dereferenced without a null check, so this
		// method requires getLatestService to find a service with metadata.
		ResolveInfo latestService = ServiceUtils.getLatestService(context);
		AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE,
				"LATEST SERVICE PACKAGE NAME:"
						+ latestService.serviceInfo.packageName);

		AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE, "LATEST SERVICE VERSION:"
				+ latestService.serviceInfo.metaData
						.getFloat("service_version"));

		Intent serviceIntent = new Intent();

		// service没有运行
		if (null == runningService) {
			AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE,
					"NO SERVICE IS RUNNING");

			// With nothing running, the latest service is started only when a package was just
			// added or when this process belongs to the latest service's package, and
			// ServiceRestarted marks that start. In every other case no service is started and
			// this process ends itself.
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| packageName.equals(latestService.serviceInfo.packageName)) {
				// 由于新添包导致广播
				// 或者刚好接到最新的服务的广播，直接重启服务
				serviceIntent.setClassName(latestService.serviceInfo.packageName,
						latestService.serviceInfo.name);
				Bundle bundle = new Bundle();
				bundle.putParcelable("OriginalIntent", intent);
				bundle.putBoolean("ServiceRestarted", true);
				serviceIntent.putExtra("bundle", bundle);
				context.startService(serviceIntent);
				AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE, "START SERVICE "
						+ packageName);
			} else {
				// 结束当前进程
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			// service在运行
			AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE, "SERVICE IS RUNNING");
			AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE,
					"RUNNING SERVICE PACKAGE NAME:"
							+ runningService.serviceInfo.packageName);
			AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE, "RUNNING SERVICE VERSION:"
					+ runningService.serviceInfo.metaData
							.getFloat("service_version"));

			serviceIntent.setClassName(runningService.serviceInfo.packageName,
					runningService.serviceInfo.name);

			// The running service is in this process's package. Its version is compared with the
			// latest as floats with a 0.001 tolerance, so 1.2 versus 1.2 matches and 1.2 versus
			// 1.3 does not. Matching versions forward the intent as is; different versions add the
			// CloseOldService flag for the running service.
			if (packageName.equals(runningService.serviceInfo.packageName)) {
				AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
						" packagename euqal to runningservice ");
				// 正在运行的service与最新service版本相同
				if (Math.abs(runningService.serviceInfo.metaData
						.getFloat("service_version")
						- latestService.serviceInfo.metaData
								.getFloat("service_version")) < 0.001) {
					AOEDebugger
							.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
									" high service is running ");
					Bundle bundle = new Bundle();
					bundle.putParcelable("OriginalIntent", intent);
					serviceIntent.putExtra("bundle", bundle);
					context.startService(serviceIntent);
					AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE,
							"RUNNING SERVICE IS THE LATEST ONE");
				} else {
					AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
							" old service is running ");
					// 版本不同，告诉老版本的service需要去结束了
					Bundle bundle = new Bundle();
					bundle.putParcelable("OriginalIntent", intent);
					bundle.putBoolean("CloseOldService", true);
					serviceIntent.putExtra("bundle", bundle);
					context.startService(serviceIntent);
					AOEDebugger.i(AOEDebugConfig.DEBUG_TAG_AOE, "START SERVICE "
							+ packageName);
				}

			} else {
				// The running service belongs to another package. Only the message-received action
				// is forwarded to it, wrapped in the bundle; every other broadcast makes this
				// process exit.
				AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
						" packagename not euqal to runningservice ");
				// 只把消息广播转给正在运行的service
				if (action != null
						&& action.equals(
								"com.aoe.action.MESSAGE_RECEIVED")) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("OriginalIntent", intent);
					serviceIntent.putExtra("bundle", bundle);
					context.startService(serviceIntent);
				} else {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}
}
