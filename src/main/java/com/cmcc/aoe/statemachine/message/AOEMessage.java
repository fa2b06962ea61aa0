/*
 * Fields shared by all message types. Each instance creates a java.util.Timer, which starts its
 * own thread.
 */
package com.cmcc.aoe.statemachine.message;

import java.util.Timer;

public class AOEMessage {
	public int mMSEQ;
	public int mErrorCode;
	public int mMsgType;
	/**
	 * 消息使用的定时器
	 */
	public Timer mTimer = new Timer();
}
