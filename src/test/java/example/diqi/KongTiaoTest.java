/*
 * Checks that each key on the air-con remote KongTiao sends its infrared command through the
 * gateway. A custom device with magicType 2, airtype 3 and airNumber 2 is saved under the
 * gateway's mac, so it appears in the Gw2irda row. Clicking that row opens CtorActivicy hosting
 * KongTiao. Eight key clicks must produce eight entries in Devices.GATEWAY.ir, in click order,
 * each starting with the expected control hex.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class KongTiaoTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** The air-con's home row opens KongTiao; each key sends its control frame for the stored code through the gateway. */
	@Test
	public void keysSendControlFrames() throws Exception {
		Host.hostedActivities();
		DeviceData gw = Host.known(Devices.GATEWAY, "网关");
		Host.search(gw);
		DeviceData ac = new DeviceData();
		ac.DeviceName = "客厅空调";
		ac.mac = gw.mac;
		ac.capability = gw.capability;
		ac.magicType = 2;
		ac.airtype = 3;
		ac.airNumber = 2;
		XlwLibrary.saveCustomDeviceListData(gw.mac, ac);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(R.id.Gw2irda_all)).getChildAt(0).performClick();
		CtorActivicy ctor = Robolectric.buildActivity(CtorActivicy.class, shadowOf(main).getNextStartedActivity()).setup().get();
		KongTiao kt = (KongTiao) Host.child(ctor);
		// Cleared after the screen is up, so only frames from the key clicks below are counted.
		Devices.GATEWAY.ir.clear();
		// Power is pressed first and last, so the array has eight clicks and eight expected
		// frames.
		int[] keys = {R.id.weizhi_swite, R.id.weizhi_moshi, R.id.weizhi_wendujia, R.id.weizhi_wendujian, R.id.weizhi_fengliang,
				R.id.weizhi_shoudongfengxiang, R.id.weizhi_zidongfengxiang, R.id.weizhi_swite};
		for (int k : keys)
			kt.findViewById(k).performClick();
		// temperature, fan, manual swing, auto swing, power, key, mode
		String[] ctrl = {"18010201010101", "18010201010202", "19010201010602", "18010201010702", "18020201010302",
				"18020301010402", "18020300010502", "18020300000102"};
		// Sending happens off the main thread, so the list size is polled before the list is read.
		Host.until(() -> Devices.GATEWAY.ir.size() == keys.length);
		List<String> sent = new ArrayList<String>();
		// Only the first 22 hex characters are compared: 8 for the shared prefix plus 14 for the
		// control part; the rest of each frame is not checked.
		for (String h : Devices.GATEWAY.ir)
			sent.add(h.substring(0, 22));
		// The same 8-character prefix is put in front of every expected control part, giving 8 +
		// 14 = 22 characters to match each sent substring.
		for (int i = 0; i < ctrl.length; i++)
			ctrl[i] = "30010007" + ctrl[i];
		assertEquals(Arrays.asList(ctrl), sent);
	}
}
