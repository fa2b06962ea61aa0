/*
 * Keeps one shared static list of DevicePosData entries, in which a mac may own several entries
 * told apart by tid. addToList and changeItemStat copy fields into the matching stored entry
 * rather than replacing it. The delete methods remove entries, and getRandomID draws a tid not yet
 * used for a mac.
 */
package com.valsavia;

import java.util.ArrayList;

public class DevicePosTimeManager
{
	public static ArrayList<DevicePosData> mPosTimeItem = new ArrayList<DevicePosData>(); 
	/*
	 * 多个相同mac不同tid 的多个定时
	 * */
	public static boolean addToList(DevicePosData device)
	{
		boolean isNewItem = true;
		for (int i = 0; i < mPosTimeItem.size(); i++)
		{
			if (device.mac.equals(mPosTimeItem.get(i).mac))
			{

				if(device.tid==mPosTimeItem.get(i).tid)
				{
				    mPosTimeItem.get(i).setData(device);
					isNewItem = false;
					break;
				}		
				
			}
		}

		if (isNewItem)
		{
		   mPosTimeItem.add(device);
		}

		// True means the device object itself was appended and now lives in the list; false means
		// its fields were copied into an existing entry.
		return isNewItem;
	}
	
	public static boolean  changeItemStat(DevicePosData device)
	{
		for (int i = 0; i < mPosTimeItem.size(); i++)
		{
			if (device.mac.equals(mPosTimeItem.get(i).mac))
			{
				if (device.tid == mPosTimeItem.get(i).tid)
				{ 
					mPosTimeItem.get(i).setData(device);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each pass removes the first match and rescans from the start until no match is left; the
	 * result is always false.
	 */
	public static boolean  deleteallItemMac(String Mac)//删除同一个MAC下的所有定时
	{
		while(deleteItemMac(Mac));
		return false;
	}
	
	
	private static boolean  deleteItemMac(String Mac)//删除同一个MAC下的第一个定时
	{
		for (int i = 0; i < mPosTimeItem.size(); i++)
		{
			if (Mac.equals(mPosTimeItem.get(i).mac))
			{
				mPosTimeItem.remove(i);				
				return true;
				
			}
		}	
		
		return false;
	}
	public static boolean  ChangeallItemMac(String Mac,String ChangeName,int Imgid)//更改同一个MAC下的名字和图片
	{
		for (int i = 0; i < mPosTimeItem.size(); i++)
		{
			if (Mac.equals(mPosTimeItem.get(i).mac))
			{
				mPosTimeItem.get(i).DeviceName=ChangeName;
				mPosTimeItem.get(i).ImgIndex=Imgid;
			}
		}	
		
		return false;
	}
	
	public static boolean  deleteallItem(String Mac,int Itemid)//删除同一个MAC下的相同ItemId
	{
		for (int i = 0; i < mPosTimeItem.size(); i++)
		{
			if (Mac.equals(mPosTimeItem.get(i).mac))
			{
				if (Itemid == mPosTimeItem.get(i).tid)
				{ 
					mPosTimeItem.remove(i);				
					return true;
				}
			}
		}	
		return false;
	}
	
	public static int  getRandomID(String Mac)
	{
		int mRandom=0;
		boolean isRepeat= false;
		do{
			isRepeat= false;
			// The cast gives 0 to 99, so ids run from 1 to 100. The loop ends only on an id this
			// mac does not use yet, so a mac must hold fewer than 100 entries.
			mRandom = (int) (Math.random() * 100) + 1;
			for (int i = 0; i < mPosTimeItem.size(); i++)
			{
				if (Mac.equals(mPosTimeItem.get(i).mac))
				{
					if (mRandom == mPosTimeItem.get(i).tid)
					{ 
						isRepeat = true;
						break;
					}
				}
			}

		}while(isRepeat);
		
		return mRandom;
	}
	

}
