/*
 * Plain serializable holder of one rich message's id, title, text, URL and display type.
 */
package com.cmcc.aoe.richpush;

import java.io.Serializable;

/**
 * One rich message of the message box; goes to AOEMessagDetailActivity in an Intent.
 */
public class AOERichMessageData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mMsgId;
	public String mMsgTitle;
	public String mMsgText;
	public String mMsgUrl;
	/** 0 text, 1 image, 2 video, else advanced */
	public int mType;
}
