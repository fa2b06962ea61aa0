/*
 * Checks user input for account, device and group calls to a cloud service, then turns each valid
 * call into one JSON request with a fresh random session key and queues it through Volley. Checks
 * run in a fixed order and the first failure answers cb at once with a local ResponseJson code, so
 * no request goes out. Otherwise the listeners in send answer with the server's text or an error
 * code. The helper keeps only the context, the app id, a Gson instance and a SecureRandom, so the
 * calls share no request state.
 */
package com.cmcc.komectinnet.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.komectinnet.common.Constant;
import com.cmcc.komectinnet.utils.LogUtils;
import com.cmcc.komectinnet.utils.StringUtils;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 云端接口: each call checks its input, sends one BaseRequest and answers cb with the server's
 * raw JSON or a ResponseJson string. cb may be null. Null fields are left out of the body; GET and
 * DELETE carry their parameters in the URL.
 * 
 */
public class CloudHelper {

    /**
     * The 62 letters and digits that session keys are drawn from.
     */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Context mContext;
    private String mAppId;
    private Gson mGson = new Gson();
    /**
     * A cryptographic source, so session keys cannot be predicted from earlier ones.
     */
    private SecureRandom mRandom = new SecureRandom();

    /**
     * appId is passed to every BaseRequest that this instance sends.
     */
    public CloudHelper(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    // 获取短信验证码
    public void getValidateCode(String phone, Callback cb) {
        // Empty is checked before form, so an empty phone reports PHONE_NULL rather than
        // PHONE_ERROR.
        if (TextUtils.isEmpty(phone)) {
            answer(cb, ResponseJson.RESPONSE_PHONE_NULL);
        } else if (!StringUtils.isRightPhone(phone)) {
            answer(cb, ResponseJson.RESPONSE_PHONE_ERROR);
        } else {
            // LinkedHashMap keeps the fields in insertion order in the JSON.
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("phone", phone);
            send(Request.Method.POST, Constant.SERVER_GETVALIDATECODE, null, body, cb);
        }
    }

    // 用户注册
    public void registerByUser(String userName, String email, String phone, String password,
            String validateCode, Callback cb) {
        // Checks run phone, phone form, password, then code; userName and email are optional and
        // are left out when null.
        if (TextUtils.isEmpty(phone)) {
            answer(cb, ResponseJson.RESPONSE_PHONE_NULL);
        } else if (!StringUtils.isRightPhone(phone)) {
            answer(cb, ResponseJson.RESPONSE_PHONE_ERROR);
        } else if (TextUtils.isEmpty(password)) {
            answer(cb, ResponseJson.RESPONSE_PASSWORD_NULL);
        } else if (TextUtils.isEmpty(validateCode)) {
            answer(cb, ResponseJson.RESPONSE_VALIDATECODE_NULL);
        } else {
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("userName", userName);
            body.put("email", email);
            body.put("phone", phone);
            body.put("password", password);
            body.put("validateCode", validateCode);
            send(Request.Method.POST, Constant.SERVER_REGISTERUSER, null, body, cb);
        }
    }

    // 用户登录: the account is not checked for form, since LoginActivity puts an email in phone too.
    public void login(String userName, String email, String phone, String password, String deviceToken,
            String appId, Callback cb) {
        // At least one of the three account fields must be set; deviceToken is optional and is not
        // checked.
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            answer(cb, ResponseJson.RESPONSE_INPUT_NULL);
        } else if (TextUtils.isEmpty(password)) {
            answer(cb, ResponseJson.RESPONSE_PASSWORD_NULL);
        } else if (TextUtils.isEmpty(appId)) {
            answer(cb, ResponseJson.RESPONSE_APPID_NULL);
        } else {
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("userName", userName);
            body.put("email", email);
            body.put("phone", phone);
            body.put("password", password);
            body.put("deviceToken", deviceToken);
            body.put("appId", appId);
            send(Request.Method.POST, Constant.SERVER_LOGIN, null, body, cb);
        }
    }

    // 获取已绑定设备列表
    public void getBindedDeviceList(String token, int limit, int offset, Callback cb) {
        if (TextUtils.isEmpty(token)) {
            answer(cb, ResponseJson.RESPONSE_TOKEN_NULL);
        } else {
            // limit and offset are not checked; as ints they need no URL encoding.
            send(Request.Method.GET, Constant.SERVER_BIND + "?limit=" + limit + "&offset=" + offset, token,
                    null, cb);
        }
    }

