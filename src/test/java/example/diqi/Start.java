/*
 * Runs the app as a program as well as a test: main starts the devices, runs the single test
 * through JUnitCore and exits with 0 or 1. The test starts a PushServer and pumps the push service
 * until DiqiApp has a device token. It then starts a CloudServer, points Constant and the devices
 * at it, and launches the package's launcher activity. After waiting for the devices' search
 * replies, it prints the devices XlwLibrary found and the visible texts, and renders the decor
 * view at 480x800 into target/start.png, which is why drawing runs in NATIVE graphics mode.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, as a phone would: launches the manifest's launcher activity with
 * DiqiApp created (the push stand-in answers its SDK), prints the texts on screen and saves target/start.png.
 * Run: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) throws Exception {
		standin.Devices.start(); // the devices on loopback, before the app's search at start
		// JUnitCore honours @RunWith, so the test gets Robolectric's Android environment even when
		// started from main.
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		// The exit code is 0 only when the test passed, so a build step running main fails
		// otherwise.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		standin.PushServer push = new standin.PushServer();
		push.start();
		// pumpUntil gives up after 30 s and returns false. The start then goes on without a token,
		// and only the message is skipped.
		if (TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null)) {
			System.out.println("Push SDK registered, token " + DiqiApp.deviceToken);
		}
		// the cloud stand-in, with the app's cloud settings pointed at it
		standin.CloudServer cloud = new standin.CloudServer();
		cloud.start();
		com.cmcc.komectinnet.common.Constant.SERVER_IP = cloud.url();
		com.cmcc.komectinnet.common.Constant.PUBLIC_KEY = cloud.publicKey();
		cloud.reachDevices(push, DiqiApp.Appid); // commands sent through the cloud reach the devices
		// The launcher activity is taken from the manifest rather than named here.
		// getLaunchIntentForPackage returns null when there is none, and getComponent would then
		// throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("example.diqi");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		Thread.sleep(500); // the devices' answers to that search
		// Idling the main looper runs the callbacks the device layer posted there, so
		// mDeviceListData is filled before it is printed.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		for (com.valsavia.DeviceData d : com.valsavia.XlwLibrary.mDeviceListData)
			System.out.println("Found " + d.DeviceName + " " + d.mac + " (" + d.capability + ") at " + d.ip);
		View root = a.getWindow().getDecorView();
		System.out.println("Started " + cls.getSimpleName() + " with "
				+ RuntimeEnvironment.getApplication().getClass().getSimpleName() + "; on screen:");
		printTexts(root);
		// The decor view is not attached to a real window, so it is measured and laid out at
		// exactly 480x800; with a zero size, draw would produce nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth first. A visible TextView is printed and not descended into, and a hidden TextView is
	 * skipped. Any ViewGroup is walked whatever its own visibility, so a visible TextView inside a
	 * hidden group is still printed.
	 */
	private static void printTexts(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
