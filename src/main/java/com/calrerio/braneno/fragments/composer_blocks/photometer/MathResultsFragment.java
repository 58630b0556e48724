/*
 * Shows the result of a two-operand math step as a line chart. addResult builds a caption such as
 * "A + B" from the operation keyword, logs the points and passes the x and y lists to
 * displayCurrentSpectrum, which posts all charting work to the main looper. In that Runnable the
 * points are corrected, optionally clipped to the saved wavelength window, copied into the shared
 * entries and labels lists and drawn. The four axis-bound fields only widen between view
 * creations: x starts from the range set in onCreateView, and y starts at zero. lineChart is only
 * assigned in onCreateView, so a result can only be drawn after the view exists.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.ChartMarkerView;
import app.analysis.FileLogger;

public class MathResultsFragment extends Fragment {

    private static final String TAG = "MathResultsFragment";

    private MathRootFragment mathRootFragment;

    private LineChart lineChart;
    private LinearLayout containerLL;

    /**
     * Plot limits kept across results. The x pair is seeded in onCreateView and the y pair starts
     * at 0, so the widening rules in displayCurrentSpectrum keep zero inside the y range; for
     * example, all-negative data leaves yAxisMaxValue at 0.
     */
    private float yAxisMinValue, yAxisMaxValue, xAxisMinValue, xAxisMaxValue;

    /**
     * No-arg constructor, the one the framework uses when it recreates the fragment; no root
     * fragment is linked in that case.
     */
    public MathResultsFragment() {
        this.mathRootFragment = null;
        yAxisMinValue = yAxisMaxValue = 0;
    }

    /**
     * The root reference passed here lives only in this instance, because a system-recreated
     * fragment goes through the no-arg constructor instead; the suppressed lint check warns about
     * exactly that kind of constructor.
     */
    @SuppressLint("ValidFragment")
    public MathResultsFragment(MathRootFragment mathRootFragment) {
        super();
        this.mathRootFragment = mathRootFragment;
    }

    /**
     * Pairs the two operand names and the operation keyword with the computed Operand. addResult
     * reads the Operand's x and y lists by a shared index, so the x list must be at least as long
     * as the y list.
     */
    public static class OperationResult {

        String leftOperandName;
        String rightOperandName;
        String operation;
        MathFragment.Operand result;

        public OperationResult(String leftOperandName, String rightOperandName, String operation, MathFragment.Operand result) {
            this.leftOperandName = leftOperandName;
            this.rightOperandName = rightOperandName;
            this.operation = operation;
            this.result = result;
        }

        public String getLeftOperandName() {
            return leftOperandName;
        }

        public String getOperation() {
            return operation;
        }

        public MathFragment.Operand getResult() {
            return result;
        }

        public String getRightOperandName() {
            return rightOperandName;
        }
    }

    public void addResult(MathResultsFragment.OperationResult operationResult) {

        String resultName = "";

        // Logs the expression and then every point. The loop bound is the y list's size, so the x
        // list must be at least as long.
        FileLogger.debug(TAG, operationResult.getLeftOperandName() + " " + operationResult.getOperation() + " " + operationResult.getRightOperandName());

        for (int j = 0; j < operationResult.getResult().getYValues().size(); j++) {
            FileLogger.debug(TAG, "Result X value = " + operationResult.getResult().getXValues().get(j) + " ; y value = " + operationResult.getResult().getYValues().get(j));
        }

        // Only "sum", "multiply", "subtract" and "divide" produce a caption: left "S1", right "S2"
        // and "divide" give "S1 / S2". Any other keyword leaves resultName empty, and the chart is
        // still drawn without a description text.
        switch (operationResult.getOperation()) {
            case "sum":
                resultName = operationResult.getLeftOperandName() + " + " + operationResult.getRightOperandName();
                break;
            case "multiply":
                resultName = operationResult.getLeftOperandName() + " * " + operationResult.getRightOperandName();
                break;
            case "subtract":
                resultName = operationResult.getLeftOperandName() + " - " + operationResult.getRightOperandName();
                break;
            case "divide":
                resultName = operationResult.getLeftOperandName() + " / " + operationResult.getRightOperandName();
                break;
        }

        displayCurrentSpectrum(resultName, operationResult.getResult().getXValues(), operationResult.getResult().getYValues());


    }

    /**
     * Does no work on the calling thread, so it can be called from a background thread. When the
     * posted Runnable runs, the fragment must still be attached, because it uses getActivity() and
     * getString, and its view must already have been created.
     */
    public void displayCurrentSpectrum(String resultName, final ArrayList<Float> receivedLambdas, final ArrayList<Float> receivedIntensities) {


        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {


                final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                ArrayList<Float> lambdas = receivedLambdas;
                ArrayList<Float> intensities = receivedIntensities;

                // Correction needs at least two points; with fewer, the raw lists are plotted as
                // received. computeCorrection returns a two-element array with the x list at index
                // 0 and the y list at index 1.
                if (intensities.size() >= 2) {
                    ArrayList<Float>[] filteredSpectrum;
                    filteredSpectrum = AppConstants.computeCorrection(lambdas, intensities);
                    lambdas = filteredSpectrum[0];
                    intensities = filteredSpectrum[1];
                }

                // With saved bounds on, both lists are rebuilt from the received arrays, not the
                // corrected ones. Only points whose x lies in the inclusive window read from
                // preferences are kept, and the app defaults are used when no bound is stored.
                // With lower 400 and upper 700, x values 399.9 and 700.1 are dropped while 400 and
                // 700 stay.
                if (AppConstants.useSavedBounds) {
                    lambdas = new ArrayList<>();
                    intensities = new ArrayList<>();

                    for (int i = 0; i < receivedLambdas.size(); i++) {
                        float currentLambda = receivedLambdas.get(i);

                        if (currentLambda >= sharedPreferences.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)
                                && currentLambda <= sharedPreferences.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)) {

                            lambdas.add(currentLambda);
                            intensities.add(receivedIntensities.get(i));
                        }
                    }
                }

                // entries and labels are fields reused on every call, so clearing them drops the
                // previous result. The marker built below holds this same labels list, so its
                // contents change with the next result too.
                entries.clear();
                labels.clear();

                // Both lists are indexed by i up to the y size, so lambdas must be at least as
                // long as intensities.
                for (int i = 0; i < intensities.size(); i++) {
                    entries.add(new Entry(lambdas.get(i), intensities.get(i)));
                    labels.add(lambdas.get(i).toString());

                    // Widens the x range when a point falls outside it. This Runnable already runs
                    // on the main thread, so runOnUiThread applies the update at once; the final
                    // bounds are set again after the loop in any case.
                    if (lambdas.get(i) > xAxisMaxValue) {
                        xAxisMaxValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                            }
                        });
                    }

                    if (lambdas.get(i) < xAxisMinValue) {
                        xAxisMinValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                            }
                        });
                    }

                    // The top of the y range moves outward by a tenth of the value's magnitude: 50
                    // gives 55, and a negative peak of -20 gives -18, which is still above -20.
                    // Because the test is >=, a value equal to the current maximum re-applies the
                    // margin, so 55 against a maximum of 55 gives 60.5.
                    if (intensities.get(i) >= yAxisMaxValue) {
                        if (intensities.get(i) > 0)
                            yAxisMaxValue = intensities.get(i) + (intensities.get(i) / 10.0f);
                        else
                            yAxisMaxValue = intensities.get(i) - (intensities.get(i) / 10.0f);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                            }
                        });
                    }

                    // This is the mirror rule for the bottom: -20 gives -22 and 10 gives 9, so the
                    // lowest point sits a tenth of its magnitude above the axis minimum.
                    if (intensities.get(i) <= yAxisMinValue) {
                        if (intensities.get(i) < 0)
                            yAxisMinValue = intensities.get(i) + (intensities.get(i) / 10.0f);
                        else
                            yAxisMinValue = intensities.get(i) - (intensities.get(i) / 10.0f);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);

                            }
                        });
                    }

                }

                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.spectrum)); // add entries to dataset

                dataSet.setColor(0xFFFF00FF);
                dataSet.setLineWidth(10f);

                // Point labels use AppConstants.decimalPlaces decimals through the formatter's
                // own mFormat.
                dataSet.setValueFormatter(new DefaultValueFormatter(AppConstants.decimalPlaces) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });
                dataSet.setDrawValues(true);
                dataSet.setDrawCircles(false);
                dataSet.setValueTextSize(AppConstants.lineTextSize);
                dataSet.setValueTextColor(0xFF000000);
                dataSet.setCircleColor(0xFF0000FF);

                LineData lineData = new LineData(dataSet);

                // The bounds are applied once more after the loop so the chart gets them even when
                // no point widened a range.
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);

                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);


                // setData replaces whatever was plotted before. The caption from addResult is
                // anchored 50 px left of the chart's right edge, which depends on the chart having
                // been laid out, since getWidth() is 0 before layout.
                lineChart.setData(lineData);
                lineChart.getDescription().setText(resultName);
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f);
                lineChart.getDescription().setTextSize(14f);

                // Each new result replays a three-second left-to-right animation.
                lineChart.animateX(3000);
                lineChart.setDrawGridBackground(true);
                lineChart.setGridBackgroundColor(0xFFFFFFFF);


                lineChart.getXAxis().setTypeface(AppConstants.axisTypeface);
                lineChart.getAxisLeft().setTypeface(AppConstants.axisTypeface);

                lineChart.getXAxis().setTextColor(0xFF000000);
                lineChart.getXAxis().setAxisLineColor(0xFF000000);
                lineChart.getXAxis().setAxisLineWidth(2f);
                lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);

                lineChart.getAxisLeft().setAxisLineColor(0xFF000000);
                lineChart.getAxisLeft().setAxisLineWidth(2f);
                lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);

                // Only the left axis carries values; the right axis is hidden.
                lineChart.getAxisRight().setEnabled(false);

                // Tick labels on both axes use the same AppConstants.decimalPlaces precision as
                // the point labels.
                lineChart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return mFormat.format(value);
                    }
                });

                lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(AppConstants.decimalPlaces) {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return mFormat.format(value);
                    }
                });


                // The marker receives the labels list, which holds each plotted point's x value as
                // text, in the same order as entries.
                ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(mv);

            }
        });
    }

    /**
     * These lists are shared between successive displayCurrentSpectrum calls and are touched only
     * inside its main-thread Runnable.
     */
    ArrayList<Entry> entries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.analysis_block_math_results_fragment, container, false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Seeds the x range before any result is plotted. Saved bounds are rounded outward, so
        // 349.6 and 800.2 become 349 and 801. Otherwise the range spans the first to the last
        // entry of AppConstants.getLambdas, which must not be empty.
        if (AppConstants.useSavedBounds) {
            xAxisMinValue = (float) Math.floor(sharedPreferences.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound));
            xAxisMaxValue = (float) Math.ceil(sharedPreferences.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound));
        } else {
            xAxisMinValue = (float) Math.floor(AppConstants.getLambdas(getActivity()).get(0));
            xAxisMaxValue = (float) Math.ceil(AppConstants.getLambdas(getActivity()).get(AppConstants.getLambdas(getActivity()).size() - 1));
        }

        containerLL = view.findViewById(R.id.containerLL);
        // displayCurrentSpectrum relies on this assignment, so results must not be shown before
        // the view is created.
        lineChart = view.findViewById(R.id.chart);


        return view;

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
