/*
 * Shows the account entry screen and wires its three views. The back image closes the screen, and
 * the two buttons start LoginActivity or RegisterActivity on top of it.
 */
package example.diqi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Account entry (layout ui_souye): back, log in, register.
 */
public class MainActivityDIqi extends Activity {

	public ImageView mImageViewFanHui;
	public Button mButtonDengLu, mButtonZhuCe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views below are looked up in the layout set here, so setContentView has to come
		// first or findViewById returns null.
		setContentView(R.layout.ui_souye);
		mImageViewFanHui = this.findViewById(R.id.uiz_iamage_left);
		mButtonDengLu = this.findViewById(R.id.uis_denglu);
		mButtonZhuCe = this.findViewById(R.id.uis_zhuce);

		mImageViewFanHui.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivityDIqi.this.finish();
			}
		});

		mButtonDengLu.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This screen is not finished here, so Back from the login screen returns to it.
				MainActivityDIqi.this.startActivity(new Intent(MainActivityDIqi.this, LoginActivity.class));
			}
		});

		mButtonZhuCe.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivityDIqi.this.startActivity(new Intent(MainActivityDIqi.this, RegisterActivity.class));
			}
		});
	}
}
