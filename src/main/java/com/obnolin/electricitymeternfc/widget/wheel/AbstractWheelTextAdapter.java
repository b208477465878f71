/*
 * WheelView asks for getItemsCount and then getItem for each visible index, passing back the view
 * it got last time so one inflated view is rebound repeatedly.
 */
package com.obnolin.electricitymeternfc.widget.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文本滚轮的适配器: 子类提供条目数和每项文字, 条目视图由 itemResource 布局生成。
 */
public abstract class AbstractWheelTextAdapter {

    protected LayoutInflater inflater;
    protected int itemResource;
    protected int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource) {
        this.itemResource = itemResource;
        inflater = LayoutInflater.from(context);
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * 条目布局中显示文字的 TextView 的 id, 0 表示布局根就是 TextView
     */
    public void setItemTextResource(int id) {
        itemTextResource = id;
    }

    /**
     * convertView is reused when given; the text goes to the view with itemTextResource if it is a
     * TextView, else to the root if the root is a TextView, else nothing is set.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemResource, parent, false);
        }
        TextView textView = null;
        if (itemTextResource != 0) {
            View v = convertView.findViewById(itemTextResource);
            if (v instanceof TextView) {
                textView = (TextView) v;
            }
        }
        if (textView == null && convertView instanceof TextView) {
            textView = (TextView) convertView;
        }
        if (textView != null) {
            CharSequence text = getItemText(index);
            // Null text is shown as empty so a reused view does not keep the previous item's text.
            textView.setText(text == null ? "" : text);
        }
        return convertView;
    }
}
