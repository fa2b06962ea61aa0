/*
 * Builds a five-button direction pad and turns touches on its buttons into machine control
 * commands. The pad has up, middle, down, left and right buttons inside an inner RelativeLayout
 * whose size comes from the pressed-state bitmaps. initLayout creates the views, their layout
 * rules and sizes, and attaches one shared touch listener. That listener swaps each button between
 * its normal and pressed drawable, stores the button's command in mCmdByte and sends it, looking
 * the device up by the mMac given to setDeviceData. onLayout shrinks the pad uniformly when this
 * layout is smaller than it.
 */
package example.diqi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.SweepingMachine;
import com.valsavia.XlwLibrary;

public class MyRelativeLayout extends RelativeLayout{
	private RelativeLayout mBobyRelativeLayout;
	/**
	 * Pad size: the three pieces across (or down) added together, minus the overlap mSpeceW (or
	 * mSpeceH); onLayout scales both in place.
	 */
	private float mC_W,mC_H;
	private ImageView mImageViewUp,mImageViewMid,mImageViewDown;
	private ImageView mImageViewLeft,mImageViewRight;
	/**
	 * Command of the button last pressed; the repeat thread reads it on every loop, so a new press
	 * changes what a running thread sends.
	 */
	private byte mCmdByte;
	/**
	 * Width of the middle bitmap relative to 256 px, used to scale the fixed overlap constants to
	 * the loaded density.
	 */
	private float mf;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the repeat thread keeps sending
	 * while it holds and is read from both threads.
	 */
	private boolean longClicked = false;
	private String mMac,mIp;
	private LayoutParams mbobyLayoutParams;
	private float mSpeceH = 0,mSpeceW = 0;
	/**
	 * When false, the listener returns false for every event, so the buttons neither change image
	 * nor send.
	 */
	private boolean isClick = true;
	private LayoutParams mLayoutParamsUp = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LayoutParams mLayoutParamsMid = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LayoutParams mLayoutParamsDown = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LayoutParams mLayoutParamsLeft = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LayoutParams mLayoutParamsRight = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	public MyRelativeLayout(Context context) {
		super(context);
		initLayout(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}
	
	public void setisClick(boolean click)
	{
		isClick = click;
	}

	/**
	 * Stores the MAC the listener uses for every device lookup; the repeat thread later overwrites
	 * mIp with the looked-up device's ip.
	 */
	public void setDeviceData(String mac, String ip,
			boolean isNet) {
		mMac = mac;
		mIp = ip;
	}
	
	/**
	 * Time of the last press, refreshed by the repeat thread on each networked send and read at
	 * ACTION_UP.
	 */
	private long saveClickTime = 0;
	
	public void initLayout(Context context) {
			Log.e("initLayout", "initLayout");
			mBobyRelativeLayout = new RelativeLayout(context);
			mImageViewUp = new ImageView(mBobyRelativeLayout.getContext());
			mImageViewMid = new ImageView(mBobyRelativeLayout.getContext());
			mImageViewDown = new ImageView(mBobyRelativeLayout.getContext());
			mImageViewLeft = new ImageView(mBobyRelativeLayout.getContext());
			mImageViewRight = new ImageView(mBobyRelativeLayout.getContext());

			// The listener tells the buttons apart only by these ids, so changing one means
			// changing every matching comparison below.
			mImageViewUp.setId(0X2711);
			mImageViewMid.setId(0X2712);
			mImageViewDown.setId(0X2713);
			mImageViewLeft.setId(0X2714);
			mImageViewRight.setId(0X2715);

			mImageViewUp.setImageResource(R.drawable.mainup_normal);
			mImageViewMid.setImageResource(R.drawable.mainmid_normal);
			mImageViewDown.setImageResource(R.drawable.maindown_normal);
			mImageViewLeft.setImageResource(R.drawable.mainleft_normal);
			mImageViewRight.setImageResource(R.drawable.mainright_normal);

			// The pressed bitmaps are decoded only for their sizes; every button and the pad
			// itself are sized from them.
			Bitmap bM = (BitmapFactory.decodeResource(getResources(),
					R.drawable.mainmid_fouse));
			Bitmap bU = (BitmapFactory.decodeResource(getResources(),
					R.drawable.mainup_fouse));
			Bitmap bD = (BitmapFactory.decodeResource(getResources(),
					R.drawable.maindown_fouse));
			Bitmap bL = (BitmapFactory.decodeResource(getResources(),
					R.drawable.mainleft_fouse));
			Bitmap bR = (BitmapFactory.decodeResource(getResources(),
					R.drawable.mainright_fouse));
			
			// Example: a 256 px wide middle bitmap gives mf = 1 and overlaps of 84 and 83 px; a
			// 512 px one gives 2, so 168 and 166 px.
			mf = bM.getWidth() / 256f;
			Log.e("mf", "" + mf);

			// The arms overlap the middle piece, so widths 256 + 100 + 100 = 456 minus an overlap
			// of 84 give a pad 372 px wide.
			mC_W = bM.getWidth() + bL.getWidth() + bR.getWidth();
			mC_H = bM.getHeight() + bU.getHeight() + bD.getHeight();
			mSpeceW = 84 * mf;
			mSpeceH = 83 * mf;
			mC_W = mC_W - mSpeceW;
			mC_H = mC_H - mSpeceH;
			
			// Each arm is pinned to one edge of the pad and centred on the other axis; the middle
			// is centred, and the reduced pad size pulls the arms onto it.
			mLayoutParamsMid.addRule(CENTER_IN_PARENT);

			mLayoutParamsUp.addRule(ALIGN_PARENT_TOP);
			mLayoutParamsUp.addRule(CENTER_HORIZONTAL);

			mLayoutParamsDown.addRule(ALIGN_PARENT_BOTTOM);
			mLayoutParamsDown.addRule(CENTER_HORIZONTAL);

			mLayoutParamsLeft.addRule(ALIGN_PARENT_LEFT);
			mLayoutParamsLeft.addRule(CENTER_VERTICAL);

			mLayoutParamsRight.addRule(ALIGN_PARENT_RIGHT);
			mLayoutParamsRight.addRule(CENTER_VERTICAL);


			mLayoutParamsUp.width = bU.getWidth();
			mLayoutParamsUp.height = bU.getHeight();

			mLayoutParamsMid.width = bM.getWidth();
			mLayoutParamsMid.height = bM.getHeight();

			mLayoutParamsDown.width = bD.getWidth();
			mLayoutParamsDown.height = bD.getHeight();

			mLayoutParamsLeft.width = bL.getWidth();
			mLayoutParamsLeft.height = bL.getHeight();

			mLayoutParamsRight.width = bR.getWidth();
			mLayoutParamsRight.height = bR.getHeight();

			mImageViewMid.setLayoutParams(mLayoutParamsMid);
			mImageViewUp.setLayoutParams(mLayoutParamsUp);
			mImageViewDown.setLayoutParams(mLayoutParamsDown);
			mImageViewLeft.setLayoutParams(mLayoutParamsLeft);
			mImageViewRight.setLayoutParams(mLayoutParamsRight);

			mImageViewDown.setPadding(0, 0, 0, 2);
			mImageViewRight.setPadding(0, 2, 0, 1);
			Log.e("mC_W", mC_W + ";" + mC_H);
			// The pad is centred in this layout; onLayout shrinks this same params object later.
			mbobyLayoutParams = new LayoutParams((int) mC_W, (int) mC_H);
			mbobyLayoutParams.addRule(CENTER_IN_PARENT);
			mBobyRelativeLayout.setLayoutParams(mbobyLayoutParams);

			// The middle goes in first so the arms, added after it, draw over it where they
			// overlap.
			mBobyRelativeLayout.addView(mImageViewMid);
			mBobyRelativeLayout.addView(mImageViewUp);
			mBobyRelativeLayout.addView(mImageViewDown);
			mBobyRelativeLayout.addView(mImageViewLeft);
			mBobyRelativeLayout.addView(mImageViewRight);

			addView(mBobyRelativeLayout);

			mImageViewUp.setTag((byte) 0x03);
			mImageViewUp.setOnTouchListener(imageButtonTouchListener);
			mImageViewMid.setTag(0X07);
			mImageViewMid.setOnTouchListener(imageButtonTouchListener);
			mImageViewDown.setTag((byte) 0x04);
			mImageViewDown.setOnTouchListener(imageButtonTouchListener);
			mImageViewLeft.setTag((byte) 0x05);
			mImageViewLeft.setOnTouchListener(imageButtonTouchListener);
			mImageViewRight.setTag((byte) 0x06);
			mImageViewRight.setOnTouchListener(imageButtonTouchListener);

	}

	/**
	 * One listener serves all five buttons, so mCmdByte, longClicked and saveClickTime are shared
	 * across presses.
	 */
	private OnTouchListener imageButtonTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Returning false on ACTION_DOWN means this view gets no further events of that
			// gesture.
			if(!isClick)
			{
				return false;
			}
			// Without an open device, and outside G2 dir mode, only a toast is shown. Returning
			// false on ACTION_DOWN means this view gets no further events for the gesture; a press
			// begun while the device was open still ends below.
			if(!XlwLibrary.getDeviecedata(mMac).isOpen&&!SweepingMachine.isG2dir&&event.getAction()==MotionEvent.ACTION_DOWN)
			{
					SaoDiJi.mToast.setText("请先开机");
					SaoDiJi.mToast.show();
					return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Stays true until ACTION_UP or ACTION_CANCEL. The repeat thread below loops on it.
				longClicked = true;
				// Starting time of the press; the networked repeat path moves it forward on each
				// send.
				saveClickTime = System.currentTimeMillis();

				if (v.getId() == 0X2711) {
					mImageViewUp.setImageResource(R.drawable.mainup_fouse);
					mCmdByte = 0X03;

				} else if (v.getId() == 0X2712) {
					mCmdByte = 0X07;
					mImageViewMid.setImageResource(R.drawable.mainmid_fouse);
				} else if (v.getId() == 0X2713) {
					mCmdByte = 0X04;
					mImageViewDown.setImageResource(R.drawable.maindown_fouse);
				} else if (v.getId() == 0X2714) {
					mCmdByte = (0X05);
					mImageViewLeft.setImageResource(R.drawable.mainleft_fouse);
				} else if (v.getId() == 0X2715) {
					mCmdByte = (0X06);
					mImageViewRight.setImageResource(R.drawable.mainright_fouse);
				}

				// The four arms (every command but 0X07) repeat in a background thread until
				// release; the middle sends once on the UI thread.
				if (mCmdByte != 0X07) {
					// Keep sending the command while the button is held down
					Thread t = new Thread() {
						public void run() {
							super.run();
							int speed = 1;
							// The device is looked up once per press and its ip copied into mIp.
							DeviceData d = XlwLibrary.getDeviecedata(mMac);
								mIp = d.ip;

							while (longClicked) {
								try {
									// Local path: for a device that is not networked and outside
									// G2 dir mode, the command goes by UDP to the device ip, port
									// 5001, about every 10 ms.
									if (!XlwLibrary.DevieceIsNet(mMac) && !SweepingMachine.isG2dir) {
										byte[] data = SweepingMachine
												.getMachineControl(mCmdByte);
										XlwUdp.getInstance().SocketSend(d.ip,
												5001, data, (data.length));
										Log.e("ACTION_DOWN", "!mIsNet：" + d.ip
												+ ":" + data.length);
										Thread.sleep(10);
									} else {

										speed += 5;
										if (speed > 255)
											speed = 255;
										// Moving saveClickTime on each send makes the ACTION_UP
										// timing start at the last repeat rather than at the
										// press.
										saveClickTime = System
												.currentTimeMillis();
										byte[] data = SweepingMachine
												.getMachineControl(mCmdByte);
										if (d != null) {
											// An ip shorter than 4 characters sends the command as
											// hex through DiqiApp.mHelper with the access token
											// and device id; the thread ends if no one is logged
											// in. A longer ip sends through XlwDevice by MAC.
											if(d.ip.length()<4){
												if(!DiqiApp.getLogin()){
													return;
												}
												DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.byte2hex(data), null);
											}else{
												XlwDevice.getInstance().DoSend(mMac, data,
														data.length);
											}
											Log.e("ACTION_DOWN", "" + new String(data).replace(" ", ""));
											Log.e("ACTION_DOWN", "mIsNet："
													+ mCmdByte);
											Thread.sleep(10);
										} else {
											// Without device data the loop ends even though the
											// button is still held.
											break;
										}

									}

								} catch (InterruptedException e) {
									// An interrupt only prints the trace; the loop continues while
									// longClicked stays true.
									e.printStackTrace();
								}
							}
						}
					};
					t.start();
				} else {
					// The middle button sends a single command, with the same hex-or-direct choice
					// by ip length as the repeat thread.
					byte[] data = SweepingMachine.getMachineControl(mCmdByte);
					DeviceData d = XlwLibrary.getDeviecedata(mMac);
					if (d != null) {
						if(d.ip.length()<4){
							if(!DiqiApp.getLogin()){
								// Returning false from ACTION_DOWN here means this view gets no
								// ACTION_UP, so its pressed image is not reset by this listener.
								return false;
							}
							DiqiApp.mHelper.sendCtrlCommand(Session.getAccessToken(), d.did, DiqiApp.byte2hex(data), null);
						}else{
							XlwDevice.getInstance().DoSend(mMac, data,
									data.length);
						}
						
					}
				}

				Log.e("ACTION_MOVE", "ACTION_DOWN" + ":" + v.getId());
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// Restores the normal image of whichever button was released, matched by id as on
				// press.
				if (v.getId() == 0X2711) {
					mImageViewUp.setImageResource(R.drawable.mainup_normal);
				} else if (v.getId() == 0X2712) {
					mImageViewMid.setImageResource(R.drawable.mainmid_normal);
				} else if (v.getId() == 0X2713) {
					mImageViewDown.setImageResource(R.drawable.maindown_normal);
				} else if (v.getId() == 0X2714) {
					mImageViewLeft.setImageResource(R.drawable.mainleft_normal);
				} else if (v.getId() == 0X2715) {
					mImageViewRight
							.setImageResource(R.drawable.mainright_normal);
				}
				Log.e("ACTION_UP", "ACTION_UP" + v.getId());

				// Clearing the flag stops the repeat thread after its current 10 ms sleep.
				longClicked = false;
				// If the device is open and networked, one more copy of the command is sent
				// through XlwDevice on release.
				if(XlwLibrary.getDeviecedata(mMac).isOpen)
				{
					if (XlwLibrary.DevieceIsNet(mMac)) {
						int uptiem = (int) (System.currentTimeMillis() - saveClickTime);
						int comtime = uptiem / 10;
						if (comtime == 0)
							comtime = 1;
						byte[] data = SweepingMachine.getMachineControl(mCmdByte);
		
						XlwDevice.getInstance().DoSend(mMac, data,
								data.length);
		
						Log.e("ACTION_UP", "mIsNet：" + mCmdByte);
					}
				}else
				{
					// A closed device at release makes the listener report the event as not
					// handled.
					return false;
				}

				break;
			}
			default:

