/*
 * A static array shared by all screens. Its order must match the kind index its readers use.
 */
package example.diqi;

/**
 * Pictures of the two kinds SBSZ can set up on an infrared gateway: [0] the air-con page ("air"),
 * [1] the robot page ("rob").
 */
public class DeviceManager2
{
	public static int[] mImgIndex2 = {R.drawable.kongtiao, R.drawable.sanmao};
}
