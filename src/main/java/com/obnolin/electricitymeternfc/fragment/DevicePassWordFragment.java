/*
 * Shows the device password screen by inflating its layout; no views are looked up or wired here.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseFragment;

public class DevicePassWordFragment extends BaseFragment {

    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and returned on later onCreateView calls, so the same view
        // hierarchy is reused while this fragment instance lives.
        if (mRootView != null) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_device_pwd, container, false);
            return mRootView;
        }
    }
}
