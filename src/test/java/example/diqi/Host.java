package example.diqi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;
import com.xlwtech.util.XlwDevice;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.Devices;

/** For the tests: the host's part that Robolectric lacks, and waiting for replies over the stand-ins' sockets. */
public class Host {

	/**
	 * LocalActivityManager (ZhiLian, CtorActivicy) launches through ActivityThread, which at SDK 35 asks the
	 * package manager about SDK-sandbox activities, a call Robolectric does not serve; this turns that check off.
	 */
	public static void hostedActivities() {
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
		XlwLibrary.mDeviceListData.add(d);
		return d;
	}

	/** Searches the network until each of ds has answered. */
	public static void search(DeviceData... ds) throws InterruptedException {
		for (DeviceData d : ds)
			d.isOnline = false;
		XlwDevice.getInstance().DeviceSearch();
		for (final DeviceData d : ds)
			until(() -> d.isOnline);
	}

	/** Runs the main looper until c holds, for at most 15 s. */
	public static void until(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
