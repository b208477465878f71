/*
 * Draws a line chart directly on the canvas from data copied in setValue: onDraw lays out a plot
 * area after measuring labels, then draws axes, y ticks, thinned x labels and a path through
 * present values. Each onDraw recomputes everything, so there is no cached layout to invalidate
 * besides calling setValue.
 */
package com.obnolin.electricitymeternfc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 简单折线图: y 轴刻度取 yValue (升序), x 轴标签取 xValue (按顺序), 点的值取 value.get(x)。
 * 点按第一个和最后一个 y 刻度之间缩放, 超出的点压在绘图区边上。
 */
public class ChartView extends View {

    private Map<String, Integer> value = new HashMap<>();
    private List<String> xValue = new ArrayList<>();
    private List<Integer> yValue = new ArrayList<>();
    private boolean d15;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        axisPaint.setColor(0xFF999999);
        axisPaint.setStrokeWidth(dp(1));
        textPaint.setColor(0xFF999999);
        linePaint.setColor(0xFF5191F2);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * 设置数据并重绘。d15 为 true 时 x 标签是拼接的长字符串, 用更小的字号。
     */
    public void setValue(Map<String, Integer> value, List<String> xValue, List<Integer> yValue, boolean d15) {
        // Copies are taken so later changes to the caller's collections do not alter the chart
        // until setValue is called again.
        this.value = new HashMap<>(value);
        this.xValue = new ArrayList<>(xValue);
        this.yValue = new ArrayList<>(yValue);
        this.d15 = d15;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = sp(10);
        textPaint.setTextSize(textSize);

        // 左边留出 y 标签宽度, 下边留出 x 标签高度
        float yLabelW = textPaint.measureText("0");
        for (Integer y : yValue) {
            yLabelW = Math.max(yLabelW, textPaint.measureText(String.valueOf(y)));
        }
        float left = getPaddingLeft() + yLabelW + dp(6);
        float top = getPaddingTop() + dp(10);
        float right = getWidth() - getPaddingRight() - dp(10);
        float bottom = getHeight() - getPaddingBottom() - textSize - dp(8);
        // A view too small for the margins draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }

        // 坐标轴
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);

        // y 刻度
        int minY = yValue.isEmpty() ? 0 : yValue.get(0);
        int maxY = yValue.isEmpty() ? 0 : yValue.get(yValue.size() - 1);
        // An empty or single-value scale, or one whose last tick is not above the first, uses span
        // 1 to avoid dividing by zero.
        float span = maxY - minY;
        if (span <= 0) {
            span = 1;
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (Integer y : yValue) {
            // Example: ticks 0, 50, 100 over a 200 px plot put 50 at bottom - 100.
            float py = bottom - (y - minY) / span * (bottom - top);
            canvas.drawLine(left - dp(3), py, left, py, axisPaint);
            canvas.drawText(String.valueOf(y), left - dp(4), py + textSize / 3, textPaint);
        }

        int n = xValue.size();
        if (n == 0) {
            return;
        }
        float step = (right - left) / n;

        // x 标签: 长标签用小字号, 放不下时每隔 every 个画一个
        textPaint.setTextSize(d15 ? sp(8) : textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float labelW = 0;
        for (String x : xValue) {
            labelW = Math.max(labelW, textPaint.measureText(x));
        }
        // Example: step 30 px and widest label 50 px plus 4 dp of 8 px gives ceil(58 / 30) = 2, so
        // every second label is drawn.
        int every = Math.max(1, (int) Math.ceil((labelW + dp(4)) / step));
        for (int i = 0; i < n; i += every) {
            // Points and labels sit in the middle of their slots, so slot 0 is half a step right
            // of the y axis.
            float px = left + step * (i + 0.5f);
            canvas.drawLine(px, bottom, px, bottom + dp(3), axisPaint);
            canvas.drawText(xValue.get(i), px, bottom + dp(4) + textSize, textPaint);
        }

        // 折线, 没有值的点跳过
        path.reset();
        boolean first = true;
        for (int i = 0; i < n; i++) {
            Integer v = value.get(xValue.get(i));
            // Labels missing from the map leave their slot empty, and the path joins the points on
            // either side directly.
            if (v == null) {
                continue;
            }
            float px = left + step * (i + 0.5f);
            float py = bottom - (v - minY) / span * (bottom - top);
            // A value of 150 on a 0 to 100 scale computes above top and is clamped to it.
            py = Math.max(top, Math.min(bottom, py));
            if (first) {
                path.moveTo(px, py);
                first = false;
            } else {
                path.lineTo(px, py);
            }
        }
        // A single point only moves the pen, so nothing visible is drawn for it.
        if (!first) {
            canvas.drawPath(path, linePaint);
        }
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
