/*
 * Shows the summary page of a run. loadRun collects the experiment name, analysis types, step
 * results and final results from ExecutorActivity, falling back to the database record at
 * AppConstants.lastRecordId. showSummary then reveals only the sections those types call for and
 * fills them through ResultSummaryViews. onCreateView binds the views, loads and shows once, then
 * wires the touch handlers; setData repeats load-and-show when the page already has a view. The
 * CIELAB charts are paged through cielabSamples, with chartIndex shared by showChart, the arrow
 * buttons and saveChartAsPng, while export and OK go through exportPdf and onDone, which a
 * subclass may override.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.analysis.ActivityState;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeView;
import app.analysis.ResultSummaryViews;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import app.db.MainDbDataSource;
import app.listeners.AnalysisStepListener;
import app.model.AnalysisOutputData;

/**
 * Summary of the run: the analysis name and its details, then, following the analysis types of
 * the run, the spectra or kinetics chart, the colour table, the CIELAB and ΔE tables with the
 * CIELAB charts (or the chroma/hue gauge) and the numerical results. The export button builds a
 * PDF of these views (PdfCreationTask). As a composer block its OK button ends the step; it gives
 * no output.
 */
public class ResumeFragment extends ExperimentBlockFragment {

    private static final String LOG_TAG = "ResumeFragment";

    /**
     * Block identity and its three parameter strings, only passed through the getters and setters;
     * nothing in this class parses them to build the summary.
     */
    private String id, params, graphicalParams, bgImageParams;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    Context context;
    ExecutorActivity executorActivity;
    Handler handler;
    /**
     * One detector serves every button wired by setTouchAction; its SingleTapListener answer
     * decides whether a touch sequence counts as a tap.
     */
    GestureDetector gestureDetector;

    /** The experiment (method) name of the run. */
    String experimentName = "";
    /** Active analysis types of the run: time, color, cielab, numerical (none: spectra). */
    List<String> analysisTypesToBePerformed = new ArrayList<>();

    /**
     * Bound in onCreateView. showSummary only ever switches sections to VISIBLE, so which ones
     * start hidden depends on the layout.
     */
    RelativeLayout containerRL;
    TextView analysisNameTextView;
    TextView additionalInfoTextView;
    LineChart lineChart;
    LinearLayout tableContainerLLOuter;
    LinearLayout tableContainerLLOuter2;
    LinearLayout tableContainerLLOuter3;
    View deltaEtableContainer;
    LinearLayout chromaHueAndBrightnessLL;
    LinearLayout cielabWebViewContainer;
    RelativeLayout cielabWebViewContainerRL;
    RecyclerView rvReadSampleSampleList;
    Button saveCielabChartAsPngButton;
    Button previousChartButton;
    Button nextChartButton;
    TextView chartNumber;
    ImageButton resetCircleCanvas;

    private TouchyWebView cielabWebView;
    /**
     * Stays null unless the chroma/hue branch of showSummary ran, which is why the reset handler
     * checks it.
     */
    private GaugeView gaugeView;
    /**
     * Final results array, one JSON object per sample; it stays empty when no record is found, so
     * the tables and the sample count then show nothing.
     */
    private JsonArray results = new JsonArray();
    /** The samples with CIELAB values, one chart each. */
    private ArrayList<JsonObject> cielabSamples = new ArrayList<>();
    /**
     * Replaced by the activity's list in loadRun only when that list is non-null; it feeds the
     * line chart, the ΔE table and the reference lookup.
     */
    private ArrayList<StepResult> stepResults = new ArrayList<>();
    /**
     * After showChart runs with samples present, this is in 0..cielabSamples.size()-1;
     * saveChartAsPng reads it to name the file.
     */
    private int chartIndex = 0;

    /**
     * The system recreates fragments through a public no-argument constructor; the fields set by
     * the other constructor are then null.
     */
    public ResumeFragment() {
    }

