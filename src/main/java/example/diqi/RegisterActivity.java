/*
 * Registration screen that collects a phone number, an SMS verification code and a password, and
 * asks DiqiApp.mHelper either to send a code or to register. Both buttons route through the shared
 * onClick, which picks the request by view id. The helper later hands each reply string to the
 * matching inner callback, which parses it as JSON and shows the server's description in a toast.
 * A successful registration opens the login screen.
 */
package example.diqi;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cmcc.komectinnet.sdk.Callback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RegisterActivity extends BaseActivity {

    public ImageView mImageViewFanHui;
    EditText etPhone;//手机号
    EditText etCaptchas;//验证码
    Button btnCaptchas;//获取验证码
    EditText etPassword;
    Button btnRegister;//注册

    Callback callback;

    public static final int VERIFY_CODE_ERROR = 1401;

    @Override
    protected void initView() {
        mImageViewFanHui = findViewById(R.id.uizh_iamage_left);
        etPhone = findViewById(R.id.uizh_phoneEdt);
        etCaptchas = findViewById(R.id.uizh_validateCodeEdt);
        btnCaptchas = findViewById(R.id.uizh_hxdxyzm);
        // The activity itself is the listener; onClick below tells the two buttons apart by id.
        btnCaptchas.setOnClickListener(this);
        etPassword = findViewById(R.id.uizh_passwordEdt);
        btnRegister = findViewById(R.id.uizh_sjhzc);
        btnRegister.setOnClickListener(this);

        // The back image closes the screen without sending any request.
        mImageViewFanHui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int setContentViewResId() {
        return R.layout.uizh_zhuc;
    }

    /**
     * 获取验证码
     *
     * @param view
     */
    public void getValidateCode(View view) {
        String phoneNo = etPhone.getText().toString();
        DiqiApp.mHelper.getValidateCode(phoneNo,
                new RequestVerifyCodeCallback());
    }

    /**
     * 注册
     *
     * @param view
     */
    public void register(View view) {
        String phoneNo = etPhone.getText().toString();
        String password = etPassword.getText().toString();
        String verifyCode = etCaptchas.getText().toString();
        // The first two arguments are passed as null, and only phone, password and code come from
        // the form; the text is sent as typed, even when empty.
        DiqiApp.mHelper.registerByUser(null, null, phoneNo, password,
                verifyCode, new RegisterCallback());
    }

    class RegisterCallback implements Callback {
        @Override
        public void callback(String responInfo) {
            Log.i(TAG, responInfo);

            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(responInfo, JsonObject.class);
            // Replies must carry an integer "result" and a string "desc"; if either is missing,
            // get returns null and reading it throws.
            int result = jo.get("result").getAsInt();
            String resultDesc = jo.get("desc").getAsString();
            // Only Contants.HTTP_SUCESS moves on to the login screen; every other code shows the
            // server's description and stays here.
            switch (result) {
                case Contants.HTTP_SUCESS:
                    ToastUtils.showShort(RegisterActivity.this, resultDesc);
                    intent2Activity(LoginActivity.class);
                    break;
                default:
                    ToastUtils.showShort(RegisterActivity.this, resultDesc);
                    break;
            }
        }
    }

    class RequestVerifyCodeCallback implements Callback {
        @Override
        public void callback(String responInfo) {
            Log.i(TAG, responInfo);

            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(responInfo, JsonObject.class);
            // Only the description is read, so the same toast path serves both success and failure
            // of the code request.
            String resultDesc = jo.get("desc").getAsString();
            ToastUtils.showShort(RegisterActivity.this, resultDesc);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.uizh_hxdxyzm:
                getValidateCode(view);
                break;

            case R.id.uizh_sjhzc:
                register(view);
                break;
            default:
                break;
        }
    }

}
