/*
 * Lets the user bind an infrared appliance to a gateway. The spinner lists gateways as "name:mac"
 * entries, the horizontal pager picks the appliance kind, the list picks a brand row (selectItme),
 * and the code index beginget walks that brand's code table. Codes go to the chosen gateway's mac
 * through XlwDevice, either one at a time from the test, previous and next buttons or every 3
 * seconds from a Timer whose progress reaches the UI only through mProgressHandler. Saving writes
 * a DeviceData holding the brand row and code index to XlwLibrary and broadcasts
 * DiqiApp.mRefuseData. selectItme, beginget and isSearch are shared by the listeners, which is why
 * changing brand or reaching the table's end resets the search state.
 */
package example.diqi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.xlwtech.util.XlwDevice;
import com.valsavia.DeviceData;
import com.valsavia.XlwLibrary;

import diqi.infrared.AirIndex;
import diqi.infrared.AirIndexCode;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置遥控器
 */
public class SBSZ extends Activity {

    private TextView mTextViewName;// 设备名称
    private EditText mEditTextname;// 需要设置的名字
    private MyScrollView2 mMyScrollView2;//左右翻页停靠点

    private Button mButtonQueRen;
    private Button mButtonSave;
    private LinearLayout containLinearLayout;//放置view

    private RelativeLayout mRelativeLayoutAir;
    public RelativeLayout mRelativeLayoutFanHui;

    private Button mButtonSearch;
    private ImageView mPLeftImageView;
    private ImageView mPRightImageView;

    /**
     * True while the timer search runs. SearchAirCode uses it to make the search button a toggle;
     * the end-of-table message and a brand change clear it, and onDestroy checks it.
     */
    private boolean isSearch = false;//是否搜索

    // spinner
    private Spinner mSpinner;
    private ArrayAdapter<String> mAdapter;
    /**
     * Entries are "DeviceName:mac" for gateways whose capability contains gw2irda, followed by one
     * hint string as the last entry. The text after the first colon is the mac that every sender
     * uses.
     */
    private ArrayList<String> mGatewayList;

    private ListView mListView;
    private MyAdapter mMyAdapter;

    /**
     * Row in AirIndex.arc_id_table1 and the key passed to AirIndexCode.getCodeArry. A value of -1
     * means no brand is chosen, which blocks searching, testing and stepping.
     */
    private int selectItme = -1;//选择的哪个设备

    private Button mButtontect;//测试
    private Button mButtonshang;//上一个
    private Button mButtonxia;//下一个

    /**
     * Created on the UI thread in onCreate, so messages posted from the Timer thread are handled
     * there and may touch views.
     */
    private Handler mProgressHandler;

    private TextProgressBar myTextProgressBar;

    private TextView mTextViewKb;//代表没有遥控器

    //数组循环遍历到那个了
    private int beginget = 1;


