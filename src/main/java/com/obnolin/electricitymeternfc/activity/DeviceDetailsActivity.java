/*
 * Shows one meter's cached readings and, on request, exchanges a command with it over NFC to fetch
 * its settings, live device data or an hourly, half-day or daily history chart. A tap picks
 * scanType and arms startScan through showPopWindow. The reader-mode callback then takes the next
 * tag, writes an 8-byte command frame for that scanType as an NDEF record, pauses delayTime and
 * reads the reply over NfcA. The reply, as a hex string, reaches the main thread as mHandler
 * message 8 and goes to parsingSettings, parsingDeviceInfo or parsingHistory, which end the scan
 * and update views, preferences or the chart. Reader mode itself is enabled one second after
 * onResume through message 111.
 */
package com.obnolin.electricitymeternfc.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseNfcActivity;
import com.obnolin.electricitymeternfc.bean.MeterDataInfo;
import com.obnolin.electricitymeternfc.utils.BottomDialog;
import com.obnolin.electricitymeternfc.utils.NFCUtil;
import com.obnolin.electricitymeternfc.utils.PhoneUtil;
import com.obnolin.electricitymeternfc.utils.PreferenceHelper;
import com.obnolin.electricitymeternfc.widget.ChartView;
import com.obnolin.electricitymeternfc.widget.ToastPopWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached data lives in the preferences file NFC_BEAN under DEVICE_INFO plus the device id, and
 * custom names in label_data under DEVICE_NAME plus the id. initView reads both; parsingDeviceInfo
 * and the rename dialog write them.
 */
public class DeviceDetailsActivity extends BaseNfcActivity implements View.OnClickListener {

    private final static String TAG = "nfc_log";
    private ImageView ivBack, ivEdit;
    private TextView tvTitle;
    private RelativeLayout ivPowerRate, ivNoPower, ivRa, ivHasPower;

    /**
     * Id from the launching intent; initView and the rename dialog build their preference keys
     * from it.
     */
    private String deviceId;
    private LinearLayout llDeviceInfo;
    private TextView tvVoltage, tvCurrent, tvNW, tvMW, tvRate, tvYs, tvAllEle, tvAllMoney, tvAllTime, tvNear24, tvNear7, tvNear15, tvNear30;
    private ChartView chartView;
    private BottomDialog popWindow;
    private ToastPopWindow toastPopWindow;
    /**
     * Read only by the explanation popup's dismiss listener; while it is false, dismissing
     * restores full window alpha.
     */
    private boolean isShowing = false;
    /**
     * X-axis labels in slot order, rebuilt by parsingHistory for every history reply.
     */
    private List<String> xValue = new ArrayList<>();

    /**
     * Y-axis ticks running from min to max in steps of a quarter of the range, or a single 0 when
     * all readings are zero or no data came back.
     */
    private List<Integer> yValue = new ArrayList<>();
    /**
     * Tells ChartView the labels are the joined half-day form; set true only for scanType 2, false
     * for 1 and 3, and left as it was by the empty-data branch.
     */
    private boolean d15 = false;
    /**
     * Maps each x label to its reading; a repeated label keeps only its last reading here while
     * xValue lists it twice.
     */
    private Map<String, Integer> value = new HashMap<>();
    /**
     * Gate for the reader callback: showPopWindow sets it; it is cleared when a tag is taken, when
     * the dialog is cancelled and when a reply or failure is handled, so one tap handles at most
     * one tag.
     */
    private boolean startScan = false;

    private TextView tv24h, tv15d, tv30d;
    /**
     * Chooses both the command and the parser: 0 from the edit button, 1, 2 and 3 from the three
     * period tabs, 4 from the device-info panel.
     */
    private int scanType = 0;
    /**
     * Device kind from the intent extra pos, default 0; values 0, 1 and 2 become command byte 6
     * values 1, 2 and 3, and the same value goes to SettingActivity and into MeterDataInfo.
     */
    private int type;

    /**
     * Readings in slot order, multiplied by 10 for scan types 2 and 3, used only to find the
     * y-axis range.
     */
    private List<Integer> hourList = new ArrayList<>();
    /**
     * Milliseconds writeTag sleeps between writing the command and reading the reply; onCreate
     * raises it to 350 for one phone brand.
     */
    private int delayTime = 150;
    /**
     * Presence-check delay in milliseconds passed to enableReaderMode.
     */
    private int findTime = 50;
    /**
     * Eight-byte command buffers, one per request kind; each create...Record method allocates its
     * buffer fresh and the matching send...Msg method fills it.
     */
    private byte[] mSendMsg, mDeviceInfoMsg, mN30Msg, mN24Msg, mN15Msg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        mContext = this;
        // Must be read before any scan, since every command frame and the settings intent use
        // type.
        type = getIntent().getIntExtra("pos", 0);
        deviceId = getIntent().getStringExtra("deviceId");
        String brand = PhoneUtil.getPhoneBrand();
        // The brand string is used directly, so PhoneUtil.getPhoneBrand must not return null here;
        // a match only lengthens the pause between write and read.
        if (brand.contains("honor")) {
            delayTime = 350;
        }

