/*
 * Reaches SBSZ from the home screen through SheZhi, with the gateway found by a search and chosen
 * in the spinner; the main activity, the controller and SBSZ are kept in fields. An air-con brand
 * search steps through codes sent to the gateway while a TextProgressBar tracks the step. Test,
 * previous and next resend a single code, and save stores a custom device under the gateway's mac
 * and adds it to the Gw2irda row. The other tests cover the robot page and deleting the gateway
 * together with its custom devices. click idles the main looper after each press so posted work is
 * done before the next check.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Devices;

/** Setting up devices behind the infrared gateway (SheZhi → SBSZ), against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SBSZTest {

	private MainActivity main;
	private ActivityController<SBSZ> screen;
	private SBSZ sbsz;
	private DeviceData gw;

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** Brand 格力 (codes 6, 7): search to the last code, search stopped by hand, test/previous/next, save; leaving stops a search. */
	@Test
	public void setsUpAirConditionerByBrandSearch() throws Exception {
		open();
		ListView brands = (ListView) sbsz.findViewById(R.id.air_ListView);
		// The brand's row view is taken from the adapter and clicked directly, because the
		// ListView lays out no rows under Robolectric.
		brands.getAdapter().getView(3, null, brands).performClick();
		final Button search = (Button) sbsz.findViewById(R.id.air_search);
		final TextProgressBar bar = (TextProgressBar) sbsz.findViewById(R.id.sbsz_myprotext);
		Devices.GATEWAY.ir.clear();
		search.performClick();
		// The bar's max is 3; the search passes progress 2, then stops by itself, resetting
		// progress to 0 and the button label to begin_Search.
		Host.until(() -> bar.getProgress() == 2);
		assertEquals(3, bar.getMax());
		Host.until(() -> bar.getProgress() == 0 && search.getText().equals(DiqiApp.getIdString(R.string.begin_Search)));
		click(R.id.sbsz_tect);
		// The second search is stopped by hand at progress 2, and the label returns at once
		// without any polling.
		search.performClick();
		Host.until(() -> bar.getProgress() == 2);
		search.performClick();
		assertEquals(DiqiApp.getIdString(R.string.begin_Search), search.getText());
		// Test, next, previous and previous each send one code.
		for (int id : new int[] {R.id.sbsz_tect, R.id.sbsz_xia, R.id.sbsz_shang, R.id.sbsz_shang})
			click(id);
		// All seven frames share the same command part at characters 8 to 22, while characters 4
		// to 8 hold the code in hex; for KongTiaoTest's prefix 30010007 these are 0007, parsed as
		// 7.
		Host.until(() -> Devices.GATEWAY.ir.size() == 7);
		StringBuilder codes = new StringBuilder();
		for (String h : Devices.GATEWAY.ir) {
			assertEquals("power on", "1b010201010102", h.substring(8, 22));
			codes.append(Integer.parseInt(h.substring(4, 8), 16));
		}
		assertEquals("7677766", codes.toString());

		// An empty name makes OK toast main_notnull and keeps the screen open.
		name("");
		click(R.id.smsb_queren);
		assertEquals(DiqiApp.getIdString(R.string.main_notnull), ShadowToast.getTextOfLatestToast());
		assertFalse(sbsz.isFinishing());
		// The space is dropped on save, and the stored device records magicType 2, airtype 3 and
		// airNumber 1.
		name("客厅 空调");
		click(R.id.smsb_save);
		DeviceData ac = XlwLibrary.getCustomDeviceListData(gw.mac).get(0);
		assertEquals("客厅空调 2 3 1", ac.DeviceName + " " + ac.magicType + " " + ac.airtype + " " + ac.airNumber);
		assertEquals("客厅空调", row(R.id.inte_text1, TextView.class).getText().toString());
		// A search is left running while the screen is torn down; the static mTimer must then be
		// null.
		search.performClick();
		screen.pause().stop().destroy();
		assertNull(ReflectionHelpers.getStaticField(SBSZ.class, "mTimer"));
	}

	/**
	 * Test, previous and next do nothing before a brand is chosen; the robot page stores an infrared robot
	 * (magic type 0) under the gateway; OK closes the screen.
	 */
	@Test
	public void storesInfraredRobot() throws Exception {
		// Before a brand is chosen, these clicks must neither send anything nor fail.
		open();
		for (int id : new int[] {R.id.sbsz_tect, R.id.sbsz_shang, R.id.sbsz_xia})
			click(id);
		// sbsz_pright moves to the robot page, where sbsz_r is hidden.
		click(R.id.sbsz_pright);
		assertEquals(View.INVISIBLE, sbsz.findViewById(R.id.sbsz_r).getVisibility());
		name("扫地机");
		click(R.id.smsb_queren);
		// Unlike the empty-name case, OK with a name finishes the screen here.
		assertTrue(sbsz.isFinishing());
		DeviceData rob = XlwLibrary.getCustomDeviceListData(gw.mac).get(0);
		assertEquals("扫地机 0", rob.DeviceName + " " + rob.magicType);
		// The stored robot's home row uses the xiaosm icon.
		assertEquals(R.drawable.xiaosm, shadowOf(row(R.id.inte_image1, ImageView.class).getDrawable()).getCreatedFromResId());
	}

	/** Deleting the gateway from the spinner, after the question: gone from the list, its custom devices too. */
	@Test
	public void deletesGateway() throws Exception {
		open();
		// A custom device is saved first, so the delete can be shown to remove it as well.
		name("空调");
		click(R.id.smsb_save);
		Spinner spinner = (Spinner) sbsz.findViewById(R.id.sbsz_spinner1);
		// The delete control sits in the spinner's drop-down row, which is built from the adapter
		// and clicked directly.
		spinner.getAdapter().getDropDownView(0, null, spinner).findViewById(R.id.spinner_item_checked_image).performClick();
		assertEquals(DiqiApp.getIdString(R.string.main_deltemofang),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoa_text2)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialoa_shi).performClick();
		// After the confirm and an idle, the gateway's data is gone and its mac is first in
		// mBackItemName. Its custom list is null, the spinner is hidden and the home row is empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(XlwLibrary.getDeviecedata(gw.mac));
		assertEquals(gw.mac, XlwLibrary.mBackItemName.get(0).mac);
		assertNull(XlwLibrary.getCustomDeviceListData(gw.mac));
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.Gw2irda_all)).getChildCount());
	}

	/** The home screen with a gateway on the network, then SheZhi → SBSZ with the gateway chosen. */
	private void open() throws Exception {
		gw = Host.known(Devices.GATEWAY, "网关");
		Host.search(gw);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_text_setuthe).performClick();
		SheZhi set = Robolectric.buildActivity(SheZhi.class, shadowOf(main).getNextStartedActivity()).setup().get();
		set.findViewById(R.id.setupthe_button_sbsz).performClick();
		// The controller is kept so a test can drive pause, stop and destroy itself.
		screen = Robolectric.buildActivity(SBSZ.class, shadowOf(set).getNextStartedActivity()).setup();
		sbsz = screen.get();
		((Spinner) sbsz.findViewById(R.id.sbsz_spinner1)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		sbsz.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void name(String name) {
		((EditText) sbsz.findViewById(R.id.sbsz_dname)).setText(name);
	}

	/**
	 * Returns a view inside the first entry of the Gw2irda row, cast to the requested type.
	 */
	private <T extends View> T row(int id, Class<T> type) {
		return type.cast(((LinearLayout) main.findViewById(R.id.Gw2irda_all)).getChildAt(0).findViewById(id));
	}
}
