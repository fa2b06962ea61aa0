/*
 * Entry keyed by mac together with tid, holding a device's name, image index and the tsec, tday
 * and tact strings. setData overwrites all seven fields in place.
 */
package com.valsavia;

public 	class DevicePosData
{
	public String  mac  	   = "0";
	public int     ImgIndex    = 0;
	public String  DeviceName  = "test";
	public int     tid         = -1;
	public String  tsec  	   = "";
	public String  tday  	   = "";
	public String  tact  	   = "on";//状态 on;off

	public void setData(DevicePosData he)
	{		
		mac 	   = he.mac;
		ImgIndex   = he.ImgIndex;
		DeviceName = he.DeviceName;		
		tid        = he.tid;
		tsec  	   = he.tsec;
		tday  	   = he.tday;
		tact  	   = he.tact;
	}


}
