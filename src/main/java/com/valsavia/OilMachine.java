/*
 * Builds fixed 14-byte command frames for an oil press and turns replies into broadcasts. Every
 * frame starts from makeInitData, which fills bytes 0 to 3 and the last byte. A builder then sets
 * the command code at index 4, or changes index 1 for the status query. It must call getVerify
 * last, because the checksum covers those bytes. callBack reads a reply's code from indexes 5 and
 * 7 and broadcasts the matching action string together with the device mac.
 */
package com.valsavia;

public class OilMachine
{
	public static String mOilMachineOn                 	= "valsavia_mOilMachineOn";
	public static String mOilMachineOFF                 = "valsavia_mOilMachineOFF";
	public static String mOilMachineSqueeze             = "valsavia_mOilMachineSqueeze";
	public static String mOilMachinePause               = "valsavia_mOilMachinePause";
	public static String mOilMachinePeanut              = "valsavia_mOilMachinePeanut";
	public static String mOilMachineSoybean             = "valsavia_mOilMachineSoybean";
	public static String mOilMachineSesame              = "valsavia_mOilMachineSesame";
	public static String mOilMachineSunflowerSeeds      = "valsavia_mOilMachineSunflowerSeeds";
	public static String mOilMachineRapeseed            = "valsavia_mOilMachineRapeseed";
	public static String mOilMachineWalnut              = "valsavia_mOilMachineWalnut";
	public static String mOilMachinePressPause          = "valsavia_mOilMachinePressPause";
	
	private static byte[] makeInitData()
	{
		// Bytes 4 to 12 start as zero; the builders set only index 4 and the checksum at index 12.
		byte[] data = new byte[14]; //总长度为14
		data[0] = (byte) 0xaa; //起始位
		data[1] = (byte) 0xfd; //命令位
		data[2] = (byte) 0xdf;
		data[3] = (byte) 0xdd;
		
		data[13] = (byte) 0xfa; //结束位
		
		return data;
	}

	// 校验和：从命令位累加到倒数第三个字节
	private static byte getVerify(byte[] data) 
	{
		byte Verify =0;
		// Sums indexes 1 through length minus 3, which is 1 to 11 for a 14-byte frame, so index 12
		// and the end byte are excluded. The byte total wraps modulo 256. For
		// getMachineOn_Off(true) the sum is 0xfd+0xdf+0xdd+0x01 = 698, which wraps to 0xba.
		for(int i=1;i<data.length-2;i++)
		{
			Verify+= data[i];
		}		
		return Verify;
	}	
	
	public static byte[] getSearchMachineStat (boolean isOn)//获取榨油机状态
	{
		byte[] data = makeInitData();
		data[1]        = (byte)0xfe;
		// The status query differs from control frames at index 1 and keeps 0 at index 4. Its sum,
		// 0xfe+0xdf+0xdd = 698, gives the same checksum, 0xba.
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineControl (byte OilAct)
	{
		byte[] data = makeInitData();
		// OilAct is placed as given. The named builders below use codes 0x01 to 0x0b, the same
		// values callBack matches in replies.
		data[4]        = OilAct;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineOn_Off (boolean isOn)//启动，关闭
	{
		byte[] data = makeInitData();
		if(isOn)
		{
		   data[4]        = 0x01;
		}
		else
		{
		   data[4]        = 0x02;
		}
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineSqueeze (boolean isOn)//榨直油，暂停榨直油
	{
		byte[] data = makeInitData();
		if(isOn)
		{
		   data[4]        = 0x03;
		}
		else
		{
		   data[4]        = 0x04;
		}
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachinePeanut ()//榨花生
	{
		byte[] data = makeInitData();
		data[4]        = 0x05;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineSoybean ()//榨大豆
	{
		byte[] data = makeInitData();
		data[4]        = 0x06;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineSesame ()//榨芝麻
	{
		byte[] data = makeInitData();
		data[4]        = 0x07;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineSunflowerSeeds ()//榨葵花子油
	{
		byte[] data = makeInitData();
		data[4]        = 0x08;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineRapeseed ()//榨菜籽
	{
		byte[] data = makeInitData();
		data[4]        = 0x09;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachineWalnut ()//榨核桃
	{
		byte[] data = makeInitData();
		data[4]        = 0x0a;
		data[12]       = getVerify(data);
		return data;
	}
	
	public static byte[] getMachinePress_Pause ()//压榨暂停
	{
		byte[] data = makeInitData();
		data[4]        = 0x0b;
		data[12]       = getVerify(data);
		return data;
	}

	public static void callBack(String mac, byte[] data)
	{
		// A reply counts only when indexes 5 and 7 hold the same code, so data must have at least
		// 8 bytes. Codes that match nothing send no broadcast.
		if (data[5] == 0x01 && data[7] ==0x01) {
			XlwLibrary.MySendBroadCat(mOilMachineOn, mac);
		}else if (data[5] == 0x02 && data[7] ==0x02) {
			XlwLibrary.MySendBroadCat(mOilMachineOFF, mac);
		}else if (data[5] == 0x03 && data[7] ==0x03) {
			XlwLibrary.MySendBroadCat(mOilMachineSqueeze, mac);
		}else if (data[5] == 0x04 && data[7] ==0x04) {
			XlwLibrary.MySendBroadCat(mOilMachinePause, mac);
		}else if (data[5] == 0x05 && data[7] ==0x05) {
			XlwLibrary.MySendBroadCat(mOilMachinePeanut, mac);
		}else if (data[5] == 0x06 && data[7] ==0x06) {
			XlwLibrary.MySendBroadCat(mOilMachineSoybean, mac);
		}else if (data[5] == 0x07 && data[7] ==0x07) {
			XlwLibrary.MySendBroadCat(mOilMachineSesame, mac);
		}else if (data[5] == 0x08 && data[7] ==0x08) {
			XlwLibrary.MySendBroadCat(mOilMachineSunflowerSeeds, mac);
		}else if (data[5] == 0x09 && data[7] ==0x09) {
			XlwLibrary.MySendBroadCat(mOilMachineRapeseed, mac);
		}else if (data[5] == 0x0a && data[7] ==0x0a) {
			XlwLibrary.MySendBroadCat(mOilMachineWalnut, mac);
		}else if (data[5] == 0x0b && data[7] ==0x0b) {
			XlwLibrary.MySendBroadCat(mOilMachinePressPause, mac);
		}
	}
}
