/*
 * Home screen: a carousel of images whose taps open an in-app web page, a grid of three fixed
 * meter entries whose taps go to an outside listener, and a more-devices section shown only after
 * a fixed cut-off time. Unlike the device fragments, onCreateView inflates a fresh view on each
 * call and rebuilds everything through initView. The carousel is a child fragment found by id in
 * the layout and removed again in onDestroyView. The host must call setOnDeviceListener before the
 * grid is tapped, because the forwarding click handler does not check for null.
 */
package com.obnolin.electricitymeternfc.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.obnolin.electricitymeternfc.R;
import com.obnolin.electricitymeternfc.activity.WebViewActivity;
import com.obnolin.electricitymeternfc.adapter.DeviceListAdapter;
import com.obnolin.electricitymeternfc.base.BaseFragment;
import com.obnolin.electricitymeternfc.bean.MeterInfo;
import com.obnolin.electricitymeternfc.utils.DateUtil;
import com.obnolin.electricitymeternfc.widget.NoScrollGridView;
import com.obnolin.electricitymeternfc.widget.carousel.CarouselFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    private CarouselFragment mAdFragment;
    private TextView tvTitle;
    private NoScrollGridView mDeviceList;
    private DeviceListAdapter mAdapter;
    public OnDeviceClickListener mListener;
    private ImageView ivMoreDevice;
    private LinearLayout llAd;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The carousel is declared in the layout, so it is looked up through the child fragment
        // manager rather than created here.
        mAdFragment = (CarouselFragment)
                getChildFragmentManager().findFragmentById(R.id.fragment_ad);
        Object[] datas = new Object[]{"123", "123", "123"};

        List<Bitmap> bitmaps = new ArrayList<>();
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad1);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad2);
        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad3);
        Bitmap bitmap4 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad4);
        // Six entries from four images in the order 4, 1, 2, 3, 4, 1; images 4 and 1 each appear
        // twice as the same Bitmap object, so every image is decoded only once.
        bitmaps.add(bitmap4);
        bitmaps.add(bitmap1);
        bitmaps.add(bitmap2);
        bitmaps.add(bitmap3);
        bitmaps.add(bitmap4);
        bitmaps.add(bitmap1);

        mAdFragment.updateDatas(datas, R.drawable.selector_indicator, false,bitmaps);
        mAdFragment.setOnClickListener(new CarouselFragment.OnCarouselClickListener() {
            @Override
            public void onCarouselClick(int position) {
                String url = "http://www.company.example/";
                String title = "公司官网";
                // Positions 0 and 2 open the store page with title 公司商城; every other position
                // keeps the default site page and its title.
                if (position == 0 || position == 2) {
                    url = "https://shop.company.example/";
                    title = "公司商城";
                }
                Intent mIntent = new Intent(getActivity(), WebViewActivity.class);
                mIntent.putExtra("url", url);
                mIntent.putExtra("title", title);
                startActivity(mIntent);
            }
        });

        tvTitle = view.findViewById(R.id.tv_title);
        mDeviceList = view.findViewById(R.id.gv_device);

        // Three hard-coded entries share one display name and differ only by model code; this list
        // order is the order given to the adapter.
        List<MeterInfo> infos = new ArrayList<>();
        MeterInfo info1 = new MeterInfo();
        info1.setMeterName("计量插座");
        info1.setMeterType("P26A-10N");
        MeterInfo info2 = new MeterInfo();
        info2.setMeterName("计量插座");
        info2.setMeterType("P26A-10PN");
        MeterInfo info3 = new MeterInfo();
        info3.setMeterName("计量插座");
        info3.setMeterType("P26A-16N");
        infos.add(info1);
        infos.add(info2);
        infos.add(info3);

        mAdapter = new DeviceListAdapter(infos, mContext, mActivity, tvTitle);
        mAdapter.setListener(new DeviceListAdapter.DeviceClickListener() {
            @Override
            public void onClick(int position) {
                // Forwards the adapter's position unchanged; mListener is read at click time, so a
                // listener set after initView still gets clicks, but a click before any is set
                // throws NullPointerException.
                mListener.onClick(position);
            }
        });
        mDeviceList.setAdapter(mAdapter);

        ivMoreDevice = view.findViewById(R.id.iv_more_device);
        llAd = view.findViewById(R.id.ll_ad);

        // DateUtil's result is multiplied by 1000 to compare with milliseconds, so it is treated
        // as seconds; 1000L keeps the product in long arithmetic.
        if(System.currentTimeMillis()>(DateUtil.commonChangeUnixDate("yyyy-MM-dd","2022-07-09")*1000L)){
            ivMoreDevice.setVisibility(View.VISIBLE);
            llAd.setVisibility(View.VISIBLE);
            // The image is decoded and rounded only when the section is shown; the corner radius
            // of 10 is in pixels.
            Bitmap map = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.img_device_more);
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory
                    .create(getResources(), map);
            roundedDrawable.setCornerRadius(10);
            roundedDrawable.setAntiAlias(true);
            ivMoreDevice.setImageDrawable(roundedDrawable);
        }else{
            ivMoreDevice.setVisibility(View.GONE);
            llAd.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field stays null when the lookup finds no fragment; commitAllowingStateLoss lets the
        // removal proceed even after state has been saved, where commit would throw
        // IllegalStateException.
        if (mAdFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mAdFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Stores the listener that the grid click handler calls; replacing it takes effect from the
     * next click.
     */
    public void setOnDeviceListener(OnDeviceClickListener listener) {
        mListener = listener;
    }

    public interface OnDeviceClickListener {
        void onClick(int position);
    }
}
