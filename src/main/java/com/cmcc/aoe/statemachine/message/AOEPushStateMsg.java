/*
 * Carries a push-state string and an app id. Both start as null.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 推送消息类
 */
public class AOEPushStateMsg extends AOEMessage{
	/**
	 * 是否接收推送消息
	 */
	public String mPushState;
	public String mAppId;
}
