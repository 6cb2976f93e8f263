/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, not served by the registries this
 * project reaches): only the members the app calls, under the library's names. Draws each data set as a polyline over the data's x and y range (no zoom: all of it shows).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The x range on screen; without zoom, that of all the data (0 without data). */
    public float getVisibleXRange() {
        if (mData == null || mData.getXMax() < mData.getXMin()) {
            return 0f;
        }
        return Math.abs(mData.getXMax() - mData.getXMin());
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        float minY = 0f;
        float maxY = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() > 0) {
                minY = Math.min(minY, set.getYMin());
                maxY = Math.max(maxY, set.getYMax());
            }
        }
        float rangeX = Math.max(getVisibleXRange(), 1f);
        float rangeY = Math.max(maxY - minY, 1f);
        float minX = mData.getXMin();
        mPaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor(0));
            mPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            for (int i = 1; i < set.getEntryCount(); i++) {
                canvas.drawLine(
                        (set.getEntryForIndex(i - 1).getX() - minX) / rangeX * width,
                        height - (set.getEntryForIndex(i - 1).getY() - minY) / rangeY * height,
                        (set.getEntryForIndex(i).getX() - minX) / rangeX * width,
                        height - (set.getEntryForIndex(i).getY() - minY) / rangeY * height, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}