				break;
			}
			// Consuming the event keeps later events of the gesture coming to this view.
			return true;
		};
	};

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	/**
	 * Multiplies each button's current size in place, so repeated calls compound; with factor 1
	 * the sizes stay as they are.
	 */
	private void SetZoomBitMap(float sw, float sh) {

		mLayoutParamsUp.width = (int) (mLayoutParamsUp.width * sw);
		mLayoutParamsUp.height = (int) (mLayoutParamsUp.height * sh);

		mLayoutParamsMid.width = (int) (mLayoutParamsMid.width * sw);
		mLayoutParamsMid.height = (int) (mLayoutParamsMid.height * sh);

		mLayoutParamsDown.width = (int) (mLayoutParamsDown.width * sw);
		mLayoutParamsDown.height = (int) (mLayoutParamsDown.height * sh);


		mLayoutParamsLeft.width = (int) (mLayoutParamsLeft.width * sw);
		mLayoutParamsLeft.height = (int) (mLayoutParamsLeft.height * sh);

		mLayoutParamsRight.width = (int) (mLayoutParamsRight.width * sw);
		mLayoutParamsRight.height = (int) (mLayoutParamsRight.height * sh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// A factor below 1 is taken only on an axis where this layout is smaller than the pad, and
		// the smaller factor is used for both axes to keep the shape. Example: a 400x300 pad in a
		// 200x250 layout gives 0.5 and 0.833, so 0.5 and a 200x150 pad.
		int pw = getWidth();
		int ph = getHeight();
		float sw = 1, sh = 1;
		if (pw < mbobyLayoutParams.width) {
			sw = pw / (float) mbobyLayoutParams.width;
		}
		if (ph < mbobyLayoutParams.height) {
			sh = ph / (float) mbobyLayoutParams.height;
		}

		Log.e("onLayout", sw + ":" + sh);
		if(sw < sh){
			
			sh= sw;
		}else{
			sw = sh;
		}
		// The pad size is stored back, so the next layout compares against the shrunk size and,
		// once it fits, scales by 1.
		mC_W = mC_W * sw;
		mC_H = mC_H * sw;
		mbobyLayoutParams.width = (int) mC_W;
		mbobyLayoutParams.height = (int) mC_H;
		Log.e("SetZoomBitMap",""+sw);
		SetZoomBitMap(sw, sw);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
