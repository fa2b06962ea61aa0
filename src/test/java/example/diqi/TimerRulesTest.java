/*
 * Checks the app's conversions between local time and the UTC time a socket timer holds, and how
 * Timing reads timerquery replies. The default zone is switched per assertion and restored after
 * each test, and the shared DevicePosTimeManager.mPosTimeItem is cleared before each test. Replies
 * go in as the bytes a socket sends, through XlwLibrary.ServerDataCome, and are read back from the
 * list rows with TimingTest.rows or from the stored items.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.valsavia.DevicePosData;
import com.valsavia.DevicePosTimeManager;
import com.valsavia.XlwLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {

	private static final TimeZone ZONE = TimeZone.getDefault();

	@Before
	public void clear() {
		DevicePosTimeManager.mPosTimeItem.clear();
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	/** The wheels' local time and date go to UTC across the day on either side; the untouched default is local 00:00. */
	@Test
	public void wheelTimeAndDateInUtc() {
		WheelMain w = new WheelMain(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.myalertdialog, null));
		w.screenheight = 800;
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		w.initDateTimePicker(2016, 0, 1, 3, 5);
		// At UTC+8, 2016-01-01 03:05 local (month 0 is January) is 2015-12-31 19:05 UTC, so the
		// wheels give 190500 and 151231; local midnight is 16:00 UTC, 160000.
		assertEquals("190500 151231 160000", w.getGelinTime() + " " + w.getDate() + " " + WheelMain.getDefouseGelinTime());
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		w.initDateTimePicker(2016, 11, 31, 21, 30);
		// At UTC-5, 2016-12-31 21:30 local (month 11) is 2017-01-01 02:30 UTC, giving 023000 and
		// 170101; local midnight is 050000.
		assertEquals("023000 170101 050000", w.getGelinTime() + " " + w.getDate() + " " + WheelMain.getDefouseGelinTime());
	}

	/** Each tday form gets its label; the UTC hour is shown local (UTC-5), wrapping past midnight. */
	@Test
	public void repeatLabelForEachTday() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		ListView list = timing();
		reply("tid=1,tday=r1234567,tsec=023000,tact=plugon", "tid=2,tday=r12345,tsec=1700,tact=plugon",
				"tid=3,tday=s1234567,tsec=000000,tact=plugoff", "tid=4,tday=s12345,tsec=120000,tact=plugon",
				"tid=5,tday=d300101,tsec=050000,tact=plugoff");
		// The rows come in reply order. At UTC-5, 023000 is 21:30, the four-digit 1700 is 17:00
		// UTC and so 12:00, 000000 is 19:00, 120000 is 7:00, and 050000 is 0:00.
		assertEquals("每天 21:30 on|工作日 12:00 on|本周每天 19:00 off|本周工作日 7:00 on|仅一次 0:00 off|", TimingTest.rows(list));
	}

	/** A reply is read by position; short or malformed lines are skipped, a known tid is updated, countdowns get six digits. */
	@Test
	public void parsesTimerReplies() throws Exception {
		timing();
		reply("tid=1,tday=r12345,tsec=0800,tact=plugon", "tid=2,tday=r12345,tsec=0800,", "tid=x,tday=r12345,tsec=0800,tact=plugon",
				"tid=3,tday=r12345,tsec=8h,tact=plugon", "tid=4,tday=b000000,tsec=0,tact=plugon",
				"tid=5,tday=b000000,tsec=0130,tact=plugoff", "tid=1,tday=r1234567,tsec=0800,tact=plugoff");
		// Tracing the expected list: tid 1 is stored, then updated in place by the last line
		// (r1234567, plugoff). Tid 2 has no tact, tid=x has no number, and tid 3's 8h is not a
		// time, so all three are skipped. The countdowns 4 and 5 are stored with tsec 000000, from
		// both 0 and 0130.
		assertEquals("1 r1234567 0800 plugoff|4 b000000 000000 plugon|5 b000000 000000 plugoff|", stored());
	}

	private static ListView timing() {
		Host.known(Devices.SOCKET, "插座");
		// Timing is started directly with the socket's mac, not through ChaZuoSanShu as
		// TimingTest.open does, so no device search is awaited.
		Timing t = Robolectric.buildActivity(Timing.class, new Intent().putExtra("mac", Devices.SOCKET.mac)).setup().get();
		return (ListView) t.findViewById(R.id.list1);
	}

	/** Lines of a timerquery reply, as the socket sends them (here through the cloud's entry). */
	private static void reply(String... timers) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String t : timers)
			s.append("xcmd_rsp:190:ret=1,").append(t).append("\r\n");
		byte[] b = s.toString().getBytes("UTF-8");
		XlwLibrary.ServerDataCome(Devices.SOCKET.mac, b, b.length);
		// Anything the reply posted to the main looper has run before the rows or the stored items
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One "tid tday tsec tact|" entry per stored item, in list order.
	 */
	private static String stored() {
		StringBuilder s = new StringBuilder();
		for (DevicePosData d : DevicePosTimeManager.mPosTimeItem)
			s.append(d.tid).append(' ').append(d.tday).append(' ').append(d.tsec).append(' ').append(d.tact).append('|');
		return s.toString();
	}
}
