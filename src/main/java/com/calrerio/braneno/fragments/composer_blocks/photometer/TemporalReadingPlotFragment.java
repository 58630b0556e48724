/*
 * Plots read values against time on an MPAndroidChart line chart. Values arrive either one at a
 * time as local "RECEIVED_NEW_READ_VALUE" broadcasts carrying a "readValue" float, or in bulk
 * through redrawPointsOfPartialAnalysis. Each value becomes an entry whose x is its index times
 * the root fragment's time interval, truncated to an int, and the y axis range widens to fit it.
 * While no value has arrived, a single placeholder point at the origin is drawn; the first valid
 * value replaces it. Every redraw goes through displayCurrentValues, which posts the chart update
 * to a main-looper handler. The receiver is active from registerBroadcastReceivers until onStop or
 * unRegisterBroadcastReceivers.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.ChartMarkerView;

/**
 * Suppressed because the class has a constructor with arguments next to the empty one.
 */
@SuppressLint("ValidFragment")
public class TemporalReadingPlotFragment extends Fragment {

    private static final String TAG = "TemporalReadingPlotFragment";
    /**
     * Both y bounds start at 0: the minimum only ever decreases to the lowest value seen, and the
     * maximum only ever increases to the highest value plus 1, so the axis always includes 0.
     */
    private float yAxisMinValue = 0.0f;
    private float yAxisMaxValue = 0.0f;
    /**
     * Last x coordinate given to an entry; it is recomputed from the entry count before each new
     * point.
     */
    private int xValue          = 0;
    /**
     * When the analysis is being recovered, onCreateView leaves these bounds as they are: 0 by
     * default, or the maximum already set through setXAxisMaxValue.
     */
    private float xAxisMinValue;
    private float xAxisMaxValue;

    /**
     * Formats x axis labels with the integer pattern, while the y axis uses
     * AppConstants.decimalPlaces.
     */
    private DecimalFormat mFormatInteger = new DecimalFormat(AppConstants.integerFormatPattern);

    private TemporalReadingRootFragment temporalReadingRootFragment;
    private Button filteredAbsorbanceChartButton;
    private Button spectrumChartButton;
    private LineChart lineChart;
    private Handler handler;

    /**
     * Points of the plot, shared by the receiver, redrawPointsOfPartialAnalysis and every redraw;
     * the index of a point times the time interval gives its x.
     */
    ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Passed to the marker view on every redraw.
     */
    ArrayList<String> labels = new ArrayList<>();

    /**
     * Guards registration, so the receiver is never registered twice and is only unregistered
     * after it has been registered.
     */
    private boolean receiverRegistered = false;

    /**
     * True while entries holds only the placeholder point at (0, 0); the first valid value clears
     * both the point and the flag.
     */
    private boolean dummyGraphIsCurrentlyDrawn = false;

    //------------------------------------------------------------------------------------------
    // Empty constructor, used when the framework re-creates the fragment; onCreateView then
    // takes the root fragment from the parent fragment.
    //------------------------------------------------------------------------------------------
    public TemporalReadingPlotFragment() {}

    //------------------------------------------------------------------------------------------
    // Creates the fragment for the given root fragment.
    //------------------------------------------------------------------------------------------
    public TemporalReadingPlotFragment(TemporalReadingRootFragment temporalReadingRootFragment) {
        this.temporalReadingRootFragment = temporalReadingRootFragment;
    }

    //------------------------------------------------------------------------------------------
    // Creation of the view. The range of the x axis is only initialized when the analysis is
    // not being recovered.
    //------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Load the fragment and its views.
        View rootView = inflater.inflate(R.layout.analysis_block_temporal_reading_read_sample_plot_fragment, container, false);
        // A fragment re-created through the empty constructor picks up its root here. The fragment
        // must either be built with a root or be hosted in a TemporalReadingRootFragment, because
        // the root is used immediately below.
        if (temporalReadingRootFragment == null && getParentFragment() instanceof TemporalReadingRootFragment) {
            temporalReadingRootFragment = (TemporalReadingRootFragment) getParentFragment();
        }
        // Main-looper handler used by displayCurrentValues, so chart changes run on the UI thread
        // whichever thread asks for a redraw.
        handler = new Handler(Looper.getMainLooper());

        if (!temporalReadingRootFragment.isRecoveringAnalysis()) {
            xAxisMinValue = 0.0f;
            xAxisMaxValue = 10.0f;
        }

        lineChart = (LineChart) rootView.findViewById(R.id.chart);

