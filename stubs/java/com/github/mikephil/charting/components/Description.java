/*
 * Part of the MPAndroidChart stand-in: the text drawn in the chart's corner.
 */
package com.github.mikephil.charting.components;

public class Description {
    public String text = "";
    public int textColor = 0xff000000;

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
