/*
 * Keeps a process-wide, static registry of smart-home devices found through the XlwDevice SDK,
 * saves it as JSON in SharedPreferences, and turns SDK callbacks into app-local broadcasts.
 * initXlwLibrary must run first: it sets the context, Gson and preferences that every other method
 * uses, loads the saved lists, installs the SDK listener, starts a search and registers for
 * connectivity changes. Outgoing commands go through MySendData or sendSetTimeCmd. These send
 * locally when the device has a LAN address and otherwise hand the bytes to a remote-send
 * broadcast. Incoming bytes reach the listener's onReceive, which splits them into text lines for
 * sockets or fixed 14-byte frames for other devices, updates the stored device state and announces
 * the result with the action strings declared at the top.
 */
package com.valsavia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xlwtech.util.XlwDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class XlwLibrary 
{
	/**
	 * Milliseconds a command wait dialog stays up before its timer thread dismisses it: 1000*10 =
	 * 10000, i.e. 10 s.
	 */
	public final static int mWaitTime=1000*10;
	/**
	 * Broadcast actions sent through sendAppBroadcast; receivers match on these exact strings, and
	 * most of the intents carry a "mac" extra.
	 */
	public final static String mOnSmartConfig="XlwLibrary_mOnSmartConfig";
	public final static String mOnAPMoudle="XlwLibrary_mOnAPMoudle";
	public final static String mOnWifiChange="XlwLibrary_mOnWifiChange";
	public final static String mOnReceiveDataCome="XlwLibrary_mOnReceiveDataCome";
	public final static String mOnReceiveTiming="XlwLibrary_mOnReceiveTiming";
	public final static String mOnDeviceFound="XlwLibrary_mOnDeviceFound";
	public final static String mOnRomteSend="XlwLibrary_mOnRomteSend";
	public final static String mOnDeviceLock="XlwLibrary_mOnDeviceLock";
	public final static String mOnReceivenotify="XlwLibrary_mOnReceivenotify";
	public final static String mOnSetTime="XlwLibrary_mOnSetTime";
	public final static String monSendErrorMsg="XlwLibrary_monSendErrorMsg";
	/**
	 * Known devices in memory. Every change that must survive a restart is followed by
	 * saveDeviceListData, which rewrites the whole list under the "deviceList" key.
	 */
	public static ArrayList<DeviceData> mDeviceListData;
	/**
	 * Devices removed by deleteDeviece, kept so that searches do not add them back on their own;
	 * stored under "devicebackList" and matched by mac.
	 */
	public static ArrayList<DeviceData> mBackItemName;
	private static Context mContext;
	public  static Gson gson;
	private static SharedPreferences mUserInfo;
	private static boolean isLogin;
	/**
	 * Current network label set by the connectivity receiver: the Wi-Fi SSID, "mobileState" or
	 * "noNet". It is copied into each found device's ssid and compared in DevieceIsNet.
	 */
	public static String mSSID="noNet";
	/**
	 * Unfinished tail of the last socket text packet, put in front of the next packet.
	 */
	private static String mDataTemp="";
	/**
	 * Gateway of the connected Wi-Fi as dotted text; reset to this placeholder whenever Wi-Fi is
	 * not the connected network.
	 */
	public static String mNetGateway="-^^";
	/**
	 * Address at which a deleted device must be found by search before onSearchFound accepts it
	 * again.
	 */
	private static String mApIp="192.168.2.3";
	/**
	 * Remote password given to newly added devices and returned by getDeviceRemotePwd for unknown
	 * macs.
	 */
	private static String mDefaulRemotePwd="12345678";
	private static int mRegID=0;
	public static boolean isNet=true;
	/**
	 * Fixed length of a binary frame from non-socket devices; onReceive cuts its buffer into
	 * pieces of exactly this size.
	 */
	private static int mByteTempLen=14;
	/**
	 * Name for the next device reported by smart config. An empty value makes onSmartFound choose
	 * a name from the capability instead.
	 */
	private static String mNameSave="test";
	/**
	 * Volatile because the progress thread in showDlg2 compares against it while the SDK callback
	 * clears it.
	 */
	private static volatile Dialog mSmartDlg=null;
	private static Dialog mWaitDlg=null;
	/**
	 * Bytes received from non-socket devices that do not yet fill a whole frame.
	 */
	private static ArrayList<Byte> mFrameDataList=new ArrayList<Byte>();
	
	/**
	 * Order matters: the preferences and Gson must exist before InitDeviceListData reads the
	 * lists, and the listener is installed before the receiver can start a search. The context is
	 * kept for the life of the process and used by every later broadcast.
	 */
	public static void initXlwLibrary(Context context)
	{
		mContext=context;
		gson = new Gson();
		mUserInfo = mContext.getSharedPreferences("XlwLibrary_key",0);
		InitDeviceListData();
		initXlwDevice();
		IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetBroadcast,filter);
	}
	public static void setApIp(String ApIp)
	{
		mApIp=ApIp;
	}
	
	public static  void setIsLogin(boolean islogin)
	{
		isLogin=islogin;
	}
	public static void setDefaulRemotePwd(String RemotePwd)
	{
		mDefaulRemotePwd=RemotePwd;
	}
	public static String getContextString(int id)
	{
		return mContext.getResources().getString(id);
	}
	/**
	 * Missing keys give "", and missing int keys give -1 through getAppSharedPreferencesInt.
	 */
	public static String getAppSharedPreferences(String keyword)
	{

		return mUserInfo.getString(keyword, "");
	}
	public static void saveAppSharedPreferences(String keyword,String data)
	{
		// commit writes synchronously, so the value is stored by the time the call returns.
		mUserInfo.edit().putString(keyword, data).commit();
	}
	public static int getAppSharedPreferencesInt(String keyword)
	{
		
		return mUserInfo.getInt(keyword, -1);
	}
	public static void saveAppSharedPreferences(String keyword,int data)
	{
		mUserInfo.edit().putInt(keyword, data).commit();
	}
	public static void delteAppSharedPreferences(String keyword)
	{
		mUserInfo.edit().remove(keyword).commit();
	}
	
	/**
	 * Serialises the whole in-memory list. Call it after any change to mDeviceListData that should
	 * persist.
	 */
	public static void saveDeviceListData()
	{
		String data=gson.toJson(mDeviceListData);
		saveAppSharedPreferences("deviceList", data);
	}
	/**
	 * Appends to the list stored under the given key and starts a new list when none parses.
	 * Duplicates are not checked, so adding the same device twice stores it twice.
	 */
	public static void saveCustomDeviceListData(String CustomName,DeviceData ndeveice)
	{
		ArrayList<DeviceData> listData=getCustomDeviceListData(CustomName);
		if(listData==null)
			listData=new ArrayList<DeviceData>();
			listData.add(ndeveice);
		String data=gson.toJson(listData);
		saveAppSharedPreferences(CustomName, data);
	}
	/**
	 * Renames the first entry under the key whose name and magicType both match, then rewrites the
	 * stored list. Returns false when no list is stored or nothing matched.
	 */
	public static boolean setCustomDeviceName(String CustomName,int magictype,String dname,String name)
	{
		ArrayList<DeviceData> deviceListData=getCustomDeviceListData(CustomName);
		if(deviceListData!=null)
		{
			for(int i=0;i<deviceListData.size();i++)
			{
				if(deviceListData.get(i).DeviceName.equals(dname)&&deviceListData.get(i).magicType==magictype)
				{
					deviceListData.get(i).DeviceName=name;
					String data=gson.toJson(deviceListData);
					 saveAppSharedPreferences(CustomName, data);
					return true;
				}
			}
		}
		return false;
	}
	public static ArrayList<DeviceData> getCustomDeviceListData(String CustomName)
	{
		String date = getAppSharedPreferences(CustomName);
		return gson.fromJson(date, new TypeToken<ArrayList<DeviceData>>(){}.getType());
	}
	/**
	 * Removes the first entry matching name and magicType. Returns true whenever a list is stored,
	 * matched or not, and false only when none parses.
	 */
	public static boolean deleteCustomDeviceListData(String CustomName,int magicindex,String dname)
	{
		String date = getAppSharedPreferences(CustomName);		
		ArrayList<DeviceData> deviceListData = gson.fromJson(date, new TypeToken<ArrayList<DeviceData>>(){}.getType());
		if(deviceListData!=null)
		{
			for(int i=0;i<deviceListData.size();i++)
			{
				if(deviceListData.get(i).DeviceName.equals(dname)&&deviceListData.get(i).magicType==magicindex)
				{
					deviceListData.remove(i);
					String data=gson.toJson(deviceListData);
					saveAppSharedPreferences(CustomName, data);
					return true;
				}
			}	
			return true;
		}
		return false;
	}
	
	public static void saveDeviceBackListData()
	{
		String data=gson.toJson(mBackItemName);
		saveAppSharedPreferences("devicebackList", data);
	}
	/**
	 * Mac is the identity: a device already in the back list is not added again, so the list holds
	 * at most one entry per mac.
	 */
	public static void addDeviceBackListData(DeviceData d)
	{
		for(int j=0;j<mBackItemName.size();j++)
		{
			if(d.mac.equals(mBackItemName.get(j).mac))
			{
				return;
			}
		}
		mBackItemName.add(d);
		XlwLibrary.saveDeviceBackListData();
	}
	
	/**
	 * Live fields are reset after loading, so every device starts offline with ip "0" until a
	 * search or smart config reports it. "0" is shorter than four characters, which the send paths
	 * read as having no local address.
	 */
	private static void InitDeviceListData()
	{
		String date = getAppSharedPreferences("deviceList");
		mDeviceListData=gson.fromJson(date, new TypeToken<ArrayList<DeviceData>>(){}.getType());
		if(mDeviceListData==null)
		{
			mDeviceListData=new ArrayList<DeviceData>();
		}
		for(int i=0;i<mDeviceListData.size();i++)
		{
			mDeviceListData.get(i).isNew=false;
			mDeviceListData.get(i).isOnline=false;
			mDeviceListData.get(i).ip="0";
		}
		
		date = getAppSharedPreferences("devicebackList");
		Log.e("devicebackList", date);
		mBackItemName=gson.fromJson(date, new TypeToken<ArrayList<DeviceData>>(){}.getType());
		if(mBackItemName==null)
		{
			mBackItemName=new ArrayList<DeviceData>();
		}
	}
	
	/**
	 * Tracks connectivity changes and refreshes mSSID and mNetGateway. Only a Wi-Fi connection
	 * starts a new search, and all devices are first marked offline with ip "0" so that only the
	 * ones that answer show as online again. When the mobile network info is null and Wi-Fi is
	 * down, no branch matches and the previous values stay.
	 */
	private static BroadcastReceiver mNetBroadcast=new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
            if(wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED == mobileState){
				mSSID="mobileState";
				mNetGateway="-^^";
			}else if(wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState){
			    mSSID="noNet";
			    mNetGateway="-^^";
			}else if(wifiState != null && NetworkInfo.State.CONNECTED == wifiState){ 
				mSSID=XlwLibrary.getWifiSSID();
				for(int i=0;i<mDeviceListData.size();i++)
				{
					mDeviceListData.get(i).isNew=false;
					mDeviceListData.get(i).isOnline=false;
					mDeviceListData.get(i).ip="0";
				}
				XlwDevice.getInstance().DeviceSearch();
				Intent wifiChangeIntent=new Intent(XlwLibrary.mOnWifiChange);
				sendAppBroadcast(wifiChangeIntent);
		    }
        }
    };
	  
	/**
	 * Updates every entry with this mac, not just the first. Nothing is saved, since online state
	 * is reset on load anyway.
	 */
	public static void	setDeviceOnLine(String mac,boolean ison)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				mDeviceListData.get(i).isOnline=ison;
			}
		}
	}
	
	/**
	 * Strips the quotes Android puts around SSIDs and also stores the DHCP gateway as dotted text
	 * in mNetGateway. Returns "" when Wi-Fi is not connected.
	 */
	private static String getWifiSSID() 
    {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String  SSID="";
        if(mWifi.isConnected()) 
        {  
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);  
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            SSID=wifiInfo.getSSID();
            SSID=SSID.replace("\"", "");
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            XlwLibrary.mNetGateway=Formatter.formatIpAddress(dhcpInfo.gateway);
            Log.e("mNetGateway",mNetGateway);
        }
        return SSID;
    }
	
	/**
	 * Starts smart config with the given timeout and shows the progress dialog. The name is kept
	 * in mNameSave for onSmartFound to apply to whichever device reports next.
	 */
	public static void MySmartConfig(Context context,int theme,String ssid,String pass,int timeOut,String name)
	{
		XlwDevice.getInstance().SmartConfigStart(ssid,pass,timeOut);
		mNameSave=name;
		showDlg2(context, theme);
	}
	
	
	/**
	 * Sends a raw command and shows a wait dialog until a reply closes it or the 10 s timer does.
	 */
	public static void MySendData(
		Context context,
		int theme,
		int drawable_progress,
		String text,
		String mac,
		byte[] data
		)
	{
		
		// Commands go through only when the label is one of the three power-on, power-off or timer
		// labels, or when the device is already open. Anything else returns without sending.
		if(text.equals("开机中")
		   ||text.equals("关机中")
		   ||text.equals("定时中")
		   ||(getDeviecedata(mac)!=null&&getDeviecedata(mac).isOpen))
		{
			
		}
		else
		{
			return;
		}
		
		DeviceData d = getDeviecedata(mac);
		if(d==null)
			return;
		if(d.ip.length()<4)
		{
			if(!isLogin)
				Toast.makeText(context, "需要登录才能使用远程操作", Toast.LENGTH_SHORT).show();
			else
			{
				// The dialog is kept so that doOnReceive or a received frame can close it early.
				mWaitDlg=waitCmdReturnDlg(context, theme,drawable_progress, text);
				Intent intent=new Intent(XlwLibrary.mOnRomteSend);
				intent.putExtra("mac", mac);
				intent.putExtra("did", d.did);
				intent.putExtra("data",data);
				XlwLibrary.sendAppBroadcast(intent);
			}
		}
		else
		{
			mWaitDlg=waitCmdReturnDlg(context, theme, drawable_progress, text);
			XlwDevice.getInstance().DoSend(mac, data, data.length);
		}
	}
	
	/**
	 * Falls back to mDefaulRemotePwd when the mac is not in the list.
	 */
	public static String getDeviceRemotePwd(String mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				return  mDeviceListData.get(i).remotepwd;
			}
		}
		return  mDefaulRemotePwd;
	}
	/**
	 * Returns the stored capability, or "0" for an unknown mac.
	 */
	public static String getDeviceType(String mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				return  mDeviceListData.get(i).capability;
			}
		}
		return  "0";
	}
	/**
	 * Returns true when the device was last seen on a different network than the current mSSID,
	 * and otherwise the isNet flag set by onStatusChange. Unknown macs give false.
	 */
	public static boolean DevieceIsNet(String mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				if(!mSSID.equals(mDeviceListData.get(i).ssid))
					return true;
				return  mDeviceListData.get(i).isNet;
			}
		}
		return  false;
	}
	

	/**
	 * Deleted devices move to the back list so later searches skip them; both lists are saved.
	 */
	public static boolean deleteDeviece(String mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				DeviceData d=mDeviceListData.remove(i);
				XlwLibrary.addDeviceBackListData(d);
				XlwLibrary.saveDeviceListData();
				return true;
			}
		}
		return  false;
	}
	
	/**
	 * Linear search by mac. Returns null when absent, which callers such as MySendData check
	 * before use.
	 */
	public static DeviceData getDeviecedata(String mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				return  mDeviceListData.get(i);
			}
		}
		return  null;
	}
	public static DeviceData getDeviecedataDid(String did)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).did.equals(did))
			{
				return  mDeviceListData.get(i);
			}
		}
		return  null;
	}
	public static void setDevieceName(String mac,String name)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(mac))
			{
				 mDeviceListData.get(i).DeviceName=name;
				 XlwLibrary.saveDeviceListData();
			}
		}	
	}
	
	
	/**
	 * True when the device is known and its capability contains "socket". This decides between
	 * text-line and binary-frame parsing in onReceive.
	 */
	public static boolean isSocket (String Mac)
	{
		for(int i=0;i<mDeviceListData.size();i++)
		{
			if(mDeviceListData.get(i).mac.equals(Mac)&&mDeviceListData.get(i).capability.indexOf("socket")!=-1)
			{
				return  true;
			}
		}	
		return false;
	}
	/**
	 * Builds a text command line; e.g. reg 5 and data "AB" give
	 * "xcmd_req:5:cmd=irdatx,data=AB,\r\n".
	 */
	public static String getConAirCmd(int reg,String data)
	{
		return String.format("xcmd_req:%d:cmd=irdatx,data=%s,\r\n", reg,data);
	}
	
	/**
	 * Sends the current UTC time to a device, routed like MySendData. It goes out locally when ip
	 * has four or more characters, otherwise by remote-send broadcast but only when logged in; if
	 * not logged in, it is dropped without notice.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void sendSetTimeCmd(String mac,int reqid,String mType)
	{
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		// UTC, so the device gets the same time whatever the phone's time zone is.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String dateString = formatter.format(currentTime);	
		
		Time t=new Time("GMT+00:00");  
		t.setToNow(); 
		int week=t.weekDay;
		
		// Sunday is sent as 7
	    if(week==0)
	    	week=7;
		// The weekday digit goes in front of the twelve date digits, giving 13 characters: a
		// Wednesday gives "3" followed by yyMMddHHmmss. doOnReceive asks for a resync when a
		// report holds thirteen zeros.
		dateString=week+dateString;
		Log.e("dateString", ""+dateString);
		
		String cmd="xcmd_req:%d:cmd=setvar,oid=%s,otype=%s,time=%s,\r\n";
		// Callers in this class pass 222, an id that doOnReceive ignores when the device answers.
		String data=String.format(cmd, reqid,mac,mType,dateString);
		
		DeviceData d = getDeviecedata(mac);
		if(d==null)
			return;
		if(d.ip.length()<4)
		{
			if(isLogin)
			{
				Intent intent=new Intent(XlwLibrary.mOnRomteSend);
				intent.putExtra("mac", mac);
				intent.putExtra("did", d.did);
				intent.putExtra("data", data.getBytes());
				XlwLibrary.sendAppBroadcast(intent);
			}
			
		}
		else
		{
			XlwDevice.getInstance().DoSend(mac,data.getBytes(), data.length());
		}
		
	}
	
	/**
	 * Feeds data received by other means into the same parsing path as SDK data. The listener must
	 * already have been created by initXlwLibrary.
	 */
	public static void ServerDataCome(String mac,byte[] data,int lend)
	{
		mXlwDeviceListener.onReceive(mac, data, lend);
	}
	
	
	
	/**
	 * Builds the single listener that handles all SDK callbacks, registers it, starts a search and
	 * turns on status checks every 3000 ms.
	 */
	@SuppressLint("DefaultLocale") 
	private static void initXlwDevice()
	{
		mXlwDeviceListener=new  XlwDevice.XlwDeviceListener()
		{
			@SuppressLint("DefaultLocale") 
			@Override
			public boolean onSmartFound(
					String mac, 
					String ip, 
					String version, 
					String capability,
					String ext) 
			{
				XlwLibrary.SetPrompt(String.format( "onSmartFound(count=(%d): mac=%s, ip=%s, ver=%s, cap=%s,ext=%s", 
			    												6, mac, ip, version, capability,ext));
				// Closing the dialog and clearing mSmartDlg also makes the showDlg2 thread stop
				// without calling SmartConfigStop.
				if(mSmartDlg!=null&&mSmartDlg.isShowing())
				{
					mSmartDlg.dismiss();
					mSmartDlg=null;
				}
				String cap=capability.toLowerCase();
				String did="0";
				String dkey="0";
				// ext is a comma-separated list of key=value items; "did=12,dkey=ab\r\n" yields
				// did "12" and dkey "ab". A missing key leaves "0".
				String[] temp=ext.split(",");
				if(temp!=null)
				for(int i=0;i<temp.length;i++)
				{
					if(temp[i].indexOf("did=")!=-1)
						did=temp[i].replace("did=", "");
					if(temp[i].indexOf("dkey=")!=-1)
						dkey=temp[i].replace("dkey=", "").replace("\r","").replace("\n","");;
				}
				
				Log.e("capability",cap+":"+mNameSave);
				
				// A device already known has its live fields refreshed and keeps its place in the
				// list. It is renamed too, by the naming rules below.
				for(int i=0;i<mDeviceListData.size();i++)
				{
					if(mDeviceListData.get(i).mac.equals(mac))
					{
						mDeviceListData.get(i).ip=ip;
						mDeviceListData.get(i).ssid=mSSID;
						mDeviceListData.get(i).isNet=false;
						mDeviceListData.get(i).version=version;
						mDeviceListData.get(i).capability=cap;
						mDeviceListData.get(i).isOnline=true;
						
						mDeviceListData.get(i).did=did;
						mDeviceListData.get(i).dkey=dkey;
						
						// With no pending name, the name follows the first capability match in
						// this order: robot, oil, gw2irda, socket. A socket also gets its clock
						// set at once.
						if(mNameSave.equals(""))
						{
							Log.e("capability2", cap);
							if(cap.indexOf("robot")!=-1)
							{
								mDeviceListData.get(i).DeviceName="扫地机";
							}
							else if(cap.indexOf("oil")!=-1)
							{
								mDeviceListData.get(i).DeviceName="原油机";
							}
							else if(cap.indexOf("gw2irda")!=-1)
							{
								mDeviceListData.get(i).DeviceName="空调";
								Log.e("gw2irda", "inin");
							}
							else if(cap.indexOf("socket")!=-1)
							{
								mDeviceListData.get(i).DeviceName="插座";
								sendSetTimeCmd(mac,222,cap);
							}
							else
							{
								mDeviceListData.get(i).DeviceName="test";
							}
						}
						else
						{
							mDeviceListData.get(i).DeviceName=mNameSave;
						}
						// Saving and broadcasting here end the call, so the back-list and
						// new-device code below runs only for unknown macs.
						XlwLibrary.saveDeviceListData();
						Intent intent=new Intent(mOnSmartConfig);
						intent.putExtra("mac", mac);
						sendAppBroadcast(intent);
						return true;
					}
				}
				
				// Smart config is an explicit add, so any back-list entry for this mac is dropped
				// and the back list is saved.
				for(int j=0;j<mBackItemName.size();j++)
				{
					if(mac.equals(mBackItemName.get(j).mac))
					{
						mBackItemName.remove(j);
						saveDeviceBackListData();
					}
				}
				
				// New devices start closed and online, with the default remote password and the
				// did and dkey parsed above.
				DeviceData nDeviceData=new DeviceData();
				nDeviceData.mac=mac;
				nDeviceData.ip=ip;
				nDeviceData.ssid=mSSID;
				nDeviceData.ImgIndex=0;
				if(mNameSave.equals(""))
				{
					if(cap.indexOf("robot")!=-1)
					{
						nDeviceData.DeviceName="扫地机";
					}
					else if(cap.indexOf("oil")!=-1)
					{
						nDeviceData.DeviceName="原油机";
					}
					else if(cap.indexOf("gw2irda")!=-1)
					{
						nDeviceData.DeviceName="空调";
					}
					else if(cap.indexOf("socket")!=-1)
					{
						nDeviceData.DeviceName="插座";
						sendSetTimeCmd(mac,222,cap);
					}
					else
					{
						nDeviceData.DeviceName="test";
					}
				}
				else
				{
					nDeviceData.DeviceName=mNameSave;
				}
				nDeviceData.isOpen=false;
				nDeviceData.isNew=false;
				nDeviceData.isOnline=true;
				nDeviceData.version=version;
				nDeviceData.capability=cap;
				nDeviceData.remotepwd=mDefaulRemotePwd;
				nDeviceData.did=did;
				nDeviceData.dkey=dkey;
				mDeviceListData.add(nDeviceData);
				XlwLibrary.saveDeviceListData();
				Log.e("ssid", nDeviceData.ssid+did+dkey);
				Intent intent=new Intent(mOnSmartConfig);
				intent.putExtra("mac", mac);
				sendAppBroadcast(intent);
				return true;
			}
			@Override
			public boolean onSearchFound(
					String mac, 
					String ip,
					String version, 
					String capability,
					String ext) 
			{
				XlwLibrary.SetPrompt(String.format( "onSearchFound(), mac=%s, ip=%s, version=%s, capability=%s,ext=%s",
				    					mac, ip, version, capability,ext));
				// Devices reporting "lock=1" in ext are ignored entirely and not updated.
				int lock_index=ext.indexOf("lock=1");
				if(lock_index!=-1)
				{
					return false;
				}
				String cap=capability.toLowerCase();
				
				String did="0";
				String dkey="0";
				String[] temp=ext.split(",");
				if(temp!=null)
				for(int i=0;i<temp.length;i++)
				{
					if(temp[i].indexOf("did=")!=-1)
						did=temp[i].replace("did=", "");
					if(temp[i].indexOf("dkey=")!=-1)
						dkey=temp[i].replace("dkey=", "").replace("\r","").replace("\n","");;
				}
				// Known devices are refreshed, saved and announced. Sockets are sent the time on
				// every search hit.
				for(int i=0;i<mDeviceListData.size();i++)
				{
					if(mDeviceListData.get(i).mac.equals(mac))
					{
						mDeviceListData.get(i).ip=ip;
						mDeviceListData.get(i).ssid=mSSID;
						mDeviceListData.get(i).isNet=false;
						mDeviceListData.get(i).isOnline=true;
						mDeviceListData.get(i).version=version;
						mDeviceListData.get(i).capability=cap;
						mDeviceListData.get(i).did=did;
						mDeviceListData.get(i).dkey=dkey;
						XlwLibrary.saveDeviceListData();
						if(cap.indexOf("socket")!=-1)
						{
							sendSetTimeCmd(mac,222,cap);
						}
						Intent intent=new Intent(mOnDeviceFound);
						sendAppBroadcast(intent);
						return true;
					}
				}
				// a previously deleted device is only taken back when found at the AP address
				for(int j=0;j<mBackItemName.size();j++)
				{
					if(mac.equals(mBackItemName.get(j).mac))
					{
						if(ip.equals(mApIp))
						{
							mBackItemName.remove(j);
							break;
						}
						else
						{
							return false;
						}
					}
				}
				
	
				// Unknown non-socket devices are added only by smart config, never by search.
				if(cap.indexOf("socket")==-1)
				{
					return true;
				}
				
				
				
				// A newly found socket is always named by its type, since mNameSave is used only
				// in smart config.
				DeviceData nDeviceData=new DeviceData();
				nDeviceData.mac=mac;
				nDeviceData.ip=ip;
				nDeviceData.ssid=mSSID;
				nDeviceData.ImgIndex=0;
				nDeviceData.capability=cap;
				nDeviceData.DeviceName="插座";
				nDeviceData.isOpen=false;
				nDeviceData.isNew=false;
				nDeviceData.isOnline=true;
				nDeviceData.version=version;
				nDeviceData.remotepwd=mDefaulRemotePwd;
				nDeviceData.did=did;
				nDeviceData.dkey=dkey;
				mDeviceListData.add(nDeviceData);
				
				XlwLibrary.saveDeviceListData();
				Log.e("ssid", nDeviceData.ssid);
	
				sendSetTimeCmd(mac,222,cap);
				
				Intent intent=new Intent(mOnDeviceFound);
				sendAppBroadcast(intent);
				return false;
			}

			@Override
			public void onStatusChange(
					String mac,
					int status) 
			{
				XlwLibrary.SetPrompt(String.format("onDeviceChange(): mac=%s, status=%d",
				                        mac, status));
				// Status 10 sets isNet and 11 clears it, on the first matching device only. Other
				// values are just logged, and nothing is saved.
				if(status==10)
				{
					for(int i=0;i<mDeviceListData.size();i++)
					{
						if(mDeviceListData.get(i).mac.equals(mac))
						{
							mDeviceListData.get(i).isNet=true;
							break;
						}
					}
					
				}
				else if(status==11)
				{
					for(int i=0;i<mDeviceListData.size();i++)
					{
						if(mDeviceListData.get(i).mac.equals(mac))
						{
							mDeviceListData.get(i).isNet=false;
							break;
						}
					}
				}
			}
			
			@Override
			public void onReceive(
					String mac, 
					byte[] receivedData, 
					int length) 
			{		
				// Any packet containing "heart" is dropped before parsing.
				String rspAll=new String(receivedData, 0, length);
				Log.e("rsp", rspAll);
				int heart_index=rspAll.indexOf("heart");
				if(heart_index!=-1)
					return;
				
				// Sockets send CRLF-terminated text lines, which doOnReceive handles; all other
				// devices use binary frames.
				if(isSocket(mac))
				{
					String rsp=new String(receivedData, 0, length);
					Log.e("rsp", rsp);
					// text lines may arrive split; keep the unfinished tail for the next packet
					rsp=mDataTemp+rsp;
					// E.g. with "a\r\nb", "a" is handled and "b" is kept; a next packet "c\r\n"
					// then yields the line "bc".
					int pos=rsp.indexOf("\r\n");
			        while(pos!=-1) 
			        {
			        	doOnReceive(rsp.substring(0,pos), mac);
			        	rsp=rsp.substring(pos+2);
			            pos=rsp.indexOf("\r\n");
			        }
			        mDataTemp=rsp;
				}
				else
				{
					 // Text replies containing "xcmd" are ignored on the binary path.
					 int xcmd_index=rspAll.indexOf("xcmd");
					 if(xcmd_index!=-1)
						 return;
					 if(length<1)
			        	return;
					 // A new frame must start with 0xaa 0xfc, so a packet that arrives while the
					 // buffer is empty without that start is dropped. Later packets are appended
					 // without checks, since they may continue a frame.
					 if (mFrameDataList.isEmpty() && ((receivedData[0] != (byte)0xaa) || (receivedData[1] != (byte)0xfc)))
			        {
						mFrameDataList.clear();
			        	return;
			        }
					 for(int i=0;i<length;i++)
			        {
			        	mFrameDataList.add(receivedData[i]);
			        }
			        // Whole frames are cut from the front; e.g. 20 buffered bytes give one 14-byte
			        // frame and leave 6 for the next packet.
			        while(mFrameDataList.size() >= mByteTempLen)
			        {
			        	byte[] data = new byte[mByteTempLen];
			        	Log.e("mFrameDataList", ""+mFrameDataList.size());
			        	
			        	for(int i=0;i<mByteTempLen;i++)
			        	{
			        		data[i]=mFrameDataList.remove(0);
			        	}
			        	
			        	// Any complete frame marks the device online, even if its header matches
			        	// neither type below.
			        	XlwLibrary.setDeviceOnLine(mac, true);
			        	Log.e("data2",XlwLibrary.byte2hex(data));
			        	// The third byte picks the handler: 0xde frames go to SweepingMachine and
			        	// 0xdd frames to OilMachine. Other frames are discarded after logging.
			        	if((data[0] == (byte)0xaa) && (data[1] == (byte)0xfc)
			        	  && (data[2] == (byte)0xde) && (data[3] == (byte)0xdf)
			        	)
			        	{
			        		if(mWaitDlg!=null&&mWaitDlg.isShowing())
							{
								mWaitDlg.dismiss();
							}
			        		SweepingMachine.callBack(mac, data);
			        	}
			        	else if((data[0] == (byte)0xaa) && (data[1] == (byte)0xfc)
				        	  && (data[2] == (byte)0xdd) && (data[3] == (byte)0xdf)
				        	)
			        	{
			        		if(mWaitDlg!=null&&mWaitDlg.isShowing())
							{
								mWaitDlg.dismiss();
							}
			        		OilMachine.callBack(mac, data);
			        	}
			        }
				}
			}

			@Override
			public void onSendError(String mac,int sn, int err) 
			{
				XlwLibrary.SetPrompt(String.format( "onReceive(): mac=%s, sn=%d,err=%d",
			    						mac, sn,err));
				// Each error code maps to a text carried in the monSendErrorMsg broadcast. Codes
				// -10 and -11 also mark the device offline in memory.
				if(err==-1)
				{
					SetErrorBroadCat( mac,sn, "send busy");
				}
				else if(err==-10)
				{
					XlwLibrary.setDeviceOnLine(mac, false);
					SetErrorBroadCat( mac,sn, "send time out");
				}
				else if(err==-2)
				{
					SetErrorBroadCat( mac,sn, "device mac invalid");
				}
				else if(err==-11)
				{
					XlwLibrary.setDeviceOnLine(mac, false);
					SetErrorBroadCat( mac,sn, "device offline");
				}
				else if(err==-3)
				{
					SetErrorBroadCat( mac,sn, "device not in local network");
				}
				else
				{
					SetErrorBroadCat( mac,sn, "ankownd");
				}
			}
		};
		XlwDevice.getInstance().SetXlwDeviceListener(mXlwDeviceListener);
		XlwDevice.getInstance().DeviceSearch();
		XlwDevice.getInstance().SetStatusCheck(3000);
	}
	
	private static void SetPrompt(String str)
	{
		Log.e("SetPrompt", str);
	}
	
	/**
	 * Each byte becomes a space followed by two lowercase hex digits, e.g. {0x0a, 0xff} gives " 0a
	 * ff". The & 0xFF stops negative bytes from widening into an ffffff prefix.
	 */
	private static String byte2hex(byte[] buffer)
    {
        String h = "";
        for (int i = 0; i < buffer.length; i++)
        {
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1)
            {
                temp = "0" + temp;
            }
            h = h + " "+temp;
        }
        return h;
    }
	
	/**
	 * Set once by initXlwDevice. ServerDataCome calls through it, so calling that method before
	 * init throws a NullPointerException.
	 */
	private static XlwDevice.XlwDeviceListener mXlwDeviceListener;
	
	private static void  SetErrorBroadCat(String mac, int sn, String msg)
	{
		Intent intent=new Intent(monSendErrorMsg);
		intent.putExtra("mac", mac);
		intent.putExtra("sn", sn);
		intent.putExtra("msg", msg);
		XlwLibrary.sendAppBroadcast(intent);
	}
	
	/**
	 * setPackage limits delivery to receivers in this app's own package.
	 */
	private static void sendAppBroadcast(Intent intent)
	{
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	public static void MySendBroadCat(String Antion,String mac)
	{
		Intent intent=new Intent(Antion);
		intent.putExtra("mac", mac);
		XlwLibrary.sendAppBroadcast(intent);
	}
	
	/**
	 * Sets isOpen on the first device with this mac and saves the list; unknown macs are ignored.
	 */
	private static void changeDeviceStat(String mac,boolean isOpen)
	{
	   for(int j=0;j<mDeviceListData.size();j++)
	   {
		   if(mac.equals(mDeviceListData.get(j).mac))
		   {
			   mDeviceListData.get(j).isOpen=isOpen;
			   saveDeviceListData();
			   break;
		   }
	   }
	}
	
	/**
	 * Works like changeDeviceStat but sets the lock flag.
	 */
	private static void changeDeviceLock(String mac,boolean isOpen)
	{
	   for(int j=0;j<mDeviceListData.size();j++)
	   {
		   if(mac.equals(mDeviceListData.get(j).mac))
		   {
			   mDeviceListData.get(j).lock=isOpen;
			   saveDeviceListData();
			   break;
		   }
	   }
	}
	
	
	
	/**
	 * Handles one complete text line from a socket. Any line, whatever it holds, closes the wait
	 * dialog first.
	 */
	private static void doOnReceive(String rsp,String mac)
	{
		int falg=0;
		Log.e("doOnReceive",rsp);
		if(mWaitDlg!=null&&mWaitDlg.isShowing())
		{
			mWaitDlg.dismiss();
		}
		SetPrompt(String.format("onReceive(): mac=%s, rsp=%s",mac, rsp));
		// Notify lines carry only plug events. After updating isOpen, a bare mOnReceivenotify is
		// sent with no extras.
		int socket_tri_index=rsp.indexOf("xcmd_notify:");
		if(socket_tri_index!=-1)
		{
			if(rsp.contains("event=plugoff"))
			{
				changeDeviceStat(mac, false);
			}
			else if(rsp.contains("event=plugon"))
			{
				changeDeviceStat(mac, true);
			}
			Intent intent=new Intent(mOnReceivenotify);
			sendAppBroadcast(intent);
			return;
		}
		
		// the response id is the number between the last two colons
		int pos = rsp.lastIndexOf("::");
		// E.g. "a:201:x" has no "::", so pos is the last colon and the id is "201". In "a:210::x",
		// pos is the "::", and the data taken below with substring(pos+1) starts with ":".
		if(pos==-1)
		{
			pos = rsp.lastIndexOf(":");
		}
		if (pos != -1) 
		{
			Intent intent;
			String rspstring=rsp.substring(0,pos);
			int endpos=rspstring.lastIndexOf(":");
			String _rsp = rsp.substring(endpos+1,pos).replace(":", "");
			// A non-numeric id here throws NumberFormatException out of the callback.
			int irsp = Integer.valueOf(_rsp);
			// 201 is a status report: the plug event, lock state and time are all read from the
			// same line. With falg fixed at 0, plugoff stores false and plugon stores true.
			if(irsp==201)
			{
				if(rsp.contains("event=plugoff"))
				{
					changeDeviceStat(mac, falg==1);
				}
				else if(rsp.contains("event=plugon"))
				{
					changeDeviceStat(mac, falg!=1);
				}
				
				if(rsp.contains("lock=0"))
				{
					changeDeviceLock(mac, false);
				}
				else if(rsp.contains("lock=1"))
				{
					changeDeviceLock(mac, true);
				}
				// Thirteen zeros, the length of the weekday-plus-date string that sendSetTimeCmd
				// builds, make the library resend the current time.
				if(rsp.contains("time=0000000000000"))
				{
					sendSetTimeCmd(mac, 222, "socket");
				}
				
				intent=new Intent(mOnReceivenotify);
				sendAppBroadcast(intent);
			}
			else if(irsp==210)//lock
			{
				// For id 210, the text after the id separator goes out as the lock data.
				String rspdata=rsp.substring(pos+1);
				intent=new Intent(mOnDeviceLock);
				intent.putExtra("mac", mac);
				intent.putExtra("data", rspdata);
				sendAppBroadcast(intent);
			}
			else if(irsp==222)
			{
				
			}
			else if(rsp.contains("tsec="))
			{
				SetPrompt("zwh.11");
				// Replies with id 222 are dropped above. The rest are told apart by their keys,
				// checking tsec= before tid=, and all of them carry the numeric id as "rsp".
				String rspdata=rsp.substring(pos+1);
				intent=new Intent(mOnReceiveTiming);
				intent.putExtra("mac", mac);
				intent.putExtra("rsp", irsp);
				intent.putExtra("data", rspdata);
				sendAppBroadcast(intent);
			}
			else if(rsp.contains("tid="))
			{
				String rspdata=rsp.substring(pos+1);
				intent=new Intent(mOnSetTime);
				intent.putExtra("mac", mac);
				intent.putExtra("rsp", irsp);
				intent.putExtra("data", rspdata);
				sendAppBroadcast(intent);
			}
			else
			{
				String rspdata=rsp.substring(pos+1);
				intent=new Intent(mOnReceiveDataCome);
				intent.putExtra("mac", mac);
				intent.putExtra("rsp", irsp);
				intent.putExtra("data", rspdata);
				sendAppBroadcast(intent);
			}
		} 
	}
	
	/**
	 * Builds and shows a progress dialog with the given text centred on it. A background thread
	 * dismisses it after mWaitTime unless a reply closed it first; the caller keeps the returned
	 * dialog in mWaitDlg.
	 */
	private static  Dialog waitCmdReturnDlg(
			Context context,
			int theme,
			int drawable_progress,
			String text
			)
	{
		RelativeLayout r = new RelativeLayout(context);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		r.setLayoutParams(par);
		ProgressBar progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams parr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		progressBar.setLayoutParams(parr);
		progressBar.setIndeterminateDrawable(context.getResources().getDrawable(drawable_progress));
		TextView textView=new TextView(context);
		textView.setTextColor(Color.BLACK);
		textView.setText(text);
		RelativeLayout.LayoutParams l=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView.setLayoutParams(l);
				
		r.addView(progressBar);
		r.addView(textView);
		final Dialog waitDialog = new Dialog(context,theme);
		// Outside touches do not close it, so only a reply or the timer ends the wait.
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(r);
		WindowManager.LayoutParams p = waitDialog.getWindow().getAttributes();
		p.height = 240;
		p.width = 240 ;
		waitDialog.show();
		waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
	
			}
		});
		new Thread() 
		{
			public void run() 
			{
				try 
				{
					Thread.sleep(mWaitTime);
					if(waitDialog.isShowing())
					{
						waitDialog.dismiss();
					}
				} catch (InterruptedException e) 
				{
					e.printStackTrace();	
				}
			}
		}.start();
		
		return waitDialog;
	}
	
	
	/**
	 * Shows a full-screen dimmed dialog with a circular progress view for smart config and records
	 * it in mSmartDlg.
	 */
	private static  Dialog showDlg2(Context context,int theme) 
	{
		DisplayMetrics dm = new DisplayMetrics();		
		dm = context.getResources().getDisplayMetrics();
	    final RelativeLayout r = new RelativeLayout(context);
	    r.setBackgroundColor(Color.argb(128,0,0,0));
	    final CircleProgressBar circleProgressBar=new CircleProgressBar(context);
	    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    r.setLayoutParams(par);
	    RelativeLayout.LayoutParams parr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    circleProgressBar.setLayoutParams(parr);
	    r.addView(circleProgressBar);
	    // Radius and stroke come from the screen width: at 1080 px wide, 0.6 of the width is 648,
	    // so the radius is 216 and the stroke 108.
	    circleProgressBar.setRadiusStroke((int)(dm.widthPixels*0.6)/3, (int)(dm.widthPixels*0.6)/6, "waiting..");
	    final Dialog dialog = new  Dialog(context,theme);
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setContentView(r);
	    dialog.show();
	    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	    params.width = dm.widthPixels;
	    params.height = dm.heightPixels;
	    dialog.getWindow().setAttributes(params);
	           	
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
	
			}
		});
		mSmartDlg=dialog;
		// Progress goes up by 100 every 100 ms, so the dialog runs for about mTotalProgress
		// milliseconds. If onSmartFound clears mSmartDlg or a newer showDlg2 replaces it, the loop
		// stops and leaves this dialog to whichever code replaced it.
		new Thread() 
		{
			public void run() 
			{
			
				int TotalProgress=circleProgressBar.mTotalProgress;
				int CurrentProgress=0;
				while(CurrentProgress<TotalProgress)
				{
					if(dialog!=mSmartDlg)
					 break;
					
					CurrentProgress=CurrentProgress+100;
					circleProgressBar.setProgress(CurrentProgress);
					try 
					{
						Thread.sleep(100);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						return;
					}
				}
				// Only a dialog still current at the end counts as a timeout: it is closed and
				// smart config is stopped.
				if(dialog==mSmartDlg)
				{
					dialog.dismiss();
					XlwDevice.getInstance().SmartConfigStop();
				}	
			}
		}.start();
		
		return dialog;
	}    
	
}
