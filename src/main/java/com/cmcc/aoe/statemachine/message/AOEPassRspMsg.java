package com.cmcc.aoe.statemachine.message;

/**
 * 
 * AOI服务器ssl通道激活响应
 */
public class AOEPassRspMsg extends AOERspMessage {
	/**
	 * 服务器端下发的CS地址
	 */
	public String mCsAddr;
	/**
	 * ZIP数据包KEY
	 */
	public byte[] mDESKey;
}
