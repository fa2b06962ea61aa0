/*
 * Controls one oil press, chosen by the mac extra: a switch turns it on or off, and six material
 * buttons send control codes. Every control starts disabled. onCreate creates mOnClickListener
 * before setListen attaches it, and registers a receiver for the press's status broadcasts before
 * asking for the press's state, so the reply is caught. A reply carrying the matching mac enables
 * the controls through setOpen or highlights the reported material; onDestroy unregisters the
 * receiver.
 */
package example.diqi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.OilMachine;
import com.valsavia.XlwLibrary;

@SuppressLint("ShowToast")
public class YuanYouJi extends Activity {
	
	/**
	 * Local on/off state: flipped by a switch tap before sending, and overwritten by setOpen when
	 * a reply arrives.
	 */
	private boolean isOpen = false;
	@SuppressWarnings("unused")
	private boolean isStop = false;
	private Button mSwitch;
	protected static final CharSequence Button = null;
	private RelativeLayout mRelativeLayoutKongbai;
	private String mMac;
	private View.OnClickListener mOnClickListener;
	private Button[] mButtonlist = new Button[6]; 
	/**
	 * Parallel to mButtonlist: index i holds the view id of button i, and the same index picks the
	 * highlighted button in setButtonStat.
	 */
	private int[] mButtonId = {R.id.yuanyouji_hs,R.id.yuanyouji_dd,R.id.yuanyouji_zm,R.id.yuanyouji_khz,R.id.yuanyouji_cz,R.id.yuanyouji_ht};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuanyouji);
		mMac = getIntent().getStringExtra("mac");
		getIntent().getStringExtra("name");
		mSwitch = findViewById(R.id.yuanyouji_oil_swite);
		mRelativeLayoutKongbai = findViewById(R.id.yuanyouji_kongbai);
		// The blank overlay is shown when no device data is cached for this mac.
		mRelativeLayoutKongbai.setVisibility(XlwLibrary.getDeviecedata(mMac) == null ? View.VISIBLE : View.GONE);
		mSwitch.setEnabled(false);
		for(int i = 0; i < mButtonlist.length; i++){
			mButtonlist[i] = findViewById(mButtonId[i]);
			mButtonlist[i].setEnabled(false);
		}
		mOnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				// The tag set in setListen is a Byte from 5 to 10, so the first button sends 5.
				// Material commands go through MySendData rather than send.
				byte[] data = OilMachine.getMachineControl((Byte) v.getTag());
				XlwLibrary.MySendData(YuanYouJi.this, R.style.Dialog,R.drawable.drawable_progress,"请稍后",mMac,data);
			}
			
		};
		setListen();
		
		
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(OilMachine.mOilMachineOn);
		mIntentFilter.addAction(OilMachine.mOilMachineOFF);
		mIntentFilter.addAction(OilMachine.mOilMachineSqueeze);
		mIntentFilter.addAction(OilMachine.mOilMachinePause);
		mIntentFilter.addAction(OilMachine.mOilMachinePeanut);
		mIntentFilter.addAction(OilMachine.mOilMachineSoybean);
		mIntentFilter.addAction(OilMachine.mOilMachineSesame);
		mIntentFilter.addAction(OilMachine.mOilMachineSunflowerSeeds);
		mIntentFilter.addAction(OilMachine.mOilMachineRapeseed);
		mIntentFilter.addAction(OilMachine.mOilMachineWalnut);
		mIntentFilter.addAction(OilMachine.mOilMachinePressPause);
		registerReceiver(mBroadcastReceiver,mIntentFilter);
		
		//刷新原油机状态
		send(OilMachine.getSearchMachineStat(false));
	}

	// a press off the local network is reached through the cloud when logged in, as SaoDiJi does
	private void send(byte[] data) {
		// With cached data whose ip is shorter than four characters, the command goes through
		// DiqiApp.mHelper as the device id plus hex-encoded bytes, and nothing is sent when not
		// logged in. With no cached data, or a longer ip, the bytes go straight to the mac through
		// XlwDevice.
		DeviceData d = XlwLibrary.getDeviecedata(mMac);
		if (d != null && d.ip.length() < 4) {
			if (DiqiApp.getLogin())
				DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.byte2hex(data), null);
		} else {
			XlwDevice.getInstance().DoSend(mMac, data, data.length);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (!mMac.equals(intent.getStringExtra("mac")))
				return; // another press's reply
			if (action.equals(OilMachine.mOilMachineOn)) {
				setOpen(true);
				Toast.makeText(YuanYouJi.this, "原油机开", Toast.LENGTH_LONG).show();
			} else if (action.equals(OilMachine.mOilMachineOFF)) {
				setOpen(false);
				Toast.makeText(YuanYouJi.this, "原油机关", Toast.LENGTH_LONG).show();
			} else if (action.equals(OilMachine.mOilMachineSqueeze)) {
				Toast.makeText(YuanYouJi.this, "压榨", Toast.LENGTH_LONG).show();
			} else if (action.equals(OilMachine.mOilMachinePause)) {
				Toast.makeText(YuanYouJi.this, "暂停", Toast.LENGTH_LONG).show();
			} else if (action.equals(OilMachine.mOilMachinePeanut)) {
				Toast.makeText(YuanYouJi.this, "放入花生", Toast.LENGTH_LONG).show();
				// Each material reply highlights one button by its index in mButtonId: peanut 0,
				// soybean 1, sesame 2, sunflower seeds 3, rapeseed 4 and walnut 5.
				setButtonStat(mButtonId[0]);
			} else if (action.equals(OilMachine.mOilMachineSoybean)) {
				Toast.makeText(YuanYouJi.this, "放入大豆", Toast.LENGTH_LONG).show();
				setButtonStat(mButtonId[1]);
			} else if (action.equals(OilMachine.mOilMachineSunflowerSeeds)) {
				Toast.makeText(YuanYouJi.this, "放入葵花籽", Toast.LENGTH_LONG).show();
				setButtonStat(mButtonId[3]);
			} else if (action.equals(OilMachine.mOilMachineSesame)) {
				Toast.makeText(YuanYouJi.this, "放入芝麻", Toast.LENGTH_LONG).show();
				setButtonStat(mButtonId[2]);
			} else if (action.equals(OilMachine.mOilMachineRapeseed)) {
				Toast.makeText(YuanYouJi.this, "放入菜籽", Toast.LENGTH_LONG).show();
				setButtonStat(mButtonId[4]);
			} else if (action.equals(OilMachine.mOilMachineWalnut)) {
				Toast.makeText(YuanYouJi.this, "放入核桃", Toast.LENGTH_LONG).show();
				setButtonStat(mButtonId[5]);
			} else if (action.equals(OilMachine.mOilMachinePressPause)) {
				
			}
		}
		
	};

	/** The press's reply sets its open state: the switch works once it is known, the materials while it runs. */
	private void setOpen(boolean open) {
		// The state is written both to the field and to the cached DeviceData for this mac.
		isOpen = XlwLibrary.getDeviecedata(mMac).isOpen = open;
		mSwitch.setEnabled(true);
		for (int i = 0; i < mButtonlist.length; i++)
			mButtonlist[i].setEnabled(open);
	}

	/**
	 * The button whose id equals gid gets the filled background and white text, and every other
	 * button is reset, so an id not in the list clears all highlights.
	 */
	private void setButtonStat(int gid){
		for(int i = 0; i < mButtonId.length; i++){
			if(mButtonId[i] == gid){
				mButtonlist[i].setBackgroundResource(R.drawable.huoshenga);
				mButtonlist[i].setTextColor(Color.rgb(255, 255, 255));
			}else{
				mButtonlist[i].setBackgroundResource(R.drawable.huosheng);
				mButtonlist[i].setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}
	private void setListen() {
		for(int i = 0; i < mButtonlist.length; i++){
			// Tags are the bytes 5 to 10 in mButtonId order; the click listener reads them back as
			// a Byte.
			mButtonlist[i].setTag((byte) (i + 5));
			mButtonlist[i].setOnClickListener(mOnClickListener);
		}
		mSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The state is toggled locally before sending; the press's reply sets it (setOpen).
				isOpen = !isOpen;
				
				send(OilMachine.getMachineOn_Off(isOpen));
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
	
}
