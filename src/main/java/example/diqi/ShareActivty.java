/*
 * Lets the user pick devices to share with the phone number passed in. onCreate turns the
 * "devices" JSON array extra into RemotedeviceData entries. The adapter shows one checkbox row per
 * entry and writes each toggle back into that entry's isshare flag. The confirm button then calls
 * DiqiApp.mHelper.updateGroup for the group of every flagged device and closes the screen. The
 * entry list is the only state shared by the parsing, the rows and the confirm handler.
 */
package example.diqi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import java.util.ArrayList;

public class ShareActivty extends Activity {

	private ListView mListView;
	private Button mButtonOK;
	private Button mButtonCancel;
	// 本机登录者手机号
	private String mPhone;
	private String mToken;
	private MyAdapter mMyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelayout);

		mPhone = this.getIntent().getStringExtra("phone");//本机登录者手机号
		mToken = this.getIntent().getStringExtra("token");

		String data = this.getIntent().getStringExtra("devices");
		Gson gson = new Gson();
		JsonArray jary = gson.fromJson(data, JsonArray.class);
		// If the extra does not parse to an array, the list stays empty and no rows are shown.
		if (jary != null) {
			for (int i = 0; i < jary.size(); i++) {
				JsonObject jtemp = gson.fromJson(jary.get(i),JsonObject.class);
				RemotedeviceData d = new RemotedeviceData();
				d.did = jtemp.get("did").getAsString();
				d.goupID = jtemp.get("groupId").getAsString();
				// Each element needs did, groupId and status, or get yields null and reading it
				// throws.
				d.isonline = jtemp.get("status").getAsBoolean();
				
				// remark holds JSON inside a string and is parsed a second time; entries whose
				// remark parses to null are left out of the list.
				JsonObject remark = gson.fromJson(jtemp.get("remark").getAsString(),JsonObject.class);
				if (remark != null) {
					d.mac = remark.get("mac").getAsString();
					d.devTypeId = remark.get("devTypeId").getAsString();
					mRemotedeviceList.add(d);
				}

			}
		}

		mListView = findViewById(R.id.share_list);
		mButtonOK = findViewById(R.id.share_queren);
		mButtonCancel = findViewById(R.id.share_save);

		mButtonOK.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < mRemotedeviceList.size(); i++) {
					// Each checked device's group id is sent with the value "1", the target phone
					// and the Session token; unchecked devices get no call.
					if (mRemotedeviceList.get(i).isshare) {
						//分享
						DiqiApp.mHelper.updateGroup(Session.getAccessToken(), mRemotedeviceList.get(i).goupID, null, "1",
								null, null, null, mPhone, null);
					}
				}
				// The screen closes straight after the loop; no result from updateGroup is read.
				ShareActivty.this.finish();
			}
		});
		mButtonCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareActivty.this.finish();
			}
		});
		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRemotedeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRemotedeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not used, so each row gets
			// its own checkbox and listener.
			View v = LayoutInflater.from(ShareActivty.this).inflate(R.layout.share_item, null);

			TextView nameText = v.findViewById(R.id.item_tv);

			// The label comes from XlwLibrary by device id; when no match is found, it keeps its
			// layout text.
			DeviceData d = XlwLibrary.getDeviecedataDid(mRemotedeviceList.get(position).did);

			if (d != null) {
				nameText.setText(d.DeviceName);
			}

			CheckBox shareCheck = v.findViewById(R.id.item_cb);
			// The saved flag is applied before the listener is attached, so restoring it fires no
			// callback.
			shareCheck.setChecked(mRemotedeviceList.get(position).isshare);

			shareCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Because position is final, the listener updates the entry this row was built
					// for.
					mRemotedeviceList.get(position).isshare = isChecked;
				}
			});
			return v;
		}

	}

	/**
	 * Initialised with the instance, so the list exists before onCreate fills it.
	 */
	public ArrayList<RemotedeviceData> mRemotedeviceList = new ArrayList<RemotedeviceData>();

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
