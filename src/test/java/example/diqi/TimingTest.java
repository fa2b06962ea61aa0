/*
 * Runs the Timing screen against Devices.SOCKET with UTC+8 as the zone in every test. Each test
 * sets the socket's timer lines, opens Timing as the app does, from ChaZuoSanShu's timing row, and
 * reads the rows back as text with rows, which TimerRulesTest also uses. The devices are started
 * once for the class. The timer list is a static shared by all screens and tests, so it is cleared
 * before each test, along with the socket's own timers and ret.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavia.DeviceData;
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

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

	private static final TimeZone ZONE = TimeZone.getDefault();

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	@Before
	public void clear() {
		// UTC+8 makes the expected local times below hold. Devices.SOCKET is shared by every test
		// in the JVM, so its timers and ret are reset here.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		DevicePosTimeManager.mPosTimeItem.clear();
		Devices.SOCKET.timers.clear();
		Devices.SOCKET.ret = 1;
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	/** The list asks the socket: clock timers with their repeat and local time (UTC+8), countdowns ticking down until it closes. */
	@Test
	public void listsTheSocketsTimers() throws Exception {
		Devices.SOCKET.timers.addAll(Arrays.asList("tid=11,tday=r1234567,tsec=013000,tact=plugon",
				"tid=12,tday=r12345,tsec=223000,tact=plugoff", "tid=13,tday=d300101,tsec=000500,tact=plugon",
				"tid=14,tday=b000000,tsec=010000,tact=plugoff"));
		ActivityController<Timing> screen = open(Devices.SOCKET.mac);
		Timing t = screen.get();
		ListView list = (ListView) t.findViewById(R.id.list1);
		// At UTC+8, 013000 is 9:30, 223000 is 6:30, and 000500 is 8:05. The countdown tid 14 is
		// not on the clock tab and appears only after switching to the countdown tab.
		Host.until(() -> rows(list).equals("每天 9:30 on|工作日 6:30 off|仅一次 8:05 on|"));
		t.findViewById(R.id.timing_radiobutton_daojishi).performClick();
		assertEquals("倒计时 0 日01时0分00秒 off|", rows(list));
		// Two seconds of looper time take the countdown from 1:00:00 to 0:59:58, one tick per
		// second on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("倒计时 0 日0时59分58秒 off|", rows(list));
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the screen is destroyed, two more seconds pass, yet the stored tsec stays 005958,
		// the value shown before closing: the countdown stops with the screen and keeps its last
		// value in mPosTimeItem.
		assertEquals("005958", DevicePosTimeManager.mPosTimeItem.stream().filter(d -> d.tid == 14).findFirst().get().tsec);
	}

	/**
	 * Long press, yes: the list drops the timer and its own socket deletes it, also from the list of a
	 * second socket, which shows every timer loaded so far.
	 */
	@Test
	public void deletesOnTheTimersOwnSocket() throws Exception {
		Devices.SOCKET.timers.add("tid=21,tday=r1234567,tsec=013000,tact=plugon");
		ListView first = (ListView) open(Devices.SOCKET.mac).get().findViewById(R.id.list1);
		// Waits until the first screen has loaded the timer, so that it is in the shared list
		// before the second screen opens.
		Host.until(() -> !rows(first).isEmpty());
		DeviceData other = new DeviceData();
		other.mac = "ACCF23A0FFFF";
		other.ip = "127.0.0.1";
		other.capability = "socket@svworld";
		// A second socket with another mac on the same loopback ip. Its screen shows the timer
		// loaded for the first socket because mPosTimeItem is shared.
		XlwLibrary.mDeviceListData.add(other);
		ListView list = (ListView) open(other.mac).get().findViewById(R.id.list1);
		shadowOf(list).populateItems();
		list.getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialoa_shi).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(list));
		// The row disappears at once, but Devices.SOCKET's own list empties only after the delete
		// reaches that socket, hence the poll.
		Host.until(() -> Devices.SOCKET.timers.isEmpty());
	}

	/** The socket's settings (found on the LAN at start), then its timing row. */
	static ActivityController<Timing> open(String mac) throws Exception {
		// Waits until the LAN search has found Devices.SOCKET, whichever mac is opened; the extra
		// mac added in the delete test is never searched for.
		Host.until(() -> XlwLibrary.getDeviecedata(Devices.SOCKET.mac) != null);
		ChaZuoSanShu set = Robolectric.buildActivity(ChaZuoSanShu.class, new Intent().putExtra("mac", mac)).setup().get();
		set.findViewById(R.id.chazuosanshu_relati_dings).performClick();
		// The intent ChaZuoSanShu started is built as Timing, so Timing gets exactly the extras
		// the settings screen passes.
		return Robolectric.buildActivity(Timing.class, shadowOf(set).getNextStartedActivity()).setup();
	}

	/** Each row as "repeat time on|off|". */
	static String rows(ListView list) {
		// Only child views are read, so a row scrolled off screen would be missing from the text.
		shadowOf(list).populateItems();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			s.append(((TextView) r.findViewById(R.id.haole_text1)).getText()).append(' ')
					.append(((TextView) r.findViewById(R.id.haole_text2)).getText())
					.append(((CheckBox) r.findViewById(R.id.haole_open)).isChecked() ? " on|" : " off|");
		}
		return s.toString();
	}
}
