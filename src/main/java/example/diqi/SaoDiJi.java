/*
 * Shows and controls one sweeping device, chosen by the "mac" extra. Each control view sends a
 * command frame built by SweepingMachine, and status broadcasts for the same mac repaint those
 * views and raise or clear an error blink. onCreate and onNewIntent look the device up in
 * XlwLibrary, enable or disable every control, and pick a send path: remote through
 * DiqiApp.mHelper when the device ip has fewer than four characters, or local through XlwDevice
 * otherwise. The view tags are the state the click listener and the receiver share: the listener
 * reads a tag to choose a command, and either the listener (gw2irda devices) or a later broadcast
 * (other devices) flips it. A one-second Timer drives the warning icon's blink through a Handler.
 */
package example.diqi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.SweepingMachine;
import com.valsavia.XlwLibrary;

import java.util.Timer;
import java.util.TimerTask;

public class SaoDiJi extends Activity
{

	private MyRelativeLayout mMyRelativeLayout;// 遥感类

	/**
	 * Set only by the on and off broadcasts. For devices without "gw2irda", it blocks every
	 * command except power while false.
	 */
	private boolean isOpen = false;// 开关机

	/**
	 * Follows the suction broadcasts: true after big suction, when the suction tag becomes
	 * "smallsuction", and false after small suction or reSetzero.
	 */
	private boolean isSuction = false;// 吸力
	private boolean is24H = false;// 24H开关机支持功能

	private boolean isCharging = false;// 是否充电

	/**
	 * Each error broadcast overwrites this text. A no-abnormal broadcast stops the blink but
	 * leaves the text, so the warning dialog still shows the last error.
	 */
	private String mMessageError = "";// 异常信息记录

	/**
	 * Key for every XlwLibrary lookup and for the receiver's mac filter. onNewIntent replaces it,
	 * which moves the filter to the new device at once.
	 */
	private String mMac;

	private ImageView mImageViewJingshi;

	private ImageView mImageViewSwitch, mImageViewAuto, mImageViewFocus, mImageViewBorder, mImageViewCharging,
			mImageViewSuction;

	private ImageView mImageView24h;

	private RelativeLayout mRelativeLayoutKongbai;

	/**
	 * Set by any error broadcast and cleared only by the no-abnormal broadcast. The timer task
	 * reads it on the Timer thread every second.
	 */
	private boolean isFicker = false;
	/**
	 * Records which of the two warning images was shown last, so each tick shows the other one.
	 */
	private boolean isJingshi = false;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mProgressHandler;
	/**
	 * A single toast shared by the receiver and the click listener; every use calls setText before
	 * show. Its position is set in onWindowFocusChanged.
	 */
	public static Toast mToast;
	/**
	 * Cleared by the manual-charging broadcast and set again by the not-charging broadcast.
	 */
	private boolean isCtrole = true;
	/**
	 * Makes the pre-draw listener fix the layout size only on the first pass.
	 */
	private boolean isMeasured = false;
	/**
	 * One listener shared by all control views except the warning icon. It picks its command from
	 * the view's String tag.
	 */
	public View.OnClickListener mOnClickListener;

	// 广播接受函数
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();// 广播内容
			final String mac = intent.getStringExtra("mac");

