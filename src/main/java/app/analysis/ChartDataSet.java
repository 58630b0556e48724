/*
 * Holds one chart series as parallel x and y value lists with an optional label.
 */
package app.analysis;

import java.util.ArrayList;

public class ChartDataSet {
    private ArrayList<Float> yValues;
    private ArrayList<Float> xValues;
    private String label;

    /**
     * Leaves label null; the lists are stored as given, so changes the caller makes to them show
     * through the getters.
     */
    public ChartDataSet(ArrayList<Float> xValues, ArrayList<Float> yValues) {
        this.xValues = xValues;
        this.yValues = yValues;
    }

    public ArrayList<Float> getYValues() {
        return yValues;
    }

    public ArrayList<Float> getXValues() {
        return xValues;
    }

    public String getLabel() {
        return label;
    }

    public ChartDataSet(ArrayList<Float> xValues, ArrayList<Float> yValues, String label) {
        this.xValues = xValues;
        this.yValues = yValues;
        this.label = label;
    }
}
