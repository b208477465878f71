/*
 * Device settings screen. initView reads the screen size, binds the views, routes clicks from
 * seven of them to this fragment's onClick, and builds a single GenderDialog from that size which
 * is reused on every open. onClick switches on the view id: the over-ele row opens the dialog at
 * the bottom, the edit button swaps the panel into edit mode, and the automatic and all-light
 * options act as a two-way choice by swapping colours and icons. The root view is inflated once
 * and cached, so this setup runs once per fragment instance.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.base.BaseFragment;
import com.obnolin.electricitymeternfc.widget.GenderDialog;

public class DeviceSetFragment extends BaseFragment implements View.OnClickListener {

    private View mRootView;
    private TextView tvAutoMaticEdit;
    private TextView tvEdit;
    private TextView tvCancel;
    private TextView tvSubmit;
    private RelativeLayout rlLightEdit;
    private RelativeLayout rlOverEle;
    private LinearLayout llAllLight;
    private TextView tvAllLight;
    private ImageView ivAllLight;
    private LinearLayout llAutoMatic;
    private TextView tvAutoMatic;
    private ImageView ivAutoMatic;
    private int width;
    private int height;
    private GenderDialog genderDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView != null) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_device_setting, container, false);
            initView(mRootView);
            return mRootView;
        }
    }

    /**
     * Needs mActivity from BaseFragment to be set, since both the window manager and the dialog's
     * context come from it.
     */
    private void initView(View view) {
        // getMetrics fills dm with the default display's size in pixels; width and height are read
        // only here, so a later rotation does not update them.
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 屏幕宽度（像素）
        width = dm.widthPixels;
        // 屏幕高度（像素）
        height = dm.heightPixels;

        tvAutoMaticEdit = view.findViewById(R.id.tv_automatic_edit);
        tvEdit = view.findViewById(R.id.tv_edit);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvSubmit = view.findViewById(R.id.tv_submit);
        rlLightEdit = view.findViewById(R.id.rl_light_edit);
        rlOverEle = view.findViewById(R.id.rl_over_ele);
        llAllLight = view.findViewById(R.id.ll_all_light);
        tvAllLight = view.findViewById(R.id.tv_all_light);
        ivAllLight = view.findViewById(R.id.iv_all_light);
        llAutoMatic = view.findViewById(R.id.ll_automatic);
        tvAutoMatic = view.findViewById(R.id.tv_automatic);
        ivAutoMatic = view.findViewById(R.id.iv_automatic);

        rlOverEle.setOnClickListener(this);
        llAutoMatic.setOnClickListener(this);
        llAllLight.setOnClickListener(this);
        tvAutoMaticEdit.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Built after width and height are known, because the dialog receives them in its
        // constructor.
        genderDialog = new GenderDialog(mActivity, width, height);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_over_ele:
                // Gravity is set on each open before show, pinning the dialog to the bottom
                // centre; the argument 3 is passed to GenderDialog.show as given.
                genderDialog.getWindow().setGravity(Gravity.CENTER | Gravity.BOTTOM);
                genderDialog.show(3);
                break;
            case R.id.tv_edit:
                // Enters edit mode: both edit triggers hide, the light edit panel appears, and the
                // cancel and submit buttons show.
                tvAutoMaticEdit.setVisibility(View.GONE);
                rlLightEdit.setVisibility(View.VISIBLE);
                tvEdit.setVisibility(View.GONE);
                tvCancel.setVisibility(View.VISIBLE);
                tvSubmit.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_automatic:
                // Selecting automatic gives it color_tab_bg and icon_select while all-light falls
                // back to color_text_edit and icon_unselect; the next case mirrors this, so after
                // either click exactly one option looks selected.
                tvAllLight.setTextColor(getResources().getColor(R.color.color_text_edit));
                tvAutoMatic.setTextColor(getResources().getColor(R.color.color_tab_bg));
                ivAllLight.setImageResource(R.mipmap.icon_unselect);
                ivAutoMatic.setImageResource(R.mipmap.icon_select);
                break;
            case R.id.ll_all_light:
                tvAllLight.setTextColor(getResources().getColor(R.color.color_tab_bg));
                tvAutoMatic.setTextColor(getResources().getColor(R.color.color_text_edit));
                ivAllLight.setImageResource(R.mipmap.icon_select);
                ivAutoMatic.setImageResource(R.mipmap.icon_unselect);
                break;
        }
    }
}
