// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** One coloured square and label per data set of the chart's data. */
public class Legend extends ComponentBase {
    private int[] colors = new int[0];
    private String[] labels = new String[0];

    /** Takes the colours and labels of the data sets; called by the chart when its data is set. */
    public void computeLegend(LineData data) {
        int n = data == null ? 0 : data.getDataSets().size();
        colors = new int[n];
        labels = new String[n];
        for (int i = 0; i < n; i++) {
            ILineDataSet set = data.getDataSets().get(i);
            colors[i] = set.getColor();
            labels[i] = set.getLabel();
        }
    }

    public int[] getColors() {
        return colors;
    }

    public String[] getLabels() {
        return labels;
    }
}
