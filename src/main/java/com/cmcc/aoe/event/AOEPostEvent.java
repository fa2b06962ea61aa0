/*
 * Event holding a byte buffer, an app id string, and an error code.
 */
package com.cmcc.aoe.event;

public class AOEPostEvent extends AOEEvent {
    public byte[] mBuff;
    public String mPostAppId;
    public int mError;
}
