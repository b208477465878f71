/*
 * Displays saved devices as rows of name and details text, inflating item_saved_device only when
 * the list view has no recycled row to reuse.
 */
package com.obnolin.electricitymeternfc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.bean.SavedDeviceInfo;

import java.util.List;

/**
 * 已保存设备列表
 */
public class SavedDeviceAdapter extends BaseAdapter {

    private Context mContext;
    private List<SavedDeviceInfo> mList;

    /**
     * The list is kept by reference, not copied, so the owner edits it and then calls
     * notifyDataSetChanged to refresh.
     */
    public SavedDeviceAdapter(Context context, List<SavedDeviceInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The row's position doubles as its id, so ids are not stable when entries are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_saved_device, parent, false);
        }
        SavedDeviceInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(info.getDeviceName());
        ((TextView) convertView.findViewById(R.id.tv_device_details)).setText(info.getDeviceDetails());
        return convertView;
    }
}