			// 过滤非本mac
			if (mac != null && mac.equals(mMac))
			{
				// Reached only for broadcasts whose mac equals mMac. Intents with no mac or
				// another device's mac fall through untouched.
				if (action.equals(SweepingMachine.mSweepingMachineOn)) // 开机
				{
					// Power on shows the on image and sets the tag to "close", so the next tap
					// sends power-off. It also mirrors the state into the shared DeviceData.
					mImageViewSwitch.setImageResource(R.drawable.lankaig);
					isOpen = true;
					XlwLibrary.getDeviecedata(mMac).isOpen = true;
					mImageViewSwitch.setTag("close");

				}
				else if (action.equals(SweepingMachine.mSweepingMachineOFF)) // 关机
				{
					mImageViewSwitch.setImageResource(R.drawable.mainswitch_fouse);
					isOpen = false;
					XlwLibrary.getDeviecedata(mMac).isOpen = false;
					mImageViewSwitch.setTag("open");
					// After power-off, reSetzero clears every mode highlight and sets the suction
					// tag back to "bigsuction".
					reSetzero();

				}
				else if (action.equals(SweepingMachine.mSweepingMachineAuto)) // 自动
				{
					// Exactly one of the four mode views gets its _fouse image and the other three
					// are reset; the fixed, border and charging branches repeat this pattern.
					mImageViewAuto.setImageResource(R.drawable.mainauto_fouse);
					mImageViewFocus.setImageResource(R.drawable.mainfocus);
					mImageViewBorder.setImageResource(R.drawable.mainborder);
					mImageViewCharging.setImageResource(R.drawable.maincharging);
					isCharging = false;

				}
				else if (action.equals(SweepingMachine.mSweepingMachineFixed)) // 定点
				{
					mImageViewAuto.setImageResource(R.drawable.mainauto);
					mImageViewFocus.setImageResource(R.drawable.mainfocus_fouse);
					mImageViewBorder.setImageResource(R.drawable.mainborder);
					mImageViewCharging.setImageResource(R.drawable.maincharging);
					isCharging = false;

				}
				else if (action.equals(SweepingMachine.mSweepingMachineBorder)) // 沿边
				{
					mImageViewAuto.setImageResource(R.drawable.mainauto);
					mImageViewFocus.setImageResource(R.drawable.mainfocus);
					mImageViewBorder.setImageResource(R.drawable.mainborder_fouse);
					mImageViewCharging.setImageResource(R.drawable.maincharging);
					isCharging = false;

				}
				else if (action.equals(SweepingMachine.mSweepingMachineChargingMode)) // 充电
				{
					mImageViewAuto.setImageResource(R.drawable.mainauto);
					mImageViewFocus.setImageResource(R.drawable.mainfocus);
					mImageViewBorder.setImageResource(R.drawable.mainborder);
					mImageViewCharging.setImageResource(R.drawable.maincharging_fouse);
					// Charging mode also shows the plain suction image. The suction tag and
					// isSuction keep their values.
					mImageViewSuction.setImageResource(R.drawable.mainsuction);
					isCharging = true;

				}
				else if (action.equals(SweepingMachine.mSweepingMachineSmallRoom)) // 小房
				{

				}
				else if (action.equals(SweepingMachine.mSweepingMachineSmallSuction)) // 小吸力
				{
					// After small suction the tag becomes "bigsuction", so the next tap on this
					// view asks for big suction.
					mImageViewSuction.setImageResource(R.drawable.mainsuction);
					mImageViewSuction.setTag("bigsuction");
					isSuction = false;
				}
				else if (action.equals(SweepingMachine.mSweepingMachineBigSuction)) // 大吸力
				{
					mImageViewSuction.setImageResource(R.drawable.mainsuction_fouse);
					mImageViewSuction.setTag("smallsuction");
					isSuction = true;
				}
				else if (action.equals(SweepingMachine.mSweepingMachine24HTimeON)) // 24H定时
				{
					// With the timer on, the tag becomes "24HTimeOFF", so the next tap cancels it.
					is24H = true;
					mImageView24h.setImageResource(R.drawable.main24h_fouse);
					mImageView24h.setTag("24HTimeOFF");
				}
				else if (action.equals(SweepingMachine.mSweepingMachine24HTimeOFF)) // 取消24H定时
				{
					is24H = false;
					mImageView24h.setImageResource(R.drawable.main24h);
					mImageView24h.setTag("24HTimeON");
				}
				else if (action.equals(SweepingMachine.mSweepingMachinePurifyON)) // 净化开
				{
					mToast.setText("净化开");
					mToast.show();
				}
				else if (action.equals(SweepingMachine.mSweepingMachinePurifyOFF)) // 净化关
				{
					mToast.setText("净化关");
					mToast.show();
				}
				else if (action.equals(SweepingMachine.mSweepingMachineAbnormalCharge)) // 充电异常
				{
					// Every error action sets isFicker, which starts the blink on the next timer
					// tick, and stores its text for the warning dialog.
					isFicker = true;
					mMessageError = "充电异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineEdgeSweepAnomaly)) // 边扫异常
				{
					isFicker = true;
					mMessageError = "边扫异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineAbnormalRevolver)) // 左轮异常
				{
					isFicker = true;
					mMessageError = "左轮异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineRightWheelAbnormal)) // 右轮异常
				{
					isFicker = true;
					mMessageError = "右轮异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineUniversalWheelAbnormal)) // 万向轮异常
				{
					isFicker = true;
					mMessageError = "万向轮异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineStrandedMachine)) // 机器受困
				{
					isFicker = true;
					mMessageError = "机器受困";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineFloatingBody)) // 机身悬空
				{
					isFicker = true;
					mMessageError = "机身悬空";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineAbnormalCell)) // 电池异常
				{
					isFicker = true;
					mMessageError = "电池异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineAbnormalDustBox)) // 灰尘盒异常
				{
					isFicker = true;
					mMessageError = "灰尘盒异常";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineLowPower)) // 电量低
				{
					isFicker = true;
					mMessageError = "电量低";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineLowBatteryDisconnectConnection)) // 电量过低断开连线
				{
					isFicker = true;
					mMessageError = "电量过低断开连线";
				}
				else if (action.equals(SweepingMachine.mSweepingMachineManualCharging)) // 手动充电
				{
					isCtrole = false;
				}
				else if (action.equals(SweepingMachine.mSweepingMachineAutomaticCharging)) // 自动充电中
				{
					mToast.setText("自动充电中");
					mToast.show();
				}
				else if (action.equals(SweepingMachine.mSweepingMachineChargingCompleted)) // 充电完成
				{
					mToast.setText("充电完成");
					mToast.show();
				}
				else if (action.equals(SweepingMachine.mSweepingMachineNoAbnormal)) // 无异常
				{
					// Besides stopping the blink, this restores the jingshi image, because the
					// last tick may have left jingshia showing.
					isFicker = false;
					mImageViewJingshi.setImageResource(R.drawable.jingshi);
				}
				else if (action.equals(SweepingMachine.mSweepingMachineNoCharging)) // 非充电状态
				{
					isCtrole = true;
				}
				else if (action.equals(SweepingMachine.mSweepingMachineClearStat)) // 清除状态
				{
					// Runs the same reset as power-off, but leaves isOpen and the switch image
					// unchanged.
					reSetzero();
				}

			}

		}
	};

