// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/** Formats axis labels with a fixed number of decimal digits. */
public class DefaultAxisValueFormatter implements IAxisValueFormatter {
    protected DecimalFormat mFormat;

    public DefaultAxisValueFormatter(int digits) {
        mFormat = new DecimalFormat(DefaultValueFormatter.pattern(digits));
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value);
    }
}
