/*
 * Mutable record of one device's identity, network and switch state. It can be copied field by
 * field with setData and passed between Android components as a Parcelable. writeToParcel and
 * CREATOR must handle the same eighteen fields in the same order, because a Parcel holds no field
 * names. A new field has to be added at the same position in setData, writeToParcel and
 * createFromParcel.
 */
package com.valsavia;

import android.os.Parcel;
import android.os.Parcelable;

public 	class DeviceData implements Parcelable
{
	public int     airtype	   = -1;
	public int     airNumber   = -1;
	public int     magicType   = 0;
	public String  did         = "0";
	public String  dkey        = "0";
	
	public String  mac  	   = "0";
	public String  ip   	   = "0";
	public int     ImgIndex    = 0;
	public String  DeviceName  = "test";
	public String  version     = "1";
	public String  capability  = "wplug";
	public boolean isOpen      = false;  //现在开关状态
	public boolean isOnline    = false;
	public boolean lock        = false;
	public boolean isNew       = false;
	public boolean isNet       = false;
	public String  ssid 	   = "";
	public String  remotepwd   = "888888";
	/**
	 * Sets the same defaults as the field initializers; createFromParcel uses the result only as a
	 * blank starting object.
	 */
	public DeviceData()//初始值
	{
		airtype    = -1;
		airNumber  = -1;
		magicType  = 0x00;
		did        = "0";
		dkey       = "0";
		
		ssid 	   = "";
		remotepwd  = "888888";
	}
	/**
	 * Copies all eighteen fields from he, so this object takes on he's full state while keeping
	 * its own identity; he must not be null.
	 */
	public void setData(DeviceData he)
	{		
		mac 	   = he.mac;
		ip 	 	   = he.ip;	
		ImgIndex   = he.ImgIndex;
		DeviceName = he.DeviceName;
		version    = he.version;
		capability = he.capability;
		isOpen     = he.isOpen;            
		isOnline   = he.isOnline;          
		lock       = he.lock;              
		isNew      = he.isNew;             
		isNet      = he.isNet;             
		airtype    = he.airtype;    
		airNumber  = he.airNumber;  
		magicType  = he.magicType;  
		did        = he.did;        
		dkey       = he.dkey;       
		ssid 	   = he.ssid; 	
		remotepwd  = he.remotepwd; 	
	}

	@Override
	public int describeContents() {
		// Returning 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mac);
		dest.writeString(ip);
		dest.writeInt(ImgIndex);
		dest.writeString(DeviceName);
		dest.writeString(version);
		dest.writeString(capability);
		// Each boolean is written as one byte, 1 or 0, and createFromParcel turns any non-zero
		// byte back into true.
		dest.writeByte((byte) (isOpen ? 1 : 0));        
		dest.writeByte((byte) (isOnline ? 1 : 0));     
		dest.writeByte((byte) (lock ? 1 : 0));         
		dest.writeByte((byte) (isNew ? 1 : 0));        
		dest.writeByte((byte) (isNet ? 1 : 0));        
		dest.writeInt(airtype);
		dest.writeInt(airNumber);
		dest.writeInt(magicType);
		dest.writeString(did);
		dest.writeString(dkey);
		dest.writeString(ssid); 	
		dest.writeString(remotepwd);
		
	}
	/**
	 * Required static field that Android uses to rebuild instances; its reads mirror writeToParcel
	 * exactly.
	 */
	public static final Parcelable.Creator<DeviceData> CREATOR = new Parcelable.Creator<DeviceData>() {
		@Override
		public DeviceData createFromParcel(Parcel source) {
			DeviceData mDeviceData = new DeviceData();
			
			mDeviceData.mac   		  = source.readString();	
			mDeviceData.ip   		  = source.readString();	
			mDeviceData.ImgIndex  	  = source.readInt();   	
			mDeviceData.DeviceName    = source.readString();
			mDeviceData.version  	  = source.readString();	
			mDeviceData.capability    = source.readString();
			mDeviceData.isOpen  	  = (source.readByte()!=0);
			mDeviceData.isOnline 	  = (source.readByte()!=0);
			mDeviceData.lock    	  = (source.readByte()!=0);
			mDeviceData.isNew     	  = (source.readByte()!=0);
			mDeviceData.isNet     	  = (source.readByte()!=0);
			mDeviceData.airtype    	  = source.readInt();
			mDeviceData.airNumber  	  = source.readInt();
			mDeviceData.magicType  	  = source.readInt();
			mDeviceData.did        	  = source.readString();
			mDeviceData.dkey       	  = source.readString();
			mDeviceData.ssid 		  = source.readString(); 	
			mDeviceData.remotepwd 	  = source.readString();



			return mDeviceData;
		}

		@Override
		public DeviceData[] newArray(int size) {
			// Only allocates the array; its elements stay null.
			return new DeviceData[size];
		}

	};

}
