/*
 * Hosts two child activities, Equipment and WiFi, inside one layout and switches between them with
 * a radio group. Each switch starts the chosen activity through the local activity manager and
 * puts its decor view into mRelativeLayout in place of the previous one. The back image finishes
 * the group.
 */
package example.diqi;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class ZhiLian extends ActivityGroup {

	private ImageView mImageViewFanHui;
	private RelativeLayout mRelativeLayout;
	private RadioGroup mRadioGroup;
	/**
	 * The order matches mBottomIndex: radio button i shows activity i.
	 */
	private static Class<?>[] sActivityClasses = {
			Equipment.class,WiFi.class,
	};
	/**
	 * Starts at 0 because onCreate shows the first activity directly.
	 */
	private int mViewIndex = 0;
	private int[] mBottomIndex = {R.id.zhilian_radiobutton_wlpz,R.id.zhilian_radiobutton_zlpz};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhilian);
		mImageViewFanHui = findViewById(R.id.zhilian_iamage_left);
		mRelativeLayout = findViewById(R.id.zhilian_r);
		mRadioGroup = findViewById(R.id.zhilian_radiogroup1);
		View CurView = getLocalActivityManager().startActivity(null,
				new Intent(this, sActivityClasses[0])
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView();
		mRelativeLayout.addView(CurView);
		setListen();
		mImageViewFanHui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
	public void changeView(int index,boolean isAnimation) {
		// Re-selecting the index already shown does nothing, so its view is not rebuilt.
		if (mViewIndex != index){	
			mViewIndex = index;
			View CurView = getLocalActivityManager().startActivity(
					null,
					new Intent(ZhiLian.this,
							sActivityClasses[index])
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
					.getDecorView();
			// Clearing first keeps a single child view in the container.
			mRelativeLayout.removeAllViews();
			mRelativeLayout.addView(CurView);
		}
	}
	private void setListen() {
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,int checkedId) {
						if(checkedId == mBottomIndex[0]){
							changeView(0,true);
						}
						else if(checkedId == mBottomIndex[1]){
							changeView(1,true);
						}
					}
				});
	}
}
