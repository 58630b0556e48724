// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/** Formats values with a fixed number of decimal digits. */
public class DefaultValueFormatter implements IValueFormatter {
    protected DecimalFormat mFormat;

    public DefaultValueFormatter(int digits) {
        mFormat = new DecimalFormat(pattern(digits));
    }

    static String pattern(int digits) {
        StringBuilder b = new StringBuilder("###,###,###,##0");
        if (digits > 0) {
            b.append('.');
            for (int i = 0; i < digits; i++) {
                b.append('0');
            }
        }
        return b.toString();
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }
}