    // 绑定设备
    public void bind(String token, String did, String dkey, String remark, String tag, Callback cb) {
        if (TextUtils.isEmpty(token)) {
            answer(cb, ResponseJson.RESPONSE_TOKEN_NULL);
        } else if (TextUtils.isEmpty(did)) {
            answer(cb, ResponseJson.RESPONSE_INPUT_NULL);
        } else {
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("did", did);
            // dkey, remark and tag are optional.
            body.put("dkey", dkey);
            body.put("remark", remark);
            body.put("tag", tag);
            send(Request.Method.POST, Constant.SERVER_BIND, token, body, cb);
        }
    }

    // 解绑设备
    public void unbind(String token, String did, Callback cb) {
        if (TextUtils.isEmpty(token)) {
            answer(cb, ResponseJson.RESPONSE_TOKEN_NULL);
        } else if (TextUtils.isEmpty(did)) {
            answer(cb, ResponseJson.RESPONSE_INPUT_NULL);
        } else {
            // DELETE carries no body; the encoded device id names the binding in the path.
            send(Request.Method.DELETE, Constant.SERVER_BIND + "/" + StringUtils.toURLEncoded(did), token, null, cb);
        }
    }

    // 设备控制: cmd is sent as given (a command line or a hex frame)
    public void sendCtrlCommand(String token, String did, String cmd, Callback cb) {
        if (TextUtils.isEmpty(token)) {
            answer(cb, ResponseJson.RESPONSE_TOKEN_NULL);
        } else if (TextUtils.isEmpty(did) || TextUtils.isEmpty(cmd)) {
            answer(cb, ResponseJson.RESPONSE_INPUT_NULL);
        } else {
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("cmd", cmd);
            // The encoded device id is appended to SERVER_CONTROL with no separator.
            send(Request.Method.POST, Constant.SERVER_CONTROL + StringUtils.toURLEncoded(did), token, body, cb);
        }
    }

    /**
     * 分组管理: puts the user with this phone into the group. Arguments 3, 5, 6 and 7 are null at
     * the only caller (ShareActivty) and nothing tells what they hold, so they are not sent.
     */
    public void updateGroup(String token, String groupId, String arg3, String type, String arg5,
            String arg6, String arg7, String phone, Callback cb) {
        // Checks run token, group id, then phone; type is optional.
        if (TextUtils.isEmpty(token)) {
            answer(cb, ResponseJson.RESPONSE_TOKEN_NULL);
        } else if (TextUtils.isEmpty(groupId)) {
            answer(cb, ResponseJson.RESPONSE_INPUT_NULL);
        } else if (TextUtils.isEmpty(phone)) {
            answer(cb, ResponseJson.RESPONSE_PHONE_NULL);
        } else {
            Map<String, String> body = new LinkedHashMap<String, String>();
            body.put("groupId", groupId);
            body.put("type", type);
            body.put("phone", phone);
            send(Request.Method.PUT, Constant.SERVER_GROUP + "/" + StringUtils.toURLEncoded(groupId), token,
                    body, cb);
        }
    }

    private void send(int method, String path, String token, Map<String, String> body, final Callback cb) {
        // GET and DELETE pass a null body and send no JSON; Gson skips null map values because
        // serializeNulls is off by default.
        String json = body == null ? null : mGson.toJson(body);
        // Each request gets its own newly drawn AES key.
        BaseRequest request = new BaseRequest(method, path, mAppId, token, json,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty server reply is mapped to RESPONSE_NULL, so cb never receives
                        // an empty string from here.
                        answer(cb, TextUtils.isEmpty(response) ? ResponseJson.RESPONSE_NULL : response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error details are only logged; cb sees only RESPONSE_EXCEPTION.
                        LogUtils.debug("http error : " + error);
                        answer(cb, ResponseJson.RESPONSE_EXCEPTION);
                    }
                }, newAesKey());
        VolleyHttp.getInstance(mContext).addQueue(request);
    }

    // a fresh 16-character AES-128 session key for each request
    private String newAesKey() {
        StringBuilder key = new StringBuilder();
        // 16 draws from 62 characters give about 95 bits (16 × log2 62 ≈ 95.3); as ASCII they make
        // the 16 bytes an AES-128 key needs.
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(mRandom.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    private static void answer(Callback cb, String resultInfo) {
        // With a null cb, both input errors and server replies are dropped without notice.
        if (cb != null) {
            cb.callback(resultInfo);
        }
    }
}
