/*
 * Wraps the pop_toast layout in a focusable full-width popup whose text is set through setText and
 * which shows centred over the anchor's window.
 */
package com.obnolin.electricitymeternfc.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;

/**
 * 名词解释弹窗，点击外部消失
 */
public class ToastPopWindow extends PopupWindow {

    private TextView tvToast;

    public ToastPopWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_toast, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tvToast = getContentView().findViewById(R.id.tv_toast);
        setOutsideTouchable(true);
        // A background drawable is needed for outside touches to dismiss the popup on older
        // Android releases; the transparent one keeps the layout's own look.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setText(String text) {
        tvToast.setText(text);
    }

    public void showPopupWindow(View anchor) {
        // The anchor only supplies the window to show in.
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