	@Override
	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saodiji);
		// The ip extra is used only when XlwLibrary has no DeviceData for this mac. Otherwise the
		// device's own ip replaces it below.
		mMac = getIntent().getStringExtra("mac");
		String ip = getIntent().getStringExtra("ip");

		mImageViewSwitch = findViewById(R.id.saodiji_switch);
		mImageViewJingshi = findViewById(R.id.saodiji_jingshi);
		mImageViewAuto = findViewById(R.id.saodiji_auto);
		mImageViewFocus = findViewById(R.id.saodiji_focus);
		mImageViewBorder = findViewById(R.id.saodiji_border);
		mImageViewCharging = findViewById(R.id.saodiji_charging);
		mImageViewSuction = findViewById(R.id.saodiji_suction);
		mImageView24h = findViewById(R.id.saodiji_24h);

		mRelativeLayoutKongbai = findViewById(R.id.saodi_kongbai);

		mMyRelativeLayout = findViewById(R.id.saodiji_MyRela);
		ViewTreeObserver observer = mMyRelativeLayout.getViewTreeObserver();
		// On the first pre-draw pass, the layout's params are replaced with fixed pixel sizes
		// equal to its measured width and height. Returning true on every pass lets drawing go on.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				if (!isMeasured)
				{
					int layoutHeight = mMyRelativeLayout.getMeasuredHeight();
					int layoutWidth = mMyRelativeLayout.getMeasuredWidth();
					mMyRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, layoutHeight));
					isMeasured = true;
				}
				return true;
			}
		});

		Log.e("onCreate", "onCreate");
		// Without DeviceData, every control is disabled and mRelativeLayoutKongbai is shown. With
		// DeviceData, they are enabled and it is hidden.
		if (XlwLibrary.getDeviecedata(mMac) == null)
		{
			mImageViewSwitch.setEnabled(false);
			mImageViewJingshi.setEnabled(false);
			mImageViewAuto.setEnabled(false);
			mImageViewFocus.setEnabled(false);
			mImageViewBorder.setEnabled(false);
			mImageViewCharging.setEnabled(false);
			mImageViewSuction.setEnabled(false);
			mImageView24h.setEnabled(false);
			mMyRelativeLayout.setisClick(false);
			mRelativeLayoutKongbai.setVisibility(View.VISIBLE);
		}
		else
		{
			mImageViewSwitch.setEnabled(true);
			mImageViewJingshi.setEnabled(true);
			mImageViewAuto.setEnabled(true);
			mImageViewFocus.setEnabled(true);
			mImageViewBorder.setEnabled(true);
			mImageViewCharging.setEnabled(true);
			mImageViewSuction.setEnabled(true);
			mImageView24h.setEnabled(true);
			mMyRelativeLayout.setisClick(true);
			mRelativeLayoutKongbai.setVisibility(View.GONE);
			// The shared DeviceData power flag is reset each time the screen opens. The real state
			// comes back through the on or off broadcast after the query below.
			XlwLibrary.getDeviecedata(mMac).isOpen = false;

			// isG2dir is static on SweepingMachine, so the device opened last decides the send
			// path for every caller. Only devices without "gw2irda" get the off image and the
			// state query.
			if (XlwLibrary.getDeviecedata(mMac).capability.indexOf("gw2irda") != -1)
			{
				SweepingMachine.isG2dir = true;
			}
			else
			{
				SweepingMachine.isG2dir = false;
				mImageViewSwitch.setImageResource(R.drawable.mainswitch_fouse);
			}
		}
		if (XlwLibrary.getDeviecedata(mMac) != null)
		{
			ip = XlwLibrary.getDeviecedata(mMac).ip;
		}
		mMyRelativeLayout.setDeviceData(mMac, ip, false);

		initLisetening();
		// The toast is created once and shortened to LENGTH_SHORT. Because later code only calls
		// setText and show, a new message replaces the one on screen instead of queueing.
		mToast = Toast.makeText(SaoDiJi.this, "Toast show", Toast.LENGTH_LONG);
		mToast.setDuration(Toast.LENGTH_SHORT);

		// 广播过滤器消息
		IntentFilter mIntentFilter = new IntentFilter();
		// Only actions added here reach onReceive. An action tested in the receiver but missing
		// from this filter would never arrive.
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineOn);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineOFF);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAuto);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineFixed);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineBorder);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineChargingMode);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineSmallRoom);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineBigSuction);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineSmallSuction);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachine24HTimeON);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachine24HTimeOFF);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachinePurifyON);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachinePurifyOFF);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAbnormalCharge);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineEdgeSweepAnomaly);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAbnormalRevolver);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineRightWheelAbnormal);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineUniversalWheelAbnormal);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineStrandedMachine);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineFloatingBody);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAbnormalCell);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAbnormalDustBox);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineLowPower);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineLowBatteryDisconnectConnection);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineManualCharging);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineAutomaticCharging);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineChargingCompleted);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineNoAbnormal);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineNoCharging);
		mIntentFilter.addAction(SweepingMachine.mSweepingMachineClearStat);

		// 注册广播
		registerReceiver(mBroadcastReceiver, mIntentFilter);

		// 查询开关机状态
		if (!SweepingMachine.isG2dir)
		{
			// For devices without "gw2irda", this asks for the current state so the on or off
			// broadcast can set isOpen and the switch view. Remote devices get the frame as hex
			// text and only when logged in; otherwise no query is sent. Local devices get the raw
			// bytes.
			byte[] data = SweepingMachine.getSearchMachineStat(false);
			DeviceData d = XlwLibrary.getDeviecedata(mMac);
			if (d != null)
			{
				if (d.ip.length() < 4)
				{// 远程
					if (DiqiApp.getLogin())
						DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.byte2hex(data), null);
				}
				else
				{// 本地
					XlwDevice.getInstance().DoSend(d.mac, data, data.length);
				}
			}
		}
	}

	/**
	 * 初始化监听器
	 */
	private void initLisetening()
	{
		// This Handler is created on the UI thread, so handleMessage runs there. The Timer thread
		// may only post to it, not touch views. Example: with isJingshi false, a tick shows
		// jingshia and sets it true; the next tick shows jingshi.
		mProgressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (isJingshi)
					mImageViewJingshi.setImageResource(R.drawable.jingshi);
				else
					mImageViewJingshi.setImageResource(R.drawable.jingshia);

				isJingshi = !isJingshi;
				super.handleMessage(msg);
			}
		};

		mOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every view wired to this listener gets a String tag below. A tag that matches no
				// branch leaves data null.
				String tag = (String) v.getTag();

				Log.e("dgfalse", "" + SweepingMachine.isG2dir);
				byte[] data = null;
				// stat keeps this text for every command except power on and off. The non-G2 path
				// uses it to let power commands through while the device is off.
				String stat = "请稍后";
				if (tag.equals("close"))
				{
					data = SweepingMachine.getMachineOn_Off(false);
					stat = "关机中";
				}
				else if (tag.equals("open"))
				{
					data = SweepingMachine.getMachineOn_Off(true);
					stat = "开机中";
				}
				else if (tag.equals("auto"))
				{
					data = SweepingMachine.getMachineAuto(true);
				}
				else if (tag.equals("focus"))
				{
					data = SweepingMachine.getMachineFixed();
				}
				else if (tag.equals("border"))
				{
					data = SweepingMachine.getMachineBorder();
				}
				else if (tag.equals("charging"))
				{
					data = SweepingMachine.BatteryCharging();
				}
				else if (tag.equals("smallsuction"))
				{
					data = SweepingMachine.getMachineSmallSuction();
				}
				else if (tag.equals("bigsuction"))
				{
					data = SweepingMachine.getMachineBigSuction();
				}
				else if (tag.equals("24HTimeOFF"))
				{
					data = SweepingMachine.getMachine24HTimeOFF();
				}
				else if (tag.equals("24HTimeON"))
				{
					data = SweepingMachine.getMachine24HTimeON();
				}

				// For gw2irda devices the frame is sent at once and the listener flips the tag
				// itself, with no broadcast needed. Nothing is sent, and no tag changes, when
				// DeviceData is missing or a remote send is refused for lack of login.
				if (SweepingMachine.isG2dir)
				{
					final DeviceData d = XlwLibrary.getDeviecedata(mMac);
					if (d != null)
					{
						if (d.ip.length() < 4)
						{// 远程
							if (!DiqiApp.getLogin())
							{
								Toast.makeText(SaoDiJi.this, "需要登录才能使用远程操作", Toast.LENGTH_SHORT).show();
								return;
							}
							else
								// irdatx text as it is, a frame without a G2 string (suction, 24 h off) as hex
								DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.cloudCommand(data), null);
						}
						else
						{// 本地
							// The local path sends the raw frame to mMac. The tag flip below runs
							// after either path's send.
							XlwDevice.getInstance().DoSend(mMac, data, data.length);
						}

						// 更换tag标签
						if (tag.equals("close"))
							v.setTag("open");
						else if (tag.equals("open"))
							v.setTag("close");
						else if (tag.equals("bigsuction"))
							v.setTag("smallsuction");
						else if (tag.equals("smallsuction"))
							v.setTag("bigsuction");
						else if (tag.equals("24HTimeOFF"))
							v.setTag("24HTimeON");
						else if (tag.equals("24HTimeON"))
							v.setTag("24HTimeOFF");
					}
				}
				else
				{
					// Example: tapping auto while isOpen is false leaves stat as the default text
					// and shows the power-on prompt instead of sending. Power taps always go
					// through MySendData, which gets stat as its progress text. This path never
					// flips a tag; the matching broadcast does that.
					if (isOpen == false && (stat.equals("请稍后")))
					{
						mToast.setText("请先开机");
						mToast.show();
					}
					else
					{
						XlwLibrary.MySendData(SaoDiJi.this, R.style.Dialog, R.drawable.drawable_progress, stat, mMac, data);
					}
				}
			}
		};

		// Initial tags match the off look: the switch sends power-on, suction asks for big
		// suction, and the 24h view turns the timer on.
		mImageViewSwitch.setOnClickListener(mOnClickListener);
		mImageViewSwitch.setTag("open");
		mImageViewAuto.setOnClickListener(mOnClickListener);
		mImageViewAuto.setTag("auto");
		mImageViewFocus.setOnClickListener(mOnClickListener);
		mImageViewFocus.setTag("focus");
		mImageViewBorder.setOnClickListener(mOnClickListener);
		mImageViewBorder.setTag("border");
		mImageViewCharging.setOnClickListener(mOnClickListener);
		mImageViewCharging.setTag("charging");
		mImageViewSuction.setOnClickListener(mOnClickListener);
		mImageViewSuction.setTag("bigsuction");

		mImageView24h.setOnClickListener(mOnClickListener);
		mImageView24h.setTag("24HTimeON");

		// The task runs every 1000 ms, starting at once, on the Timer's own thread. It posts to
		// the Handler only while isFicker is set, so the icon changes once a second.
		mTimer = new Timer();
		mTimerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				if (isFicker)
					mProgressHandler.sendEmptyMessage(0);
			}
		};
		mTimer.schedule(mTimerTask, 0L, 1000L);

		// The dialog title is the last stored error text. It stays empty if no error has arrived
		// since this activity was created.
		mImageViewJingshi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(SaoDiJi.this);
				mAlertDialog.setTitle(mMessageError);
				mAlertDialog.show();
			}
		});
	}

	/**
	 * Puts the four mode views and the suction view back to their plain images and resets suction
	 * to tag "bigsuction" with isSuction false. The switch, the 24h view and isOpen are not
	 * touched.
	 */
	private void reSetzero()
	{
		mImageViewAuto.setImageResource(R.drawable.mainauto);
		mImageViewFocus.setImageResource(R.drawable.mainfocus);
		mImageViewBorder.setImageResource(R.drawable.mainborder);
		mImageViewCharging.setImageResource(R.drawable.maincharging);
		mImageViewSuction.setImageResource(R.drawable.mainsuction);
		mImageViewSuction.setTag("bigsuction");
		isSuction = false;
	}

	/**
	 * Reuses this instance for a new mac. It rebinds the layout first, then runs the same
	 * enable-or-disable logic as onCreate. The receiver stays registered and filters by the new
	 * mMac.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		mMac = intent.getStringExtra("mac");
		String ip = intent.getStringExtra("ip");
		if (XlwLibrary.getDeviecedata(mMac) != null)
		{
			ip = XlwLibrary.getDeviecedata(mMac).ip;
		}
		mMyRelativeLayout.setDeviceData(mMac, ip, false);

		Log.e("onNewIntent", "" + mMac);
		if (XlwLibrary.getDeviecedata(mMac) == null)
		{
			mImageViewSwitch.setEnabled(false);
			mImageViewJingshi.setEnabled(false);
			mImageViewAuto.setEnabled(false);
			mImageViewFocus.setEnabled(false);
			mImageViewBorder.setEnabled(false);
			mImageViewCharging.setEnabled(false);
			mImageViewSuction.setEnabled(false);
			mImageView24h.setEnabled(false);
			mMyRelativeLayout.setisClick(false);
			mRelativeLayoutKongbai.setVisibility(View.VISIBLE);
		}
		else
		{
			mImageViewSwitch.setEnabled(true);
			mImageViewJingshi.setEnabled(true);
			mImageViewAuto.setEnabled(true);
			mImageViewFocus.setEnabled(true);
			mImageViewBorder.setEnabled(true);
			mImageViewCharging.setEnabled(true);
			mImageViewSuction.setEnabled(true);
			mImageView24h.setEnabled(true);
			mMyRelativeLayout.setisClick(true);
			mRelativeLayoutKongbai.setVisibility(View.GONE);
			XlwLibrary.getDeviecedata(mMac).isOpen = false;

			if (XlwLibrary.getDeviecedata(mMac).capability.indexOf("gw2irda") != -1)
			{
				SweepingMachine.isG2dir = true;
				// For a gw2irda device no state query is sent, so the highlights left from the
				// previous device are cleared here instead.
				mImageViewSwitch.setImageResource(R.drawable.mainswitch_fouse);
				reSetzero();
			}
			else
			{
				SweepingMachine.isG2dir = false;
				mImageViewSwitch.setImageResource(R.drawable.mainswitch_fouse);
				// Same state query as in onCreate, sent to the newly selected device.
				byte[] data = SweepingMachine.getSearchMachineStat(false);
				DeviceData d = XlwLibrary.getDeviecedata(mMac);
				if (d != null)
				{
					if (d.ip.length() < 4)
					{// 远程
						if (DiqiApp.getLogin())
							DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.byte2hex(data), null);
					}
					else
					{// 本地
						XlwDevice.getInstance().DoSend(d.mac, data, data.length);
					}
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This pairs with registerReceiver in onCreate; the blink timer started there stops too.
		unregisterReceiver(mBroadcastReceiver);
		mTimer.cancel();
	}

	// 重写焦点改变
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs after layout, so getTop is valid. Example: if the saodiji_bottom view starts at
		// 1200 px, the toast is placed from the top with a 1160 px offset, which is 40 px above
		// that view.
		int h = this.findViewById(R.id.saodiji_bottom).getTop();
		mToast.setGravity(Gravity.TOP, 0, h - 40);
	}
}
