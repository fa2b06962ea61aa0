/*
 * Event carrying a push state string together with an integer error code.
 */
package com.cmcc.aoe.event;

public class AOEPushStateEvent extends AOEEvent {
    public String mPushState;
    public int mError;
}
