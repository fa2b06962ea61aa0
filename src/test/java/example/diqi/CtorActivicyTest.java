/*
 * Checks CtorActivicy, the device pager that a home row opens. The hosted screen, the name and the
 * icon must match the selected device, and the left and right arrows step through the home entries
 * and wrap around. Three saved devices are found by a search, and an infrared air conditioner is
 * stored behind the gateway's mac so that it appears as its own entry.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class CtorActivicyTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** A home row opens its device's screen; the arrows step through the home entries, wrapping. */
	@Test
	public void opensDeviceScreensAndSteps() throws Exception {
		Host.hostedActivities();
		DeviceData robot = Host.known(Devices.ROBOT, "书房扫地机"), oil = Host.known(Devices.OIL, "厨房榨油机");
		DeviceData gw = Host.known(Devices.GATEWAY, "网关");
		Host.search(robot, oil, gw);
		DeviceData ac = new DeviceData();
		ac.DeviceName = "客厅空调";
		ac.mac = gw.mac;
		ac.capability = gw.capability;
		ac.magicType = 2;
		ac.airtype = 0;
		ac.airNumber = 1;
		XlwLibrary.saveCustomDeviceListData(gw.mac, ac);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clearing the robot's received frames first means the later wait sees only what the robot
		// screen sends when it opens.
		Devices.ROBOT.received.clear();
		((LinearLayout) main.findViewById(R.id.Robot_all)).getChildAt(0).performClick();
		CtorActivicy ctor = Robolectric.buildActivity(CtorActivicy.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shows(ctor, "书房扫地机", R.drawable.xiaosm, SaoDiJi.class);
		Host.until(() -> Devices.ROBOT.received.contains(frame(0xaa, 0xfe, 0xdf, 0xde, 0, 0, 0, 0, 0, 0, 0, 0, 0xbb, 0xfa)));
		// The order expected when moving right from the robot: oil press, air conditioner, socket,
		// and then the robot again, which proves the wrap.
		Object[] right = {"厨房榨油机", R.drawable.xiaoyzj, YuanYouJi.class, "客厅空调", R.drawable.ktpng, KongTiao.class,
				"插座", R.drawable.dachazuoa, Inelligentplug.class, "书房扫地机", R.drawable.xiaosm, SaoDiJi.class};
		for (int i = 0; i < right.length; i += 3) {
			ctor.findViewById(R.id.ctor_pright).performClick();
			shows(ctor, right[i], (Integer) right[i + 1], (Class<?>) right[i + 2]);
		}
		// One step left from the robot wraps back to the socket, the last entry.
		ctor.findViewById(R.id.ctor_pleft).performClick();
		shows(ctor, "插座", R.drawable.dachazuoa, Inelligentplug.class);
	}

	/**
	 * The icon is compared by the resource id its drawable was created from, and the screen by the
	 * class of the activity the pager hosts.
	 */
	private static void shows(CtorActivicy ctor, Object name, int icon, Class<?> screen) {
		assertEquals(name, ((TextView) ctor.findViewById(R.id.ctor_devicename)).getText().toString());
		assertEquals(icon, shadowOf(((ImageView) ctor.findViewById(R.id.ctol_img)).getDrawable()).getCreatedFromResId());
		assertTrue(screen.isInstance(ctor.getLocalActivityManager().getCurrentActivity()));
	}

	/**
	 * Turns byte values into a string of chars, the form in which the robot's received frames are
	 * recorded.
	 */
	private static String frame(int... b) {
		StringBuilder s = new StringBuilder();
		for (int x : b)
			s.append((char) x);
		return s.toString();
	}
}
