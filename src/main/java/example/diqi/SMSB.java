/*
 * Screen that shows the smsb layout and offers only a back control, which finishes the activity.
 * No other input or state is handled here.
 */
package example.diqi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class SMSB extends Activity {
	
	public RelativeLayout mRelativeLayoutFanHui;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsb);
		mRelativeLayoutFanHui = this.findViewById(R.id.smsb_fanhui);
		
		mRelativeLayoutFanHui.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SMSB.this.finish();
			}
		});
	}
}
