/*
 * Drives device screens while every device is marked off, so commands go through the cloud. Before
 * each test, a CloudServer and a PushServer are started and Constant.SERVER_IP and PUBLIC_KEY are
 * pointed at the cloud. The test then waits for DiqiApp's device token, signs up a new account and
 * logs in; logging in binds every known device. sent() reads the last command the cloud recorded
 * for a device's did. After reachDevices, the devices' replies come back by push and update the
 * screens. The tests cover the socket, the oil press, the infrared robot, text versus hex command
 * forms, and the refusal while logged out.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cmcc.komectinnet.common.Constant;
import com.valsavia.DeviceData;
import com.valsavia.OilMachine;
import com.valsavia.SweepingMachine;
import com.valsavia.XlwLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.CloudServer;
import standin.Devices;
import standin.PushServer;

/** Devices off the local network (known from the cloud, ip "0") are controlled through the cloud; replies come by push. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	private CloudServer cloud;
	private PushServer push;

	@BeforeClass
	public static void devices() throws Exception {
		// Every device has off set for the whole class, so none answers directly and control has
		// to take the cloud path.
		Devices.start();
		for (Devices.Device d : Devices.ALL)
			d.off = true;
	}

	@Before
	public void logIn() throws Exception {
		cloud = new CloudServer();
		cloud.start();
		// Both are set before signing up and logging in, so the app's requests go to this test's
		// server.
		Constant.SERVER_IP = cloud.url();
		Constant.PUBLIC_KEY = cloud.publicKey();
		push = new PushServer();
		push.start();
		// pumpUntil returns false when it times out, hence the assertTrue.
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		Host.signUp(cloud, "13900000031");
		// Each device is made known under its capability as name, and did and dkey are copied in;
		// did is the key the cloud's commands are matched on in sent().
		for (Devices.Device d : Devices.ALL) {
			DeviceData k = Host.known(d, d.capability);
			k.did = d.did;
			k.dkey = d.dkey;
		}
		Host.appLogin("13900000031"); // a new account: the login binds the phone's devices
		// Waits for one bind per device, so every did is bound before any command is sent.
		Host.until(() -> cloud.binds().size() == Devices.ALL.length);
		Host.hostedActivities();
	}

	@After
	public void stop() {
		cloud.stop();
		push.stop();
	}

	/** The socket's switch goes to the cloud as the device's command; the device's reply pushed back turns the icon. */
	@Test
	public void socketThroughCloudAndPush() throws Exception {
		// With the app's Appid, the cloud can answer through push; that push is what turns the
		// icon below.
		cloud.reachDevices(push, DiqiApp.Appid);
		Devices.SOCKET.on = false;
		CtorActivicy ctor = open(R.id.Socket_all);
		ListView list = (ListView) Host.child(ctor).findViewById(R.id.chazuo_list);
		switchIcon(list).performClick();
		assertTrue(TestDiqiApp.pumpUntil(() -> icon(list) == R.drawable.chazuokai));
		// The command text carries the socket's mac and ends in \r\n, exactly as the cloud
		// received it.
		assertEquals("xcmd_req:100:cmd=plugon,oid=" + Devices.SOCKET.mac + ",opass=888888,\r\n", sent(Devices.SOCKET));
		switchIcon(list).performClick();
		assertTrue(TestDiqiApp.pumpUntil(() -> icon(list) == R.drawable.chazuoguan));
		// After switching off, the socket's own flag is false as well, so the command reached the
		// device and did not only change the icon.
		assertFalse(Devices.SOCKET.on);
	}

	/** The oil press's frames go to the cloud as hex and its replies, pushed back as hex, drive its screen. */
	@Test
	public void oilPressThroughCloudAndPush() throws Exception {
		cloud.reachDevices(push, DiqiApp.Appid);
		Devices.OIL.on = false;
		CtorActivicy ctor = open(R.id.Oil_all);
		Activity oil = Host.child(ctor);
		// The switch becomes enabled only after the state reply arrives, and at that point the
		// state query is the last frame the cloud took.
		assertTrue(TestDiqiApp.pumpUntil(() -> oil.findViewById(R.id.yuanyouji_oil_swite).isEnabled()));
		assertEquals(DiqiApp.byte2hex(OilMachine.getSearchMachineStat(false)), sent(Devices.OIL));
		oil.findViewById(R.id.yuanyouji_oil_swite).performClick();
		assertTrue(TestDiqiApp.pumpUntil(() -> oil.findViewById(R.id.yuanyouji_hs).isEnabled()));
		assertEquals(DiqiApp.byte2hex(OilMachine.getMachineOn_Off(true)), sent(Devices.OIL));
		oil.findViewById(R.id.yuanyouji_hs).performClick();
		// Polled rather than asserted at once, since the control frame reaches the cloud
		// asynchronously.
		assertTrue(TestDiqiApp.pumpUntil(() -> sent(Devices.OIL).equals(DiqiApp.byte2hex(OilMachine.getMachineControl((byte) 5)))));
	}

	/** A robot behind the gateway: its infrared commands go as text, a frame with none (suction) as hex. */
	@Test
	public void infraredRobotThroughCloud() throws Exception {
		Host.infraredRobot();
		Activity robot = Host.child(open(R.id.Gw2irda_all));
		robot.findViewById(R.id.saodiji_switch).performClick();
		// The infrared power command is compared as getConAirCmd text, while suction, having no
		// infrared command, is compared as the hex of its bytes.
		Host.until(() -> XlwLibrary.getConAirCmd(155, SweepingMachine.mMachineOn_Off).equals(sent(Devices.GATEWAY)));
		robot.findViewById(R.id.saodiji_suction).performClick();
		Host.until(() -> DiqiApp.byte2hex(SweepingMachine.getMachineBigSuction()).equals(sent(Devices.GATEWAY)));
	}

	/** Robot frames go as hex, air-con and timer commands as text; logged out, a toast and nothing sent. */
	@Test
	public void commandFormsAndLogin() throws Exception {
		// An air-con saved under the gateway gives CtorActivicy an air-con page to step to below.
		DeviceData ac = new DeviceData();
		ac.DeviceName = "客厅空调";
		ac.mac = Devices.GATEWAY.mac;
		ac.capability = Devices.GATEWAY.capability;
		ac.magicType = 2;
		ac.airtype = 0;
		ac.airNumber = 1;
		XlwLibrary.saveCustomDeviceListData(ac.mac, ac);
		CtorActivicy ctor = open(R.id.Robot_all);
		Host.until(() -> "aafedfde0000000000000000bbfa".equals(sent(Devices.ROBOT))); // state query
		Host.child(ctor).findViewById(R.id.saodiji_switch).performClick();
		Host.until(() -> "aafddfde0100000000000000bbfa".equals(sent(Devices.ROBOT)));

		// Each ctor_pright press moves the hosted screen on; after two presses it shows the
		// air-con keys, and after a third the socket list.
		ctor.findViewById(R.id.ctor_pright).performClick();
		ctor.findViewById(R.id.ctor_pright).performClick();
		Host.child(ctor).findViewById(R.id.weizhi_swite).performClick();
		// Only the command's form is checked: an irdatx whose data is lowercase hex starting with
		// 30.
		Host.until(() -> sent(Devices.GATEWAY).matches("xcmd_req:176:cmd=irdatx,data=30[0-9a-f]+,\r\n"));

		ctor.findViewById(R.id.ctor_pright).performClick();
		ListView list = (ListView) Host.child(ctor).findViewById(R.id.chazuo_list);
		shadowOf(list).populateItems();
		// A long click on the socket row leads to ChaZuoSanShu, then Timing, then Addtiming; each
		// screen is built from the intent the previous one started.
		list.getChildAt(0).performLongClick();
		ChaZuoSanShu socket = follow(ChaZuoSanShu.class);
		socket.findViewById(R.id.chazuosanshu_relati_dings).performClick();
		Timing timing = follow(Timing.class);
		timing.findViewById(R.id.timing_image_zengjia).performClick();
		Addtiming add = follow(Addtiming.class);
		add.findViewById(R.id.addtiming_check_wancheng).performClick();
		Host.until(() -> sent(Devices.SOCKET).startsWith("xcmd_req:102:cmd=timerset,"));

		// With login cleared, the same button must toast and send nothing; the 300 ms sleep plus
		// idling gives any late send time to land before the count is compared.
		DiqiApp.setLogin(false);
		int n = cloud.commands().size();
		add.findViewById(R.id.addtiming_check_wancheng).performClick();
		assertEquals("需要登录才能使用远程操作", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, cloud.commands().size());
	}

	private CtorActivicy open(int row) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(row)).getChildAt(0).performClick();
		return Robolectric.buildActivity(CtorActivicy.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	// the last command the cloud took for the device, "" for none
	private String sent(Devices.Device d) {
		// Entries are [did, command] pairs; scanning from the end returns the newest match.
		List<String[]> c = cloud.commands();
		for (int i = c.size() - 1; i >= 0; i--)
			if (c.get(i)[0].equals(d.did))
				return c.get(i)[1];
		return "";
	}

	/**
	 * Reads the next intent from the application's shadow, so it works whichever activity started
	 * it, and checks the class before building it.
	 */
	private static <T extends Activity> T follow(Class<T> cls) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * populateItems builds the list rows, which Robolectric does not lay out by itself; the first
	 * row's switch icon is returned.
	 */
	private static ImageView switchIcon(ListView list) {
		shadowOf(list).populateItems();
		return (ImageView) list.getChildAt(0).findViewById(R.id.intellist_open);
	}

	/**
	 * The icon is identified by the resource id its drawable came from.
	 */
	private static int icon(ListView list) {
		return shadowOf(switchIcon(list).getDrawable()).getCreatedFromResId();
	}
}
