/*
 * Receiver subclass that acts only on the boot-completed broadcast. It passes that broadcast to
 * the shared handleReceiveAction logic in the base class and only logs any other action.
 */
package com.cmcc.aoe.push;

import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.debugger.AOEDebugConfig;
import com.cmcc.aoe.debugger.AOEDebugger;

/**
 * BOOT ACOM广播 接收类
 * 
 */
public class AOEBootCompletedReceiver extends AOEBroadcastReceiver {
	/**
	 * 
	 * 收到广播后处理方法
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		AOEDebugger.v(AOEDebugConfig.DEBUG_TAG_AOEBCRECEIVER,
				"Receive Boot completed broadcast");

		String action = intent.getAction();
		// 实现开机启动服务Service类
		if (action.equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {
			handleReceiveAction(context, intent);
		}
	}
}
