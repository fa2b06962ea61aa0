/*
 * Robolectric tests of the push client inside the app. Each test starts a fresh PushServer, waits
 * until DiqiApp holds a device token, then drives the server or the app and polls with
 * TestDiqiApp.pumpUntil for the effect. They check the registered token, the login request, notify
 * delivery and its answer codes, reconnection after a drop, what each notification type shows and
 * opens, and how rich messages are stored.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.richpush.messagebox.AOEMessageBoxActivity;
import com.cmcc.aoe.service.AOEServiceImplement;
import com.cmcc.aoe.service.database.richpush.AOEMsgSQLManager;
import com.cmcc.aoe.statemachine.message.AOENotifyMsg;
import com.cmcc.aoe.utils.AOEResourcesUtil;
import com.cmcc.komectinnet.common.Constant;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import example.diqi.DiqiApp;
import example.diqi.LoginActivity;
import example.diqi.MainActivity;
import example.diqi.R;
import example.diqi.SheZhi;
import example.diqi.TestDiqiApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import standin.PushServer;

/** The push SDK's jobs as DiqiApp joins it, against the push-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void appRegistersAndLoginSendsItsRequest() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// The token the server handed out for the app's appid must be the one the app kept.
		assertEquals(server.getTokens().get(DiqiApp.Appid), DiqiApp.deviceToken);

		// the cloud address is a setting: a loopback socket takes the request
		try (ServerSocket cloud = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 picks a free port. Only the HTTP request line is checked, so the socket never
			// answers.
			Constant.SERVER_IP = "http://127.0.0.1:" + cloud.getLocalPort() + "/v1/apps";
			LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) a.findViewById(R.id.ui_edit1)).setText("13800000000");
			((EditText) a.findViewById(R.id.ui_edit2)).setText("secret");
			a.findViewById(R.id.ui_button).performClick();
			// The progress dialog is up while the login request is out.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// A request that never comes fails the test after 30 s instead of hanging it.
			cloud.setSoTimeout(30000);
			try (Socket s = cloud.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				assertEquals("POST /v1/apps/login HTTP/1.1", line);
			}
		}
	}

	@Test
	public void notifyOfType1ReachesTheDeviceItNames() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		DeviceData plug = new DeviceData();
		plug.mac = "accf23000001";
		plug.capability = "wplug,socket";
		XlwLibrary.mDeviceListData.add(plug);
		// The body's first line names the device by its mac. The test passes once that device in
		// XlwLibrary.mDeviceListData is marked open.
		server.notify(DiqiApp.Appid, 1, null, plug.mac + "\nxcmd_notify:0:event=plugon,\r\n");
		assertTrue(TestDiqiApp.pumpUntil(() -> plug.isOpen));
	}

	// a Deliver-Type the client does not know
	@Test
	public void notifyOfType0IsAnsweredWithItsCodeAndShowsNothing() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		int mseq = server.notify(DiqiApp.Appid, 0, property("Text", "x"), "x");
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getNotifyResponses().containsKey(mseq)));
		// The notify is answered with 408 and nothing is posted; the extra pump gives a late
		// notification time to show.
		assertEquals(408, (int) server.getNotifyResponses().get(mseq));
		TestDiqiApp.pump();
		assertEquals(0, shadowOf(nm()).size());
	}

	// the server's text while the client holds a DES key
	@Test
	public void notifyThatDoesNotDecryptIsAnsweredWithItsCode() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// The key is static, so it is cleared in finally to keep it out of later tests.
		Common.setDesKey("8bytekey".getBytes("UTF-8"));
		try {
			int mseq = server.notify(DiqiApp.Appid, 1, null, "x");
			assertTrue(TestDiqiApp.pumpUntil(() -> server.getNotifyResponses().containsKey(mseq)));
			// Plain text does not decrypt while the key is set, and the notify is answered with
			// 401.
			assertEquals(401, (int) server.getNotifyResponses().get(mseq));
		} finally {
			Common.setDesKey(null);
		}
	}

	@Test
	public void aConnectionTheServerClosesIsMadeAgain() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		String reg = "REG " + DiqiApp.Appid + ",";
		// REG lines are counted before the drop; a higher count afterwards shows the client
		// reconnected and registered again.
		int regs = Collections.frequency(server.getReceived(), reg);
		server.drop();
		assertTrue(TestDiqiApp.pumpUntil(() -> Collections.frequency(server.getReceived(), reg) > regs));
	}

	@Test
	public void notificationsShowTheirTextAndTapsOpenTheirTarget() throws Exception {
		// The type-5 page is served before its notify, so the client can fetch it and store it as
		// a file.
		server.putPage("/rich/1.html", "<html>rich</html>".getBytes("UTF-8"));
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		Application app = RuntimeEnvironment.getApplication();
		// The type-2 row edits the JSON to add openPage unencoded, because property Base64-encodes
		// every value it is given.
		String[][] cases = {
				// type, property, title shown, what a tap starts (class, or action and data)
				{ "2", property("Text", "t2").replace("}", ",\"openPage\":\"example.diqi.SheZhi\"}"),
						app.getString(R.string.app_name), SheZhi.class.getName() },
				{ "3", property("Text", "t3", "appname", "A3", "URL", "http://127.0.0.1/news"),
						"A3", Intent.ACTION_VIEW + " http://127.0.0.1/news" },
				{ "4", property("Text", "t4", "appname", "A4", "content", "c4"), "A4", MainActivity.class.getName() },
				{ "5", property("Text", "t5", "appname", "A5", "title", "T5", "URL", "http://127.0.0.1/rich/1.html"),
						"A5", AOEMessageBoxActivity.class.getName() } };
		Intent started = null;
		for (String[] c : cases) {
			server.notify(DiqiApp.Appid, Integer.parseInt(c[0]), c[1], "");
			// Waits for exactly one notification showing this case's text. cancelAll at the end of
			// the loop brings the count back to zero, so the next case can also wait for one.
			assertTrue(TestDiqiApp.pumpUntil(() -> shadowOf(nm()).size() == 1
					&& text(app, "txtNotificationContent").equals("t" + c[0])));
			assertEquals(c[2], text(app, "txtNotificationTitle"));
			// Sending contentIntent stands for a tap. The started intent is compared by class when
			// it names one, otherwise by action and data.
			shadowOf(nm()).getAllNotifications().get(0).contentIntent.send();
			TestDiqiApp.pump();
			// After the loop this holds the last case's intent, the type-5 one, which the
			// message-box checks below use.
			started = shadowOf(app).getNextStartedActivity();
			assertEquals(c[3], started.getComponent() != null ? started.getComponent().getClassName()
					: started.getAction() + " " + started.getData());
			nm().cancelAll();
		}
		// the rich message: its page as a file and its row in the message box, which the tap opens
		ArrayList<AOERichMessageData> box = new AOEMsgSQLManager(app).queryMessage(DiqiApp.Appid);
		assertEquals(1, box.size());
		assertEquals("T5", box.get(0).mMsgTitle);
		// The stored page is named by the row's message id, and the tap's MsgId extra points to
		// that same row.
		assertEquals("<html>rich</html>", new String(Files.readAllBytes(
				new File(Common.SDCARD_FILE_PATH + "files/html/" + box.get(0).mMsgId + ".html").toPath()), "UTF-8"));
		assertEquals(box.get(0).mMsgId, started.getStringExtra("MsgId"));
	}

	// the service's implement made with the no-argument constructor and init() stores one too
	@Test
	public void anImplementMadeWithInitStoresARichMessage() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		AOEServiceImplement implement = new AOEServiceImplement();
		// Bound to the running service instance that TestDiqiApp holds.
		implement.init(TestDiqiApp.push.get());
		AOENotifyMsg rich = new AOENotifyMsg();
		rich.mDstAPPID = DiqiApp.Appid;
		rich.mMsgId = "r1";
		rich.mDeliverType = 5;
		rich.mDeliverProperty = property("Text", "t", "title", "T", "URL", "http://127.0.0.1/rich/r1.html");
		rich.mRichMsgHtmlData = "<html>r1</html>".getBytes("UTF-8");
		// Message what 5 matches the type-5 delivery; only the stored title is checked afterwards.
		implement.handleAllMessage(Message.obtain(null, 5, rich));
		assertEquals("T", new AOEMsgSQLManager(RuntimeEnvironment.getApplication()).queryMessage(DiqiApp.Appid).get(0).mMsgTitle);
	}

	private static NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String text(Context c, String id) {
		// Inflates the notification's RemoteViews into a throwaway FrameLayout and finds the
		// TextView by the resource name, resolved through AOEResourcesUtil.getId.
		View v = shadowOf(nm()).getAllNotifications().get(0).contentView.apply(c, new FrameLayout(c));
		return ((TextView) v.findViewById(AOEResourcesUtil.getId(c, id))).getText().toString();
	}

	/** Deliver-Property JSON: the named values in Base64, no ring, no vibration. */
	private static String property(String... namesAndValues) {
		// Values become Base64 of their UTF-8 bytes, names go in raw, and "type" is always 0. For
		// example, property("Text", "x") gives the fixed fields plus "Text":"eA==". An odd number
		// of arguments throws ArrayIndexOutOfBoundsException.
		String json = "{\"isRing\":false,\"isVibrate\":false,\"type\":0";
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json += ",\"" + namesAndValues[i] + "\":\""
					+ Base64.getEncoder().encodeToString(namesAndValues[i + 1].getBytes(StandardCharsets.UTF_8)) + "\"";
		}
		return json + "}";
	}
}
