/*
 * Walks the add-device flow: SheZhi opens ZhiLian, whose hosted Equipment screen takes a name,
 * SSID and password and starts smart config while a wait dialog shows. Devices.configuring chooses
 * which device answers the config. Once that device is found, the dialog closes and the device is
 * stored under the entered name and shown on the home row. A second config, for the oil press,
 * checks that the first dialog's progress ring has stopped and is not moved by it. The two radio
 * buttons switch the hosted screen.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavia.CircleProgressBar;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** SheZhi → ZhiLian: smart config puts the robot, then the oil press, on the Wi-Fi under the given names; the tabs switch. */
	@Test
	public void addsDeviceBySmartConfig() throws Exception {
		Host.hostedActivities();
		// Only the device set here answers the smart config, so it must be set before the button
		// is pressed.
		Devices.configuring = Devices.ROBOT;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_text_setuthe).performClick();
		SheZhi set = Robolectric.buildActivity(SheZhi.class, shadowOf(main).getNextStartedActivity()).setup().get();
		set.findViewById(R.id.setupthe_button_xzcb).performClick();
		ZhiLian zl = Robolectric.buildActivity(ZhiLian.class, shadowOf(set).getNextStartedActivity()).setup().get();
		Activity eq = Host.child(zl);
		((EditText) eq.findViewById(R.id.epuipement_etext)).setText("书房扫地机");
		((EditText) eq.findViewById(R.id.epuipment_ssid)).setText("home");
		((EditText) eq.findViewById(R.id.epuipment_edit2)).setText("secret");
		eq.findViewById(R.id.epuipment_button).performClick();
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Host.until(() -> !wait.isShowing());
		// The first thing the robot receives is the SMART line carrying the SSID and password.
		assertEquals("SMART|home|secret", Devices.ROBOT.received.get(0));
		assertEquals("书房扫地机", XlwLibrary.getDeviecedata(Devices.ROBOT.mac).DeviceName);
		// The name is also written to the deviceList preferences, so it is kept for later runs.
		assertTrue(XlwLibrary.getAppSharedPreferences("deviceList").contains("书房扫地机"));
		LinearLayout robots = (LinearLayout) main.findViewById(R.id.Robot_all);
		assertEquals("书房扫地机", ((TextView) robots.getChildAt(0).findViewById(R.id.inte_text1)).getText());

		// the first ring stops once its device is found, and leaves the next smart config alone
		CircleProgressBar ring = (CircleProgressBar) ((ViewGroup) ((ViewGroup) wait.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Waits so that a ring still running would have moved on before its value is taken.
		Thread.sleep(300);
		int stopped = ReflectionHelpers.getField(ring, "mProgress");
		Devices.configuring = Devices.OIL;
		((EditText) eq.findViewById(R.id.epuipement_etext)).setText("厨房榨油机");
		eq.findViewById(R.id.epuipment_button).performClick();
		final Dialog wait2 = ShadowDialog.getLatestDialog();
		Host.until(() -> !wait2.isShowing());
		assertEquals("厨房榨油机", XlwLibrary.getDeviecedata(Devices.OIL.mac).DeviceName);
		Thread.sleep(300);
		// Unchanged progress after the second config shows that the first ring stopped and was not
		// restarted.
		assertEquals(stopped, (int) ReflectionHelpers.getField(ring, "mProgress"));

		zl.findViewById(R.id.zhilian_radiobutton_zlpz).performClick();
		assertTrue(zl.getLocalActivityManager().getCurrentActivity() instanceof WiFi);
		zl.findViewById(R.id.zhilian_radiobutton_wlpz).performClick();
		assertTrue(zl.getLocalActivityManager().getCurrentActivity() instanceof Equipment);
	}
}
