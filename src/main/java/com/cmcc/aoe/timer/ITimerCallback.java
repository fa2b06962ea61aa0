/*
 * One method, timedOut, which receives the CallbackTimer it concerns, letting one callback serve
 * several timers.
 */
package com.cmcc.aoe.timer;

public interface ITimerCallback {
	void timedOut(CallbackTimer aTimer);
}
