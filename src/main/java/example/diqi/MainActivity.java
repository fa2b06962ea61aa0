/*
 * Shows the known devices from XlwLibrary.mDeviceListData as tiles in robot, oil and gw2irda rows,
 * plus one fixed socket tile. initList rebuilds these rows on creation, on the registered
 * broadcasts, on onNewIntent and on onRestart. Each tile gets a tag "index,type,mac,name". The
 * same string is appended to DiqiApp.mIntentparma with ":" separators. A tap opens CtorActivicy
 * with the tag, and a long press opens KongTiaoSanShu for a configured device. Pressing back twice
 * within two seconds exits the process.
 */
package example.diqi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import java.util.ArrayList;

public class MainActivity extends Activity {
	private long mExitTime = 0;
	public TextView mTextViewDengLu, mTextViewSheZhi;
	public LinearLayout mLinearLayoutRobot, mLinearLayoutOil,
			mLinearLayoutSocket, mLinearLayoutGw2irda;
	public View mConvertView;
	public ImageView mImageViewFanHui;
	/**
	 * Running tile index. initList resets it to 0, and each add*View call takes the current value
	 * and then increments it.
	 */
	public int mDevIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mTextViewDengLu = findViewById(R.id.main_text_exit);
		mTextViewSheZhi = findViewById(R.id.main_text_setuthe);
		mLinearLayoutRobot = findViewById(R.id.Robot_all);
		mLinearLayoutOil = findViewById(R.id.Oil_all);
		mLinearLayoutSocket = findViewById(R.id.Socket_all);
		mLinearLayoutGw2irda = findViewById(R.id.Gw2irda_all);

