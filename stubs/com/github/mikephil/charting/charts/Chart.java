/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, not served by the registries this
 * project reaches): only the members the app calls, under the library's names. A chart view keeps the data it is given and draws it plainly: subclasses draw the data, this
 * class the legend below it (or a note while there is no data).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stores the touch and per-tap highlight flags and the selected values, but handles no touch and
 * draws no highlight; it also never draws the description. MPAndroidChart's chart does all three.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<?>>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected Highlight[] mIndicesToHighlight;
    protected boolean mHighLightPerTapEnabled = true;
    protected boolean mTouchEnabled = true;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
    }

    public T getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Selects these values; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
            canvas.drawText("No chart data available.", 8f, getHeight() / 2f, mPaint);
            return;
        }
        float legendHeight = 0f;
        // The legend always sits at the bottom left and wraps, whatever its alignment,
        // orientation, form or draw-inside settings, which MPAndroidChart's legend renderer
        // follows.
        if (mLegend.isEnabled()) {
            float density = getResources().getDisplayMetrics().density;
            float size = mLegend.getTextSize() * density;
            float x = 4f;
            float y = getHeight() - 4f;
            mPaint.setTextSize(size);
            for (DataSet<?> set : mData.getDataSets()) {
                for (int i = 0; i < legendCount(set); i++) {
                    String label = legendLabel(set, i);
                    float width = size * 1.5f + mPaint.measureText(label == null ? "" : label);
                    if (x + width > getWidth() && x > 4f) {
                        x = 4f;
                        y -= size * 1.4f;
                    }
                    mPaint.setColor(set.getColor(i));
                    canvas.drawCircle(x + size / 2f, y - size / 3f, size / 3f, mPaint);
                    mPaint.setColor(mLegend.getTextColor());
                    canvas.drawText(label == null ? "" : label, x + size, y, mPaint);
                    x += width;
                }
            }
            legendHeight = getHeight() - y + size * 1.4f;
        }
        drawData(canvas, getWidth(), getHeight() - legendHeight);
    }

    /** How many legend rows a data set gives: one for the set (pie charts: one per slice). */
    protected int legendCount(DataSet<?> set) {
        return 1;
    }

    protected String legendLabel(DataSet<?> set, int index) {
        return set.getLabel();
    }

    protected abstract void drawData(Canvas canvas, float width, float height);
}
