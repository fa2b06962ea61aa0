/*
 * Base event type: a single integer type code shared by every subclass.
 */
package com.cmcc.aoe.event;

public class AOEEvent {
    public int mEventType;
}
