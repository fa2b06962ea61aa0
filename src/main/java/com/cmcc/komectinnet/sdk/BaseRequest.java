/*
 * Volley string request that encrypts everything it sends. The constructor RSA-wraps the caller's
 * AES key with Constant.PUBLIC_KEY, AES-encrypts the body and token with that key, and stores the
 * results; getHeaders and getBody later hand them to Volley. The session key travels
 * Base64-encoded in the session-key header, the token in the token header, and the body as Base64
 * text. The URL is Constant.SERVER_IP plus the suffix, read once at construction.
 */
package com.cmcc.komectinnet.sdk;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.komectinnet.common.Constant;
import com.cmcc.komectinnet.utils.AESUtils;
import com.cmcc.komectinnet.utils.Base64Utils;
import com.cmcc.komectinnet.utils.LogUtils;
import com.cmcc.komectinnet.utils.RSAUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * http请求
 * 
 */
public class BaseRequest extends StringRequest {

    protected final static String PROTOCOL_CHARSET = "utf-8";
    protected final static String PROTOCOL_CONTENT_TYPE = String.format("application/octet-stream; charset=%s",
            PROTOCOL_CHARSET);
    /**
     * Milliseconds given to Volley as the initial timeout, so 500000 ms is 500 seconds; the
     * default retry count and backoff apply on top.
     */
    protected final static int SOCKET_TIMEOUT = 500000;

    private String mAppId;
    private byte[] mSessionKey;
    private byte[] mBody;
    private String mToken;
    private String mAesKey;

    public BaseRequest(int method, String urlSuffix, String appid, String token, String body,
            Response.Listener<String> listener, Response.ErrorListener errorListener, String aesKey) {
        super(method, Constant.SERVER_IP + urlSuffix, listener, errorListener);

        LogUtils.debug("http connect url : " + Constant.SERVER_IP + urlSuffix);

        mAppId = appid;
        mAesKey = aesKey;
        // Any exception here, including one from a null aesKey, is only printed. Fields not yet
        // set stay null, and the request is still created.
        try {
            // 用RSA公钥加密AES会话密钥
            mSessionKey = RSAUtils.encryptData(
                    mAesKey.getBytes(),
                    RSAUtils.getPublicKey(Base64Utils.decode(Constant.PUBLIC_KEY)));

            if (!TextUtils.isEmpty(body)) {
                mBody = AESUtils.encrypt(mAesKey.getBytes(), body.getBytes());
            } else {
                mBody = null;
            }
            // Without a token, getHeaders leaves the token header out rather than sending it
            // empty.
            if (!TextUtils.isEmpty(token)) {
                mToken = Base64Utils.encode(AESUtils.encrypt(mAesKey.getBytes(), token.getBytes()));
            } else {
                mToken = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("application-id", mAppId);
        headers.put("session-key", Base64Utils.encode(mSessionKey));

        if (!TextUtils.isEmpty(mToken)) {
            headers.put("token", mToken);
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The server receives the Base64 text of the AES ciphertext, not the raw cipher bytes.
        return Base64Utils.encode(mBody).getBytes();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

}
