/*
 * Runs the login screen. It checks the account and password, sends them with DiqiApp.deviceToken
 * to DiqiApp.mHelper.login, and shows a progress dialog. The SDK callbacks report back by posting
 * codes to mProgressHandler, which does the UI work. After a successful login, the handler asks
 * for the bound device list. getUesDeviceCallBack merges that list into the shared
 * XlwLibrary.mDeviceListData and calls bindDevice for local devices the server lacks. It then
 * posts a code that opens MainActivity.
 */
package example.diqi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.komectinnet.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {
	EditText etAccount, etPassword;
	Button btnLogin, btnRegister;
	TextView tvForgetPsw;
	Handler mProgressHandler;
	private ProgressDialog pd;
	/**
	 * Collects each server-side device whose remark parsed into JSON. The second pass in
	 * getUesDeviceCallBack compares local MACs against this list.
	 */
	public ArrayList<RemotedeviceData> mRemotedeviceList = new ArrayList<RemotedeviceData>();
	public ImageView mImageViewFanHui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This lookup comes after super.onCreate because this class never calls setContentView
		// itself. The layout is supplied through setContentViewResId.
		mImageViewFanHui = this.findViewById(R.id.ui_iamage_left);
		mImageViewFanHui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Message codes: 1 means login succeeded and the device list should be fetched. 2 means
		// the list was merged, so it opens MainActivity and closes this screen. 3 means login
		// failed, so only the dialog is dismissed. 4 means the list fetch failed, so it opens
		// MainActivity without finishing. 100 shows msg.obj as a toast. Because the no-argument
		// Handler binds to the looper of the thread running onCreate, this UI work runs on that
		// thread.
		mProgressHandler = new Handler() {

			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				if (msg.what == 1) {
					ToastUtils.showShort(LoginActivity.this,
							DiqiApp.getIdString(R.string.hello_loginsuc));
					// Uses the token that LoginCallBack stored in Session just before posting code
					// 1.
					DiqiApp.mHelper.getBindedDeviceList(
							Session.getAccessToken(), 10, 0,
							new getUesDeviceCallBack());
				} else if (msg.what == 2) {
					// MainActivity listens for DiqiApp.mRefuseData and rebuilds its device rows
					// when it arrives.
					Intent i = new Intent(DiqiApp.mRefuseData);
					sendBroadcast(i);
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					startActivity(new Intent(LoginActivity.this,
							MainActivity.class));
					finish();
				} else if (msg.what == 3) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} else if (msg.what == 4) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					startActivity(new Intent(LoginActivity.this,
							MainActivity.class));
				} else if (msg.what == 100) {
					ToastUtils.showShort(LoginActivity.this, (String) msg.obj);
				}
			}

		};
	}

	@Override
	protected int setContentViewResId() {
		return R.layout.ui_diqi;
	}

	@Override
	protected void initView() {
		etAccount = findViewById(R.id.ui_edit1);
		etPassword = findViewById(R.id.ui_edit2);
		btnLogin = findViewById(R.id.ui_button);
		btnLogin.setOnClickListener(this);
	}

	public void login() {
		// With no device token, this only asks for a new one and returns. No login request is
		// sent, so the user must tap again.
		if (DiqiApp.deviceToken == null) {
			DiqiApp.regettoken();
		} else {

			String password = etPassword.getText().toString();
			String account = etAccount.getText().toString();
			if (TextUtils.isEmpty(account)) {
				ToastUtils.showShort(this,
						DiqiApp.getIdString(R.string.hello_checkparm));
			} else if (TextUtils.isEmpty(password)) {
				ToastUtils.showShort(this,
						DiqiApp.getIdString(R.string.hello_checkparm));
			} else {
				// The "@" must be past index 0 to take the first branch. All three branches send
				// the same login call and show the same dialog.
				if (account.indexOf("@") > 0) {
					DiqiApp.mHelper.login(null, null, account, password,
							DiqiApp.deviceToken, DiqiApp.Appid,
							new LoginCallBack());
					pd = ProgressDialog.show(
							this,
							DiqiApp.getIdString(R.string.login),
							DiqiApp.getIdString(R.string.hello_logining));
				} else if (StringUtils.isRightPhone(account)) {
					DiqiApp.mHelper.login(null, null, account, password,
							DiqiApp.deviceToken, DiqiApp.Appid,
							new LoginCallBack());
					pd = ProgressDialog.show(
							this,
							DiqiApp.getIdString(R.string.login),
							DiqiApp.getIdString(R.string.hello_logining));
				} else {
					DiqiApp.mHelper.login(null, null, account, password,
							DiqiApp.deviceToken, DiqiApp.Appid,
							new LoginCallBack());
					pd = ProgressDialog.show(
							this,
							DiqiApp.getIdString(R.string.login),
							DiqiApp.getIdString(R.string.hello_logining));
				}

			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ui_button:
			login();
			break;

		}
	}

	class LoginCallBack implements com.cmcc.komectinnet.sdk.Callback {

		@Override
		public void callback(String response) {
			Gson gson = new Gson();
			JsonObject object = gson.fromJson(response, JsonObject.class);
			// The response must carry an integer "result" and a string "desc". A successful
			// response must also carry a "token".
			int result = object.get("result").getAsInt();
			String token = null;
			String desc = object.get("desc").getAsString();
			Log.e("desc", "" + desc);
			switch (result) {
			case Contants.HTTP_SUCESS:
				token = object.get("token").getAsString();
				// The token is stored before code 1 is posted, because the handler reads it back
				// from Session for the device-list request.
				Session.setAccessToken(token);
				DiqiApp.setLogin(true);
				DiqiApp.mSaveUsername = etAccount.getText().toString();
				mProgressHandler.sendEmptyMessage(1);
				break;
			default:
				mProgressHandler.sendEmptyMessage(3);
				ToastUtils.showShort(LoginActivity.this, desc);
				break;
			}
		}
	}

	class getUesDeviceCallBack implements com.cmcc.komectinnet.sdk.Callback {

		@Override
		public void callback(String response) {
			Gson gson = new Gson();
			JsonObject object = gson.fromJson(response, JsonObject.class);
			int result = object.get("result").getAsInt();
			object.get("desc").getAsString();
			switch (result) {
			case Contants.HTTP_SUCESS:
				// Each device needs "did" and a boolean "status". Its "remark" is a JSON string
				// such as {"mac":"…","devTypeId":"0"}, which is parsed again here.
				JsonArray jary = object.get("devices").getAsJsonArray();
				if (jary != null && jary.size() > 0) {

					Log.e("jary", jary.toString());
					for (int i = 0; i < jary.size(); i++) {
						JsonObject jtemp = gson.fromJson(jary.get(i),
								JsonObject.class);
						RemotedeviceData d = new RemotedeviceData();
						d.did = jtemp.get("did").getAsString();
						d.isonline = jtemp.get("status").getAsBoolean();
						// the remark holds the JSON written by bindDevice
						JsonObject remark = gson.fromJson(jtemp.get("remark")
								.getAsString(), JsonObject.class);
						if (remark != null) {
							d.mac = remark.get("mac").getAsString();
							d.devTypeId = remark.get("devTypeId").getAsString();
							mRemotedeviceList.add(d);
						}
						// A device is merged only when did, mac and devTypeId are all present.
						if (d.did == null || d.mac == null || d.devTypeId == null) {

						} else {
							boolean issame = false;
							// Devices are matched by MAC. A match only refreshes the online flag
							// of the existing local entry.
							for (int k = 0; k < XlwLibrary.mDeviceListData
									.size(); k++) {
								if (XlwLibrary.mDeviceListData.get(k).mac
										.equals(d.mac)) {
									XlwLibrary.mDeviceListData.get(k).isOnline = d.isonline;
									issame = true;
									break;
								}
							}

							if (issame == false) {
								DeviceData ds = new DeviceData();
								ds.did = d.did;
								ds.mac = d.mac;
								ds.isOnline = d.isonline;

								// Turns devTypeId back into a capability, the reverse of
								// bindDevice: "0" is robot, "1" is oil, "2" is socket, "3" is
								// gw2irda. "3" gets no DeviceName, and any other value leaves
								// capability unset.
								if (d.devTypeId.equals("0")) {
									ds.capability = "robot@svworld";
									ds.DeviceName = "扫地机器人";
								} else if (d.devTypeId.equals("1")) {
									ds.capability = "oil@svworld";
									ds.DeviceName = "原油机";
								} else if (d.devTypeId.equals("2")) {
									ds.capability = "socket@svworld";
									ds.DeviceName = "插座";
								} else if (d.devTypeId.equals("3")) {
									ds.capability = "gw2irda@svworld";
								}

								ds.isOnline = d.isonline;
								XlwLibrary.mDeviceListData.add(ds);
							}

						}

					}

					// bind local devices that the server does not know yet
					for (int n = 0; n < XlwLibrary.mDeviceListData.size(); n++) {
						boolean issame = false;
						for (int m = 0; m < mRemotedeviceList.size(); m++) {
							String xmac = XlwLibrary.mDeviceListData.get(n).mac;
							String rmac = mRemotedeviceList.get(m).mac;
							if (rmac.equals(xmac)) {
								issame = true;
								break;
							}
						}
						if (issame == false) {
							bindDevice(XlwLibrary.mDeviceListData.get(n));
						}
					}

				} else {
					Log.e("jary", "空的");
				}

				// Code 2 is posted even when the device array is empty.
				mProgressHandler.sendEmptyMessage(2);
				break;
			default:
				Log.e("default", "空的");

				// When the list request fails, every local device is bound and code 4 is posted.
				for (int n = 0; n < XlwLibrary.mDeviceListData.size(); n++) {
					bindDevice(XlwLibrary.mDeviceListData.get(n));
				}

				mProgressHandler.sendEmptyMessage(4);
				break;
			}
		}
	}

	public void bindDevice(DeviceData d) {
		String deviceId = d.did;
		// This strips line breaks from the key; dkey must be non-null.
		String deviceKey = d.dkey.replace("\r", "").replace("\n", "");
		String tag = "";
		String sign = "-1";
		// Checks run in order and the first substring match wins, so a capability containing both
		// "robot" and "oil" yields "0". A capability matching none gives "-1". capability must be
		// non-null.
		if (d.capability.indexOf("robot") != -1) {
			sign = "0";
		} else if (d.capability.indexOf("oil") != -1) {
			sign = "1";
		} else if (d.capability.indexOf("socket") != -1) {
			sign = "2";

		} else if (d.capability.indexOf("gw2irda") != -1) {
			sign = "3";
		}
		// The remark records mac and devTypeId so that getUesDeviceCallBack can rebuild the local
		// entry from the server list later.
		JsonObject sobject = new JsonObject();
		sobject.addProperty("mac", d.mac);
		sobject.addProperty("devTypeId", sign);
		String remark = sobject.toString();
		Log.e("bind", "" + d.did);
		DiqiApp.mHelper.bind(Session.getAccessToken(), deviceId, deviceKey,
				remark, tag, new bindCallBack());

	}

	class bindCallBack implements com.cmcc.komectinnet.sdk.Callback {

		@Override
		public void callback(String response) {
			// The bind result is only logged; no list or UI state changes.
			Gson gson = new Gson();
			JsonObject object = gson.fromJson(response, JsonObject.class);
			Log.e("desc", "" + object.toString());
		}
	}
}