    /**
     * Created by SearchAirCode, then cancelled and set to null by shopSearch. Both stay null while
     * no search runs.
     */
    private static Timer mTimer = null;
    private static TimerTask mTimerTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sbsz);

        mRelativeLayoutFanHui = this
                .findViewById(R.id.sbsz_fanhui);
        mRelativeLayoutAir = findViewById(R.id.sbsz_r);
        containLinearLayout = this
                .findViewById(R.id.sbsz_contain);

        mMyScrollView2 = this
                .findViewById(R.id.sbsz_ScrollView);
        mButtonSearch = this.findViewById(R.id.air_search);

        mPLeftImageView = this.findViewById(R.id.sbsz_pleft);
        mPRightImageView = this.findViewById(R.id.sbsz_pright);
        mListView = this.findViewById(R.id.air_ListView);
        mTextViewName = this.findViewById(R.id.sbsz_devicename);
        mButtonQueRen = this.findViewById(R.id.smsb_queren);
        mButtonSave = this.findViewById(R.id.smsb_save);
        mEditTextname = this.findViewById(R.id.sbsz_dname);
        myTextProgressBar = this
                .findViewById(R.id.sbsz_myprotext);

        mSpinner = this.findViewById(R.id.sbsz_spinner1);
        mTextViewKb = this.findViewById(R.id.sbsz_sstextk);

        mButtontect = this.findViewById(R.id.sbsz_tect);

        mButtonshang = this.findViewById(R.id.sbsz_shang);

        mButtonxia = this.findViewById(R.id.sbsz_xia);


        // Adds the two tagged pages, index 0 "air" and index 1 "rob", which the arrows and save
        // buttons look up by page index.
        initLiseten2();


        mMyAdapter = new MyAdapter();
        mListView.setAdapter(mMyAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(20);
        mMyAdapter.notifyDataSetChanged();

        mProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what is either the current code index, shown as progress, or -100 once the
                // timer search has passed the table's end. The -100 case cancels the timer, resets
                // beginget to 1, clears isSearch and restores the button text.
                if (msg.what == -100) {
                    shopSearch();
                    beginget = 1;
                    isSearch = false;
                    myTextProgressBar.setProgress(0);
                    mButtonSearch
                            .setText(DiqiApp.getIdString(R.string.begin_Search));
                } else {
                    myTextProgressBar.setProgress(msg.what);
                }
            }
        };

        mRelativeLayoutFanHui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SBSZ.this.finish();
            }
        });

        mPLeftImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // prePage returns the index of the page now shown, and that child's tag decides
                // whether the air panel is visible. Landing on "rob" also clears the brand choice.
                int index = mMyScrollView2.prePage();
                String data = (String) containLinearLayout.getChildAt(index)
                        .getTag();
                if (data.equals("air")) {
                    mRelativeLayoutAir.setVisibility(View.VISIBLE);
                } else if (data.equals("rob")) {
                    mRelativeLayoutAir.setVisibility(View.INVISIBLE);
                    selectItme = -1;
                }
            }
        });

        mPRightImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the left arrow, except the brand choice is kept when landing on "rob".
                int index = mMyScrollView2.nextPage();
                String data = (String) containLinearLayout.getChildAt(index)
                        .getTag();
                if (data.equals("air")) {
                    mRelativeLayoutAir.setVisibility(View.VISIBLE);
                } else if (data.equals("rob")) {
                    mRelativeLayoutAir.setVisibility(View.INVISIBLE);
                }
            }
        });


        mButtonQueRen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Spaces are removed anywhere in the name, so a name made only of spaces counts as
                // empty.
                String name = mEditTextname.getText().toString()
                        .replace(" ", "");
                if (name.equals("")) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_notnull), Toast.LENGTH_SHORT).show();
                    return;
                }

                String mac = null;

                int gatewayIndex = mSpinner.getSelectedItemPosition();
                if (gatewayIndex == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Everything after the first colon is taken as the mac; for example "Hall:abc"
                // gives "abc". An entry without a colon is rejected.
                String mdata = mGatewayList.get(gatewayIndex);
                int pos = mdata.indexOf(":");
                if (pos == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                mac = mdata.substring(pos + 1);

                if (mac == null) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mac != null && !name.equals("")) {
                    DeviceData d = new DeviceData();
                    d.DeviceName = name;
                    d.mac = mac;
                    d.capability = "gw2irda@svworld";

                    // selectItme and beginget are stored as they are: with no brand chosen,
                    // airtype is -1 and airNumber is the last index reached, which is 1 by
                    // default.
                    d.airtype = selectItme;
                    d.airNumber = beginget;

                    // The page currently shown decides the type: "air" gives magicType 2 and "rob"
                    // gives 0.
                    int index = mMyScrollView2.getCurrentPage();
                    String data = (String) containLinearLayout.getChildAt(index)
                            .getTag();
                    if (data.equals("air")) {
                        d.magicType = 2;
                    } else if (data.equals("rob")) {
                        d.magicType = 0;
                    }

                    XlwLibrary.saveCustomDeviceListData(mac, d);

                    // Announces the changed device list under the DiqiApp.mRefuseData action.
                    Intent intent = new Intent(DiqiApp.mRefuseData);
                    SBSZ.this.sendBroadcast(intent);

                }
                // The confirm button closes the screen after saving; every failed check above has
                // already returned before this point.
                SBSZ.this.finish();

            }
        });


        // Runs the same checks and the same save as the confirm button, but leaves the screen
        // open.
        mButtonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = mEditTextname.getText().toString()
                        .replace(" ", "");
                if (name.equals("")) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_notnull), Toast.LENGTH_SHORT).show();
                    return;
                }

                int gatewayIndex = mSpinner.getSelectedItemPosition();
                if (gatewayIndex == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                String mac = null;
                String mdata = mGatewayList.get(gatewayIndex);

                int pos = mdata.indexOf(":");
                if (pos == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                mac = mdata.substring(pos + 1);

                if (mac == null) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mac != null && !name.equals("")) {
                    DeviceData d = new DeviceData();
                    d.DeviceName = name;
                    d.mac = mac;
                    d.capability = "gw2irda@svworld";

                    d.airtype = selectItme;
                    d.airNumber = beginget;
                    int index = mMyScrollView2.getCurrentPage();
                    String data = (String) containLinearLayout.getChildAt(index)
                            .getTag();
                    if (data.equals("air")) {
                        d.magicType = 2;
                    } else if (data.equals("rob")) {
                        d.magicType = 0;
                    }

                    XlwLibrary.saveCustomDeviceListData(mac, d);
                    Intent intent = new Intent(DiqiApp.mRefuseData);
                    SBSZ.this.sendBroadcast(intent);

                }
            }
        });

        mButtonSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int index = mSpinner.getSelectedItemPosition();
                // Index size-1 is the trailing hint entry, so a search needs a real gateway. With
                // no brand chosen, the click does nothing.
                if (index != -1 && index != mGatewayList.size() - 1) {
                    int stat = selectItme;
                    if (stat != -1) {
                        SearchAirCode(stat);
                    }
                } else {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Shown instead of the spinner when no gateway exists. Tapping it only shows the same
        // prompt as the failed gateway checks.
        mTextViewKb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
            }
        });

        mButtontect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int gatewayIndex = mSpinner.getSelectedItemPosition();
                if (gatewayIndex == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                String mac = null;
                String mdata = mGatewayList.get(gatewayIndex);

                int pos = mdata.indexOf(":");
                if (pos == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                mac = mdata.substring(pos + 1);

                if (mac == null) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                } else if (selectItme != -1) {

                    // coded holds the brand's code numbers. The entry at beginget is turned into
                    // power data, wrapped by getConAirCmd with 176, and sent to the gateway as the
                    // command string's bytes.
                    int[] coded = AirIndexCode.getCodeArry(selectItme);
                    byte[] data = AirIndexCode.getPowerData(coded[beginget],
                            true);

                    String cmd = DiqiApp.getConAirCmd(
                            176, data);
                    XlwDevice.getInstance().DoSend(mac,
                            cmd.getBytes(), cmd.getBytes().length);

                }
            }
        });

        mButtonshang.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // beginget is lowered before any check; the clamp further down runs only when a
                // brand is chosen.
                beginget--;
                int gatewayIndex = mSpinner.getSelectedItemPosition();
                if (gatewayIndex == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                String mac = null;
                String mdata = mGatewayList.get(gatewayIndex);

                int pos = mdata.indexOf(":");
                if (pos == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                mac = mdata.substring(pos + 1);

                if (mac == null) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                } else if (selectItme != -1) {

                    int[] coded = AirIndexCode.getCodeArry(selectItme);
                    // Index 0 of a code table is never sent. From beginget 1, a press gives 0,
                    // which is clamped back to 1, so the same code is resent.
                    beginget = Math.max(beginget, 1);
                    byte[] data = AirIndexCode.getPowerData(coded[beginget],
                            true);

                    String cmd = DiqiApp.getConAirCmd(
                            176, data);
                    XlwDevice.getInstance().DoSend(mac,
                            cmd.getBytes(), cmd.getBytes().length);
                    // Posts the index to the handler so the progress bar follows manual stepping.
                    mProgressHandler.sendEmptyMessage(beginget);
                }

            }
        });

        mButtonxia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                beginget++;

                int gatewayIndex = mSpinner.getSelectedItemPosition();
                if (gatewayIndex == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                String mac = null;
                String mdata = mGatewayList.get(gatewayIndex);

                int pos = mdata.indexOf(":");
                if (pos == -1) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                    return;
                }
                mac = mdata.substring(pos + 1);

                if (mac == null) {
                    Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
                } else if (selectItme != -1) {

                    int[] coded = AirIndexCode.getCodeArry(selectItme);
                    // Clamped to the last valid index. With 10 codes, beginget 9 becomes 10 and
                    // then 9 again, so the last code is resent.
                    beginget = Math.min(beginget, coded.length - 1);
                    byte[] data = AirIndexCode.getPowerData(coded[beginget],
                            true);

                    String cmd = DiqiApp.getConAirCmd(
                            176, data);
                    XlwDevice.getInstance().DoSend(mac,
                            cmd.getBytes(), cmd.getBytes().length);
                    mProgressHandler.sendEmptyMessage(beginget);
                }
            }
        });

        mGatewayList = new ArrayList<String>();

        // Drop-down rows show only the name part and carry a delete icon. The getCount override
        // keeps the trailing hint entry out of the item count.
        mAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_checked_text, mGatewayList) {

            @Override
            public View getDropDownView(final int position, View convertView,
                                        ViewGroup parent) {
                // Inflates a fresh row each time instead of reusing convertView, so each row gets
                // its own listener bound to its own entry.
                View view = LayoutInflater.from(SBSZ.this).inflate(
                        R.layout.spinner_item_layout, null);
                TextView label = view
                        .findViewById(R.id.spinner_item_label);
                final String name = mGatewayList.get(position);
                final int pos = name.indexOf(":");
                if (pos != -1) {
                    label.setText(name.substring(0, pos));
                }

                ImageView img = view
                        .findViewById(R.id.spinner_item_checked_image);
                // A confirmed delete moves the gateway's data to the back list, deletes the device
                // and its preferences, unbinds it, broadcasts, and rebuilds the entries. When no
                // device matches the mac, nothing happens and the dialog stays open.
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final CustomDialog.Builder builder = new CustomDialog.Builder(
                                SBSZ.this);
                        builder.setTitle(DiqiApp.getIdString(R.string.main_prompt));
                        builder.setMessage(DiqiApp.getIdString(R.string.main_deltemofang));
                        builder.setPositiveButton(DiqiApp.getIdString(R.string.hello_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // name and pos are captured from this row, so the mac is
                                        // the text after this entry's first colon.
                                        String mac = name.substring(pos + 1);
                                        DeviceData d = XlwLibrary
                                                .getDeviecedata(mac);
                                        if (d != null) {
                                            XlwLibrary.addDeviceBackListData(d);
                                            XlwLibrary.deleteDeviece(mac);

                                            XlwLibrary.delteAppSharedPreferences(mac);
                                            DiqiApp.unbindDevice(d);
                                            dialog.dismiss();
                                            Intent intent = new Intent(
                                                    DiqiApp.mRefuseData);
                                            SBSZ.this.sendBroadcast(intent);
                                            initSpannl();

                                        }
                                    }
                                });

                        builder.setNegativeButton(DiqiApp.getIdString(R.string.hello_no),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });
                Log.e("fhdhdh", "moren");

                return view;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((CheckedTextView) view.findViewById(R.id.text14)).setTextColor(Color.rgb(
                            155, 155, 155));
                    ((CheckedTextView) view.findViewById(R.id.text14))
                            .setText(mGatewayList.get(position));
                    Log.e("fhdhdh", "moren");
                }
                Log.e("fhdhdh", "moren");
                return view;
            }

            // the last entry is the placeholder hint and is not offered as an item
            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        mAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
        mSpinner.setAdapter(mAdapter);
        // Called after setAdapter because initSpannl sets the selection through mAdapter's count.
        initSpannl();

    }

    /**
     * Rebuilds the gateway entries from XlwLibrary.mDeviceListData, keeping devices whose
     * capability contains gw2irda in any letter case, and appends the hint entry last. If no
     * gateway is found, the list holds only the hint, so the spinner is hidden and mTextViewKb is
     * shown instead.
     */
    private void initSpannl() {
        mGatewayList.clear();
        for (int i = 0; i < XlwLibrary.mDeviceListData.size(); i++) {
            if (XlwLibrary.mDeviceListData.get(i).capability
                    .toLowerCase().indexOf("gw2irda") != -1) {
                String data = XlwLibrary.mDeviceListData.get(i).DeviceName
                        + ":" + XlwLibrary.mDeviceListData.get(i).mac;
                mGatewayList.add(data);
            }
        }
        mGatewayList.add(DiqiApp.getIdString(R.string.hub_device));

        if (mGatewayList.size() == 1) {
            mSpinner.setVisibility(View.GONE);
            mTextViewKb.setVisibility(View.VISIBLE);
        } else {
            mSpinner.setVisibility(View.VISIBLE);
            mTextViewKb.setVisibility(View.GONE);
        }

        // getCount leaves out the hint, so this index is size-1, the hint entry itself. No real
        // gateway is selected until the user picks one.
        mSpinner.setSelection(mAdapter.getCount());

        // Re-registered on every rebuild. It writes the chosen entry's name part, the text before
        // the first colon, into the text14 view of the closed spinner.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.e("onItemSelected", id + "");
                String mdata = mGatewayList.get(position);
                int pos = mdata.indexOf(":");

                if (pos != -1) {
                    mdata = mdata.substring(0, pos);
                }
                ((CheckedTextView) parent.findViewById(R.id.text14))
                        .setText(mdata);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Toggles the automatic search for brand row stat on the chosen gateway; a second call while
     * it runs stops it without resetting beginget. Starting disables the test, previous and next
     * buttons so only the timer moves beginget, sets the bar's maximum to the table length, and
     * schedules a task with no delay and a 3000 ms period. Example with 5 codes and beginget 1:
     * ticks send the codes at indexes 2, 3 and 4, then index 5 posts -100 and the handler stops
     * the search.
     */
    private void SearchAirCode(final int stat) {
        final String mac;
        int gatewayIndex = mSpinner.getSelectedItemPosition();
        if (gatewayIndex == -1) {
            Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
            return;
        }
        String mdata = mGatewayList.get(gatewayIndex);

        int pos = mdata.indexOf(":");
        if (pos == -1) {
            Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
            return;
        }
        mac = mdata.substring(pos + 1);

        if (mac == null) {
            Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isSearch) {
            shopSearch();
            isSearch = false;
            mButtonSearch.setText(DiqiApp.getIdString(R.string.begin_Search));
            return;
        }

        isSearch = true;
        mButtonSearch.setText(DiqiApp.getIdString(R.string.stop_text));

        final int[] coded = AirIndexCode.getCodeArry(stat);

        myTextProgressBar.setMax(coded.length);

        mButtontect.setEnabled(false);
        mButtonshang.setEnabled(false);
        mButtonxia.setEnabled(false);
        mTimer = new Timer();
        // steps through the code table, sending one code every 3 seconds
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread. beginget is raised before sending, so the code at the
                // starting index is not sent again.
                beginget++;

                if (beginget >= coded.length) {
                    // Only posts -100; the handler on the UI thread does the stopping and the view
                    // updates.
                    mProgressHandler.sendEmptyMessage(-100);
                } else {
                    mProgressHandler.sendEmptyMessage(beginget);

                    byte[] data = AirIndexCode.getPowerData(coded[beginget],
                            true);

                    String cmd = DiqiApp.getConAirCmd(
                            176, data);
                    XlwDevice.getInstance().DoSend(mac,
                            cmd.getBytes(), cmd.getBytes().length);

                }
            }
        };
        mTimer.schedule(mTimerTask, 0, 3000);
    }

    /**
     * Cancels the task and the timer if present and re-enables the manual buttons. It leaves
     * isSearch, beginget and the button text to its callers.
     */
    private void shopSearch() {

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mButtontect.setEnabled(true);
        mButtonshang.setEnabled(true);
        mButtonxia.setEnabled(true);

    }

    // a search still running when the screen goes stops with it
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSearch) {
            shopSearch();
        }
    }

    /**
     * Looks up the XlwLibrary device data keyed by the tag of the page currently shown.
     */
    public DeviceData getSeleteDeviceData() {
        int seleteindex = mMyScrollView2.getCurrentPage();
        String mac = (String) containLinearLayout.getChildAt(seleteindex)
                .getTag();

        return XlwLibrary.getDeviecedata(mac);
    }

    /**
     * Narrows the scroll view to 150 px, the same width as each page, then adds two 150x150 images
     * in order, tagged "air" and "rob". Those tags are how the arrows and the save buttons tell
     * the pages apart. The air panel starts visible because page 0 is "air".
     */
    private void initLiseten2() {

        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mMyScrollView2
                .getLayoutParams();
        l.width = 150;
        mMyScrollView2.setLayoutParams(l);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150,
                150);
        // 空调
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(params);

        imageView.setImageResource(DeviceManager2.mImgIndex2[0]);
        imageView.setTag("air");
        containLinearLayout.addView(imageView);

        mRelativeLayoutAir.setVisibility(View.VISIBLE);

        // 罗伯特
        ImageView imageView1 = new ImageView(this);
        imageView1.setLayoutParams(params);

        imageView1.setImageResource(DeviceManager2.mImgIndex2[1]);
        imageView1.setTag("rob");

        containLinearLayout.addView(imageView1);

    }

    /**
     * True when the locale's language code ends in "zh"; the brand list then shows Chinese names
     * instead of English ones.
     */
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * 电器编码ListView
     */
    public class MyAdapter extends BaseAdapter {

        /**
         * One row per entry in AirIndex.arc_id_table1. The row index is the value selectItme
         * stores.
         */
        @Override
        public int getCount() {
            return AirIndex.arc_id_table1.length;
        }

        @Override
        public Object getItem(int position) {
            return AirIndex.arc_id_table1[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Builds a new TextView on each call without reusing convertView, so a red highlight
            // from an earlier selection never carries over to another row.
            TextView v = new TextView(SBSZ.this);

            v.setGravity(Gravity.CENTER);
            v.setTextSize(17);

            if (isZh()) {
                v.setText(AirIndex.arc_id_table1[position].Chinese_name);
            } else {
                v.setText(AirIndex.arc_id_table1[position].English_nane);
            }
            if (selectItme == position) {
                v.setBackgroundColor(Color.RED);
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    int index = mSpinner.getSelectedItemPosition();
                    // Choosing a brand also requires a real gateway. Picking a different brand
                    // stops any search and resets the index to 1 and the progress to 0; tapping
                    // the same brand keeps them.
                    if (index != -1 && index != mGatewayList.size() - 1) {
                        if (selectItme != position) {
                            shopSearch();
                            isSearch = false;
                            beginget = 1;
                            mButtonSearch.setText(DiqiApp.getIdString(R.string.begin_Search));
                            myTextProgressBar.setProgress(0);
                        }

                        selectItme = position;
                        // Redraws every row so that only the new selection is red.
                        mMyAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(SBSZ.this, DiqiApp.getIdString(R.string.main_choosemofang), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });

            return v;
        }

    }

}
