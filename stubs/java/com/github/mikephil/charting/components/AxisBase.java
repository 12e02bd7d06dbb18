/*
 * Part of the MPAndroidChart stand-in: what both axes share.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    public int textColor = 0xff000000;
    public boolean enabled = true;
    public Float minimum;
    public Float maximum;
    public ValueFormatter formatter = new ValueFormatter() { };

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /**
     * A null formatter is kept here, where the library falls back to its default one.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }
}
