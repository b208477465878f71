/*
 * Gives fragments their host as both Context and Activity, captured in onAttach, and a status bar
 * spacer helper that looks the view up under the fragment's root.
 */
package com.obnolin.electricitymeternfc.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

    protected Context mContext;
    protected Activity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast requires the host to be an Activity.
        mActivity = (Activity) context;
    }

    /**
     * 状态栏占位view：高度为状态栏高度，背景为color
     */
    protected void setStatusBarColor(View root, int id, int color) {
        BaseNfcActivity.fillStatusBar(root.findViewById(id), color);
    }
}
