/*
 * Wraps AlarmManager to give a one-shot or repeating timer that calls an ITimerCallback. Each
 * instance registers its own receiver for an action built from "TimeOut" and its hash code in hex,
 * so alarms from different timers do not cross. start() converts the delay to milliseconds and
 * schedules a wakeup broadcast at the current wall-clock time plus that delay. The receiver clears
 * the pending intent for one-shot timers and then calls the callback. mIntent serves as the
 * started flag: non-null means an alarm is scheduled, and cancel() or a one-shot timeout resets it
 * so start() can be called again.
 */
package com.cmcc.aoe.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;

import com.cmcc.aoe.debugger.AOEDebugger;

import java.util.concurrent.TimeUnit;

/**
 * define a timer base on call back
 */
public class CallbackTimer {
	private static String TIME_OUT = "TimeOut";
	
	public static final int CALL_BACK_TIMER_ERROR_NONE = 0;
	public static final int CALL_BACK_TIMER_ERROR_ILLEGAL_ARGUMENTS = 1;
	public static final int CALL_BACK_TIMER_ERROR_STARTED = 2;
	
	private ITimerCallback mCallback = null;
	private long mDelay = 0;
	private TimeUnit mTimeUnit = TimeUnit.MILLISECONDS;
	private boolean mRepeat = false;
	
	private Context mContext = null;
	
	private AlarmManager mAlarmManager = null;
	
	private PendingIntent mIntent = null;
	
	/**
	 * Gives this instance its own broadcast action: a hash code of 0x1a2b gives the action
	 * "TimeOut1a2b".
	 */
	private String mTag = Integer.toHexString(hashCode());
	
	private static final String TAG = "CallbackTimer";
	/**
	 * 
	 * @param aCallback, called when time out, if it's null, nothing will happen when time out.
	 * @param aDelay, time out delay.
	 * @param aTimeUnit, the unit delay indicate.
	 * @param aRepeat, true: time out repeatedly, false: time out once and finish.
	 * @param aContext, used for the alarm service and the time out receiver.
	 */
	public CallbackTimer(ITimerCallback aCallback, long aDelay, TimeUnit aTimeUnit, boolean aRepeat, Context aContext){
		mContext = aContext;
		
		mAlarmManager =  (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE); 
		// The receiver is registered in the constructor, before any start(), so it is in place
		// before the first alarm can fire.
		mContext.registerReceiver(new TimeOutBroadCastReceiver(), new IntentFilter(TIME_OUT + mTag));
	
		mCallback = aCallback;
		mDelay = aDelay;
		mTimeUnit = aTimeUnit;
		mRepeat = aRepeat;
	}
	
	/**
	 * set timer delay, the default is 0 and TimeUnit.MILLISECONDS.
	 * @param aDelay, the new delay.
	 * @param aTimeUnit, the TimeUnit to set.
	 */
	public void setDelay(long aDelay, TimeUnit aTimeUnit){
		// Changes to the delay, unit or repeat flag take effect only at the next start(); an alarm
		// that is already scheduled keeps its old timing.
		mDelay = aDelay;
		mTimeUnit = aTimeUnit;
	}
	
	/**
	 * set timer delay,the default is 0 TimeUnit.MILLISECONDS.
	 * @param aDelay, the new delay, in the current TimeUnit.
	 */
	public void setDelay(long aDelay){
		mDelay = aDelay;
	}

	/**
	 * set the TimeUnit delay indicate. if you indicate the new delay's TimeUnit is different with current
	 * TimeUnit, you must reset it.
	 * @param aTimeUnit, the new TimeUnit
	 */
	public void setTimeUnit(TimeUnit aTimeUnit){
		mTimeUnit = aTimeUnit;
	}
	
	/**
	 * get the TimeUnit of delay indicated
	 */
	public TimeUnit getDelayTimeUnit(){
		return mTimeUnit;
	}
	
	/**
	 * get the delay
	 */
	public long getDelay(){
		return mDelay;
	}
	
	/**
	 * set the repeat feature of timer.
	 * @param aRepeat, true: time out repeatedly, false: time out once and over.
	 */
	public void setRepeat(boolean aRepeat){
		mRepeat = aRepeat;
	}
	
	/**
	 * 
	 * @return true: time out repeatedly, false: time out once and over.
	 */
	public boolean isRepeat(){
		return mRepeat;
	}
	
	/**
	 * set new callback
	 */
	public void setCallback(ITimerCallback aCallback){
		mCallback = aCallback;
	}
	
	/**
	 * start timer.
	 * @return an integer indicate the result of start 
	 * CALL_BACK_TIMER_ERROR_NONE means no error: the timer started 
	 * CALL_BACK_TIMER_ERROR_STARTED means the timer is started
	 */
	public int start(){
		
		AOEDebugger.v(TAG, "[start] mTag:" + mTag);
		
		int error = CALL_BACK_TIMER_ERROR_NONE;
		// A non-null mIntent means an alarm is pending, so a second start() returns
		// CALL_BACK_TIMER_ERROR_STARTED without rescheduling.
		if (mIntent == null){
		
			mIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(TIME_OUT + mTag), 0);	
			
			long delay = getDelayInMills();
			Time now = new Time();
			now.setToNow();
			
			// RTC_WAKEUP needs an absolute wall-clock time: a delay of 5 SECONDS gives now plus
			// 5000 ms.
			long tiggerMills = now.toMillis(false) + delay;
			
			AOEDebugger.v(TAG, "[start] delay:" + delay);
			AOEDebugger.v(TAG, "[start] tiggerMills:" + tiggerMills);
			
			// A repeating timer uses the same delay as both its first trigger offset and its
			// interval.
			if (mRepeat)
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, tiggerMills, delay, mIntent);
			else
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, tiggerMills, mIntent);
		}
		else {
			error = CALL_BACK_TIMER_ERROR_STARTED;
		}
		AOEDebugger.v(TAG, "[start] error:" + error);
		return error;
	}
	
	/**
	 * cancel current timer, it do nothing if current timer is not start.
	 */
	public void cancel(){
		AOEDebugger.v(TAG, "[cancel] mItent:" + mIntent);
		
		// Clearing mIntent after cancelling lets start() schedule again; when no alarm is pending
		// this does nothing.
		if (mIntent != null){
			mAlarmManager.cancel(mIntent);
			mIntent = null;
		}
	}
	
	private long getDelayInMills(){
		long delay = 0;
		// Units finer than a millisecond are truncated by integer division: 1500 microseconds
		// gives 1 ms, and 999 gives 0, so the alarm targets the current time.
		switch (mTimeUnit) {
			case DAYS:
				delay = mDelay * 24 * 60 * 60 * 1000;
				break;
			case HOURS:
				delay = mDelay * 60 * 60 * 1000;
				break;
			case MICROSECONDS:
				delay = mDelay/1000;
				break;
			case MILLISECONDS:
				delay = mDelay;
				break;
			case MINUTES:
				delay = mDelay * 60 * 1000;
				break;
			case NANOSECONDS:
				delay = mDelay/(1000 * 1000);
				break;
			case SECONDS:
				delay = mDelay * 1000;
				break;
			default:
				break;
		}
		return delay;
	}
	
	/**
	 * broadcast receiver
	 *
	 */
	class TimeOutBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AOEDebugger.v(TAG, "[onReceive] mTag:" + mTag);
			// A one-shot timer clears mIntent so start() may be called again; a repeating timer
			// keeps it so that cancel() can still stop the alarm.
			if (!mRepeat){
				mIntent = null;
			}
			if (mCallback != null){
				mCallback.timedOut(CallbackTimer.this);
			}
		}
	}
}
