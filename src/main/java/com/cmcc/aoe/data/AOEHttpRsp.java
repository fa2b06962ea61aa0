/*
 * Pairs a numeric response code with the response body text.
 */
package com.cmcc.aoe.data;

public class AOEHttpRsp
{
    public int mRspCode;
    public String mRspContent;
}
