/*
 * Robolectric tests of push SDK calls the app never makes, driven through a second AoiSDK on
 * DiqiApp's appid whose AoiCallback records each answer as a string. Each test waits for the app's
 * own registration, usually registers this SDK through hostRegisters, then acts through the SDK,
 * the PushServer, or package and broadcast shadows. It then polls with TestDiqiApp.pumpUntil until
 * the recorded answers, the server's records or the database rows show the effect. The tests cover
 * tags, unregister and uninit, post limits, push state, statistics upload, package and boot
 * broadcasts, a newer service taking over, log upload, and notifies waiting for an app.
 */
package com.cmcc.aoe.push.aoeSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.aoe.data.AOEPushState;
import com.cmcc.aoe.data.Common;
import com.cmcc.aoe.data.DES;
import com.cmcc.aoe.debugger.AOEDebugger;
import com.cmcc.aoe.debugger.AOEFileLogger;
import com.cmcc.aoe.push.AOEBroadcastReceiver;
import com.cmcc.aoe.push.AOEService;
import com.cmcc.aoe.service.database.AOEDatabaseManager;

import example.diqi.DiqiApp;
import example.diqi.TestDiqiApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import standin.PushServer;

/**
 * The SDK's jobs that DiqiApp never calls, with the test as a second host app on the same appid
 * (after DiqiApp has registered), against the push-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkJobsTest {
	private static final String APPID = DiqiApp.Appid;
	private PushServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AoiSDK sdk = new AoiSDK();
	/**
	 * A synchronized list, since callbacks add to it while tests poll it.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each entry is the call name and error code, plus the data length for posts or the data as
	 * text for notifies, for example "post 0 2".
	 */
	private final AoiCallback host = new AoiCallback() { // records what the SDK answers
		public void onInit(int aError, String aToken) { calls.add("init " + aError); }
		public void onUnregister(int aError) { calls.add("unregister " + aError); }
		public void onPostData(int aError, byte[] aData) { calls.add("post " + aError + " " + aData.length); }
		public void onNotifyData(int aError, byte[] aData) { calls.add("notify " + aError + " " + new String(aData)); }
		public void onSetPushState(int aError) { calls.add("pushstate " + aError); }
		public void onSetTags(int aError) { calls.add("tags " + aError); }
	};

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
	public void tagsAreReportedUnregisterRemovesTheAppAndUninitUnbinds() throws Exception {
		hostRegisters();
		sdk.setTags(new ArrayList<String>(Arrays.asList("red", "blue")));
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("tags 0")));
		sdk.delTags(new ArrayList<String>(Arrays.asList("red")));
		// "tags 0" is recorded once per successful report, so the delete is awaited as its second
		// occurrence.
		assertTrue(TestDiqiApp.pumpUntil(() -> count("tags 0") == 2));
		List<byte[]> tags = server.getHttpBodies("/self_help/tag/report");
		String token = server.getTokens().get(APPID);
		// The add report carries the appid, the token the server holds for it, and the tag names
		// in their given order.
		assertEquals("{\"device\":\"Android\",\"setTags\":[{\"appid\":\"" + APPID + "\",\"list\":[{\"token\":\"" + token
				+ "\",\"opr\":\"ADD\",\"tagnames\":[\"red\",\"blue\"]}]}]}", new String(tags.get(0), "UTF-8"));
		assertTrue(new String(tags.get(1), "UTF-8").contains("\"opr\":\"DEL\",\"tagnames\":[\"red\"]"));

		assertEquals(0, sdk.unregister(APPID));
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("unregister 0")));
		// The server receives a REG with a minus before the appid; afterwards a notify to it
		// returns -1 and the app table has no row.
		assertTrue(server.getReceived().contains("REG -" + APPID));
		assertEquals(-1, server.notify(APPID, 1, null, "x"));
		assertEquals(-1, new AOEDatabaseManager(app).findFromAppInfoTable(APPID));
		// registered again, tags asked before the server has answered with a token: an error
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper was drained first, so the runOneTask below runs only the connection step
		// that init queued.
		sdk.init(app, APPID, host);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the connection: BIND, statistics and REG go
		// Asked before any token came back, so the SDK answers -1 and the report count stays at 2.
		sdk.setTags(new ArrayList<String>(Arrays.asList("red")));
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("tags -1")));
		assertEquals(2, server.getHttpBodies("/self_help/tag/report").size());

		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		assertEquals(0, sdk.uninit());
		// uninit unbinds exactly one connection; calling it a second time returns -1.
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(-1, sdk.uninit());
	}

	@Test
	public void aLogHostOnItsOwnPortIsReached() throws Exception {
		server.stop();
		server = new PushServer(0, 0); // HTTP on a free port, which the name step's LOGURL carries
		server.start();
		hostRegisters();
		sdk.setTags(new ArrayList<String>(Arrays.asList("red")));
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("tags 0")));
		// The only check is that one report arrives at this server's free HTTP port.
		assertEquals(1, server.getHttpBodies("/self_help/tag/report").size());
	}

	@Test
	public void postsGoUpAndTooMuchDataOrTooManyWaitingAreRefused() throws Exception {
		hostRegisters();
		// 2049 bytes is refused with -7.
		sdk.postData(APPID, new byte[2049]);
		// 22 posts before the main looper runs: 21 wait for their answer, the 22nd is refused
		for (int i = 0; i < 22; i++) {
			sdk.postData(APPID, "up".getBytes("UTF-8"));
		}
		// 24 answers in all: init, the oversized post and the 22 small posts.
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.size() == 24));
		assertEquals(1, count("post -7 2049"));
		assertEquals(1, count("post -5 2"));
		assertEquals(21, count("post 0 2"));
		int posts = 0;
		for (String s : server.getReceived()) {
			// Counts POST lines for the appid whose body after the blank header line is "up"; the
			// refused posts never reach the server.
			posts += s.startsWith("POST DST: " + APPID) && s.endsWith("\r\n\r\nup") ? 1 : 0;
		}
		assertEquals(21, posts);
	}

	@Test
	public void pushStateIsSetOnServerAndInDatabaseAndANotifyWhilePushIsOffIsNotShown() throws Exception {
		hostRegisters();
		sdk.setPushState(APPID, 0);
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("pushstate 0")));
		// The server line carries NO for 0 and YES for 1, and the state is also stored in the
		// app's database row.
		assertTrue(server.getReceived().contains("PUSHSTATE (" + APPID + ",NO)"));
		assertEquals(AOEPushState.PUSH_STATE_NO, new AOEDatabaseManager(app).queryAppPushState(APPID).mPushState);
		int off = server.notify(APPID, 2, property("Text", "off"), "");
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getNotifyResponses().containsKey(off)));
		// The server already has its answer, so the wait and pump give a notification time to
		// appear if one were coming.
		Thread.sleep(500);
		TestDiqiApp.pump();
		assertEquals(0, shadowOf(nm()).size());

		sdk.setPushState(APPID, 1);
		// Each setPushState answers "pushstate 0", so the second success shows up as a count of 2.
		assertTrue(TestDiqiApp.pumpUntil(() -> count("pushstate 0") == 2));
		assertTrue(server.getReceived().contains("PUSHSTATE (" + APPID + ",YES)"));
		server.notify(APPID, 2, property("Text", "on"), "");
		assertTrue(TestDiqiApp.pumpUntil(() -> shadowOf(nm()).size() == 1));
		assertEquals("on", shadowOf(nm()).getAllNotifications().get(0).tickerText.toString());

		// an appid with no row on this phone: answered all the same
		sdk.setPushState("200000000009", 0);
		assertTrue(TestDiqiApp.pumpUntil(() -> count("pushstate 0") == 3));
	}

	@Test
	public void statisticsAreLoggedAndUploadedDailyOrWhenTheLogIsFull() throws Exception {
		hostRegisters();
		// a tapped type-4 notification: its content goes to the app as data, the tap is counted
		server.notify(APPID, 4, property("Text", "t4", "content", "c4"), "");
		assertTrue(TestDiqiApp.pumpUntil(() -> shadowOf(nm()).size() == 1));
		// Sending contentIntent stands for the tap.
		shadowOf(nm()).getAllNotifications().get(0).contentIntent.send();
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("notify 0 c4")));
		sdk.appStatistics("07", "x");
		File log = new File(Common.SDCARD_FILE_PATH + "statistics/aoe_statistics.log");
		// The log holds both the app's own entry and the tap's entry, which is typed 01 under this
		// appid.
		assertTrue(TestDiqiApp.pumpUntil(() -> read(log).contains("#type[07]#data[x]")
				&& read(log).contains("#appid[" + APPID + "]#type[01]#data[T")));

		// the daily upload, fired as the alarm manager would
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// An interval of 0 picks the one-shot alarms, which are fired here by hand.
			if (alarm.interval == 0) {
				alarm.operation.send();
			}
		}
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/self_help/aoe/log").size() == 1));
		assertTrue(new String(server.getHttpBodies("/self_help/aoe/log").get(0), "UTF-8").contains("#type[07]#data[x]"));
		// After a successful upload the log file is emptied.
		assertTrue(TestDiqiApp.pumpUntil(() -> log.length() == 0));

		char[] big = new char[2048];
		Arrays.fill(big, 'y');
		// A 2048-character entry fills the log, which is then uploaded without any alarm being
		// fired.
		sdk.appStatistics("08", new String(big));
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/self_help/aoe/log").size() == 2));
		assertTrue(new String(server.getHttpBodies("/self_help/aoe/log").get(1), "UTF-8").contains("#type[08]#data[yyy"));
	}

	@Test
	public void broadcastsRestartTheServiceTheSdkRebindsAndTheAppTableFollowsThePackages() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// the first run reported the device's apps
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/self_help/aoe/applist").size() == 1));
		// The first report has flag 0 and lists this app's package.
		assertTrue(appList(0).contains("\"flag\":0") && appList(0).contains("\"pkg\":\"example.diqi\""));

		// The meta-data value carries the appid in parentheses after a name.
		install("com.other", "other(200000000002)");
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// Robolectric's receiver filter drops the manifest's data scheme: deliver as Android does
		new AOEBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
		// and the new app's push state is synced before it goes, or its late answer finds no app
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/self_help/aoe/applist").size() == 2
				&& new AOEDatabaseManager(app).getAppToken("200000000002") != null
				&& new AOEDatabaseManager(app).queryAppPushState("200000000002").mSyncState == AOEPushState.PUSH_STATE_YES));
		assertTrue(server.getReceived().contains("REG +200000000002,"));
		assertTrue(appList(1).contains("\"flag\":1") && appList(1).contains("\"pkg\":\"com.other\""));
		// Registering the added app binds a further service connection.
		assertTrue(shadowOf(app).getBoundServiceConnections().size() > bound);

		// The package is removed from the package manager before the broadcast, as Android does,
		// so the receiver finds it gone.
		shadowOf(app.getPackageManager()).removePackage("com.other");
		new AOEBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other")));
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/self_help/aoe/applist").size() == 3
				&& server.getReceived().contains("REG -200000000002,")));
		assertEquals(-1, new AOEDatabaseManager(app).findFromAppInfoTable("200000000002"));
		// The reports so far carry flag 0 for the first report, 1 for an added package and 2 for a
		// removed one.
		assertTrue(appList(2).contains("\"flag\":2") && appList(2).contains("\"pkg\":\"com.other\""));

		// a network change reconnects (after the service's 10 s wait): REG of all apps again
		int regs = server.getReceived().lastIndexOf("REG " + APPID + ",");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// lastIndexOf was taken before the broadcast, so only a REG sent after it passes.
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getReceived().lastIndexOf("REG " + APPID + ",") > regs));

		// boot: the service is started with the broadcast
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Starts caused by rebinding carry no "bundle" extra and are skipped.
		do { // after the rebinds' starts
			started = shadowOf(app).getNextStartedService();
		} while (started.getBundleExtra("bundle") == null);
		Bundle start = started.getBundleExtra("bundle");
		assertEquals(Intent.ACTION_BOOT_COMPLETED, ((Intent) start.getParcelable("OriginalIntent")).getAction());
		assertTrue(start.getBoolean("ServiceRestarted"));
		int binds = shadowOf(app).getBoundServiceConnections().size();
		// The test delivers the start to TestDiqiApp's service itself, with start id 2.
		TestDiqiApp.push.withIntent(started).startCommand(0, 2);
		// 30 s later the service acts on the boot and the SDKs rebind to it
		for (long end = System.currentTimeMillis() + 45000; shadowOf(app).getBoundServiceConnections().size() <= binds; Thread.sleep(100)) {
			// Polls every 100 ms for up to 45 s, above the service's 30 s wait, until a new
			// binding appears.
			assertTrue(System.currentTimeMillis() < end);
			TestDiqiApp.pump();
		}
	}

	@Test
	public void aNewerServiceTakesOverAndTheBoundSdksRebindToIt() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// another app carries a newer copy of the service; this app's older one runs
		ComponentName newer = serviceCopy("com.newer", 2.0f);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AOEService.class);
		// ActivityManager now reports this app's service as running, which the takeover below
		// depends on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		assertEquals(0, sdk.init(app, APPID, host));
		ServiceController<AOEService> old = TestDiqiApp.push;
		// init makes the older running service stop itself, and its connections unbind.
		assertTrue(TestDiqiApp.pumpUntil(() -> shadowOf(old.get()).isStoppedBySelf()));
		assertTrue(TestDiqiApp.pumpUntil(() -> shadowOf(app).getUnboundServiceConnections().size() > unbound));
		// stopped and unbound: Android destroys it; it starts the newer one, which the host creates
		old.destroy();
		// The destroyed service starts the newer copy; its intent is the next started service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(newer, start.getComponent());
		// The test builds the newer service and registers its binder for the newer component,
		// because Robolectric starts neither.
		TestDiqiApp.push = Robolectric.buildService(AOEService.class, start).create();
		shadowOf(app).setComponentNameAndServiceForBindService(newer, TestDiqiApp.push.get().onBind(start));
		int bound = shadowOf(app).getBoundServiceConnections().size();
		TestDiqiApp.push.startCommand(0, 1);
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("init 0")));
		// Two new bindings, one for each SDK that was bound before, and this appid is again among
		// the service's clients.
		assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());
		assertTrue(TestDiqiApp.push.get().getServiceImplement().getmClientsMap().containsKey(APPID));
	}

	@Test
	public void aNotifyAskingForLogsUploadsTheZippedLogFolder() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		AOEDebugger.e("PushSdkJobsTest", "first log line");
		File dir = new File(AOEFileLogger.LOG_FILE_PATH);
		// Waits until the line lands in a single log file, so the folder holds exactly one file
		// before the second is added.
		assertTrue(TestDiqiApp.pumpUntil(() -> {
			File[] files = dir.listFiles();
			return files != null && files.length == 1 && read(files[0]).contains("first log line");
		}));
		Files.write(new File(dir, "AOEService9.log").toPath(), "second log file".getBytes("UTF-8"));
		String url = "http://127.0.0.1/logs/upload";
		// A type-6 notify whose URL value is Base64, like the other properties.
		server.notify(APPID, 6, "{\"URL\":\"" + Base64.getEncoder().encodeToString(url.getBytes("UTF-8")) + "\"}", "");
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getHttpBodies("/logs/upload").size() == 1));
		String zipped = unzip(server.getHttpBodies("/logs/upload").get(0));
		assertTrue(zipped.contains("first log line"));
		// The text of both files is in the upload, so the whole folder was zipped.
		assertTrue(zipped.contains("second log file"));
	}

	@Test
	public void otherAppsDeclaringTheSdkIncompletelyDoNotStopRegistration() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// a copy of the service with no version, one in an app with no meta-data, an appid without "(...)"
		serviceCopy("com.bare", null);
		serviceCopy("com.plain", 1.0f);
		install("com.odd", "odd");
		// Registration still succeeds with these incomplete packages installed.
		hostRegisters();
	}

	@Test
	public void notifiesForAnAppThatIsNotRunningAllWaitUntilItRegisters() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		install("com.other", "other(200000000002)");
		new AOEBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getTokens().containsKey("200000000002")));
		int first = server.notify("200000000002", 1, null, "a");
		int second = server.notify("200000000002", 1, null, "b");
		// The service answers both notifies even though no client for that appid is bound yet.
		assertTrue(TestDiqiApp.pumpUntil(() -> server.getNotifyResponses().containsKey(first)
				&& server.getNotifyResponses().containsKey(second)));
		// The wait and pump mean any early delivery would already have been recorded before init.
		Thread.sleep(500);
		TestDiqiApp.pump();
		// the app starts and registers: both reach it
		assertEquals(0, sdk.init(app, "200000000002", host));
		// Both notifies were held and are delivered once the app registers.
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("notify 0 a") && calls.contains("notify 0 b")));
	}

	/** The app has registered; then this host app registers the same appid through its own SDK. */
	private void hostRegisters() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		// init returns 0 straight away; the registration result comes later through onInit.
		assertEquals(0, sdk.init(app, APPID, host));
		assertTrue(TestDiqiApp.pumpUntil(() -> calls.contains("init 0")));
	}

	/** A package; with aAppid ("name(APPID)") one that uses the SDK, else one with no meta-data. */
	private void install(String aPackage, String aAppid) {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = aPackage;
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = aPackage;
		if (aAppid != null) {
			pkg.applicationInfo.metaData = new Bundle();
			// The appid meta-data key; a null aAppid leaves the package without meta-data.
			pkg.applicationInfo.metaData.putString("appid_with_aoe_push", aAppid);
		}
		shadowOf(app.getPackageManager()).installPackage(pkg);
	}

	/** A package with no meta-data that carries a copy of the service, of a version or of none. */
	private ComponentName serviceCopy(String aPackage, Float aVersion) throws Exception {
		ComponentName copy = new ComponentName(aPackage, AOEService.class.getName());
		install(aPackage, null);
		// Adds a service with the push service's class name inside the other package. Its
		// "service_version" meta-data is set only when a version is given.
		ServiceInfo service = shadowOf(app.getPackageManager()).addServiceIfNotPresent(copy);
		if (aVersion != null) {
			service.metaData = new Bundle();
			service.metaData.putFloat("service_version", aVersion);
		}
		// The Register action filter lets a lookup of services by that action find this copy.
		shadowOf(app.getPackageManager()).addIntentFilterForService(copy, new IntentFilter("com.cmcc.aoe.push.Register"));
		return copy;
	}

	private int count(String aCall) {
		// Counts on a copy, so entries added while counting cannot break the iteration.
		return Collections.frequency(new ArrayList<String>(calls), aCall);
	}

	private static String read(File aFile) {
		try {
			return new String(Files.readAllBytes(aFile.toPath()), "UTF-8");
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so polling predicates keep waiting
			// instead of throwing.
			return "";
		}
	}

	/** Entries of a zip, one after another. */
	private static String unzip(byte[] aZip) throws Exception {
		String text = "";
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(aZip));
		while (in.getNextEntry() != null) {
			// The entries' text is joined in zip order with nothing between them.
			text += new String(in.readAllBytes(), "UTF-8");
		}
		return text;
	}

	/** The app list report: DES with the SDK's fixed key over a zip of JSON. */
	private String appList(int aIndex) throws Exception {
		// aIndex counts reports in the order the server received them.
		byte[] body = server.getHttpBodies("/self_help/aoe/applist").get(aIndex);
		return unzip(DES.decryptDES(body, "YOUR_DES_KEY_HERE".getBytes("UTF-8")));
	}

	private static NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Deliver-Property JSON: the named values in Base64, no ring, no vibration. */
	private static String property(String... aNamesAndValues) {
		// Unlike the property helper in PushJobsTest, this adds no "type" field; values are still
		// Base64 of their UTF-8 bytes.
		String json = "{\"isRing\":false,\"isVibrate\":false";
		for (int i = 0; i < aNamesAndValues.length; i += 2) {
			json += ",\"" + aNamesAndValues[i] + "\":\""
					+ Base64.getEncoder().encodeToString(aNamesAndValues[i + 1].getBytes(StandardCharsets.UTF_8)) + "\"";
		}
		return json + "}";
	}
}
