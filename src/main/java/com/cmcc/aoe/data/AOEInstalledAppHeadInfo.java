/*
 * Header fields for an installed-app list; mFlag takes one FLAG constant: all, added or deleted
 * apps.
 */
package com.cmcc.aoe.data;

public class AOEInstalledAppHeadInfo
{
    public String mImei;
    public String mOS;
    public String mOsVersion;
    public String mAoeVersion;
    public int mFlag;
    public static final int FLAG_ALL_APP = 0;
    public static final int FLAG_ADD_APP = 1;
    public static final int FLAG_DELETE_APP = 2;
}
