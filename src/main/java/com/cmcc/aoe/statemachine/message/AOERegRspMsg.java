/*
 * Registration reply fields, all strings: token, registered app id, mVerUrl and mHB.
 */
package com.cmcc.aoe.statemachine.message;

/**
 * 注册应答类
 */
public class AOERegRspMsg extends AOERspMessage {

    public String mToken;

    public String mRegAppid;

    public String mVerUrl;

    public String mHB;

}
