/*
 * Feeds a socket's text lines to XlwLibrary.ServerDataCome and records every resulting broadcast's
 * action, rsp and data in one string. That string checks parsing, the joining of split lines and
 * the choice of broadcast by request id, all in order. The main looper is idled after each packet,
 * so broadcasts arrive before the next assertion. The second test reads the private SDK listener
 * by reflection and calls it as a device found by smart config.
 */
package com.valsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.xlwtech.util.XlwDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XlwLibraryTest {

	private static final String MAC = "ACCF23B00001";

	/**
	 * A socket's text lines (here as the cloud hands them in): lines split over packets, the notify,
	 * the request id picking the broadcast, a heartbeat dropped, and a clock that is not set sent again.
	 */
	@Test
	public void parsesSocketLines() throws Exception {
		DeviceData s = new DeviceData();
		s.mac = MAC;
		s.capability = "socket@svworld";
		// The device is put in the list and the library marked logged in, so lines for this mac
		// are handled.
		XlwLibrary.mDeviceListData.add(s);
		XlwLibrary.setIsLogin(true);
		final StringBuilder got = new StringBuilder();
		IntentFilter f = new IntentFilter(XlwLibrary.mOnReceiveTiming);
		f.addAction(XlwLibrary.mOnSetTime);
		f.addAction(XlwLibrary.mOnReceiveDataCome);
		f.addAction(XlwLibrary.mOnReceivenotify);
		f.addAction(XlwLibrary.mOnRomteSend);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				byte[] data = i.getByteArrayExtra("data");
				// The clock value differs on every run, so any time=digits becomes time=T before
				// comparing.
				got.append(i.getAction().replace("XlwLibrary_m", "")).append(' ').append(i.getIntExtra("rsp", 0)).append(' ')
						.append(data != null ? new String(data).replaceAll("time=\\d+", "time=T") : i.getStringExtra("data")).append('\n');
			}
		}, f);
		// The line has no CRLF yet, so nothing is applied until the next packet completes it.
		come("xcmd_rsp:201:ret=1,event=plu");
		assertFalse(s.isOpen);
		// A time of all zeros counts as an unset clock, so the library sends setvar with the
		// current time; that is the OnRomteSend entry below.
		come("gon,lock=1,time=0000000000000,\r\n");
		assertTrue(s.isOpen && s.lock);
		// A heartbeat reply produces no broadcast.
		come("xcmd_rsp:100:heart,\r\n");
		come("xcmd_notify:0:event=plugoff,\r\n");
		assertFalse(s.isOpen);
		// One packet carries four lines, each handled on its own. Id 190 goes to OnReceiveTiming,
		// 102 to OnSetTime, and the other ids to OnReceiveDataCome with the text after the id's
		// colon, so 101's extra colon stays in its data.
		come("xcmd_rsp:190:ret=1,tid=3,tday=r1234567,tsec=093000,tact=plugon,\r\nxcmd_rsp:102:ret=1,tid=7,\r\n"
				+ "xcmd_rsp:100:ret=1,\r\nxcmd_rsp:101::ret=-2,desc=busy,\r\n");
		assertEquals("OnRomteSend 0 xcmd_req:222:cmd=setvar,oid=" + MAC + ",otype=socket,time=T,\r\n\n"
				+ "OnReceivenotify 0 null\nOnReceivenotify 0 null\n"
				+ "OnReceiveTiming 190 ret=1,tid=3,tday=r1234567,tsec=093000,tact=plugon,\nOnSetTime 102 ret=1,tid=7,\n"
				+ "OnReceiveDataCome 100 ret=1,\nOnReceiveDataCome 101 :ret=-2,desc=busy,\n", got.toString());
	}

	/** A send for a device the list does not hold does nothing; a smart-config find with no dialog waiting adds its device. */
	@Test
	public void unknownSendAndLateSmartFind() {
		// The mac is not in the device list, so this send does nothing and throws nothing.
		XlwLibrary.MySendData(RuntimeEnvironment.getApplication(), 0, 0, "请稍后", "ACCF23B0FFFF", new byte[14]);
		XlwDevice.XlwDeviceListener sdk = ReflectionHelpers.getStaticField(XlwLibrary.class, "mXlwDeviceListener");
		// With no dialog waiting, the found device is added, taking its did from the
		// "did=7,dkey=8" data.
		sdk.onSmartFound("ACCF23B00003", "127.0.0.1", "1.0", "socket@svworld", "did=7,dkey=8");
		assertEquals("7", XlwLibrary.getDeviecedata("ACCF23B00003").did);
	}

	private static void come(String text) {
		// text.length() equals the byte count only because every line here is ASCII.
		XlwLibrary.ServerDataCome(MAC, text.getBytes(), text.length());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
