/*
 * Builds the text command lines for a socket-style device. Each getter fills a template of the
 * form "xcmd_req:<reqid>:cmd=...,\r\n" with the request id, the MAC as oid and, for most commands,
 * an opass taken from XlwLibrary.getDeviceRemotePwd for that MAC. The getters only return strings,
 * while sendSetTimeCmd builds a UTC clock line and sends it itself through XlwDevice.
 */
package com.valsavia;

import android.annotation.SuppressLint;
import android.text.format.Time;
import android.util.Log;

import com.xlwtech.util.XlwDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SocketMachine {
    /**
     * @param mac   设备MAC
     * @param reqid 随机码
     * @param isOn  开true 关false
     * @return
     */
    public static String getDeviceOnCmd(String mac, int reqid, boolean isOn) {
        // The password is looked up by MAC on every call; use the four-argument overload when the
        // caller already has it. For example, reqid 7 with isOn true yields
        // "xcmd_req:7:cmd=plugon,oid=<mac>,opass=<pwd>,\r\n".
        String oncmd = "xcmd_req:%d:cmd=plugon,oid=%s,opass=%s,\r\n";
        String offcmd = "xcmd_req:%d:cmd=plugoff,oid=%s,opass=%s,\r\n";
        String RemotePwd = XlwLibrary.getDeviceRemotePwd(mac);
        String returndata;
        if (isOn == true) {
            returndata = String.format(oncmd, reqid, mac, RemotePwd);
        } else {
            returndata = String.format(offcmd, reqid, mac, RemotePwd);
        }
        return returndata;
    }

    /**
     * @param mac   设备MAC
     * @param reqid 随机码
     * @param isOn  开true 关false
     * @return
     */
    public static String getDeviceOnCmd(String mac, int reqid, boolean isOn, String remotepwd) {
        // Gives the same output as the three-argument form, except that opass is remotepwd as
        // passed and no lookup is made.
        String oncmd = "xcmd_req:%d:cmd=plugon,oid=%s,opass=%s,\r\n";
        String offcmd = "xcmd_req:%d:cmd=plugoff,oid=%s,opass=%s,\r\n";
        String returndata;
        if (isOn == true) {
            returndata = String.format(oncmd, reqid, mac, remotepwd);
        } else {
            returndata = String.format(offcmd, reqid, mac, remotepwd);
        }
        return returndata;
    }

    public static String getDeviceLockCmd(String mac, int reqid, boolean lock) {
        String lockcmd = "xcmd_req:%d:cmd=pluglock,oid=%s,opass=%s,\r\n";
        String unlockcmd = "xcmd_req:%d:cmd=plugunlock,oid=%s,opass=%s,\r\n";
        String RemotePwd = XlwLibrary.getDeviceRemotePwd(mac);
        String returndata;
        if (lock == true) {
            returndata = String.format(lockcmd, reqid, mac, RemotePwd);
        } else {
            returndata = String.format(unlockcmd, reqid, mac, RemotePwd);
        }
        return returndata;
    }

    public static String getDeviceQueryCmd(String mac, int reqid) {
        // Unlike the other lines, this one ends with otype from XlwLibrary.getDeviceType and has
        // no comma before \r\n.
        String Querycmd = "xcmd_req:%d:cmd=query,oid=%s,opass=%s,otype=%s\r\n";
        String RemotePwd = XlwLibrary.getDeviceRemotePwd(mac);
        return String.format(Querycmd, reqid, mac, RemotePwd, XlwLibrary.getDeviceType(mac));
    }

    public static String getTimerQueryCmd(String mac, int reqid) {
        String RemotePwd = XlwLibrary.getDeviceRemotePwd(mac);
        String Querycmd = "xcmd_req:%d:cmd=timerquery,oid=%s,opass=%s,\r\n";
        return String.format(Querycmd, reqid, mac, RemotePwd);
    }

    public static String getChangePwdCmd(String mac, int reqid, String oldpwd, String newpwd) {
        // Here opass carries oldpwd exactly as given, not the stored remote password, and newpass
        // follows it.
        String cmd = "xcmd_req:%d:cmd=plugpass,oid=%s,opass=%s,newpass=%s,\r\n";
        return String.format(cmd, reqid, mac, oldpwd, newpwd);
    }

    public static String getSetTimeCmd(String mac, int reqid, String tsec, String tday, String tact) {
        // The timer fields come before oid and opass, so the format arguments must keep this
        // order; tsec, tday and tact are inserted verbatim.
        String cmd = "xcmd_req:%d:cmd=timerset,tsec=%s,tday=%s,tact=%s,oid=%s,opass=%s,\r\n";
        String RemotePwd = XlwLibrary.getDeviceRemotePwd(mac);
        return String.format(cmd, reqid, tsec, tday, tact, mac, RemotePwd);
    }

    /**
     * 发送校时命令，时间格式为 星期 + yyMMddHHmmss (UTC)
     */
    @SuppressLint("SimpleDateFormat")
    public static void sendSetTimeCmd(String mac, int reqid) {
        Date currentTime = new Date();//获取当前发送系统时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");//格式化时间
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));//设置默认时间为UTC
        String dateString = formatter.format(currentTime);//对当前发送时间进行格式化
        Time t = new Time("GMT+00:00");
        t.setToNow();
        // Time.weekDay counts Sunday as 0, so Sunday is remapped to 7, giving 1 to 7 for Monday to
        // Sunday. The digit is prefixed to the 12-digit stamp, which makes a 13-character value.
        int week = t.weekDay;
        if (week == 0)
            week = 7;
        dateString = week + dateString;
        Log.e("dateString", dateString + "");

        // This line carries otype but no opass.
        String cmd = "xcmd_req:%d:cmd=setvar,oid=%s,otype=%s,time=%s,\r\n";
        String returndata = String.format(cmd, reqid, mac, XlwLibrary.getDeviceType(mac), dateString);

        // The line is sent at once by MAC instead of being returned, and the length passed is the
        // string's character count.
        XlwDevice.getInstance().DoSend(mac, returndata.getBytes(), returndata.length());
    }
}
