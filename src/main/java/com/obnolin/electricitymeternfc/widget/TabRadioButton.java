/*
 * Adds no behaviour to RadioButton and offers only the two-argument constructor that layout
 * inflation uses.
 */
package com.obnolin.electricitymeternfc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 底部导航按钮
 */
public class TabRadioButton extends RadioButton {

    public TabRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
