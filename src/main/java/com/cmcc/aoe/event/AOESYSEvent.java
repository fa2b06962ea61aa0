/*
 * System event subtype whose only added field is a text body.
 */
package com.cmcc.aoe.event;

public class AOESYSEvent extends AOEEvent {
    public String mSMSBody;
}
