/*
 * Holds connection details: identifiers, AOI address with plain and SSL ports, and versions.
 */
package com.cmcc.aoe.data;

public class AOEInfo
{
    public String mIMSI ;
    public String mLid;
    public String mAOIAddress ;
    public int mAOIPort ;
    public int mAOISSLPort;
    public String mAOPVersion ;
    public String mLogUrlAddress = "";
}
