/*
 * Subclasses call setContentView with a layout id to trigger initView, initData and setListener in
 * that order; other setContentView overloads skip these hooks.
 */
package com.obnolin.electricitymeternfc.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * 设置布局后立即初始化控件、数据和监听，show之前即可使用控件
 */
public abstract class AbsDialog extends Dialog {

    public AbsDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Calling setContentView again runs all three hooks again.
        initView();
        initData();
        setListener();
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void setListener();
}
