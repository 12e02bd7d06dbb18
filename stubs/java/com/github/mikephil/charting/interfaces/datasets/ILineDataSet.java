/*
 * Part of the MPAndroidChart stand-in: what the chart reads of a line.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    String getLabel();

    YAxis.AxisDependency getAxisDependency();

    /** The paint the line is drawn with: its colour, width and dashes. */
    Paint getLinePaint();
}
