/*
 * Drives the oil press screen, opened through SaoDiJiTest.open, against Devices.OIL, and reads the
 * button states as a six-symbol string with state. It checks the enable rules, the frames the
 * press received, and that a broadcast for the press shows no toast once the screen is gone.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valsavia.OilMachine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class YuanYouJiTest {

	/**
	 * The order of this array is the order of the clicks below and of the symbols in state().
	 */
	private static final int[] BUTTONS = {R.id.yuanyouji_hs, R.id.yuanyouji_dd, R.id.yuanyouji_zm, R.id.yuanyouji_khz,
			R.id.yuanyouji_cz, R.id.yuanyouji_ht};

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/**
	 * The screen asks the press's state; the switch starts and stops it, the materials work only while it
	 * runs, each button sends its material and the press's reply highlights that button; once another
	 * screen takes its place, a reply no longer reaches it.
	 */
	@Test
	public void controlsTheOilPress() throws Exception {
		Devices.OIL.received.clear();
		final Activity y = SaoDiJiTest.open(R.id.Oil_all, Host.known(Devices.OIL, "榨油机"));
		final View on = y.findViewById(R.id.yuanyouji_oil_swite);
		Host.until(() -> on.isEnabled());
		assertEquals("- - - - - -", state(y));
		on.performClick();
		Host.until(() -> y.findViewById(R.id.yuanyouji_hs).isEnabled());
		for (int i = 0; i < BUTTONS.length; i++) {
			y.findViewById(BUTTONS[i]).performClick();
			// Each button takes two characters in the state string, so button i sits at index 2*i;
			// for i = 2 the expected string is "+ + # + + +".
			final String lit = "+ + + + + +".substring(0, 2 * i) + "#" + "+ + + + + +".substring(2 * i + 1);
			Host.until(() -> state(y).equals(lit));
		}
		on.performClick();
		Host.until(() -> !y.findViewById(R.id.yuanyouji_hs).isEnabled());
		StringBuilder codes = new StringBuilder();
		for (String f : new ArrayList<String>(Devices.OIL.received))
			codes.append(f.charAt(1) == 0xfe ? "?" : Integer.toHexString(f.charAt(4))).append(' ');
		assertEquals("? 1 5 6 7 8 9 a 2 ", codes.toString());
		// y is embedded in a parent activity, whose ctor_pright button puts another screen in its
		// place and destroys y.
		y.getParent().findViewById(R.id.ctor_pright).performClick();
		assertTrue(y.isDestroyed());
		// The toast count is reset first, so that it counts only what the broadcast causes, which
		// must be nothing.
		ShadowToast.reset();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(OilMachine.mOilMachineOn).putExtra("mac", Devices.OIL.mac));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Per material button: # highlighted, + enabled, - disabled. */
	private static String state(Activity y) {
		StringBuilder s = new StringBuilder();
		for (int id : BUTTONS) {
			View b = y.findViewById(id);
			s.append(s.length() > 0 ? " " : "").append(shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.huoshenga ? "#"
					: b.isEnabled() ? "+" : "-");
		}
		return s.toString();
	}
}
