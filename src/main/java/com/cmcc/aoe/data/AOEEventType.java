/*
 * Integer codes for the events the AOE side reacts to, from boot and network changes to app
 * registration, messages, push state and key requests. Callers compare them as plain ints.
 */
package com.cmcc.aoe.data;

public class AOEEventType
{
    public static final int AOE_EVENT_BOOT_COMPLETED = 0 ;
    public static final int AOE_EVENT_DATA_SMS_REC = 1 ;
    public static final int AOE_EVENT_NETWORK_CHANGED = 2 ;
    public static final int AOE_EVENT_APP_REG = 3 ;
    public static final int AOE_EVENT_ACT_SEND = 4 ;
    public static final int AOE_EVENT_MSG_RECEIVED = 5 ;
    public static final int AOE_EVENT_PUSH_STATE = 6 ;
    public static final int AOE_EVENT_REG_DNS = 7 ;
    public static final int AOE_EVENT_MSG_SEND_ERROR =8 ;
    public static final int AOE_EVENT_UNREG = 9 ;
    /**
     * No constant takes 10: the codes jump from 9 to 11, so code that loops over them cannot
     * assume consecutive values.
     */
    public static final int AOE_EVENT_POST = 11 ;
    public static final int AOE_EVENT_APP_INSTALL_AND_UNINSTALL = 12;
    public static final int AOE_EVENT_REQUEST_DES_KEY = 13;
    public static final int AOE_EVENT_REG_AOI = 14;
    public static final int AOE_EVENT_STARTED = 15 ;
}
