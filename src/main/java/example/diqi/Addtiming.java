/*
 * An Activity that builds one timer entry for the device named by the "mac" extra and sends it to
 * that device. The user picks an on or off action, a repeat mode and a time. The choices build up
 * in devicePosData across onCreate, the picker dialog's OK handler and sendSetTimingCmd, and
 * saveHours and saveMin are shared between those steps. sendSetTimingCmd formats a timerset
 * command and hands it to XlwLibrary. The reply comes back as a broadcast: on success the entry is
 * added to DevicePosTimeManager and the screen closes. An mStat extra of 1 switches to a one-shot
 * mode whose day field starts with "b".
 */
package example.diqi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavia.DeviceData;
import com.valsavia.DevicePosData;
import com.valsavia.DevicePosTimeManager;
import com.valsavia.XlwLibrary;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Addtiming extends  Activity {
	/**
	 * Read from the "mStat" extra, and -1 when the extra is absent; only the value 1 changes
	 * behaviour.
	 */
	private int mStat = 0;
	public ImageView mImageViewFanHui;
	public CheckBox mCheckBoxWanCheng;
	
	public RelativeLayout mRelativeLayoutTime;
	
	private RadioGroup  radioGroupRepeat;
	  private  RadioGroup  radioGroupOnOff;
	
	  
	  /**
	   * Holds tsec, tday and tact as they are chosen; on a successful reply this same object gets
	   * the returned tid and is stored.
	   */
	  private DevicePosData devicePosData =new DevicePosData();

	  private TextView timeTextView;
	  private String mMac;
	  /**
	   * Created in showDlg and set back to null when the dialog's Cancel or OK is pressed.
	   */
	  private WheelMain wheelMain;
		@SuppressLint("SimpleDateFormat")
		private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		/**
		 * Hours and minutes last chosen in the picker, 0 until then; getOnecTime and, in mode 1,
		 * sendSetTimingCmd read them.
		 */
		private int saveHours;
		private int  saveMin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtiming);
		mStat=getIntent().getIntExtra("mStat", -1);
		mMac=getIntent().getStringExtra("mac");
		mImageViewFanHui=findViewById(R.id.addtiming_image_fanhui);
		mCheckBoxWanCheng=findViewById(R.id.addtiming_check_wancheng);
		
		mRelativeLayoutTime=findViewById(R.id.addtiming_ralati_text5);
		radioGroupRepeat = findViewById(R.id.addtiming_radiogroup01);
		 radioGroupOnOff = findViewById(R.id.addtiming_radiogroup);
		 timeTextView=findViewById(R.id.addcountdown_textsj);
			// The mac is always copied, but the name and image index only when the library has
			// data for this device.
			devicePosData.mac=mMac;
			DeviceData socket=XlwLibrary.getDeviecedata(mMac);
			if(socket!=null){
				devicePosData.DeviceName=socket.DeviceName;
				devicePosData.ImgIndex=socket.ImgIndex;
			}

		mImageViewFanHui.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();		
			}
		});
		
		mCheckBoxWanCheng.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// An empty or "0" mac shows a message instead of sending.
				if(devicePosData.mac.equals("")||devicePosData.mac.equals("0")){
					Toast.makeText(Addtiming.this,XlwLibrary.getContextString(R.string.addtime_psdf), Toast.LENGTH_LONG).show();
				}else{
					sendSetTimingCmd();
				}
			}
		});

		mRelativeLayoutTime.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showDlg();
			}
		});
		
		  // Mode 1 starts with "b" plus a yyMMdd date and hides the repeat choice; other modes
		  // default to every day.
		  if(mStat==1){
			  radioGroupRepeat.setVisibility(View.GONE);
			  devicePosData.tday=getOnecTime("b");
	        }else{
	        	devicePosData.tday="r1234567";
	        }
		
		devicePosData.tact="plugon";
		devicePosData.tsec=WheelMain.getDefouseGelinTime();
	
		
		
		 saveHours =0;
		 saveMin =0;

		 
		 // Receives set-time replies and send errors; onDestroy unregisters it.
		 IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("XlwLibrary_mOnSetTime");
			mIntentFilter.addAction("XlwLibrary_monSendErrorMsg");
			registerReceiver(mBroadcastReceiver, mIntentFilter);
			
	}
	
	  
	  /**
	   * Builds a RadioGroup with one button per device, with ids 10000+i and a 1-pixel divider
	   * after each button. Even rows get a half-transparent white background and odd rows a
	   * transparent one. For example, three devices give ids 10000 to 10002 and six child views.
	   */
	  private RadioGroup makeSeleteDevice(ArrayList<DeviceData> SocketList){
			RadioGroup radiogroup= new RadioGroup(this);
			int len=SocketList.size();
			int id=10000;
			LayoutInflater inflater=LayoutInflater.from(this);
			for(int i=0;i<len;i++){
				RadioButton radiobutton=(RadioButton)inflater.inflate(R.layout.myrediobtn, null);
				radiobutton.setLayoutParams(new RadioGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				radiobutton.setId(id+i);
				radiobutton.setText(SocketList.get(i).DeviceName);
				if(i%2==0){
					radiobutton.setBackgroundColor(Color.argb(128, 255, 255, 255));
				}else{
					radiobutton.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				
				radiogroup.addView(radiobutton);

		        TextView textview=new TextView(this);
		        textview.setLayoutParams(new RadioGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
		        textview.setBackgroundColor(Color.argb(98, 0, 0, 0));
		        radiogroup.addView(textview);
				
				
			}
			return 	radiogroup;
		}

	  
	  	   
		/**
		 * Gathers the radio choices and the picked time into devicePosData, then sends the
		 * command. If no on/off button is checked, the earlier tact stays.
		 */
		private void sendSetTimingCmd(){


			int openindex=radioGroupOnOff.getCheckedRadioButtonId();
			if(openindex==R.id.addtiming_radiobutton1){
				devicePosData.tact="plugon";
			}else if(openindex==R.id.addtiming_radiobutton2){
				devicePosData.tact="plugoff";
			}
			
			
			 int  weekindex=radioGroupRepeat.getCheckedRadioButtonId();
			 
			 if(weekindex==R.id.addtiming_radiobutton01){
				 devicePosData.tday="r1234567";
			 }else if(weekindex==R.id.addtiming_radiobutton02){
				 devicePosData.tday="r12345";
			 }else if(weekindex==R.id.addtiming_radiobutton03&&!devicePosData.tday.startsWith("d")){
				 devicePosData.tday=getOnecTime("d");
			 }
			 
			 
	        // Mode 1 replaces tsec with saveHours and saveMin as HHmm00, so 7 and 5 give "070500",
	        // and fixes tday to "b000000".
	        if(mStat==1){
	        	String stec="";
	        	if(saveHours<10){
	        		stec=stec+"0";
	        	}
	        	stec=stec+saveHours;
	        	if(saveMin<10){
	        		stec=stec+"0";
	        	}
	        	stec=stec+saveMin;
	        	stec=stec+"00";
	        	 devicePosData.tsec = stec;
	        	 devicePosData.tday="b000000";
	        	 Log.e("devicePosData",""+devicePosData.tsec );
			 
	        }
			 String mSendCmd="xcmd_req:%d:cmd=timerset,tsec=%s,tday=%s,tact=%s,oid=%s,opass=%s,\r\n";
			 
			 
			String RemotePwd=XlwLibrary.getDeviceRemotePwd(devicePosData.mac);
		     // The sequence number is 102; oid is the mac and opass is the password the library
		     // holds for that mac.
		     String data=String.format(mSendCmd,102,devicePosData.tsec,devicePosData.tday,devicePosData.tact,devicePosData.mac,RemotePwd);
		    // The command carries the device password, so only its non-secret parts are logged
		    Log.e("sendSetTimingCmd", "tsec="+devicePosData.tsec+",tday="+devicePosData.tday+",tact="+devicePosData.tact+":"+data.length());
		    // getBytes uses the platform default charset. The answer arrives later through
		    // mBroadcastReceiver, not as a return value.
		    XlwLibrary.MySendData(this, R.style.Dialog ,R.drawable.drawable_progress,"定时中",devicePosData.mac, data.getBytes());
			
		}

		
		/**
		 * Shows a full-screen wheel picker. Its OK handler writes the chosen time into saveHours,
		 * saveMin and devicePosData and updates timeTextView.
		 */
		private void showDlg() {
			LayoutInflater inflater=LayoutInflater.from(this);
		    final View timepickerview =inflater.inflate(R.layout.myalertdialog, null);
		    final Dialog dialog = new Dialog(this,R.style.dialog);
		     
		     ScreenInfo screenInfo = new ScreenInfo(this);
				wheelMain = new WheelMain(timepickerview);
				wheelMain.screenheight = screenInfo.getHeight();
				String time = "tyrtyrtr";

				// The Calendar starts at the current moment and is changed only if JudgeDate
				// accepts the literal as a yyyy-MM-dd date.
				Calendar calendar = Calendar.getInstance();
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
					try {
						calendar.setTime(dateFormat.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				
				// Only the "once" repeat mode gives the picker a date; other modes pass zeros.
				if(radioGroupRepeat.getCheckedRadioButtonId()==R.id.addtiming_radiobutton03){
					wheelMain.initDateTimePicker(year, month, day);
				}else{
					wheelMain.initDateTimePicker(0, 0, 0);
				}
				Button nCancel=timepickerview.findViewById(R.id.myalert_cancel);
				Button nOk=timepickerview.findViewById(R.id.myalert_OK);
				nCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						wheelMain=null;
						
					}
				});
				
				nOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// These are stored before getOnecTime runs below, because it reads them.
						saveHours = wheelMain.getHours(); 
						saveMin = wheelMain.getMin(); 
						
						if(mStat==1){
							 // In mode 1 the picked hours and minutes act as an offset from now.
							 devicePosData.tsec = getBackTime(wheelMain.getHours(),wheelMain.getMin());
							 
							 String showdata="";
							 if(wheelMain.getHours()<10){
								 showdata=showdata+"0";
							 }
							 showdata=showdata+wheelMain.getHours()+":";
							 if(wheelMain.getMin()<10){
								 showdata=showdata+"0";
							 }
							 showdata=showdata+wheelMain.getMin();
							 showdata=showdata+":00";
							 timeTextView.setText(showdata);
							 
							 devicePosData.tday=getOnecTime("b");
						}else{
							String timestring = wheelMain.getTime();
							timeTextView.setText(timestring);
							 // For the "once" mode, tday becomes "d" plus the picker's date, and
							 // the display shows yyyy-MM-dd HH:mm.
							 devicePosData.tsec = wheelMain.getGelinTime();
							 
							 
								if(radioGroupRepeat.getCheckedRadioButtonId()==R.id.addtiming_radiobutton03){
									
									 devicePosData.tday = "d"+wheelMain.getDate();
									 String showdata=wheelMain.getY()+"-";
									 if(wheelMain.getM()<10){
										 showdata=showdata+"0";
									 }
									 showdata=showdata+wheelMain.getM()+"-";
									 if(wheelMain.getD()<10){
										 showdata=showdata+"0";
									 }
									 showdata=showdata+wheelMain.getD()+" ";
									 if(wheelMain.getHours()<10){
										 showdata=showdata+"0";
									 }
									 showdata=showdata+wheelMain.getHours()+":";
									 if(wheelMain.getMin()<10){
										 showdata=showdata+"0";
									 }
									 showdata=showdata+wheelMain.getMin();
									timeTextView.setText(showdata);
									
									
								}
							 
						}
						wheelMain=null;
					}
				});
		     
		     // The size is set after show(), to the display's full width and height in pixels.
		     dialog.setContentView(timepickerview);
		     dialog.show();
		     
		     DisplayMetrics dm = new DisplayMetrics();
		     getWindowManager().getDefaultDisplay().getMetrics(dm);
		     WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		     params.width = dm.widthPixels;
		     params.height = dm.heightPixels;
		     dialog.getWindow().setAttributes(params);

		}
		
		// Returns the GMT time h hours and m minutes from now as HHmmss
		private String getBackTime(int h,int m){
		
			Time t=new Time("GMT+00:00");
			t.setToNow();

			int hour=t.hour;
			int min =t.minute; 
			int second=t.second;

			// Counts seconds since GMT midnight plus the offset and wraps at most one day. For
			// example, 22:30:15 with h=3 and m=0 gives 91815, minus 86400 leaves 5415, which is
			// 01:30 with the current 15 seconds, so the result is "013015".
			int alltime=((hour+h)*3600)+((min+m)*60)+second;
			
			if(alltime>=(86400)){
				alltime=alltime-(86400);
			}
		
			hour =alltime/3600;
			int secondsOfHour=alltime%3600;
			min = secondsOfHour/60;
			
			String returndata;
			if(hour<10){
				returndata="0"+hour;
			}else{
				returndata=""+hour;
			}
			if(min<10){
				returndata=returndata+"0"+min;
			}else{
				returndata=returndata+min;
			}
			if(second<10){
				returndata=returndata+"0"+second;
			}else{
				returndata=returndata+second;
			}
			return returndata;
			
		}
		
		/**
		 * Returns ret followed by the GMT date as yyMMdd, either today or tomorrow. It moves to
		 * tomorrow when the picked time, converted to GMT, is earlier than the current GMT hour,
		 * or is in the same hour at or before the current minute. For example, at 10:20 GMT a
		 * converted hour of 10 with saveMin 20 gives tomorrow's date.
		 */
		@SuppressLint("SimpleDateFormat")
		private String getOnecTime(String ret){
        	
            long curtime=System.currentTimeMillis();
			Time t=new Time("GMT+00:00");
			t.setToNow();
			int hour=t.hour;
			int min =t.minute; 
			
			
			// Uses the raw offset in whole hours, so daylight saving is not included and +5:30
			// counts as 5. Example: offset +8 and saveHours 7 give -1, which wraps to 23; offset -5
			// and saveHours 22 give 27, which wraps to 3.
			int offh=TimeZone.getDefault().getRawOffset()/(1000*60*60);
			 int tsaveHours=(saveHours-offh);
			 if(tsaveHours<0){
				 tsaveHours += 24;
			 }else if(tsaveHours>23){
				 tsaveHours -= 24;
			 }
			if(tsaveHours<hour){
				curtime=curtime+(24*60*60*1000);
			}else if(tsaveHours==hour){
				if(saveMin<=min){
					curtime=curtime+(24*60*60*1000);
				}
			}
			Log.e("geth m ", hour+":"+min);
			
			SimpleDateFormat formatter =new SimpleDateFormat("yyMMdd");
			// The date is formatted in GMT so it matches the GMT hour used in the comparison
			// above.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
			
			Date curDate = new Date(curtime);
			 String str  =ret+formatter.format(curDate);
			 Log.e("getOnecTime", str);
			return str;
		}
	
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(final Context context, final Intent intent) {
	   	  String action = intent.getAction();
	   	if(action.equals("XlwLibrary_mOnSetTime")){
	   		 String data=intent.getStringExtra("data");
             // "ret=-1" does not contain "ret=1", so the negative codes fall through to their own
             // branches.
             if(data.contains("ret=1")){
          	   // Strips commas, the ret/tid or ret/id prefix and line ends to get the id. For
          	   // example, "ret=1,tid=5,\r\n" becomes "5".
          	   String sid=data.replace(",", "").replace("ret=1tid=", "").replace("ret=1id=", "").replace("\r", "").replace("\n", "");
 		   		Toast.makeText(Addtiming.this, XlwLibrary.getContextString(R.string.addtime_ac), Toast.LENGTH_LONG).show();
 		   		devicePosData.tid=Integer.valueOf(sid);
 		   		DevicePosTimeManager.addToList(devicePosData);
 		   		Addtiming.this.finish();
             }else if(data.contains("ret=0")){
   		   		Toast.makeText(Addtiming.this, XlwLibrary.getContextString(R.string.addtime_oc), Toast.LENGTH_LONG).show();
             }else if(data.contains("ret=-1")){
      		   	 // Codes -1 to -4 show the reply text with its "ret=N,desc=" prefix removed.
      		   	 Toast.makeText(Addtiming.this,data.replace("ret=-1,desc=", ""), Toast.LENGTH_LONG).show();
             }else if(data.contains("ret=-2")){
      		   	 Toast.makeText(Addtiming.this,data.replace("ret=-2,desc=", ""), Toast.LENGTH_LONG).show();
             }else if(data.contains("ret=-3")){
      		   	 Toast.makeText(Addtiming.this,data.replace("ret=-3,desc=", ""), Toast.LENGTH_LONG).show();
             }else if(data.contains("ret=-4")){
      		   	 Toast.makeText(Addtiming.this,data.replace("ret=-4,desc=", ""), Toast.LENGTH_LONG).show();
             }
               
	   	}else if(action.equals("XlwLibrary_monSendErrorMsg")){
	   		String mac=intent.getStringExtra("mac");
	   		String msg=intent.getStringExtra("msg");
	   		// Error messages for other devices are ignored.
	   		if(mac.equals(devicePosData.mac)){
	   			Toast.makeText(Addtiming.this,""+msg, Toast.LENGTH_LONG).show();
	   		}
	   	}
	     }
	   };
		
	   @Override
	 	protected void onDestroy() {
	 		super.onDestroy();
	 		// Pairs with the registerReceiver in onCreate.
	 		unregisterReceiver(mBroadcastReceiver);
	 	}


	
}
