/*
 * Lets the user edit a meter's overload power, start power, unit price and two display switches.
 * It then writes those values, or a clear command, to the meter over NFC and reports the meter's
 * reply. Initial values arrive as string intent extras, and the dialogs and switches update the
 * fields that createRecord and sendSettingMsg pack into a 27-byte packet ending in a checksum.
 * Tapping edit or clear arms startScan and shows a bottom dialog. The reader-mode callback then
 * consumes that flag, builds the packet and calls writeTag, which writes an NDEF record, pauses
 * and reads the reply back through readTag. The callback does not run on the UI thread, so results
 * travel through mHandler as numbered messages that give sound or vibration feedback, dismiss the
 * dialog and pass the reply text to parsingData.
 */
package com.obnolin.electricitymeternfc.activity;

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
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseNfcActivity;
import com.obnolin.electricitymeternfc.utils.BottomDialog;
import com.obnolin.electricitymeternfc.utils.NFCUtil;
import com.obnolin.electricitymeternfc.utils.PhoneUtil;
import com.obnolin.electricitymeternfc.widget.MoneyDialog;
import com.obnolin.electricitymeternfc.widget.OverRateDialog;
import com.obnolin.electricitymeternfc.widget.OverRateDialog2;
import com.obnolin.electricitymeternfc.widget.StartRateDialog;

import java.io.IOException;

/*
 * 电表设置相关设置
 * */
public class SettingActivity extends BaseNfcActivity implements View.OnClickListener {
    private static final String TAG = "nfc_log";
    private TextView tvOverNum, tvStartNum;
    private TextView tvEdit, tvClear, tvTitle, tvMoneyUnit;
    private RelativeLayout rlOverRate, rlStartEle, rlMoyEle;
    private ImageView ivBack;
    private Switch swBgLight, swMc;
    /**
     * One-character flags: "0" when the matching switch is on and "1" when it is off.
     * sendSettingMsg puts them, in this order, at the front of the control bit string.
     */
    private String bgLight, mc;
    /**
     * Rebuilt as new arrays by createRecord (27 bytes) and createClearRecord (12 bytes) before
     * each write, so no bytes from an earlier packet carry over.
     */
    private byte[] mClearMsg, mSettingMsg;
    /**
     * Set by onClick before arming, and read once per tag in onTagDiscovered to pick which packet
     * to build.
     */
    private int scanType = 0;  //0 设置     1 清零
    /**
     * Seeded from intent extras and replaced only by dialog input that passes the range checks in
     * onClick.
     */
    private int startRate, overRate;
    /**
     * Unit price as a decimal: the intent value times 0.01, so an extra of "150" gives 1.5.
     */
    private double moneyUnit;
    private OverRateDialog rateDialog;
    private OverRateDialog2 rateDialog2;
    private StartRateDialog startDialog;
    private MoneyDialog moneyDialog;
    /**
     * Armed by the edit and clear buttons and by writeTag's NfcA branch. It is cleared when a tag
     * is taken, on every failure message, in every parsingData branch and when the dialog is
     * cancelled. While it is false, discovered tags and new intents are ignored.
     */
    private boolean startScan = false;
    private Context mContext;
    /**
     * Expected values are 0, 1 and 2, written as byte 1, 2 or 3 at index 6 of each packet. Type 2
     * also widens the overload limit to 4000.
     */
    private int type;  //电表类型
    /**
     * Milliseconds writeTag sleeps between closing the NDEF write and reading the reply. onCreate
     * raises it to 350 for one phone brand.
     */
    private int delayTime = 150;
    /**
     * Presence-check delay in milliseconds passed to reader mode in the options bundle.
     */
    private int findTime =  50;
    /**
     * Last tag taken by the reader callback. writeTag, readTag and the handler's 10/11 branch all
     * work on this one tag.
     */
    private Tag mTag;

