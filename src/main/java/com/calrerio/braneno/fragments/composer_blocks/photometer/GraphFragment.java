/*
 * Fragment that turns a photometer run's raw spectra into absorbance curves and draws them on a
 * line chart, with a custom legend shown through an overflow menu. Each time the page becomes
 * visible, setMenuVisibility fetches the experiment state from the hosting ExecutorActivity and
 * starts a ResultProcessingAndSaveDataTask. That task reads the metadata and results JSON on the
 * UI thread, computes per-sample absorbances in the background from the dark, reference and
 * optional blank readings, then calls drawGraphs on the UI thread. onAttach must run before
 * drawing, because it sets the shared preferences and the starting x-axis range. onCreateView must
 * also run first, because it binds the chart and sets the context that the task and drawGraphs
 * use.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import app.db.MainDbDataSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.StepResult;
import app.analysis.ActivityState;
import app.analysis.ChartDataSet;
import app.analysis.ChartMarkerView;
import app.analysis.NetworkCommUtils;

import com.github.mikephil.charting.components.Legend;

public class GraphFragment extends ExperimentBlockFragment {

    private final String TAG = "GraphFragment";
    private ImageView overflowMenuGraph;
    private TextView analysisNameTextView;
    private TextView additionalInfoTextView;
    private Button endButton;
    private GestureDetector gestureDetector;
    private boolean analysisNotOverYet = false;
    /**
     * State taken from the activity's getBleConnection each time the page becomes visible;
     * onPreExecute reads the experiment name, ids, lambda and the results JSON from it.
     */
    private ActivityState experimentResultsMetaData;
    /**
     * Key looked up in the persisted JSON by recoverPartialAnalysis.
     */
    private String classId = "GraphFragment";

    /**
     * Set from getActivity in onCreateView; drawGraphs uses it for the lambdas and the chart
     * marker, and it is handed to the processing task.
     */
    private Context context;

    private ExecutorActivity executorActivity;

    private LineChart lineChart;
    /**
     * Set in onAttach from the saved bounds or the lambda list, then only changed by drawGraphs
     * when a point falls outside it.
     */
    private float xAxisMinValue;
    private float xAxisMaxValue;
    /**
     * Both y bounds start at 0, so the first drawn range always spans zero; drawGraphs moves them
     * as values pass them and never resets them between calls.
     */
    private float yAxisMinValue = 0f;
    private float yAxisMaxValue = 0f;

    private LinearLayout legendContainer;
    private LinearLayout legendContainerLL;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    /**
     * Tracks whether the custom legend panel is shown, so the menu item can toggle it.
     */
    private boolean legendIsVisible = false;

    /**
     * Filled by onPreExecute from the results JSON and read by doInBackground; the order of its
     * entries decides which sample names are used.
     */
    private ArrayList<StepResult> mStepResults;

    private double rSquared = -1;

    //Parameters for the experiment
    private String experimentJson;
    private String experimentMethodId;
    private String experimentName;
    private int selectedExperimentCategoryId;
    private float lambda;
    private long composerExperimentId;

    private boolean graphAlreadyUploaded = false;

    private MainDbDataSource dataSource;

    private ArrayList<String> concentrationValues = new ArrayList<>();
    private ArrayList<String> absorbanceValues = new ArrayList<>();

    float darkAverageValue = -1;
    SharedPreferences sharedPref;

    private int NUM_PAGES = 0;

    /**
     * Replaced with a new list at each run of doInBackground, then filled with one processed
     * absorbance list per sample.
     */
    private ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
    /**
     * One ChartDataSet per sample, pairing the lambdas with that sample's processed absorbances;
     * rebuilt on each run.
     */
    private ArrayList<ChartDataSet> graphDatas = new ArrayList<>();

    private String params;
    private String graphicalParams;
    private String bgImageParams;
    private String id;
    /**
     * Built in doInBackground with two timestamps and the experiment JSON under "graph".
     */
    private JsonObject jsonContainer;

    public GraphFragment() {
    }

    /**
     * GONE takes the panel out of the layout entirely, so the chart can use the freed space.
     */
    private void displayLegend(boolean display) {
        if (display) {
            legendContainer.setVisibility(View.VISIBLE);
        } else {
            legendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the legend panel from scratch, one row per label in the chart's own legend, because
     * the chart's built-in legend is disabled in onCreateView. Each row holds a colored square and
     * a single-line label that is truncated in the middle.
     */
    private void updateLegend() {
        // create a custom LegendEntries and add them to the legend
        legendContainerLL.removeAllViews();
        Legend legend = lineChart.getLegend();
        int[] legendColors = legend.getColors();
        String[] legendNames = legend.getLabels();
        // Colors and labels are matched by index, so the colors array must have at least as many
        // entries as the labels array.
        for (int i = 0; i < legendNames.length; i++){
            View coloredSquare = new ImageView(executorActivity);
            // LinearLayout.LayoutParams sizes are in pixels, so the square is 20 by 20 pixels
            // whatever the screen density.
            coloredSquare.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
            coloredSquare.setBackgroundColor(legendColors[i]);
            // The cast holds because LinearLayout.LayoutParams extends MarginLayoutParams, and
            // this returns the params that were just set.
            ViewGroup.MarginLayoutParams markerParams = (ViewGroup.MarginLayoutParams) coloredSquare.getLayoutParams();
            markerParams.topMargin = 4;
            markerParams.rightMargin = 20;
            coloredSquare.setLayoutParams(markerParams);

            TextView legendEntry = new TextView(executorActivity);
            legendEntry.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            legendEntry.setMaxLines(1);
            legendEntry.setText(legendNames[i]);
            LinearLayout sampleNameItem = new LinearLayout(executorActivity);
            sampleNameItem.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams sampleNameContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //(int left, int top, int right, int bottom)
            if (i == 0 && legendNames.length == 1) {
                sampleNameContainerParams.setMargins(10, 10, 10, 10);
            } else if (i == 0 && legendNames.length > 1) {
                sampleNameContainerParams.setMargins(10, 10, 10, 5);
            } else if (i == legendNames.length - 1) {
                sampleNameContainerParams.setMargins(10, 5, 10, 10);
            } else {
                sampleNameContainerParams.setMargins(10, 5, 10, 5);
            }
            sampleNameItem.setLayoutParams(sampleNameContainerParams);
            sampleNameItem.addView(coloredSquare);
            sampleNameItem.addView(legendEntry);
            legendContainerLL.addView(sampleNameItem);
        }
    }

    /**
     * Builds one line per ChartDataSet, with optional clipping to the saved wavelength bounds and
     * a correction step from AppConstants. It widens the axis-bound fields to fit every point,
     * then styles the chart and attaches a marker. It must run on the UI thread after onAttach and
     * onCreateView, because it reads sharedPref and lineChart.
     */
    public void drawGraphs(ArrayList<ChartDataSet> graphData, ArrayList<String> sampleNames) {
        // This local list holds each data set's y values in order and hides the field of the same
        // name, so drawing does not change the field.
        ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
        for (int i = 0; i < graphData.size(); i++) {
            absorbances.add(graphData.get(i).getYValues());
        }

        //Wavelength labels shown in the chart marker
        ArrayList<String> XAxisLabel = new ArrayList<>();

        ArrayList<ILineDataSet> chartDataSets = new ArrayList<>();
        for (int j = 0; j < graphData.size(); j++) {
            ArrayList<Entry> entries = new ArrayList<>();
            // Fetched again for each data set, because the clipping and correction steps below
            // replace the local list.
            ArrayList<Float> wavelength = AppConstants.getLambdas(context);
            ArrayList<Float> values = graphData.get(j).getYValues();
            // Keeps only the wavelengths between the saved lower and upper bounds, with both ends
            // included, together with the y value at the same index. With bounds 400 and 700, a
            // wavelength of 700 is kept and 700.5 is dropped.
            if (AppConstants.useSavedBounds) {
                ArrayList<Float> currentCustomRangeWaveLength = new ArrayList<>();
                ArrayList<Float> relativeIntensityCustomRange = new ArrayList<>();
                for (int k = 0; k < wavelength.size(); k++) {
                    float wavelengthItem = wavelength.get(k);
                    if (wavelengthItem >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound)
                            && wavelengthItem <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound)) {
                        currentCustomRangeWaveLength.add(wavelengthItem);
                        // Uses the same index k as the wavelength, so the y list must be at least
                        // as long as the lambda list and aligned with it.
                        float intensityPosition = absorbances.get(j).get(k);
                        relativeIntensityCustomRange.add(intensityPosition);
                    }
                }
                wavelength = currentCustomRangeWaveLength;
                values = relativeIntensityCustomRange;
            }
            XAxisLabel.clear();
            entries.clear();

            // computeCorrection returns two lists, wavelengths at index 0 and values at index 1,
            // which replace the current pair; data sets with fewer than two points skip it.
            if(values.size() >= 2) {
                ArrayList<Float>[] interpolations = AppConstants.computeCorrection(wavelength, values);
                wavelength = interpolations[0];
                values = interpolations[1];
            }

            // Each point becomes an Entry of (wavelength, value), and its wavelength text is added
            // to the marker labels.
            for (int k = 0; k < values.size(); k++) {
                entries.add(new Entry(wavelength.get(k), values.get(k)));
                XAxisLabel.add(wavelength.get(k).toString());


                //xMax
                if (wavelength.get(k) > xAxisMaxValue) {
                    xAxisMaxValue = wavelength.get(k);

                    // Each widened bound is also posted to the UI thread. Bounds are fields, so
                    // they only ever grow across calls.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                        }
                    });
                }
                //xMin
                if (wavelength.get(k) < xAxisMinValue) {
                    xAxisMinValue = wavelength.get(k);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                        }
                    });
                }
                //yMax
                if (values.get(k) >= yAxisMaxValue) {
                    if (values.get(k) > 0) {
                        yAxisMaxValue = values.
                                get(k) + values.get(k) / 10;
                    } else { //For the negative values
                        yAxisMaxValue = values.get(k) - values.get(k) / 10;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                        }
                    });
                }
                //yMin
                if (values.get(k) <= yAxisMinValue) {
                    if (values.get(k) < 0) {
                        yAxisMinValue = values.get(k) + values.get(k) / 10;
                    } else { //For the non-negative values
                        yAxisMinValue = values.get(k) - values.get(k) / 10;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                        }
                    });
                }
            }

            // Names are taken by data-set index, so sampleNames needs at least as many entries as
            // graphData.
            LineDataSet dataSet = new LineDataSet(entries, sampleNames.get(j));
            // Each line gets a random opaque color, so the colors change on every redraw;
            // updateLegend reads them back from the chart legend.
            Random random = new Random();
            int rgb = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
            dataSet.setColor(rgb);
            dataSet.setLineWidth(10f);
            // Point values are printed with the mFormat pattern that the formatter builds for
            // AppConstants.decimalPlaces digits.
            dataSet.setValueFormatter(new DefaultValueFormatter(AppConstants.decimalPlaces) {
                @Override
                public String getFormattedValue(float value, Entry e, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return mFormat.format(value);
                }
            });
            dataSet.setDrawValues(true);
            dataSet.setDrawCircles(false);
            dataSet.setValueTextSize(AppConstants.lineTextSize);
            dataSet.setValueTextColor(Color.BLACK);
            dataSet.setCircleColor(Color.BLUE);
            chartDataSets.add(dataSet);
        }
        LineData data = new LineData(chartDataSets);
        // Applies the final bounds after every data set has been scanned, covering the case where
        // no point widened them.
        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);

        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);

        lineChart.setData(data);

        lineChart.getDescription().setText(getString(R.string.absorbances_chart));
        // Places the description relative to the chart's current width, which is 0 if the chart
        // has not been laid out yet.
        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70);
        lineChart.getDescription().setTextSize(14f);

        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.getXAxis().setTypeface(AppConstants.axisTypeface);
        lineChart.getAxisLeft().setTypeface(AppConstants.axisTypeface);

        lineChart.getXAxis().setTextColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2f);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);

        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2f);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);

        //Disabling the right axis
        lineChart.getAxisRight().setEnabled(false);
        // Both axis formatters use the same decimal-place count as the point labels, so axis and
        // value text agree.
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

        // The marker gets the wavelength labels of the last data set only, because XAxisLabel is
        // cleared for each data set.
        ChartMarkerView marker = new ChartMarkerView(context, R.layout.graph_marker_pop_up, XAxisLabel);
        lineChart.setMarker(marker);
    }

    /**
     * Sets up the preferences and the starting x range before any drawing. Without an activity,
     * both stay unset and drawGraphs cannot read its bounds.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            executorActivity = (ExecutorActivity) getActivity();
            sharedPref = executorActivity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            if (AppConstants.useSavedBounds) {
                // Saved bounds are rounded outward to whole numbers; for example, 400.3 and 699.2
                // give an axis from 400 to 700.
                xAxisMinValue = (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound));
                xAxisMaxValue = (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound));
            } else {
                // Without saved bounds, the first and last lambdas are taken as the range ends,
                // which assumes the lambda list is in ascending order.
                xAxisMinValue = (float) Math.floor(AppConstants.getLambdas(executorActivity).get(0));
                xAxisMaxValue = (float) Math.ceil(AppConstants.getLambdas(executorActivity).get(AppConstants.getLambdas(executorActivity).size() - 1));
            }
        }
    }

    /**
     * Inflates the block layout, wires the overflow menu, the legend panels, the chart and the end
     * button, and shows a timestamp.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.analysis_block_graph_fragment, container, false);
        FileLogger.debug(TAG, "I am GraphFragment and params = " + params);

        // Must be set before the processing task starts, because the task and drawGraphs both use
        // this field.
        context = getActivity();

        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        dataSource = new MainDbDataSource(getActivity().getApplicationContext());

        overflowMenuGraph = (ImageView) v.findViewById(R.id.overflowMenuGraph);
        // Tints the menu icon while it is pressed and clears the tint on release or cancel. A
        // gesture reported by the detector opens the popup menu.
        overflowMenuGraph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int status = event.getAction();

                switch (status) {
                    case MotionEvent.ACTION_DOWN:
                        overflowMenuGraph.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP: {
                        overflowMenuGraph.getBackground().clearColorFilter();
                        overflowMenuGraph.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        overflowMenuGraph.getBackground().clearColorFilter();
                        overflowMenuGraph.invalidate();
                        break;
                    }

                }

                // SingleTapListener decides which gestures count; only when it reports one is the
                // themed popup built and shown.
                if (gestureDetector.onTouchEvent(event)) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                    PopupMenu popup = new PopupMenu(ctw, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // When hiding, the panel is removed and the flag cleared. When
                                // showing, the rows are rebuilt first and shown only if the chart
                                // legend has at least one label; otherwise the flag stays false.
                                case R.id.toggle_legend:
                                    if (legendIsVisible) {
                                        displayLegend(false);
                                        legendIsVisible = false;
                                    } else {
                                        updateLegend();
                                        Legend legend = lineChart.getLegend();
                                        if (legend.getLabels().length > 0) {
                                            displayLegend(true);
                                            legendIsVisible = true;
                                        }
                                    }
                                    return true;
                                default:
                                    return true;
                            }
                        }
                    });
                    popup.inflate(R.menu.general_analysis_graph_overflow_menu_options);

                    popup.show();
                }

                // Returning true for every event keeps the whole gesture on this view, so the
                // gesture detector sees the full sequence.
                return true;
            }
        });

        legendContainer = (LinearLayout) v.findViewById(R.id.legendContainer);
        legendContainerLL = (LinearLayout) v.findViewById(R.id.legendContainerLL);

        lineChart = (LineChart) v.findViewById(R.id.lineChart);
        // The chart's own legend is turned off; updateLegend still reads its labels and colors to
        // build the custom panel.
        lineChart.getLegend().setEnabled(false);

        analysisNameTextView = (TextView) v.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = (TextView) v.findViewById(R.id.additionalInfoTextView);

        endButton = (Button) v.findViewById(R.id.endButton);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands control to the base class to move on to the next step.
                goToNextStep(true);
            }
        });

        // Shows the current timestamp as additional info
        additionalInfoTextView.setText(AppConstants.timestamp());

        // A page made current before it was attached (a recovery opening on it) draws its graph now.
        if (isMenuVisible()) {
            setMenuVisibility(true);
        }
        return v;
    }

    /**
     * Stores the block's id, parameters and extra info. Android recreates fragments through the
     * empty constructor, and that path does not set these fields.
     */
    @SuppressLint("ValidFragment")
    public GraphFragment(AnalysisStepListener callback, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(callback);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Runs one processing pass. onPreExecute shows a blocking progress dialog and loads the inputs
     * on the UI thread. doInBackground computes the absorbances and builds the chart data.
     * onPostExecute draws the result and closes the dialog.
     */
    private class ResultProcessingAndSaveDataTask extends AsyncTask<Void, Void, Void> {
        Context context;
        ProgressDialog dialog;
        ArrayList<ChartDataSet> drawnDatas;
        ArrayList<String> drawnNames;

        public ResultProcessingAndSaveDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled and has no progress value, so the user waits until
            // onPostExecute dismisses it.
            dialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            dialog.setTitle(executorActivity.getString(R.string.processing_results) + ", "
                    + executorActivity.getString(R.string.preparing_graphs) + ", "
                    + executorActivity.getString(R.string.saving_data));
            dialog.setMessage(executorActivity.getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            // The dialog is shown only while the activity is still running and the dialog is not
            // already on screen.
            if (!executorActivity.isFinishing() && !dialog.isShowing())
                dialog.show();
            FileLogger.debug(TAG, "onReceive: called.");
            FileLogger.debug(TAG, "Received experiment's JSON and results list");
            // These fields are copied on the UI thread before doInBackground starts, so the
            // background step reads values that do not change during the run.
            experimentJson = experimentResultsMetaData.getExperimentJson();
            experimentName = experimentResultsMetaData.getExperimentName();
            selectedExperimentCategoryId = experimentResultsMetaData.getCategoryId();
            composerExperimentId = experimentResultsMetaData.getComposerExperimentId();
            lambda = experimentResultsMetaData.getLambda();
            experimentMethodId = experimentResultsMetaData.getMethodId();
            FileLogger.debug(TAG, "composerExperimentId is: " + composerExperimentId);
            FileLogger.debug(TAG, "selectedExperimentCategoryId is: " + selectedExperimentCategoryId);
            FileLogger.debug(TAG, "Experiment name is: " + experimentName);
            FileLogger.debug(TAG, "lambda = " + lambda);
            FileLogger.debug(TAG, "experimentMethodId = " + experimentMethodId);
            analysisNameTextView.setText(experimentName);

            String resultsJson = experimentResultsMetaData.getResultsJson();
            // A TypeToken keeps the ArrayList<StepResult> element type, so Gson builds StepResult
            // objects instead of generic maps.
            Type typeResultsList = new com.google.gson.reflect.TypeToken<ArrayList<StepResult>>() {}.getType();
            Gson gson = new Gson();
            mStepResults = gson.fromJson(resultsJson, typeResultsList);

        }

        /**
         * Sorts the results by their x tag into dark, reference, blank and samples. It parses each
         * comma-separated reading into floats and computes per-wavelength absorbance for every
         * sample. It then applies AppConstants.calculateAbsorbances and pairs the output with the
         * lambdas for drawing.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //Create the graphs
            StepResult dark = null;
            StepResult ref = null;
            StepResult blank = null;
            ArrayList<StepResult> samples = new ArrayList<>();
            absorbances = new ArrayList<>();
            graphDatas = new ArrayList<>();
             // If a tag appears more than once, the later result of that kind replaces the earlier
             // one; every result that is not dark, reference or blank counts as a sample.
             for (int i = 0; i < mStepResults.size(); i++) {
                StepResult item = mStepResults.get(i);
                String x = item.getX();
                String readValues = item.getReadValues();
                if (x.equals(NetworkCommUtils.spectrumTypeDark)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum DARK: (" + x + ") values: " + readValues +
                            "\n**************************************");
                    dark = item;
                } else if (x.equals(NetworkCommUtils.spectrumTypeRef)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum REF: (" + x + ") values: " + readValues +
                            "\n**************************************");
                    ref = item;
                } else if (x.equals(NetworkCommUtils.spectrumTypeBlank)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum BLANK: (" + x + ") values: " + readValues +
                            "\n**************************************");
                    blank = item;
                } else {
                    // The logged sample number is the list index minus 3, which matches a list
                    // that begins with dark, reference and blank.
                    FileLogger.debug(TAG, "**************************************\n" +
                                    "Spectrum sample " + (i - 3) + ": (" + x + ") values: " + readValues +
                                    "\n**************************************");
                    samples.add(item);
                    NUM_PAGES++;
                }
            }
            // A dark result and a reference result must both be present, because their readings
            // are parsed here without a null check.
            String[] darkValuesString = dark.getReadValues().split(",");
            ArrayList<Float> darkValues = new ArrayList<>();
            float maxDarkValue = 0;
            for (String str : darkValuesString) {
                darkValues.add(Float.parseFloat(str));
                if (Float.parseFloat(str) > maxDarkValue) maxDarkValue = Float.parseFloat(str);
            }
            float darkValuesSum = 0;
            for (int i = 0; i < darkValues.size(); i++) {
                darkValuesSum += darkValues.get(i);
            }

            // Mean of all dark readings, used when per-wavelength dark subtraction is turned off;
            // for example, readings 98 and 102 give 100.
            float darkAverage = darkValuesSum / darkValues.size();
            String[] refValuesString = ref.getReadValues().split(",");
            ArrayList<Float> refValues = new ArrayList<>();
            float maxRefValue = 0;
            for (String str : refValuesString) {
                refValues.add(Float.parseFloat(str));
                if (Float.parseFloat(str) > maxRefValue) maxRefValue = Float.parseFloat(str);
            }
            ArrayList<Float> blankValues = new ArrayList<>();
            ArrayList<Float> blankAbsorbances = new ArrayList<>();
            // The blank is optional; when present, its absorbance at each wavelength is computed
            // the same way as a sample's and later subtracted from every sample.
            if (blank != null) {
                String[] blankValuesString = blank.getReadValues().split(",");
                float maxBlankValue = 0;
                for (String str : blankValuesString) {
                    blankValues.add(Float.parseFloat(str));
                    if (Float.parseFloat(str) > maxBlankValue) maxBlankValue = Float.parseFloat(str);
                }

                // Runs over the dark reading count, so the reference and blank readings need at
                // least as many values as the dark reading.
                for (int k = 0; k < darkValues.size(); k++) {

                    float refMinusDark = 0;
                    float sampleMinusDark = 0;
                    // The preference selects per-wavelength dark values or the single dark average
                    // for both the reference and the blank.
                    if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                        refMinusDark = refValues.get(k) - darkValues.get(k);
                        sampleMinusDark = blankValues.get(k) - darkValues.get(k);
                    } else {
                        refMinusDark = refValues.get(k) - darkAverage;
                        sampleMinusDark = blankValues.get(k) - darkAverage;
                    }
                    float absorbance = 0;
                    // Absorbance stays 0 unless both differences are positive, which keeps log10
                    // away from zero and negative arguments.
                    if (refMinusDark > 0 && sampleMinusDark > 0) {
                        absorbance = (float) Math.log10(refMinusDark / sampleMinusDark);
                    }
                    blankAbsorbances.add(absorbance);
                }
            }

            // Each sample's readings are parsed into floats in the same order as the results list,
            // so the indexes line up with sampleNames later.
            ArrayList<ArrayList<Float>> samplesValues = new ArrayList<>();
            for (int i = 0; i < samples.size(); i++) {
                StepResult item = samples.get(i);
                String readValues = item.getReadValues();
                String[] sampleValuesString = readValues.split(",");
                ArrayList<Float> sampleValues = new ArrayList<>();
                for (String str : sampleValuesString) {
                    sampleValues.add(Float.parseFloat(str));
                }

                samplesValues.add(sampleValues);
            }

            // Absorbance = log10((ref - dark) / (sample - dark)), minus the blank absorbance if present
            for (int i = 0; i < samplesValues.size(); i++) {
                ArrayList<Float> originalSamplesValues = samplesValues.get(i);
                ArrayList<Float> sampleAbsorbances = new ArrayList<>();
                // Running extremes start at 0 and are updated only with finite values; they stand
                // in for infinite results later in the same sample.
                float maxTempValue = 0;
                float minTempValue = 0;
                for (int k = 0; k < originalSamplesValues.size(); k++) {

                    float refMinusDark = 0;
                    float sampleMinusDark = 0;
                    if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                        refMinusDark = refValues.get(k) - darkValues.get(k);
                        // Worked case without a blank: ref 1000, dark 100 and sample 190 give
                        // log10(900 / 90), which is 1.0.
                        sampleMinusDark = originalSamplesValues.get(k) - darkValues.get(k);
                    } else {
                        refMinusDark = refValues.get(k) - darkAverage;
                        sampleMinusDark = originalSamplesValues.get(k) - darkAverage;
                    }

                    float absorbance = 0;
                    if (refMinusDark > 0 && sampleMinusDark > 0) {
                        // Each sample value is indexed with k into the reference, dark and blank
                        // lists, so those lists must be at least as long as the sample reading.
                        if(blank != null) {
                            absorbance = (float) Math.log10(refMinusDark / sampleMinusDark) - blankAbsorbances.get(k);
                        }else {
                            absorbance = (float) Math.log10(refMinusDark / sampleMinusDark);
                        }
                    }
                    // An infinite result, for instance from a ratio that overflows, is replaced by
                    // the largest or smallest finite absorbance found earlier in this sample, or
                    // by 0 if none was found yet.
                    if (absorbance > maxTempValue && absorbance != Double.POSITIVE_INFINITY && absorbance != Double.NEGATIVE_INFINITY)
                        maxTempValue = absorbance;
                    if (absorbance < minTempValue && absorbance != Double.POSITIVE_INFINITY && absorbance != Double.NEGATIVE_INFINITY)
                        minTempValue = absorbance;
                    if (absorbance == Double.POSITIVE_INFINITY) absorbance = maxTempValue;
                    if (absorbance == Double.NEGATIVE_INFINITY) absorbance = minTempValue;
                    sampleAbsorbances.add(absorbance);
                }

                // The raw readings for this sample are replaced by its absorbances, so
                // samplesValues holds absorbances from here on.
                samplesValues.set(i, sampleAbsorbances);
            }

            for (int i = 0; i < samplesValues.size(); i++) {
                ArrayList<Float> absorbanceValues = samplesValues.get(i);
                // Each sample's absorbance list goes through AppConstants.calculateAbsorbances
                // with the task's context before it is charted.
                ArrayList<Float> absorbancePipelineCalculated = AppConstants.calculateAbsorbances(context, absorbanceValues);
                absorbances.add(absorbancePipelineCalculated);
            }

            for (int i = 0; i < absorbances.size(); i++) {
                // Every data set uses the full lambda list as its x values; drawGraphs later clips
                // it and corrects it.
                ChartDataSet dataSet = new ChartDataSet(AppConstants.getLambdas(context), absorbances.get(i));
                graphDatas.add(dataSet);
            }

            // Names start at index 3 when a blank exists and at 2 otherwise, so the list must
            // begin with the dark, reference and, if present, blank results for names to match
            // samples.
            ArrayList<String> sampleNames = new ArrayList<>();
            if (blank != null) {
                for (int i = 3; i < mStepResults.size(); i++) {
                    StepResult item = mStepResults.get(i);
                    sampleNames.add(item.getSampleName());
                }
            } else {
                for (int i = 2; i < mStepResults.size(); i++) {
                    StepResult item = mStepResults.get(i);
                    sampleNames.add(item.getSampleName());
                }
            }
            // Results are stored on the task so that onPostExecute, on the UI thread, can draw
            // them.
            drawnDatas = graphDatas;
            drawnNames = sampleNames;
            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", AppConstants.timestamp());
            jsonContainer.addProperty("executionDate", AppConstants.timestamp());
            jsonContainer.addProperty("graph", experimentJson);

            return null;
        }

        /**
         * Draws only while the fragment is still attached, since drawGraphs needs the activity and
         * resources; the chart is then refreshed and the dialog closed.
         */
        @Override
        protected void onPostExecute(Void result) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(LinearLayoutManager.HORIZONTAL);
            if (isAdded()) {
                drawGraphs(drawnDatas, drawnNames);
            }
            lineChart.invalidate();
            // Dismissing can fail once the window is gone, so the error is logged instead of
            // thrown.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
            }

        }
    }


    /**
     * Each time this page becomes visible while attached, a new processing task runs against the
     * current activity state, so the data is recomputed and drawn again.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible && isAdded()) {
            // The hosting activity must be an ExecutorActivity, because the cast fails otherwise.
            experimentResultsMetaData = ((ExecutorActivity) getActivity()).getBleConnection();
            FileLogger.debug(TAG, "setMenuVisibility: Task from setMenuVisibility.");
            new ResultProcessingAndSaveDataTask(context).execute();
        }
    }

    /**
     * Parses the saved analysis JSON and checks for an entry under classId; in both outcomes it
     * only logs, because this block keeps no state to restore.
     */
    @Override
    public void recoverPartialAnalysis(String partialAnalysisJSON) {
        super.recoverPartialAnalysis(partialAnalysisJSON);

        FileLogger.debug(TAG, "------------ Recovering status...");

        // The saved text must parse as a JSON object, because getAsJsonObject fails on any other
        // JSON type.
        JsonObject persistedState = new JsonParser().parse(partialAnalysisJSON).getAsJsonObject();
        JsonObject customGraphFragmentState = persistedState.getAsJsonObject(classId);
        if (customGraphFragmentState != null) {
            FileLogger.debug(TAG, "------------------ Nothing to do.");
        } else {
            FileLogger.debug(TAG, "------------------ Status info not found for " + classId);
        }
    }

    @Override
    public void setData(AnalysisOutputData object) {

    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData analysisOutputData) {
        return null;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setBlockId(String blockId) {
        this.id = blockId;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }
}
