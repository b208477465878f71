package com.obnolin.electricitymeternfc.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.widget.wheel.AbstractWheelTextAdapter;
import com.obnolin.electricitymeternfc.widget.wheel.OnWheelChangedListener;
import com.obnolin.electricitymeternfc.widget.wheel.WheelView;

/**
 * Bottom-anchored wheel picker over the fixed values in voltages. Callers read the choice through
 * getSelectedIndex, which returns a position, not the value.
 */
public class GenderDialog extends AbsDialog implements View.OnClickListener {

    private static int theme = R.style.iphoneDialog;

    private TextView tvCancel;
    private TextView tvConfirm;
    private WheelView wheelView;
    private TextView tvTitle;

    /**
     * Wheel entries in display order. getSelectedIndex returns an index into this array, so
     * reordering or inserting entries changes what existing callers receive.
     */
    private String[] voltages = {"140", "160", "180", "200", "220", "240", "260"};
    /**
     * ARGB shadow colors for the wheel. Alpha falls from EF to CF to 3F, top to bottom.
     */
    protected int TOP_COLOR = 0xEFFFFFFF;
    protected int CENTER_COLOR = 0xCFFFFFFF;
    protected int BOTTOM_CENTER = 0x3FFFFFFF;
    private CountriesAdapter mAdapter;

    private Activity mContext;

    public GenderDialog(Activity context, int width, int height) {
        super(context, theme);
        mContext = context;
        setContentView(R.layout.layout_dialog_birthday);

        LinearLayout linearLayout = findViewById(R.id.city_select_layout);
        // The picker area gets the full given width but only a third of the given height.
        LinearLayout.LayoutParams llt = new LinearLayout.LayoutParams(width, height / 3);
        linearLayout.setLayoutParams(llt);

    }

    @Override
    protected void initView() {
        tvTitle = findViewById(R.id.tv_area);
        tvTitle.setText("过电电压");
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_ok);
        tvCancel.setClickable(true);
        tvCancel.setFocusable(true);
        tvConfirm.setClickable(true);
        tvConfirm.setFocusable(true);
        wheelView = findViewById(R.id.wheelView_year);
        wheelView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        wheelView.setShadowColor(TOP_COLOR, CENTER_COLOR, BOTTOM_CENTER);
        mAdapter = new CountriesAdapter();
        wheelView.setViewAdapter(mAdapter);
        wheelView.setCurrentItem(0);
    }

    @Override
    protected void setListener() {
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        wheelView.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });

    }

    /**
     * position must lie in 0..voltages.length-1 (0..6 for the seven entries). It is applied without
     * animation, so the wheel opens already on that row.
     */
    public void show(int position) {
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.wheel_bg);
        window.setGravity(Gravity.BOTTOM);
        wheelView.setCurrentItem(position, false);
        show();
    }

    /**
     * Adapter for the voltage values
     */
    class CountriesAdapter extends AbstractWheelTextAdapter {

        public CountriesAdapter() {
            super(mContext, R.layout.item_wheel_text);
            setItemTextResource(R.id.question_wheel_textView);
        }

        @Override
        public int getItemsCount() {
            return voltages.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return voltages[index];
        }
    }

    /**
     * Returns the selected index, not the label's number. For example, picking "180" returns 2.
     */
    public int getSelectedIndex() {
        return wheelView.getCurrentItem();
    }


    /**
     * Both buttons only close the dialog. The selection stays readable through getSelectedIndex
     * after dismissal.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_cancel) {
            dismiss();

        } else if (i == R.id.tv_ok) {
            dismiss();


        }
    }
}
