/*
 * Helpers shared by the Robolectric tests: seeding XlwLibrary's device list, searching until
 * devices answer, waiting on the main looper, following started activities, and signing up or
 * logging in against the cloud server. until is the wait used throughout; it idles the main looper
 * between 20 ms sleeps so that callbacks posted from network threads run on the test thread. The
 * seeding methods change XlwLibrary's static list directly, so they must run before the screen
 * that reads it is built.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;
import com.xlwtech.util.XlwDevice;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.Devices;
import standin.PushServer;

/** For the tests: the host's part that Robolectric lacks, and waiting for replies over the stand-ins' sockets. */
public class Host {

	/**
	 * LocalActivityManager (ZhiLian, CtorActivicy) launches through ActivityThread, which at SDK 35 asks the
	 * package manager about SDK-sandbox activities, a call Robolectric does not serve; this turns that check off.
	 */
	public static void hostedActivities() {
		// Wraps the real flags so that only the sandbox flag is overridden and every other flag
		// keeps its value; the static field stays replaced for the rest of the run.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** The activity that g hosts now; Robolectric's getParent() answers only what it is told, so it is told g. */
	public static Activity child(ActivityGroup g) {
		Activity a = g.getLocalActivityManager().getCurrentActivity();
		shadowOf(a).setParent(g);
		return a;
	}

	/** Puts a stand-in device in the saved device list under name, as an earlier run of the app would have. */
	public static DeviceData known(Devices.Device device, String name) {
		DeviceData d = new DeviceData();
		d.mac = device.mac;
		d.capability = device.capability;
		d.DeviceName = name;
		// Added without a did, dkey or online flag; the device's answer to a search fills these
		// in.
		XlwLibrary.mDeviceListData.add(d);
		return d;
	}

	/** Puts a device found earlier (did "did-" + mac, dkey "key-" + mac) in the saved device list. */
	public static DeviceData local(String mac, String capability, String name) {
		DeviceData d = new DeviceData();
		d.mac = mac;
		d.did = "did-" + mac;
		d.dkey = "key-" + mac;
		d.capability = capability;
		d.DeviceName = name;
		XlwLibrary.mDeviceListData.add(d);
		return d;
	}

	/** Stores an infrared robot (magic type 0) behind the gateway stand-in, as SBSZ's robot page does. */
	public static void infraredRobot() {
		DeviceData r = new DeviceData();
		r.DeviceName = "红外扫地机";
		r.mac = Devices.GATEWAY.mac;
		r.capability = Devices.GATEWAY.capability;
		r.magicType = 0;
		XlwLibrary.saveCustomDeviceListData(r.mac, r);
	}

	/** Searches the network until each of ds has answered. */
	public static void search(DeviceData... ds) throws InterruptedException {
		// Clearing isOnline first makes each wait depend on an answer to this search, not to an
		// earlier one.
		for (DeviceData d : ds)
			d.isOnline = false;
		XlwDevice.getInstance().DeviceSearch();
		for (final DeviceData d : ds)
			until(() -> d.isOnline);
	}

	/** Runs the main looper until c holds, for at most 15 s. */
	public static void until(BooleanSupplier c) throws InterruptedException {
		// The deadline is checked only while c is false, so a condition that already holds returns
		// at once without idling the looper.
		for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The activity that from started next, which must be a cls, created and shown. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Class names are compared so that a wrong next screen fails with both names shown.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Registers the phone with password "secret" through CloudHelper and returns a login token. */
	public static String signUp(CloudServer cloud, String phone) throws Exception {
		// The code is read back from the server rather than from a callback, so null is passed.
		DiqiApp.mHelper.getValidateCode(phone, null);
		until(() -> cloud.lastCode(phone) != null);
		String[] r = new String[1];
		// The registration reply is waited for but not checked; the login that follows depends on
		// it having succeeded.
		DiqiApp.mHelper.registerByUser(null, null, phone, "secret", cloud.lastCode(phone), a -> r[0] = a);
		until(() -> r[0] != null);
		return login(phone);
	}

	/**
	 * Logs phone in with password "secret" through LoginActivity, as the user does, with the push token the
	 * push stand-in gives (started here unless the app has one), until the screen has opened MainActivity.
	 */
	public static LoginActivity appLogin(String phone) throws Exception {
		if (DiqiApp.deviceToken == null) {
			PushServer push = new PushServer();
			push.start();
			assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
			push.stop();
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.etAccount.setText(phone);
		login.etPassword.setText("secret");
		login.findViewById(R.id.ui_button).performClick();
		// Waits for the first started activity, then clears the list so that a later follow sees
		// only new starts.
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		shadowOf(login).clearNextStartedActivities();
		return login;
	}

	/**
	 * Logs in through DiqiApp.mHelper with a fixed push token and returns the token field of the
	 * JSON reply.
	 */
	public static String login(String phone) throws Exception {
		String[] r = new String[1];
		DiqiApp.mHelper.login(null, null, phone, "secret", "push-token", DiqiApp.Appid, a -> r[0] = a);
		until(() -> r[0] != null);
		return new Gson().fromJson(r[0], JsonObject.class).get("token").getAsString();
	}
}
