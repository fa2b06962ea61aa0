/*
 * Starts smart config from a form. The user enters a device name, the network name and its
 * password, and the button hands these with the timeout to XlwLibrary.MySmartConfig, which shows
 * its own wait dialog.
 */
package example.diqi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valsavia.XlwLibrary;

/**
 * First tab of ZhiLian: puts a new device on the phone's Wi-Fi by smart config. The device reports
 * back through XlwLibrary, which names it and refreshes the home list.
 */
public class Equipment extends Activity {

	/** Smart-config timeout in ms; the wait dialog's ring (CircleProgressBar.mTotalProgress) is as long. */
	private static final int SMART_CONFIG_TIMEOUT = 60000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment);
		final EditText name = findViewById(R.id.epuipement_etext);
		final EditText ssid = findViewById(R.id.epuipment_ssid);
		final EditText pwd = findViewById(R.id.epuipment_edit2);
		Button config = findViewById(R.id.epuipment_button);
		// The network field starts from XlwLibrary.mSSID, which the user may change.
		ssid.setText(XlwLibrary.mSSID);
		// The fields are read at click time, so edits made after the screen opens are used.
		config.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hosted in ZhiLian, so the wait dialog is shown on the parent's window.
				XlwLibrary.MySmartConfig(getParent(), R.style.Dialog, ssid.getText().toString(),
						pwd.getText().toString(), SMART_CONFIG_TIMEOUT, name.getText().toString());
			}
		});
	}
}
