package com.cmcc.aoe.statemachine.message;

/**
 * 
 *	响应消息基类
 *
 */
public class AOERspMessage extends AOEMessage {
	/**
	 * 响应码，即服务器端错误码
	 */
	public int mRspCode;
}
