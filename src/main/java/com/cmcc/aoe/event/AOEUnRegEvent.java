/*
 * Event holding an app id string and an integer error code.
 */
package com.cmcc.aoe.event;

public class AOEUnRegEvent extends AOEEvent {
    public String mUnRegAppId;
    public int mError;
}
