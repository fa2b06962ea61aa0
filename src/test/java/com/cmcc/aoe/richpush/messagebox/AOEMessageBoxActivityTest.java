/*
 * Drives the rich-push message box and its detail page under Robolectric on a card reported as
 * mounted. Messages are written through AOEMsgSQLManager, plus a page file on the card, and the
 * box is rebuilt after each change so it rereads the store. Each row's click intent is then used
 * to build AOEMessagDetailActivity, to check what its WebView loads and when the "aoe" interface
 * is present. The steps share one card and database, so their order matters: the blocked database
 * path must be removed before any message is stored.
 */
package com.cmcc.aoe.richpush.messagebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.service.database.richpush.AOEMsgSQLManager;
import com.cmcc.aoe.utils.AOEResourcesUtil;

import example.diqi.DiqiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** The message box and the message page, on a phone with a memory card. */
@RunWith(RobolectricTestRunner.class)
public class AOEMessageBoxActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void boxListsStoredMessagesOrShowsItsEmptyViewAndOpensEachPageOrUrl() throws Exception {
		// The box keeps its database on the external card, so the card is reported mounted and its
		// directory given block stats before any activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// a card on which the message database can't be made: the box is empty
		File blocked = new File(Common.SDCARD_FILE_PATH + "database");
		blocked.getParentFile().mkdirs();
		assertTrue(blocked.createNewFile());
		Activity box = Robolectric.buildActivity(AOEMessageBoxActivity.class).setup().get();
		assertEquals(View.VISIBLE, view(box, "rlAOEMsgboxEmpty").getVisibility());
		// Deleting the file lets the next build create the database normally, and every later step
		// depends on that.
		assertTrue(blocked.delete());
		// no message yet: its empty view
		box = Robolectric.buildActivity(AOEMessageBoxActivity.class).setup().get();
		assertEquals(View.VISIBLE, view(box, "rlAOEMsgboxEmpty").getVisibility());
		assertEquals(View.GONE, view(box, "lstAOEMsgBox").getVisibility());

		// stored as the service stores rich messages: a text one with its page, an image one by URL
		AOEMsgSQLManager store = new AOEMsgSQLManager(app);
		// Type 0 marks a text message and type 1 an image message, matching the icon names checked
		// below.
		store.insertMsg(DiqiApp.Appid, message("m1", "Text news", 0, "http://127.0.0.1/rich/m1.html"));
		store.insertMsg(DiqiApp.Appid, message("m2", "Photo news", 1, "http://127.0.0.1/rich/m2.html"));
		// Only m1 gets a page file on the card, under files/html and named by message id, so its
		// row must load this file instead of its URL.
		File page = new File(Common.SDCARD_FILE_PATH + "files/html/m1.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html>m1</html>".getBytes("UTF-8"));

		// A new activity is built because the box reads the store when it is set up.
		box = Robolectric.buildActivity(AOEMessageBoxActivity.class).setup().get();
		assertEquals(View.GONE, view(box, "rlAOEMsgboxEmpty").getVisibility());
		ListView list = (ListView) view(box, "lstAOEMsgBox");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// m2 was stored after m1 and is expected as row 0. Each row holds the title, the icon's
		// resource name and the URL the detail page must load.
		String[][] rows = { { "Photo news", "messagebox_image_icon", "http://127.0.0.1/rich/m2.html" },
				{ "Text news", "messagebox_text_icon", "file://" + page.getPath() } };
		for (int i = 0; i < rows.length; i++) {
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) view(item, "txtAOEMessageTitle")).getText().toString());
			assertEquals(AOEResourcesUtil.getDrawableId(app, rows[i][1]),
					shadowOf(((ImageView) view(item, "imgAOEMessageIcon")).getDrawable()).getCreatedFromResId());
			// The click starts the detail activity; its intent is taken from the box and used to
			// build that activity.
			list.performItemClick(item, i, i);
			Activity detail = Robolectric.buildActivity(AOEMessagDetailActivity.class,
					shadowOf(box).getNextStartedActivity()).setup().get();
			WebView web = (WebView) view(detail, "wVMsgDetail");
			assertEquals(rows[i][2], shadowOf(web).getLastLoadedUrl());
			// the message's own page has the bridge; a page it leads to elsewhere loads without it
			assertNotNull(shadowOf(web).getJavascriptInterface("aoe"));
			// Navigating elsewhere through the WebViewClient removes the "aoe" interface, so only
			// the message's own page can reach it.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/elsewhere.html");
			assertNull(shadowOf(web).getJavascriptInterface("aoe"));
		}

		// a tapped notification names its message: the box opens it at once
		Intent tapped = new Intent(app, AOEMessageBoxActivity.class).putExtra("MsgId", "m1");
		// With MsgId set, the box starts the detail page during setup and passes the stored
		// message as the RichPushData extra.
		box = Robolectric.buildActivity(AOEMessageBoxActivity.class, tapped).setup().get();
		Intent detail = shadowOf(box).getNextStartedActivity();
		assertEquals("m1", ((AOERichMessageData) detail.getSerializableExtra("RichPushData")).mMsgId);
		// a message with neither page nor URL: the page closes
		Intent none = new Intent(app, AOEMessagDetailActivity.class).putExtra("RichPushData", message("m3", "", 0, null));
		assertTrue(Robolectric.buildActivity(AOEMessagDetailActivity.class, none).setup().get().isFinishing());
	}

	/**
	 * Sets only id, title, type and URL; every other field keeps its default.
	 */
	private static AOERichMessageData message(String aId, String aTitle, int aType, String aUrl) {
		AOERichMessageData data = new AOERichMessageData();
		data.mMsgId = aId;
		data.mMsgTitle = aTitle;
		data.mType = aType;
		data.mMsgUrl = aUrl;
		return data;
	}

	/**
	 * Ids are resolved by resource name through AOEResourcesUtil, the same lookup the rows use for
	 * their icons.
	 */
	private View view(Activity aActivity, String aId) {
		return aActivity.findViewById(AOEResourcesUtil.getId(app, aId));
	}

	private View view(View aParent, String aId) {
		return aParent.findViewById(AOEResourcesUtil.getId(app, aId));
	}
}
