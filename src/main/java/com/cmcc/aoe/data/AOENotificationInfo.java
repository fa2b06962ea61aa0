/*
 * Carries one notification's message, app and task ids, property text, type and an Android Bitmap.
 */
package com.cmcc.aoe.data;

import android.graphics.Bitmap;

public class AOENotificationInfo
{
    public String mMsgId ;
    public String mAppid ;
    public String mTaskId;
    public String mProperty;
    public int mType;
    public Bitmap mBitmap;
}
