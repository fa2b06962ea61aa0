/*
 * Starts the shared services once per process and carries device traffic between XlwLibrary and
 * the cloud. Commands for devices that cannot be reached locally arrive by broadcast and go out
 * through CloudHelper. Pushed answers come back through the push SDK and are handed to XlwLibrary.
 * The static fields carry the helper, token and login state to every screen, so they are valid
 * only after onCreate has run.
 */
package example.diqi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcc.aoe.data.DataConvert;
import com.cmcc.aoe.push.aoeSDK.AoiCallback;
import com.cmcc.aoe.push.aoeSDK.AoiSDK;
import com.cmcc.komectinnet.sdk.CloudHelper;
import com.cmcc.komectinnet.sdk.VolleyHttp;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

/**
 * The application: holds the cloud helper, the push token and the login state for all screens.
 */
public class DiqiApp extends Application implements AoiCallback {

	// must match the manifest's appid_with_aoe_push "diqi(100000000001)"
	public static final String Appid = "100000000001";
	// broadcast action: the device list changed, screens reload it
	public static final String mRefuseData = "DiqiApp_mRefuseData";

	public static CloudHelper mHelper;
	// push token of this install; null until the push SDK has registered
	public static String deviceToken = null;
	// "idx,type,mac,name:" entries of the home list, rebuilt by MainActivity
	public static String mIntentparma = "";
	// account of the logged-in user
	public static String mSaveUsername;

	private static DiqiApp mApp;
	private static boolean isLogin = false;
	// one SDK instance: a bound instance re-registers instead of binding again
	private static AoiSDK mAoiSDK = new AoiSDK();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because startPush and getIdString read mApp, and startPush runs at the end of
		// this method.
		mApp = this;
		VolleyHttp.getInstance(this);
		mHelper = new CloudHelper(this, Appid);
		XlwLibrary.initXlwLibrary(this);
		// Registered on the application itself for the whole process, so remote sends reach the
		// cloud whichever screen is open.
		registerReceiver(mRemoteSend, new IntentFilter(XlwLibrary.mOnRomteSend));
		startPush();
	}

	// XlwLibrary's sends to a device off the local network go through the cloud:
	// text commands ("xcmd...") as they are, binary frames (robot, oil) as hex
	private final BroadcastReceiver mRemoteSend = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The did extra names the target device, and no callback is passed for the result.
			mHelper.sendCtrlCommand(Session.getAccessToken(), intent.getStringExtra("did"),
					cloudCommand(intent.getByteArrayExtra("data")), null);
		}
	};

	// a device command as the cloud carries it: text ("xcmd...") as it is, a binary frame as hex
	public static String cloudCommand(byte[] data) {
		String text = new String(data);
		// For example, the bytes {0x01, 0xAB} become "01ab", while a command starting with "xcmd"
		// stays as its text.
		return text.startsWith("xcmd") ? text : byte2hex(data);
	}

	public static String getIdString(int id) {
		return mApp.getString(id);
	}

	public static boolean getLogin() {
		return isLogin;
	}

	// XlwLibrary keeps its own flag for its remote send path
	public static void setLogin(boolean login) {
		isLogin = login;
		XlwLibrary.setIsLogin(login);
	}

	// asks the push SDK for the token again (login waits for it)
	public static void regettoken() {
		startPush();
	}

	// registers this install with the push SDK, whose answer sets deviceToken
	private static void startPush() {
		// mApp serves both as the context and as the AoiCallback that receives onInit.
		mAoiSDK.init(mApp, Appid, mApp);
	}

	@Override
	public void onInit(int errorCode, String token) {
		// On an error, the previous token, possibly null, is kept.
		if (errorCode == 0) {
			deviceToken = token;
		}
	}

	// the app never unregisters, posts, sets push state or tags: those answers need no handling
	@Override
	public void onUnregister(int errorCode) {
	}

	@Override
	public void onPostData(int errorCode, byte[] data) {
	}

	// data pushed from the cloud for a device: "<mac>\n" then its answer, text lines ("xcmd...") as they
	// are and binary frames (robot, oil) as hex, as commands go up (mRemoteSend)
	@Override
	public void onNotifyData(int errorCode, byte[] data) {
		String s = new String(data);
		int i = s.indexOf('\n');
		// i > 0 requires a non-empty mac, and i < length - 1 requires a non-empty answer. For
		// example, "m1\nxcmd..." gives the mac "m1" and passes the text answer on as bytes.
		if (errorCode == 0 && i > 0 && i < s.length() - 1) {
			String answer = s.substring(i + 1);
			// This reverses cloudCommand: a hex answer such as "01ab" becomes the bytes {0x01,
			// 0xAB}.
			byte[] d = answer.startsWith("xcmd") ? answer.getBytes() : DataConvert.hexStringTobytes(answer);
			XlwLibrary.ServerDataCome(s.substring(0, i), d, d.length);
		}
	}

	@Override
	public void onSetPushState(int errorCode) {
	}

	@Override
	public void onSetTags(int errorCode) {
	}

	// lowercase hex, no separators
	public static String byte2hex(byte[] data) {
		return DataConvert.bytesToHexString(data);
	}

	// infrared command line carrying a binary frame as hex
	public static String getConAirCmd(int reg, byte[] data) {
		return XlwLibrary.getConAirCmd(reg, byte2hex(data));
	}

	// removes the device's bind on the server after a local delete
	public static void unbindDevice(DeviceData d) {
		// Only when logged in. Otherwise the server is not asked and the bind stays there.
		if (getLogin()) {
			mHelper.unbind(Session.getAccessToken(), d.did, null);
		}
	}
}
