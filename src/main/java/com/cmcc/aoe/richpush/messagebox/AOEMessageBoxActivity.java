/*
 * Lists the rich push messages stored for this app and opens each one in AOEMessagDetailActivity.
 * onCreate binds an AOEMsgBoxAdapter to mListData and fills that list once from
 * AOEMsgSQLManager.queryMessage, but only when external storage is mounted with at least 1 MB
 * free; it then shows either the list or the empty view. A click passes the chosen
 * AOERichMessageData under "RichPushData". When the launching intent carries "MsgId", onCreate
 * builds a message from that id and "PushPropertyData" and opens its detail at once, leaving this
 * list underneath.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.service.ServiceUtils;
import com.cmcc.aoe.service.database.richpush.AOEMsgSQLManager;
import com.cmcc.aoe.utils.AOEResourcesUtil;

import java.util.ArrayList;

public class AOEMessageBoxActivity extends Activity {
    private ListView mListView;
    private RelativeLayout mEmptyView;
    private ArrayList<AOERichMessageData> mListData;
    private AOEMsgBoxAdapter mListAdapter;
    private AOEMsgSQLManager mMsgSqlManager;
    private Button mBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AOEResourcesUtil.getLayoutId(this, "aoemessagebox"));
        String appid = ServiceUtils.getAppid(this);
        mMsgSqlManager = new AOEMsgSQLManager(this);
        mListView = findViewById(AOEResourcesUtil.getId(this,
                "lstAOEMsgBox"));
        mEmptyView = findViewById(AOEResourcesUtil.getId(this,
                "rlAOEMsgboxEmpty"));
        mListData = new ArrayList<AOERichMessageData>();
        // The adapter keeps a reference to mListData, so initListData fills this same list and
        // then notifies the adapter.
        mListAdapter = new AOEMsgBoxAdapter(this, mListData);
        mListView.setAdapter(mListAdapter);

        // The list is loaded only here; onResume does not reload it, so messages stored while the
        // box is open appear only when it is created again.
        initListData(appid);

        mListView.setOnItemClickListener(mOnItemClickListener);
        mBtnBack = findViewById(AOEResourcesUtil.getId(this,
                "btnAOEMsgBoxLeft"));
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent intent = this.getIntent();
        if (intent != null) {
            String msgId = intent.getStringExtra("MsgId");
            // "PushPropertyData" becomes the message URL, which the detail activity loads when no
            // saved HTML exists for the id.
            String notiData = intent.getStringExtra("PushPropertyData");
            if (msgId != null && msgId.length() > 0) {
                AOERichMessageData data = new AOERichMessageData();
                data.mMsgId = msgId;
                data.mMsgUrl = notiData;
                Bundle bundle = new Bundle();
                bundle.putSerializable("RichPushData", data);
                // The detail opens on top of the box, so Back from the detail returns to the list.
                startActivity(AOEMessagDetailActivity.class, bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            int count = mListData.size();
            // AOEMsgBoxAdapter.getItemId returns the position, so the id indexes mListData
            // directly; the bounds check ignores any id outside the list.
            if (id >= 0 && id < count) {
                AOERichMessageData data = mListData.get((int) id);
                Bundle bundle = new Bundle();
                bundle.putSerializable("RichPushData", data);
                startActivity(AOEMessagDetailActivity.class, bundle);
            }

        }
    };

    private void initListData(String aAppid) {
        // When storage is unusable, the database is not queried and only the empty view is shown.
        boolean isSDCardEnable = checkSDCardState();
        if (isSDCardEnable) {
            ArrayList<AOERichMessageData> list = mMsgSqlManager.queryMessage(aAppid);
            if (list != null && list.size() > 0) {
                mListData.addAll(list);
                mEmptyView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * 判断SDCard是否可用
     */
    private boolean checkSDCardState() {
        boolean isSDCardEnable = false;
        // 判断SDCard状态
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            StatFs sf = new StatFs(path);
            @SuppressWarnings("deprecation")
            long blockSize = sf.getBlockSize();
            @SuppressWarnings("deprecation")
            long blockCount = sf.getAvailableBlocks();
            // Free space is counted in whole megabytes. For example, a block size of 4096 times
            // 200 free blocks is 819200 bytes, which divides to 0, so storage counts as
            // unavailable; 256 free blocks give exactly 1 and pass.
            long availableSpare = (blockSize * blockCount) / (1024 * 1024);
            if (availableSpare < 1) {
                isSDCardEnable = false;
            } else {
                isSDCardEnable = true;
            }
        }
        return isSDCardEnable;
    }

    /**
     * Builds an explicit intent for the target class. A null bundle starts the activity with no
     * extras.
     */
    protected void startActivity(Class<?> aTargetClass, Bundle aBundle) {
        Intent intent = new Intent(this, aTargetClass);
        if (aBundle != null)
            intent.putExtras(aBundle);
        this.startActivity(intent);
    }
    
}