    /**
     * Only NFC-A tags are polled and the platform sound is muted, so the activity gives its own
     * feedback through mSoundPool or the vibrator.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    /**
     * Created anew by each showPopWindow call. The handler cases and parsingData dismiss it, so
     * they assume a scan was started first.
     */
    private BottomDialog popWindow;
    /**
     * Created with the default constructor on the UI thread, so messages run there. Codes: 0 reads
     * the reply, 1 and 3 report a failed write, 8 carries a reply string to parse, 10 retries the
     * read after a failed connect, 11 reports a clear the tag cannot take. Any other code, in
     * practice 2, changes the dialog text.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Log.e(TAG, delayTime + "");

            if (msg.what == 0) {  //读
                readTag();
            } else if (msg.what == 1) {  //写失败
                startScan = false;
                // In silent ringer mode the phone vibrates instead of playing sound 1 from
                // soundMap.
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1);
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "",  Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {  //写异常
                startScan = false;
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1);
                }
                popWindow.dismiss();
                Toast.makeText(mContext, "",  Toast.LENGTH_SHORT).show();
            } else if (msg.what == 8) {
                if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                    NFCUtil.setVibrator(mContext);
                } else {
                    mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1);
                }
                // The reply string built by readTag or the 10 branch, already missing its first
                // four characters.
                String str = (String) msg.obj;
                parsingData(str);//读取数据
            } else if (msg.what == 10 || msg.what == 11) {  //读
                NfcA nfca = NfcA.get(mTag);
                // Message 10 comes from readTag after it closed the connection on an IOException,
                // so this reconnects and repeats the read once. A second IOException ends with
                // message 1 rather than another retry.
                if (msg.what == 10 && !nfca.isConnected()) {
                    try {
                        Log.e(TAG, "  nfcA.connect() ");
                        nfca.connect();
                        Log.e(TAG, "TIME OUT = " + nfca.getTimeout());

                        // Four exchanges make up one reply. An IOException on any of them abandons
                        // the read.
                        byte[] reply1 = nfca.transceive(new byte[] {});
                        byte[] reply2 = nfca.transceive(new byte[] {});
                        byte[] reply3 = nfca.transceive(new byte[] {});
                        byte[] reply4 = nfca.transceive(new byte[] {});

                        String strMerger = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                        // byteMerger joins the four replies into one string. The first four
                        // characters are dropped before the text is posted as message 8.
                        String str = strMerger.substring(4);
                        Log.e(TAG, str + "");
                        Message message = new Message();
                        message.what = 8;
                        message.obj = str;
                        mHandler.sendMessage(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "IOException = " + e.getMessage());
                        mHandler.sendEmptyMessage(1);
                    }
                } else {
                    // Reached for message 11, or for message 10 when the tag is already connected.
                    if (msg.what == 11) {  //写清零失败，不支持写清零
                        startScan = false;
                        if (NFCUtil.getSystemVois(mContext) == AudioManager.RINGER_MODE_SILENT) {
                            NFCUtil.setVibrator(mContext);
                        } else {
                            mSoundPool.play(soundMap.get(1), 0.5f, 0.5f, 1, 0, 1);
                        }
                        popWindow.dismiss();
                        Toast.makeText(mContext, "",  Toast.LENGTH_SHORT).show();
                    } else {  //已连接
                        try {
                            // Same four-exchange read as the branch above, without connecting
                            // first.
                            Log.e(TAG, "TIME OUT = " + nfca.getTimeout());
                            byte[] reply1 = nfca.transceive(new byte[] {});
                            byte[] reply2 = nfca.transceive(new byte[] {});
                            byte[] reply3 = nfca.transceive(new byte[] {});
                            byte[] reply4 = nfca.transceive(new byte[] {});
                            String strMerger = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                            String str = strMerger.substring(4);
                            Log.e(TAG, str + "");
                            Message message = new Message();
                            message.what = 8;
                            message.obj = str;
                            mHandler.sendMessage(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "IOException = " + e.getMessage());
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                }

            } else {  //2  开始写入
                // Posted by writeTag just before the NDEF write; switches the dialog to the
                // "reading, do not leave the device" prompt.
                popWindow.setText("", "读取中请勿离开设备");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        mContext = this;
        // The meter type picks the type byte and the overload limit; a missing extra gives 0.
        type = getIntent().getIntExtra("type", 0);
        // Phones whose brand string matches this check get a longer pause between write and
        // read-back.
        if (PhoneUtil.getPhoneBrand().contains("honor")) {
            delayTime = 350;
        }
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reader mode is turned on at each resume and off in onPause, so tags are delivered only
        // while this screen is in front.
        startReaderMode();
    }

    /**
     * 读卡模式
     */
    public void startReaderMode() {
        Bundle options = new Bundle();
        // With no adapter, only the toast appears and reader mode is never enabled, so edit and
        // clear open a dialog that no tag will answer.
        if (mNfcAdapter == null) {
            Toast.makeText(mContext, "手机不支持NFC功能", Toast.LENGTH_SHORT).show();
            return;
        }
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, findTime);
        //请求开启读卡模式
        mNfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                // Each armed tap handles one tag. The flag is cleared before the write, so repeat
                // discoveries do nothing until something arms it again.
                if (startScan) {
                    startScan = false;
                    mTag = tag;
                    if (scanType == 0) {  //设置
                        // The packet is built at discovery time from the current fields.
                        // writeTag's boolean result is only logged.
                        NdefRecord[] records = new NdefRecord[] { createRecord() };
                        NdefMessage message = new NdefMessage(records);
                        Log.e(TAG, "" + writeTag(message));
                    } else {  //清零
                        // A tag that reports no technologies gets no clear packet; message 11
                        // reports the failure on the UI thread.
                        if (mTag.getTechList().length > 0) {
                            NdefRecord[] records = new NdefRecord[] { createClearRecord() };
                            NdefMessage message = new NdefMessage(records);
                            Log.e(TAG, "" + writeTag(message));
                        } else {
                            mHandler.sendEmptyMessage(11);
                        }
                    }
                }

            }
        }, READER_FLAGS, options);
    }

    /**
     * Click debounce shared by every branch of onClick. A tap within dTime (1500 ms) of the last
     * accepted tap is dropped without updating lastTime. Example: after a tap accepted at 1000 ms,
     * a tap at 2000 ms gives time 1000 and is ignored, while one at 2600 ms passes.
     */
    private long lastTime = 0;
    private int dTime = 1500;
    private long time;

    private void initView() {
        tvOverNum = $(R.id.tv_over_num);
        tvStartNum = $(R.id.tv_start_num);
        tvMoneyUnit = $(R.id.tv_money_unit);
        tvEdit = $(R.id.tv_edit);
        tvClear = $(R.id.tv_clear);
        tvTitle = $(R.id.tv_title);
        swBgLight = $(R.id.sw_bg_light);
        ivBack = $(R.id.iv_back);
        ivBack.setOnClickListener(this);
        swMc = $(R.id.sw_mc);
        tvEdit.setOnClickListener(this);
        tvClear.setOnClickListener(this);
        swBgLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {  //选中，背光亮屏  0
                    bgLight = "0";
                } else {  //关闭背光    1
                    bgLight = "1";
                }
            }
        });
        swMc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {  //选中  0
                    mc = "0";
                } else {  //未选中     1
                    mc = "1";
                }
            }
        });
        rlOverRate = $(R.id.rl_over_ele);
        rlStartEle = $(R.id.rl_start_ele);
        rlMoyEle = $(R.id.rl_moy_ele);
        rlOverRate.setOnClickListener(this);
        rlStartEle.setOnClickListener(this);
        rlMoyEle.setOnClickListener(this);
        // The overRate, startRate, moneyUnit and set extras are required: parseInt and parseDouble
        // throw on a missing or non-numeric value.
        overRate = Integer.parseInt(getIntent().getStringExtra("overRate"));
        startRate = Integer.parseInt(getIntent().getStringExtra("startRate"));
        // Scaled by 0.01, so "150" becomes 1.5. createRecord hands it to formatDoubleTOInt with
        // 100.0 before packing.
        moneyUnit = 0.01 * Double.parseDouble(getIntent().getStringExtra("moneyUnit"));

        String set = getIntent().getStringExtra("set");
        // set is hex text for the settings byte. In the per-bit array, index 7 drives the
        // backlight switch and index 6 the nameplate switch. A null array leaves both switches and
        // flags as they were.
        byte[] bytes = NFCUtil.hexToByte(set);
        byte[] booleanArray = NFCUtil.getBooleanArray(bytes);
        if (booleanArray != null) {
            if (booleanArray[7] == 1) {  //1  背光灭屏  0 背光亮屏
                bgLight = "1";
                swBgLight.setChecked(false);
            } else {
                bgLight = "0";
                swBgLight.setChecked(true);
            }
            if (booleanArray[6] == 1) {  //铭牌显示控制位
                mc = "1";
                swMc.setChecked(false);
            } else {
                mc = "0";
                swMc.setChecked(true);
            }
        }
        tvOverNum.setText(overRate + "");
        tvStartNum.setText(startRate + "");
        tvMoneyUnit.setText(NFCUtil.format2(moneyUnit) + "");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is kept only while a scan is armed; otherwise the launch intent, with its
        // extras, stays in place.
        if (startScan) {
            setIntent(intent);
        }
    }

    /**
     * 设置组包
     */
    private void sendSettingMsg(int cmd, int over, int start, int money, String bgLight, String mc) {
        // Fills mSettingMsg in place, so it must be a fresh 27-byte array: the checksum loop also
        // adds index 26 before overwriting it. Byte 3 takes cmd only for 1 to 10 and stays 0
        // otherwise; createRecord always passes 10.
        mSettingMsg[0] = (byte) 235; //packet header
        mSettingMsg[1] = (byte) 144;  //source address
        mSettingMsg[2] = (byte) 240;  //terminal address
        if (cmd == 1) {
            mSettingMsg[3] = (byte) 1;  //start   发送控制码
        } else if (cmd == 2) {
            mSettingMsg[3] = (byte) 2;  //start   发送控制码
        } else if (cmd == 3) {
            mSettingMsg[3] = (byte) 3;  //start   发送控制码
        } else if (cmd == 4) {
            mSettingMsg[3] = (byte) 4;  //start   发送控制码
        } else if (cmd == 5) {
            mSettingMsg[3] = (byte) 5;  //start   发送控制码
        } else if (cmd == 6) {
            mSettingMsg[3] = (byte) 6;  //start   发送控制码
        } else if (cmd == 7) {
            mSettingMsg[3] = (byte) 7;  //start   发送控制码
        } else if (cmd == 8) {
            mSettingMsg[3] = (byte) 8;  //start   发送控制码
        } else if (cmd == 9) {
            mSettingMsg[3] = (byte) 9;  //start   发送控制码
        } else if (cmd == 10) {
            mSettingMsg[3] = (byte) 10;  //start   发送控制码
        }
        // Length byte equals the array size, 27.
        mSettingMsg[4] = (byte) 27;  //data table length
        mSettingMsg[5] = (byte) 0;

        // A type outside 0 to 2 leaves byte 6 at 0.
        if (type == 0) {  //电表类型
            mSettingMsg[6] = (byte) 1;
        } else if (type == 1) {
            mSettingMsg[6] = (byte) 2;
        } else if (type == 2) {
            mSettingMsg[6] = (byte) 3;
        }

        mSettingMsg[7] = (byte) 0;
        mSettingMsg[8] = (byte) 0;
        mSettingMsg[9] = (byte) 0;
        mSettingMsg[10] = (byte) 0;
        mSettingMsg[11] = (byte) 0;
        mSettingMsg[12] = (byte) 0;
        mSettingMsg[13] = (byte) 0;
        mSettingMsg[14] = (byte) 0;
        // Each value is copied at its full returned length, starting at 15, 17 and 19. A longer
        // copy is overwritten by the next copy and by the zeroing of 21 and 22, so this order
        // decides what stays. With four-byte results, 15–16, 17–18 and 19–20 keep the first two
        // bytes of over, start and money.
        byte[] over1 = NFCUtil.intToBytes4L(over);  //过载功率
        System.arraycopy(over1, 0, mSettingMsg, 15, over1.length);

        byte[] start1 = NFCUtil.intToBytes4L(start);  //起动功率
        System.arraycopy(start1, 0, mSettingMsg, 17, start1.length);
        byte[] money1 = NFCUtil.intToBytes4L(money);
        System.arraycopy(money1, 0, mSettingMsg, 19, money1.length);
        // The bit string is bgLight, then mc, then six zeros: bgLight "0" and mc "1" give
        // "01000000".
        byte control = NFCUtil.decodeBinaryString(bgLight + mc + "000000");  //背光控制和铭牌显示控制
        mSettingMsg[21] = (byte) 0;
        mSettingMsg[22] = (byte) 0;
        mSettingMsg[23] = control;// 背光、显示控制位
        mSettingMsg[24] = (byte) 0;
        mSettingMsg[25] = (byte) 0;

        // Byte additions wrap modulo 256, so the checksum is the low byte of the sum of indexes 0
        // to 25; index 26 is still 0 at this point.
        byte sum = 0;
        for (int i = 0; i < mSettingMsg.length; i++) {
            sum += mSettingMsg[i];
        }
        mSettingMsg[26] = sum;  //校验和

    }

    /**
     * Builds a new settings packet from the current fields on every call. It wraps the packet as a
     * well-known-TNF record with empty type and id, with the packet as payload.
     */
    private NdefRecord createRecord() {  //设置信息
        mSettingMsg = new byte[27];
        int money = NFCUtil.formatDoubleTOInt(moneyUnit, 100.0);
        sendSettingMsg(10, overRate, startRate, money, bgLight, mc);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mSettingMsg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mSettingMsg);
    }

    /**
     * 清零
     */
    private NdefRecord createClearRecord() {  //清零信息  恢复默认
        // A fresh array, so the checksum loop in sendClearMsg starts with index 11 at 0.
        mClearMsg = new byte[12];
        sendClearMsg(11);
        Log.e(TAG, "" + NFCUtil.printHexBinary(mClearMsg));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[0], new byte[0], mClearMsg);
    }

    private void sendClearMsg(int cmd) {
        // Same header, command and type layout as sendSettingMsg, in a 12-byte frame with no data
        // fields. Worked checksum for type 0: 235+144+240+11+12+1 = 643, whose low byte 131 is
        // stored at index 11.
        mClearMsg[0] = (byte) 235; //packet header
        mClearMsg[1] = (byte) 144;  //source address
        mClearMsg[2] = (byte) 240;  //terminal address
        if (cmd == 1) {
            mClearMsg[3] = (byte) 1;  //start   发送控制码
        } else if (cmd == 2) {
            mClearMsg[3] = (byte) 2;  //start   发送控制码
        } else if (cmd == 3) {
            mClearMsg[3] = (byte) 3;  //start   发送控制码
        } else if (cmd == 4) {
            mClearMsg[3] = (byte) 4;  //start   发送控制码
        } else if (cmd == 5) {
            mClearMsg[3] = (byte) 5;  //start   发送控制码
        } else if (cmd == 6) {
            mClearMsg[3] = (byte) 6;  //start   发送控制码
        } else if (cmd == 7) {
            mClearMsg[3] = (byte) 7;  //start   发送控制码
        } else if (cmd == 8) {
            mClearMsg[3] = (byte) 8;  //start   发送控制码
        } else if (cmd == 9) {
            mClearMsg[3] = (byte) 9;  //start   发送控制码
        } else if (cmd == 10) {
            mClearMsg[3] = (byte) 10;  //start   发送控制码
        } else if (cmd == 11) {  //清零 恢复默认
            mClearMsg[3] = (byte) 11;
        }
        mClearMsg[4] = (byte) 12;  //data table length 12
        mClearMsg[5] = (byte) 0;

        if (type == 0) {  //电表类型
            mClearMsg[6] = (byte) 1;
        } else if (type == 1) {
            mClearMsg[6] = (byte) 2;
        } else if (type == 2) {
            mClearMsg[6] = (byte) 3;
        }

        mClearMsg[7] = (byte) 0;
        mClearMsg[8] = (byte) 0;
        mClearMsg[9] = (byte) 0;
        mClearMsg[10] = (byte) 0;
        byte sum = 0;
        for (int i = 0; i < mClearMsg.length; i++) {
            sum += mClearMsg[i];
        }
        mClearMsg[11] = sum;
    }

    /**
     * 写入NFC标签
     *
     * @param message 要写入的NdefMessage
     */
    public boolean writeTag(NdefMessage message) {
        // Chooses between an NDEF write and a raw NfcA exchange. Any exception not caught inside,
        // including a failed connect, posts 3 and returns false.
        try {
            boolean isFormatable = false;
            Ndef ndef = Ndef.get(mTag);
            if (ndef == null) {
                Log.e(TAG, "ndef == null");
                // Without NDEF support, it exchanges three frames, logs two replies and re-arms
                // startScan so the next discovery tries again. It returns true without writing
                // message.
                NfcA nfca = NfcA.get(mTag);
                if (!nfca.isConnected()) {
                    nfca.connect();
                    Log.e(TAG, "");
                }
                byte[] command = {};
                byte[] reply1 = nfca.transceive(command);
                byte[] reply2 = nfca.transceive(command);
                nfca.transceive(command);
                Log.e(TAG, "" + NFCUtil.printHexBinary(reply1));
                Log.e(TAG, "" + NFCUtil.printHexBinary(reply2));
                startScan = true;
                return true;
            } else {
                ndef.connect();
                isFormatable = true;
            }
            if (isFormatable) {
                // Posts 2 to change the dialog text. The write, close, sleep and read-back then
                // all run on the reader callback's thread, and a FormatException or IOException in
                // any of them posts 1.
                mHandler.sendEmptyMessage(2);
                try {
                    ndef.writeNdefMessage(message);

                    ndef.close();
                    // Blocks this thread for delayTime ms (150, or 350 after the brand check in
                    // onCreate) before readTag.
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
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage() + " ,, " + e.getLocalizedMessage() + " ,, ");
            mHandler.sendEmptyMessage(3);
            return false;
        }
        return true;
    }

    private void readTag() {
        // Acts only when the tag is not already connected; a connected tag leaves this method
        // doing nothing. Four exchanges are merged, the first four characters dropped and the rest
        // posted as message 8. On IOException it closes the link and posts 10 so the handler
        // reconnects once; if close also throws, message 1 ends the attempt.
        NfcA nfca = NfcA.get(mTag);
        if (!nfca.isConnected()) {
            try {
                nfca.connect();
                byte[] reply1 = nfca.transceive(new byte[] {});
                byte[] reply2 = nfca.transceive(new byte[] {});
                byte[] reply3 = nfca.transceive(new byte[] {});
                byte[] reply4 = nfca.transceive(new byte[] {});

                String strMerger = NFCUtil.byteMerger(reply1, reply2, reply3, reply4);
                String str = strMerger.substring(4);
                Log.e(TAG, str + "");
                Message message = new Message();
                message.what = 8;
                message.obj = str;
                mHandler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "IOException = " + e.getMessage());
                try {
                    nfca.close();
                    mHandler.sendEmptyMessage(10);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    mHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    public String parseTextRecord(NdefRecord ndefRecord) {  //读取的信息
        // Turns the payload into hex text, runs it through parsingData and returns it. Any
        // exception, from the payload or from parsing, becomes an IllegalArgumentException with no
        // message.
        try {  //读取数据
            String strDesc = NFCUtil.printHexBinary(ndefRecord.getPayload());  //读
            Log.e(TAG, "textRecord = " + strDesc);
            parsingData(strDesc);
            return strDesc;
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    private void parsingData(String str) {  //读取数据解析
        // Reads the reply by position: characters 0–4 are the header, which must equal "EB90", 4–8
        // the command, 14–16 the status and 16 onward the data. Every branch dismisses the dialog
        // and clears startScan, differing only in the toast shown.
        int strlen = str.length();
        Log.e(TAG, "length = " + strlen);
        // Ten characters or fewer count as no usable reply.
        if (strlen > 10) {
            final String head = str.substring(0, 4);
            if ("EB90".equals(head)) {  //校验头
                String command = str.substring(4, 8);
                String status = str.substring(14, 16);
                final String data = str.substring(16, strlen);
                Log.e(TAG, "head = " + head + " , command = " + command + "" + status + " ,data = " + data);
                if ("00".equals(status)) {  //正确
                    popWindow.dismiss();
                    startScan = false;
                    // Data length only picks which success toast appears.
                    if (data.length() >= 2) {
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    popWindow.dismiss();
                    startScan = false;
                }
            } else {
                popWindow.dismiss();
                startScan = false;
                Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            popWindow.dismiss();
            startScan = false;
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_edit) {   //修改
            time = System.currentTimeMillis() - lastTime;
            if (time < dTime) {
                return;
            }
            lastTime = System.currentTimeMillis();
            startScan = true;
            // scanType 0 makes the reader callback build the settings packet from the values shown
            // now.
            scanType = 0;
            showPopWindow();
        } else if (id == R.id.tv_clear) { //清零
            time = System.currentTimeMillis() - lastTime;
            if (time < dTime) {
                return;
            }
            lastTime = System.currentTimeMillis();
            startScan = true;
            // scanType 1 selects the 12-byte clear packet.
            scanType = 1;
            showPopWindow();
        } else if (id == R.id.rl_over_ele) {
            time = System.currentTimeMillis() - lastTime;
            if (time < dTime) {
                return;
            }
            lastTime = System.currentTimeMillis();
            // Type 2 uses the second dialog and a wider limit, 1 to 4000 instead of 1 to 2500.
            // Out-of-range input only shows a toast and keeps the old overRate.
            if (type != 2) {
                rateDialog = new OverRateDialog(mContext, R.style.commonDialog_style);
                rateDialog.setSendListener(new OverRateDialog.SendListener() {
                    @Override
                    public void send(int rate) {
                        rateDialog.dismiss();
                        if (rate > 2500 || rate < 1) {
                            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                        } else {
                            overRate = rate;
                            tvOverNum.setText(overRate + "");
                        }
                    }
                });
                rateDialog.setEtHint(tvOverNum.getText().toString());
                rateDialog.show();
            } else {
                rateDialog2 = new OverRateDialog2(mContext, R.style.commonDialog_style);
                rateDialog2.setSendListener(new OverRateDialog2.SendListener() {
                    @Override
                    public void send(int rate) {
                        rateDialog2.dismiss();
                        if (rate > 4000 || rate < 1) {
                            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                        } else {
                            overRate = rate;
                            tvOverNum.setText(overRate + "");
                        }
                    }
                });
                rateDialog2.setEtHint(tvOverNum.getText().toString());
                rateDialog2.show();
            }
        } else if (id == R.id.rl_start_ele) {
            time = System.currentTimeMillis() - lastTime;
            if (time < dTime) {
                return;
            }
            lastTime = System.currentTimeMillis();
            startDialog = new StartRateDialog(mContext, R.style.commonDialog_style);
            startDialog.setSendListener(new StartRateDialog.SendListener() {
                @Override
                public void send(int rate) {
                    startDialog.dismiss();
                    // Start power accepts 0 to 1000, so 0 is allowed here while overload needs at
                    // least 1.
                    if (rate > 1000 || rate < 0) {
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    } else {
                        startRate = rate;
                        tvStartNum.setText(startRate + "");
                    }
                }
            });
            String hint = tvStartNum.getText().toString();
            startDialog.setEtHint(hint);
            startDialog.show();
        } else if (id == R.id.rl_moy_ele) {
            time = System.currentTimeMillis() - lastTime;
            if (time < dTime) {
                return;
            }
            lastTime = System.currentTimeMillis();
            moneyDialog = new MoneyDialog(mContext, R.style.commonDialog_style);
            moneyDialog.setSendListener(new MoneyDialog.SendListener() {
                @Override
                public void send(double money) {
                    moneyDialog.dismiss();
                    // Only prices of 100 or more are refused; an accepted value is shown through
                    // format2.
                    if (money >= 100) {
                        Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                    } else {
                        moneyUnit = money;
                        tvMoneyUnit.setText(NFCUtil.format2(moneyUnit) + "");
                    }
                }
            });
            moneyDialog.setEtHint(tvMoneyUnit.getText().toString());
            moneyDialog.show();
        } else if (id == R.id.iv_back) {
            finish();
        }
    }

    private void showPopWindow() {
        // A new dialog for each scan. It cannot be closed by touching outside, and its cancel
        // callback disarms startScan so a later tag is ignored.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startReaderMode in onResume; skipped when the device has no adapter.
        if (mNfcAdapter != null) {
            Log.e(TAG, "disableReaderMode");
            mNfcAdapter.disableReaderMode(this);
        }
    }
}
