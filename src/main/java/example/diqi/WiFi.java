package example.diqi;

import android.app.Activity;
import android.os.Bundle;

/**
 * This shows only its layout. ZhiLian loads it as the second tab.
 */
public class WiFi extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi);
	}
}
