/*
 * Fields for the DNS registration request: IMSI, mLid and a SIM-present flag.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 
 * DNS服务器ssl通道激活类
 */
public class AOERegDNSMsg extends AOEMessage {
	public String mIMSI;
	/**
	 * 基站
	 */
	public String mLid;
	public boolean mHasPhoneCard;
}
