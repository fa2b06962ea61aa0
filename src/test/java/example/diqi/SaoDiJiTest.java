/*
 * Drives the robot screen hosted in CtorActivicy, both directly against Devices.ROBOT and through
 * the infrared gateway. open() searches for the devices named, builds MainActivity, clicks the row
 * and returns the hosted child. Icons are compared by resource id after Host.until polling,
 * because each change follows the device's reply. Pad arrows, found by raw ids, repeat their frame
 * while held; hold and stops check this by counting entries in the device's received or ir list,
 * always reading copies because other threads add to those lists. One test uses XlwUdp directly
 * over loopback.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsavia.DeviceData;
import com.valsavia.SweepingMachine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class SaoDiJiTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/**
	 * The screen asks the robot's state; power turns it off and on; while off the buttons only toast;
	 * the mode, suction and 24 h icons follow the robot's replies; a fault blinks and tapping it tells it;
	 * leaving the screen stops the blinking's timer.
	 */
	@Test
	public void controlsTheRobot() throws Exception {
		// The robot is on and received is emptied, so the recorded frames begin with this screen's
		// state query.
		Devices.ROBOT.on = true;
		Devices.ROBOT.received.clear();
		Activity s = open(R.id.Robot_all, Host.known(Devices.ROBOT, "扫地机"));
		// lankaig appears only once the state reply arrives; tapping earlier would race with it.
		Host.until(() -> icon(s, R.id.saodiji_switch) == R.drawable.lankaig);
		tap(s, R.id.saodiji_switch, R.id.saodiji_switch, R.drawable.mainswitch_fouse);
		s.findViewById(R.id.saodiji_auto).performClick();
		assertEquals("请先开机", ShadowToast.getTextOfLatestToast());
		tap(s, R.id.saodiji_switch, R.id.saodiji_switch, R.drawable.lankaig);
		tap(s, R.id.saodiji_auto, R.id.saodiji_auto, R.drawable.mainauto_fouse);
		// Focus is tapped but the auto icon is watched, since it must drop back to mainauto.
		tap(s, R.id.saodiji_focus, R.id.saodiji_auto, R.drawable.mainauto);
		tap(s, R.id.saodiji_border, R.id.saodiji_border, R.drawable.mainborder_fouse);
		tap(s, R.id.saodiji_charging, R.id.saodiji_charging, R.drawable.maincharging_fouse);
		tap(s, R.id.saodiji_suction, R.id.saodiji_suction, R.drawable.mainsuction_fouse);
		tap(s, R.id.saodiji_suction, R.id.saodiji_suction, R.drawable.mainsuction);
		tap(s, R.id.saodiji_24h, R.id.saodiji_24h, R.drawable.main24h_fouse);
		// The fault is set only for the 24 h reply and then cleared, yet the warning icon must
		// still reach jingshia.
		Devices.ROBOT.fault = 0x1b;
		tap(s, R.id.saodiji_24h, R.id.saodiji_24h, R.drawable.main24h);
		Devices.ROBOT.fault = 0;
		Host.until(() -> icon(s, R.id.saodiji_jingshi) == R.drawable.jingshia);
		s.findViewById(R.id.saodiji_jingshi).performClick();
		assertEquals("电池异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Each frame adds "?" when its second character is 0xfe, otherwise its fifth character in
		// hex; a frame whose fifth byte is 0x10 adds "10 ". received is copied before reading.
		StringBuilder codes = new StringBuilder();
		for (String f : new ArrayList<String>(Devices.ROBOT.received))
			codes.append(f.charAt(1) == 0xfe ? "?" : Integer.toHexString(f.charAt(4))).append(' ');
		assertEquals("? 2 1 8 9 a b e d f 10 ", codes.toString());
		// The timer is read before leaving; once ctor_pright has destroyed the screen, scheduling
		// on it throws IllegalStateException, as a cancelled Timer does.
		Timer blink = ReflectionHelpers.getField(s, "mTimer");
		s.getParent().findViewById(R.id.ctor_pright).performClick();
		assertTrue(s.isDestroyed());
		assertThrows(IllegalStateException.class, () -> blink.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	/**
	 * Holding an arrow sends its frame to port 5001 again and again until release, or until a parent takes
	 * the gesture; the centre sends stop once; an arrow held while the robot goes off stops on release.
	 */
	@Test
	public void padDrivesTheRobot() throws Exception {
		Devices.ROBOT.on = true;
		Activity s = open(R.id.Robot_all, Host.known(Devices.ROBOT, "扫地机"));
		Host.until(() -> icon(s, R.id.saodiji_switch) == R.drawable.lankaig);
		// Cleared after the state reply, so the counts below start from zero.
		Devices.ROBOT.received.clear();
		// One arrow ends with ACTION_UP and the other with ACTION_CANCEL, as when a parent takes
		// the gesture; both must stop repeating.
		hold(s.findViewById(0x2711), Devices.ROBOT.received, frame(3), MotionEvent.ACTION_UP);
		hold(s.findViewById(0x2713), Devices.ROBOT.received, frame(4), MotionEvent.ACTION_CANCEL);
		assertEquals(R.drawable.maindown_normal, icon(s, 0x2713));
		// The centre must send frame(7) once; the distinct frames in arrival order are then 3, 4
		// and 7, so nothing else was sent.
		touch(s.findViewById(0x2712), MotionEvent.ACTION_DOWN);
		Host.until(() -> count(Devices.ROBOT.received, frame(7)) == 1);
		assertEquals(Arrays.asList(frame(3), frame(4), frame(7)), new ArrayList<String>(new LinkedHashSet<String>(Devices.ROBOT.received)));
		// The arrow is held while power is switched off, and its release must still stop frame(5).
		touch(s.findViewById(0x2714), MotionEvent.ACTION_DOWN);
		tap(s, R.id.saodiji_switch, R.id.saodiji_switch, R.drawable.mainswitch_fouse);
		stops(s.findViewById(0x2714), MotionEvent.ACTION_UP, Devices.ROBOT.received, frame(5));
	}

	/** The pad's UDP endpoint keeps its port while it waits, so its listener hears the answer to what it sent. */
	@Test
	public void udpEndpointHearsTheAnswer() throws Exception {
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		XlwUdp udp = XlwUdp.getInstance();
		// Bytes become characters one for one through ISO_8859_1, so "pong" comes back unchanged.
		udp.SetXlwUdpListener((host, port, data, len) -> heard.add(new String(data, 0, len, StandardCharsets.ISO_8859_1)));
		udp.start();
		try (DatagramSocket robot = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			robot.setSoTimeout(5000);
			udp.SocketSend("127.0.0.1", robot.getLocalPort(), "ping");
			DatagramPacket p = new DatagramPacket(new byte[16], 16);
			// The received packet carries the endpoint's source address, and the reply goes back
			// to that same port.
			robot.receive(p);
			Thread.sleep(100);
			robot.send(new DatagramPacket("pong".getBytes(StandardCharsets.ISO_8859_1), 4, p.getSocketAddress()));
			Host.until(() -> heard.contains("pong"));
		} finally {
			// Stops the endpoint's loop even when an assertion fails, so it does not keep running
			// into later tests.
			udp.SetRunning(false);
		}
	}

	/** A robot behind the infrared gateway: its buttons and arrows send the gateway's irdatx commands. */
	@Test
	public void drivesTheRobotThroughTheGateway() throws Exception {
		DeviceData gw = Host.known(Devices.GATEWAY, "网关");
		Host.infraredRobot();
		Activity s = open(R.id.Gw2irda_all, gw);
		// Six buttons must give six ir entries, equal to the SweepingMachine commands in click
		// order.
		for (int id : new int[] {R.id.saodiji_switch, R.id.saodiji_auto, R.id.saodiji_focus, R.id.saodiji_border,
				R.id.saodiji_charging, R.id.saodiji_24h})
			s.findViewById(id).performClick();
		Host.until(() -> Devices.GATEWAY.ir.size() == 6);
		assertEquals(Arrays.asList(SweepingMachine.mMachineOn_Off, SweepingMachine.mMachineAuto, SweepingMachine.mMachineFixed,
				SweepingMachine.mBorder, SweepingMachine.mBatteryCharging, SweepingMachine.m24HTime), Devices.GATEWAY.ir);
		// The right arrow repeats mTurnRight while held, and the centre sends mMachineStop once.
		hold(s.findViewById(0x2715), Devices.GATEWAY.ir, SweepingMachine.mTurnRight, MotionEvent.ACTION_UP);
		touch(s.findViewById(0x2712), MotionEvent.ACTION_DOWN);
		Host.until(() -> count(Devices.GATEWAY.ir, SweepingMachine.mMachineStop) == 1);
	}

	/** The placeholder rows (no robot, no oil press known) open their screens inert, behind the blank view. */
	@Test
	public void placeholdersAreInert() throws Exception {
		// With no device known, every button is disabled and the pad does not consume a touch, so
		// dispatch returns false; the blank overlay is visible.
		Activity s = open(R.id.Robot_all);
		for (int id : new int[] {R.id.saodiji_switch, R.id.saodiji_jingshi, R.id.saodiji_auto, R.id.saodiji_focus,
				R.id.saodiji_border, R.id.saodiji_charging, R.id.saodiji_suction, R.id.saodiji_24h})
			assertFalse(s.findViewById(id).isEnabled());
		assertFalse(touch(s.findViewById(0x2711), MotionEvent.ACTION_DOWN));
		assertEquals(View.VISIBLE, s.findViewById(R.id.saodi_kongbai).getVisibility());
		Activity o = open(R.id.Oil_all);
		for (int id : new int[] {R.id.yuanyouji_oil_swite, R.id.yuanyouji_hs, R.id.yuanyouji_dd, R.id.yuanyouji_zm,
				R.id.yuanyouji_khz, R.id.yuanyouji_cz, R.id.yuanyouji_ht})
			assertFalse(o.findViewById(id).isEnabled());
		assertEquals(View.VISIBLE, o.findViewById(R.id.yuanyouji_kongbai).getVisibility());
	}

	/** Opens the first entry of a home row, after the devices named have answered a search. */
	static Activity open(int row, DeviceData... known) throws Exception {
		Host.hostedActivities();
		Host.search(known);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(row)).getChildAt(0).performClick();
		return Host.child(Robolectric.buildActivity(CtorActivicy.class, shadowOf(main).getNextStartedActivity()).setup().get());
	}

	/** Taps button and waits for the robot's reply to show icon on view. */
	private static void tap(Activity s, int button, int view, int icon) throws Exception {
		s.findViewById(button).performClick();
		Host.until(() -> icon(s, view) == icon);
	}

	/** Holds v until sent has item three times, then ends the gesture by action (see stops). */
	private static void hold(View v, List<String> sent, String item, int action) throws Exception {
		touch(v, MotionEvent.ACTION_DOWN);
		Host.until(() -> count(sent, item) >= 3);
		stops(v, action, sent, item);
	}

	/** Ends the gesture on v by action and checks that the sending of item stops. */
	private static void stops(View v, int action, List<String> sent, String item) throws Exception {
		// The first sleep lets an in-flight send land; two counts taken 300 ms apart must then be
		// equal.
		touch(v, action);
		Thread.sleep(300);
		int n = count(sent, item);
		Thread.sleep(300);
		assertEquals(n, count(sent, item));
	}

	/**
	 * All events use time 0 and point (0, 0); the return value tells whether the view consumed the
	 * event.
	 */
	private static boolean touch(View v, int action) {
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Counts on a copy, since other threads keep adding to the list.
	 */
	private static int count(List<String> l, String item) {
		return Collections.frequency(new ArrayList<String>(l), item);
	}

	/**
	 * ISO_8859_1 maps each byte to one character, so frames compare as strings and charAt indexes
	 * bytes, which the fault-code loop relies on.
	 */
	private static String frame(int code) {
		return new String(SweepingMachine.getMachineControl((byte) code), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Gives the resource id that the view's current drawable was created from.
	 */
	private static int icon(Activity s, int id) {
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
