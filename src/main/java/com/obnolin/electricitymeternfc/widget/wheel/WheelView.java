/*
 * Implements the wheel without child views: state is currentItem plus scrollOffset, the pixel
 * shift of the drawn items from their centred place. Drags and flings feed doScroll, which moves
 * the offset and switches the current item whenever it passes half an item, notifying listeners; a
 * Scroller drives flings and settle, which animates the offset back to 0, through computeScroll.
 * onDraw renders each visible index by rebinding a single adapter view and translating the canvas.
 */
package com.obnolin.electricitymeternfc.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器, 当前项居中显示, 各项为适配器生成的条目视图。
 * scrollOffset 为正时内容下移 (露出前面的项)。
 */
public class WheelView extends View {

    /**
     * Five item heights make the preferred view height, plus padding.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 300;

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private int scrollOffset;
    private final int itemHeight;

    private View itemView;
    private final Paint linePaint = new Paint();
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final Scroller scroller;
    private int lastScrollY;
    // true 时滚动只移动偏移, 不换当前项 (回正和带动画的 setCurrentItem)
    private boolean settling;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        linePaint.setColor(0xFFCCCCCC);
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        // About 2.2 lines of 18 sp text per item; at 3 px per sp that is (int) 118.8 = 118 px.
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setShadowColor(0xFF111111, 0x00AAAAAA, 0x00AAAAAA);
    }

    /**
     * 上下两块渐变阴影的颜色, 从边缘到中间依次为 top, center, bottom
     */
    public void setShadowColor(int top, int center, int bottom) {
        int[] colors = {top, center, bottom};
        // Both gradients list colours from the outer edge toward the band, one running downward
        // and one upward.
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        scrollOffset = 0;
        int count = getItemsCount();
        // A shorter adapter clamps the current item without notifying listeners.
        currentItem = count == 0 ? 0 : Math.min(currentItem, count - 1);
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * 设置当前项 (越界时取边界值)。animated 时当前项立即改变, 画面从原位置滚过去。
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(count - 1, index));
        scroller.forceFinished(true);
        int old = currentItem;
        // Same index with the wheel at rest needs nothing; same index mid-scroll still falls
        // through so the offset is reset or settled.
        if (index == old && scrollOffset == 0) {
            return;
        }
        // 保持画面不动: 新的当前项相对旧项的位移折算进偏移
        scrollOffset += (index - old) * itemHeight;
        setCurrent(index);
        if (animated) {
            settle();
        } else {
            scrollOffset = 0;
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void setCurrent(int index) {
        int old = currentItem;
        if (index == old) {
            return;
        }
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * 拖动/惯性滚动: 偏移超过半项时换当前项, 两端不能越过。返回是否顶到两端。
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            // An empty wheel reports an end so a running fling settles at once.
            return true;
        }
        scrollOffset += delta;
        // Example with itemHeight 100: current 3, offset 0, delta +160 gives round(1.6) = 2, so
        // pos is 1 and the offset becomes 160 - 200 = -40; item 3 stays drawn 160 px below centre.
        int pos = currentItem - Math.round((float) scrollOffset / itemHeight);
        boolean atEnd = false;
        if (pos <= 0) {
            pos = 0;
        }
        if (pos >= count - 1) {
            pos = count - 1;
        }
        scrollOffset -= (currentItem - pos) * itemHeight;
        // At the first item content may not move further down, nor up past the last item; the
        // overflow is dropped.
        if (pos == 0 && scrollOffset > 0) {
            scrollOffset = 0;
            atEnd = true;
        }
        if (pos == count - 1 && scrollOffset < 0) {
            scrollOffset = 0;
            atEnd = true;
        }
        setCurrent(pos);
        invalidate();
        return atEnd;
    }

    /**
     * 把偏移滚回 0, 使当前项居中
     */
    private void settle() {
        scroller.forceFinished(true);
        if (scrollOffset == 0) {
            invalidate();
            return;
        }
        settling = true;
        lastScrollY = 0;
        // Scrolls from 0 to -scrollOffset over 300 ms; computeScroll adds each frame's change to
        // the offset.
        scroller.startScroll(0, 0, 0, -scrollOffset, SETTLE_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        int delta = y - lastScrollY;
        lastScrollY = y;
        if (settling) {
            scrollOffset += delta;
            if (scroller.isFinished()) {
                settling = false;
                scrollOffset = 0;
            }
            invalidate();
        } else if (doScroll(delta) || scroller.isFinished()) {
            settle();
        } else {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching stops a fling or settle where it is; the finger continues from that
                // offset.
                scroller.forceFinished(true);
                settling = false;
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    // Advancing by the truncated delta instead of setting to getY carries the
                    // fractional remainder into the next move.
                    lastTouchY += delta;
                    doScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A cancel never flings; an up flings only above the minimum fling speed,
                // otherwise the wheel settles.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    // 惯性滚动, 结束后在 computeScroll 里回正
                    settling = false;
                    lastScrollY = 0;
                    // The huge bounds leave the fling practically unbounded here; doScroll
                    // enforces the ends.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                } else {
                    settle();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the whole gesture here; a disabled or empty wheel returns
        // false above so touches pass through.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int centerY = height / 2;
        int count = getItemsCount();

        // 只画可见范围内的项, 每项为适配器生成的条目视图
        if (count > 0) {
            int half = height / 2 + itemHeight;
            // Example: height 500, itemHeight 100, current 10, offset 0, enough items, gives half
            // 350 and indexes 6 to 14; the extra index each side covers integer division and
            // partly visible items.
            int first = Math.max(0, currentItem - (scrollOffset + half) / itemHeight - 1);
            int last = Math.min(count - 1, currentItem + (half - scrollOffset) / itemHeight + 1);
            for (int i = first; i <= last; i++) {
                // The single itemView is passed back each time, so all rows share one view
                // measured and laid out to the full width and one item height before drawing.
                itemView = adapter.getItem(i, itemView, (ViewGroup) getParent());
                itemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
                itemView.layout(0, 0, width, itemHeight);
                canvas.save();
                // Item i's top sits half an item above centre, shifted by whole items from the
                // current one and by the scroll offset.
                canvas.translate(0, centerY - itemHeight / 2f + (i - currentItem) * itemHeight + scrollOffset);
                itemView.draw(canvas);
                canvas.restore();
            }
        }

        // 中间选中区的上下两条线
        float bandTop = centerY - itemHeight / 2f;
        float bandBottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, bandTop, width, bandTop, linePaint);
        canvas.drawLine(0, bandBottom, width, bandBottom, linePaint);

        // 上下渐变阴影
        topShadow.setBounds(0, 0, width, (int) bandTop);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, (int) bandBottom, width, height);
        bottomShadow.draw(canvas);
    }
}
