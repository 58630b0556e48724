/*
 * Runs a sample-reading step: it reads a sample count from the params JSON, adds a reading
 * fragment and a sample-list fragment to the left and right containers, and keeps per-sample color
 * results, tags, user ids, an optical path and an optional delta-E reference. saveState writes
 * these under the activity's "state" JSON keyed by classId, and recoverPartialAnalysis reads them
 * back; the restored values shape the view setup only if it runs before onCreateView. Index-based
 * actions open dialogs that edit this state, keeping results, tags and the list's names aligned by
 * position. The detail popup draws gauge views or a local HTML chart fed through javascript: URLs.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.utils.TouchyWebView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;


import app.db.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeView;
import app.analysis.ScaleChartView;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds one session of sample readings. colorResultsList, tags and the list fragment's name list
 * share the same sample index, while samplesIds is keyed by sample name, so renames and deletes
 * have to update both kinds of lookup.
 */
public class ReadSampleRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "ReadSampleRootFragment";
    /**
     * Block id returned by getBlockId and sent along with index-based callbacks to the
     * ExecutorActivity, such as setFragmentResult, setFragmentCallback and setFragmentLevelText.
     */
    private String id;
    /**
     * JSON array parsed in onCreateView: element 0 carries "samplesNumber", read as a string, and
     * element 1 carries the boolean "undefinedSamplesNumber"; any other shape throws there unless
     * a recovery has already run.
     */
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    private AnalysisStepListener onExperimentStepCompletedListener;
    private RelativeLayout containerRL;
    private int screenWidth;
    private int screenHeight;
    /**
     * Smaller screen side minus 160 px, computed in onCreateView; a 1920 x 1200 display gives 1200
     * - 160 = 1040.
     */
    private int circleContainerSize;
    /**
     * Main-thread handler created in onCreateView; WebAppInterface.loadingEnded posts to it
     * because page scripts call that method off the UI thread.
     */
    private Handler handler;
    /**
     * Shared by each OnTouchListener below: a listener tints its button on every event but runs
     * its action only when this detector's onTouchEvent returns true for the event.
     */
    GestureDetector gestureDetector;
    private String alreadyZoomed = "false";
    /**
     * Number of samples expected; a value of 0 from params switches undefinedSamplesNumber on, and
     * only a fixed count shows the processed/total hint in the activity.
     */
    private int samplesToProcess = 0;
    private Boolean undefinedSamplesNumber = false;
    /**
     * Processed count as restored by recoverPartialAnalysis and handed to a newly created reading
     * fragment; nothing else here updates it, and saveState stores the reading fragment's own
     * count instead.
     */
    private int processedSamples = 0;
    /**
     * Snapshot of the sample names, rebuilt by saveState from the list fragment and by
     * recoverPartialAnalysis from the stored JSON; the live list is the one getSamplesNames
     * returns.
     */
    ArrayList<String> sampleNamesList = new ArrayList<>();
    MainDbDataSource mDataSource;
    /**
     * Per-sample tag lists, indexed like colorResultsList; setTagsForSample replaces one entry and
     * deleteSample removes one, which shifts every later sample down by one.
     */
    ArrayList<ArrayList<SampleTag>> tags = new ArrayList<>();
    /**
     * True after recoverPartialAnalysis found stored state; onCreateView then skips parsing params
     * and the initial saveState, and feeds the restored counts to a newly created reading
     * fragment.
     */
    private boolean recoverFromPastAnalysis = false;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private ReadSampleFragment readSampleFragment = null;
    ReadSampleSampleListFragment readSampleSampleListFragment = null;
    private ReadSamplePlotFragment readSamplePlotFragment = null;
    private ReadSampleRootFragment readSampleRootFragment = null;
    /**
     * Index of the sample being re-read, or -1 when none is pending. reReadSample sets it,
     * updateRGBColorOnReReading writes into that slot and reReadSampleDataReceived resets it, so
     * the result update has to arrive before the data callback.
     */
    private int reReadingSampleIndex = -1;
    /**
     * One list of floats per read sample, read by position in rowPressed and saveAsRefForDeltaE: 0
     * chroma, 1 hue, 2 L, 3 a, 4 b, 5 A430, 6 A700. updateRGBColor appends, a re-read replaces and
     * deleteSample removes.
     */
    private ArrayList<ArrayList<Float>> colorResultsList = new ArrayList<>();
    /**
     * Delta-E reference record; when set, the detail popup plots it as a second, diamond-shaped
     * point beside the sample, and saveState stores it as a nested JSON string.
     */
    private SampleRecord refForDeltaEForAllSamples = null;
    private boolean isDeltaEModeActive = false;
    /**
     * Optical path chosen by the user; -1 means not chosen yet and makes setUserVisibleHint open
     * requestOpticalPath. The preset buttons store 5, 10 or 1 and the custom entry any value above
     * 1.
     */
    private float opticalPathValue = -1.0f;
    private TouchyWebView cielabWebView;
    private LinearLayout progressBarContainer;
    private ProgressBar webViewProgressbar;
    /**
     * Tag list of the sample being edited in setTagsForSample; it is the same object as the entry
     * in tags, so clearing it clears that entry too until the new tags are added.
     */
    private ArrayList<SampleTag> currentCalibrationSampleTags;
    /**
     * User ids keyed by sample name rather than index; renameSample moves the entry to the new
     * name and deleteSample drops it, so two samples with the same name share one id.
     */
    HashMap<String, String> samplesIds = new HashMap<>();
    /**
     * Key of this fragment's entry inside the "state" object, used by both saveState and
     * recoverPartialAnalysis.
     */
    private String classId = "ReadSampleRootFragment";
    /**
     * Milliseconds since the epoch of the recovered state; only recoverPartialAnalysis sets it,
     * and saveState writes a fresh timestamp without touching this field.
     */
    private long timestampOfLastSave;

    /**
     * No-argument constructor for the framework; it leaves params, id and the listener null, and
     * only params and id have setters to fill them afterwards.
     */
    public ReadSampleRootFragment() {
    }

    /**
     * The listener is kept both in the superclass and locally, because the local copy is handed to
     * the reading fragment created in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public ReadSampleRootFragment(AnalysisStepListener onExperimentStepCompletedListener, String params,
                                  String graphicalParams, String bgImageParams, String id,
                                  AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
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
    public void setBgImageParams(String params) {
        this.bgImageParams = params;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setData(AnalysisOutputData data) {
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
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public void setGraphicalParams(String params) {
        this.graphicalParams = params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData data) {
        return null;
    }

    /**
     * Delegates to the reading fragment, which exists only once onCreateView has run, so an
     * earlier call hits a null field.
     */
    public ArrayList<Float> computeColor(String s) {
        return readSampleFragment.computeColor(s);
    }

    /**
     * Inflates the layout, measures the screen, sets counts from params or from recovered state,
     * then creates the two child fragments once and adds them through the activity's fragment
     * manager rather than this fragment's child manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.analysis_block_read_sample_root_fragment, container, false);

        FileLogger.debug(TAG, "I am " + TAG + " and params = " + params);

        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        handler = new Handler(Looper.getMainLooper());
        // Database helper used for delta-E reference lookups, inserts and updates in renameSample,
        // setSampleId and saveAsRefForDeltaE.
        mDataSource = new MainDbDataSource(getActivity());

        // Kept as a field so it can be passed to the child fragments and returned by
        // getReadSampleRootFragment.
        readSampleRootFragment = this;

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Example: a 1920 x 1200 display picks the height, giving 1200 - 160 = 1040.
        circleContainerSize = (screenWidth < screenHeight) ? (
                screenWidth - 160) :
                (screenHeight - 160);

        // Fresh start: the counts come from params. Example:
        // [{"samplesNumber":"6"},{"undefinedSamplesNumber":false}] gives 6 samples and the hint
        // "0/6"; a samplesNumber of "0" forces the undefined mode whatever the second flag says.
        if (!recoverFromPastAnalysis) {
            JsonParser parser = new JsonParser();
            JsonArray jArray = parser.parse(params).getAsJsonArray();
            // The value goes through getAsString and Integer.parseInt, so a non-numeric
            // samplesNumber throws NumberFormatException here.
            samplesToProcess = Integer.parseInt(jArray.get(0).getAsJsonObject().getAsJsonPrimitive("samplesNumber").getAsString());
            undefinedSamplesNumber = jArray.get(1).getAsJsonObject().getAsJsonPrimitive("undefinedSamplesNumber").getAsBoolean();
            if (samplesToProcess == 0) {
                undefinedSamplesNumber = true;
            } else {
                undefinedSamplesNumber = false;
                ((ExecutorActivity) getActivity()).setLeftSectionHint(processedSamples + "/" + samplesToProcess);
            }

            // Writes the initial state at once; the reading fragment does not exist yet, so the
            // stored processed count is 0.
            saveState();
        } else if (!undefinedSamplesNumber) {
            // A recovery runs before this fragment is attached, so its "processed/total" hint
            // (shown only for a fixed sample count) is set here.
            ((ExecutorActivity) getActivity()).setLeftSectionHint(processedSamples + "/" + samplesToProcess);
        }


        // Child fragments are reused when the view is recreated, so their progress survives; both
        // receive this fragment as their parent reference.
        if (readSampleSampleListFragment == null) {
            readSampleSampleListFragment = new ReadSampleSampleListFragment(samplesToProcess, undefinedSamplesNumber, readSampleRootFragment);
        }

        if (readSampleFragment == null) {
            readSampleFragment = new ReadSampleFragment(onExperimentStepCompletedListener, samplesToProcess, undefinedSamplesNumber, readSampleRootFragment);
            // After a recovery, the new reading fragment gets the restored counts so it continues
            // from the saved position.
            if (recoverFromPastAnalysis) {
                readSampleFragment.setSamplesToProcess(samplesToProcess);
                readSampleFragment.setProcessedSamples(processedSamples);
            }
        }

        // isAdded prevents adding the same fragment twice when onCreateView runs again; commit is
        // asynchronous, so the children attach after this method returns.
        if (!readSampleFragment.isAdded()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.leftSideContainer, readSampleFragment).commit();
        }

        if (!readSampleSampleListFragment.isAdded()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.rightSideContainer, readSampleSampleListFragment).commit();
        }

        return rootView;
    }

    /**
     * Opens the detail popup for sample i when its results exist, otherwise shows a snackbar.
     * Values are rounded for display, delta-E mode swaps the gauge views for the web chart, and
     * the close button is the only way out because the dialog is not cancelable.
     */
    public void rowPressed(final int i) {
        if (i < colorResultsList.size()) {
            ArrayList<Float> results = colorResultsList.get(i);
            // LABToColor turns the stored L, a, b into an ARGB int used for the chart points and
            // the hex color string.
            int sampleColor = androidx.core.graphics.ColorUtils.LABToColor(results.get(2), results.get(3), results.get(4));
            ArrayList colorPoints = new ArrayList<>();
            ArrayList scalePoints = new ArrayList<>();
            float chroma = AppConstants.roundToHundredths(results.get(0));
            float hue = AppConstants.roundToHundredths(results.get(1));
            float l = AppConstants.roundToTenths(results.get(2));
            float a = AppConstants.roundToHundredths(results.get(3));
            float b = AppConstants.roundToHundredths(results.get(4));
            float a430 = AppConstants.roundToThreeDecimals(results.get(5));

            float a700 = AppConstants.roundToThreeDecimals(results.get(6));
            // EBC and ASBC are scaled from the rounded A430 and rounded again: A430 0.412 gives
            // 0.412 * 25 = 10.3 and 0.412 * 12.7 = 5.2324, shown as 5.2.
            float ebc = AppConstants.roundToTenths(a430 * 25);
            float asbc = AppConstants.roundToTenths(a430 * 12.7f);


            final Dialog colorRibbonCircleAlert = new Dialog(getActivity());
            colorRibbonCircleAlert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            colorRibbonCircleAlert.setContentView(R.layout.color_analysis_details_alert);
            colorRibbonCircleAlert.setCancelable(false);
            TextView colorRibbonCircleTitle = (TextView) colorRibbonCircleAlert.findViewById(R.id.detailSampleName);
            TextView sampleIdTV = (TextView) colorRibbonCircleAlert.findViewById(R.id.detailSampleId);

            final ImageButton saveCielabChartAsPngButton = (ImageButton) colorRibbonCircleAlert.findViewById(R.id.saveCielabChartAsPngButton);
            LinearLayout legendContainerLL = (LinearLayout) colorRibbonCircleAlert.findViewById(R.id.legendContainerLL);
            // The legend is shown only in delta-E mode, the same condition that selects the web
            // chart below.
            if (AppConstants.deltaEEnabled) {
                legendContainerLL.setVisibility(View.VISIBLE);
            }
            // Tints the export button while pressed and starts webViewToImage only when the
            // detector accepts the event; returning true keeps the event stream, so ACTION_UP
            // still reaches this listener.
            saveCielabChartAsPngButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            saveCielabChartAsPngButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            saveCielabChartAsPngButton.getBackground().clearColorFilter();
                            saveCielabChartAsPngButton.invalidate();
                            break;
                        }
                    }

                    if(gestureDetector.onTouchEvent(event)) {
                        webViewToImage();

                    }

                    return true;
                }
            });
            RelativeLayout containerRL = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.containerRL);
            RelativeLayout brightnessContainer = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.brightnessContainerView);
            RelativeLayout circleContainer = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.colorRepresentationCircleContainerContainingView);
            // These three views go into fields, replacing those of any earlier popup, because
            // webViewToImage and WebAppInterface read them later.
            cielabWebView = (TouchyWebView) colorRibbonCircleAlert.findViewById(R.id.cielabWebView);
            progressBarContainer = (LinearLayout) colorRibbonCircleAlert.findViewById(R.id.progressBarContainer);
            webViewProgressbar = (ProgressBar) colorRibbonCircleAlert.findViewById(R.id.webViewProgressBar);
            final RelativeLayout cielabWebViewContainer = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.cielabWebViewContainer);


            String sampleName = "";
            // Title and id text are set only when the list has a non-empty name at i; otherwise
            // the layout's own text stays and the chart receives an empty name. A missing or empty
            // id shows as "Id: -".
            if (i < readSampleSampleListFragment.getSamplesName().size() && !"".equals(readSampleSampleListFragment.getSamplesName().get(i))) {
                sampleName = readSampleSampleListFragment.getSamplesName().get(i);
                colorRibbonCircleTitle.setText(sampleName);
                TooltipCompat.setTooltipText(colorRibbonCircleTitle, sampleName);
                String id = samplesIds.get(sampleName);
                if (id != null && !"".equals(id)) {
                    sampleIdTV.setText("Id: " + id);
                    TooltipCompat.setTooltipText(sampleIdTV, "Id: " + id);
                } else {
                    sampleIdTV.setText("Id: -");

                }
            }

            DisplayMetrics metrics = new DisplayMetrics();
            colorRibbonCircleAlert.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Chart size is 70% of the window height minus 120 px, truncated: a height of 1200
            // gives 840 - 120 = 720.
            final int chartSize = (int) (metrics.heightPixels * 0.7) - 120;
            // Both point lists are used only by the gauge branch; the web chart gets its values
            // through the script strings instead.
            colorPoints.add(AppConstants.createColorPoint(chartSize,
                    results.get(0), results.get(1) , sampleColor));
            scalePoints.add(AppConstants.createLightnessPoint(chartSize, results.get(2), sampleColor));

            // Delta-E mode hides the gauge and brightness views and sizes from density: at density
            // 2 the container is 2000 x 1040, the WebView 1760 wide and 733 high (1760 / 2.4), and
            // its container 1620 x 675.
            if (AppConstants.deltaEEnabled) {
                brightnessContainer.setVisibility(View.GONE);
                circleContainer.setVisibility(View.GONE);
                cielabWebViewContainer.setVisibility(View.VISIBLE);
                float screen_density = getResources().getDisplayMetrics().density;

                containerRL.getLayoutParams().width = (int) (1000 * screen_density);
                containerRL.getLayoutParams().height = (int) (520 * screen_density);
                cielabWebView.getLayoutParams().width = (int) (780 * screen_density)+200;
                cielabWebView.getLayoutParams().height = (int) (cielabWebView.getLayoutParams().width / 2.4);
                cielabWebViewContainer.getLayoutParams().width = (int) (780 * screen_density)+60;
                cielabWebViewContainer.getLayoutParams().height = (int) (cielabWebViewContainer.getLayoutParams().width / 2.4);
                progressBarContainer.setVisibility(View.VISIBLE);

                cielabWebViewContainer.setVisibility(View.VISIBLE);

                // JavaScript is needed for the javascript: calls below; the file-URL access
                // settings apply to the local asset page loaded next.
                WebSettings settings = cielabWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
                settings.setUserAgentString("Android WebView");


                // Exposes WebAppInterface to page scripts as window.Android; its loadingEnded
                // hides the progress bar made visible above.
                cielabWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

                // Loading is asynchronous, so the data calls wait for onPageFinished in the client
                // set further down.
                cielabWebView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index.html");
                // Each string below opens a JavaScript array literal that the following branch
                // closes. The color keeps only the RGB bits: an ARGB of 0xFF8A3B12 becomes
                // "#8A3B12" followed by AppConstants.colorSuffix.
                String colorString = "[\"" + String.format("#%06X", 0xFFFFFF & androidx.core.graphics.ColorUtils.LABToColor(l, a, b)) + AppConstants.colorSuffix +"\"";
                String chromaString = "[" + chroma;
                // The chart gets the hue after AppConstants.normalizeHue and a second rounding,
                // the same value the text panel shows.
                String hueString = "[" + AppConstants.roundToHundredths(AppConstants.normalizeHue(hue));
                String lString = "[" + l;
                // The name sits between double quotes as is; renameSample rejects names containing
                // a double quote, which keeps this literal well formed.
                String sampleNameString = "[\"" + sampleName + "\"";
                String ebcString = "[" + ebc;

                // x positions of the points in the lightness and EBC charts
                String opticalPathNum;
                String symbolsString;
                String ebcSymbolsString;


                // With a reference, every array gains a second element for it: its color, chroma,
                // hue, L and EBC, a label made from the delta_e_rif_legend string and its name,
                // and a diamond symbol; both points sit at x = 5.
                if (refForDeltaEForAllSamples != null) {
                    int refColor = (androidx.core.graphics.ColorUtils.LABToColor(refForDeltaEForAllSamples.getL(), refForDeltaEForAllSamples.getA(), refForDeltaEForAllSamples.getB())) & 0xFFFFFF;

                    colorString += ",\"" + String.format("#%06X", (0xFFFFFF & refColor)) + AppConstants.colorSuffix + "\"]";
                    chromaString += "," + refForDeltaEForAllSamples.getChroma() + "]";
                    hueString += "," + AppConstants.roundToHundredths(AppConstants.normalizeHue(refForDeltaEForAllSamples.getHue())) + "]";
                    opticalPathNum = "[5" + ",5]";
                    lString += "," + refForDeltaEForAllSamples.getL() + "]";
                    sampleNameString += "," + "\"" + getActivity().getResources().getString(R.string.delta_e_rif_legend) + ": " + refForDeltaEForAllSamples.getSampleName() + "\"]";
                    symbolsString = "[\"circle\"" + ",\"diamond\"]";
                    ebcString += "," + refForDeltaEForAllSamples.getEbc() + "]";
                    ebcSymbolsString = "[\"circle\"" + ",\"diamond\"]";
                } else {
                    colorString += "]";
                    chromaString += "]";
                    hueString += "]";
                    opticalPathNum = "[5" + "]";
                    lString += "]";
                    sampleNameString += "]";
                    symbolsString = "[\"circle\"" + "]";
                    ebcString += "]";
                    ebcSymbolsString = "[\"circle\"" + "]";
                }
                FileLogger.debug(TAG, "************** javascript:setSizes(480, 140, 770, 560);");
                FileLogger.debug(TAG, "************** javascript:initializeLightnessData(" + opticalPathNum + ", " + lString + ", " + colorString + ", " + sampleNameString + ", \"" + getString(R.string.brightness_text) + "\", "+ chromaString + ", "+ hueString + ", " + symbolsString +");");
                FileLogger.debug(TAG, "************** javascript:initializeData(false, " + chromaString + ", "+ hueString +", " + colorString + ", " + sampleNameString + ", " + lString + ", " + symbolsString + ");");
                // Final copies are needed because the anonymous WebViewClient can capture only
                // effectively final variables, and these strings were reassigned while being
                // built.
                final String finalColorString = colorString;
                final String finalChromaString = chromaString;
                final String finalHueString = hueString;
                final String finalLString = lString;
                final String finalSampleNameString = sampleNameString;
                final String finalEbcString = ebcString;
                // Once the page is loaded, the EBC chart, the lightness chart and the main chart
                // are initialized in that order, and the export button is made visible only after
                // these calls. An exception is printed and skips the remaining steps, including
                // showing the button.
                cielabWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            cielabWebView.loadUrl("javascript:initializeEbcData(" + opticalPathNum +", " + finalEbcString + ", " + finalColorString + ", " + finalSampleNameString + ", \""+ getString(R.string.ebc_text) +"\", "+ finalChromaString + ", "+ finalHueString + ", " + ebcSymbolsString +");");
                            cielabWebView.loadUrl("javascript:initializeLightnessData(" + opticalPathNum +", " + finalLString + ", " + finalColorString + ", " + finalSampleNameString + ", \""+ getString(R.string.brightness_text) +"\", "+ finalChromaString + ", "+ finalHueString + ", " + symbolsString +");");
                            cielabWebView.loadUrl("javascript:initializeData(false, " + finalChromaString + ", "+ finalHueString +", " + finalColorString + ", " + finalSampleNameString + ", " + finalLString + ", " + symbolsString + ");");
                            saveCielabChartAsPngButton.setVisibility(View.VISIBLE);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            } else {
                // Gauge mode: a chartSize x chartSize GaugeView draws colorPoints and a
                // ScaleChartView of AppConstants.scaleChartWidth draws the lightness point.
                final GaugeView circleView = new GaugeView(getActivity(), chartSize, chartSize, colorPoints);
                circleView.setDefaultMPosXValue(-130);
                circleView.reset();

                final ScaleChartView scalechartView = new ScaleChartView(getActivity(), AppConstants.scaleChartWidth,
                        (chartSize), scalePoints);

                RelativeLayout colorRepresentationCircleContainerView = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.colorRepresentationCircleContainerView);
                RelativeLayout colorRepresentationScaleContainerViewContainer = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.brightnessContainerView);

                containerRL = (RelativeLayout) colorRibbonCircleAlert.findViewById(R.id.containerRL);

                // The container fits both views: with chartSize 720 it is 840 high and 720 +
                // scaleChartWidth + 360 wide, and the scale column is 20 px shorter than the
                // gauge.
                containerRL.getLayoutParams().height = (int) (chartSize + 120);
                containerRL.getLayoutParams().width = (int) (chartSize + AppConstants.scaleChartWidth + 360);


                colorRepresentationScaleContainerViewContainer.getLayoutParams().height = (int) (chartSize - 20);
                colorRepresentationScaleContainerViewContainer.getLayoutParams().width = AppConstants.scaleChartWidth;
                colorRepresentationCircleContainerView.getLayoutParams().width = chartSize;
                colorRepresentationCircleContainerView.getLayoutParams().height = chartSize;


                colorRepresentationCircleContainerView.addView(circleView);

                // The reset button calls circleView.reset when the detector accepts the touch; it
                // exists only in gauge mode.
                ImageButton resetCircleCanvasButton = (ImageButton) colorRibbonCircleAlert.findViewById(R.id.resetCircleCanvas);
                resetCircleCanvasButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((ImageButton) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            circleView.reset();
                        }

                        return true;
                    }
                });
                colorRepresentationScaleContainerViewContainer.addView(scalechartView);

            }
            // Only way to dismiss the popup, since the dialog was made non-cancelable.
            ImageButton closeButton = (ImageButton) colorRibbonCircleAlert.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((ImageButton) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }


                    if (gestureDetector.onTouchEvent(event)) {
                        colorRibbonCircleAlert.dismiss();
                    }

                    return true;
                }
            });
            TextView valuesTV = (TextView) colorRibbonCircleAlert.findViewById(R.id.values);
            // The text panel lists A430, A700, EBC and ASBC through formatted string resources,
            // then chroma, normalized hue and L, a, b with the same rounding as above.
            String values = "\n" + getString(R.string.A430, "" + a430) + "\n" +
                    getString(R.string.A700, "" + a700) + "\n" +
                    getString(R.string.EBC, "" + ebc) + "\n" +
                    getString(R.string.ASBC, "" + asbc) + "\n\n" +
                    "Chroma = " + chroma +
                    "\nHue: " + AppConstants.roundToHundredths(AppConstants.normalizeHue(hue)) +
                    "\nL: " + l +
                    "\na: " + a +
                    "\nb: " + b;
            valuesTV.setText(values);
            colorRibbonCircleAlert.show();
        }else{
            // An index beyond the stored results means the sample has not been read; the snackbar
            // is anchored on the fragment's own container and its text is forced to white.
            Snackbar snackbar = Snackbar
                    .make(containerRL, R.string.sample_not_read_yet, Snackbar.LENGTH_SHORT);
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    /**
     * Shows a non-cancelable chooser for the cuvette optical path. The three preset buttons store
     * 5, 10 and 1 and call saveState; the custom button closes the chooser and opens an entry
     * dialog that stays open until a valid value is saved.
     */
    private void requestOpticalPath() {
        final Dialog cuvetteOpticalPath = new Dialog(getActivity());
        cuvetteOpticalPath.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        cuvetteOpticalPath.setContentView(R.layout.specify_cuvette_optical_length_buttons);
        cuvetteOpticalPath.setCancelable(false);

        Button button1cm = (Button) cuvetteOpticalPath.findViewById(R.id.button1);
        Button button2cm = (Button) cuvetteOpticalPath.findViewById(R.id.button2);
        Button button10mm = (Button) cuvetteOpticalPath.findViewById(R.id.button3);
        Button buttonCustomOpticalPath = (Button) cuvetteOpticalPath.findViewById(R.id.customButton);

        button1cm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Saving at once puts the value into the stored state, so a recovered session
                    // restores it and setUserVisibleHint stops asking.
                    opticalPathValue = 5.0f;
                    saveState();
                    cuvetteOpticalPath.dismiss();
                }

                return true;
            }
        });

        button2cm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    opticalPathValue = 10.0f;
                    saveState();
                    cuvetteOpticalPath.dismiss();
                }

                return true;
            }
        });

        button10mm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    opticalPathValue = 1.0f;
                    saveState();
                    cuvetteOpticalPath.dismiss();
                }

                return true;
            }
        });

        buttonCustomOpticalPath.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // The chooser closes before the entry dialog opens, so from here only the
                    // entry dialog's OK can set the value.
                    cuvetteOpticalPath.dismiss();


                    final Dialog setExportedPdfFileName = new Dialog(getActivity());
                    setExportedPdfFileName.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    setExportedPdfFileName.setContentView(R.layout.specify_cuvette_custom_optical_length);
                    setExportedPdfFileName.setCancelable(false);

                    final EditText opticalPathEditText = (EditText) setExportedPdfFileName.findViewById(R.id.pwdEditText);
                    // The field starts with AppConstants.defaultOpticalPath as text.
                    opticalPathEditText.setText(AppConstants.defaultOpticalPath + "");
                    Button okButton = (Button) setExportedPdfFileName.findViewById(R.id.okButton);
                    okButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    ((Button) v).getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                                }
                            }

                            if (gestureDetector.onTouchEvent(event)) {
                                // Accepts only text that parses as a float strictly above 1.0:
                                // "2.5" is stored and saved, "1" or "0.5" shows
                                // optical_path_interval_error, and empty or unparsable text shows
                                // optical_path_error; the dialog stays open on any error.
                                if (!"".equals(opticalPathEditText.getText().toString())) {
                                    try{
                                        if (Float.parseFloat(opticalPathEditText.getText().toString()) > 1.0f) {
                                            opticalPathValue = Float.parseFloat(opticalPathEditText.getText().toString());
                                            saveState();
                                            setExportedPdfFileName.dismiss();
                                        } else {
                                            Snackbar snackbar = Snackbar
                                                    .make(containerRL, R.string.optical_path_interval_error, Snackbar.LENGTH_SHORT);
                                            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                            tv.setTextColor(Color.WHITE);
                                            snackbar.show();
                                        }
                                    }catch(Exception e){
                                        Snackbar snackbar = Snackbar
                                                .make(containerRL, R.string.optical_path_error, Snackbar.LENGTH_SHORT);
                                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                        tv.setTextColor(Color.WHITE);
                                        snackbar.show();
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar
                                            .make(containerRL, R.string.optical_path_error, Snackbar.LENGTH_SHORT);
                                    TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    tv.setTextColor(Color.WHITE);
                                    snackbar.show();
                                }
                            }

                            return true;
                        }
                    });
                    setExportedPdfFileName.show();
                }

                return true;
            }
        });


        cuvetteOpticalPath.show();
    }



    /**
     * Appends the newest sample's values, saves, then colors its row. The row is the reading
     * fragment's processed count minus one, so that count must already include this sample: after
     * the third reading it is 3 and row 2 is colored.
     */
    public void updateRGBColor(ArrayList<Float> values) {
        colorResultsList.add(values);
        saveState();

        int sampleColor = androidx.core.graphics.ColorUtils.LABToColor(values.get(2), values.get(3), values.get(4));
        readSampleSampleListFragment.updateRGBColor(readSampleFragment.getProcessedSamples()-1, sampleColor);
    }

    /**
     * Replaces the results at reReadingSampleIndex; while the index is still -1 the set call
     * throws IndexOutOfBoundsException, so this has to run before reReadSampleDataReceived resets
     * it.
     */
    public void updateRGBColorOnReReading(ArrayList<Float> values) {
        colorResultsList.set(reReadingSampleIndex, values);
        saveState();

        int sampleColor = androidx.core.graphics.ColorUtils.LABToColor(values.get(2), values.get(3), values.get(4));
        readSampleSampleListFragment.updateRGBColor(reReadingSampleIndex, sampleColor);
    }

    /**
     * Changes only the field; the new total reaches the stored state and the hint on the next
     * saveState.
     */
    public void setSamplesToProcess(final int samplesToProcess) {
        this.samplesToProcess = samplesToProcess;
    }

    /**
     * Reads the step results from the host, which must be an attached ExecutorActivity.
     */
    public ArrayList<StepResult> getStepResults() {
        return ((ExecutorActivity) getActivity()).getStepResults();
    }

    /**
     * Asks for a new name for sample i and, on OK, renames its stored files, moves its id, updates
     * the list fragment and the activity and, in delta-E mode, the reference row in the database.
     * The dialog is built in code with a title and an EditText holding the old name.
     */
    public void renameSample(final int i) {
        final String oldName = readSampleSampleListFragment.getSamplesName().get(i);
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        LinearLayout contentLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams contentLayoutParam
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(contentLayoutParam);
        contentLayout.setGravity(Gravity.CLIP_VERTICAL);
        contentLayout.setPadding(2, 2, 2, 2);

        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText(getResources().getString(R.string.rename_sample));
        tvTitle.setPadding(40, 40, 40, 40);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.BLACK);

        final EditText etSampleName = new EditText(getActivity());
        etSampleName.setText(oldName);
        etSampleName.setTextColor(Color.BLACK);

        contentLayout.addView(tvTitle);
        contentLayout.addView(etSampleName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        alert.setView(contentLayout);
        alert.setCancelable(false);

        alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ExecutorActivity) getActivity()).hideSoftKeyboard(etSampleName);
                dialog.cancel();
            }
        });
        // A name with a double quote or an empty name only shows a toast; AlertDialog builder
        // buttons close the dialog after onClick, so retrying means opening it again.
        alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {
                if (etSampleName.getText().toString().contains("\"")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                } else if (!etSampleName.getText().toString().equals("")) {

                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(etSampleName);

                    // Each of the six prefixed .txt files in the samples folder is renamed only if
                    // it exists; a missing file is simply skipped.
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        File sdCardDirectory = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.samplesDirectory + "/");
                        String oldFirstFileName = AppConstants.firstFilePrefix + "_" + oldName.replace(" ", "_");
                        // Old and new file names replace spaces with underscores.
                        String newFirstFileName = AppConstants.firstFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");
                        String oldSecondFileName = AppConstants.secondFilePrefix + "_" + oldName.replace(" ", "_");
                        String newSecondFileName = AppConstants.secondFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");

                        File blankFile = new File(sdCardDirectory, oldFirstFileName + ".txt");
                        File darkFile = new File(sdCardDirectory, oldSecondFileName + ".txt");
                        if (blankFile.exists()) {
                            blankFile.renameTo(new File(sdCardDirectory, newFirstFileName + ".txt"));
                        }
                        if (darkFile.exists()) {
                            darkFile.renameTo(new File(sdCardDirectory, newSecondFileName + ".txt"));
                        }


                        String oldThirdFileName = AppConstants.thirdFilePrefix + "_" + oldName.replace(" ", "_");
                        String newThirdFileName = AppConstants.thirdFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");
                        String oldFourthFileName = AppConstants.fourthFilePrefix + "_" + oldName.replace(" ", "_");
                        String newFourthFileName = AppConstants.fourthFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");

                        File sampleFile = new File(sdCardDirectory, oldThirdFileName + ".txt");
                        File substratumFile = new File(sdCardDirectory, oldFourthFileName + ".txt");
                        if (sampleFile.exists()) {
                            sampleFile.renameTo(new File(sdCardDirectory, newThirdFileName + ".txt"));
                        }
                        if (substratumFile.exists()) {
                            substratumFile.renameTo(new File(sdCardDirectory, newFourthFileName + ".txt"));
                        }

                        String oldFifthFileName = AppConstants.fifthFilePrefix + "_" + oldName.replace(" ", "_");
                        String newFifthFileName = AppConstants.fifthFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");
                        String oldSixthFileName = AppConstants.sixthFilePrefix + "_" + oldName.replace(" ", "_");
                        String newSixthFileName = AppConstants.sixthFilePrefix + "_" + etSampleName.getText().toString().replace(" ", "_");

                        File microcuvetteSampleFile = new File(sdCardDirectory, oldFifthFileName + ".txt");
                        File microcuvetteSubstratumFile = new File(sdCardDirectory, oldSixthFileName + ".txt");
                        if (microcuvetteSampleFile.exists()) {
                            microcuvetteSampleFile.renameTo(new File(sdCardDirectory, newFifthFileName + ".txt"));
                        }
                        if (microcuvetteSubstratumFile.exists()) {
                            microcuvetteSubstratumFile.renameTo(new File(sdCardDirectory, newSixthFileName + ".txt"));
                        }
                    }

                    // The id moves from the old key to the new one; a sample without an id leaves
                    // the map unchanged.
                    String sampleId = samplesIds.get(oldName);
                    if (sampleId != null && !"".equals(sampleId)) {
                        samplesIds.remove(oldName);
                        samplesIds.put(etSampleName.getText().toString(), sampleId);
                    }


                    // The name is written into the list fragment's own list before its adapter
                    // update, then the activity is told the new name for this index and block.
                    readSampleSampleListFragment.getSamplesName().set(i, etSampleName.getText().toString());


                    readSampleSampleListFragment.updateDataSetToRenameSample(i, etSampleName.getText().toString());
                    ((ExecutorActivity) getActivity()).
                            setFragmentResult(i, etSampleName.getText().toString(), getBlockId());

                    // In delta-E mode the reference row is looked up by the old name in the
                    // current session (AppConstants.lastRecordId), and 0 means no row. When the
                    // update reports one row, the in-session reference for all samples is renamed
                    // too, with the activity's sample lot, if it carries the old name and this
                    // session.
                    if (AppConstants.deltaEEnabled) {
                        SampleRecord sampleRecord = new SampleRecord(-1, AppConstants.lastRecordId, "", "", oldName, "", "", "", "", -1, -1, -1, -1, -1, "", "");
                        int deltaERefId = mDataSource.getDeltaERefId(sampleRecord);
                        if (deltaERefId != 0) {
                            sampleRecord.setSampleIdInDb(deltaERefId);
                            long updateResult = mDataSource.updateDeltaERefSampleName(sampleRecord, etSampleName.getText().toString());
                            if(updateResult == 1){
                                SampleRecord refToBeUsedForAllSamplesInCurrentSession = readSampleFragment.getRefToBeUsedForAllSamplesInCurrentSession();
                                if (oldName.equals(refToBeUsedForAllSamplesInCurrentSession.getSampleName()) &&
                                        AppConstants.lastRecordId == refToBeUsedForAllSamplesInCurrentSession.getSessionIdInDb()) {
                                    readSampleFragment.updateRefToBeUsedForAllSamplesInCurrentSessionName(etSampleName.getText().toString());
                                    ((ExecutorActivity) getActivity()).setSampleLot(etSampleName.getText().toString());
                                }
                            }
                        } else {
                            FileLogger.error(TAG, "Id of sample in DeltaE ref table is not available");
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.empty_name_for_sample), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Dialog dialog = alert.create();

        // A failure while showing is printed and logged instead of propagating out of the caller.
        try{
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.debug(TAG, "Error showing AlertDialog");
        }
    }

    /**
     * Clears the recovery flag; until then onCreateView treats the fragment as restored and
     * setUserVisibleHint logs the recovery branch.
     */
    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }

    public int getReReadingSampleIndex() {
        return reReadingSampleIndex;
    }

    /**
     * Edits the user id of sample i, keyed by its current name. Remove asks for confirmation, and
     * OK rejects empty text or text with a double quote; each accepted change is saved and, in
     * delta-E mode, copied to the reference row of that name in this session.
     */
    public void setSampleId(final int i) {
        final String sampleName = readSampleSampleListFragment.getSamplesName().get(i);
        String currentSampleId = samplesIds.get(sampleName);
        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
        EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
        sampleIdEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        // setText with a null id leaves the field empty, since TextView treats null text as empty.
        sampleIdEditText.setText(currentSampleId);
        alertDialogBuilder.setCancelable(false);
        final Button deleteSampleIdButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

        deleteSampleIdButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Removal is offered only when the name has a non-empty id; otherwise a
                    // no_sample_id toast is shown.
                    if (samplesIds.get(sampleName) != null && !"".equals(samplesIds.get(sampleName))) {
                        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.delete_sample_id))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Confirmed removal: drop the id, send an empty value to
                                        // the activity, save, refresh the list, clear the id in
                                        // the delta-E row when one exists for this name and
                                        // session, then close the id dialog.
                                        samplesIds.remove(sampleName);
                                        ((ExecutorActivity) getActivity()).setFragmentValues(sampleName, "");
                                        saveState();
                                        readSampleSampleListFragment.updateDataSetAfterSampleIdSet();
                                        if (AppConstants.deltaEEnabled) {
                                            SampleRecord sampleRecord = new SampleRecord(-1, AppConstants.lastRecordId, "", "", sampleName, "", "", "", "", -1, -1, -1, -1, -1, "", "");
                                            int deltaERefId = mDataSource.getDeltaERefId(sampleRecord);
                                            if (deltaERefId != 0) {
                                                sampleRecord.setSampleIdInDb(deltaERefId);
                                                mDataSource.updateDeltaERefUserSampleId(sampleRecord, "");
                                            } else {
                                                FileLogger.error(TAG, "Id of sample in DeltaE ref table is not available");
                                            }
                                        }
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(deleteSampleIdButton);
                                        // The isShowing check and the try keep a dismiss on a
                                        // closed or detached dialog from throwing out of the click
                                        // handler.
                                        if (alertDialogBuilder.isShowing()) {
                                            try {
                                                alertDialogBuilder.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FileLogger.error(TAG, "Error showing Dialog");
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                                .create().show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }


                if (gestureDetector.onTouchEvent(event)) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);
                    if (alertDialogBuilder.isShowing()) {
                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error showing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // OK stores the id under the sample name, tells the activity, saves, mirrors it to
                // the delta-E reference row when one is found, then refreshes the list before
                // closing.
                if (gestureDetector.onTouchEvent(event)) {
                    if (sampleIdEditText.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else if (!sampleIdEditText.getText().toString().equals("")) {
                        samplesIds.put(sampleName, sampleIdEditText.getText().toString());
                        ((ExecutorActivity) getActivity()).setFragmentValues(sampleName, sampleIdEditText.getText().toString());
                        saveState();
                        if (AppConstants.deltaEEnabled) {
                            SampleRecord sampleRecord = new SampleRecord(-1, AppConstants.lastRecordId, "", "", sampleName, "", "", "", "", -1, -1, -1, -1, -1, "", "");
                            int deltaERefId = mDataSource.getDeltaERefId(sampleRecord);
                            if (deltaERefId != 0) {
                                sampleRecord.setSampleIdInDb(deltaERefId);
                                mDataSource.updateDeltaERefUserSampleId(sampleRecord, sampleIdEditText.getText().toString());
                            } else {
                                FileLogger.error(TAG, "Id of sample in DeltaE ref table is not available");
                            }
                        }
                        readSampleSampleListFragment.updateDataSetAfterSampleIdSet();
                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(okButton);
                        if (alertDialogBuilder.isShowing()) {
                            try {
                                alertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.error(TAG, "Error showing Dialog");
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        });

        alertDialogBuilder.show();
    }

    public void reReadSample(int index) {
        //Can re-read the sample only if it has been read already!
        if (index < readSampleFragment.getProcessedSamples()) {
            // The index is kept for updateRGBColorOnReReading and reReadSampleDataReceived, then
            // the list fragment's reReadSample is called.
            reReadingSampleIndex = index;
            readSampleSampleListFragment.reReadSample();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.samples_not_yet_read), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the new step result for the re-read index to the activity, then resets the index to -1
     * so no re-read is pending.
     */
    public void reReadSampleDataReceived(final StepResult stepResult) {
        ((ExecutorActivity) getActivity()).setFragmentCallback(reReadingSampleIndex, stepResult, getBlockId());

        reReadingSampleIndex = -1;
    }

    /**
     * Deletes sample i: its stored files, results, tags and id, then tells both child fragments
     * and the activity, updates the hint and saves. Files are named prefix + "_" + name with
     * spaces as underscores, so "Sample 2" under a prefix P is P_Sample_2.txt.
     */
    public void deleteSample(int i) {
        String sampleName = readSampleSampleListFragment.getSamplesName().get(i);
        if (AppConstants.SAVE_FILES_ENABLED) {
            File sdCardDirectory = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.samplesDirectory + "/");
            String firstFileName = AppConstants.firstFilePrefix + "_" + sampleName.replace(" ", "_");
            String secondFileName = AppConstants.secondFilePrefix + "_" + sampleName.replace(" ", "_");

            File blankFile = new File(sdCardDirectory, firstFileName + ".txt");
            File darkFile = new File(sdCardDirectory, secondFileName + ".txt");
            if (blankFile.exists()) {
                blankFile.delete();
            }
            if (darkFile.exists()) {
                darkFile.delete();
            }


            String thirdFileName = AppConstants.thirdFilePrefix + "_" + sampleName.replace(" ", "_");
            String fourthFileName = AppConstants.fourthFilePrefix + "_" + sampleName.replace(" ", "_");

            File sampleFile = new File(sdCardDirectory, thirdFileName + ".txt");
            File substratumFile = new File(sdCardDirectory, fourthFileName + ".txt");
            if (sampleFile.exists()) {
                sampleFile.delete();
            }
            if (substratumFile.exists()) {
                substratumFile.delete();
            }

            String fifthFileName = AppConstants.fifthFilePrefix + "_" + sampleName.replace(" ", "_");
            String sixthFileName = AppConstants.sixthFilePrefix + "_" + sampleName.replace(" ", "_");

            File microcuvetteSampleFile = new File(sdCardDirectory, fifthFileName + ".txt");
            File microcuvetteSubstratumFile = new File(sdCardDirectory, sixthFileName + ".txt");
            if (microcuvetteSampleFile.exists()) {
                microcuvetteSampleFile.delete();
            }
            if (microcuvetteSubstratumFile.exists()) {
                microcuvetteSubstratumFile.delete();
            }
        }

        // The results, tags and id of the sample go with it, so the others keep their own.
        if (i < colorResultsList.size()) {
            // The bounds checks allow deleting a sample that has a name but no results or tags
            // yet.
            colorResultsList.remove(i);
        }
        if (i < tags.size()) {
            tags.remove(i);
        }
        samplesIds.remove(sampleName);

        // The list fragment gets both its adapter update and the deletion, then the reading
        // fragment, so all of them drop the same index.
        readSampleSampleListFragment.updateDataSetToDeleteSample(i);
        readSampleSampleListFragment.deletedSample(i);
        readSampleFragment.deletedSample(i);
        ((ExecutorActivity) getActivity()).setFragmentLevelText(i, getBlockId());

        // This hint uses the restored processedSamples; saveState below rewrites it from the
        // reading fragment's live count.
        if (!undefinedSamplesNumber) {
            ((ExecutorActivity) getActivity()).setLeftSectionHint(processedSamples + "/" + samplesToProcess);
        }

        saveState();
    }

    public void setDeltaEMode(boolean isDeltaEModeActive) {
        this.isDeltaEModeActive = isDeltaEModeActive;
    }

    public ArrayList<ArrayList<Float>> getColorResultsList() {
        return colorResultsList;
    }

    public ArrayList<ArrayList<SampleTag>> getTags() {
        return tags;
    }

    public ArrayList<String> getSampleNamesList() {
        return sampleNamesList;
    }

    public boolean isRecoverFromPastAnalysis() {
        return recoverFromPastAnalysis;
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    /**
     * Restores this fragment's fields from a saved status string, reading the classId entry that
     * saveState wrote. The lists and the id map were stored as JSON text inside string values, so
     * they are parsed a second time with Gson.
     */
    @Override
    public void recoverPartialAnalysis(String stringToParse) {
        super.recoverPartialAnalysis(stringToParse);

        FileLogger.debug(TAG, "------------ Recovering status...");
        //Extract from the json string contained in status the "state" object, which contains
        //the value for ReadSampleRootFragment
        JsonElement jelement = new JsonParser().parse(stringToParse);
        JsonObject statusObject = jelement.getAsJsonObject();
        JsonObject sampleStateObject = statusObject.getAsJsonObject("state").getAsJsonObject(classId);

        String samplesNamesString;
        String colorResultsListString;
        String tagsStringParsed;
        String sampleIdsStringParsed;
        // Without an entry for classId nothing changes and recoverFromPastAnalysis stays false, so
        // onCreateView parses params as on a fresh start.
        if (sampleStateObject != null) {
            samplesToProcess = Integer.parseInt(sampleStateObject.get("samplesToProcess").getAsString());
            // saveState writes this flag as the string "true" or "false" and the delta-E flag as a
            // JSON boolean; getAsString returns "true" or "false" for both, so one string
            // comparison fits each.
            undefinedSamplesNumber = sampleStateObject.get("undefinedSamplesNumber").getAsString().equals("true");
            processedSamples = Integer.parseInt(sampleStateObject.get("processedSamples").getAsString());
            samplesNamesString = sampleStateObject.get("samplesNames").getAsString();
            colorResultsListString = sampleStateObject.get("colorResultsListJson").getAsString();
            tagsStringParsed = sampleStateObject.get("tags").getAsString();
            // The optical path was stored as a number; getAsString gives text such as "5.0", which
            // parseFloat turns back into 5.0.
            opticalPathValue = Float.parseFloat(sampleStateObject.get("opticalPathValue").getAsString());
            isDeltaEModeActive = sampleStateObject.get("isDeltaEModeActive").getAsString().equals("true");
            timestampOfLastSave = Long.parseLong(sampleStateObject.get("timestamp").getAsString());
            Gson gson = new Gson();
            sampleNamesList = gson.fromJson(samplesNamesString, new TypeToken<ArrayList<String>>() {
            }.getType());
            // sampleIds and refForDeltaEForAllSamples are optional: a missing ids key yields an
            // empty map, and a missing reference leaves the field as it was.
            if (sampleStateObject.get("sampleIds") != null) {
                sampleIdsStringParsed = sampleStateObject.get("sampleIds").getAsString();
                samplesIds = gson.fromJson(sampleIdsStringParsed, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } else {
                samplesIds = new HashMap<>();
            }
            colorResultsList = gson.fromJson(colorResultsListString, new TypeToken<ArrayList<ArrayList<Float>>>() {
            }.getType());
            tags = gson.fromJson(tagsStringParsed, new TypeToken<ArrayList<ArrayList<SampleTag>>>() {
            }.getType());

            if (sampleStateObject.has("refForDeltaEForAllSamples")) {
                refForDeltaEForAllSamples = gson.fromJson(sampleStateObject.get("refForDeltaEForAllSamples").getAsString(), new TypeToken<SampleRecord>() {
                }.getType());
            }
            // Set only after every required key was read; a missing required key makes get return
            // null and throws before the flag is set.
            recoverFromPastAnalysis = true;
            FileLogger.debug(TAG, "samplesToProcess = " + samplesToProcess + " ; processedSamples = " + processedSamples + " ; samplesNames = " + samplesNamesString);

        } else {
            FileLogger.debug(TAG, "------------------ Status info not found for "+ classId);
        }
    }

    /**
     * Serializes the session into the activity's fragment JSON, replacing the whole classId entry
     * each call, so a key left out, such as a null delta-E reference, disappears from the stored
     * state. It needs an attached ExecutorActivity whose fragment JSON already has a "state"
     * object.
     */
    public void saveState() {
        long now = new Date().getTime();
        Gson gson = new Gson();
        JsonObject fragmentJson = ((ExecutorActivity)getActivity()).getFragmentJson();
        JsonObject stateObject = fragmentJson.get("state").getAsJsonObject();

        // The processed count comes from the reading fragment when it exists, else 0; with a fixed
        // sample count the hint is refreshed here too, for example "3/6".
        int processedSamplesToSave = 0;
        if (readSampleFragment != null) {
            processedSamplesToSave = readSampleFragment.getProcessedSamples();
            if (!undefinedSamplesNumber) {
                ((ExecutorActivity) getActivity()).setLeftSectionHint(processedSamplesToSave + "/" + samplesToProcess);
            }
        }
        // Names are stored as a JSON array string; before the list fragment exists the stored
        // value is an empty string.
        String samplesNames = "";
        if (readSampleSampleListFragment != null) {
            samplesNames = gson.toJson(readSampleSampleListFragment.getSamplesName());
        }

        // sampleNamesList is rebuilt by parsing that string, so it is a separate list from the
        // list fragment's own and reflects later changes only at the next save.
        sampleNamesList = gson.fromJson(samplesNames, new TypeToken<ArrayList<String>>() {
        }.getType());

        String sampleIds = gson.toJson(samplesIds);
        String colorResultsListJson = gson.toJson(colorResultsList);
        String tagsJson = gson.toJson(tags);
        JsonObject sampleStateObject = new JsonObject();
        // Milliseconds since the epoch; recoverPartialAnalysis reads it back into
        // timestampOfLastSave.
        sampleStateObject.addProperty("timestamp", now);
        sampleStateObject.addProperty("samplesToProcess", samplesToProcess);
        sampleStateObject.addProperty("undefinedSamplesNumber", undefinedSamplesNumber ? "true" : "false");
        sampleStateObject.addProperty("processedSamples", processedSamplesToSave);
        // Lists and the id map go in as JSON text inside string properties, which is why recovery
        // parses them twice.
        sampleStateObject.addProperty("samplesNames", samplesNames);
        sampleStateObject.addProperty("colorResultsListJson", colorResultsListJson);
        sampleStateObject.addProperty("tags", tagsJson);
        sampleStateObject.addProperty("opticalPathValue", opticalPathValue);
        sampleStateObject.addProperty("sampleIds", sampleIds);
        sampleStateObject.addProperty("isDeltaEModeActive", isDeltaEModeActive);
        if (refForDeltaEForAllSamples != null) {
            sampleStateObject.addProperty("refForDeltaEForAllSamples", gson.toJson(refForDeltaEForAllSamples));
        }

        // add replaces any previous entry for classId; setFragmentJson then hands the updated
        // object back to the activity.
        stateObject.add(classId, sampleStateObject);
        ((ExecutorActivity)getActivity()).setFragmentJson(fragmentJson);
    }

    /**
     * Edits the tags of sample i as comma-separated text. The name and batch fields of the shared
     * layout are hidden, the current keys are joined with ", " (keys "dry" and "cold" give "dry,
     * cold"), and OK replaces the list with tags whose values are empty. tags must already hold an
     * entry at i, otherwise get throws.
     */
    public void setTagsForSample(final int i) {
        final Dialog dialogBuilder = new Dialog(getActivity());
        dialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialogBuilder.setContentView(R.layout.numerical_analysis_edit_dialog);
        dialogBuilder.setCancelable(false);
        EditText sampleNameEditText = (EditText) dialogBuilder.findViewById(R.id.pwdEditText);
        sampleNameEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        sampleNameEditText.setVisibility(View.GONE);
        EditText sampleBatchEditText = (EditText) dialogBuilder.findViewById(R.id.sampleBatchEditText);
        sampleBatchEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        sampleBatchEditText.setVisibility(View.GONE);
        // This is the list object held in tags, not a copy; a null entry is allowed and shows as
        // empty text.
        currentCalibrationSampleTags = tags.get(i);
        String lastTags = "";
        if (currentCalibrationSampleTags != null) {
            for (int c = 0; c < currentCalibrationSampleTags.size(); c++) {
                lastTags += currentCalibrationSampleTags.get(c).getKey();
                if (c < currentCalibrationSampleTags.size() - 1) {
                    lastTags += ", ";
                }
            }
        }
        EditText sampleTagsEditText = (EditText) dialogBuilder.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(lastTags);
        sampleTagsEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
        final Button cancelButton = (Button) dialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialogBuilder.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }


                if (gestureDetector.onTouchEvent(event)) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);
                    dialogBuilder.dismiss();

                }

                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Double quotes are rejected as for names; other text is split on commas and
                    // each part trimmed, so " a, b " gives tags "a" and "b", while empty text
                    // gives one tag with an empty key.
                    if (sampleTagsEditText.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            ((ExecutorActivity) getActivity()).hideSoftKeyboard(okButton);
                            String[] tagNames = sampleTagsEditText.getText().toString().split(",");
                            if (currentCalibrationSampleTags == null) {
                                currentCalibrationSampleTags = new ArrayList<>();
                            }
                            // Clearing and refilling the same object changes the entry in tags in
                            // place; tags.set then stores it at i, which also covers a null entry
                            // replaced by the new list.
                            currentCalibrationSampleTags.clear();
                            for (String name : tagNames) {
                                currentCalibrationSampleTags.add(new SampleTag(name.trim(), ""));
                            }
                            tags.set(i, currentCalibrationSampleTags);
                            saveState();
                            // Only samples already read are reported to the activity; tags of a
                            // sample not yet read are kept in the saved state only.
                            if (i < readSampleFragment.getProcessedSamples()) {
                                ((ExecutorActivity) getActivity()).setFragmentStepList(i, currentCalibrationSampleTags);
                            }
                            dialogBuilder.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                return true;
            }
        });

        dialogBuilder.show();
    }

    /**
     * Each time the fragment becomes visible, a post delayed by 200 ms asks for the optical path
     * if it is still -1. Outside delta-E mode the first post does that; in delta-E mode the first
     * post clears the activity's left section and the second one asks, so at most one chooser
     * opens per call. The recovery flag changes only the log text.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Handler mHandler = new Handler(Looper.getMainLooper());
        if (isVisibleToUser) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppConstants.deltaEEnabled) {
                        ((ExecutorActivity) getActivity()).clearLeftSection();
                    } else {
                        if (!recoverFromPastAnalysis) {
                            FileLogger.error(TAG, "Not recovering analysis and opticalPathValue = "+opticalPathValue);
                            if (Float.compare(opticalPathValue, -1.0f) == 0)
                                requestOpticalPath();
                        } else {
                            FileLogger.error(TAG, "Recovering analysis and opticalPathValue = "+opticalPathValue);
                            if (Float.compare(opticalPathValue, -1.0f) == 0)
                                requestOpticalPath();
                        }
                    }
                }
            }, 200);
        }

        // This post runs in delta-E mode while the fragment is visible to the user.
        if(AppConstants.deltaEEnabled && isVisibleToUser) {

            mHandler.postDelayed(new Runnable() {
                public void run() {


                    if (!recoverFromPastAnalysis && Float.compare(opticalPathValue, -1.0f) == 0) {
                        FileLogger.error(TAG, "Not recovering analysis and opticalPathValue = "+opticalPathValue);
                        requestOpticalPath();
                    } else {
                        FileLogger.error(TAG, "Recovering analysis and opticalPathValue = "+opticalPathValue);
                        if (Float.compare(opticalPathValue, -1.0f) == 0)
                            requestOpticalPath();
                    }


                }
            }, 200);
        }
    }


    public float getOpticalPathValue() {
        return opticalPathValue;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }

    public void setRefForDeltaEForAllSamples(SampleRecord sampleRecord) {
        this.refForDeltaEForAllSamples = sampleRecord;
    }

    public SampleRecord getRefForDeltaEForAllSamples() {
        return refForDeltaEForAllSamples;
    }

    public boolean getDeltaEMode() {
        return isDeltaEModeActive;
    }

    /**
     * Offers to store sample i as a delta-E reference. The record is built from the rounded
     * results, the device name (or the fragment id when that is empty), a timestamp and the
     * sample's id; if deltaERefExists reports it as new, a yes/no dialog and then a description
     * dialog lead to insertDeltaERef.
     */
    public void saveAsRefForDeltaE(int i) {
        if (i < colorResultsList.size()) {
            ArrayList<Float> results = colorResultsList.get(i);

            String sampleName = "";
            if (i < readSampleSampleListFragment.getSamplesName().size() && !"".equals(readSampleSampleListFragment.getSamplesName().get(i))) {
                sampleName = readSampleSampleListFragment.getSamplesName().get(i);
            }

            float chroma = AppConstants.roundToHundredths(results.get(0));
            float hue = AppConstants.roundToHundredths(results.get(1));
            float l = AppConstants.roundToTenths(results.get(2));
            float a = AppConstants.roundToHundredths(results.get(3));
            float b = AppConstants.roundToHundredths(results.get(4));
            float a430 = AppConstants.roundToThreeDecimals(results.get(5));

            float a700 = AppConstants.roundToThreeDecimals(results.get(6));
            float ebc = AppConstants.roundToTenths(a430 * 25);
            float asbc = AppConstants.roundToTenths(a430 * 12.7f);

            String sourceName = ((ExecutorActivity) getActivity()).getDeviceName();
            if("".equals(sourceName)){
                sourceName = ((ExecutorActivity) getActivity()).getFragmentId();
            }
            String sampleIdValue = "";
            if(samplesIds.get(sampleName) != null){
                sampleIdValue = samplesIds.get(sampleName);
            }
            SampleRecord chosenRefForDeltaE = new SampleRecord(-1, AppConstants.lastRecordId,
                    sourceName, AppConstants.timestamp(), sampleName, a430 + "",
                    a700 + "", ebc + "", asbc + "", chroma, hue, l, a, b, "", sampleIdValue);
            // An existing reference only shows already_saved_as_delta_e_ref; nothing is
            // overwritten.
            if (!mDataSource.deltaERefExists(chosenRefForDeltaE)) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                builder.setMessage(R.string.confirm_save_new_delta_e_ref)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                final Dialog setDeltaERefDescription = new Dialog(getActivity());
                                setDeltaERefDescription.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                setDeltaERefDescription.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                setDeltaERefDescription.setContentView(R.layout.set_new_delta_e_ref_description);

                                final EditText deltaERefDescriptionEditText = (EditText) setDeltaERefDescription.findViewById(R.id.deltaERefDescription);
                                deltaERefDescriptionEditText.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
                                Button okButton = (Button) setDeltaERefDescription.findViewById(R.id.okButton);
                                Button cancelButton = (Button) setDeltaERefDescription.findViewById(R.id.cancelButton);

                                // OK puts the description on the record, inserts it and keeps the
                                // returned row id on that record; the record is not assigned to
                                // refForDeltaEForAllSamples here.
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String description = deltaERefDescriptionEditText.getText().toString();
                                        chosenRefForDeltaE.setDescription(description);
                                        long id = mDataSource.insertDeltaERef(chosenRefForDeltaE);
                                        chosenRefForDeltaE.setSampleIdInDb(id);
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                        try{
                                            setDeltaERefDescription.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                        setDeltaERefDescription.dismiss();
                                    }
                                });
                                setDeltaERefDescription.show();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                Dialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.already_saved_as_delta_e_ref), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders a view into a bitmap at full display size: it measures and lays the view out to the
     * display's pixel width and height, paints the view's background, or white when it has none,
     * then draws the view on top. Drawing errors are logged and the partly drawn bitmap is still
     * returned.
     */
    private Bitmap getBitmapFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        try {
            view.draw(canvas);
        } catch (Exception e) {
            FileLogger.error(TAG, "An error occurred in creating the bitmap of a view for the PDF.");
            e.printStackTrace();
        }
        return bitmap;
    }

    public HashMap<String, String> getSamplesIds() {
        return samplesIds;
    }

    public ArrayList<String> getSamplesNames() {
        if (readSampleSampleListFragment != null) {
            return readSampleSampleListFragment.getSamplesName();
        }
        return null;
    }

    public ReadSampleFragment getReadSampleFragment() {
        return readSampleFragment;
    }

    public ReadSampleRootFragment getReadSampleRootFragment() {
        return readSampleRootFragment;
    }

    public ReadSampleSampleListFragment getReadSampleSampleListFragment() {
        return readSampleSampleListFragment;
    }

    public ReadSamplePlotFragment getReadSamplePlotFragment() {
        return readSamplePlotFragment;
    }

    /**
     * Asks for a file name and writes the chart WebView as a PNG to
     * STORAGE_ROOT/cielabExportDirectory/<name>.png, creating the folder when missing. An empty
     * name or an existing file only shows a toast and keeps the dialog open; success hides the
     * keyboard, closes it and shows the folder path.
     */
    private void webViewToImage() {
        final Dialog setExportedPngFileName = new Dialog(getActivity());
        setExportedPngFileName.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setExportedPngFileName.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setExportedPngFileName.setContentView(R.layout.set_exported_cielab_png_file_name);

        final EditText fileNameEditText = (EditText) setExportedPngFileName.findViewById(R.id.fileName);
        Button okButton = (Button) setExportedPngFileName.findViewById(R.id.okButton);
        Button cancelButton = (Button) setExportedPngFileName.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(fileNameEditText.getText().toString())) {
                    String fileNameActual = fileNameEditText.getText().toString() + ".png";
                    File file = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.cielabExportDirectory + File.separator);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File actualPng = new File(file + File.separator + fileNameActual);

                    if (!actualPng.exists()) {
                        try {
                            //convert webview content into bitmap
                            Bitmap b = getBitmapFromView(cielabWebView);
                            // The bitmap is built before the file is created, so a failure inside
                            // getBitmapFromView leaves no file behind; the PNG is then compressed
                            // in memory and written in one go, with try-with-resources closing the
                            // stream.
                            actualPng.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            try (FileOutputStream fos = new FileOutputStream(actualPng)) {
                                fos.write(bitmapdata);
                                fos.flush();
                            }

                            ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                            setExportedPngFileName.dismiss();

                            // The success message reuses the csv_created string with the folder
                            // path as its argument.
                            Toast.makeText(getActivity(),
                                    getString(R.string.csv_created, file.getAbsolutePath()),
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.cielab_save_to_file_name_already_exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                setExportedPngFileName.dismiss();
            }
        });

        setExportedPngFileName.show();
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void displayToast(final String toast) {

            // The toast text comes from the page; runOnUiThread needs the fragment still attached,
            // since getActivity returns null after detach.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
                }
            });


        }

        @JavascriptInterface
        public void loadingEnded() {

            // Posts through the handler from onCreateView; progressBarContainer belongs to the
            // most recently opened popup.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    progressBarContainer.setVisibility(View.GONE);
                }
            });

        }
    }
}
