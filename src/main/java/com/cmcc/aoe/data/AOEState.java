/*
 * Tracks two separate values plus a connect flag: the overall lifecycle state (AOE_STATE_
 * constants 0 to 6) and the server stage being connected (DNS, SSL or AOI, 10 to 12). Setters log
 * the value before and after each change through AOEDebugger, and getState logs on every read, so
 * the log shows each transition. The two ranges do not overlap, so one label helper can print
 * both.
 */
package com.cmcc.aoe.data;

import com.cmcc.aoe.debugger.AOEDebugger;

public class AOEState
{
    private boolean mConnectFlag = false;
    private int mCurrentState = AOE_STATE_INIT;
    /**
     * Starts at the AOI stage, not DNS, and stays there until setConnectState changes it.
     */
    private int mConnectState = AOE_AOI_CONNECT_STATE;
    public static final int AOE_STATE_INIT = 0;
    public static final int AOE_STATE_REG = 1;
    public static final int AOE_STATE_CONNECTING = 2;
    public static final int AOE_STATE_CONNECTED = 3;
    public static final int AOE_STATE_DISCONNECT = 4;
    public static final int AOE_STATE_CONNECT_TIMEOUT = 5;
    public static final int AOE_STATE_NO_NETWORK = 6;

    public static final int AOE_DNS_CONNECT_STATE = 10;
    public static final int AOE_SSL_CONNECT_STATE = 11;
    public static final int AOE_AOI_CONNECT_STATE= 12;

    /**
     * Accepts any int without checking it against the constants; an unknown value is stored as
     * given and logs as an empty label.
     */
    public void setState(int aState)
    {
        AOEDebugger.i("AOE", "setState start: " + getStateString(mCurrentState));
        mCurrentState = aState;
        AOEDebugger.i("AOE", "setState end: " + getStateString(mCurrentState));
    }

    public int getState()
    {
        AOEDebugger.i("AOE", "getState start: " + getStateString(mCurrentState));
        return mCurrentState;
    }

    public void setConnectFlag(boolean aFlag)
    {
        AOEDebugger.i("AOE", "setConnectFlag start: " + mConnectFlag);
        mConnectFlag = aFlag;
        AOEDebugger.i("AOE", "setConnectFlag end: " + mConnectFlag);
    }

    public boolean getConnectFlag()
    {
        return mConnectFlag;
    }

    public int getConnectState()
    {
        return mConnectState;
    }
    
    public void setConnectState(int aState)
    {
        AOEDebugger.v("AOE", "setConnectState start: " + getStateString(mConnectState));
        mConnectState = aState;
        AOEDebugger.v("AOE", "setConnectState end : " + getStateString(mConnectState));
    }

    /**
     * Maps a state code to its constant's name; any value outside the listed codes, such as 7,
     * returns the empty string instead of failing.
     */
    private String getStateString(int aState)
    {
        String tmp = "";
        
        switch(aState)
        {
        case AOE_STATE_INIT:
            tmp = "AOE_STATE_INIT";
            break;
        case AOE_STATE_REG:
            tmp = "AOE_STATE_REG";
            break;
        case AOE_STATE_CONNECTING:
            tmp = "AOE_STATE_CONNECTING";
            break;
        case AOE_STATE_CONNECTED:
            tmp = "AOE_STATE_CONNECTED";
            break;
        case AOE_STATE_DISCONNECT:
            tmp = "AOE_STATE_DISCONNECT";
            break;
        case AOE_STATE_CONNECT_TIMEOUT:
            tmp = "AOE_STATE_CONNECT_TIMEOUT";
            break;
        case AOE_STATE_NO_NETWORK:
            tmp = "AOE_STATE_NO_NETWORK";
            break;
        case AOE_DNS_CONNECT_STATE:
            tmp = "AOE_DNS_CONNECT_STATE";
            break;
        case AOE_SSL_CONNECT_STATE:
            tmp = "AOE_SSL_CONNECT_STATE";
            break;
        case AOE_AOI_CONNECT_STATE:
            tmp = "AOE_AOI_CONNECT_STATE";
            break;
        default:
            break;
        }
        return tmp;
    }
}
