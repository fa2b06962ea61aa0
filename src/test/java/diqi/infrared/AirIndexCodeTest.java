/*
 * Checks AirIndexCode: how a brand position picks an entry from the four code tables, and how a
 * frame is assembled and summed.
 */
package diqi.infrared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AirIndexCodeTest {

	/** Brand positions 0..175 map onto the four tables, each from its own start; others have none. */
	@Test
	public void brandTables() {
		// Position 80 is the last of the first table. The second table starts at 81, the third at
		// 131 and the fourth at 142, so 175 lands on its index 33.
		assertSame(AirIndexCode1.g_remote_arc_info[80], AirIndexCode.getCodeArry(80));
		assertSame(AirIndexCode2.g_remote_arc_info[0], AirIndexCode.getCodeArry(81));
		assertSame(AirIndexCode3.g_remote_arc_info[0], AirIndexCode.getCodeArry(131));
		assertSame(AirIndexCode4.g_remote_arc_info[0], AirIndexCode.getCodeArry(142));
		assertSame(AirIndexCode4.g_remote_arc_info[33], AirIndexCode.getCodeArry(175));
		assertNull(AirIndexCode.getCodeArry(176));
		assertNull(AirIndexCode.getCodeArry(-1));
	}

	/**
	 * Header 30 01, the code number big-endian, the control bytes (power on/off), the code's data with 1
	 * added to its first value (the table itself unchanged, so every send carries the same), FF, and the
	 * byte sum of all before it.
	 */
	@Test
	public void frames() {
		// Known data is put at position 300 so the frame can be spelled out: 300 is 0x012c, and
		// 0x7e becomes 0x7f in the frame.
		AirData.remote_arc_data_struct[300] = new int[] {0x7e, 0x55};
		// Worked checksum: the bytes before it sum to 596, and 596 mod 256 = 84 = 0x54. Power off
		// changes one byte from 1 to 0, which gives 0x53.
		assertArrayEquals(bytes(0x30, 0x01, 0x01, 0x2c, 0x1b, 1, 2, 1, 1, 1, 2, 0x7f, 0x55, 0xff, 0x54),
				AirIndexCode.getPowerData(300, true));
		assertArrayEquals(bytes(0x30, 0x01, 0x01, 0x2c, 0x1b, 1, 2, 1, 0, 1, 2, 0x7f, 0x55, 0xff, 0x53),
				AirIndexCode.getPowerData(300, false));
		// Code 7 is sent as 0x00 0x07, and the seven control bytes are copied as given; the sum is
		// 344, and 344 mod 256 = 88 = 0x58.
		assertArrayEquals(bytes(0x30, 0x01, 0x00, 0x07, 0x18, 2, 3, 0, 0, 1, 2, 1, 0, 0xff, 0x58),
				AirIndexCode.getAirCtrolData(7, bytes(0x18, 2, 3, 0, 0, 1, 2)));
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}
}
