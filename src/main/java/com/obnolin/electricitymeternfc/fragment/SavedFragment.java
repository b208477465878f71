/*
 * Shows the saved meter devices read from the NFC_BEAN preference store as a list, or a no-data
 * layout when the store is empty. initView binds the views and fills the shared list through
 * loadData, then creates the adapter over that same list. Later reloads only refill the list and
 * notify the adapter. loadData runs again in onResume and whenever the fragment is shown after
 * being hidden, and tapping a row opens the details screen with that row's stored meter data.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.activity.DeviceDetailsActivity;
import com.obnolin.electricitymeternfc.adapter.SavedDeviceAdapter;
import com.obnolin.electricitymeternfc.base.BaseFragment;
import com.obnolin.electricitymeternfc.bean.MeterDataInfo;
import com.obnolin.electricitymeternfc.bean.SavedDeviceInfo;
import com.obnolin.electricitymeternfc.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @describe 已保存设备
 */
public class SavedFragment extends BaseFragment {
    /**
     * 无数据
     */
    private RelativeLayout rlNoData;

    /**
     * 设备列表
     */
    private ListView mDeviceListView;

    /**
     * 适配器
     */
    private SavedDeviceAdapter mAdapter;

    /**
     * 列表数据
     */
    private List<SavedDeviceInfo> list;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment system adds the
        // returned root view itself.
        View mRootView = inflater.inflate(R.layout.fragment_saved, container, false);
        //设置状态栏和布局view顶部间距
        setStatusBarColor(mRootView, R.id.tv_status_bar, Color.TRANSPARENT);
        //初始化
        initView(mRootView);
        return mRootView;
    }


    /**
     * 初始化
     * @param view 根布局view
     */
    private void initView(View view) {
        rlNoData = view.findViewById(R.id.rl_no_data);
        mDeviceListView = view.findViewById(R.id.lv_device_list);
        list = new ArrayList<>();
        //初始化数据
        loadData();
        mAdapter = new SavedDeviceAdapter(mContext, list);
        mDeviceListView.setAdapter(mAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("nfc_log", "JUMP");
                Intent intent = new Intent(getActivity(), DeviceDetailsActivity.class);
                // Rows follow the order of list, so the clicked position picks the matching saved
                // entry; the extras carry the whole record, its device type under "pos" and its
                // device id.
                MeterDataInfo dataInfo = list.get(position).getDataInfo();
                intent.putExtra("MeterDataInfo", dataInfo);
                intent.putExtra("pos", dataInfo.getDeviceType());
                intent.putExtra("deviceId", dataInfo.getDeviceId());
                startActivity(intent);
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Cleared first so repeated calls from onResume and onHiddenChanged replace the earlier
        // rows instead of appending duplicates.
        list.clear();
        Map<String, ?> all = PreferenceHelper.getAll(mContext, "NFC_BEAN");
        if (all.size() > 0) {
            //有数据
            rlNoData.setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.VISIBLE);
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // Each value in this preference file is read as a JSON string of a MeterDataInfo;
                // a value of any other type would fail this cast.
                String json = (String) entry.getValue();
                MeterDataInfo dataInfo = new Gson().fromJson(json, MeterDataInfo.class);
                // Types 0, 1 and 2 each get a fixed model label and keep their type number, and a
                // blank name becomes 设备未命名; an entry with any other type is not added to the list.
                int deviceType = dataInfo.getDeviceType();
                if (deviceType == 0) {
                    //计量插座
                    SavedDeviceInfo info = new SavedDeviceInfo();
                    if (TextUtils.isEmpty(dataInfo.getDeviceName())) {
                        info.setDeviceName("设备未命名");
                    } else {
                        info.setDeviceName(dataInfo.getDeviceName());
                    }
                    info.setDeviceDetails("计量插座(P26A-10N)");
                    info.setType(0);
                    info.setDataInfo(dataInfo);
                    list.add(info);
                } else if (deviceType == 1) {
                    //计量插座
                    SavedDeviceInfo info = new SavedDeviceInfo();
                    if (TextUtils.isEmpty(dataInfo.getDeviceName())) {
                        info.setDeviceName("设备未命名");
                    } else {
                        info.setDeviceName(dataInfo.getDeviceName());
                    }
                    info.setDeviceDetails("计量插座(P26A-10PN)");
                    info.setType(1);
                    info.setDataInfo(dataInfo);
                    list.add(info);
                } else if (deviceType == 2) {
                    //计量插座
                    SavedDeviceInfo info = new SavedDeviceInfo();
                    if (TextUtils.isEmpty(dataInfo.getDeviceName())) {
                        info.setDeviceName("设备未命名");
                    } else {
                        info.setDeviceName(dataInfo.getDeviceName());
                    }
                    info.setDeviceDetails("计量插座(P26A-16N)");
                    info.setType(2);
                    info.setDataInfo(dataInfo);
                    list.add(info);
                }
            }
            // On the first call, from initView, the adapter does not exist yet and is built
            // afterwards over the already filled list; on later calls it is told to redraw.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            //无数据
            mDeviceListView.setVisibility(View.GONE);
            rlNoData.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the user comes back to this screen, for example after closing the details
        // activity.
        loadData();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // With show/hide transactions onResume is not called again, so the list is reloaded each
        // time the fragment becomes visible.
        if (!hidden) {
            loadData();
        }
    }
}
