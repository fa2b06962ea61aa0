package com.cmcc.aoe.statemachine.message;

/**
 * 初始注册消息类
 */
public class AOERegMsg extends AOEMessage {
	public boolean mHasPhoneCard;
	/**
	 * A separate field from the inherited mMsgType.
	 */
	public int mEventType;
	/*  ICCID */
	public String mID;		
	
	/*  IMSI */
	public String mIMSI;	
	
	/*  APN */
	public String mAPN;	
	
	/*    M2M UA */
	public String mUA;		
	
	/*is  need  accept  control  */
	public String mAccepted;	
}
