/*
 * Shows one stored analysis result. readArguments reads it from the fragment arguments, and
 * showResult turns its final-results JSON and step results into whichever sections its analysis
 * types name. Taps on buttons go through setTouchAction, which uses one shared GestureDetector to
 * tell taps apart from other touches. Rename and edit modes block each other through the
 * renameMode and editMode flags. Edit mode loads colour sessions on a worker thread, and
 * saveEditedSession copies the picked samples into results and stepResults, stores both through
 * userSession and redraws the screen. Deleting and uploading also go through userSession, and
 * several AppConstants fields act as state shared with other screens.
 */
package com.calrerio.braneno.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryExperimentResultActivity;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.User;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.braneno.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import app.analysis.AppConstants;
import app.analysis.ColorComposerHistoryAdapter;
import app.analysis.FileLogger;
import app.analysis.GaugeView;
import app.analysis.NetworkCommUtils;
import app.analysis.ResultSummaryViews;
import app.analysis.SampleIdentity;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import app.db.MainDbDataSource;

/**
 * One stored result, from the extras HistoryListAdapter passes to HistoryExperimentResultActivity:
 * its name and details, its step results (spectra or kinetics chart) and the values of its
 * samples (colour, CIELAB, ΔE and numerical tables, CIELAB charts or the chroma/hue gauge). The
 * name can be renamed; a composed colour session can be edited by adding samples of other colour
 * sessions (filtered through FilterTouchListener). The result can be exported as a PDF
 * (PdfCreateTask, ExportResultCallback) and uploaded to the cloud once the licence service
 * confirms the service (CloudUploadTouchListener, LicenseCheckTask).
 */
public class HistoryExperimentResultFragment extends Fragment {

    /**
     * Tag for FileLogger entries from this screen.
     */
    static String logTag = "HistoryExperimentResultFragment";

    Context context;
    /**
     * Brings work back to the main thread from the edit-mode worker thread and from the licence
     * callback.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    GestureDetector gestureDetector;
    /**
     * Reads the step results from the arguments and writes a step result into each added sample.
     */
    Gson gson = new Gson();
    SharedPreferences preferences;
    MainDbDataSource userSession;
    View rootView;

    /** The reset button of the chroma/hue gauge; it is left out of the PDF pictures. */
    View loadingView;

    /** Record id in the database, its experiment name, and the flow JSON of its kit ("{}" if none). */
    long analysisIdInTheDatabase;
    String experimentName2 = "";
    String flowJson = "{}";
    /** The method (and licence) id of the result; "color" for colour analyses. */
    String defaultLicenseKey = "";
    /** Id of the result on the cloud; "" while it was never uploaded. */
    String analysisIdOnCloud = "";
    /**
     * Parsed from the arguments; the entries "time", "color", "cielab" and "numerical" decide
     * which sections showResult fills.
     */
    ArrayList<String> analysisModes = new ArrayList<>();

    TextView analysisNameTextView;
    TextView additionalInfoTextView;
    LineChart lineChart;
    LinearLayout resultsContainer;
    LinearLayout editBar;
    LinearLayout chartContainer;
    View deltaETable;
    LinearLayout cielabWebViewContainer;
    RelativeLayout cielabWebViewContainerRL;
    LinearLayout chromaHueContainer;
    RecyclerView recyclerView;
    Button saveCielabChartButton;
    Button previousChartButton;
    Button nextChartButton;
    TextView chartNumberTextView;

    /** Filter of the colour sessions listed in edit mode: dates (applied and pending), sample id and name. */
    String filterKeyOne = "";
    String filterKeyTwo = "";
    String filterKeyFour = "";
    String filterKeyFive = "";
    String pendingStartDate = "";
    String pendingEndDate = "";
    AnalysisHistoryManager analysisHistory;
    TextView noColorAnalysisTextView;

    private View contentView;
    private TextView emptyStateTextView;
    private EditText renameEditText;
    private LinearLayout renameBar;
    private LinearLayout editSessionLayout;
    private RecyclerView composerRecyclerView;
    private Button editButton;
    private TouchyWebView cielabWebView;
    private GaugeView gaugeView;