    @SuppressLint("ValidFragment")
    public ResumeFragment(AnalysisStepListener analysisStepListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(analysisStepListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public void setBlockId(String blockId) {
        this.id = blockId;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData data) {
        return null;
    }

    /** Called as the run moves to this block: the page may exist already, so it reloads the run. */
    @Override
    public void setData(AnalysisOutputData data) {
        // Before onCreateView there are no views to fill, and onCreateView does its own
        // load-and-show, so the call is skipped then.
        if (getView() != null) {
            loadRun();
            showSummary();
        }
    }

    /** The summary produces no result. */
    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_resume_fragment, container, false);
        context = getActivity();
        // The cast requires the host to be ExecutorActivity; any other activity fails here with
        // ClassCastException.
        executorActivity = (ExecutorActivity) getActivity();
        handler = new Handler(Looper.getMainLooper());
        // Must exist before the setTouchAction calls below, because every touch listener feeds
        // events to it.
        gestureDetector = new GestureDetector(context, new SingleTapListener());

        containerRL = view.findViewById(R.id.containerRL);
        analysisNameTextView = view.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = view.findViewById(R.id.additionalInfoTextView);
        lineChart = view.findViewById(R.id.lineChart);
        tableContainerLLOuter = view.findViewById(R.id.tableContainerLLOuter);
        tableContainerLLOuter2 = view.findViewById(R.id.tableContainerLLOuter2);
        tableContainerLLOuter3 = view.findViewById(R.id.tableContainerLLOuter3);
        deltaEtableContainer = view.findViewById(R.id.deltaEtableContainer);
        chromaHueAndBrightnessLL = view.findViewById(R.id.chromaHueAndBrightnessLL);
        cielabWebViewContainer = view.findViewById(R.id.cielabWebViewContainer);
        cielabWebViewContainerRL = view.findViewById(R.id.cielabWebViewContainerRL);
        cielabWebView = view.findViewById(R.id.cielabWebView);
        rvReadSampleSampleList = view.findViewById(R.id.rvReadSampleSampleList);
        saveCielabChartAsPngButton = view.findViewById(R.id.saveCielabChartAsPngButton);
        previousChartButton = view.findViewById(R.id.previousChartButton);
        nextChartButton = view.findViewById(R.id.nextChartButton);
        chartNumber = view.findViewById(R.id.chartNumber);
        resetCircleCanvas = view.findViewById(R.id.resetCircleCanvas);

        // loadRun has to come first: showSummary reads the types, results, step results and
        // cielabSamples that it sets.
        loadRun();
        showSummary();

        // Touch listeners rather than click listeners, so each button also gets the pressed tint
        // from setTouchAction.
        setTouchAction(view.findViewById(R.id.exportPdfButton), new Runnable() {
            public void run() {
                exportPdf();
            }
        });
        setTouchAction(view.findViewById(R.id.resumeOkButton), new Runnable() {
            public void run() {
                onDone();
            }
        });
        // The index may fall outside the list; showChart wraps it, so from the first of 3 charts,
        // -1 leads to the third.
        setTouchAction(previousChartButton, new Runnable() {
            public void run() {
                showChart(chartIndex - 1);
            }
        });
        setTouchAction(nextChartButton, new Runnable() {
            public void run() {
                showChart(chartIndex + 1);
            }
        });
        setTouchAction(saveCielabChartAsPngButton, new Runnable() {
            public void run() {
                saveChartAsPng();
            }
        });
        setTouchAction(resetCircleCanvas, new Runnable() {
            public void run() {
                if (gaugeView != null) {
                    gaugeView.reset();
                }
            }
        });
        return view;
    }

    /** The run's name, types, step results and final results, from the activity and the record. */
    private void loadRun() {
        // The state can be null, in which case name and types come only from the record, or stay
        // empty if there is none.
        ActivityState state = executorActivity.getBleConnection();
        AnalysisHistoryRecordDescriptor record = executorActivity.getAnalysisRecord();
        // When the activity holds no record, the last saved one is read by id; -1 means none was
        // saved.
        if (record == null && AppConstants.lastRecordId != -1) {
            record = new MainDbDataSource(context).getResultById(AppConstants.lastRecordId);
        }
        String analysisTypes = "";
        if (state != null) {
            experimentName = state.getExperimentName() != null ? state.getExperimentName() : "";
            analysisTypes = state.getAnalysisTypes() != null ? state.getAnalysisTypes() : "";
        }
        if (record != null) {
            // The state's name wins; the record's name is used only when the state gave none.
            if ("".equals(experimentName)) {
                experimentName = record.getExperimentName();
            }
            // With a record present, its analysis types replace those from the state, and its
            // final results replace the previous results.
            analysisTypes = record.getCurrentAnalysisTypes();
            results = ResultSummaryViews.readResults(record.getFinalResults());
        }
        analysisTypesToBePerformed = ResultSummaryViews.readAnalysisTypes(analysisTypes);
        if (executorActivity.getStepResults() != null) {
            stepResults = executorActivity.getStepResults();
        }
        // Cleared before refilling, so a reload through setData does not add duplicate charts.
        cielabSamples.clear();
        for (int i = 0; i < results.size(); i++) {
            // Each result must be a JSON object, or getAsJsonObject throws; only those with a
            // "cielab" member get a chart page.
            if (results.get(i).getAsJsonObject().has("cielab")) {
                cielabSamples.add(results.get(i).getAsJsonObject());
            }
        }
    }