        // initView defers its cache load to a posted task, which by then sees the deviceId set
        // above.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "DeviceDetailsActivity   startReaderMode");
        // Reader mode is not enabled here directly; message 111 makes mHandler call
        // startReaderMode one second later on the main thread, and this repeats on every resume.
        mHandler.sendEmptyMessageDelayed(111, 1000);
    }


    /**
     * Enables reader mode so tags go to mCallBack, polling only NFC-A and muting platform sounds;
     * synchronized on the activity instance.
     */
    public synchronized void startReaderMode() {
        Bundle extras = new Bundle();
        extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, findTime);
        // mNfcAdapter comes from the base class; when it is null the phone is treated as lacking
        // NFC and only a toast is shown.
        if (null != mNfcAdapter) {
            Log.e(TAG, "mNfcAdapter == " + mNfcAdapter.isEnabled());
            // The adapter is fetched again before enabling, so the null check above only decides
            // whether NFC exists at all.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            mNfcAdapter.enableReaderMode(this, mCallBack, READER_FLAGS, extras);
        } else {
            Toast.makeText(mContext, "手机不支持NFC功能", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills mSendMsg with one command frame: three fixed header bytes, the style code in byte 3,
     * fixed bytes 0x08 and 0x00, the device type code in byte 6, and in byte 7 the low eight bits
     * of the sum of bytes 0 to 6. Example for style 8 and type 0: EB 90 F0 08 08 00 01 add up to
     * 636, and 636 mod 256 = 124, so byte 7 is 0x7C. mSendMsg must already be allocated.
     */
    private void sendMsg(int style) {
        mSendMsg[0] = (byte) 0xEB;//帧头
        mSendMsg[1] = (byte) 0x90;//帧头
        mSendMsg[2] = (byte) 0xF0;//帧头
        // Styles 1 to 9 are copied into byte 3 as the same number; any other style leaves byte 3
        // untouched, which is 0 in a freshly allocated buffer.
        if (style == 1) {
            mSendMsg[3] = (byte) 0x01;
        } else if (style == 2) {
            mSendMsg[3] = (byte) 0x02;
        } else if (style == 3) {
            mSendMsg[3] = (byte) 0x03;
        } else if (style == 4) {
            mSendMsg[3] = (byte) 0x04;
        } else if (style == 5) {
            mSendMsg[3] = (byte) 0x05;
        } else if (style == 6) {
            mSendMsg[3] = (byte) 0x06;
        } else if (style == 7) {
            mSendMsg[3] = (byte) 0x07;
        } else if (style == 8) {
            mSendMsg[3] = (byte) 0x08;
        } else if (style == 9) {
            mSendMsg[3] = (byte) 0x09;
        }
        mSendMsg[4] = (byte) 0x08;
        mSendMsg[5] = (byte) 0x00;
        // A type outside 0 to 2 leaves byte 6 untouched, so the frame then carries 0 there.
        if (type == 0) {
            mSendMsg[6] = (byte) 0x01;
        } else if (type == 1) {
            mSendMsg[6] = (byte) 0x02;
        } else if (type == 2) {
            mSendMsg[6] = (byte) 0x03;
        }
        // Java bytes are signed, but the low eight bits of the sum are the same: for the style 8,
        // type 0 frame, -21 - 112 - 16 + 8 + 8 + 0 + 1 = -132, which casts to 124 as well.
        mSendMsg[7] = (byte) (mSendMsg[0] + mSendMsg[1] + mSendMsg[2] + mSendMsg[3] + mSendMsg[4] + mSendMsg[5] + mSendMsg[6]);
    }

    /**
     * Same frame layout as sendMsg, written into mDeviceInfoMsg; createDeviceInfoRecord passes
     * style 9, so for type 0 byte 3 is 0x09 and the checksum is 637 mod 256 = 125, 0x7D.
     */
    private void sendDeviceInfoMsg(int style) {
        mDeviceInfoMsg[0] = (byte) 0xEB;//帧头
        mDeviceInfoMsg[1] = (byte) 0x90;//帧头
        mDeviceInfoMsg[2] = (byte) 0xF0;//帧头
        if (style == 1) {
            mDeviceInfoMsg[3] = (byte) 0x01;
        } else if (style == 2) {
            mDeviceInfoMsg[3] = (byte) 0x02;
        } else if (style == 3) {
            mDeviceInfoMsg[3] = (byte) 0x03;
        } else if (style == 4) {
            mDeviceInfoMsg[3] = (byte) 0x04;
        } else if (style == 5) {
            mDeviceInfoMsg[3] = (byte) 0x05;
        } else if (style == 6) {
            mDeviceInfoMsg[3] = (byte) 0x06;
        } else if (style == 7) {
            mDeviceInfoMsg[3] = (byte) 0x07;
        } else if (style == 8) {
            mDeviceInfoMsg[3] = (byte) 0x08;
        } else if (style == 9) {
            mDeviceInfoMsg[3] = (byte) 0x09;
        }
        mDeviceInfoMsg[4] = (byte) 0x08;
        mDeviceInfoMsg[5] = (byte) 0x00;
        if (type == 0) {
            mDeviceInfoMsg[6] = (byte) 0x01;
        } else if (type == 1) {
            mDeviceInfoMsg[6] = (byte) 0x02;
        } else if (type == 2) {
            mDeviceInfoMsg[6] = (byte) 0x03;
        }
        mDeviceInfoMsg[7] = (byte) (mDeviceInfoMsg[0] + mDeviceInfoMsg[1] + mDeviceInfoMsg[2] + mDeviceInfoMsg[3] + mDeviceInfoMsg[4] + mDeviceInfoMsg[5] + mDeviceInfoMsg[6]);
    }

    /**
     * Same frame layout into mN24Msg; createNear24Record passes style 5, so for type 0 the
     * checksum is 633 mod 256 = 121, 0x79, and each step up in type adds one.
     */
    private void sendNear24Msg(int style) {
        mN24Msg[0] = (byte) 0xEB;//帧头
        mN24Msg[1] = (byte) 0x90;//帧头
        mN24Msg[2] = (byte) 0xF0;//帧头
        if (style == 1) {
            mN24Msg[3] = (byte) 0x01;
        } else if (style == 2) {
            mN24Msg[3] = (byte) 0x02;
        } else if (style == 3) {
            mN24Msg[3] = (byte) 0x03;
        } else if (style == 4) {
            mN24Msg[3] = (byte) 0x04;
        } else if (style == 5) {
            mN24Msg[3] = (byte) 0x05;
        } else if (style == 6) {
            mN24Msg[3] = (byte) 0x06;
        } else if (style == 7) {
            mN24Msg[3] = (byte) 0x07;
        } else if (style == 8) {
            mN24Msg[3] = (byte) 0x08;
        } else if (style == 9) {
            mN24Msg[3] = (byte) 0x09;
        }
        mN24Msg[4] = (byte) 0x08;
        mN24Msg[5] = (byte) 0x00;
        if (type == 0) {
            mN24Msg[6] = (byte) 0x01;
        } else if (type == 1) {
            mN24Msg[6] = (byte) 0x02;
        } else if (type == 2) {
            mN24Msg[6] = (byte) 0x03;
        }
        mN24Msg[7] = (byte) (mN24Msg[0] + mN24Msg[1] + mN24Msg[2] + mN24Msg[3] + mN24Msg[4] + mN24Msg[5] + mN24Msg[6]);
    }

    /**
     * Same frame layout into mN15Msg; createNear15Record passes style 6, giving a type 0 checksum
     * of 634 mod 256 = 122, 0x7A.
     */
    private void sendNear15Msg(int style) {
        mN15Msg[0] = (byte) 0xEB;//帧头
        mN15Msg[1] = (byte) 0x90;//帧头
        mN15Msg[2] = (byte) 0xF0;//帧头
        if (style == 1) {
            mN15Msg[3] = (byte) 0x01;
        } else if (style == 2) {
            mN15Msg[3] = (byte) 0x02;
        } else if (style == 3) {
            mN15Msg[3] = (byte) 0x03;
        } else if (style == 4) {
            mN15Msg[3] = (byte) 0x04;
        } else if (style == 5) {
            mN15Msg[3] = (byte) 0x05;
        } else if (style == 6) {
            mN15Msg[3] = (byte) 0x06;
        } else if (style == 7) {
            mN15Msg[3] = (byte) 0x07;
        } else if (style == 8) {
            mN15Msg[3] = (byte) 0x08;
        } else if (style == 9) {
            mN15Msg[3] = (byte) 0x09;
        }
        mN15Msg[4] = (byte) 0x08;
        mN15Msg[5] = (byte) 0x00;
        if (type == 0) {
            mN15Msg[6] = (byte) 0x01;
        } else if (type == 1) {
            mN15Msg[6] = (byte) 0x02;
        } else if (type == 2) {
            mN15Msg[6] = (byte) 0x03;
        }
        mN15Msg[7] = (byte) (mN15Msg[0] + mN15Msg[1] + mN15Msg[2] + mN15Msg[3] + mN15Msg[4] + mN15Msg[5] + mN15Msg[6]);
    }

    /**
     * Same frame layout into mN30Msg; createNear30Record passes style 7, giving a type 0 checksum
     * of 635 mod 256 = 123, 0x7B.
     */
    private void sendNear30Msg(int style) {
        mN30Msg[0] = (byte) 0xEB;//帧头
        mN30Msg[1] = (byte) 0x90;//帧头
        mN30Msg[2] = (byte) 0xF0;//帧头
        if (style == 1) {
            mN30Msg[3] = (byte) 0x01;
        } else if (style == 2) {
            mN30Msg[3] = (byte) 0x02;
        } else if (style == 3) {
            mN30Msg[3] = (byte) 0x03;
        } else if (style == 4) {
            mN30Msg[3] = (byte) 0x04;
        } else if (style == 5) {
            mN30Msg[3] = (byte) 0x05;
        } else if (style == 6) {
            mN30Msg[3] = (byte) 0x06;
        } else if (style == 7) {
            mN30Msg[3] = (byte) 0x07;
        } else if (style == 8) {
            mN30Msg[3] = (byte) 0x08;
        } else if (style == 9) {
            mN30Msg[3] = (byte) 0x09;
        }
        mN30Msg[4] = (byte) 0x08;
        mN30Msg[5] = (byte) 0x00;
        if (type == 0) {
            mN30Msg[6] = (byte) 0x01;
        } else if (type == 1) {
            mN30Msg[6] = (byte) 0x02;
        } else if (type == 2) {
            mN30Msg[6] = (byte) 0x03;
        }
        mN30Msg[7] = (byte) (mN30Msg[0] + mN30Msg[1] + mN30Msg[2] + mN30Msg[3] + mN30Msg[4] + mN30Msg[5] + mN30Msg[6]);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        tvTitle = $(R.id.tv_title);
        ivEdit = $(R.id.iv_edit);
        ivBack = $(R.id.iv_back);
        // The title is clickable and opens the rename dialog in onClick.
        tvTitle.setOnClickListener(this);
        ivPowerRate = findViewById(R.id.iv_power_rate);
        ivHasPower = findViewById(R.id.iv_has_power);
        ivNoPower = findViewById(R.id.iv_no_power);
        ivRa = findViewById(R.id.iv_ra);

        // The four explanation buttons open text popups; edit, the three period tabs and the
        // device-info panel below each arm a scan.
        ivPowerRate.setOnClickListener(this);
        ivHasPower.setOnClickListener(this);
        ivNoPower.setOnClickListener(this);
        ivRa.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivEdit.setOnClickListener(this);

        llDeviceInfo = findViewById(R.id.ll_device_info);
        llDeviceInfo.setOnClickListener(this);
        chartView = findViewById(R.id.chartview);

        tvAllTime = findViewById(R.id.tv_all_time);
        tvAllMoney = findViewById(R.id.tv_all_money);
        tvAllEle = findViewById(R.id.tv_all_ele);
        tvNear24 = findViewById(R.id.tv_near_24);
        tvNear7 = findViewById(R.id.tv_near_7);
        tvNear15 = findViewById(R.id.tv_near_15);
        tvNear30 = findViewById(R.id.tv_near_30);

        tvVoltage = findViewById(R.id.tv_voltage);
        tvCurrent = findViewById(R.id.tv_current);
        tvNW = findViewById(R.id.tv_nW);
        tvMW = findViewById(R.id.tv_mW);
        tvRate = findViewById(R.id.tv_rate);
        tvYs = findViewById(R.id.tv_ys);

        tv24h = findViewById(R.id.tv_24h);
        tv15d = findViewById(R.id.tv_15d);
        tv30d = findViewById(R.id.tv_30d);
        tv24h.setOnClickListener(this);
        tv30d.setOnClickListener(this);
        tv15d.setOnClickListener(this);
        // Posting to the decor view runs the cache load as a later message on the main thread,
        // after onCreate has returned, so every view above is already bound.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Reads the JSON written by parsingDeviceInfo or the rename dialog; with no stored
                // entry the default is returned and every view keeps its layout value.
                String savedInfo = PreferenceHelper.get(mContext, "NFC_BEAN", "DEVICE_INFO" + deviceId, "");
                if (!"".equals(savedInfo)) {
                    llDeviceInfo.setVisibility(View.VISIBLE);
                    MeterDataInfo meterDataInfo = new Gson().fromJson(savedInfo, MeterDataInfo.class);
                    tvVoltage.setText(meterDataInfo.getVol() + "");
                    tvCurrent.setText(meterDataInfo.getCur() + "");
                    tvNW.setText(meterDataInfo.getNw() + "");
                    tvMW.setText(meterDataInfo.getMw() + "");
                    tvRate.setText(meterDataInfo.getRa() + "");
                    tvYs.setText(meterDataInfo.getY() + "");

                    tvAllEle.setText(meterDataInfo.getAle() + "");
                    tvAllMoney.setText(meterDataInfo.getAlm() + "");
                    // alt holds a second count that turnTime reduces to one number of days, hours
                    // or minutes.
                    tvAllTime.setText(turnTime(meterDataInfo.getAlt()));
                    tvNear24.setText(meterDataInfo.getN24() + "");
                    tvNear7.setText(meterDataInfo.getN7() + "");
                    tvNear15.setText(meterDataInfo.getN15() + "");
                    tvNear30.setText(meterDataInfo.getN30() + "");
                    // The title comes from the separate label_data entry, not from the name inside
                    // the cached JSON.
                    String name = PreferenceHelper.get(mContext, "label_data", "DEVICE_NAME" + deviceId, "");
                    tvTitle.setText(name);
                    Log.e(TAG, "");
                }
            }
        });
    }

    /**
     * Shared debounce for most taps: a tap is ignored when less than dTime, 1500 ms, has passed
     * since the last accepted tap on any debounced view. Example: 24h accepted at 10000 ms, then
     * 15d at 11000 ms gives 1000 < 1500, so 15d is ignored.
     */
    private long lastTime = 0;
    private long time;
    private int dTime = 1500;

    @Override
    public void onClick(View v) {
        // Back and title taps skip the debounce; each other branch either arms a scan with its
        // scanType or opens an explanation popup.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_edit:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // scanType 0: the reply to this command is read by parsingSettings.
                showPopWindow(0);
                break;
            case R.id.tv_24h:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // Tab highlighting happens before the scan, so the selected tab changes even if no
                // tag is ever read.
                tv24h.setBackground(getResources().getDrawable(R.drawable.bg_ele_type_checked));
                tv24h.setTextColor(getResources().getColor(R.color.color_white));
                tv15d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv15d.setTextColor(getResources().getColor(R.color.text_shop_color));
                tv30d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv30d.setTextColor(getResources().getColor(R.color.text_shop_color));
                showPopWindow(1);
                break;
            case R.id.tv_15d:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                tv15d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type_checked));
                tv15d.setTextColor(getResources().getColor(R.color.color_white));
                tv24h.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv24h.setTextColor(getResources().getColor(R.color.text_shop_color));
                tv30d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv30d.setTextColor(getResources().getColor(R.color.text_shop_color));
                showPopWindow(2);
                break;
            case R.id.tv_30d:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                tv30d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type_checked));
                tv30d.setTextColor(getResources().getColor(R.color.color_white));
                tv24h.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv24h.setTextColor(getResources().getColor(R.color.text_shop_color));
                tv15d.setBackground(getResources().getDrawable(R.drawable.bg_ele_type));
                tv15d.setTextColor(getResources().getColor(R.color.text_shop_color));
                showPopWindow(3);
                break;
            case R.id.iv_ra:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // iv_ra passes 3, which showExplain handles in its last branch.
                showExplain(3);
                break;
            case R.id.iv_no_power:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                showExplain(0);
                break;
            case R.id.iv_has_power:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                showExplain(1);
                break;
            case R.id.iv_power_rate:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                showExplain(2);
                break;
            case R.id.tv_title:
                // A new dialog is built on every title tap, and tvNo, tvYes and etName are rebound
                // to its views each time.
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.dialog_rename);
                tvNo = dialog.findViewById(R.id.tv_no);
                tvYes = dialog.findViewById(R.id.tv_yes);
                etName = dialog.findViewById(R.id.et_name);
                dialog.show();
                tvYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the name is checked, so an empty name only
                        // shows a toast and the user must tap the title again.
                        dialog.dismiss();
                        String name = etName.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                        } else {
                            Gson gson = new Gson();
                            String savedInfo = PreferenceHelper.get(mContext, "NFC_BEAN", "DEVICE_INFO" + deviceId, "");

                            // Gson returns null when given an empty string, so with no cached data
                            // only the label entry below is written.
                            MeterDataInfo meterDataInfo = gson.fromJson(savedInfo, MeterDataInfo.class);
                            if (meterDataInfo != null) {
                                meterDataInfo.setDeviceName(name);
                                String json = gson.toJson(meterDataInfo);
                                PreferenceHelper.put(mContext, "NFC_BEAN", "DEVICE_INFO" + deviceId, json);
                            }
                            // This label entry is what initView and parsingDeviceInfo read back as
                            // the device name.
                            PreferenceHelper.put(mContext, "label_data", "DEVICE_NAME" + deviceId, name);
                            tvTitle.setText(name);
                        }
                    }
                });
                tvNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.ll_device_info:
                time = System.currentTimeMillis() - lastTime;
                if (time < dTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();
                // scanType 4: the reply is read by parsingDeviceInfo, which also refreshes the
                // cache.
                showPopWindow(4);
                break;

        }
    }

    private TextView tvNo, tvYes;
    private EditText etName;

    /**
     * Shows one explanation in a ToastPopWindow created on first use and anchored at the title,
     * dimming the activity window to alpha 0.8 while it is open. Indices 0, 1 and 2 pick the three
     * fixed texts; anything else takes the last branch.
     */
    private void showExplain(int i) {
        if (toastPopWindow == null) {
            toastPopWindow = new ToastPopWindow(mContext);
        }
        if (i == 0) {
            toastPopWindow.setText("无功功率：无功功率决不是无用功率，但它不会产生电费。");
        } else if (i == 1) {
            toastPopWindow.setText("有功功率：是周期内的平均功率，等于电压、电流和功率因数的乘积。");
        } else if (i == 2) {
            toastPopWindow.setText("功率因数：反映了电源输出的功率被有效利用的程度。");
        } else {
            toastPopWindow.setText("");
        }
        // The dismiss listener is replaced on every call; it restores alpha 1 and clears the dim
        // flag only while isShowing is false.
        toastPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                if (!isShowing) {
                    lp.alpha = 1f;
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    mActivity.getWindow().setAttributes(lp);
                }
            }
        });
        // The dim is applied after the listener is set, so the popup's dismissal always has a
        // listener to undo it.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 0.8f;
        mActivity.getWindow().setAttributes(lp);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        toastPopWindow.showPopupWindow(tvTitle);
    }

    /**
     * Arms a scan. The parameter shadows the field type, so only scanType changes here and the
     * device type in the command frame stays as set in onCreate. A new BottomDialog is created per
     * call and kept in popWindow, which the parsers and mHandler later dismiss; cancelling it
     * clears startScan so a later tag is ignored.
     */
    private void showPopWindow(int type) {
        scanType = type;
        startScan = true;
        popWindow = new BottomDialog(mContext, R.style.ShareDialog);
        popWindow.setText("已准备好扫描", "");
        popWindow.setOnCancelListener(new BottomDialog.OnCancelListener() {
            @Override
            public void dismiss() {
                startScan = false;
            }
        });
        // Outside touches cannot close the dialog, so a scan ends only by cancelling or by a
        // handled reply or failure.
        popWindow.setCanceledOnTouchOutside(false);
        popWindow.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
        // Intents arriving while a scan is armed replace getIntent(); otherwise they are dropped.
        if (startScan) {
            setIntent(intent);
        }
    }

    /**
     * Parses the reply to the style 8 command. The record is a hex string, two characters per
     * byte: characters 0 to 4 must be EB90, 4 to 8 hold the command, 14 to 16 the status and 16
     * onward the data. Each path dismisses the dialog, clears startScan and gives a sound or, when
     * the ringer is silent, a vibration.
     */
    private void parsingSettings(String textRecord) {
        int length = textRecord.length();
        Log.e(TAG, "length = " + length);
        // Replies of ten characters or fewer are treated as failures.
        if (length > 10) {
            String head = textRecord.substring(0, 4);
            // A different head means the tag answered with something other than this frame; the
            // scan ends with feedback and a toast only.
            if (!"EB90".equals(head)) {//可能是其他的标签
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                return;
            }
            // command is only logged; parsing never checks it.
            String command = textRecord.substring(4, 8);
            String status = textRecord.substring(14, 16);
            String data = textRecord.substring(16, length);
            Log.e(TAG, "head = " + head + " , command = " + command + "" + status + " ,data = " + data);
            // Status 00 is the only success; any other status ends in the else branch with
            // feedback and a toast.
            if ("00".equals(status)) {
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                // Needs at least 32 data characters. Fields are four characters each, except set,
                // which takes characters 24 to 30 and is forwarded as raw hex while the others go
                // through decodeHexString.
                if (data.length() >= 32) {
                    String baseRate = data.substring(0, 4);
                    String secondRate = data.substring(4, 8);
                    String overRate = data.substring(8, 12);
                    String startRate = data.substring(12, 16);
                    String moneyUnit = data.substring(16, 20);
                    String cc = data.substring(20, 24);
                    String set = data.substring(24, 30);

                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    // The settings go to SettingActivity; this activity stays below it on the back
                    // stack.
                    Intent intent = new Intent(this, SettingActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("", NFCUtil.decodeHexString(baseRate));
                    intent.putExtra("", NFCUtil.decodeHexString(secondRate));
                    intent.putExtra("overRate", NFCUtil.decodeHexString(overRate));
                    intent.putExtra("startRate", NFCUtil.decodeHexString(startRate));
                    intent.putExtra("moneyUnit", NFCUtil.decodeHexString(moneyUnit));
                    intent.putExtra("cc", NFCUtil.decodeHexString(cc));
                    intent.putExtra("set", set);
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                }
            } else {
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Short replies end the scan the same way as a bad header.
            startScan = false;
            popWindow.dismiss();
            if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                NFCUtil.setVibrator(mContext);
            } else {
                mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
            }
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the reply to the style 9 command into thirteen displayed values, saves them as
     * MeterDataInfo JSON and refreshes the panel. The header and status checks match
     * parsingSettings, and feedback, dialog dismissal and the startScan reset happen on every
     * path.
     */
    private void parsingDeviceInfo(String textRecord) {
        int length = textRecord.length();
        Log.e(TAG, "length = " + length);
        if (length > 10) {
            String head = textRecord.substring(0, 4);
            if (!"EB90".equals(head)) {//可能是其他的标签
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                startScan = false;
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                return;
            }
            String command = textRecord.substring(4, 8);
            String status = textRecord.substring(14, 16);

            // Status 00 is the only success; other values fall to the else branch below.
            if ("00".equals(status)) {
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                startScan = false;
                popWindow.dismiss();

                String data = textRecord.substring(16, length);
                Log.e(TAG, "head = " + head + " , command = " + command + " ,  status = " + status + " ,data = " + data);
                // Needs at least 106 data characters. Characters 4 to 12 hold the id and 12 to 16
                // the voltage, then eight-character fields follow, except rate and power, which
                // are four characters each; the last field ends at 104.
                if (data.length() >= 106) {
                    // This local deviceId hides the field, so the preference keys below use the id
                    // read from the tag, not the one from the intent.
                    String deviceId = data.substring(4, 12);
                    String voltage = data.substring(12, 16);
                    String electricCurrent = data.substring(16, 24);
                    String nwPower = data.substring(24, 32);
                    String mwPower = data.substring(32, 40);
                    String rate = data.substring(40, 44);
                    String power = data.substring(44, 48);
                    Log.e(TAG, "" + power);
                    String allEle = data.substring(48, 56);
                    String allMoney = data.substring(56, 64);
                    String allTime = data.substring(64, 72);
                    String near24 = data.substring(72, 80);
                    String near7 = data.substring(80, 88);
                    String near15 = data.substring(88, 96);
                    String near30 = data.substring(96, 104);

                    // Scaling: voltage times 0.1; current, the nw and mw values, the total and the
                    // four near-period values times 0.001; rate, power and money times 0.01;
                    // allTime is left unscaled for turnTime. Example: a decoded voltage of 2205
                    // becomes about 220.5 before format1.
                    String mVoltage = NFCUtil.format1(Double.parseDouble(NFCUtil.decodeHexString(voltage)) * 0.1);
                    String mElectricCurrent = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(electricCurrent)) * 0.001);
                    String mNwPower = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(nwPower)) * 0.001);
                    String mMwPower = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(mwPower)) * 0.001);
                    String mRate = NFCUtil.format2(Double.parseDouble(NFCUtil.decodeHexString(rate)) * 0.01);
                    // Power alone goes through NFCUtil.parseHex4 instead of decodeHexString before
                    // it is scaled.
                    String mPower = NFCUtil.format2(NFCUtil.parseHex4(power) * 0.01);
                    String all = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(allEle)) * 0.001);
                    String money = NFCUtil.format2(Double.parseDouble(NFCUtil.decodeHexString(allMoney)) * 0.01);
                    String date = NFCUtil.format0(Double.parseDouble(NFCUtil.decodeHexString(allTime)));
                    String yong24 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(near24)) * 0.001);
                    String yong7 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(near7)) * 0.001);
                    String yong15 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(near15)) * 0.001);
                    String yong30 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(near30)) * 0.001);

                    MeterDataInfo dataInfo = new MeterDataInfo();
                    dataInfo.setDeviceId(deviceId);
                    dataInfo.setDeviceType(type);
                    dataInfo.setVol(mVoltage);
                    dataInfo.setCur(mElectricCurrent);
                    dataInfo.setNw(mNwPower);
                    dataInfo.setMw(mMwPower);
                    dataInfo.setRa(mRate);
                    dataInfo.setY(mPower);

                    dataInfo.setAle(all);
                    dataInfo.setAlm(money);
                    dataInfo.setAlt(date);
                    dataInfo.setN24(yong24);
                    dataInfo.setN7(yong7);
                    dataInfo.setN15(yong15);
                    dataInfo.setN30(yong30);

                    // The stored custom name is copied in so the saved JSON carries it.
                    String name = PreferenceHelper.get(mContext, "label_data", "DEVICE_NAME" + deviceId, "");
                    dataInfo.setDeviceName(name);
                    Gson gson = new Gson();
                    String json = gson.toJson(dataInfo);
                    // Overwrites any earlier cache for this id; initView reads it on the next
                    // launch.
                    PreferenceHelper.put(mContext, "NFC_BEAN", "DEVICE_INFO" + deviceId, json);

                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();

                    tvVoltage.setText(mVoltage + "");
                    tvCurrent.setText(mElectricCurrent + "");
                    tvNW.setText(mNwPower + "");
                    tvMW.setText(mMwPower + "");
                    tvRate.setText(mRate + "");
                    tvYs.setText(mPower + "");
                    tvAllEle.setText(all + "");
                    tvAllMoney.setText(money + "");
                    tvAllTime.setText(turnTime(date));
                    tvNear24.setText(yong24 + "");
                    tvNear7.setText(yong7 + "");
                    tvNear15.setText(yong15 + "");
                    tvNear30.setText(yong30 + "");
                } else {
                    // Successful status but too little data: the scan has already ended, so only a
                    // toast follows.
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                }

            } else {
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                startScan = false;
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }

        } else {
            if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                NFCUtil.setVibrator(mContext);
            } else {
                mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
            }
            startScan = false;
            popWindow.dismiss();
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses a history reply for scanType 1, 2 or 3 into chart labels, values and y ticks. Unlike
     * the other parsers it reads a length field at characters 8 to 12, doubles it into a character
     * count and takes data from character 16 up to two characters before that count.
     */
    private void parsingHistory(String textRecord) {
        int length = textRecord.length();
        Log.e(TAG, "length = " + length);
        // The minimum length is eight characters here, lower than in the other two parsers.
        if (length > 8) {
            String head = textRecord.substring(0, 4);
            if (!"EB90".equals(head)) {//可能是其他的标签
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                return;
            }
            String command = textRecord.substring(4, 8);
            String data16hex = textRecord.substring(8, 12);
            // Example: if decodeHexString returns 57, dataLen is 114 and data covers characters 16
            // to 112, 96 characters, which the loop reads as 24 four-character slots.
            int dataLen = Integer.parseInt(NFCUtil.decodeHexString(data16hex)) * 2;
            String status = textRecord.substring(14, 16);
            String data = "";
            // Up to 18 the data stays empty, since 18 itself yields substring(16, 16), and the
            // empty-data branch then draws a single zero point.
            if (dataLen >= 18) {
                data = textRecord.substring(16, dataLen - 2);
            }
            Log.e(TAG, "head = " + head + " , command = " + command + "" + status + " ,data = " + data);
            if ("00".equals(status)) {
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                if (!TextUtils.isEmpty(data)) {
                    if (data.length() >= 2) {
                        // pos is the slot count; a leftover of fewer than four characters is
                        // ignored.
                        int pos = data.length() / 4;
                        Calendar calendar = Calendar.getInstance();
                        // Labels are computed from the phone's current hour, day and 1-based
                        // month, not from any time read from the tag.
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int curDay = calendar.get(Calendar.DATE);
                        int curMonth = calendar.get(Calendar.MONTH) + 1;
                        // All chart collections are cleared first so each reply fully replaces the
                        // previous chart.
                        value.clear();
                        xValue.clear();
                        yValue.clear();

                        hourList.clear();
                        // day label carried across the 12-hour slots
                        int curDay15 = 0;
                        for (int i = 0; i < pos; i++) {
                            String hourE = data.substring(i * 4, i * 4 + 4);
                            // Slot i lies pos-1-i hours before now; readings are not scaled. When
                            // that reaches back past midnight the label wraps through pos.
                            // Example: pos 24, hour 5: slot 0 is 23 hours back and 23 > 5, so its
                            // label is 24 - (23 - 5) = 6; slot 18 gives 0 and slot 23 gives 5, so
                            // labels run 6 to 23, then 0 to 5.
                            if (scanType == 1) {
                                int e = Integer.valueOf(NFCUtil.decodeHexString(hourE));
                                Log.e(TAG, "    hourE   = " + e);
                                hourList.add(e);
                                if (hour >= pos - 1 - i) {
                                    xValue.add((hour - (pos - 1 - i)) + "");
                                    value.put((hour - (pos - 1 - i)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)));
                                } else {
                                    xValue.add((pos - ((pos - 1 - i) - hour)) + "");
                                    value.put((pos - ((pos - 1 - i) - hour)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)));
                                }
                                d15 = false;
                            } else if (scanType == 2) {
                                hourList.add(Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                int curHour = 0;
                                // When today's date is past pos/2, the whole range lies in this
                                // month. Example: pos 30, day 20, hour 15: curDay15 starts at 5;
                                // slot 0 has hour 15, so the label joins 5, 15, 6 and 3 as 51563,
                                // hour becomes 3 and curDay15 6; slot 1 then gives 63615.
                                if (curDay > (pos / 2)) {
                                    if (i == 0)
                                        curDay15 = curDay - (pos / 2);
                                    if (hour < 12) {
                                        xValue.add(curDay15 + "" + hour + "" + (curDay15) + "" + (hour + 12) + "");
                                        value.put(curDay15 + "" + hour + "" + (curDay15) + "" + (hour + 12) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                        Log.e(TAG, "curDay   =   " + curDay15 + "    curHour   = " + hour);
                                        curHour = hour + 12;
                                    } else {
                                        xValue.add(curDay15 + "" + hour + "" + (curDay15 + 1) + "" + (hour - 12 + "") + "");
                                        value.put(curDay15 + "" + hour + "" + (curDay15 + 1) + "" + (hour - 12) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                        Log.e(TAG, "curDay   =   " + curDay + "    curHour   = " + hour);
                                        curHour = hour - 12;
                                        curDay15 = curDay15 + 1;
                                    }
                                } else {
                                    // Otherwise the range starts in the previous month, whose
                                    // length comes from this switch; February always counts 28,
                                    // and when curMonth is 1 the value -1 falls to the default of
                                    // 31.
                                    int monthDays;
                                    switch (curMonth - 2) {  // the previous month, 0 = January
                                        case 3:
                                        case 5:
                                        case 8:
                                        case 10:
                                            monthDays = 30;
                                            break;
                                        case 1:
                                            monthDays = 28;
                                            break;
                                        default:
                                            monthDays = 31;
                                            break;
                                    }
                                    // Example: March 10 with pos 30: February gives 28 days, so
                                    // curDay15 starts at 28 - (15 - 10) = 23.
                                    if (i == 0)
                                        curDay15 = monthDays - (pos / 2 - curDay);
                                    if (hour < 12) {
                                        xValue.add(curDay15 + "" + hour + "" + (curDay15) + "" + (hour + 12) + "");
                                        value.put(curDay15 + "" + hour + "" + (curDay15) + "" + (hour + 12) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                        Log.e(TAG, "curDay   =   " + curDay15 + "    curHour   = " + hour);
                                        curHour = hour + 12;
                                    } else {
                                        // On the previous month's last day the label leaves out
                                        // the end-day part and curDay15 wraps to 1 instead of
                                        // moving past the month length.
                                        if (curDay15 >= monthDays) {
                                            xValue.add(curDay15 + "" + hour + "" + (hour - 12 + "") + "");
                                            value.put(curDay15 + "" + hour + "" + (hour - 12 + "") + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                        } else {
                                            xValue.add(curDay15 + "" + hour + "" + (curDay15 + 1) + "" + (hour - 12 + "") + "");
                                            value.put(curDay15 + "" + hour + "" + (curDay15 + 1) + "" + (hour - 12) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                        }
                                        Log.e(TAG, "curDay   =   " + curDay + "    curHour   = " + hour);
                                        curHour = hour - 12;
                                        if (curDay15 >= monthDays)
                                            curDay15 = 1;
                                        else
                                            curDay15 = curDay15 + 1;
                                    }
                                }
                                d15 = true;
                                Log.e(TAG, curMonth + "");
                                // The flipped hour carries into the next slot, so the slots
                                // alternate between the two halves of a day.
                                hour = curHour;
                            } else if (scanType == 3) {
                                hourList.add(Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                if (curDay > pos - 1 - i) {
                                    xValue.add((curDay - (pos - 1 - i)) + "");
                                    value.put((curDay - (pos - 1 - i)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                } else {
                                    switch (curMonth - 1) {
                                        case 2:
                                            xValue.add((28 - ((pos - 1 - i) - curDay)) + "");
                                            value.put((28 - ((pos - 1 - i) - curDay)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                            break;
                                        case 4:
                                        case 6:
                                        case 9:
                                        case 11:
                                            xValue.add((30 - ((pos - 1 - i) - curDay)) + "");
                                            value.put((30 - ((pos - 1 - i) - curDay)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                            break;
                                        default:
                                            xValue.add((31 - ((pos - 1 - i) - curDay)) + "");
                                            value.put((31 - ((pos - 1 - i) - curDay)) + "", Integer.valueOf(NFCUtil.decodeHexString(hourE)) * 10);
                                            break;
                                    }
                                }
                                d15 = false;
                            }
                        }
                        // min and max both start at 0 and only move outward, so the y range always
                        // includes 0.
                        int max = 0;
                        int min = 0;
                        //求最大值和最小值
                        for (int i = 0; i < hourList.size(); i++) {
                            if (hourList.get(i) >= max) {
                                max = hourList.get(i);
                            }
                            if (hourList.get(i) <= min) {
                                min = hourList.get(i);
                            }
                        }
                        if (max == 0 && min == 0) {
                            yValue.add(0);
                        } else {
                            // Example: max 200, min 0 gives avg 50 and ticks 0, 50, 100, 150, 200;
                            // max 210 gives avg 52 and a top tick of 208, below max; max 3 gives
                            // avg 0, raised to 1, so ticks run 0 to 3.
                            int avg = (max - min) / 4;
                            if (avg < 1) {
                                avg = 1;
                            }
                            for (int i = min; i <= max; i = i + avg) {
                                yValue.add(i);
                            }

                        }

                        // d15 tells the chart which of the label forms it is receiving.
                        chartView.setValue(value, xValue, yValue, d15);
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With status 00 but no data, every history type draws one zero point; the
                    // scan has already ended above.
                    if (scanType == 1) {
                        value.clear();
                        xValue.clear();
                        yValue.clear();
                        value.put("0", 0);
                        xValue.add("0");
                        yValue.add(0);
                    } else if (scanType == 2) {
                        value.clear();
                        xValue.clear();
                        yValue.clear();
                        value.put("0", 0);
                        xValue.add("0");
                        yValue.add(0);
                    } else if (scanType == 3) {
                        value.clear();
                        xValue.clear();
                        yValue.clear();
                        value.put("0", 0);
                        xValue.add("0");
                        yValue.add(0);
                    }
                    chartView.setValue(value, xValue, yValue, d15);
                }

            } else {
                // A non-zero status ends the scan with feedback and a toast, and the chart keeps
                // its previous data.
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }

        } else {
            startScan = false;
            popWindow.dismiss();
            if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                NFCUtil.setVibrator(mContext);
            } else {
                mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
            }
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts the record payload to hex and parses it according to the current scan type
     */
    public String parseTextRecord(NdefRecord record) {
        try {
            // The payload becomes a hex string through NFCUtil.printHexBinary, the form every
            // parser slices by character position.
            String textRecord = NFCUtil.printHexBinary(record.getPayload());

            Log.e(TAG, "textRecord = " + textRecord);
            if (scanType == 0) {
                parsingSettings(textRecord);
            } else if (scanType == 4) {
                parsingDeviceInfo(textRecord);
            } else {
                parsingHistory(textRecord);
            }
            return textRecord;
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the request command as a well-known NDEF record
     */
    private NdefRecord createRecord() {
        // A fresh buffer per call, so any byte sendMsg does not set is 0; style 8 selects the
        // request whose reply parsingSettings reads.
        mSendMsg = new byte[8];
        sendMsg(8);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mSendMsg));
        // The record has well-known TNF with empty type and id; the 8-byte frame is its whole
        // payload.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mSendMsg);
    }

    private NdefRecord createDeviceInfoRecord() {
        // Style 9 frame for scanType 4, read back by parsingDeviceInfo.
        mDeviceInfoMsg = new byte[8];
        sendDeviceInfoMsg(9);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mDeviceInfoMsg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mDeviceInfoMsg);
    }

    private NdefRecord createNear24Record() {
        // Style 5 frame for scanType 1, the hourly history.
        mN24Msg = new byte[8];
        sendNear24Msg(5);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mN24Msg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mN24Msg);
    }

    private NdefRecord createNear15Record() {
        // Style 6 frame for scanType 2, the half-day history.
        mN15Msg = new byte[8];
        sendNear15Msg(6);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mN15Msg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mN15Msg);
    }

    private NdefRecord createNear30Record() {
        // Style 7 frame for scanType 3, the daily history.
        mN30Msg = new byte[8];
        sendNear30Msg(7);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mN30Msg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mN30Msg);
    }

    /**
     * Tag taken by the last accepted discovery; writeTag, readTag and message 11 all open their
     * connections from it.
     */
    private Tag mTag;
    /**
     * Reader mode polls only NFC-A tags and mutes the platform's discovery sound; feedback comes
     * from the activity instead.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    /**
     * Writing a tag
     */
    public boolean writeTag(NdefMessage message) {
        try {
            // If the tag is already formatted, just write the message to it
            Ndef ndef = Ndef.get(mTag);
            if (ndef != null) {
                Log.e(TAG, "ndef != null");
                // Message 2 changes the dialog text to ask the user to keep the phone on the
                // device while the exchange runs.
                ndef.connect();
                mHandler.sendEmptyMessage(2);
                try {
                    // The Ndef connection is closed before the pause because readTag proceeds only
                    // when its NfcA handle is not connected; Thread.sleep blocks the callback
                    // thread for delayTime ms.
                    ndef.writeNdefMessage(message);
                    ndef.close();
                    Thread.sleep(delayTime);
                    readTag();
                } catch (FormatException e) {
                    e.printStackTrace();
                    Log.e(TAG, "FormatException = " + e);
                    mHandler.sendEmptyMessage(1);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "IOException = " + e);
                    mHandler.sendEmptyMessage(1);
                }
            } else {
                Log.e(TAG, "ndef == null");
                // A tag without NDEF support gets three NfcA exchanges and startScan is armed
                // again, so the next discovery is handled; no reply is read on this path.
                NfcA nfcA = NfcA.get(mTag);
                if (!nfcA.isConnected()) {
                    nfcA.connect();
                    Log.e(TAG, "");
                }
                byte[] command = {};

                byte[] reply1 = nfcA.transceive(command);
                byte[] reply2 = nfcA.transceive(command);
                nfcA.transceive(command);
                Log.e(TAG, "" + NFCUtil.printHexBinary(reply1));
                Log.e(TAG, "" + NFCUtil.printHexBinary(reply2));

                startScan = true;

            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage() + " ,, " + e.getLocalizedMessage() + " ,, ");
            // Failure
            mHandler.sendEmptyMessage(3);
        }
        return false;
    }

    /**
     * Reads the reply over NfcA: connects, performs seven exchanges with the same command, merges
     * the seven replies with NFCUtil.byteMerger1, drops the first four characters and posts the
     * string as message 8 for parsing on the main thread. It does nothing when the handle is
     * already connected.
     */
    private void readTag() {
        NfcA nfcA = NfcA.get(mTag);
        if (!nfcA.isConnected()) {
            try {
                nfcA.connect();

                byte[] command = {};

                byte[] reply1 = nfcA.transceive(command);
                byte[] reply2 = nfcA.transceive(command);
                byte[] reply3 = nfcA.transceive(command);
                byte[] reply4 = nfcA.transceive(command);
                byte[] reply5 = nfcA.transceive(command);
                byte[] reply6 = nfcA.transceive(command);
                byte[] reply7 = nfcA.transceive(command);

                String s = NFCUtil.byteMerger1(reply1, reply2, reply3, reply4, reply5, reply6, reply7);
                s = s.substring(4);
                Log.e(TAG, "" + s);
                Message msg = new Message();
                msg.what = 8;
                msg.obj = s;
                mHandler.sendMessage(msg);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    nfcA.close();
                    mHandler.sendEmptyMessage(11);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    mHandler.sendEmptyMessage(1);
                }
                Log.e(TAG, "IOException = " + e.getMessage());
            }
        }
    }

    /**
     * Set to this in onCreate; used for toasts, preferences and sound or vibration feedback.
     */
    private Context mContext;
    /**
     * Reader-mode callback; it is not called on the main thread, so writeTag and readTag run here
     * directly while every view change goes through mHandler.
     */
    private NfcAdapter.ReaderCallback mCallBack = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag tag) {
            Log.e(TAG, "");
            // Only an armed scan takes the tag, and it disarms at once so a second discovery
            // before the reply is handled is ignored.
            if (startScan) {
                startScan = false;
                mTag = tag;

                String[] techList = mTag.getTechList();
                for (String s : techList) {
                    Log.e(TAG, "mTag  =  " + s);
                }
                // scanType 0 writes without checking the tech list; the other types need at least
                // one technology and otherwise send message 12, which mHandler treats as a failure
                // in its last branch.
                if (scanType == 0) {
                    NdefRecord[] records = {createRecord()};
                    NdefMessage message = new NdefMessage(records);
                    Log.e(TAG, "写标签标签成功..............................." + writeTag(message));
                } else if (scanType == 4) {
                    if (mTag.getTechList().length > 0) {
                        NdefRecord[] records = {createDeviceInfoRecord()};
                        NdefMessage message = new NdefMessage(records);
                        Log.e(TAG, "写标签标签成功..............................." + writeTag(message));
                    } else {
                        mHandler.sendEmptyMessage(12);
                    }
                } else if (scanType == 1) {
                    if (mTag.getTechList().length > 0) {
                        NdefRecord[] records = {createNear24Record()};
                        NdefMessage message = new NdefMessage(records);
                        Log.e(TAG, "写标签标签成功..............................." + writeTag(message));
                    } else {
                        mHandler.sendEmptyMessage(12);
                    }
                } else if (scanType == 2) {
                    if (mTag.getTechList().length > 0) {
                        NdefRecord[] records = {createNear15Record()};
                        NdefMessage message = new NdefMessage(records);
                        Log.e(TAG, "写标签标签成功..............................." + writeTag(message));
                    } else {
                        mHandler.sendEmptyMessage(12);
                    }
                } else if (scanType == 3) {
                    if (mTag.getTechList().length > 0) {
                        NdefRecord[] records = {createNear30Record()};
                        NdefMessage message = new NdefMessage(records);
                        Log.e(TAG, "写标签标签成功..............................." + writeTag(message));
                    } else {
                        mHandler.sendEmptyMessage(12);
                    }
                }
            }
        }
    };

    /**
     * Main-thread dispatcher for the NFC flow: 0 reads, 1 and 3 end a failed scan, 2 updates the
     * dialog text, 8 parses a reply, 11 retries the read, 111 enables reader mode, and any other
     * code, including 12, ends the scan as a failure.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e(TAG, delayTime + "");
            if (msg.what == 0) {
                readTag();
            } else if (msg.what == 1) {
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                popWindow.setText("", "读取中请勿移开设备");
            } else if (msg.what == 3) {
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 8) {
                // msg.obj is the hex string from readTag or message 11; the parser is chosen by
                // the scanType current when the message is handled.
                String textRecord = (String) msg.obj;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                if (scanType == 0) {
                    parsingSettings(textRecord);
                } else if (scanType == 4) {
                    parsingDeviceInfo(textRecord);
                } else {
                    parsingHistory(textRecord);
                }
            } else if (msg.what == 11) {
                // Repeats readTag's seven exchanges after it closed the handle, this time on the
                // main thread; nothing happens if the handle is still connected, and an I/O error
                // ends the scan through message 1.
                NfcA nfcA = NfcA.get(mTag);
                if (!nfcA.isConnected()) {
                    try {
                        nfcA.connect();
                        byte[] command = {};

                        byte[] reply1 = nfcA.transceive(command);
                        byte[] reply2 = nfcA.transceive(command);
                        byte[] reply3 = nfcA.transceive(command);
                        byte[] reply4 = nfcA.transceive(command);
                        byte[] reply5 = nfcA.transceive(command);
                        byte[] reply6 = nfcA.transceive(command);
                        byte[] reply7 = nfcA.transceive(command);

                        String s = NFCUtil.byteMerger1(reply1, reply2, reply3, reply4, reply5, reply6, reply7);
                        s = s.substring(4);
                        Log.e(TAG, "" + s);
                        Message msg1 = new Message();
                        msg1.what = 8;
                        msg1.obj = s;
                        mHandler.sendMessage(msg1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1);
                        Log.e(TAG, "IOException = " + e.getMessage());
                    }
                }

            } else if (msg.what == 111) {
                startReaderMode();
            } else {
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1f);
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Turns a second count into one number: whole days when there is at least one, otherwise whole
     * hours, otherwise whole minutes, with no unit. Example: 200000 s gives 200000 / 86400 = 2, so
     * 2; 5400 s gives 0 days and 1 hour, so 1; 59 s gives 0. Zero or a negative count gives an
     * empty string, and text that is not a whole number makes Long.parseLong throw
     * NumberFormatException.
     */
    private String turnTime(String time) {
        long seconds = Long.parseLong(time);
        String timeStr = "";
        int day = 0;
        int hour = 0;
        int minute = 0;
        if (seconds > 0) {
            day = (int) (seconds / 3600 / 24);
            hour = (int) (seconds / 3600);
            minute = (int) (seconds / 60);

            if (day > 0) {
                timeStr = day + "";
            } else if (hour > 0) {
                timeStr = hour + "";
            } else {
                timeStr = minute + "";
            }
        }
        return timeStr;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the adapter reference kept by the base class once the activity is destroyed.
        mNfcAdapter = null;
    }
}
