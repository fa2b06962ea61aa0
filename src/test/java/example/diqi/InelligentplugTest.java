/*
 * Checks the socket list against Devices.SOCKET. The screen is opened from the home row, and the
 * test waits until the row's icon matches the socket's on state. It then switches the socket off
 * through the icon. After the socket is marked off, another send must end in the "device offline"
 * toast. Every check after a click goes through Host.until, because the icon and the toast change
 * only once the device has answered.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class InelligentplugTest {

	@BeforeClass
	public static void devices() throws Exception {
		// Devices are started once for the class, and the socket starts on, so the first icon the
		// test waits for is chazuokai.
		Devices.start();
		Devices.SOCKET.on = true;
	}

	/** The socket row shows the device's state, switches it, follows its notify, and toasts a send it cannot take. */
	@Test
	public void switchesSocketOnTheDevice() throws Exception {
		Host.hostedActivities();
		// The socket's DeviceData exists only after discovery, so it is polled for before it is
		// read; d is kept so its isNet flag can be watched later.
		Host.until(() -> XlwLibrary.getDeviecedata(Devices.SOCKET.mac) != null);
		final DeviceData d = XlwLibrary.getDeviecedata(Devices.SOCKET.mac);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(R.id.Socket_all)).getChildAt(0).performClick();
		CtorActivicy ctor = Robolectric.buildActivity(CtorActivicy.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) Host.child(ctor).findViewById(R.id.chazuo_list);
		Host.until(() -> icon(list) == R.drawable.chazuokai);
		switchIcon(list).performClick();
		Host.until(() -> icon(list) == R.drawable.chazuoguan);
		assertFalse(Devices.SOCKET.on);

		// After off is set, the click waits until d.isNet holds; the toast is then polled, since
		// it appears only when the send has failed.
		Devices.SOCKET.off = true;
		Host.until(() -> d.isNet);
		switchIcon(list).performClick();
		Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("device offline", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * populateItems is called on every lookup because Robolectric does not lay out ListView rows
	 * by itself, so the first row is rebuilt from the adapter's current data.
	 */
	private static ImageView switchIcon(ListView list) {
		shadowOf(list).populateItems();
		return (ImageView) list.getChildAt(0).findViewById(R.id.intellist_open);
	}

	/**
	 * The icon is compared by the resource id its drawable was made from, read through the
	 * drawable's shadow.
	 */
	private static int icon(ListView list) {
		return shadowOf(switchIcon(list).getDrawable()).getCreatedFromResId();
	}
}