		// The socket tile is built once and never removed by initList. Only its tag is refreshed
		// on each rebuild, and a tap forwards that tag.
		mConvertView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.main_lnte, null);
		ImageView icon = mConvertView.findViewById(R.id.inte_image1);
		TextView label = mConvertView.findViewById(R.id.inte_text1);
		label.setText(DiqiApp.getIdString(R.string.main_chazuo));
		icon.setImageResource(R.drawable.dachazuoa);

		mConvertView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, CtorActivicy.class);
				i.putExtra("intentdata", (String) mConvertView.getTag());
				startActivity(i);
			}
		});
		mLinearLayoutSocket.addView(mConvertView);

		// Must run after mConvertView exists, since initList sets its tag.
		initList();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("XlwLibrary_mOnSmartConfig");
		mIntentFilter.addAction("XlwLibrary_mOnAPMoudle");
		mIntentFilter.addAction("XlwLibrary_mOnDeviceFound");
		mIntentFilter.addAction(DiqiApp.mRefuseData);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		mTextViewDengLu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, MainActivityDIqi.class);
				startActivity(i);
			}
		});

		mTextViewSheZhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MainActivity.this, SheZhi.class));
			}
		});

	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any of the four actions rebuilds the rows from the current shared device list.
			if (action.equals("XlwLibrary_mOnSmartConfig")
					|| action.equals("XlwLibrary_mOnAPMoudle")
					|| action.equals("XlwLibrary_mOnDeviceFound")
					|| action.equals(DiqiApp.mRefuseData)) {

				Log.e("1111", "fdf" + XlwLibrary.mDeviceListData.size());

				initList();
			} else if (action.equals("XlwLibrary_mOnDeviceFound")) {

				initList();
			}
		}

	};

	@SuppressLint("DefaultLocale")
	private void initList() {
		// The socket row is left alone so the single mConvertView tile survives rebuilds.
		mLinearLayoutRobot.removeAllViews();
		mLinearLayoutOil.removeAllViews();
		mLinearLayoutGw2irda.removeAllViews();
		DiqiApp.mIntentparma = "";
		mDevIndex = 0;
		if (XlwLibrary.mDeviceListData != null) {

			// Every entry needs a non-null capability. Matching ignores case, and the first of
			// robot, oil, gw2irda that matches decides the row.
			for (int i = 0; i < XlwLibrary.mDeviceListData.size(); i++) {

				if (XlwLibrary.mDeviceListData.get(i).capability.toLowerCase()
						.indexOf("robot") != -1) {

					addRobotView(XlwLibrary.mDeviceListData.get(i));

				} else if (XlwLibrary.mDeviceListData.get(i).capability
						.toLowerCase().indexOf("oil") != -1) {

					addOilView(XlwLibrary.mDeviceListData.get(i));

				} else if (XlwLibrary.mDeviceListData.get(i).capability
						.toLowerCase().indexOf("gw2irda") != -1) {
					// A gw2irda entry is expanded into the custom devices registered under its
					// MAC, and each of those gets its own tile.
					ArrayList<DeviceData> dvlist = XlwLibrary
							.getCustomDeviceListData(XlwLibrary.mDeviceListData
									.get(i).mac);
					if (dvlist != null) {
						for (int k = 0; k < dvlist.size(); k++) {

							addGw2irdaView(dvlist.get(k));

						}
					}

				}
			}
		}

		// placeholder entries when no device of a kind is known
		if (mLinearLayoutRobot.getChildCount() == 0) {

			// Placeholders keep the robot and oil rows non-empty. They also take an index and an
			// mIntentparma entry like real devices.
			DeviceData d = new DeviceData();
			d.DeviceName = DiqiApp.getIdString(R.string.main_rob);

			addRobotView(d);
		}
		if (mLinearLayoutOil.getChildCount() == 0) {

			DeviceData d = new DeviceData();
			d.DeviceName = DiqiApp.getIdString(R.string.main_oil);

			addOilView(d);

		}
		// Example with one robot and no oil: the robot takes index 0, the oil placeholder index 1,
		// and mDevIndex is now 2. This increment makes it 3, giving "3,3,0,<name>". The socket
		// entry is appended last and without a trailing ":".
		mDevIndex++;
		String tdata = "" + mDevIndex + "," + "3" + "," + "0" + ","
				+ "插座";
		mConvertView.setTag(tdata);
		DiqiApp.mIntentparma = DiqiApp.mIntentparma + mDevIndex + "," + "3" + ","
				+ "0" + "," + "插座";
	}

	private void addRobotView(DeviceData d) {

		// Sets ImgIndex on the passed DeviceData itself, which may be an entry of the shared list.
		d.ImgIndex = R.drawable.xiaosm;
		View convertView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.main_lnte, null);
		ImageView icon = convertView.findViewById(R.id.inte_image1);
		TextView label = convertView.findViewById(R.id.inte_text1);
		icon.setImageResource(d.ImgIndex);
		label.setText(d.DeviceName);

		mLinearLayoutRobot.addView(convertView);

		// Takes the index and then increments it; type code "0" marks the robot row.
		final String tdata = "" + (mDevIndex++) + "," + "0" + "," + d.mac + ","
				+ d.DeviceName;

		convertView.setTag(tdata);

		// Each tile appends "tag:", so mIntentparma ends up listing every tile in build order.
		DiqiApp.mIntentparma = DiqiApp.mIntentparma + tdata + ":";

		convertView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, CtorActivicy.class);
				i.putExtra("mac", d.mac);
				i.putExtra("ip", d.ip);
				i.putExtra("isnet", d.isNet);
				i.putExtra("name", d.DeviceName);
				i.putExtra("intentdata", tdata);
				startActivity(i);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A MAC of "0" shows a toast instead of opening KongTiaoSanShu.
				if (d.mac.equals("0")) {
					Toast.makeText(MainActivity.this,
							DiqiApp.getIdString(R.string.hello_fpeizhi),
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(MainActivity.this,
							KongTiaoSanShu.class);
					i.putExtra("mac", d.mac);
					startActivity(i);
				}
				return true;
			}
		});
	}

	private void addOilView(DeviceData d) {
		d.ImgIndex = R.drawable.xiaoyzj;
		View convertView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.main_lnte, null);
		ImageView icon = convertView.findViewById(R.id.inte_image1);
		TextView label = convertView.findViewById(R.id.inte_text1);
		label.setText(d.DeviceName);
		icon.setImageResource(d.ImgIndex);

		mLinearLayoutOil.addView(convertView);

		// Same layout as a robot tile with type code "1". The tap does not pass ip or isnet.
		final String tdata = "" + (mDevIndex++) + "," + "1" + "," + d.mac + ","
				+ d.DeviceName;
		convertView.setTag(tdata);
		DiqiApp.mIntentparma = DiqiApp.mIntentparma + tdata + ":";
		convertView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, CtorActivicy.class);
				i.putExtra("mac", d.mac);
				i.putExtra("name", d.DeviceName);
				i.putExtra("intentdata", tdata);
				startActivity(i);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (d.mac.equals("0")) {

					Toast.makeText(MainActivity.this,
							DiqiApp.getIdString(R.string.hello_fpeizhi),
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(MainActivity.this,
							KongTiaoSanShu.class);
					i.putExtra("mac", d.mac);
					startActivity(i);
				}
				return true;
			}
		});
	}

	private void addGw2irdaView(DeviceData d) {

		// Only magicType 2 or 0 get a tile. Other types return before taking an index or writing
		// to mIntentparma.
		if (d.magicType == 2) {
			d.ImgIndex = R.drawable.ktpng;
		} else if (d.magicType == 0) {
			d.ImgIndex = R.drawable.xiaosm;
		} else {
			return;
		}

		View convertView = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.main_lnte, null);
		ImageView icon = convertView.findViewById(R.id.inte_image1);
		TextView label = convertView.findViewById(R.id.inte_text1);
		label.setText(d.DeviceName);
		Log.e("dfd", d.DeviceName);
		icon.setImageResource(d.ImgIndex);

		mLinearLayoutGw2irda.addView(convertView);

		final String tdata = "" + (mDevIndex++) + "," + d.magicType + ","
				+ d.mac + "," + d.DeviceName;

		convertView.setTag(tdata);

		DiqiApp.mIntentparma = DiqiApp.mIntentparma + tdata + ":";

		convertView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, CtorActivicy.class);
				i.putExtra("mac", d.mac);
				i.putExtra("name", d.DeviceName);
				i.putExtra("intentdata", tdata);
				startActivity(i);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (d.mac.equals("0")) {
					Toast.makeText(MainActivity.this,
							DiqiApp.getIdString(R.string.hello_fpeizhi),
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(MainActivity.this,
							KongTiaoSanShu.class);
					i.putExtra("mac", d.mac);
					// Unlike the robot and oil tiles, the long press here also passes magicType
					// and the name.
					i.putExtra("magicType", d.magicType);
					i.putExtra("name", d.DeviceName);
					startActivity(i);
				}
				return true;
			}
		});

	}

	@Override
	public void onBackPressed() {
		// mExitTime starts at 0, so the first press only shows a toast and records the time. A
		// second press within 2000 ms exits.
		if (System.currentTimeMillis() - mExitTime > 2000) {

			Toast.makeText(MainActivity.this,
					DiqiApp.getIdString(R.string.main_againexit),
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
			// Ends the whole process after the normal back handling.
			System.exit(0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Rebuilds so tiles reflect any changes to the shared device list made while another
		// screen was showing.
		initList();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		initList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
}