    /** Fills the views of the sections that the run's analysis types call for. */
    private void showSummary() {
        String analysisName = executorActivity.getDeviceName();
        // The device name titles the page; an empty one falls back to the experiment name.
        analysisNameTextView.setText("".equals(analysisName) ? experimentName : analysisName);
        additionalInfoTextView.setText(buildAdditionalInfo());

        // A run with no listed types is a spectra run; spectra and time both use the line chart,
        // and the time flag switches it to kinetics.
        boolean spectra = analysisTypesToBePerformed.size() == 0;
        boolean time = analysisTypesToBePerformed.contains("time");
        if (spectra || time) {
            ActivityState state = executorActivity.getBleConnection();
            // Without a state, the chart gets a wavelength of 0.
            float lambda = state != null ? state.getLambda() : 0f;
            ResultSummaryViews.fillLineChart(context, lineChart, stepResults, time, lambda, executorActivity.getStartTime());
            lineChart.setVisibility(View.VISIBLE);
        }
        if (analysisTypesToBePerformed.contains("color")) {
            ResultSummaryViews.fillColorTable(context, (TableLayout) tableContainerLLOuter.findViewById(R.id.colorTable), results);
            tableContainerLLOuter.setVisibility(View.VISIBLE);
        }
        if (analysisTypesToBePerformed.contains("cielab")) {
            ResultSummaryViews.fillCielabTable(context, (TableLayout) tableContainerLLOuter2.findViewById(R.id.cielabTable), results);
            tableContainerLLOuter2.setVisibility(View.VISIBLE);
            int deltaERows = ResultSummaryViews.fillDeltaETable(context, (TableLayout) tableContainerLLOuter3.findViewById(R.id.deltaETable), results, stepResults);
            // The ΔE section appears only if the fill produced at least one row.
            if (deltaERows > 0) {
                tableContainerLLOuter3.setVisibility(View.VISIBLE);
                deltaEtableContainer.setVisibility(View.VISIBLE);
            }
            // The flag chooses between the paged CIELAB web chart and the chroma/hue gauge; only
            // one of them is built.
            if (AppConstants.deltaEEnabled) {
                cielabWebViewContainerRL.setVisibility(View.VISIBLE);
                showChart(0);
            } else {
                // The gauge is half the screen height, e.g. 960 px on a 1920 px tall display.
                int chartSize = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
                gaugeView = ResultSummaryViews.fillChromaHue(context, (LinearLayout) chromaHueAndBrightnessLL.findViewById(R.id.chromaHueChartsLL), results, chartSize);
                chromaHueAndBrightnessLL.setVisibility(View.VISIBLE);
            }
        }
        if (analysisTypesToBePerformed.contains("numerical")) {
            rvReadSampleSampleList.setLayoutManager(new LinearLayoutManager(context));
            rvReadSampleSampleList.setAdapter(new ResultSummaryViews.NumericalResultsAdapter(results));
            rvReadSampleSampleList.setVisibility(View.VISIBLE);
        }
    }

