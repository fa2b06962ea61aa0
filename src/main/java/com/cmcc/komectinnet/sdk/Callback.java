/*
 * Single-method listener handed one result string each time it is called.
 */
package com.cmcc.komectinnet.sdk;

public interface Callback {
    public void callback(String resultInfo);
}
