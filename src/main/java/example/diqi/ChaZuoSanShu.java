/*
 * A detail screen for the device named by the "mac" extra. It shows the device's name and online
 * state and opens the Timing screen. It can also rename the device, broadcasting
 * DiqiApp.mRefuseData, or delete it after a confirmation dialog. The DeviceData is read once in
 * onCreate and every click handler uses that same object.
 */
package example.diqi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

public class ChaZuoSanShu extends Activity{
	public String mMac;
	public Button mButtonQueDing;
	public Button mButtonQuXiao;
	public Button mButtonDelete;
	
	public ImageView mImageViewFanHui;
	public RelativeLayout mRelativeLayoutDingShi;
	
	public EditText mNameText;
	public TextView mTextViewLine;
	public TextView mTextViewDname;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chazuosanshu);
		mMac=getIntent().getStringExtra("mac");
		
		 // Captured by the handlers below, so the rename check compares against the name held when
		 // the screen opened.
		 final  DeviceData d=XlwLibrary.getDeviecedata(mMac);
		
		mRelativeLayoutDingShi=findViewById(R.id.chazuosanshu_relati_dings);
		mButtonQueDing=findViewById(R.id.chazuosanshu_check_queren);
		mButtonQuXiao=findViewById(R.id.chazuosanshu_quxiao);
		mImageViewFanHui=findViewById(R.id.chazuosanshu_image_fanhui);
		mNameText=findViewById(R.id.chazuoc_name);
		mTextViewDname=findViewById(R.id.chazuo_dname);
		mButtonDelete=findViewById(R.id.chazuosanshu_check_shanchu);
		
		mTextViewLine=findViewById(R.id.chazuosanshu_t2);
		if(d.isOnline){
			mTextViewLine.setText(DiqiApp.getIdString(R.string.hello_deviceonline));
		}else{
			mTextViewLine.setText(DiqiApp.getIdString(R.string.hello_deviceoffline));
		}
		

		mNameText.setText(d.DeviceName);
		mTextViewDname.setText(d.DeviceName);
		
		mImageViewFanHui.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mRelativeLayoutDingShi.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i=new Intent(ChaZuoSanShu.this,Timing.class);
				i.putExtra("mac", mMac);
				startActivity(i);
			}
		});
		
		mButtonQueDing.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				
				String name=mNameText.getText().toString();
				// Renames and broadcasts only when the text differs; confirming an unchanged name
				// just closes the screen.
				if(!name.equals(d.DeviceName)){
					XlwLibrary.setDevieceName(mMac, name);
					Intent intent = new Intent(DiqiApp.mRefuseData);
					sendBroadcast(intent);
				}
					
				finish();
				
			}
		});
		
		mButtonQuXiao.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mButtonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ChaZuoSanShu.this);
				
				builder.setMessage(DiqiApp.getIdString(R.string.hello_deletedevice));
				builder.setTitle(DiqiApp.getIdString(R.string.main_prompt));
				builder.setPositiveButton(DiqiApp.getIdString(R.string.hello_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Removes the device from the library, then unbinds it in DiqiApp, then
						// closes this screen.
						XlwLibrary.deleteDeviece(mMac);
						DiqiApp.unbindDevice(d);
						finish();
					}
				});

				// A null listener means the negative button only dismisses the dialog.
				builder.setNegativeButton(DiqiApp.getIdString(R.string.hello_no), null);
				builder.create().show();
				
			}
		});
		
		
		
		
		
	}
	
	
}
