/*
 * Shows one device's timers in two modes chosen by the radio group and tracked in mStat: timed
 * entries, whose tday has no "b", and countdown entries, whose tday contains "b". Both modes
 * filter the shared DevicePosTimeManager.mPosTimeItem list into mTimingdataList, which the adapter
 * draws. onCreate registers a receiver and sends a timer query. Each reply line is parsed into a
 * DevicePosData, added to the shared store, and the list is filtered again. A one-second tick
 * counts countdown entries down in place, and a long press on a row offers a delete that updates
 * the store and sends a timerdel command.
 */
package example.diqi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.DevicePosData;
import com.valsavia.DevicePosTimeManager;
import com.valsavia.SocketMachine;
import com.valsavia.XlwLibrary;

import java.util.ArrayList;
import java.util.TimeZone;

public class Timing extends Activity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private MyAdapter mMyAdapter;
	/**
	 * Holds the same DevicePosData objects as DevicePosTimeManager.mPosTimeItem, not copies, so
	 * the tsec edits made by the tick and by getView also change the shared entries.
	 */
	private ArrayList<DevicePosData> mTimingdataList = new ArrayList<DevicePosData>();
	private String mMac;
	private ImageView mImageViewFanHui;
	private ImageView mImageViewZengJia;
	private RadioGroup mRadioGroup;
	private TextView myTextView;
	/**
	 * Mode flag: 0 shows timed entries and 1 shows countdown entries; the value is also passed to
	 * Addtiming.
	 */
	private int mStat = 0;
	/**
	 * Created in run(), which onCreate calls last; onDestroy dereferences it.
	 */
	Handler tickHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing);

		Intent intent = getIntent();
		mMac = intent.getStringExtra("mac");

		mImageViewFanHui = findViewById(R.id.timing_image_fanhui);
		mImageViewZengJia = findViewById(R.id.timing_image_zengjia);
		mRadioGroup = findViewById(R.id.radiogroup1);
		myTextView = findViewById(R.id.timing_textdings);

		mListView = findViewById(R.id.list1);
		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);

		mImageViewFanHui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mImageViewZengJia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Timing.this, Addtiming.class);
				i.putExtra("mStat", mStat);
				i.putExtra("mac", mMac);
				startActivity(i);
			}
		});
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				if (id == R.id.timing_radiobutton_dingshi) // timing
				{
					mStat = 0;
					myTextView.setText(R.string.timetask_fta);
					setTimingView();
				} else if (id == R.id.timing_radiobutton_daojishi) // Countdown
				{
					mStat = 1;
					myTextView.setText(R.string.timetask_cda);
					setdingshi();
				}
			}
		});

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("XlwLibrary_mOnReceiveTiming");
		registerReceiver(mBroadcastReceiver, mIntentFilter);

		// Fills the list for the default mode 0 from whatever the store already holds, before any
		// reply arrives.
		setTimingView();
		// query the device's timers, via the cloud when no local IP is known
		String cmd = SocketMachine.getTimerQueryCmd(mMac, 0xbe);
		DeviceData d = XlwLibrary.getDeviecedata(mMac);
		// An ip shorter than 4 characters counts as no local address; the query then goes through
		// the cloud helper, and only when logged in, so otherwise nothing is sent.
		if (d.ip.length() < 4)
		{
			if( DiqiApp.getLogin())
			{
				DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(),d.did,cmd,null);
			}
		}
		else {
			XlwDevice.getInstance().DoSend(d.mac, cmd.getBytes(),
					cmd.getBytes().length);
		}
		// Starts the once-a-second refresh loop.
		run();
	}

	/**
	 * Keeps only entries whose tday lacks "b"; for example "r12345" is kept and "b1" is dropped.
	 */
	private void setTimingView() {
		mTimingdataList.clear();
		for (int i = 0; i < DevicePosTimeManager.mPosTimeItem.size(); i++) {
			String s = DevicePosTimeManager.mPosTimeItem.get(i).tday;
			if (s.indexOf("b") == -1) {
				mTimingdataList.add(DevicePosTimeManager.mPosTimeItem.get(i));
			}
		}
		mMyAdapter.notifyDataSetChanged();
	}

	/**
	 * Exact complement of setTimingView: keeps only entries whose tday contains "b".
	 */
	private void setdingshi() {
		mTimingdataList.clear();
		for (int i = 0; i < DevicePosTimeManager.mPosTimeItem.size(); i++) {
			String s = DevicePosTimeManager.mPosTimeItem.get(i).tday;
			if (s.indexOf("b") != -1) {
				mTimingdataList.add(DevicePosTimeManager.mPosTimeItem.get(i));
			}
		}
		mMyAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> reslaut, View view, int position,
			long id) {

	}

	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return mTimingdataList.size();
		}

		@Override
		public Object getItem(int position) {

			return mTimingdataList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			View view = LayoutInflater.from(Timing.this).inflate(
					R.layout.haole, null);
			final TextView repeatText = view.findViewById(R.id.haole_text1);
			TextView timeText = view.findViewById(R.id.haole_text2);
			TextView nameText = view.findViewById(R.id.haole_text3);
			CheckBox plugOnCheck = view.findViewById(R.id.haole_open);

			final DevicePosData d = mTimingdataList.get(position);
			// The checkbox is ticked only for the action "plugon"; any other tact leaves it
			// unticked.
			if (d.tact.equals("plugon")) {
				plugOnCheck.setChecked(true);
			} else {
				plugOnCheck.setChecked(false);
			}
			nameText.setText(d.DeviceName);

			String template = "";
			if (d.tday.indexOf("b") == -1) // timing
			{
				// The first character of tday is the repeat kind and the rest is the weekday
				// digits; only "1234567" and "12345" get a label, otherwise repeatText keeps its layout
				// text.
				String isr = d.tday.substring(0, 1);
				String day = d.tday.substring(1);

				if (isr.equals("r"))
				{

					if (day.equals("1234567"))// every day
					{
						template = XlwLibrary
								.getContextString(R.string.timetask_cwy);
						repeatText.setText(template);

					} else if (day.equals("12345"))// weekdays
					{
						template = XlwLibrary
								.getContextString(R.string.timetask_cwd);
						repeatText.setText(template);
					}
				} 
				else if (isr.equals("s"))
				{
					if (day.equals("1234567"))// every day
					{
						template = XlwLibrary
								.getContextString(R.string.timetask_cw);
						repeatText.setText(template);
					} 
					else if (day.equals("12345"))// weekdays
					{
						template = XlwLibrary
								.getContextString(R.string.timetask_cotwd);
						repeatText.setText(template);
					}
				}

				else if (isr.equals("d")) {
					template = XlwLibrary
							.getContextString(R.string.timetask_ooo);
					repeatText.setText(template);
				}

				// set TIME, shifted from UTC to the local time zone
				int offh = TimeZone.getDefault().getRawOffset() / (3600 * 1000);
				String shours = d.tsec.substring(0, 2);
				int inth = Integer.valueOf(shours);
				inth += offh;
				// Wraps the hour into 0..23; with tsec "2230" and offh 8, 22+8=30 becomes 6 and
				// the row shows "6:30". Hours are not zero-padded, while minutes keep their two
				// digits.
				if( inth>=24 )
				{
					inth -=24;
				}
				if( inth<0 )
				{
					inth +=24;
				}

				String smin = d.tsec.substring(2, 4);
				timeText.setText("" + inth + ":" + smin);
			} else // dingshi
			{
				repeatText.setText(XlwLibrary.getContextString(R.string.timetask_cdj));

				// "000000" marks a finished or empty countdown and shows the timetask_ot text
				// instead of a duration.
				if (d.tsec.equals("000000")) {
					timeText.setText(XlwLibrary
							.getContextString(R.string.timetask_ot));
				} else {
					// Guards the substring calls below; the reset is written into the shared
					// entry, so later ticks also see "000000".
					if (d.tsec.length() < 6) {
						Log.e("d.tsec", d.tsec);
						d.tsec = "000000";
					}
					String sshLevel = d.tsec.substring(0, 2);
					String smLevel = d.tsec.substring(2, 4);
					String ssLevel = d.tsec.substring(4);

					// Only an exact "00" collapses to "0"; for example "003005" renders as "0 " D
					// "0" H "30" m "05" s. The day part is always the fixed "0 ".
					if (sshLevel.equals("00"))
						sshLevel = "0";
					if (smLevel.equals("00"))
						smLevel = "0";

					String remainstring = "0 "
							+ XlwLibrary.getContextString(R.string.time_D)
							+ sshLevel
							+ XlwLibrary.getContextString(R.string.time_H)
							+ smLevel
							+ XlwLibrary.getContextString(R.string.time_m)
							+ ssLevel
							+ XlwLibrary.getContextString(R.string.time_s);
					timeText.setText(remainstring);
				}
			}
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// Returning false leaves the long press unconsumed.
					showDeleteDlg(d.mac, d.tid);
					return false;
				}
			});

			return view;
		}
	}

	/**
	 * Posted every second until onDestroy removes it. In countdown mode it lowers each nonzero
	 * countdown tsec by one second and writes it back as HHMMSS; entries at zero stay at zero. It
	 * refreshes the list in both modes.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (mStat == 1) // 倒计时 countdown
			{
				for (int i = 0; i < mTimingdataList.size(); i++) {
					String s = mTimingdataList.get(i).tday;
					if (s.indexOf("b") != -1) {
						DevicePosData d = mTimingdataList.get(i);
						String sshLevel = d.tsec.substring(0, 2);
						String smLevel = d.tsec.substring(2, 4);
						String ssLevel = d.tsec.substring(4);
						int shLevel = Integer.valueOf(sshLevel);
						int mLevel = Integer.valueOf(smLevel);
						int sLevel = Integer.valueOf(ssLevel);

						if (shLevel != 0 || mLevel != 0 || sLevel != 0) {
							// Converts to total seconds minus one and splits it again; for example
							// "010000" gives 3599, which is 0 h 59 m 59 s, so "005959".
							int stime = shLevel * 3600 + mLevel * 60 + sLevel
									- 1;
							shLevel = stime / 3600;
							int secondsOfHour = stime % 3600;
							mLevel = secondsOfHour / 60;
							sLevel = secondsOfHour % 60;

							String stemp = "";
							if (shLevel < 10) {
								stemp += "0";
								stemp += shLevel;
							} else
								stemp += shLevel;

							if (mLevel < 10) {
								stemp += "0";
								stemp += mLevel;
							} else
								stemp += mLevel;

							if (sLevel < 10) {
								stemp += "0";
								stemp += sLevel;
							} else
								stemp += sLevel;

							// Writes into the shared DevicePosData, so the store also holds the
							// reduced time.
							mTimingdataList.get(i).tsec = stemp;
						}
					}
				}
			}

			mMyAdapter.notifyDataSetChanged();

			// Reposts itself, which makes the loop continue with no further calls to run().
			tickHandler.postDelayed(tickRunnable, 1000);
		}
	};

	public void run() {
		// Handler() binds to the calling thread's looper; run() is called from onCreate, so the
		// ticks run on the UI thread.
		tickHandler = new Handler();
		tickHandler.post(tickRunnable);
	}

	private void showDeleteDlg(final String mac, final int tid) {
		CustomDialog.Builder builder = new CustomDialog.Builder(Timing.this);
		builder.setTitle(XlwLibrary.getContextString(R.string.main_prompt));
		builder.setMessage(XlwLibrary.getContextString(R.string.hello_deletetime));

		builder.setPositiveButton(XlwLibrary.getContextString(R.string.main_yes),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendDeleteTimingCmd(mac, tid);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(XlwLibrary.getContextString(R.string.main_no),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private void sendDeleteTimingCmd(String mac, int tid) {
		// The result only controls the toast and the list refresh; the delete command below is
		// sent whether or not the local removal succeeded.
		boolean bsucc = DevicePosTimeManager.deleteallItem(mac, tid);
		if (bsucc) {
			Toast.makeText(Timing.this,
							XlwLibrary.getContextString(R.string.timetask_dc),
							Toast.LENGTH_LONG).show();
			if (mStat == 0) // timing
			{
				setTimingView();
			} else if (mStat == 1) // Countdown
			{
				setdingshi();
			}
		}

		String cmdFormat = "xcmd_req:%d:cmd=timerdel,tid=%d,oid=%s,opass=%s,\r\n";
		// Fills the fixed command number 101, the timer id, the device mac and that device's
		// remote password into the timerdel request line.
		String cmd = String.format(cmdFormat, 101, tid, mac,
				XlwLibrary.getDeviceRemotePwd(mac));
		DeviceData d = XlwLibrary.getDeviecedata(mac);
		// With no device data, the local list may already have changed, but no command is sent.
		if (d == null)
			return;
		// Uses the same routing rule as the query in onCreate: cloud when there is no usable ip,
		// direct send otherwise.
		if (d.ip.length() < 4)
		{
			if( DiqiApp.getLogin())
			{
				DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(),d.did,cmd,null);
			}
			
		} else {
			XlwDevice.getInstance().DoSend(d.mac, cmd.getBytes(),
					cmd.getBytes().length);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("XlwLibrary_mOnReceiveTiming")) {
				String mac = intent.getStringExtra("mac");

				String sdata = intent.getStringExtra("data");
				if (sdata == null) {
					return;
				}
				String rdatalist[] = null;
				// One broadcast can carry several CRLF-separated reply lines. Colons are stripped
				// from each line before it is split on commas, and the fields are then read by
				// position: 1 tid, 2 tday, 3 tsec, 4 tact.
				rdatalist = sdata.split("\r\n");
				for (int j = 0; j < rdatalist.length; j++) {
					String data = rdatalist[j].replace(":", "");
					Log.e("data", data);
					// Finds the device matching the broadcast mac; every break below ends this
					// search, so a malformed line is skipped and the next line is still parsed.
					for (int i = 0; i < XlwLibrary.mDeviceListData.size(); i++) {
						if (XlwLibrary.mDeviceListData.get(i).mac.equals(mac)) {
							DevicePosData d = new DevicePosData();
							d.DeviceName = XlwLibrary.mDeviceListData.get(i).DeviceName;
							d.ImgIndex = XlwLibrary.mDeviceListData.get(i).ImgIndex;
							d.mac = XlwLibrary.mDeviceListData.get(i).mac;

							String[] datalist = data.split(",");
							if (datalist.length < 5) {
								break;
							}
							d.tact = datalist[4].replace("tact=", "");
							d.tsec = datalist[3].replace("tsec=", "");
							d.tday = datalist[2].replace("tday=", "");
							// A bare "0" duration is widened to "000000" before the digit check
							// below.
							if (d.tsec.equals("0")) {
								d.tsec = "000000";
							}
							// Skips the line when tday is empty or tsec is not at least four
							// digits; timed rows read hours and minutes from the first four.
							if (d.tday.length() == 0 || !d.tsec.matches("\\d{4,}")) {
								break;
							}
							// Countdown rows need six digits for the tick and for getView, so a
							// shorter tsec such as "1234" is replaced by "000000".
							if (d.tday.indexOf("b") != -1 && d.tsec.length() < 6) {
								d.tsec = "000000";
							}
							String sid = datalist[1].replace("tid=", "");
							try {
								d.tid = Integer.valueOf(sid);
							} catch (NumberFormatException e) {
								break;
							}
							DevicePosTimeManager.addToList(d);
							break;
						}
					}
				}

				// Filters the list again for the current mode so newly added entries appear.
				if (mStat == 0) // timing
					setTimingView();
				else
					setdingshi();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// Stops the tick loop so it no longer reposts after the activity is gone.
		tickHandler.removeCallbacks(tickRunnable);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("TimingActivity", "onNewIntent");
		// Rebuilds the visible list from the shared store for the current mode.
		if (mStat == 0) // timing
			setTimingView();
		else
			setdingshi();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Same refresh when the activity comes back after being stopped.
		if (mStat == 0) // timing
			setTimingView();
		else
			setdingshi();
		Log.e("TimingActivity", "onRestart");
	}

}
