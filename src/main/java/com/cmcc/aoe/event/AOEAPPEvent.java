/*
 * Event subtype with a text body, a string-to-integer status map, and raw bytes.
 */
package com.cmcc.aoe.event;

import java.util.HashMap;

public class AOEAPPEvent extends AOEEvent {
    public String mSMSBody;
    public HashMap<String, Integer> mAppPushStatus;
    public byte[] mPostData;
}
