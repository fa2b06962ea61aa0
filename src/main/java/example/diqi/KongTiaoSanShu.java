/*
 * Shows one device's parameters, looked up by the mac extra: its online state, an icon chosen by
 * capability, and its did and dkey. The user can rename or delete it. For capabilities containing
 * "gw2irda", the name and magicType extras identify a custom entry, and renaming or deleting acts
 * on that entry. Any other device is renamed or deleted as a whole. Both actions broadcast
 * DiqiApp.mRefuseData so other screens can refresh.
 */
package example.diqi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

/**
 * 设备参数：修改名称或删除设备
 */
public class KongTiaoSanShu extends Activity {
	public ImageView mImageVieFanHui, mImageViewImg;
	public RelativeLayout mRelativeLayoutDingS;
	public TextView mTextViewOnline;
	private TextView mTextViewTect, mTextViewkey;// 设备
	public EditText mEditTextName;// 名称
	public Button mButtonQueRen, mButtonShanChu;
	private String mMac,dName;
	private int mMagicType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameter);
		mMac = getIntent().getStringExtra("mac");
		dName = getIntent().getStringExtra("name");
		mMagicType = getIntent().getIntExtra("magicType", -1);
		// Looked up once and captured by the confirm listener. The delete confirmation looks the
		// device up again.
		final DeviceData d = XlwLibrary.getDeviecedata(mMac);

		mButtonQueRen = findViewById(R.id.parameter_check_queren);
		mImageVieFanHui = findViewById(R.id.parameter_image_fanhui);
		mButtonShanChu = findViewById(R.id.parameter_check_shanchu);

		mImageViewImg = findViewById(R.id.parameter_img);
		mEditTextName = findViewById(R.id.parameter_name);
		mTextViewOnline = findViewById(R.id.parameter_t2);
		mTextViewTect = findViewById(R.id.parameter_did);
		mTextViewkey = findViewById(R.id.parameter_key);

		if (d.isOnline) {
			mTextViewOnline.setText(DiqiApp
					.getIdString(R.string.hello_deviceonline));
		} else {
			mTextViewOnline.setText(DiqiApp
					.getIdString(R.string.hello_deviceoffline));
		}
		// Matches "robot", then "oil", then "gw2irda" on the lowercased capability, and the first
		// match wins. Any other capability leaves the name field and image unset.
		if (d.capability.toLowerCase().indexOf("robot") != -1) {
			mImageViewImg.setImageResource(R.drawable.sanmao);
			mEditTextName.setText(d.DeviceName);
		} else if (d.capability.toLowerCase().indexOf("oil") != -1) {
			mImageViewImg.setImageResource(R.drawable.zhayoujia);
			mEditTextName.setText(d.DeviceName);
		} else if (d.capability.toLowerCase().indexOf("gw2irda") != -1) {
			mMagicType = getIntent().getIntExtra("magicType", -1);
			dName = getIntent().getStringExtra("name");
			mEditTextName.setText(dName);
			// magicType 2 selects the kongtiao image and 0 selects sanmao. Any other value keeps
			// the layout's image.
			if (mMagicType == 2) {
				mImageViewImg.setImageResource(R.drawable.kongtiao);
			} else if (mMagicType == 0) {
				mImageViewImg.setImageResource(R.drawable.sanmao);
			}
		}
		mTextViewTect.setText(d.did + "");
		mTextViewkey.setText(d.dkey + "");

		mButtonQueRen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String name = mEditTextName.getText().toString();
				// The rename happens only when the text differs from d.DeviceName. For gw2irda
				// entries, the custom name keyed by mac, magicType and the old dName is changed.
				if (!name.equals(d.DeviceName)) {
					if (d.capability.indexOf("gw2irda") != -1) {
						XlwLibrary.setCustomDeviceName(mMac, mMagicType,
								dName, name);
					} else {
						XlwLibrary.setDevieceName(mMac, name);
					}
					Intent intent = new Intent(DiqiApp.mRefuseData);
					sendBroadcast(intent);
				}
				// MainActivity is opened whether or not anything was renamed.
				startActivity(new Intent(KongTiaoSanShu.this, MainActivity.class));
			}
		});

		mImageVieFanHui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mButtonShanChu.setOnClickListener(new View.OnClickListener() {

			@Override
			// 删除
			public void onClick(View arg0) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						KongTiaoSanShu.this);
				builder.setTitle(DiqiApp.getIdString(R.string.main_prompt));
				builder.setMessage(DiqiApp
						.getIdString(R.string.hello_deletedevice));
				builder.setPositiveButton(
						DiqiApp.getIdString(R.string.hello_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DeviceData d = XlwLibrary.getDeviecedata(mMac);
								// If the device is gone by confirm time, nothing happens and the
								// dialog stays open.
								if (d != null) {
									if (d.capability.indexOf("gw2irda") != -1) {
										XlwLibrary.deleteCustomDeviceListData(
												mMac, mMagicType, dName);
									} else {
										// The device is added to the back list before it is
										// deleted. The unbind then uses the DeviceData object
										// already looked up.
										XlwLibrary.addDeviceBackListData(d);
										XlwLibrary.deleteDeviece(mMac);
										DiqiApp.unbindDevice(d);
									}
									dialog.dismiss();
									// 刷新主页
									Intent intent = new Intent(
											DiqiApp.mRefuseData);
									sendBroadcast(intent);
									// Finishes only after the refresh broadcast has been sent.
									finish();
								}

							}
						});
				builder.setNegativeButton(
						DiqiApp.getIdString(R.string.hello_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}
}
