package com.cmcc.aoe.statemachine.message;

/**
 * The Deliver-Property of a NOTIFY, decoded by AOPMessageParser.parseNotiMsgProperty.
 */
public class AOENotiMsgProperty {
	public String mUrl;
	public String mImage;
	public String mText;
	public String mTitle;
	public String mContent;
	public String mOpenPage;
	public String mAppName;
	/** msgtype: 1 is the image style */
	public int mNotificationType;
	/** type of a rich message */
	public int mType;
	public boolean mIsRing;
	public boolean mIsVibrate;
}
