/*
 * Shows a photometer sample on an MPAndroidChart line chart, with wavelength on the x axis. The
 * sample can come as a spectrum parsed from a comma-separated string or as a list of filtered
 * absorbances. Callers pass data in through setCurrentSpectrumValues, which posts a draw at once,
 * and setCurrentSpectrumFilteredAbsorbances, which only stores the list until the absorbance
 * button is pressed. Both drawing methods post work to the main looper, rebuild the shared entries
 * and labels lists, widen the axis bounds held in fields to fit the points, and replace the chart
 * data and marker. onCreateView must run before any draw, since the drawing code uses the chart
 * and preferences it sets up.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.analysis.FileLogger;
import app.analysis.AppConstants;
import app.analysis.ChartMarkerView;

import java.util.ArrayList;

public class ReadSamplePlotFragment extends Fragment {
    /**
     * Tag passed to FileLogger when a draw started from a button fails.
     */
    private final static String TAG = "ReadSamplePlotFragment";
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private ReadSampleRootFragment readSampleRootFragment;
    /**
     * Preference store opened in onCreateView; the bound reads in the button handlers and both
     * drawing methods use it, so they need onCreateView to have run first.
     */
    SharedPreferences sharedPref;

    private LineChart lineChart;

    /**
     * Left-axis bounds start at zero and are pushed outward by the drawing methods. Only the two
     * button handlers reset them to zero, so repeated calls to setCurrentSpectrumValues keep the
     * widest range seen so far.
     */
    private float yAxisMinValue = 0;
    private float yAxisMaxValue = 0;
    /**
     * X-axis bounds, set to the whole-number floor and ceiling of the range in onCreateView and
     * the button handlers, then widened by any drawn wavelength that falls outside them.
     */
    private float xAxisMaxValue;
    private float xAxisMinValue;

    /**
     * Looked up in onCreateView; each one resets the ranges and redraws the chart with one of the
     * two kinds of data.
     */
    private Button spectrumChartButton;
    private Button filteredAbsorbanceChartButton;

    /**
     * Raw comma-separated spectrum kept so the spectrum button can redraw it later; while it is
     * null a draw shows only the placeholder point.
     */
    private String currentSpectrumValues = null;
    /**
     * Starts empty, so pressing the absorbance button before any list is set draws the placeholder
     * point.
     */
    private ArrayList<Float> currentSampleFilteredAbsorbances = new ArrayList<>();

    /**
     * Chart points and their wavelength labels, kept at the same index. Both drawing methods clear
     * and refill them, and because they are fields they outlive the view, so a new onCreateView
     * shows the last drawn points.
     */
    ArrayList<Entry> entries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();

    /**
     * True while the chart shows only the placeholder point at (0,0) instead of real data.
     */
    private boolean dummyGraphIsCurrentlyDrawn = false;

    //constructor
    @SuppressLint("ValidFragment")
    public ReadSamplePlotFragment(ReadSampleRootFragment readSampleRootFragment){
        this.readSampleRootFragment = readSampleRootFragment;
    }

    public ReadSamplePlotFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the chart view: picks the x range, styles the axes, loads the current entries or a
     * placeholder, and wires the two buttons that reset the ranges and redraw.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootwView = inflater.inflate(R.layout.analysis_block_read_sample_plot_fragment, container, false);

        //get shared preferences
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // determine displayed x axis range
        if (AppConstants.useSavedBounds) {
            // Saved bounds are widened to whole numbers, e.g. a lower bound of 400.6 and an upper
            // bound of 700.2 give an axis from 400 to 701; the AppConstants defaults apply when no
            // bound was saved.
            xAxisMinValue = (float) (Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)));
            xAxisMaxValue = (float) (Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)));
        } else {
            // Without saved bounds the first wavelength from getLambdas is used as the minimum and
            // the last as the maximum, which needs a non-empty list ordered from low to high.
            xAxisMinValue = (float) (Math.floor(AppConstants.getLambdas(getActivity()).get(0)));
            xAxisMaxValue = (float) (Math.ceil(AppConstants.getLambdas(getActivity()).get(AppConstants.getLambdas(getActivity()).size()-1)));
        }

        //create line plot
        lineChart = (LineChart) rootwView.findViewById(R.id.chart);
        lineChart.getDescription().setText(getString(R.string.spectrum));
        // The description is placed from the width the chart reports at this moment; both drawing
        // methods place it again with the width at draw time.
        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70);
        lineChart.getDescription().setTextSize((float) 14);

        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);

        lineChart.getXAxis().setTypeface(AppConstants.axisTypeface);
        lineChart.getAxisLeft().setTypeface(AppConstants.axisTypeface);

        lineChart.getXAxis().setTextColor(Color.BLACK);

        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth((float) 2.0);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);

        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth((float) 2.0);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);

        // Only the left axis carries values; the right one is hidden so no second scale is drawn.
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
        // Both y bounds are zero here unless an earlier draw widened them, so a fresh view starts
        // with a flat range until data arrives.
        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);

        lineChart.getLegend().setEnabled(false);

        // Both axes format tick values with AppConstants.decimalPlaces, using the same formatter
        // setup.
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

        // With no points yet, a single point at (0,0) is added so the chart has data to draw, and
        // the flag records that this placeholder is shown.
        if (this.entries.size() == 0){
            this.entries.add(new Entry(0,0));
            this.dummyGraphIsCurrentlyDrawn = true;
        }

        // This first data set has an empty label and default styling; each draw replaces it with a
        // styled one.
        LineDataSet lineDataSet = new LineDataSet(this.entries, "");
        lineDataSet.setValueTextSize(AppConstants.lineTextSize);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);

        LineData data = new LineData(dataSets);
        lineChart.setData(data);

        spectrumChartButton = (Button) rootwView.findViewById(R.id.spectrumChartButton);
        filteredAbsorbanceChartButton = (Button) rootwView.findViewById(R.id.filteredAbsorbanceChartButton);

        spectrumChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the y bounds to zero and re-reading the x range lets the redraw fit
                // the spectrum alone, not limits left over from an earlier absorbance plot.
                yAxisMinValue = 0;
                yAxisMaxValue = 0;

                if (AppConstants.useSavedBounds) {
                    xAxisMinValue = (float) (Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)));
                    xAxisMaxValue = (float) (Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)));
                } else {
                    xAxisMinValue = (float) (Math.floor(AppConstants.getLambdas(getActivity()).get(0)));
                    xAxisMaxValue = (float) (Math.ceil(AppConstants.getLambdas(getActivity()).get(AppConstants.getLambdas(getActivity()).size()-1)));
                }



                // Errors raised while starting the draw are logged under TAG instead of reaching
                // the click listener.
                try {

                    displayCurrentSpectrumValues(getActivity());

                } catch (Exception e) {
                    FileLogger.error(TAG, "Error drawing graph");
                }
            }
        });

        filteredAbsorbanceChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reset as the spectrum button, so the absorbance plot gets its own axis
                // range.
                yAxisMinValue = 0;
                yAxisMaxValue = 0;

                if (AppConstants.useSavedBounds) {
                    xAxisMinValue = (float) (Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)));
                    xAxisMaxValue = (float) (Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)));
                } else {
                    xAxisMinValue = (float) (Math.floor(AppConstants.getLambdas(getActivity()).get(0)));
                    xAxisMaxValue = (float) (Math.ceil(AppConstants.getLambdas(getActivity()).get(AppConstants.getLambdas(getActivity()).size()-1)));
                }

                try {

                    displayCurrentSpectrumFilteredAbsorbancies(getActivity());

                } catch (Exception e) {
                    FileLogger.error(TAG, "Error drawing graph");
                }
            }
        });

        return rootwView;
    }

    /**
     * onStart and onStop only call the superclass; no chart state is saved or restored in them.
     */
    public void onStart() {
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    /**
     * Stores the caller's list itself and draws nothing; the plot changes only when the absorbance
     * button is pressed.
     */
    public void setCurrentSpectrumFilteredAbsorbances(ArrayList<Float> spectrumFilteredAbsorbances) {
        this.currentSampleFilteredAbsorbances = spectrumFilteredAbsorbances;
    }

    //display current filtered absorbance values
    private void displayCurrentSpectrumFilteredAbsorbancies(final Context context) {

        // Posting to the main looper means the chart is changed on the UI thread whatever thread
        // calls this; the context is used only to fetch the wavelength list.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // Wavelengths come straight from getLambdas with no interpolation, so the
                        // k-th absorbance is drawn at the k-th wavelength.
                        ArrayList<Float> displayedWavelengths = AppConstants.getLambdas(context);
                        ArrayList<Float> displayedValues = new ArrayList<>();

                        // if there is a returned spectrum, draw it
                        if (currentSampleFilteredAbsorbances.size() > 0) {

                            // Values go into a new list, so the filtering below leaves the stored
                            // absorbance list unchanged.
                            displayedValues.addAll(currentSampleFilteredAbsorbances);
                            dummyGraphIsCurrentlyDrawn = false;

                            // if bounds are being used, filter out the invalid range
                            if (AppConstants.useSavedBounds) {

                                ArrayList<Float> filteredWavelengths = new ArrayList<>();
                                ArrayList<Float> filteredValues = new ArrayList<Float>();

                                // Wavelengths and absorbances are paired by index, and the loop
                                // stops at the end of the shorter list. The bounds are read again
                                // on every pass and compared inclusively at both ends.
                                for (int i = 0; i < displayedWavelengths.size() && i < displayedValues.size(); i++) {
                                    float currentWavelength = displayedWavelengths.get(i);

                                    // For example, with saved bounds of 400 and 700, wavelengths
                                    // 390, 400, 550, 700 and 710 keep only 400, 550 and 700, each
                                    // with its absorbance.
                                    if (currentWavelength >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)
                                            && currentWavelength <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)) {
                                        filteredWavelengths.add(currentWavelength);
                                        filteredValues.add(displayedValues.get(i));
                                    }
                                }

                                // From here on both lists are the filtered ones, so entries and
                                // labels hold only points within the bounds.
                                displayedWavelengths = filteredWavelengths;
                                displayedValues = filteredValues;
                            }

                            // entries for the lineChart are built within this block

                            entries.clear();
                            labels.clear();

                            // The loop counts over the values and reads the wavelength at the same
                            // index, so it needs at least as many wavelengths as values.
                            for (int k = 0; k < displayedValues.size(); k++) {
                                entries.add(new com.github.mikephil.charting.data.Entry(displayedWavelengths.get(k), displayedValues.get(k)));

                                // Each label is the wavelength as text, stored at the same index
                                // as its entry for the marker.
                                labels.add(displayedWavelengths.get(k).toString());

                                // make x axis dynamic
                                if (displayedWavelengths.get(k) > xAxisMaxValue) {
                                    // A wavelength past the current maximum becomes the new
                                    // maximum exactly, not rounded up; e.g. 705.5 on an axis
                                    // ending at 701 moves the end to 705.5.
                                    xAxisMaxValue = displayedWavelengths.get(k);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This code already runs on the main thread, so
                                            // runOnUiThread applies the change right away; the
                                            // axes are set again from the fields after the loop in
                                            // any case.
                                            lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                                        }
                                    });
                                }

                                if (displayedWavelengths.get(k) < xAxisMinValue) {
                                    xAxisMinValue = displayedWavelengths.get(k);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                                        }
                                    });
                                }

                                // Adds a tenth of headroom: a value of 2.0 at or above the maximum
                                // sets it to 2.0 + 0.2 = 2.2, and a value of 0 gives 0. A negative
                                // value reaches this branch only when the maximum is already at or
                                // below it, and then subtracting a tenth of it raises the bound,
                                // e.g. -1.0 gives -0.9.
                                if (displayedValues.get(k) >= yAxisMaxValue) {
                                    if (displayedValues.get(k) > 0)
                                        yAxisMaxValue = displayedValues.get(k) + (displayedValues.get(k) / 10);
                                    else
                                        yAxisMaxValue = displayedValues.get(k) - (displayedValues.get(k) / 10);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                                        }
                                    });
                                }

                                // Mirror of the maximum: a value of -2.0 at or below the minimum
                                // sets it to -2.0 + (-0.2) = -2.2, placing the bound below the
                                // data, while a value of 0 keeps it at 0.
                                if (displayedValues.get(k) <= yAxisMinValue) {
                                    if (displayedValues.get(k) < 0)
                                        yAxisMinValue = displayedValues.get(k) + (displayedValues.get(k) / 10);
                                    else
                                        yAxisMinValue = displayedValues.get(k) - (displayedValues.get(k) / 10);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                                        }
                                    });
                                }

                            }

                        } else { // draw a flat line if no spectra have been returned
                            // With no absorbances stored, entries and labels are reset to one
                            // point at (0,0) and the axis bounds keep their current values.
                            entries.clear();
                            labels.clear();
                            entries.add(new com.github.mikephil.charting.data.Entry(0, 0));
                            dummyGraphIsCurrentlyDrawn = true;
                        }

                        // The styled data set replaces whatever the chart showed; point values are
                        // drawn as text with AppConstants.decimalPlaces digits.
                        LineDataSet lineDataSet = new LineDataSet(entries, getString(R.string.spectrum));
                        lineDataSet.setColor(Color.MAGENTA);
                        lineDataSet.setLineWidth(10);
                        lineDataSet.setValueFormatter(new DefaultValueFormatter(AppConstants.decimalPlaces) {
                            @Override
                            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                                return mFormat.format(value);
                            }

                        });
                        lineDataSet.setDrawValues(true);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setValueTextSize(AppConstants.lineTextSize);
                        lineDataSet.setValueTextColor(Color.BLACK);
                        lineDataSet.setCircleColor(Color.BLUE);


                        LineData data = new LineData(lineDataSet);
                        // The four bounds are applied from the fields after the loop, so the axes
                        // match the final widened range when the new data is set.
                        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                        lineChart.setData(data);

                        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70);
                        // The heading switches to the absorbance title, while the data set keeps
                        // the spectrum label.
                        lineChart.getDescription().setText(getString(R.string.absorbances_chart));

                        // insert the marker
                        ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                        // A new marker is built on each draw and given the labels list, which
                        // holds the wavelength text at each entry's index.
                        lineChart.setMarker(mv);

                        // invalidate makes the chart redraw with the new data and bounds.
                        lineChart.invalidate(); // refresh

                    }
                });

    }

    //display current spectrum values
    public void setCurrentSpectrumValues(Context context, String spectrumValues) {
        // Stores the raw string and draws at once; unlike the button handlers it leaves the y
        // bounds as they are, so they carry over from the previous draw.
        this.currentSpectrumValues = spectrumValues;

        displayCurrentSpectrumValues(context);

    }

    //display current spectrum values
    private void displayCurrentSpectrumValues(final Context context) {

        // Same main-looper posting as the absorbance method; parsing, interpolation, filtering and
        // entry building all run inside the posted task, so they use the string stored when the
        // task runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<Float> displayedWavelengths = AppConstants.getLambdas(context);
                        ArrayList<Float> displayedValues = new ArrayList<>();

                        // parse the string of values
                        String[] arrayOfValues = null;
                        // A null string skips parsing and leads to the placeholder point;
                        // otherwise each comma-separated part must parse as a float, e.g.
                        // "0.12,0.34,0.56" gives three values.
                        if (currentSpectrumValues != null) arrayOfValues = currentSpectrumValues.split(",");

                        if (arrayOfValues != null && arrayOfValues.length > 0) {
                            int numberOfVals = arrayOfValues.length;
                            for (int i = 0; i < numberOfVals; i++) {
                                displayedValues.add(Float.parseFloat(arrayOfValues[i]));
                            }

                            // With two or more values, interpolateSpectrum returns two lists,
                            // wavelengths at index 0 and values at index 1, which replace the
                            // getLambdas list and the parsed values; a single value stays paired
                            // with the first wavelength.
                            if (displayedValues.size() >= 2) {
                                ArrayList<Float>[] wavAndValByNumPairs = AppConstants.interpolateSpectrum(displayedWavelengths, displayedValues);
                                displayedWavelengths = wavAndValByNumPairs[0];
                                displayedValues = wavAndValByNumPairs[1];
                            }

                            // Cleared before the bounds filter, so it stays false even if
                            // filtering leaves no points to draw.
                            dummyGraphIsCurrentlyDrawn = false;

                            // if bounds are being used, filter out the invalid range
                            if (AppConstants.useSavedBounds) {

                                ArrayList<Float> filteredWavelengths = new ArrayList<>();
                                ArrayList<Float> filteredValues = new ArrayList<Float>();

                                // Same inclusive, index-paired bound filter as the absorbance
                                // path, applied to the interpolated points; e.g. bounds 400 and
                                // 700 keep a point at 700 but drop one at 700.5.
                                for (int i = 0; i < displayedWavelengths.size() && i < displayedValues.size(); i++) {
                                    float currentWavelength = displayedWavelengths.get(i);

                                    if (currentWavelength >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)
                                            && currentWavelength <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)) {
                                        filteredWavelengths.add(currentWavelength);
                                        filteredValues.add(displayedValues.get(i));
                                    }
                                }

                                displayedWavelengths = filteredWavelengths;
                                displayedValues = filteredValues;
                            }

                            // entries for the lineChart are built within this block

                            entries.clear();
                            labels.clear();

                            // Builds entries and labels and widens the bounds the same way as the
                            // absorbance path: x bounds take an out-of-range wavelength as it is,
                            // y bounds get a tenth of headroom.
                            for (int k = 0; k < displayedValues.size(); k++) {
                                entries.add(new com.github.mikephil.charting.data.Entry(displayedWavelengths.get(k), displayedValues.get(k)));

                                labels.add(displayedWavelengths.get(k).toString());

                                // make x axis dynamic
                                if (displayedWavelengths.get(k) > xAxisMaxValue) {
                                    xAxisMaxValue = displayedWavelengths.get(k);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                                        }
                                    });
                                }

                                if (displayedWavelengths.get(k) < xAxisMinValue) {
                                    xAxisMinValue = displayedWavelengths.get(k);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                                        }
                                    });
                                }

                                // For example, values of 0.8 and then 1.5 move the maximum to 0.88
                                // and then to 1.65; a later 1.0 is below 1.65 and leaves it alone.
                                if (displayedValues.get(k) >= yAxisMaxValue) {
                                    if (displayedValues.get(k) > 0)
                                        yAxisMaxValue = displayedValues.get(k) + (displayedValues.get(k) / 10);
                                    else
                                        yAxisMaxValue = displayedValues.get(k) - (displayedValues.get(k) / 10);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                                        }
                                    });
                                }

                                // For example, a value of -0.5 moves the minimum from 0 to -0.55,
                                // while positive values leave it at 0.
                                if (displayedValues.get(k) <= yAxisMinValue) {
                                    if (displayedValues.get(k) < 0)
                                        yAxisMinValue = displayedValues.get(k) + (displayedValues.get(k) / 10);
                                    else
                                        yAxisMinValue = displayedValues.get(k) - (displayedValues.get(k) / 10);
                                    // update the axis on the UI thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                                        }
                                    });
                                }

                            }

                        } else { // draw a flat line if no spectra have been returned
                            // With no stored string or no parts to parse, one placeholder point is
                            // drawn and the flag is set.
                            entries.clear();
                            labels.clear();
                            entries.add(new com.github.mikephil.charting.data.Entry(0, 0));
                            dummyGraphIsCurrentlyDrawn = true;
                        }

                        LineDataSet lineDataSet = new LineDataSet(entries, getString(R.string.spectrum));
                        lineDataSet.setColor(Color.MAGENTA);
                        lineDataSet.setLineWidth(10);
                        lineDataSet.setValueFormatter(new DefaultValueFormatter(AppConstants.decimalPlaces) {
                            @Override
                            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                                return mFormat.format(value);
                            }

                        });
                        lineDataSet.setDrawValues(true);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setValueTextSize(AppConstants.lineTextSize);
                        lineDataSet.setValueTextColor(Color.BLACK);
                        lineDataSet.setCircleColor(Color.BLUE);


                        LineData data = new LineData(lineDataSet);
                        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                        lineChart.setData(data);

                        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70);
                        // The heading goes back to the spectrum title here, so switching between
                        // the two plots also switches the heading.
                        lineChart.getDescription().setText(getString(R.string.spectrum));

                        // insert the marker
                        ChartMarkerView mv = new ChartMarkerView(getContext(), R.layout.graph_marker_pop_up, labels);
                        // The marker is rebuilt with the refreshed labels so its wavelength text
                        // lines up with the new entries.
                        lineChart.setMarker(mv);

                        lineChart.invalidate(); // refresh

                    }
                });

    }




}
