/*
 * Part of the MPAndroidChart stand-in: the data of a combined chart (here, its lines).
 */
package com.github.mikephil.charting.data;

public class CombinedData {
    private LineData lineData;

    public void setData(LineData data) {
        lineData = data;
    }

    public LineData getLineData() {
        return lineData;
    }
}
