/*
 * Clicks through one SheZhi's rows and buttons: two rows must show CustomDialogD and
 * CustomDialogB, each button must start its screen, and smsb must refuse with a toast while logged
 * out. assertOpens reads the next started intent, so the started activities are consumed in click
 * order.
 */
package example.diqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SheZhiTest {

	@Test
	public void rowsShowTheirDialogsAndButtonsOpenTheirScreens() {
		SheZhi s = Robolectric.buildActivity(SheZhi.class).setup().get();

		s.findViewById(R.id.setupthw_relate_jcgx).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CustomDialogD && d.isShowing());
		assertEquals("您的版本是最新的",
				((TextView) d.findViewById(R.id.exitaa_text2)).getText().toString());
		d.findViewById(R.id.exitaa_qued).performClick();
		assertFalse(d.isShowing());

		s.findViewById(R.id.setupthw_relate_yjfk).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogB);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		assertOpens(s, R.id.setupthe_button_xzcb, ZhiLian.class);
		assertOpens(s, R.id.setupthe_button_sbfx, SBFX.class);

		// Login is a static flag on DiqiApp. It is turned off only for the refused smsb click,
		// then turned back on so that the next click opens the scanner.
		DiqiApp.setLogin(false);
		s.findViewById(R.id.setupthe_button_smsb).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		DiqiApp.setLogin(true);
		assertOpens(s, R.id.setupthe_button_smsb, MipcaActivityCapture.class);

		assertOpens(s, R.id.setupthe_button_sbsz, SBSZ.class);
		assertTrue(s.isFinishing());
	}

	/**
	 * If the click started nothing, getNextStartedActivity returns null and this fails with a
	 * NullPointerException rather than an assertion message.
	 */
	private static void assertOpens(SheZhi s, int button, Class<?> screen) {
		s.findViewById(button).performClick();
		assertEquals(screen.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
