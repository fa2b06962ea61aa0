/*
 * Runs the app against a PushServer that is started before each test and stopped after it. The
 * tests check how replies are matched to requests and how a notify is reassembled. Registration
 * must still yield the server's own token when a stray reply is also sent. A notify delivered in
 * pieces must still switch the plug and get an answer.
 */
package com.cmcc.aoe.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import example.diqi.DiqiApp;
import example.diqi.TestDiqiApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PushServer;

/** The AOI framing rules the push jobs rest on, through the app as it joins the SDK. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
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
	public void replyIsTakenByItsMseqOnly() throws Exception {
		server.strayRegRsp = true;
		// pumpUntil waits for registration to finish; the token must be the one the server issued
		// for Appid, not one from the stray reply.
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		assertEquals(server.getTokens().get(DiqiApp.Appid), DiqiApp.deviceToken);
	}

	@Test
	public void notifySplitAcrossReadsIsJoined() throws Exception {
		assertTrue(TestDiqiApp.pumpUntil(() -> DiqiApp.deviceToken != null));
		DeviceData plug = new DeviceData();
		plug.mac = "accf23000002";
		plug.capability = "socket";
		// The plug goes into the device list first, so the mac on the payload's first line names a
		// known device.
		XlwLibrary.mDeviceListData.add(plug);
		// splitPause makes the server deliver the notify in parts 300 ms apart, so the app must
		// join them before it parses.
		server.splitPause = 300;
		int mseq = server.notify(DiqiApp.Appid, 1, null, plug.mac + "\nxcmd_notify:0:event=plugon,\r\n");
		assertTrue(TestDiqiApp.pumpUntil(() -> plug.isOpen));
		// The server records the app's answer for that mseq, and it must be 200.
		assertEquals(200, (int) server.getNotifyResponses().get(mseq));
	}
}
