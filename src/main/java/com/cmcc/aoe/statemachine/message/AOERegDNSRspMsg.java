/*
 * Fields of the DNS reply. mSSLPort stays -1 unless the reply sets it.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 
 * DNS服务器应答类
 */
public class AOERegDNSRspMsg extends AOERspMessage {
	public String mAOIAddr;
	public int mAOIPort;
	/**
	 * 登入地址
	 */
	public String mLogAddr;
	public int mSSLPort = -1;
}
