/*
 * Device-sharing screen that shows the logged-in user's QR code and can take a photo. When DiqiApp
 * reports a login, the code encodes the saved user name and the session access token joined by a
 * colon. Otherwise the image is cleared and a notice text is shown. The camera button starts the
 * system capture intent. onActivityResult saves the returned bitmap as a JPEG on external storage
 * and displays it in place of the QR code.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import zxing.encoding.EncodingHandler;

public class SBFX extends Activity {

	public RelativeLayout mRelativeLayoutFanHui;
	public Button button;
	public ImageView mImageView;
	public TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sbfx);

		mRelativeLayoutFanHui = this.findViewById(R.id.sbfx_fanhui);
		button = this.findViewById(R.id.sbfx_button);
		mImageView = this.findViewById(R.id.sbfx_imageview);
		mTextView = this.findViewById(R.id.sbfx_text);
		
		mRelativeLayoutFanHui.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SBFX.this.finish();
			}
		});

		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拍照
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// No output file is passed, so the camera hands the picture back as a bitmap in
				// the result's "data" extra.
				startActivityForResult(intent, 1);
			}
		});
		
		if(DiqiApp.getLogin())
		{
			mTextView.setVisibility(View.GONE);
			try {
				// Encodes name and token joined by a colon, so user "u" with token "t" gives
				// "u:t", at 400 pixels; an encoding failure is only logged and the image view
				// keeps what it had.
				Bitmap qrCodeBitmap = EncodingHandler.createQRCode(DiqiApp.mSaveUsername+":"+Session.getAccessToken(), 400);
				mImageView.setImageBitmap(qrCodeBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		else
		{
			mImageView.setImageBitmap(null);
			mTextView.setVisibility(View.VISIBLE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注:回传的时候-1 resultCode == RESULT_CANCELED => 0
		if (resultCode == RESULT_OK) {
			// Without mounted external storage the photo is neither saved nor shown.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 首先判断
				// SDCard
				// 是否可用
				Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				return;
			} else {
				DateFormat df = new DateFormat();
				// The file is named after the time of the save plus .jpg and written inside the
				// myImage folder, which mkdirs creates if needed.
				String name = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
				Bitmap bmap = (Bitmap) data.getExtras().get("data");
				FileOutputStream fOut = null;
				File file = new File(Environment.getExternalStorageDirectory(), "myImage");
				file.mkdirs();// 创建文件夹
				String fileName = file + "/" + name;
				try {
					fOut = new FileOutputStream(fileName);
					// Quality 100 is the highest JPEG setting; if the file cannot be opened, the
					// failure is only logged and the toast is skipped.
					bmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					Toast.makeText(this, name, Toast.LENGTH_LONG).show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					// Flushing and closing in finally releases the stream whether or not writing
					// succeeded.
					if (null != fOut) {
						try {
							fOut.flush();
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// 将拍摄的图片显示在界面上
				ImageView newImg = SBFX.this.findViewById(R.id.sbfx_imageview);
				newImg.setImageBitmap(bmap);
			}
		}
	}

}
