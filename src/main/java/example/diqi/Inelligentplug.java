/*
 * Lists every device in XlwLibrary.mDeviceListData whose capability contains "socket", ignoring
 * case, and shows each as a row with its name and an on or off switch image. initList rebuilds the
 * list and sends each socket a query command. A socket with a short ip goes through
 * DiqiApp.mHelper, and only when logged in; any other goes straight to XlwDevice by mac. Tapping a
 * row's switch sends the opposite of its current isOpen state over the same two paths. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, redraws the list when the
 * library reports a reply, an error or a found device.
 */
package example.diqi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.SocketMachine;
import com.valsavia.XlwLibrary;

import java.util.ArrayList;

/****
 * 智能插座
 * 
 */
public class Inelligentplug extends Activity {
	private RelativeLayout mRelativeLayoutKB;
	private ListView mListView;
	private MyAdapter mMyAdapter;
	private String mMac;
	/**
	 * Holds the same DeviceData objects as XlwLibrary.mDeviceListData, not copies made here, so a
	 * redraw shows any change made to those objects.
	 */
	private ArrayList<DeviceData> mSocketDeviceLista = new ArrayList<DeviceData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chazuo);
		mRelativeLayoutKB = findViewById(R.id.chazuo_kongbai);
		Intent intent = getIntent();
		String mIntellCapability = intent.getStringExtra("name");

		mListView = findViewById(R.id.chazuo_list);
		initList();
		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("XlwLibrary_mOnReceivenotify");
		mIntentFilter.addAction("XlwLibrary_monSendErrorMsg");
		mIntentFilter.addAction("XlwLibrary_mOnDeviceFound");
		registerReceiver(mBroadcastReceiver, mIntentFilter);

	}

	private void initList() {
		// Cleared first so that repeated calls from onRestart and onNewIntent do not list a socket
		// twice.
		mSocketDeviceLista.clear();
		// 刷新数据
		if (XlwLibrary.mDeviceListData == null) {

		} else {
			for (int i = 0; i < XlwLibrary.mDeviceListData.size(); i++) {
				// The capability is lowercased before matching, so "Socket" and "SOCKET" both
				// count.
				if (XlwLibrary.mDeviceListData.get(i).capability.toLowerCase()
						.indexOf("socket") == -1) {
					continue;
				}
				mSocketDeviceLista.add(XlwLibrary.mDeviceListData.get(i));

				String cmd = SocketMachine.getDeviceQueryCmd(
						XlwLibrary.mDeviceListData.get(i).mac, 201);
				if (XlwLibrary.mDeviceListData.get(i).ip.length() < 4) {// 如果IP小于4，说明是在线不在同一个局域网
					// Without a login the query is skipped silently, and the row still appears.
					if (DiqiApp.getLogin()) {
						DiqiApp.mHelper.sendCtrlCommand(
								Session.getAccessToken(),
								XlwLibrary.mDeviceListData.get(i).did, cmd, null);
					}
				} else {
					// The command string is sent as its bytes in the platform default charset,
					// with that byte array's length.
					XlwDevice.getInstance().DoSend(
							XlwLibrary.mDeviceListData.get(i).mac,
							cmd.getBytes(), cmd.getBytes().length);
				}
			}
		}
		// The blank placeholder shows only while no socket is listed.
		if (mSocketDeviceLista.size() > 0) {
			mRelativeLayoutKB.setVisibility(View.GONE);
		} else {
			mRelativeLayoutKB.setVisibility(View.VISIBLE);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// Each of these actions only redraws from the objects already held. The list itself is
			// rebuilt only in initList.
			if (action.equals("XlwLibrary_mOnReceivenotify")) {// 查询回来
				mMyAdapter.notifyDataSetChanged();
			} else if (action.equals("XlwLibrary_monSendErrorMsg")) {// 设备掉线
				String msg = intent.getStringExtra("msg");
				// Concatenating with "" makes a missing msg show as the text "null" rather than
				// failing.
				Toast.makeText(Inelligentplug.this, "" + msg, Toast.LENGTH_LONG)
						.show();
				// Offline errors redraw the list. Other errors only show the toast.
				if (msg != null && msg.contains("device offline")) {
					mMyAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("XlwLibrary_mOnDeviceFound")) {// 发现设备
				mMyAdapter.notifyDataSetChanged();
			}
		}
	};

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return mSocketDeviceLista.size();
		}

		@Override
		public Object getItem(int position) {

			return mSocketDeviceLista.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(Inelligentplug.this).inflate(
					R.layout.intellist, null);
			ImageView icon = convertView
					.findViewById(R.id.intellist_img);
			TextView nameText = convertView
					.findViewById(R.id.intellist_text1);
			ImageView switchImage = convertView
					.findViewById(R.id.intellist_open);
			// Final so that both click listeners act on the row's own device.
			final DeviceData d = mSocketDeviceLista.get(position);
			nameText.setText(d.DeviceName);
			if (d.isOpen)
				switchImage.setImageResource(R.drawable.chazuokai);
			else
				switchImage.setImageResource(R.drawable.chazuoguan);
			switchImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The command asks for !d.isOpen. For example, a socket shown as open gets a
					// request to turn off. isOpen is not changed here, so the image changes only
					// on a later redraw.
					byte[] data = SocketMachine.getDeviceOnCmd(d.mac, 100,
							!d.isOpen).getBytes();
					// Progress label for the remote path. It switches to the other label when the
					// socket is currently off.
					String ctrol = "关机中";
					if (!d.isOpen) {
						ctrol = "开机中";
					}

					if (d.ip.length() < 4) {// 如果IP小于4，说明是在线不在同一个局域网
						if (!DiqiApp.getLogin()) {
							Toast.makeText(Inelligentplug.this,
									"需要登录才能使用远程操作", Toast.LENGTH_SHORT)
									.show();
						} else {
							// The remote switch goes through XlwLibrary.MySendData with a progress
							// dialog, not through mHelper as the queries do.
							XlwLibrary.MySendData(Inelligentplug.this,
									R.style.Dialog,
									R.drawable.drawable_progress, ctrol, d.mac,
									data);
						}
					} else {
						XlwDevice.getInstance().DoSend(d.mac, data,
								data.length);
					}
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Intent i = new Intent(Inelligentplug.this,
							ChaZuoSanShu.class);
					i.putExtra("mac", d.mac);
					startActivity(i);
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});

			return convertView;
		}
	}

	/**
	 * 结束时候做的事
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// Also resends the query commands, since initList sends one per socket.
		initList();
		mMyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		initList();
		mMyAdapter.notifyDataSetChanged();
	}
}
