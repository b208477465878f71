/*
 * Binds a list of MeterInfo entries to a grid, one item_device view per entry showing its name and
 * type, and forwards taps on an item to the DeviceClickListener by position.
 */
package com.obnolin.electricitymeternfc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.bean.MeterInfo;

import java.util.List;

/**
 * 首页设备型号网格
 */
public class DeviceListAdapter extends BaseAdapter {

    private List<MeterInfo> mList;
    private Context mContext;
    private DeviceClickListener mListener;

    /**
     * Only the list and context are kept; the list is held by reference, so changes the caller
     * makes appear after notifyDataSetChanged.
     */
    public DeviceListAdapter(List<MeterInfo> list, Context context, Activity activity, TextView title) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        }
        MeterInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_meter_name)).setText(info.getMeterName());
        ((TextView) convertView.findViewById(R.id.tv_meter_type)).setText(info.getMeterType());
        // The listener is set again on every bind so a recycled view reports its current position,
        // not the one it was first built for; setListener must have been called before any tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(position);
            }
        });
        return convertView;
    }

    public void setListener(DeviceClickListener listener) {
        mListener = listener;
    }

    public interface DeviceClickListener {
        void onClick(int position);
    }
}
