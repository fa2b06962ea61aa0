/*
 * Checks how a device search treats a deleted socket. Deleting moves the socket to mBackItemName,
 * and a search brings it back only after an access-point address is set and the socket answers
 * unlocked. The local Devices are started once for the whole class.
 */
package com.valsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.diqi.Host;
import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class XlwLibrarySearchTest {

	@BeforeClass
	public static void devices() throws Exception {
		Devices.start();
	}

	/** A deleted socket comes back only when found unlocked at the access-point address. */
	@Test
	public void takesBackDeletedDevicesOnlyAtTheApAddress() throws Exception {
		Host.until(() -> XlwLibrary.getDeviecedata(Devices.SOCKET.mac) != null);
		XlwLibrary.deleteDeviece(Devices.SOCKET.mac);
		// Deleting does not forget the socket; it is kept first in mBackItemName.
		assertEquals(Devices.SOCKET.mac, XlwLibrary.mBackItemName.get(0).mac);
		DeviceData r = Host.known(Devices.ROBOT, "扫地机");
		Host.search(r);
		// With no access-point address set, the search leaves the socket deleted; with the address
		// set but the socket locked, it stays deleted too.
		assertNull(XlwLibrary.getDeviecedata(Devices.SOCKET.mac));
		XlwLibrary.setApIp("127.0.0.1");
		Devices.SOCKET.lock = true;
		Host.search(r);
		assertNull(XlwLibrary.getDeviecedata(Devices.SOCKET.mac));
		Devices.SOCKET.lock = false;
		Host.search(r);
		// Once restored, the socket is gone from mBackItemName and saved again in the "deviceList"
		// preferences.
		assertEquals("插座", XlwLibrary.getDeviecedata(Devices.SOCKET.mac).DeviceName);
		assertTrue(XlwLibrary.mBackItemName.isEmpty());
		assertTrue(XlwLibrary.getAppSharedPreferences("deviceList").contains(Devices.SOCKET.mac));
	}
}
