/*
 * Profile screen with four rows: about, shop, contact phone and privacy policy. initView makes
 * this fragment the click listener of each row, and onClick dispatches on the view id. The about
 * row starts AboutActivity, and the shop row hands a web address to the system through openWeb.
 * The phone row places a call only when CALL_PHONE is already granted, and the privacy row opens a
 * bundled HTML page in WebViewActivity.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.activity.AboutActivity;
import com.obnolin.electricitymeternfc.activity.WebViewActivity;
import com.obnolin.electricitymeternfc.base.BaseFragment;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout rlAbout;//关于公司
    private TextView tvCallMe;//联系电话
    private RelativeLayout rlShop;//商城
    private RelativeLayout rlYs;//隐私协议
    /**
     * The android_asset path points into the app's assets folder, so the page loads from the
     * installed package without any network access.
     */
    private static final String ruleUrl = "file:///android_asset/yinsixieyinfc.html";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rlAbout = view.findViewById(R.id.rl_about);
        rlAbout.setOnClickListener(this);
        tvCallMe = view.findViewById(R.id.tv_call_me);
        tvCallMe.setOnClickListener(this);
        rlShop = view.findViewById(R.id.rl_shop);
        rlShop.setOnClickListener(this);
        rlYs = view.findViewById(R.id.rl_ys);
        rlYs.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_about:
                Log.e("nfc_log", "JUMP");
                mContext.startActivity(new Intent(mContext, AboutActivity.class));

                break;
            case R.id.rl_shop:
                openWeb("https://shop.company.example/");
                break;
            case R.id.tv_call_me:
                int call_permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE);
                // Without the permission only the request is made, through the host activity with
                // request code 3301; this click places no call, so the user must tap again after
                // granting.
                if (call_permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有权限，申请权限。
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 3301);
                } else {
                    callPhone("000-00000000");
                }
                break;
            //隐私协议
            case R.id.rl_ys:
                // Unlike the shop row, this page opens inside the app through WebViewActivity with
                // a fixed title.
                Intent mIntent = new Intent(getActivity(), WebViewActivity.class);
                mIntent.putExtra("title", "隐私协议");
                mIntent.putExtra("url", ruleUrl);
                startActivity(mIntent);
                break;
        }
    }

    /**
     * 直接打电话
     */
    public void callPhone(String phone) {
        // ACTION_CALL dials straight away without showing the dialer and requires CALL_PHONE,
        // which is why onClick checks the permission before calling this.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * 打开网页
     *
     * @param url 网址
     */
    public void openWeb(String url) {
        // ACTION_VIEW lets the system pick an app that can show the address, such as a browser;
        // startActivity throws ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
}
