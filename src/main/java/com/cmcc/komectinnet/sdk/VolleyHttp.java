/*
 * Lazily created singleton that owns one Volley request queue, shared by every caller of addQueue.
 */
package com.cmcc.komectinnet.sdk;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volley http请求类
 * 
 */
public class VolleyHttp {

    private static RequestQueue mRequestQueue = null;
    private static VolleyHttp mVolleyHttp = null;

    // 应用唯一实例
    public static VolleyHttp getInstance(Context context) {

        // Only the first call's context creates the queue; contexts passed in later calls are
        // ignored.
        if (null == mVolleyHttp) {
            mVolleyHttp = new VolleyHttp(context);
        }
        return mVolleyHttp;
    }

    // 私有构造
    private VolleyHttp(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mRequestQueue.start();
    }

    // 发起请求
    public void addQueue(Request<String> request) {
        // Volley sends the request on its own threads and reports the outcome through the
        // request's listeners.
        mRequestQueue.add(request);
    }
}
