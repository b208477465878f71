/*
 * Drives an NFC meter-reading screen where three tabs host fragments and picking a device on the
 * home tab arms a scan and opens a bottom dialog. While the activity is resumed, reader mode
 * delivers NFC-A tags on a background thread. An armed scan writes an 8-byte command record to the
 * tag, waits, then reads the reply with raw NfcA transceive calls. Results and failures reach the
 * main thread through mHandler by message code. There the reply hex is split into fixed-width
 * fields, scaled, shown on a details screen and stored as JSON in preferences. The startScan flag,
 * the current tag and the selected type are shared across all these steps.
 */
package com.obnolin.electricitymeternfc.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseNfcActivity;
import com.obnolin.electricitymeternfc.bean.MeterDataInfo;
import com.obnolin.electricitymeternfc.fragment.HomeFragment;
import com.obnolin.electricitymeternfc.fragment.MineFragment;
import com.obnolin.electricitymeternfc.fragment.SavedFragment;
import com.obnolin.electricitymeternfc.utils.BottomDialog;
import com.obnolin.electricitymeternfc.utils.NFCUtil;
import com.obnolin.electricitymeternfc.utils.PhoneUtil;
import com.obnolin.electricitymeternfc.utils.PreferenceHelper;
import com.obnolin.electricitymeternfc.widget.AgreementDialog;
import com.obnolin.electricitymeternfc.widget.TabRadioButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * mNfcAdapter, mSoundPool, soundMap, mCurrFragment and switchContent are not declared here and
 * come from BaseNfcActivity.
 */