    /** Date, place and operator of the final results, and the number of samples. */
    private String buildAdditionalInfo() {
        // Without a record the text starts with just the two spaces and the sample count.
        String info = "";
        AnalysisHistoryRecordDescriptor record = executorActivity.getAnalysisRecord();
        if (record == null && AppConstants.lastRecordId != -1) {
            record = new MainDbDataSource(context).getResultById(AppConstants.lastRecordId);
        }
        if (record != null) {
            try {
                // The final results must be a JSON object holding "date", "place" and "operator";
                // a parse failure or a missing key falls back to the record's creation time.
                JsonObject finalResults = new JsonParser().parse(record.getFinalResults()).getAsJsonObject();
                info = getString(R.string.resume_info, finalResults.get("date").getAsString(),
                        finalResults.get("place").getAsString(), finalResults.get("operator").getAsString());
            } catch (Exception e) {
                info = record.getCreatedAt();
            }
        }
        // The count is the size of all results, including samples without CIELAB values.
        return info + "  " + getString(R.string.resume_samples_number, results.size());
    }

    /** Shows the CIELAB chart of the index-th sample with CIELAB values (wrapping around). */
    private void showChart(int index) {
        // With no CIELAB samples the counter reads 0 / 0 and chartIndex is left as it was.
        if (cielabSamples.size() == 0) {
            chartNumber.setText("0 / 0");
            return;
        }
        // Adding the size before the modulo wraps both ends: with 3 samples, -1 gives (−1+3)%3 = 2
        // and 3 gives 6%3 = 0.
        chartIndex = (index + cielabSamples.size()) % cielabSamples.size();
        JsonObject sample = cielabSamples.get(chartIndex);
        // Each sample needs a "name" member; the reference is looked up by that name in the
        // database and in the step results.
        ResultSummaryViews.showCielabChart(context, cielabWebView, sample,
                ResultSummaryViews.findReference(new MainDbDataSource(context), sample.get("name").getAsString(), stepResults));
        // Shown 1-based, e.g. the first of 4 charts reads 1 / 4.
        chartNumber.setText((chartIndex + 1) + " / " + cielabSamples.size());
    }

    /** Saves the shown CIELAB chart as a PNG named after its sample. */
    private void saveChartAsPng() {
        if (cielabSamples.size() == 0) {
            return;
        }
        try {
            // mkdirs creates any missing folders and its result is not checked; a folder that
            // cannot be made shows up as a failure when the stream opens.
            File folder = new File(AppConstants.STORAGE_ROOT + AppConstants.PATH_SEPARATOR + AppConstants.cielabExportDirectory);
            folder.mkdirs();
            // Every character other than letters, digits, dot and hyphen becomes an underscore,
            // e.g. "Sample 1/A" gives "Sample_1_A"; a later save under the same name overwrites
            // the file.
            String name = cielabSamples.get(chartIndex).get("name").getAsString().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
            File png = new File(folder, name + ".png");
            FileOutputStream fos = new FileOutputStream(png);
            // PNG is lossless, so the quality of 100 has no effect on the output.
            getBitmapFromView(cielabWebView).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(context, getString(R.string.cielab_chart_saved, png.getAbsolutePath()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FileLogger.error(LOG_TAG, "Cannot save the CIELAB chart: " + e.getMessage());
            // Any failure is written to the file log and reported with the pdf_error message.
            Toast.makeText(context, R.string.pdf_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** Creates the PDF report of the summary. */
    void exportPdf() {
        // The file name goes into shared static state that the PDF task reads, and is cleaned with
        // the same character rule as the PNG names.
        AppConstants.pdfFileName = (analysisNameTextView.getText() + "_" + AppConstants.timestamp()).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        new PdfCreationTask(this).execute();
    }

    /** The OK button ends this step of the run. */
    void onDone() {
        // Passes true to goToNextStep, since the summary has nothing to validate before the run
        // moves on.
        goToNextStep(true);
    }

    /** The view drawn into a bitmap, for the PDF and the exported pictures. */
    Bitmap getBitmapFromView(View view) {
        return ResultSummaryViews.getBitmapFromView(getActivity(), view);
    }

    /** The pressed tint on DOWN, cleared on UP/CANCEL; the action runs on a tap. */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchAction(View button, final Runnable action) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each button given here needs a background drawable, because the tint is
                        // applied to it and cleared from it without a null check.
                        v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // Every event, DOWN included, goes to the detector so it can follow the whole
                // sequence; the action runs only when it reports a tap.
                if (gestureDetector.onTouchEvent(event)) {
                    action.run();
                }
                // Returning true, DOWN included, keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });
    }
}
