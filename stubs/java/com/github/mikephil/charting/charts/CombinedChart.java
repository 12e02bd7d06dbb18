/*
 * Part of the MPAndroidChart stand-in: a view that draws its data plainly, each line scaled to its
 * axis, with the first and last x labels and the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

public class CombinedChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData data;
    private boolean highlightPerDrag = true;
    /**
     * Both flags are only stored: this view handles no touch, so nothing is highlighted or zoomed
     * as in the library.
     */
    private boolean doubleTapToZoom = true;

    public CombinedChart(Context context) {
        super(context);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    public CombinedData getData() {
        return data;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    private List<ILineDataSet> lines() {
        if (data == null || data.getLineData() == null) return Collections.emptyList();
        return data.getLineData().getDataSets();
    }

    /** The y range of the given axis: its set limits, else those of its lines' points. */
    private float[] yRange(YAxis.AxisDependency side, AxisBase axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (ILineDataSet set : lines()) {
            if (set.getAxisDependency() != side) continue;
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        }
        if (axis.minimum != null) min = axis.minimum;
        if (axis.maximum != null) max = axis.maximum;
        if (max <= min) max = min + 1;
        return new float[] { min, max };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), pad = textPaint.getTextSize() * 2;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (ILineDataSet set : lines()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        // With no data, only the description is drawn, where the library shows its no-data text
        // instead.
        if (minX <= maxX) {
            float spanX = Math.max(maxX - minX, 1);
            float[] left = yRange(YAxis.AxisDependency.LEFT, axisLeft);
            float[] right = yRange(YAxis.AxisDependency.RIGHT, axisRight);
            for (ILineDataSet set : lines()) {
                float[] r = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
                Path path = new Path();
                boolean first = true;
                for (Entry e : set.getEntries()) {
                    float x = pad + (e.getX() - minX) / spanX * (w - 2 * pad);
                    float y = h - pad - (e.getY() - r[0]) / (r[1] - r[0]) * (h - 2 * pad);
                    if (first) path.moveTo(x, y);
                    else path.lineTo(x, y);
                    first = false;
                }
                canvas.drawPath(path, set.getLinePaint());
            }
            // Only the first and last x labels are drawn, always along the bottom, whatever the
            // axis position or rotation.
            if (xAxis.enabled) {
                textPaint.setColor(xAxis.textColor);
                canvas.drawText(xAxis.formatter.getFormattedValue(minX), pad, h - pad / 4, textPaint);
                String last = xAxis.formatter.getFormattedValue(maxX);
                canvas.drawText(last, w - pad - textPaint.measureText(last), h - pad / 4, textPaint);
            }
        }
        // The description goes at the top left; the library puts it at the bottom right by
        // default.
        textPaint.setColor(description.textColor);
        canvas.drawText(description.text, pad, pad, textPaint);
    }
}
