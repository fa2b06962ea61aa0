/*
 * Hosts one device's control screen inside this screen and lets the arrows cycle through all
 * devices. An entry is split into idx, type, mac and name. The type picks the hosted screen and
 * the icon, and the mac goes to that screen along with the ip XlwLibrary knows for the device. The
 * arrows move from the current idx to its neighbour in DiqiApp.mIntentparma, wrapping at both
 * ends.
 */
package example.diqi;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

/**
 * Control screen of one home-list entry. The entry ("idx,type,mac,name", extra intentdata) picks the
 * device screen hosted in ctor_boby; the arrows step through the entries of DiqiApp.mIntentparma.
 */
public class CtorActivicy extends ActivityGroup {

	/** Indexed by the entry's type: 0 robot, 1 oil press, 2 air-con, 3 sockets. */
	private static Class<?>[] sActivityClasses = {
			SaoDiJi.class, YuanYouJi.class, KongTiao.class, Inelligentplug.class,
	};
	/**
	 * Uses the same type index as sActivityClasses, so both arrays must keep four entries in the
	 * same order.
	 */
	private static int[] sIcons = {R.drawable.xiaosm, R.drawable.xiaoyzj, R.drawable.ktpng, R.drawable.dachazuoa};

	private FrameLayout mBody;
	private TextView mTextViewName;
	private ImageView mImageViewType;
	/** idx field of the entry shown; MainActivity's numbering skips one before the socket entry. */
	private String mIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctoractivity);
		mBody = findViewById(R.id.ctor_boby);
		mTextViewName = findViewById(R.id.ctor_devicename);
		mImageViewType = findViewById(R.id.ctol_img);
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.ctor_fanhui).setOnClickListener(back);
		findViewById(R.id.ctor_iamage_left).setOnClickListener(back);
		findViewById(R.id.ctor_pleft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(-1);
			}
		});
		findViewById(R.id.ctor_pright).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(1);
			}
		});
		// The extra must hold one entry in the same comma form as those in DiqiApp.mIntentparma.
		showEntry(getIntent().getStringExtra("intentdata"));
	}

	private void showNext(int step) {
		// Entries are separated by colons. The trailing colon yields no empty entry, because split
		// drops trailing empty strings.
		String[] entries = DiqiApp.mIntentparma.split(":");
		int pos = 0;
		for (int i = 0; i < entries.length; i++) {
			// There is no break, so the last entry with a matching idx wins. With no match, pos
			// stays 0.
			if (entries[i].split(",")[0].equals(mIdx))
				pos = i;
		}
		// Adding the length before the modulo keeps the index non-negative. With 3 entries at pos
		// 0, step -1 gives (0 - 1 + 3) % 3 = 2, the last entry.
		showEntry(entries[(pos + step + entries.length) % entries.length]);
	}

	private void showEntry(String entry) {
		// The limit of 4 keeps any commas inside the name in the last field.
		String[] fields = entry.split(",", 4);
		mIdx = fields[0];
		int type = Integer.parseInt(fields[1]);
		String mac = fields[2];
		String name = fields[3];
		mTextViewName.setText(name);
		mImageViewType.setImageResource(sIcons[type]);
		// If XlwLibrary does not know the device, the hosted screen gets the ip "0".
		DeviceData d = XlwLibrary.getDeviecedata(mac);
		Intent intent = new Intent(this, sActivityClasses[type])
				.putExtra("mac", mac)
				.putExtra("name", name)
				.putExtra("ip", d == null ? "0" : d.ip);
		// One slot: the same screen gets onNewIntent, another screen replaces it. YuanYouJi has no
		// onNewIntent, so it is created anew each time.
		intent.addFlags(type == 1 ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Clearing first leaves only the new screen's decor view in the frame.
		mBody.removeAllViews();
		mBody.addView(getLocalActivityManager().startActivity("ctor", intent).getDecorView());
	}
}
