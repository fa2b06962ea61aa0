/*
 * Drives the socket settings screen end to end: the home socket row opens CtorActivicy, a long
 * press on its list entry starts ChaZuoSanShu, and the test renames and then deletes the socket
 * there. Devices.start runs once per class before any test. Host.hostedActivities must run before
 * CtorActivicy is built so that its hosted list activity can launch. After each change the host is
 * cycled from pause back to resume so the list is rebuilt from XlwLibrary's data.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class ChaZuoSanShuTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** Long press on a socket: rename it (the list follows), then delete it after the question (to the back list). */
	@Test
	public void renamesAndDeletesSocket() throws Exception {
		Host.hostedActivities();
		// The socket exists only once discovery has added it, so the test waits for it before the
		// main screen builds its rows.
		Host.until(() -> XlwLibrary.getDeviecedata(Devices.SOCKET.mac) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) main.findViewById(R.id.Socket_all)).getChildAt(0).performClick();
		ActivityController<CtorActivicy> ctor = Robolectric.buildActivity(CtorActivicy.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ListView list = (ListView) Host.child(ctor.get()).findViewById(R.id.chazuo_list);

		ChaZuoSanShu set = settings(list);
		assertEquals("在线", ((TextView) set.findViewById(R.id.chazuosanshu_t2)).getText().toString());
		((EditText) set.findViewById(R.id.chazuoc_name)).setText("台灯");
		set.findViewById(R.id.chazuosanshu_check_queren).performClick();
		assertTrue(set.isFinishing());
		// Cycling the controller through restart runs the host's resume path again, which is what
		// refreshes the list after the settings screen closes; populateItems then lays out the new
		// rows.
		ctor.pause().stop().restart().start().resume();
		shadowOf(list).populateItems();
		assertEquals("台灯", ((TextView) list.getChildAt(0).findViewById(R.id.intellist_text1)).getText().toString());

		set = settings(list);
		set.findViewById(R.id.chazuosanshu_check_shanchu).performClick();
		// The delete happens only after the positive button of the confirmation dialog, and idling
		// the main looper runs the posted work before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(set.isFinishing());
		assertNull(XlwLibrary.getDeviecedata(Devices.SOCKET.mac));
		// The deleted socket keeps its new name in the back list, which shows the rename reached
		// the stored device data.
		assertEquals("台灯", XlwLibrary.mBackItemName.get(0).DeviceName);
		ctor.pause().stop().restart().start().resume();
		shadowOf(list).populateItems();
		assertEquals(0, list.getChildCount());
	}

	/**
	 * Long presses the first row and builds the settings activity from the intent that was
	 * started, read from the application so it does not matter which activity started it.
	 */
	private static ChaZuoSanShu settings(ListView list) {
		shadowOf(list).populateItems();
		list.getChildAt(0).performLongClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(ChaZuoSanShu.class, i).setup().get();
	}
}
