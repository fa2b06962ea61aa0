/*
 * Checks the home screen without any devices. The package's launch intent must resolve to
 * MainActivity, running under DiqiApp. The three rows show their placeholder labels, and the exit
 * and setup links start MainActivityDIqi and SheZhi. One back press only toasts and keeps the
 * activity open. Once the activity is destroyed, no receiver is left for DiqiApp.mRefuseData.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsHomeWithRowsAndItsTwoLinks() {
		// The application Robolectric builds from the manifest must be DiqiApp.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DiqiApp);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("example.diqi");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity a = home.get();

		assertEquals("扫地机器人", rowText(a, R.id.Robot_all));
		assertEquals("榨油机", rowText(a, R.id.Oil_all));
		assertEquals(a.getString(R.string.main_chazuo), rowText(a, R.id.Socket_all));

		a.findViewById(R.id.main_text_exit).performClick();
		assertEquals(MainActivityDIqi.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.main_text_setuthe).performClick();
		assertEquals(SheZhi.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A single back press toasts main_againexit and does not finish the activity.
		a.onBackPressed();
		assertEquals(a.getString(R.string.main_againexit), ShadowToast.getTextOfLatestToast());
		assertTrue(!a.isFinishing());
		// After destroy, no receiver matches the mRefuseData action, so the registration ends with
		// the activity.
		home.destroy();
		assertFalse(shadowOf(a.getApplication()).hasReceiverForIntent(new Intent(DiqiApp.mRefuseData)));
	}

	/**
	 * Package-visible so other tests can read a row's first-entry label; the row must have at
	 * least one child.
	 */
	static String rowText(Activity a, int row) {
		LinearLayout l = (LinearLayout) a.findViewById(row);
		return ((TextView) l.getChildAt(0).findViewById(R.id.inte_text1)).getText().toString();
	}
}
