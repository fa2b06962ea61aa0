/*
 * Plain record for one shared device, filled from server JSON and flagged when chosen.
 */
package example.diqi;

/**
 * 被分享的设备
 * 
 */
public class RemotedeviceData {
	public String did;//设备id
	public String dkey;//设备key
	public String devTypeId;//设备类型
	public String mac;//设备mac
	public String goupID;//被分享设备组id
	public boolean isonline;//设备是否在线
	public boolean isshare = false;
}
