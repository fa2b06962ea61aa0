/*
 * Device details: IMEI, IMSI, device type, screen, OS and AOE versions.
 */
package com.cmcc.aoe.data;

public class AOEUAInfo {
    public String mImei;
    public String mImsi;
    public String mDeviceType;
    public String mScreen;
    public String mOSVersion;
    public String mAoeVersion;
}
