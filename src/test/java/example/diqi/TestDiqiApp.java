/*
 * Subclasses DiqiApp so that, before DiqiApp's own onCreate runs, the statics left by a previous
 * test are reset, the telephony device id is fixed, and an AOEService instance is created and
 * registered as the answer to a bind for its component. pump turns the service starts the SDK
 * requested into startCommand calls on that one instance and then idles the main looper. pumpUntil
 * repeats this every 50 ms.
 */
package example.diqi;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.push.AOEService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * DiqiApp on a host that does Android's part for the push SDK: it binds the SDK's service when the
 * SDK asks and delivers the service starts that the SDK requests. robolectric.properties makes it
 * the application of every test and of the start.
 */
public class TestDiqiApp extends DiqiApp {

	public static ServiceController<AOEService> push;

	@Override
	public void onCreate() {
		// each test's app shares the JVM (and the statics) of the tests before it: start it as a
		// new process would, with no push address or token of an earlier app
		Common.mAOIAddr = "";
		deviceToken = null;
		// A fixed device id, the same in every test and every run.
		shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		push = Robolectric.buildService(AOEService.class).create();
		// A bindService for AOEService's component then connects to the binder of the instance
		// created above.
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, AOEService.class), push.get().onBind(new Intent()));
		// Called last, so that whatever DiqiApp does in its onCreate already finds the resets and
		// the bind answer in place.
		super.onCreate();
	}

	/** Delivers the requested service starts and runs what waits on the main looper. */
	public static void pump() {
		Intent i;
		// Drains the queue of started services. Intents for other services are dropped, and every
		// delivered start uses flags 0 and startId 1.
		while ((i = shadowOf(push.get().getApplication()).getNextStartedService()) != null) {
			if (AOEService.class.getName().equals(i.getComponent().getClassName())) {
				push.withIntent(i).startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, for at most 30 s. */
	public static boolean pumpUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time. done is called after each pump, so a condition that the
		// last pump makes true is still seen.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			pump();
			if (done.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
