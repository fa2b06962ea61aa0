/*
 * Extends the HTTP response code and body with the app id and tag operation.
 */
package com.cmcc.aoe.data;

public class AOESetTagsRsp extends AOEHttpRsp{
    public String mAppid;
    public String mTagsOpr;
}
