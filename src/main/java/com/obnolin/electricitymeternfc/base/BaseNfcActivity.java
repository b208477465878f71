/*
 * Base for NFC screens: onCreate fetches the NFC adapter and loads a beep into a one-stream
 * SoundPool that onDestroy releases, and helpers swap fragments and size status bar spacers.
 * switchContent hides mCurrFragment, so that field must hold the fragment now shown.
 */
package com.obnolin.electricitymeternfc.base;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obnolin.electricitymeternfc.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 读写NFC页面的基类：NFC适配器、提示音、状态栏占位和Fragment切换
 */
public class BaseNfcActivity extends FragmentActivity {

    protected NfcAdapter mNfcAdapter;
    protected SoundPool mSoundPool;
    /**
     * key 1 为读写完成的提示音
     */
    protected Map<Integer, Integer> soundMap = new HashMap<>();
    protected Activity mActivity;
    protected Fragment mCurrFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // getDefaultAdapter returns null on devices without NFC, so mNfcAdapter may be null.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mSoundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .build();
        // SoundPool loads asynchronously; playing the stored id before loading finishes produces
        // no sound.
        soundMap.put(1, mSoundPool.load(this, R.raw.beep, 1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
    }

    public <T extends View> T $(int id) {
        return findViewById(id);
    }

    /**
     * 隐藏当前Fragment，添加或显示目标Fragment
     */
    public void switchContent(Fragment to, int containerId) {
        if (mCurrFragment == to) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (to.isAdded()) {
            ft.hide(mCurrFragment).show(to);
        } else {
            ft.hide(mCurrFragment).add(containerId, to);
        }
        // commitAllowingStateLoss lets a switch happen after state was saved without an exception,
        // at the cost of the change possibly being lost on restore.
        ft.commitAllowingStateLoss();
        mCurrFragment = to;
    }

    /**
     * 状态栏占位view：高度为状态栏高度，背景为color
     */
    protected void setStatusBarColor(int id, int color) {
        fillStatusBar(findViewById(id), color);
    }

    static void fillStatusBar(View bar, int color) {
        int resId = bar.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A missing platform dimension gives height 0; the spacer must already have layout params.
        bar.getLayoutParams().height = resId > 0 ? bar.getResources().getDimensionPixelSize(resId) : 0;
        bar.setBackgroundColor(color);
    }
}