        lineChart.getDescription().setText(getString(R.string.spectrum));
        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f);
        lineChart.getDescription().setTextSize(14f);

        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);

        // Configuration of axes.
        lineChart.getXAxis().setTypeface(AppConstants.axisTypeface);
        lineChart.getAxisLeft().setTypeface(AppConstants.axisTypeface);
        lineChart.getXAxis().setTextColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2f);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Dashed grid with dash length, gap and phase all set to 10.
        lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2f);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
        // Both y bounds are still 0 at this point, so the y axis stays collapsed until values
        // widen it.
        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
        lineChart.getLegend().setEnabled(false);
        // Format the values drawn on the axis.
        DefaultAxisValueFormatter iaxisvalueformatter = new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(value);
            }
        };

        // decimalPlaces is passed only to satisfy the constructor; the override ignores mFormat
        // and formats x labels with mFormatInteger.
        DefaultAxisValueFormatter iaxisvalueformatterX = new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormatInteger.format(value);
            }
        };
        lineChart.getAxisLeft().setValueFormatter(iaxisvalueformatter);
        lineChart.getXAxis().setValueFormatter(iaxisvalueformatterX);

        // An empty list gets one point at the origin, marked by the flag so the first real value
        // removes it; entries already filled, for example by redrawPointsOfPartialAnalysis, are
        // kept as they are.
        if (entries.size() == 0) {
            entries.add(new Entry(0, 0));
            dummyGraphIsCurrentlyDrawn = true;
        }

        // Creation of the data set.
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setValueTextSize(AppConstants.lineTextSize);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineData data = new LineData(dataSets);
        lineChart.setData(data);

        try {
            // The try only covers posting the Runnable; the drawing itself runs later on the
            // handler, outside this catch.
            displayCurrentValues();
        } catch (Exception e) {
            FileLogger.error(TAG, "An error occurred while trying to draw the graph.");
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //------------------------------------------------------------------------------------------
    // Stop receiving value updates.
    //------------------------------------------------------------------------------------------
    @Override
    public void onStop() {

        // After this, values broadcast while the fragment is stopped are not plotted;
        // registerBroadcastReceivers must be called again to resume.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readValueReceiver);
            receiverRegistered = false;
        }

        super.onStop();
    }

    // Method invoked for each new read value.
    private BroadcastReceiver readValueReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // Float.MIN_VALUE, the smallest positive float, serves as the "no value" default; a
            // broadcast without the extra is logged and ignored, and so is a genuine value equal
            // to it.
            float readValue = intent.getFloatExtra("readValue", Float.MIN_VALUE);

            if (readValue != Float.MIN_VALUE) {

                // After the placeholder is cleared the list is empty, so the first real point gets
                // x = 0.
                if (dummyGraphIsCurrentlyDrawn) {
                    entries.clear();
                    dummyGraphIsCurrentlyDrawn = false;
                }

                // For example, with a time interval of 2 and three points already stored, the new
                // point gets x = 6; any fractional part of the product is dropped by the cast.
                xValue = (int)(entries.size() * temporalReadingRootFragment.getTimeInterval());
                entries.add(new Entry(xValue, readValue));
                FileLogger.debug("TemporalReadingPlotFragment", "----------------------- DRAWING " + entries.size() + ", " + readValue);

                // Adjustment of the minimum and maximum values on the y axis to always show all the points.
                if (readValue < yAxisMinValue) {
                    // For example, a reading of -1.5 moves the minimum from 0 to -1.5.
                    yAxisMinValue = readValue;
                    lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                }

                // The axis keeps one unit of headroom: a reading of 4.2 raises the maximum to 5.2,
                // and later readings up to 4.2 leave it unchanged.
                if ((readValue + 1.0f) > yAxisMaxValue) {
                    yAxisMaxValue = readValue + 1.0f;
                    lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                }

                try {
                    // Redraws immediately, because LocalBroadcastManager calls onReceive on the
                    // main thread, where the posted Runnable runs after this call returns.
                    displayCurrentValues();
                } catch (Exception e) {
                    FileLogger.error(TAG, "An error occurred while trying to draw the graph.");
                    e.printStackTrace();
                }
            } else {
                FileLogger.error(TAG, "readValue = Float.MIN_VALUE");
            }
        };
    };

    //------------------------------------------------------------------------------------------
    // Draws the current entries on the chart.
    //------------------------------------------------------------------------------------------
    private void displayCurrentValues() {

        handler.post(new Runnable() {
            public void run () {
                // A new data set over the shared entries list is built on every redraw, so all
                // points, not only the newest, are drawn with the current styling.
                LineDataSet processedData = new LineDataSet(entries, getString(R.string.spectrum));

                processedData.setValueTextSize(AppConstants.lineTextSize);
                processedData.setColor(0xFFFF00FF);

                processedData.setLineWidth(10f);
                DefaultValueFormatter iValueFormatter = new DefaultValueFormatter(AppConstants.decimalPlaces) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                };
                processedData.setValueFormatter(iValueFormatter);
                processedData.setDrawValues(true);
                processedData.setDrawCircles(true);
                processedData.setValueTextSize(AppConstants.lineTextSize);
                processedData.setCircleRadius(5.0f);
                processedData.setHighlightLineWidth(2.0f);
                processedData.setCircleHoleRadius(2.0f);

                // The placeholder graph is drawn transparent.
                if (dummyGraphIsCurrentlyDrawn) {
                    // The placeholder point gets a transparent hole; real points get a blue one.
                    processedData.setCircleColorHole(Color.TRANSPARENT);
                } else {
                    processedData.setCircleColorHole(Color.BLUE);
                }
                // Values are enabled but drawn with transparent text, so no numbers appear next to
                // the points.
                processedData.setValueTextColor(Color.TRANSPARENT);
                processedData.setCircleColor(Color.BLUE);

                // Display the processed data.
                LineData data2 = new LineData(processedData);

                // Axis bounds are reapplied from the fields on every redraw; this is how changes
                // made by redrawPointsOfPartialAnalysis and setXAxisMaxValue reach the chart.
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                lineChart.setData(data2);

                // A new marker is created on every redraw with the current labels list.
                ChartMarkerView ttmdmv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(ttmdmv);

                // invalidate makes the chart redraw with the new data and bounds.
                lineChart.invalidate();
            }
        });
    }

    //------------------------------------------------------------------------------------------
    // Redraws all points of the partial analysis read until now.
    //------------------------------------------------------------------------------------------
    public void redrawPointsOfPartialAnalysis(ArrayList<Float> readValues) {

        // Replays stored values the same way the receiver handles live ones, but only updates
        // entries and the y range fields; nothing is drawn until the next displayCurrentValues
        // call.
        for (float readValue : readValues) {

            // Sentinel values are logged and skipped without adding a point, so they do not
            // advance the x of later points.
            if (readValue != Float.MIN_VALUE) {

                if (dummyGraphIsCurrentlyDrawn) {
                    entries.clear();
                    dummyGraphIsCurrentlyDrawn = false;
                }

                xValue = (int)(entries.size() * temporalReadingRootFragment.getTimeInterval());
                entries.add(new Entry(xValue, readValue));

                // Adjustment of the minimum and maximum values on the y axis to always show all the points.
                if (readValue < yAxisMinValue) yAxisMinValue = readValue;
                if ((readValue + 1.0f) > yAxisMaxValue) yAxisMaxValue = readValue + 1.0f;
            } else {
                FileLogger.error(TAG, "readValue = Float.MIN_VALUE");
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Register the broadcast receivers.
    //------------------------------------------------------------------------------------------
    public void registerBroadcastReceivers() {

        // Register receiver for the new read values.
        if (!receiverRegistered) {
            // getActivity() must be non-null here, so this may only be called while the fragment
            // is attached.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(readValueReceiver,
                    new IntentFilter("RECEIVED_NEW_READ_VALUE"));
            receiverRegistered = true;
        }
    }

    //------------------------------------------------------------------------------------------
    // Stop listening to new values.
    //------------------------------------------------------------------------------------------
    public void unRegisterBroadcastReceivers() {

        // Same guarded unregistration as in onStop, for callers that stop listening while the
        // fragment stays started.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readValueReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    // Sets the maximum of the x axis, with a margin, and redraws the graph.
    //----------------------------------------------------------------------------------------------
    public void setXAxisMaxValue(float xAxisMaxValue) {

        // Adds a 2-unit margin: a maximum of 30 becomes 32. The x minimum is left unchanged.
        this.xAxisMaxValue = xAxisMaxValue + 2.0f;

        try {
            // Redraws so the new x bound is applied, since displayCurrentValues reapplies both
            // axis ranges from the fields.
            displayCurrentValues();
        } catch (Exception e) {
            FileLogger.error(TAG, "An error occurred while trying to draw the graph.");
            e.printStackTrace();
        }
    }
}