    /**
     * Raw JSON object of the result; saveEditedSession writes the sample array back into its
     * "results" member as a JSON string.
     */
    private String finalResults = "";
    private String analysisName = "";
    private JsonArray results = new JsonArray();
    /**
     * Grows when the samples picked in edit mode bring their step results with them.
     */
    private ArrayList<StepResult> stepResults = new ArrayList<>();
    /**
     * Only the samples that have a "cielab" member; chartIndex points into this list.
     */
    private ArrayList<JsonObject> cielabSamples = new ArrayList<>();
    private int chartIndex = 0;
    /**
     * True only when the composer JSON has is_custom set to true; it decides whether the edit
     * button is shown.
     */
    private boolean isCustomSession = false;
    private boolean renameMode = false;
    private boolean editMode = false;

    public HistoryExperimentResultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_experiment_result, container, false);
        context = getActivity();
        preferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        userSession = new MainDbDataSource(context);
        gestureDetector = new GestureDetector(context, new SingleTapListener());

        contentView = rootView.findViewById(R.id.resultContentLL);
        emptyStateTextView = rootView.findViewById(R.id.emptyStateTextView);
        analysisNameTextView = rootView.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = rootView.findViewById(R.id.additionalInfoTextView);
        renameBar = rootView.findViewById(R.id.renameBar);
        renameEditText = rootView.findViewById(R.id.renameEditText);
        lineChart = rootView.findViewById(R.id.lineChart);
        resultsContainer = rootView.findViewById(R.id.resultsContainer);
        editBar = rootView.findViewById(R.id.editBar);
        chartContainer = rootView.findViewById(R.id.chartContainer);
        deltaETable = rootView.findViewById(R.id.deltaETable);
        cielabWebViewContainer = rootView.findViewById(R.id.cielabWebViewContainer);
        cielabWebViewContainerRL = rootView.findViewById(R.id.cielabWebViewContainerRL);
        cielabWebView = rootView.findViewById(R.id.cielabWebView);
        chromaHueContainer = rootView.findViewById(R.id.chromaHueContainer);
        loadingView = rootView.findViewById(R.id.resetCircleCanvas);
        recyclerView = rootView.findViewById(R.id.numericalResultsRV);
        saveCielabChartButton = rootView.findViewById(R.id.saveCielabChartButton);
        previousChartButton = rootView.findViewById(R.id.previousChartButton);
        nextChartButton = rootView.findViewById(R.id.nextChartButton);
        chartNumberTextView = rootView.findViewById(R.id.chartNumberTextView);
        editSessionLayout = rootView.findViewById(R.id.editSessionLayout);
        composerRecyclerView = rootView.findViewById(R.id.composerRecyclerView);
        noColorAnalysisTextView = rootView.findViewById(R.id.noColorAnalysisTextView);
        editButton = rootView.findViewById(R.id.editSessionButton);

        // The arguments must be read first, because showResult draws from the fields they fill.
        readArguments();
        showResult();

        // Rename is ignored while editing, and edit is ignored while renaming, so only one of the
        // two bars is open at a time.
        setTouchAction(rootView.findViewById(R.id.renameButton), new Runnable() {
            public void run() {
                if (!editMode) {
                    enterRenameMode();
                }
            }
        });
        setTouchAction(rootView.findViewById(R.id.confirmRenameButton), new Runnable() {
            public void run() {
                saveNewName();
            }
        });
        setTouchAction(rootView.findViewById(R.id.cancelRenameButton), new Runnable() {
            public void run() {
                confirmExitRename();
            }
        });
        setTouchAction(editButton, new Runnable() {
            public void run() {
                if (!renameMode) {
                    enterEditMode();
                }
            }
        });
        setTouchAction(rootView.findViewById(R.id.saveEditButton), new Runnable() {
            public void run() {
                saveEditedSession();
            }
        });
        setTouchAction(rootView.findViewById(R.id.cancelEditButton), new Runnable() {
            public void run() {
                confirmCancelEdit();
            }
        });
        setTouchAction(rootView.findViewById(R.id.exportPdfButton), new Runnable() {
            public void run() {
                // The file name is the shown name plus a timestamp, with every character other
                // than a letter, digit, dot or hyphen turned into an underscore; for example, a
                // name "Run A/2" becomes "Run_A_2_" followed by the cleaned timestamp.
                AppConstants.pdfFileName = (analysisNameTextView.getText() + "_" + AppConstants.timestamp()).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
                new PdfCreateTask(HistoryExperimentResultFragment.this).execute();
            }
        });
        // The index may drop to -1 or go past the end; showChart wraps it around.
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
        setTouchAction(saveCielabChartButton, new Runnable() {
            public void run() {
                saveChartAsPng();
            }
        });
        setTouchAction(loadingView, new Runnable() {
            public void run() {
                if (gaugeView != null) {
                    gaugeView.reset();
                }
            }
        });
        setTouchAction(rootView.findViewById(R.id.deleteResultButton), new Runnable() {
            public void run() {
                confirmDelete();
            }
        });
        // These two buttons use their own listener classes instead of setTouchAction.
        rootView.findViewById(R.id.cloudUploadButton).setOnTouchListener(new CloudUploadTouchListener(this));
        rootView.findViewById(R.id.filterButton).setOnTouchListener(new FilterTouchListener(this));
        return rootView;
    }

    /** The stored result, from the arguments. */
    private void readArguments() {
        Bundle arguments = getArguments();
        // -1 when the argument is missing.
        analysisIdInTheDatabase = arguments.getLong("analysisIdInTheDatabase", -1);
        experimentName2 = arguments.getString("experimentName", "");
        flowJson = arguments.getString("numericalAnalysisJson", "{}");
        defaultLicenseKey = arguments.getString("experimentMethodId", "");
        analysisIdOnCloud = arguments.getString("analysisIdOnCloud", "");
        analysisName = arguments.getString("analysisNameProvidedByTheUser", "");
        finalResults = arguments.getString("finalResults", "");
        analysisModes = ResultSummaryViews.readAnalysisTypes(arguments.getString("currentAnalysisTypes", ""));
        String stepResultsJson = arguments.getString("stepResultsArrayList", "[]");
        // The TypeToken keeps the generic type, so Gson builds StepResult objects. A null result
        // from Gson is replaced by an empty list.
        ArrayList<StepResult> parsed = gson.fromJson(stepResultsJson, new TypeToken<ArrayList<StepResult>>() {
        }.getType());
        stepResults = parsed != null ? parsed : new ArrayList<StepResult>();
        // Any parse failure, such as a value that is not an object or an is_custom that is not a
        // boolean, counts as not custom.
        try {
            JsonObject composerJson = new JsonParser().parse(arguments.getString("composerExperimentJson", "{}")).getAsJsonObject();
            isCustomSession = composerJson.has("is_custom") && composerJson.get("is_custom").getAsBoolean();
        } catch (Exception e) {
            isCustomSession = false;
        }
    }

    /** Fills every section that the analysis types of the result call for. */
    private void showResult() {
        results = ResultSummaryViews.readResults(finalResults);
        // Rebuilt on every call, because showResult runs again after an edit adds samples.
        cielabSamples.clear();
        for (JsonElement element : results) {
            if (element.getAsJsonObject().has("cielab")) {
                cielabSamples.add(element.getAsJsonObject());
            }
        }
        Bundle arguments = getArguments();
        // A name the user gave takes priority; otherwise the experiment name is shown.
        analysisNameTextView.setText("".equals(analysisName) ? experimentName2 : analysisName);
        String info = getString(R.string.resume_info, arguments.getString("date", ""),
                arguments.getString("locationDescription", ""), arguments.getString("username", ""));
        additionalInfoTextView.setText(info + "  " + getString(R.string.resume_samples_number, results.size()));
        editButton.setVisibility(isCustomSession ? View.VISIBLE : View.GONE);

        boolean time = analysisModes.contains("time");
        lineChart.setVisibility(View.GONE);
        // The line chart is drawn when there are no types at all, or for kinetics ("time"). A
        // missing lambda or interval is passed as 0.
        if (analysisModes.size() == 0 || time) {
            ResultSummaryViews.fillLineChart(context, lineChart, stepResults, time, arguments.getFloat("lambda", 0f),
                    arguments.getLong("kineticsAnalysisTimeInterval", 0));
            lineChart.setVisibility(View.VISIBLE);
        }
        resultsContainer.setVisibility(View.GONE);
        if (analysisModes.contains("color")) {
            ResultSummaryViews.fillColorTable(context, (TableLayout) resultsContainer.findViewById(R.id.colorTable), results);
            resultsContainer.setVisibility(View.VISIBLE);
        }
        // Every CIELAB section is hidden first, so a redraw after editing leaves none of them
        // showing when they no longer apply.
        editBar.setVisibility(View.GONE);
        chartContainer.setVisibility(View.GONE);
        deltaETable.setVisibility(View.GONE);
        cielabWebViewContainerRL.setVisibility(View.GONE);
        chromaHueContainer.setVisibility(View.GONE);
        if (analysisModes.contains("cielab")) {
            ResultSummaryViews.fillCielabTable(context, (TableLayout) editBar.findViewById(R.id.cielabTable), results);
            editBar.setVisibility(View.VISIBLE);
            // The ΔE table and its container are shown only when the fill reports a positive
            // count.
            if (ResultSummaryViews.fillDeltaETable(context, (TableLayout) deltaETable, results, stepResults) > 0) {
                chartContainer.setVisibility(View.VISIBLE);
                deltaETable.setVisibility(View.VISIBLE);
            }
            // The shared deltaEEnabled flag chooses between the per-sample CIELAB chart and the
            // chroma/hue gauge.
            if (AppConstants.deltaEEnabled) {
                cielabWebViewContainerRL.setVisibility(View.VISIBLE);
                showChart(0);
            } else {
                // The gauge is half the screen height, for example 1000 px on a screen 2000 px
                // tall; the cast truncates any fraction.
                int chartSize = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
                gaugeView = ResultSummaryViews.fillChromaHue(context, (LinearLayout) chromaHueContainer.findViewById(R.id.chromaHueChartsLL), results, chartSize);
                chromaHueContainer.setVisibility(View.VISIBLE);
            }
        }
        recyclerView.setVisibility(View.GONE);
        if (analysisModes.contains("numerical")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new ResultSummaryViews.NumericalResultsAdapter(results));
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the CIELAB chart of the index-th sample with CIELAB values (wrapping around). */
    private void showChart(int index) {
        if (cielabSamples.size() == 0) {
            chartNumberTextView.setText("0 / 0");
            return;
        }
        // Wraps around: with 3 samples, -1 becomes (-1 + 3) % 3 = 2, and 3 becomes 6 % 3 = 0.
        // Steps of one from a valid index always land inside the list.
        chartIndex = (index + cielabSamples.size()) % cielabSamples.size();
        JsonObject sample = cielabSamples.get(chartIndex);
        // The reference used for the chart is looked up by sample name among the step results,
        // through userSession.
        ResultSummaryViews.showCielabChart(context, cielabWebView, sample,
                ResultSummaryViews.findReference(userSession, sample.get("name").getAsString(), stepResults));
        // The counter is 1-based, for example "2 / 3".
        chartNumberTextView.setText((chartIndex + 1) + " / " + cielabSamples.size());
    }

    /** Saves the shown CIELAB chart as a PNG named after its sample. */
    private void saveChartAsPng() {
        if (cielabSamples.size() == 0) {
            return;
        }
        try {
            // If the folder cannot be created, opening the stream throws, and the catch below
            // shows the error toast.
            java.io.File folder = new java.io.File(AppConstants.STORAGE_ROOT + AppConstants.PATH_SEPARATOR + AppConstants.cielabExportDirectory);
            folder.mkdirs();
            // Cleaned the same way as the PDF name; a later save for a sample with the same name
            // replaces the file.
            String name = cielabSamples.get(chartIndex).get("name").getAsString().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
            java.io.File png = new java.io.File(folder, name + ".png");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(png);
            // PNG is lossless, so the quality value of 100 does not change the output.
            getBitmapFromView(cielabWebView).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(context, getString(R.string.cielab_chart_saved, png.getAbsolutePath()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FileLogger.error(logTag, "Cannot save the CIELAB chart: " + e.getMessage());
            Toast.makeText(context, R.string.pdf_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** The view drawn into a bitmap, for the PDF and the exported pictures. */
    Bitmap getBitmapFromView(View view) {
        return ResultSummaryViews.getBitmapFromView(getActivity(), view);
    }

    // ---- rename mode ----

    public boolean isRenameMode() {
        return renameMode;
    }

    private void enterRenameMode() {
        renameMode = true;
        renameEditText.setText(analysisNameTextView.getText());
        analysisNameTextView.setVisibility(View.GONE);
        renameBar.setVisibility(View.VISIBLE);
    }

    private void exitRenameMode() {
        renameMode = false;
        ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(renameEditText);
        renameBar.setVisibility(View.GONE);
        analysisNameTextView.setVisibility(View.VISIBLE);
    }

    /** Stores the typed name as the analysis name of the record. */
    private void saveNewName() {
        // The name is trimmed, so a name made only of spaces is refused like an empty one.
        String newName = renameEditText.getText().toString().trim();
        if ("".equals(newName)) {
            Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // A positive count of updated rows means the name was stored; only then are the shown name
        // and the shared composedSessionChanged flag updated.
        if (userSession.updateSessionName(newName, analysisIdInTheDatabase) > 0) {
            analysisName = newName;
            analysisNameTextView.setText(newName);
            AppConstants.composedSessionChanged = true;
        } else {
            Toast.makeText(context, R.string.error_history, Toast.LENGTH_SHORT).show();
        }
        // Rename mode closes whether or not the update succeeded.
        exitRenameMode();
    }

    /** Asks whether to leave rename mode without saving the typed name. */
    public void confirmExitRename() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_exit_rename)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitRenameMode();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create().show();
    }

    // ---- edit mode (composed colour sessions) ----

    public boolean isEditMode() {
        return editMode;
    }

    /** Lists the colour sessions, so samples can be picked and added to this composed session. */
    private void enterEditMode() {
        editMode = true;
        // colorOnly stays set while editing and is cleared in exitEditMode. The picked samples are
        // cleared on entry and on exit, so choices from an earlier edit never carry over.
        AppConstants.colorOnly = true;
        AppConstants.selectedSampleIdentities.clear();
        editSessionLayout.setVisibility(View.VISIBLE);
        composerRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        runAsyncWithProgress();
    }

    private void exitEditMode() {
        editMode = false;
        AppConstants.colorOnly = false;
        AppConstants.selectedSampleIdentities.clear();
        editSessionLayout.setVisibility(View.GONE);
    }

    /** Asks whether to leave edit mode without adding the picked samples. */
    public void confirmCancelEdit() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_cancel_edit_session)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitEditMode();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create().show();
    }

    /**
     * Reloads, behind a progress dialog, the first page of colour sessions that match the filter
     * (dates filterKeyOne..filterKeyTwo, sample id filterKeyFour, sample name filterKeyFive).
     */
    void runAsyncWithProgress() {
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // A new manager is built on each run and kept in the field, from which the posted
                // runnable reads the list.
                analysisHistory = new AnalysisHistoryManager(context, 0, "DATE", "DESC");
                analysisHistory.loadFilteredAnalysisHistoryRecordList(filterKeyOne, filterKeyTwo, filterKeyFour, filterKeyFive);
                // The adapter is set on the main thread and gets the current results together with
                // this fragment.
                mainHandler.post(new Runnable() {
                    public void run() {
                        composerRecyclerView.setAdapter(new ColorComposerHistoryAdapter(context,
                                analysisHistory.getAnalysisHistoryList(), results, HistoryExperimentResultFragment.this));
                    }
                });
                // Posted after the adapter runnable, so the main looper runs it only once the
                // adapter is in place.
                mainHandler.post(new HistoryRefreshRunnable(HistoryExperimentResultFragment.this, progressDialog));
            }
        }).start();
    }

    /** Adds the picked samples (with a reference to their session) to this session and stores it. */
    private void saveEditedSession() {
        // Saving with nothing picked only shows a hint and stays in edit mode.
        if (AppConstants.selectedSampleIdentities.size() == 0) {
            Toast.makeText(context, R.string.no_sample_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        for (SampleIdentity sampleIdentity : AppConstants.selectedSampleIdentities) {
            // A picked record that can no longer be found is skipped.
            AnalysisHistoryRecordDescriptor historyRecord = userSession.getResultById(sampleIdentity.getId());
            if (historyRecord == null) {
                continue;
            }
            for (JsonElement element : ResultSummaryViews.readResults(historyRecord.getFinalResults())) {
                JsonObject sampleResult = element.getAsJsonObject();
                String sampleName = sampleResult.get("name").getAsString();
                // Only the first sample whose name matches the picked identity is taken; the break
                // below ends the search.
                if (!sampleIdentity.getName().equals(sampleName)) {
                    continue;
                }
                StepResult foundStepResult = null;
                // Takes the first step result with the same sample name. If there is none, it
                // stays null, and "step_result" is stored as the text "null".
                for (StepResult stepResult : historyRecord.getStepResults()) {
                    if (sampleName.equals(stepResult.getSampleName())) {
                        foundStepResult = stepResult;
                        break;
                    }
                }
                // These fields record the session each added sample came from.
                sampleResult.addProperty("session_id", historyRecord.getId());
                sampleResult.addProperty("session_date", historyRecord.getCreatedAt());
                sampleResult.addProperty("session_analysis_name_provided_by_the_user", historyRecord.getAnalysisNameProvidedByTheUser());
                sampleResult.addProperty("session_experiment_name", historyRecord.getExperimentName());
                sampleResult.addProperty("session_location_description", historyRecord.getLocationDescription());
                sampleResult.addProperty("session_location_lat", historyRecord.getLocationLat());
                sampleResult.addProperty("session_location_lon", historyRecord.getLocationLon());
                sampleResult.addProperty("session_current_analysis_types", historyRecord.getCurrentAnalysisTypes());
                if (foundStepResult != null) {
                    // The ΔE reference of the other session is not carried into this one.
                    foundStepResult.setRefForDeltaEId(0L);
                    stepResults.add(foundStepResult);
                }
                sampleResult.addProperty("step_result", gson.toJson(foundStepResult));
                // The original name is set only the first time, so a sample copied again from a
                // composed session keeps its first name.
                if (!sampleResult.has("original_sample_name")) {
                    sampleResult.addProperty("original_sample_name", sampleName);
                }
                results.add(sampleResult);
                break;
            }
        }
        try {
            // If finalResults is not a JSON object, the error toast is shown and nothing is
            // stored, while the lists in memory keep the added samples for the redraw below.
            JsonObject finalResultsObject = new JsonParser().parse(finalResults).getAsJsonObject();
            finalResultsObject.addProperty("results", results.toString());
            finalResults = finalResultsObject.toString();
            userSession.updateFinalResults(finalResults, analysisIdInTheDatabase);
            userSession.updateStepResults(stepResults, analysisIdInTheDatabase);
            AppConstants.composedSessionChanged = true;
            Toast.makeText(context, R.string.added_history, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FileLogger.error(logTag, "COLOR_TOOLS: cannot update the composed session: " + e.getMessage());
            Toast.makeText(context, R.string.error_history, Toast.LENGTH_SHORT).show();
        }
        // Edit mode is closed before the redraw, so showResult builds the sections from the
        // updated results.
        exitEditMode();
        showResult();
    }

    // ---- delete ----

    private void confirmDelete() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_delete_result)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteResult();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create().show();
    }

    /**
     * Deletes the result, tells the history list to drop its row, and closes the screen. A copy
     * on the backup service is deleted there at once when online (with any still listed, see
     * AppConstants.processDeletedResults); offline it is listed for InternetConnectionMonitorService
     * to send when the network comes back.
     */
    private void deleteResult() {
        // Id of the result's copy on the backup service, or empty when there is none.
        String backupId = getArguments().getString("idInDatabaseBackupMicroservice", "");
        // A positive count of deleted rows means the result is gone; otherwise only the error
        // toast is shown and the screen stays open.
        if (userSession.deleteExperimentResult(analysisIdInTheDatabase) > 0) {
            User user = userSession.getCurrentUser();
            if (user != null && backupId != null && !"".equals(backupId)) {
                String deleted = user.getDeletedResultsWhileOffline();
                // Appends to a comma-joined list of ids: an empty list plus "b7" gives "b7", and
                // "a1" plus "b7" gives "a1,b7".
                user.setDeletedResultsWhileOffline(deleted == null || "".equals(deleted) ? backupId : deleted + "," + backupId);
                if (NetworkCommUtils.connected) {
                    AppConstants.processDeletedResults(userSession, user);
                } else {
                    userSession.updateDeletedResultsWhileOffline(user.getmId(), user.getDeletedResultsWhileOffline());
                }
            }
            // The extra carries the database id, so the history list can drop the matching row.
            Intent intent = new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET");
            intent.putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", analysisIdInTheDatabase);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // The screen closes only after the broadcast has been sent.
            getActivity().finish();
        } else {
            Toast.makeText(context, R.string.error_history, Toast.LENGTH_SHORT).show();
        }
    }

    /** The screen is being left: the result is cleared from view. */
    public void showEmptyState() {
        // contentView is null before onCreateView has run, and then nothing changes.
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            emptyStateTextView.setVisibility(View.VISIBLE);
        }
    }

    // ---- cloud upload ----

    /**
     * Answer of the licence service (LicenseCheckTask, on its background thread). Without an
     * active cloud (backup) service the upload is refused and the screen says so; otherwise the
     * result is queued for the backup microservice and its sync is started.
     */
    void manageRetrievedLicenses(HashMap<String, String> availableLicenses, HashMap<String, String> missingLicenses, final boolean cloudExpired) {
        // The licence maps are only logged; the decision below rests on cloudExpired alone.
        FileLogger.debug(logTag, "TEST_LICENSES available " + availableLicenses.keySet() + " ; missing " + missingLicenses.keySet() + " ; cloudExpired = " + cloudExpired);
        // Called on a background thread, so dialogs and toasts are posted to the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                if (cloudExpired) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.cloud_service_not_active))
                            .setPositiveButton(getString(R.string.dialog_close), null)
                            .create().show();
                } else {
                    User user = userSession.getCurrentUser();
                    // The result is always marked first; the backup service starts only when there
                    // is a current user, and the toast is shown either way.
                    userSession.markResultForBackupUpdate(analysisIdInTheDatabase);
                    if (user != null) {
                        AppConstants.startDbBackupService(user, getActivity().getApplicationContext());
                    }
                    Toast.makeText(getActivity(), R.string.cloud_upload_started, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** The pressed tint on DOWN, cleared on UP/CANCEL; the action runs on a tap. */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchAction(View button, final Runnable action) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tint applies from DOWN until UP or CANCEL; this needs the view to have a
                // background.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // Every event goes to the detector so it can follow the whole gesture, and the
                // action runs only when it reports a tap. Returning true consumes every touch, so
                // the view's own click handling never runs.
                if (gestureDetector.onTouchEvent(event)) {
                    action.run();
                }
                return true;
            }
        });
    }
}
