/*
 * Adds socket timers through the Timing and Addtiming screens, then checks what the socket stores
 * and what the list shows. Each test opens Timing, starts Addtiming from its add button, sets
 * values by dragging the wheels in the dialog and confirms. done waits until Addtiming finishes,
 * because the socket replies asynchronously. Before each test the zone is fixed at UTC+8 and the
 * timer list, the socket's timers and its reply code are reset; the zone is restored afterwards,
 * so no test sees another's state.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavia.DevicePosTimeManager;
import com.valsavia.XlwLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class AddtimingTest {

	/**
	 * Captured when the class loads, before any test changes the default zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	@Before
	public void clear() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		DevicePosTimeManager.mPosTimeItem.clear();
		Devices.SOCKET.timers.clear();
		// ret=1 makes the socket accept timers unless a test sets it otherwise.
		Devices.SOCKET.ret = 1;
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	/** Off, once, on the wheels' date a year on at 03:30 (UTC+8): the socket gets UTC, the list shows local. */
	@Test
	public void addsClockTimerOnADate() throws Exception {
		ActivityController<Timing> timing = TimingTest.open(Devices.SOCKET.mac);
		Addtiming add = add(timing.get());
		add.findViewById(R.id.addtiming_radiobutton2).performClick();
		add.findViewById(R.id.addtiming_radiobutton03).performClick();
		add.findViewById(R.id.addtiming_ralati_text5).performClick();
		Dialog wheels = ShadowDialog.getLatestDialog();
		// The year wheel one step up, the hour three steps up and the minute thirty steps down
		// select next year at 03:30.
		turn(wheels, R.id.year, 1);
		turn(wheels, R.id.hour, 3);
		turn(wheels, R.id.min, -30);
		// The expected date is built the same way: now plus a year, at 03:30 local time.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		c.set(Calendar.HOUR_OF_DAY, 3);
		c.set(Calendar.MINUTE, 30);
		SimpleDateFormat utc = new SimpleDateFormat("yyMMdd");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		wheels.findViewById(R.id.myalert_OK).performClick();
		done(add);
		assertEquals("定时添加成功", ShadowToast.getTextOfLatestToast());
		// 03:30 at UTC+8 is 19:30 UTC on the day before, hence tsec=193000 and a tday formatted
		// from c in UTC rather than local time.
		assertTrue(Devices.SOCKET.timers.get(0).endsWith(",tday=d" + utc.format(c.getTime()) + ",tsec=193000,tact=plugoff"));
		// Cycling the lifecycle makes Timing reload its list after the add.
		timing.pause().stop().restart().start().resume();
		assertEquals("仅一次 3:30 off|", TimingTest.rows((ListView) timing.get().findViewById(R.id.list1)));
	}

	/** At UTC-5, 19:00 on the wheels (00:00 UTC), then the single date: the socket gets the next 19:00's UTC day, tomorrow's. */
	@Test
	public void singleDateWestOfUtcTakesTheUtcDay() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		Addtiming add = add(TimingTest.open(Devices.SOCKET.mac).get());
		add.findViewById(R.id.addtiming_ralati_text5).performClick();
		Dialog wheels = ShadowDialog.getLatestDialog();
		// Five steps down selects 19:00, which at UTC-5 is 00:00 UTC on the following day.
		turn(wheels, R.id.hour, -5);
		wheels.findViewById(R.id.myalert_OK).performClick();
		// Here the single-date choice is made after the time, the reverse of the first test.
		add.findViewById(R.id.addtiming_radiobutton03).performClick();
		done(add);
		SimpleDateFormat utc = new SimpleDateFormat("yyMMdd");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// now + 24 h in UTC always names the next 19:00's UTC day. Before 19:00 local, the next
		// 19:00 is today's, which falls tomorrow in UTC. After 19:00, it is tomorrow's, which
		// falls on the day after in UTC, as does now + 24 h.
		String tomorrow = utc.format(System.currentTimeMillis() + 24 * 3600 * 1000L);
		assertTrue(Devices.SOCKET.timers.get(0).endsWith(",tday=d" + tomorrow + ",tsec=000000,tact=plugon"));
	}

	/** From the countdown tab: the wheels give 1 h 30 min; the socket stores it and the tab shows it under the socket's name. */
	@Test
	public void addsCountdown() throws Exception {
		ActivityController<Timing> timing = TimingTest.open(Devices.SOCKET.mac);
		timing.get().findViewById(R.id.timing_radiobutton_daojishi).performClick();
		Addtiming add = add(timing.get());
		add.findViewById(R.id.addtiming_ralati_text5).performClick();
		Dialog wheels = ShadowDialog.getLatestDialog();
		turn(wheels, R.id.hour, 1);
		turn(wheels, R.id.min, 30);
		wheels.findViewById(R.id.myalert_OK).performClick();
		done(add);
		// A countdown is stored as tday=b000000 with the duration as hhmmss in tsec, here 013000
		// for 1 h 30 min.
		assertTrue(Devices.SOCKET.timers.get(0).endsWith(",tday=b000000,tsec=013000,tact=plugon"));
		timing.pause().stop().restart().start().resume();
		ListView list = (ListView) timing.get().findViewById(R.id.list1);
		assertEquals("倒计时 0 日01时30分00秒 on|", TimingTest.rows(list));
		// The row's name field must show the socket's DeviceName.
		assertEquals(XlwLibrary.getDeviecedata(Devices.SOCKET.mac).DeviceName,
				((TextView) list.getChildAt(0).findViewById(R.id.haole_text3)).getText().toString());
	}

	/** ret=0 toasts the failure, ret=-N its desc; the screen stays and nothing is added. */
	@Test
	public void refusalIsToastedAndAddsNothing() throws Exception {
		Addtiming add = add(TimingTest.open(Devices.SOCKET.mac).get());
		// The socket now answers ret=0; Host.until waits for the toast, since the reply comes
		// asynchronously.
		Devices.SOCKET.ret = 0;
		add.findViewById(R.id.addtiming_check_wancheng).performClick();
		Host.until(() -> "定时添加失败".equals(ShadowToast.getTextOfLatestToast()));
		Devices.SOCKET.ret = -2;
		// A negative ret puts the socket's desc text at the start of the toast.
		Devices.SOCKET.desc = "timer table full";
		add.findViewById(R.id.addtiming_check_wancheng).performClick();
		Host.until(() -> ShadowToast.getTextOfLatestToast().startsWith("timer table full"));
		assertFalse(add.isFinishing());
		assertTrue(Devices.SOCKET.timers.isEmpty());
		assertTrue(DevicePosTimeManager.mPosTimeItem.isEmpty());
	}

	private static Addtiming add(Timing timing) {
		// The add button starts Addtiming; its intent is taken from Timing and used to build the
		// activity.
		timing.findViewById(R.id.timing_image_zengjia).performClick();
		return Robolectric.buildActivity(Addtiming.class, shadowOf(timing).getNextStartedActivity()).setup().get();
	}

	private static void done(Addtiming add) throws Exception {
		add.findViewById(R.id.addtiming_check_wancheng).performClick();
		Host.until(add::isFinishing);
	}

	/** Drags a wheel up by steps items (down when negative). */
	private static void turn(Dialog d, int id, int steps) {
		WheelView w = (WheelView) d.findViewById(id);
		// This drag counts two TEXT_SIZE per item: steps = 3 moves the finger from y = 500 up by 6
		// × TEXT_SIZE, and negative steps move it down.
		float y = 500, to = y - steps * w.TEXT_SIZE * 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp and x = 10, forming a single drag.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}
}
