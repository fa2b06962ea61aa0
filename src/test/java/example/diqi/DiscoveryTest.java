/*
 * Tests device discovery from MainActivity. At start, the socket from standin.Devices, unknown
 * until then, is added with its address, did and dkey, and is then sent a setvar command. A robot
 * saved under a name is reached only after a connectivity broadcast reports Wi-Fi as connected
 * with no mobile network. The robot's home row then shows the saved name.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** At start a new socket is added; when Wi-Fi connects (on a Wi-Fi-only device) a saved robot is found and the home row shows it. */
	@Test
	public void findsDevicesAtStartAndOnWifi() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until(() -> XlwLibrary.getDeviecedata(Devices.SOCKET.mac) != null);
		DeviceData s = XlwLibrary.getDeviecedata(Devices.SOCKET.mac);
		// One joined string checks the name, ip, online flag, did and dkey at once; the name is
		// the one the app gives a new socket.
		assertEquals("插座|127.0.0.1|true|10001|k10001", s.DeviceName + "|" + s.ip + "|" + s.isOnline + "|" + s.did + "|" + s.dkey);
		Host.until(() -> Devices.SOCKET.received.toString().contains("cmd=setvar,oid=" + Devices.SOCKET.mac + ",otype=socket@svworld,time="));
		// The robot is not saved yet, so the search at start must not add it.
		assertNull(XlwLibrary.getDeviecedata(Devices.ROBOT.mac));

		final DeviceData r = Host.known(Devices.ROBOT, "客厅扫地机");
		Context app = RuntimeEnvironment.getApplication();
		// Wi-Fi connected, no mobile network and DHCP info set give the state of a Wi-Fi-only
		// device; the broadcast then starts the new search.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.until(() -> r.isOnline);
		assertEquals("127.0.0.1", r.ip);
		// The did must come from the device's answer, since known() sets only the mac, capability
		// and name.
		assertEquals(Devices.ROBOT.did, r.did);
		LinearLayout robots = (LinearLayout) main.findViewById(R.id.Robot_all);
		Host.until(() -> "客厅扫地机".equals(((TextView) robots.getChildAt(0).findViewById(R.id.inte_text1)).getText().toString()));
	}
}
