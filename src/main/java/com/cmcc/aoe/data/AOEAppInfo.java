/*
 * Holds one app's registration fields; provider, version and token default to empty strings.
 */
package com.cmcc.aoe.data;

public class AOEAppInfo
{
    public String mAppid ;
    public String mProvider = "";
    public String mVersion = "";
    public String mToken = "";
    public String mPackageName ;
    public int mFlag = 0;

    public boolean mDeleteFlag ;
}
