// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/** What the chart reads from a line data set to draw it. */
public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    int getColor();
    float getLineWidth();
    boolean isDrawValuesEnabled();
    IValueFormatter getValueFormatter();
    float getValueTextSize();
    int getValueTextColor();
    boolean isDrawCirclesEnabled();
    float getCircleRadius();
    float getCircleHoleRadius();
    int getCircleColor();
    int getCircleHoleColor();
    float getHighlightLineWidth();
}
