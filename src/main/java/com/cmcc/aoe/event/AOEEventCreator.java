/*
 * Factory methods that build an app event or a system event, set its type code and text body, and
 * return it as the base AOEEvent type. Callers must downcast the result to read the body.
 */
package com.cmcc.aoe.event;

public class AOEEventCreator {
    public static AOEEvent createAppEvent(int aEventType, String aSMSBody) {
        AOEEvent appEvent = new AOEAPPEvent();
        appEvent.mEventType = aEventType;
        ((AOEAPPEvent)appEvent).mSMSBody = aSMSBody;
        return appEvent;
    }
    
    public static AOEEvent createSysEvent(int aEventType, String aSMSBody) {
        AOEEvent sysEvent = new AOESYSEvent();
        sysEvent.mEventType = aEventType;
        ((AOESYSEvent)sysEvent).mSMSBody = aSMSBody;
        return sysEvent;
    }
}
