/*
 * Sends remote-control commands to one custom device, found under the mac extra by its name and
 * magicType 2. Its airtype selects a code array from AirIndexCode, and its airNumber picks the
 * entry in that array. Every button edits the shared seven-byte CtrolData and encodes it with
 * getAirCtrolData. It then wraps the result with DiqiApp.getConAirCmd(176, ...) and hands it to
 * sendDatatoDevice. CtrolData and myJH persist across clicks and are not reset in onNewIntent, so
 * a new device starts from the previous settings.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import diqi.infrared.AirIndexCode;

import java.util.ArrayList;

/**
 * 红外对空调控制功能代码
 */
public class KongTiao extends Activity {
	private ImageView mImageViewSwite;
	private Button mButtoWenDuJia, mButtoMoShi, mButtoWenDuJian,
			mButtoZiDongFengXiang, mButtoFengLiang, mButtoShouDongFengXiang;
	private String mMac;
	private int mKey, mTmp;
	/**
	 * Decides which switch byte the next tap sends. It starts false, so the first tap sends 0x01
	 * in index 4.
	 */
	private boolean myJH = false;
	private int airtype=-1;
	private int airNumber=-1;
	/**
	 * Stays null until a matching device is found. Every button checks it and does nothing while
	 * it is null.
	 */
	private int[] coded = null;
	/**
	 * Index 5 is overwritten by each button with its own value, 0x1 to 0x7. The other indexes are
	 * stepped by single buttons within fixed ranges.
	 */
	byte[] CtrolData = new byte[] {0x18,0x01,0x02,0x01,0x01,0x01,0x01};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kongtiao);
		mMac = getIntent().getStringExtra("mac");
		String name = getIntent().getStringExtra("name");
		Log.e("mMac",mMac+":"+name);
		mImageViewSwite = findViewById(R.id.weizhi_swite);
		mButtoWenDuJia = findViewById(R.id.weizhi_wendujia);
		mButtoMoShi = findViewById(R.id.weizhi_moshi);
		mButtoWenDuJian = findViewById(R.id.weizhi_wendujian);
		mButtoZiDongFengXiang = findViewById(R.id.weizhi_zidongfengxiang);
		mButtoFengLiang = findViewById(R.id.weizhi_fengliang);
		mButtoShouDongFengXiang = findViewById(R.id.weizhi_shoudongfengxiang);
		
		ArrayList<DeviceData> dlist = XlwLibrary
				.getCustomDeviceListData(mMac);
		// The first entry matching both the name and magicType 2 wins. If none matches, coded
		// stays null.
		for(int i=0;i<dlist.size();i++){
			if(dlist.get(i).DeviceName.equals(name)&&dlist.get(i).magicType==2){
				airtype = dlist.get(i).airtype;
				airNumber = dlist.get(i).airNumber;
				Log.e("airtype", airtype+":"+airNumber);
				coded= AirIndexCode.getCodeArry(airtype);
				break;
			}
		}
		
		mImageViewSwite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(coded==null){
					Log.e("mImageViewSwite", "null");
					return;
				}
				byte[] data;
				// For example, the first tap sets index 4 to 0x01 and myJH to true, and the second
				// tap sets index 4 to 0x0 and myJH back to false.
				if (myJH) {
					CtrolData[4] = 0x0;
					CtrolData[5] = 0x01;
					data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					myJH = false;
				} else {
					CtrolData[4] = 0x01;
					CtrolData[5] = 0x01;
					data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					myJH = true;
				}
				
				String cmd = DiqiApp.getConAirCmd(176, data);
				Log.e("cmd", cmd+"");
				sendDatatoDevice(cmd);
			}
		});

		mButtoWenDuJia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[0]++;
					CtrolData[5]=0x6;
					// Index 0 is clamped at 31, so pressing at 31 gives 32 and then 31 again, and
					// the same command is resent.
					if(CtrolData[0]>31) CtrolData[0]=31;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}
				
			}
		});

		mButtoMoShi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[6]++;
					CtrolData[5]=0x2;
					// Index 6 cycles 1 to 5, so 5 steps to 6 and wraps to 1.
					if(CtrolData[6]>5) CtrolData[6]=1;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}

			}
		});

		mButtoWenDuJian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[0]--;
					CtrolData[5]=0x7;
					// Index 0 is clamped below at 20, so 20 steps to 19 and back to 20.
					if(CtrolData[0]<20) CtrolData[0]=20;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}

			}
		});
		mButtoZiDongFengXiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[3]++;
					CtrolData[5]=0x5;
					// Index 3 toggles between 0 and 1.
					if(CtrolData[3]>1) CtrolData[3]=0;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}
			}
		});
		mButtoFengLiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[1]++;
					CtrolData[5]=0x3;
					// Index 1 cycles 1 to 4, wrapping from 4 to 1.
					if(CtrolData[1]>4) CtrolData[1]=1;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}
				
			}
		});
		mButtoShouDongFengXiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(coded!=null){
					CtrolData[2]++;
					CtrolData[5]=0x4;
					// Index 2 cycles 1 to 3, wrapping from 3 to 1.
					if(CtrolData[2]>3) CtrolData[2]=1;
					byte[] data = AirIndexCode.getAirCtrolData(coded[airNumber], CtrolData);
					String cmd = DiqiApp.getConAirCmd(176, data);
					sendDatatoDevice(cmd);
				}
				
			}
		});

	}

	/**
	 * 发送命令
	 * @param cmd
	 */
	private void sendDatatoDevice(String cmd) {
		// The device is looked up by mac on every send. An unknown mac sends nothing and shows no
		// message.
		DeviceData d = XlwLibrary.getDeviecedata(mMac);
		if (d != null) {
			// The path choice matches Inelligentplug: a remote send needs a login, and a local
			// send goes by mac.
			if (d.ip.length() < 4) {// 如果IP小于4，说明是在线不在同一个局域网
				if (!DiqiApp.getLogin()) {
					Toast.makeText(KongTiao.this, "需要登录才能使用远程操作",
							Toast.LENGTH_SHORT).show();
				} else {
					DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(),
							d.did, cmd, null);
				}
			} else {
				XlwDevice.getInstance().DoSend(mMac, cmd.getBytes(),
						cmd.getBytes().length);
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mMac = intent.getStringExtra("mac");
		String name = intent.getStringExtra("name");
		Log.e("mMac",mMac+":"+name);
		// Reset before the lookup, so a new mac or name with no match disables the buttons instead
		// of using the previous codes.
		coded= null;
		ArrayList<DeviceData> dlist = XlwLibrary
				.getCustomDeviceListData(mMac);
		for(int i=0;i<dlist.size();i++){
			if(dlist.get(i).DeviceName.equals(name)&&dlist.get(i).magicType==2){
				airtype = dlist.get(i).airtype;
				airNumber = dlist.get(i).airNumber;
				coded= AirIndexCode.getCodeArry(airtype);
				break;
			}
		}
	}
}
