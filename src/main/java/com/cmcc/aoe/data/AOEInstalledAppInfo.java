/*
 * Package name, app name and version of one installed app, each empty by default.
 */
package com.cmcc.aoe.data;

public class AOEInstalledAppInfo {
    public String mPkgName = "";
    public String mAppName = "";
    public String mVersion = "";
}
