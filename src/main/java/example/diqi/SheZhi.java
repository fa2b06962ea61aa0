/*
 * Settings menu that wires each control to another screen or dialog. The version-check row shows a
 * fixed message saying the version is the latest. The feedback row opens a CustomDialogB, and the
 * buttons start ZhiLian, SBSZ, the MipcaActivityCapture scanner or SBFX. Only the scanner requires
 * DiqiApp to report a login, and SBSZ is the one path that also closes this menu.
 */
package example.diqi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SheZhi extends Activity {
	
	public ImageView mImageViewLeft;
	public Button mButtonXZCB,mButtonSBSZ,mButtonSMSB,mButtonSBFX;
	public RelativeLayout mRelativeLayoutJCGX,mRelativeLayoutYJFK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupthe);
		mImageViewLeft = this.findViewById(R.id.setupthe_iamage_left);
		mRelativeLayoutJCGX = this.findViewById(R.id.setupthw_relate_jcgx);
		mRelativeLayoutYJFK = this.findViewById(R.id.setupthw_relate_yjfk);
		mButtonXZCB = this.findViewById(R.id.setupthe_button_xzcb);
		mButtonSBSZ = this.findViewById(R.id.setupthe_button_sbsz);
		mButtonSMSB = this.findViewById(R.id.setupthe_button_smsb);
		mButtonSBFX = this.findViewById(R.id.setupthe_button_sbfx);
		
		mImageViewLeft.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SheZhi.this.finish();
			}
		});
		
		//版本检查更新
		mRelativeLayoutJCGX.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No version lookup happens here; the dialog text is fixed and its button only
				// dismisses it.
				CustomDialogD.Builder builder = new CustomDialogD.Builder(SheZhi.this);
				builder.setTitle("提示");
				builder.setMessage("您的版本是最新的");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.create().show();
			}
		});
		
		mRelativeLayoutYJFK.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CustomDialogB.Builder builder = new CustomDialogB.Builder(SheZhi.this);
				// The builder is shown with no title or message set.
				builder.create().show(); 
			}
		});
		
		mButtonXZCB.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SheZhi.this.startActivity(new Intent(SheZhi.this,ZhiLian.class));
			}
		});
		
		mButtonSBSZ.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SheZhi.this.startActivity(new Intent(SheZhi.this,SBSZ.class));
				// Finishing here removes the menu, so leaving SBSZ does not return to it.
				SheZhi.this.finish();
			}
		});
		
		mButtonSMSB.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a login the scanner stays closed and a short toast asks the user to log
				// in first.
				if(!DiqiApp.getLogin())
				{
					Toast.makeText(SheZhi.this, "请先登录", Toast.LENGTH_SHORT).show();
				}else
				{
					SheZhi.this.startActivity(new Intent(SheZhi.this,MipcaActivityCapture.class));
				}
				
			}
		});
		
		mButtonSBFX.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opened with no login check; SBFX itself decides whether to show the QR code.
				SheZhi.this.startActivity(new Intent(SheZhi.this,SBFX.class));
			}
		});
		
	}
}
