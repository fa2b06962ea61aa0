/*
 * Checks the 14-byte frames exchanged with the sweeping robot and the oil press. It covers the
 * builders' bytes and checksums, and the path chosen by isG2dir, where control codes map to
 * prebuilt commands. It also checks how XlwLibrary turns incoming bytes for one mac into
 * "valsavia_" broadcasts. Packets go in through ServerDataCome, and the main looper is idled after
 * each one, so broadcasts are recorded in order and compared as one string.
 */
package com.valsavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 14-byte frames of the sweeping robot and the oil press, as the screens send them and XlwLibrary reads them. */
@RunWith(RobolectricTestRunner.class)
public class MachineFrameTest {

	private static final String MAC = "ACCF23B00002";

	/** Byte 12 sums bytes 1..11 modulo 256; a query differs from a command in byte 1. */
	@Test
	public void checksums() {
		// Worked sum: 0xfd + 0xdf + 0xde + 0x01 = 699, and 699 mod 256 = 187 = 0xbb. The query
		// below has the same sum, since 0xfe replaces 0xfd and its byte 4 is zero.
		assertEquals(hex(0xaa, 0xfd, 0xdf, 0xde, 0x01, 0, 0, 0, 0, 0, 0, 0, 0xbb, 0xfa), hex(SweepingMachine.getMachineOn_Off(true)));
		assertEquals(hex(0xaa, 0xfe, 0xdf, 0xde, 0, 0, 0, 0, 0, 0, 0, 0, 0xbb, 0xfa), hex(SweepingMachine.getSearchMachineStat(false)));
		assertEquals(hex(0xaa, 0xfd, 0xdf, 0xde, 0x10, 0, 0, 0, 0, 0, 0, 0, 0xca, 0xfa), hex(SweepingMachine.getMachine24HTimeOFF()));
		assertEquals(hex(0xaa, 0xfd, 0xdf, 0xdd, 0x0a, 0, 0, 0, 0, 0, 0, 0, 0xc3, 0xfa), hex(OilMachine.getMachineControl((byte) 0x0a)));
		assertEquals(hex(0xaa, 0xfe, 0xdf, 0xdd, 0, 0, 0, 0, 0, 0, 0, 0, 0xba, 0xfa), hex(OilMachine.getSearchMachineStat(false)));
	}

	/** Behind the infrared gateway a control code with a prebuilt command (here auto, fixed area, edge) sends it. */
	@Test
	public void gatewayControlCodes() {
		// isG2dir is static, so it is reset in the finally block even if an assertion fails; later
		// tests keep the default path.
		SweepingMachine.isG2dir = true;
		try {
			// assertEquals on arrays would compare identity, so the bytes are compared as strings.
			assertEquals(new String(SweepingMachine.getMachineAuto(true)), new String(SweepingMachine.getMachineControl((byte) 0x08)));
			assertEquals(new String(SweepingMachine.getMachineFixed()), new String(SweepingMachine.getMachineControl((byte) 0x09)));
			assertEquals(new String(SweepingMachine.getMachineBorder()), new String(SweepingMachine.getMachineControl((byte) 0x0a)));
		} finally {
			SweepingMachine.isG2dir = false;
		}
	}

	/**
	 * Replies become broadcasts by their code (the oil press's twice, at bytes 5 and 7); text and packets
	 * that do not start a frame are dropped; a frame split over reads and two frames in one read each count.
	 */
	@Test
	public void repliesBecomeBroadcasts() {
		// Of these nine packets only six broadcasts come out. The oil frame whose bytes 5 and 7
		// disagree (0x08 and 0x07) produces none, and so does the frame with 0xfd in byte 1.
		come(0xaa, 0xfc, 0xde, 0xdf, 0, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0xfa);
		come(0xaa, 0xfc, 0xde, 0xdf, 0, 0x1b, 0, 0, 0, 0, 0, 0, 0, 0xfa);
		come(0xaa, 0xfc, 0xdd, 0xdf, 0, 0x08, 0, 0x08, 0, 0, 0, 0, 0, 0xfa);
		come(0xaa, 0xfc, 0xdd, 0xdf, 0, 0x08, 0, 0x07, 0, 0, 0, 0, 0, 0xfa);
		come(0xaa, 0xfd, 0xde, 0xdf, 0, 0x01, 0, 0, 0, 0, 0, 0, 0, 0xfa);
		// Text comes before 0xaa, so this packet does not start a frame and is dropped even though
		// a frame header follows.
		come('x', 'c', 'm', 'd', '_', 'r', 's', 'p', ':', '1', ':', 0xaa, 0xfc, 0xde);
		// These six bytes and the eight on the next line make one 14-byte frame, reported once as
		// mSweepingMachineBorder.
		come(0xaa, 0xfc, 0xde, 0xdf, 0, 0x0a);
		come(0, 0, 0, 0, 0, 0, 0, 0xfa);
		// Two frames in one read must yield two broadcasts, in order.
		come(0xaa, 0xfc, 0xde, 0xdf, 0, 0x01, 0, 0, 0, 0, 0, 0, 0, 0xfa, 0xaa, 0xfc, 0xdd, 0xdf, 0, 0x05, 0, 0x05, 0, 0, 0, 0, 0, 0xfa);
		StringBuilder got = new StringBuilder();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().startsWith("valsavia_") && MAC.equals(i.getStringExtra("mac")))
				got.append(i.getAction().substring(9)).append(' ');
		assertEquals("mSweepingMachineBigSuction mSweepingMachineAbnormalCell mOilMachineSunflowerSeeds "
				+ "mSweepingMachineBorder mSweepingMachineOn mOilMachinePeanut ", got.toString());
	}

	private static void come(int... b) {
		byte[] d = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			d[i] = (byte) b[i];
		XlwLibrary.ServerDataCome(MAC, d, d.length);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Masks each value to 0..255, so sign-extended bytes print as two hex digits; for example,
	 * byte 0xfa widened to -6 prints as "fa".
	 */
	private static String hex(int... b) {
		StringBuilder s = new StringBuilder();
		for (int x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	private static String hex(byte[] b) {
		int[] x = new int[b.length];
		for (int i = 0; i < b.length; i++)
			x[i] = b[i];
		return hex(x);
	}
}
