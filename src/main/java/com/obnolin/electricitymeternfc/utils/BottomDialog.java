/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a tinted scan image, a main
 * and a secondary line of text, and a cancel button. Only the two-argument constructor inflates
 * the layout and binds the views that setText and onClick use. Pressing cancel closes the dialog
 * and then calls the registered OnCancelListener, so setOnCancelListener has to be called before
 * the dialog can be cancelled.
 */
package com.obnolin.electricitymeternfc.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.widget.ChangeColor;

public class BottomDialog extends Dialog implements View.OnClickListener {

    private TextView tvScan, tvExplain;
    public BottomDialog.OnCancelListener mListener;

    public BottomDialog(@NonNull Context context) {
        super(context);

    }

    public BottomDialog(@NonNull Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.pop_scan);
        Window window = getWindow();
        // These window attributes are set after setContentView; they stretch the dialog to screen
        // width, size it to its content and pin it to the bottom edge.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        ImageView image = findViewById(R.id.iv_pop_scan);
        tvScan = findViewById(R.id.tv_scan);
        tvExplain = findViewById(R.id.tv_explain);
        Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bg_scan, null);
        image.setImageBitmap(ChangeColor.changeColor(pic, "#5191F2"));
        TextView tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);

    }

    /**
     * 中间显示字符
     *
     * @param scan    主内容
     * @param explain 副内容
     */
    public void setText(String scan, String explain) {
        tvScan.setText(scan);
        tvExplain.setText(explain);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
            // Runs after dismiss, so the caller is notified only once the dialog is already
            // closed.
            mListener.dismiss();
        }
    }


    public void setOnCancelListener(BottomDialog.OnCancelListener listener) {
        this.mListener = listener;

    }

    public interface OnCancelListener {
        void dismiss();
    }
}
