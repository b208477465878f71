/*
 * Shows a device's detail screen: a chart fed with generated sample points, plus text views for
 * totals, recent-period figures and live readings. onCreateView inflates the layout once and
 * caches it in mRootView, so initView runs only once per fragment instance. initView fills the
 * three chart collections, hands them to the ChartView, and then looks up the text views into
 * fields.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseFragment;
import com.obnolin.electricitymeternfc.widget.ChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDataFragment extends BaseFragment {

    private View mRootView;
    private List<String> xValue = new ArrayList<>();
    private List<Integer> yValue = new ArrayList<>();
    private Map<String, Integer> value = new HashMap<>();
    private TextView tvAllTime;
    private TextView tvAllMoney;
    private TextView tvAllEle;
    private TextView tvNear24;
    private TextView tvNear7;
    private TextView tvNear15;
    private TextView tvNear30;
    private TextView tvVoltage;
    private TextView tvCurrent;
    private TextView tvNW;
    private TextView tvMW;
    private TextView tvRate;
    private TextView tvYs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view on later calls keeps initView from running again; the chart
        // lists are fields and would otherwise receive a second set of points.
        if (mRootView != null) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_device_details, container, false);
            // mRootView must be assigned before this call, because initView looks up the text
            // views through mRootView rather than through its parameter.
            initView(mRootView);
            return mRootView;
        }
    }

    private void initView(View v) {
        // Keeps only even i from 2 to 98, giving 49 x labels; each gets a random value from 10000
        // to 69999, for example i = 2 with Math.random() at 0.5 stores "2" mapped to 40000.
        for (int i = 0; i < 99; i++) {
            if ((i % 2 == 0) && i!=0) {
                xValue.add(i + "");
                value.put(i + "", (int) ((Math.random() * 60000) + 10000));
            }
        }
        // Eight y ticks, 0 to 70000 in steps of 10000, so the top tick is above the largest
        // possible random value.
        for (int i = 0; i < 8; i++) {
            yValue.add(i * 10000);
        }
        ((ChartView)v.findViewById(R.id.chartview)).setValue(value, xValue, yValue,false);

        //数值相关
        tvAllTime = mRootView.findViewById(R.id.tv_all_time);
        tvAllMoney = mRootView.findViewById(R.id.tv_all_money);
        tvAllEle = mRootView.findViewById(R.id.tv_all_ele);
        tvNear24 = mRootView.findViewById(R.id.tv_near_24);
        tvNear7 = mRootView.findViewById(R.id.tv_near_7);
        tvNear15 = mRootView.findViewById(R.id.tv_near_15);
        tvNear30 = mRootView.findViewById(R.id.tv_near_30);

        tvVoltage = mRootView.findViewById(R.id.tv_voltage);
        tvCurrent = mRootView.findViewById(R.id.tv_current);
        tvNW = mRootView.findViewById(R.id.tv_nW);
        tvMW = mRootView.findViewById(R.id.tv_mW);
        tvRate = mRootView.findViewById(R.id.tv_rate);
        tvYs = mRootView.findViewById(R.id.tv_ys);

    }
}
