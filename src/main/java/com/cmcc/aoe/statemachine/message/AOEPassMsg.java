/*
 * Fields for the AOI SSL activation request: IMSI, mLid and a SIM-present flag.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 
 * AOI服务器ssl通道激活类
 */
public class AOEPassMsg extends AOEMessage {
	public String mIMSI;
	public String mLid;
	/**
	 * 是否有sim卡
	 */
	public boolean mHasPhoneCard;
}
