/*
 * A plain data holder for a received notification. It carries the sender, the delivery kind and
 * type, the recipient, the text content with optional rich HTML bytes and a thumbnail Bitmap, and
 * the task and message ids. The fields are public, with no values set here.
 */
package com.cmcc.aoe.statemachine.message;

import android.graphics.Bitmap;

/**
 * 
 * 点通知类
 */
public class AOENotifyMsg extends AOEMessage{
	/**
	 * 发件人地址
	 */
	public String mSRC;
	/**
	 * 消息类型，是普通的文本消息还是信息推送类似于广告
	 */
	public String mDeliverProperty;
	/**
	 * 发件人ID
	 */
	public String mSPName;
	public String mSrcSP;
	/**
	 * 消息类型，SMS短信或者是MMS彩信
	 */
	public int mDeliverType;
	/**
	 * 收件人地址
	 */
	public int mDST;
	/**
	 * 收件人ID
	 */
	public String mDstAPPID;
	/**
	 * 文件的打包类型
	 */
	public String mContentEncoding;
	/**
	 * 花式消息的普通消息文本形式
	 */
	public String mContent;
	/**
	 * 花式消息的样式
	 */
	public byte[] mRichMsgHtmlData;
	/**
	 * 缩略图
	 */
	public Bitmap mNotiBitmap;
	public String mTaskId;
	public String mMsgId;
	public int mContentLength;
	
	
}
