/*
 * Builds its view in code: a ViewPager filling a FrameLayout with a row of indicator dots at the
 * bottom centre. updateDatas stores the images and binds at once if the view exists, otherwise
 * onCreateView binds them. Pager positions map to real pages through realPosition, and an idle
 * pager resting on a copy jumps to the real page it duplicates.
 */
package com.obnolin.electricitymeternfc.widget.carousel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 循环轮播图：bitmaps首尾两张为循环衔接用的副本，中间为实际页面，每页一个指示点。
 * updateDatas可在view创建前或后调用。
 */
public class CarouselFragment extends Fragment {

    private ViewPager mPager;
    private LinearLayout mDots;
    private List<Bitmap> mBitmaps;
    private int mIndicatorRes;
    private OnCarouselClickListener mListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mPager = new ViewPager(inflater.getContext());
        root.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDots = new LinearLayout(inflater.getContext());
        root.addView(mDots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dots are indexed by real page, so on a copy page the dot of the duplicated page
                // lights up.
                for (int i = 0; i < mDots.getChildCount(); i++) {
                    mDots.getChildAt(i).setSelected(i == realPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int last = mBitmaps.size() - 1;
                // Example with five images: resting on position 0 jumps to 3, the last real page;
                // resting on 4 jumps to 1.
                if (state == ViewPager.SCROLL_STATE_IDLE && (mPager.getCurrentItem() == 0 || mPager.getCurrentItem() == last)) {
                    // 滑到首尾副本时无动画跳到对应的实际页面
                    mPager.setCurrentItem(realPosition(mPager.getCurrentItem()) + 1, false);
                }
            }
        });
        if (mBitmaps != null) {
            bindDatas();
        }
        return root;
    }

    /**
     * @param datas        轮播数据（页面以bitmaps为准）
     * @param indicatorRes 指示点图片（选中状态为当前页）
     * @param autoPlay     是否自动轮播（未使用）
     * @param bitmaps      页面图片，首尾为循环副本
     */
    public void updateDatas(Object[] datas, int indicatorRes, boolean autoPlay, List<Bitmap> bitmaps) {
        mIndicatorRes = indicatorRes;
        mBitmaps = bitmaps;
        if (mPager != null) {
            bindDatas();
        }
    }

    public void setOnClickListener(OnCarouselClickListener listener) {
        mListener = listener;
    }

    private int realPosition(int position) {
        // Example with five images, so three real pages: position 0 maps to 2, positions 1 to 3
        // map to 0 to 2, and position 4 maps to 0. At least three images are needed.
        int count = mBitmaps.size() - 2;
        return (position - 1 + count) % count;
    }

    private void bindDatas() {
        // Rebinding clears the old dots first so repeated updates do not pile them up.
        mDots.removeAllViews();
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        // One dot per real page, with 4 dp margins and a doubled bottom margin lifting the row off
        // the edge.
        for (int i = 0; i < mBitmaps.size() - 2; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(mIndicatorRes);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin * 2);
            mDots.addView(dot, lp);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The adapter counts all images including the two copies.
                return mBitmaps.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(mBitmaps.get(position));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onCarouselClick(realPosition(position));
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Starts on the first real page without animation and lights the first dot.
        mPager.setCurrentItem(1, false);
        mDots.getChildAt(0).setSelected(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the pager makes updateDatas only store data until onCreateView rebuilds and
        // binds.
        mPager = null;
    }

    public interface OnCarouselClickListener {
        void onCarouselClick(int position);
    }
}
