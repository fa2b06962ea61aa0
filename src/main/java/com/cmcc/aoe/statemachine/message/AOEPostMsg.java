/*
 * Fields of an outgoing message: recipient address and app id, raw content bytes and their
 * encoding name.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 
 * 消息发送状态报告类
 */
public class AOEPostMsg extends AOEMessage {
	/**
	 * 接受者的地址
	 */
	public String mDst;
	/**
	 * 接受者的appid
	 */
	public String mDstAPPID;
	public byte[] mContent;
	public String mContentEncoding;
}
