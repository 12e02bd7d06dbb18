/*
 * Part of the MPAndroidChart stand-in: one line of points with its label and style.
 */
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private YAxis.AxisDependency axis = YAxis.AxisDependency.LEFT;
    private int valueTextColor;
    private float circleRadius;
    /**
     * Kept only: this chart never draws point circles or value text, which the library draws by
     * default.
     */
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setLineWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axis = dependency;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        paint.setPathEffect(new DashPathEffect(new float[] { lineLength, spaceLength }, phase));
    }

    /**
     * Empty: this chart draws no highlight lines.
     */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axis;
    }

    @Override
    public Paint getLinePaint() {
        return paint;
    }
}