public class MainActivity extends BaseNfcActivity implements View.OnClickListener {
    /**
     * Local asset pages handed to the first-launch agreement dialog in showRule, rule page first.
     */
    private static final String agreeUrl = "file:///android_asset/yonghuxieyi.html";
    private static final String ruleUrl = "file:///android_asset/yinsixieyinfc.html";
    /**
     * With the platform sound off, the only audible feedback on each outcome is the sound or
     * vibration that mHandler plays itself.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A |//对NFC卡片设备感兴趣才打开
            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;//关闭发现新标签的声音
    private static final String TAG = "nfc_log";
    private static final String firstRule = "FIRST_RULE";
    /**
     * Most recently discovered tag; set on the reader thread in onTagDiscovered, then used by
     * writeTag, readTag and the message-10 retry.
     */
    private Tag mTag;
    /**
     * Set when a device is picked on the home tab; onTagDiscovered writes only while it is true
     * and clears it first, so one pick gives one write attempt. Dismissing the dialog, failures
     * and parsing clear it, while the non-NDEF branch of writeTag sets it again.
     */
    private boolean startScan = false;
    /**
     * Home-tab position (0, 1 or 2); sendMsg maps it to byte 6 as 1, 2 or 3, and it is also sent
     * as the pos extra and stored as the device type. Any other value leaves byte 6 at 0.
     */
    private int type;
    private long time;
    /**
     * Raised to 350 in onCreate for devices whose brand string passes the check there; writeTag
     * sleeps this long after closing Ndef and before readTag connects NfcA.
     */
    private int delayTime = 150;//写卡后等待读取的延迟（毫秒）
    /**
     * Given to reader mode as EXTRA_READER_PRESENCE_CHECK_DELAY, so the platform checks every 50
     * ms whether the tag is still in the field.
     */
    private int findTime = 50;//标签存在检测间隔（毫秒）
    private TabRadioButton rbHome, rbSaved, rbMine;
    /**
     * Index 0, 1 and 2 hold the home, saved and mine fragments; onClick depends on this order.
     */
    private List<Fragment> fragments;
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    private SavedFragment savedFragment;
    /**
     * Created anew on each device pick; the handler branches and parsingData dismiss it, so they
     * require that a pick has already happened.
     */
    private BottomDialog popWindow;
    private Context mContext;
    /**
     * Eight-byte command buffer, allocated fresh by createRecord and filled by sendMsg.
     */
    private byte[] mSendMsg;
    private long lastTime = 0;
    private int dTime = 1500;
    //消息处理
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                NdefRecord r = (NdefRecord) msg.obj;
                // Same feedback rule in every branch: vibrate when the ringer is silent, otherwise
                // play the sound stored under key 1 once at half volume on both channels.
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {//判断声音模式
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5F, 0.5F, 1, 0, 1.0F);// 播放
                }
                parseTextRecord(r);
            } else if (msg.what == 1) {
                // Failure path: disarm first so a tag still in the field is not written again,
                // then close the dialog.
                startScan = false;
                popWindow.dismiss();
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {//判断声音模式
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5F, 0.5F, 1, 0, 1.0F);// 播放
                }
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Log.e(TAG, delayTime + "");
                // Posted by writeTag right after Ndef connects, so the dialog text changes while
                // the write and the read are under way.
                popWindow.setText("", "读取中请勿离开设备");
            } else if (msg.what == 3) {
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {//判断声音模式
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5F, 0.5F, 1, 0, 1.0F);// 播放
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 8) {
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {//判断声音模式
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5F, 0.5F, 1, 0, 1.0F);// 播放
                }
                String data = (String) msg.obj;
                parsingData(data);
            } else if (msg.what == 10) {
                // Second and last read attempt, posted by readTag after it closed NfcA on an
                // IOException; these transceive calls run on the main thread. Any failure here
                // posts 1, so no further retry follows.
                NfcA nfcA = NfcA.get(mTag);
                if (!nfcA.isConnected()) {
                    try {
                        Log.e(TAG, "  nfcA.connect() ");
                        nfcA.connect();//连接NFC，注意，有可能连接失败，NFC标签看的太快的话
                        try {
                            byte[] command = new byte[]{};
                            byte[] reply1 = nfcA.transceive(command);
                            byte[] reply2 = nfcA.transceive(command);
                            byte[] reply3 = nfcA.transceive(command);
                            byte[] reply4 = nfcA.transceive(command);
                            // Four replies are merged in order and the first four characters
                            // dropped, exactly as in readTag, before the string goes to code 8.
                            String str = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                            str = str.substring(4);
                            Log.e(TAG, "" + str);
                            android.os.Message message = new android.os.Message();
                            message.what = 8;
                            message.obj = str;
                            mHandler.sendMessage(message);
                        } catch (IOException e) {//transceive方法读取标签IO操作，可能抛出异常
                            e.printStackTrace();
                            Log.e(TAG, "IOException = " + e.getMessage());
                            mHandler.sendEmptyMessage(1);
                        }
                    } catch (IOException e) {//连接NFC可能抛出异常
                        e.printStackTrace();
                        Log.e(TAG, "IOException = " + e.getMessage());
                        mHandler.sendEmptyMessage(1);
                    }
                } else {
                    // Already connected: read at once without reconnecting, with the same failure
                    // handling.
                    try {
                        byte[] command = new byte[]{};
                        byte[] reply1 = nfcA.transceive(command);
                        byte[] reply2 = nfcA.transceive(command);
                        byte[] reply3 = nfcA.transceive(command);
                        byte[] reply4 = nfcA.transceive(command);
                        String str = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                        str = str.substring(4);
                        Log.e(TAG, "" + str);
                        android.os.Message message = new android.os.Message();
                        message.what = 8;
                        message.obj = str;
                        mHandler.sendMessage(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "IOException = " + e.getMessage());
                        mHandler.sendEmptyMessage(1);
                    }
                }
            } else {
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {//判断声音模式
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5F, 0.5F, 1, 0, 1.0F);// 播放
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // The agreement dialog is shown before the UI is built; declining it finishes the
        // activity.
        showRule();
        // Devices whose brand string passes this check get the longer 350 ms wait between write
        // and read.
        if (PhoneUtil.getPhoneBrand().contains("honor")) {
            delayTime = 350;
        }
        // Fragments are set up before the tab listeners, so mCurrFragment already exists when a
        // tab can be clicked.
        initFragment();
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initNFC() {
        if (mNfcAdapter == null) {
            Toast.makeText(mContext, "手机不支持NFC功能！", Toast.LENGTH_SHORT).show();
        }
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            Toast.makeText(mContext, "请在系统设置中先启用NFC功能", Toast.LENGTH_SHORT).show();
            Intent setNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(setNfc);
        }
    }

    /**
     * FIRST_RULE in the NFC_data preferences stays false until the user confirms, so the dialog
     * returns on every launch until then.
     */
    private void showRule() {
        if (!PreferenceHelper.get(mContext, "NFC_data", firstRule, false)) {
            AgreementDialog agreementDialog = new AgreementDialog(mContext, new AgreementDialog.DialogListener() {
                @Override
                public void onConfirmClick(Dialog dialog) {
                    PreferenceHelper.put(mContext, "NFC_data", firstRule, true);
                }

                @Override
                public void onCancelClick(Dialog dialog) {
                    finish();
                }
            });
            agreementDialog.show();
            agreementDialog.setUrlAndTitle(ruleUrl, agreeUrl);
        }
    }

    /**
     * Reader mode only works while this activity is in the foreground, so it is switched on at
     * each resume and off again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        //监听NFC标签，
        startReaderMode();
    }

    //开启NFC读卡模式
    public void startReaderMode() {
        // The presence-check delay travels in the options bundle; with no adapter only a toast is
        // shown and no tag will ever arrive.
        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, findTime);
        if (mNfcAdapter == null) {
            Toast.makeText(mContext, "手机不支持NFC功能", Toast.LENGTH_SHORT).show();
        } else {
            mNfcAdapter.enableReaderMode(this,
                    new NfcAdapter.ReaderCallback() {
                        // The platform calls this on a thread other than the main thread for each
                        // NFC-A tag; it only stores and logs the tag unless a scan is armed.
                        @Override
                        public void onTagDiscovered(Tag tag) {
                            mTag = tag;
                            String[] tech = mTag.getTechList();
                            for (String s : tech) {
                                Log.e(TAG, "mTag  =  " + s);
                            }
                            // The flag is cleared before the slow write, so a second discovery
                            // during it does not start another write; writeTag may set it again
                            // when the tag lacks NDEF.
                            if (startScan) {
                                startScan = false;
                                Log.e(TAG, "写标签标签成功..............................." + writeTag());
                            }
                        }
                    }, READER_FLAGS, options);
        }
    }

    private void initView() {
        rbHome = $(R.id.rb_home_btn);
        rbSaved = $(R.id.rb_save_btn);
        rbMine = $(R.id.rb_mine_btn);

        rbHome.setOnClickListener(this);
        rbSaved.setOnClickListener(this);
        rbMine.setOnClickListener(this);
    }

    private void initFragment() {
        fragments = new ArrayList<>();
        homeFragment = new HomeFragment();
        savedFragment = new SavedFragment();
        mineFragment = new MineFragment();
        fragments.add(homeFragment);
        fragments.add(savedFragment);
        fragments.add(mineFragment);
        // Home is shown first via replace; commitAllowingStateLoss lets the commit run even after
        // state has been saved.
        mCurrFragment = fragments.get(0);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, mCurrFragment);
        ft.commitAllowingStateLoss();
        // A device pick checks NFC availability, stores the position in type, arms startScan and
        // opens a bottom dialog. Tapping outside cannot close the dialog, and its cancel callback
        // disarms the scan.
        homeFragment.setOnDeviceListener(new HomeFragment.OnDeviceClickListener() {
            @Override
            public void onClick(int position) {
                if (mNfcAdapter == null) {
                    Toast.makeText(mContext, "手机不支持NFC功能", Toast.LENGTH_SHORT).show();
                } else {
                    if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
                        Toast.makeText(mContext, "请在系统设置中先启用NFC功能", Toast.LENGTH_SHORT).show();
                        Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(setnfc);
                    } else {
                        type = position;
                        startScan = true;
                        popWindow = new BottomDialog(mContext, R.style.ShareDialog);
                        popWindow.setText("已准备好扫描", "");
                        popWindow.setOnCancelListener(new BottomDialog.OnCancelListener() {
                            @Override
                            public void dismiss() {
                                startScan = false;
                            }
                        });
                        popWindow.setCanceledOnTouchOutside(false);
                        popWindow.show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // switchContent swaps the fragment; the other two tab buttons are unchecked here by hand
        // so only the tapped one stays checked.
        switch (v.getId()) {
            case R.id.rb_home_btn:
                switchContent(fragments.get(0), R.id.content);
                rbSaved.setChecked(false);
                rbMine.setChecked(false);
                break;
            case R.id.rb_save_btn:
                switchContent(fragments.get(1), R.id.content);
                rbHome.setChecked(false);
                rbMine.setChecked(false);
                break;
            case R.id.rb_mine_btn:
                switchContent(fragments.get(2), R.id.content);
                rbHome.setChecked(false);
                rbSaved.setChecked(false);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the reply after writeTag on the reader thread: four transceive calls are merged, the
     * first four characters dropped, and the result posted as code 8. On an IOException it closes
     * NfcA and posts 10 so the main thread tries once more; if the close also fails it posts 1.
     */
    private void readTag() {//写完标签有可能就要立即读取标签，读取的话需要用到NfcA
        NfcA nfcA = NfcA.get(mTag);
        if (!nfcA.isConnected()) {
            try {
                nfcA.connect();//连接NFC，注意，有可能连接失败，NFC标签看的太快的话
                Log.e(TAG, "TIME OUT = " + nfcA.getTimeout());
                byte[] command = new byte[]{};
                byte[] reply1 = nfcA.transceive(command);
                byte[] reply2 = nfcA.transceive(command);
                byte[] reply3 = nfcA.transceive(command);
                byte[] reply4 = nfcA.transceive(command);

                String str = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                // After the four characters are dropped, the string must start with EB90 for
                // parsingData to accept it.
                str = str.substring(4);
                Log.e(TAG, "" + str);
                android.os.Message message = new android.os.Message();
                message.what = 8;
                message.obj = str;
                mHandler.sendMessage(message);
            } catch (IOException e) {//连接或读取标签可能抛出异常
                e.printStackTrace();
                Log.e(TAG, "IOException = " + e.getMessage());
                try {
                    nfcA.close();
                    Log.e(TAG, "  nfcA.close() ");
                    mHandler.sendEmptyMessage(10);//如果读失败，再重新连接一次
                } catch (IOException e2) {
                    e2.printStackTrace();
                    Log.e(TAG, "IOException2 = " + e2.getMessage());
                    mHandler.sendEmptyMessage(1);
                }
            }
        } else {
            try {
                byte[] command = new byte[]{};
                byte[] reply1 = nfcA.transceive(command);
                byte[] reply2 = nfcA.transceive(command);
                byte[] reply3 = nfcA.transceive(command);
                byte[] reply4 = nfcA.transceive(command);
                String str = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                str = str.substring(4);
                Log.e(TAG, "" + str);
                android.os.Message message = new android.os.Message();
                message.what = 8;
                message.obj = str;
                mHandler.sendMessage(message);
            } catch (IOException e) {//transceive方法读取标签IO操作，可能抛出异常
                e.printStackTrace();
                try {
                    nfcA.close();
                    Log.e(TAG, "  nfcA.close() ");
                    mHandler.sendEmptyMessage(10);//如果读失败，再重新连接一次
                } catch (IOException e2) {
                    e2.printStackTrace();
                    mHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Builds one well-known-TNF record with empty type and id whose payload is the command;
     * sendMsg is only given 9 here, so byte 3 is 0x09.
     */
    private NdefRecord createRecord() {
        mSendMsg = new byte[8];
        sendMsg(9);
        Log.d(TAG, "" + NFCUtil.printHexBinary(mSendMsg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[]{}, new byte[]{}, mSendMsg);
    }

    /**
     * Fills mSendMsg with three fixed header bytes, a command byte from 1 to 9 (left 0 otherwise),
     * bytes 4 and 5 as 0x08 and 0x00, byte 6 from the field this.type, and a checksum. The
     * parameter shadows the field, which is why byte 6 reads this.type.
     */
    private void sendMsg(int type) {
        mSendMsg[0] = (byte) 0xEB;//协议头固定
        mSendMsg[1] = (byte) 0x90;//协议头固定
        mSendMsg[2] = (byte) 0xF0;//协议头固定
        if (type == 1) {
            mSendMsg[3] = (byte) 0x01;
        } else if (type == 2) {
            mSendMsg[3] = (byte) 0x02;
        } else if (type == 3) {
            mSendMsg[3] = (byte) 0x03;
        } else if (type == 4) {
            mSendMsg[3] = (byte) 0x04;
        } else if (type == 5) {
            mSendMsg[3] = (byte) 0x05;
        } else if (type == 6) {
            mSendMsg[3] = (byte) 0x06;
        } else if (type == 7) {
            mSendMsg[3] = (byte) 0x07;
        } else if (type == 8) {
            mSendMsg[3] = (byte) 0x08;
        } else if (type == 9) {
            mSendMsg[3] = (byte) 0x09;
        }
        mSendMsg[4] = (byte) 0x08;
        mSendMsg[5] = (byte) 0x00;
        if (this.type == 0) {
            mSendMsg[6] = (byte) 0x01;
        } else if (this.type == 1) {
            mSendMsg[6] = (byte) 0x02;
        } else if (this.type == 2) {
            mSendMsg[6] = (byte) 0x03;
        }
        // The checksum is the sum of bytes 0 to 6 kept to 8 bits. For command 9 and type 0:
        // 0xEB+0x90+0xF0+0x09+0x08+0x00+0x01 = 637, and 637 mod 256 = 125, so byte 7 is 0x7D;
        // signed byte arithmetic gives the same low byte.
        mSendMsg[7] = (byte) (mSendMsg[0] + mSendMsg[1] + mSendMsg[2] + mSendMsg[3] + mSendMsg[4] + mSendMsg[5] + mSendMsg[6]);
    }

    /**
     * Runs on the reader thread. With NDEF it connects, posts 2, writes, closes, sleeps delayTime
     * and calls readTag; it returns true even when the write throws, since the inner catches
     * report through message 1. Without NDEF it does three raw transceive calls, logs two replies,
     * re-arms startScan and returns false. A failed connect or an interrupted sleep reaches the
     * outer catch, posts 1 and returns false.
     */
    public boolean writeTag() { //写NFC标签

        NdefRecord uriRecord = createRecord();
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{
                uriRecord
        });

        try {
            Ndef ndef = Ndef.get(mTag);
            if (ndef != null) {
                Log.e(TAG, "ndef != null");
                //判断NFC标签是否被支持需要写NDEF标签，
                ndef.connect();//连接NFC标签
                mHandler.sendEmptyMessage(2);
                try {
                    ndef.writeNdefMessage(ndefMessage);//写标签
                    ndef.close();//如果想再次读取标签，需要重新连接标签，否则IO操作可能失败，抛出异常：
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
                return true;
            } else {
                Log.e(TAG, "ndef == null");
                NfcA nfcA = NfcA.get(mTag);
                if (!nfcA.isConnected()) {
                    nfcA.connect();//连接NFC，注意，有可能连接失败，NFC标签看的太快的话
                    Log.e(TAG, "");
                }
                byte[] command = new byte[]{};

                byte[] reply1 = nfcA.transceive(command);
                byte[] reply2 = nfcA.transceive(command);
                nfcA.transceive(command);

                Log.e(TAG, "" + NFCUtil.printHexBinary(reply1));
                Log.e(TAG, "" + NFCUtil.printHexBinary(reply2));

                // Re-armed so the same tag is handled again on its next discovery.
                startScan = true;
            }
        } catch (Exception e) {//ndef标签被支持并被连接后，IO操作可能抛出异常
            mHandler.sendEmptyMessage(1);
            Log.e(TAG, "Exception = " + e.getMessage() + " ,, " + e.getLocalizedMessage() + " ,, ");
        }
        return false;
    }

    /**
     * Turns the payload into a hex string for parsingData; any exception, including one thrown
     * inside parsingData, is rethrown as an IllegalArgumentException without its cause.
     */
    public void parseTextRecord(NdefRecord ndefRecord) {
        try {
            String textRecord = NFCUtil.printHexBinary(ndefRecord.getPayload());
            Log.e(TAG, "textRecord = " + textRecord);
            parsingData(textRecord);
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Takes a hex string with two characters per byte. It must be longer than 10 characters, start
     * with EB90 and have 00 at characters 14 to 16; otherwise the scan ends with a failure toast.
     * The first 16 characters, eight bytes, are then dropped, and the rest must hold at least 106
     * characters.
     */
    private void parsingData(String textRecord) {
        int length = textRecord.length();
        Log.e(TAG, "length = " + length);
        if (length > 10) {
            String head = textRecord.substring(0, 4);
            if ("EB90".equals(head)) {//判断是否同协议头
                if ("00".equals(textRecord.substring(14, 16))) {
                    startScan = false;
                    textRecord = textRecord.substring(16, length);
                    if (textRecord.length() >= 106) {
                        // Characters 4 to 12 of the body, four bytes, give the device id; it is
                        // used as an extra, as the record id and as a preference key suffix.
                        String id = textRecord.substring(4, 12);
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                        // The details screen is started with pos and deviceId before the record is
                        // stored below.
                        Intent intent = new Intent(this, DeviceDetailsActivity.class);
                        intent.putExtra("pos", type);
                        intent.putExtra("deviceId", id);//设置序列号
                        mContext.startActivity(intent);

                        // Fixed-width fields follow: four characters, two bytes, at 12, 40 and 44;
                        // eight characters, four bytes, elsewhere; the last field ends at 104.
                        String volStr = textRecord.substring(12, 16);
                        String curStr = textRecord.substring(16, 24);
                        String nwStr = textRecord.substring(24, 32);
                        String mwStr = textRecord.substring(32, 40);
                        String raStr = textRecord.substring(40, 44);
                        String yStr = textRecord.substring(44, 48);
                        String aleStr = textRecord.substring(48, 56);
                        String almStr = textRecord.substring(56, 64);
                        String altStr = textRecord.substring(64, 72);
                        String n24Str = textRecord.substring(72, 80);
                        String n7Str = textRecord.substring(80, 88);
                        String n15Str = textRecord.substring(88, 96);
                        String n30Str = textRecord.substring(96, 104);
                        // Each field is decoded by NFCUtil, parsed as a double and scaled by 0.1,
                        // 0.01 or 0.001 before formatting; a decoded 2205 here becomes 220.5. A
                        // decoded value that Double.parseDouble cannot read throws
                        // NumberFormatException.
                        String vol = NFCUtil.format1(Double.parseDouble(NFCUtil.decodeHexString(volStr)) * 0.1);
                        String cur = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(curStr)) * 0.001);
                        String nw = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(nwStr)) * 0.001);
                        String mw = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(mwStr)) * 0.001);
                        String ra = NFCUtil.format2(Double.parseDouble(NFCUtil.decodeHexString(raStr)) * 0.01);
                        // Only this field goes through parseHex4 instead of decodeHexString and
                        // parseDouble, then it is scaled by 0.01.
                        String y = NFCUtil.format2(NFCUtil.parseHex4(yStr) * 0.01);
                        String ale = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(aleStr)) * 0.001);
                        String alm = NFCUtil.format2(Double.parseDouble(NFCUtil.decodeHexString(almStr)) * 0.01);
                        // This field is not scaled, only formatted by format0.
                        String alt = NFCUtil.format0(Double.parseDouble(NFCUtil.decodeHexString(altStr)));
                        String n24 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(n24Str)) * 0.001);
                        String n7 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(n7Str)) * 0.001);
                        String n15 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(n15Str)) * 0.001);
                        String n30 = NFCUtil.format3(Double.parseDouble(NFCUtil.decodeHexString(n30Str)) * 0.001);
                        MeterDataInfo data = new MeterDataInfo();
                        data.setDeviceId(id);
                        data.setDeviceType(type);
                        data.setVol(vol);
                        data.setCur(cur);
                        data.setNw(nw);
                        data.setMw(mw);
                        data.setRa(ra);
                        data.setY(y);
                        data.setAle(ale);
                        data.setAlm(alm);
                        data.setAlt(alt);
                        data.setN24(n24);
                        data.setN7(n7);
                        data.setN15(n15);
                        data.setN30(n30);
                        // The device name comes from the label_data preferences under DEVICE_NAME
                        // plus id, and is empty if none was saved.
                        data.setDeviceName(PreferenceHelper.get(mContext, "label_data", "DEVICE_NAME" + id, ""));
                        String data1 = new Gson().toJson(data);
                        // Stored as JSON in NFC_BEAN under DEVICE_INFO plus id, so a later read of
                        // the same device overwrites the earlier entry.
                        PreferenceHelper.put(mContext, "NFC_BEAN", "DEVICE_INFO" + id, data1);
                        popWindow.dismiss();
                    } else {
                        popWindow.dismiss();
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The byte at characters 14 to 16 was not 00: disarm and close the dialog.
                    startScan = false;
                    popWindow.dismiss();
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                }
            } else {
                startScan = false;
                popWindow.dismiss();
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            startScan = false;
            popWindow.dismiss();
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reader mode is turned off whenever the activity leaves the foreground, so tags are handled
     * only while this screen is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            Log.e(TAG, "disableReaderMode");
            mNfcAdapter.disableReaderMode(this);//退出NFC监听
        }
    }
}
