/*
 * Exercises the settings screen KongTiaoSanShu, which opens on a long press of a home row. The
 * robot's settings show its state, did and key; renaming returns to MainActivity and relabels the
 * row. Deleting, after the dialog, removes the robot's DeviceData, records its mac in
 * mBackItemName and brings back the placeholder row. A long press on the oil placeholder only
 * toasts. A custom air-con saved under the gateway mac can be renamed while the gateway keeps its
 * own name. The helpers idle the main looper so that posted work is done before each check.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class KongTiaoSanShuTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** Long press on home rows (only the settings open, no click): the robot's state, did and dkey, rename and delete; a gateway's air-con renamed. */
	@Test
	public void renamesAndDeletesDevices() throws Exception {
		// The gateway and the robot both answer one search, so MainActivity lists both rows.
		DeviceData gw = Host.known(Devices.GATEWAY, "网关");
		Host.search(Host.known(Devices.ROBOT, "扫地机"), gw);
		// ac shares the gateway's mac and capability; magicType 2 is the value SBSZ stores for an
		// air-con, and it puts this device in the Gw2irda row.
		DeviceData ac = new DeviceData();
		ac.DeviceName = "空调";
		ac.mac = gw.mac;
		ac.capability = gw.capability;
		ac.magicType = 2;
		XlwLibrary.saveCustomDeviceListData(gw.mac, ac);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		KongTiaoSanShu set = settings(main, R.id.Robot_all);
		// The three fields are joined with spaces, so one assertion covers state, did and key
		// together.
		assertEquals("在线 10002 k10002", text(set, R.id.parameter_t2) + " " + text(set, R.id.parameter_did) + " " + text(set, R.id.parameter_key));
		rename(set, "书房扫地机");
		assertEquals("书房扫地机", row(main, R.id.Robot_all));

		set = settings(main, R.id.Robot_all);
		set.findViewById(R.id.parameter_check_shanchu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialoa_shi).performClick();
		// The confirmed delete is posted work, so the looper is idled before the test checks that
		// the settings screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(set.isFinishing());
		assertNull(XlwLibrary.getDeviecedata(Devices.ROBOT.mac));
		// The deleted robot's mac becomes the first entry of mBackItemName.
		assertEquals(Devices.ROBOT.mac, XlwLibrary.mBackItemName.get(0).mac);
		// With no robot left, the row falls back to the "扫地机器人" placeholder label that
		// MainActivityTest expects on an empty home screen.
		assertEquals("扫地机器人", row(main, R.id.Robot_all));
		// A long press on the oil placeholder only toasts hello_fpeizhi; no activity is started.
		longPress(((LinearLayout) main.findViewById(R.id.Oil_all)).getChildAt(0));
		assertEquals(main.getString(R.string.hello_fpeizhi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		rename(settings(main, R.id.Gw2irda_all), "卧室空调");
		assertEquals("卧室空调", row(main, R.id.Gw2irda_all));
		// The rename changes only the custom device; the gateway's own DeviceData keeps "网关" even
		// though both share a mac.
		assertEquals("网关", XlwLibrary.getDeviecedata(gw.mac).DeviceName);
	}

	/**
	 * Asking for a second intent and getting null proves that the long press started only the
	 * settings screen and not the row's click target as well.
	 */
	private static KongTiaoSanShu settings(MainActivity main, int rowId) {
		longPress(((LinearLayout) main.findViewById(rowId)).getChildAt(0));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNull(shadowOf(main).getNextStartedActivity());
		return Robolectric.buildActivity(KongTiaoSanShu.class, next).setup().get();
	}

	/** A finger held on v past the long-press time, then lifted. */
	private static void longPress(View v) {
		// Down and up share the down time t, so they form one gesture; idling one second passes
		// the default long-press timeout, which is shorter than that.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The up event is stamped with the current uptime, so the gesture lasts the idled second;
		// the final idle runs anything posted on release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Confirming idles the looper and then consumes the MainActivity intent that settings starts,
	 * so that intent is not left over for later checks.
	 */
	private static void rename(KongTiaoSanShu set, String name) {
		((EditText) set.findViewById(R.id.parameter_name)).setText(name);
		set.findViewById(R.id.parameter_check_queren).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads the label of the first entry in a home row.
	 */
	private static String row(MainActivity main, int rowId) {
		View row = ((LinearLayout) main.findViewById(rowId)).getChildAt(0);
		return ((TextView) row.findViewById(R.id.inte_text1)).getText().toString();
	}

	private static String text(KongTiaoSanShu set, int id) {
		return ((TextView) set.findViewById(id)).getText().toString();
	}
}
