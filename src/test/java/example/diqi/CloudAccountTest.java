/*
 * Exercises the app's account flows against a local server from standin.CloudServer: requesting an
 * SMS code, registering, logging in with device sync, binding local devices at the first login,
 * unbinding on delete, and merging a server device list. Each test gets a fresh server whose url
 * and public key are written into Constant before any screen is built. The session token and login
 * flag are cleared so that no test sees another's login. The local until helper idles the main
 * looper between short sleeps so that network callbacks posted to it run.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.komectinnet.common.Constant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The account jobs against the cloud stand-in: SMS code, register, log in and sync, unbind on delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

	/**
	 * Recreated for every test; its binds() and lastCode() record what the app sent, and the
	 * assertions read them.
	 */
	private standin.CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = new standin.CloudServer();
		cloud.start();
		// Constant is static, so these must be set before any screen or helper sends a request.
		Constant.SERVER_IP = cloud.url();
		Constant.PUBLIC_KEY = cloud.publicKey();
		Session.setAccessToken(null);
		DiqiApp.setLogin(false);
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	@Test
	public void smsCode() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_text_exit).performClick();
		MainActivityDIqi entry = Host.follow(main, MainActivityDIqi.class);
		entry.findViewById(R.id.uis_zhuce).performClick();
		RegisterActivity reg = Host.follow(entry, RegisterActivity.class);
		reg.findViewById(R.id.uizh_hxdxyzm).performClick();
		// With no phone entered, the screen refuses locally with a toast.
		assertEquals("手机号码为空", ShadowToast.getTextOfLatestToast());
		reg.etPhone.setText("13900000001");
		reg.findViewById(R.id.uizh_hxdxyzm).performClick();
		until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(cloud.lastCode("13900000001"));
	}

	@Test
	public void register() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		reg.etPhone.setText("13900000002");
		reg.findViewById(R.id.uizh_hxdxyzm).performClick();
		until(() -> cloud.lastCode("13900000002") != null);
		String code = cloud.lastCode("13900000002");
		reg.etPassword.setText("secret");
		// Picks a code that always differs from the real one: 111111 if the server's code is
		// 000000, otherwise 000000.
		reg.etCaptchas.setText(code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.uizh_sjhzc).performClick();
		until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected code must not move on to another screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
		// registered nobody: the same phone can still register (the server refuses a second one)
		reg.etCaptchas.setText(code);
		reg.findViewById(R.id.uizh_sjhzc).performClick();
		until(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		Host.follow(reg, LoginActivity.class);
	}

	@Test
	public void loginSyncsDevices() throws Exception {
		String token = Host.signUp(cloud, "13900000003");
		// Binds one device to the account directly so the server already lists it; this is the
		// bind count of 1 that login later raises to 2.
		DiqiApp.mHelper.bind(token, "did-0B0B", "key", remark("0B0B", "1"), "", null);
		until(() -> cloud.binds().size() == 1);
		Host.local("0A0A", "robot@svworld", "客厅扫地机");
		standin.PushServer push = new standin.PushServer();
		push.start();
		// Login sends the push token, so the test first waits until a push server has delivered
		// one to the app.
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		push.stop();
		MainActivityDIqi entry = Robolectric.buildActivity(MainActivityDIqi.class).setup().get();
		entry.findViewById(R.id.uis_denglu).performClick();
		LoginActivity login = Host.follow(entry, LoginActivity.class);
		login.findViewById(R.id.ui_button).performClick();
		// Empty fields are checked before any request and give the check-parameters message.
		assertEquals(DiqiApp.getIdString(R.string.hello_checkparm), ShadowToast.getTextOfLatestToast());
		login.etAccount.setText("13900000003");
		login.etPassword.setText("wrong");
		login.findViewById(R.id.ui_button).performClick();
		until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves the user logged out and on the login screen.
		assertFalse(DiqiApp.getLogin() || login.isFinishing());
		login.etPassword.setText("secret");
		login.findViewById(R.id.ui_button).performClick();
		// A successful login both closes the screen and binds the local 0A0A robot that the server
		// did not list, which makes two binds.
		until(() -> login.isFinishing() && cloud.binds().size() == 2);
		assertNotNull(Session.getAccessToken());
		// XlwLibrary's login flag is private, so it is read by reflection.
		Field xlwLogin = XlwLibrary.class.getDeclaredField("isLogin");
		xlwLogin.setAccessible(true);
		assertTrue(DiqiApp.getLogin() && xlwLogin.getBoolean(null));
		assertEquals(remark("0A0A", "0"), cloud.binds().get(1).get("remark"));
		MainActivity main = Host.follow(login, MainActivity.class);
		assertEquals("客厅扫地机", firstText(main.mLinearLayoutRobot));
		// The server-listed 0B0B, with devTypeId 1, shows in the oil row under the name the app
		// gives that type.
		assertEquals("原油机", firstText(main.mLinearLayoutOil));
	}

	/** A new account (the cloud lists no device for it) binds the phone's devices at its first login, and at no later one. */
	@Test
	public void firstLoginBindsLocalDevices() throws Exception {
		Host.signUp(cloud, "13900000006");
		// A dkey of its own checks that the stored key is what gets sent, rather than one built
		// from the mac.
		Host.local("0E0E", "socket@svworld", "插座").dkey = "key/r0E0E/n";
		Host.local("0F0F", "robot@svworld", "扫地机");
		Host.appLogin("13900000006");
		until(() -> cloud.binds().size() == 2);
		Set<String> binds = new HashSet<>();
		for (Map<String, String> b : cloud.binds())
			binds.add(b.get("did") + " " + b.get("dkey") + " " + b.get("remark"));
		// The socket is bound with devTypeId 2 and the robot with 0; the binds are compared as a
		// set so their order does not matter.
		assertEquals(Set.of("did-0E0E key/r0E0E/n " + remark("0E0E", "2"), "did-0F0F key-0F0F " + remark("0F0F", "0")), binds);
		// Each bind logs once under the bind tag, so a second login that bound again would raise
		// this count.
		assertEquals(2, ShadowLog.getLogsForTag("bind").size());
		LoginActivity again = Host.appLogin("13900000006");
		assertTrue(again.isFinishing());
		assertEquals(2, ShadowLog.getLogsForTag("bind").size());
	}

	@Test
	public void deleteUnbinds() throws Exception {
		String token = Host.signUp(cloud, "13900000004");
		Session.setAccessToken(token);
		DiqiApp.setLogin(true);
		DeviceData d = Host.local("0C0C", "robot@svworld", "扫地机器人");
		DiqiApp.mHelper.bind(token, d.did, d.dkey, remark("0C0C", "0"), "", null);
		until(() -> cloud.binds().size() == 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.mLinearLayoutRobot.getChildAt(0).performLongClick();
		KongTiaoSanShu screen = Host.follow(main, KongTiaoSanShu.class);
		screen.findViewById(R.id.parameter_check_shanchu).performClick();
		// Delete asks first, and the dialog's yes button triggers the unbind and the local
		// removal.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialoa_shi).performClick();
		until(() -> cloud.binds().isEmpty());
		assertNull(XlwLibrary.getDeviecedata("0C0C"));
	}

	/** getUesDeviceCallBack: server list merged into the local one by mac, then unlisted locals bound. */
	@Test
	public void mergeRules() throws Exception {
		Session.setAccessToken(Host.signUp(cloud, "13900000005"));
		DeviceData known = Host.local("0A0A", "robot@svworld", "我的机器人");
		Host.local("0D0D", "oil@svworld", "我的油机");
		// d1 matches the local robot 0A0A and is online; d2, d3 and d4 carry unknown macs with
		// type ids 2, 3 and -1; d5 has an empty remark.
		JsonArray list = new JsonArray();
		list.add(entry("d1", true, remark("0A0A", "0")));
		list.add(entry("d2", false, remark("0B0B", "2")));
		list.add(entry("d3", false, remark("0C0C", "3")));
		list.add(entry("d4", false, remark("0E0E", "-1")));
		list.add(entry("d5", true, ""));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The callback is fed by hand with result 1200, which takes the merge path; the reply with
		// 1403 further down takes the failure path.
		login.new getUesDeviceCallBack().callback("{\"result\":1200,\"desc\":\"\",\"devices\":" + list + "}");
		assertTrue(known.isOnline);
		assertEquals("我的机器人", known.DeviceName);
		// Two local devices plus d2, d3 and d4 make five, because d1 merges into the existing
		// robot.
		assertEquals(5, XlwLibrary.mDeviceListData.size()); // the entry without remark is left out
		// New entries get their name and capability from devTypeId: 2 gives the socket, 3 the
		// gateway capability and -1 wplug.
		assertEquals("插座", XlwLibrary.getDeviecedata("0B0B").DeviceName);
		assertEquals("socket@svworld", XlwLibrary.getDeviecedata("0B0B").capability);
		assertEquals("gw2irda@svworld", XlwLibrary.getDeviecedata("0C0C").capability);
		assertEquals("wplug", XlwLibrary.getDeviecedata("0E0E").capability);
		until(() -> login.isFinishing() && cloud.binds().size() == 1);
		// The extra wait lets any unwanted second bind arrive before the count is checked.
		Thread.sleep(300);
		assertEquals(1, cloud.binds().size()); // only the local device the server did not list
		// The oil press 0D0D is bound with devTypeId 1.
		assertEquals(remark("0D0D", "1"), cloud.binds().get(0).get("remark"));

		// a failed list binds every local device and opens the main screen over this one
		XlwLibrary.mDeviceListData.clear();
		Host.local("0F0F", "socket@svworld", "插座");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.new getUesDeviceCallBack().callback("{\"result\":1403,\"desc\":\"token无效\"}");
		until(() -> cloud.binds().size() == 2);
		assertEquals(remark("0F0F", "2"), cloud.binds().get(1).get("remark"));
		Host.follow(again, MainActivity.class);
		// On the failure path the login screen stays open beneath MainActivity.
		assertFalse(again.isFinishing());
	}

	/**
	 * Builds the remark JSON that is sent with a bind, for example {"mac":"0A0A","devTypeId":"0"}.
	 */
	private static String remark(String mac, String devTypeId) {
		JsonObject o = new JsonObject();
		o.addProperty("mac", mac);
		o.addProperty("devTypeId", devTypeId);
		return o.toString();
	}

	/**
	 * One device entry in the format of the server's device list.
	 */
	private static JsonObject entry(String did, boolean status, String remark) {
		JsonObject o = new JsonObject();
		o.addProperty("did", did);
		o.addProperty("status", status);
		o.addProperty("remark", remark);
		return o;
	}

	private static String firstText(LinearLayout row) {
		return ((TextView) row.getChildAt(0).findViewById(R.id.inte_text1)).getText().toString();
	}

	/**
	 * Waits for up to 200 rounds of 25 ms, about 5 s, and then fails unless done holds.
	 */
	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
