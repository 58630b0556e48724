/*
 * Runs the sample-reading step of a color analysis: Next broadcasts a spectrum command; the reply
 * receiver derives color values using the dark, reference and blank step results, rejects readings
 * too absorbent at 430 nm, counts the sample and refreshes the views. Counts and the Delta E
 * reference are mirrored into the root fragment and persisted by its saveState. The last planned
 * sample, or a confirmed End, removes the receivers, saves the session to history and ends the
 * block. Dialogs choose, type, edit or delete the Delta E reference; a newly chosen one triggers
 * Delta E recomputation on a worker thread.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;
import app.callbacks.DeltaERefListener;

import app.analysis.AppConstants;
import app.analysis.ActivityState;
import app.analysis.CurrentSessionsAdapter;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.PreviousDeltaERefAdapter;
import app.analysis.PreviousSessionsListAdapter;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import app.db.MainDbDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements DeltaERefListener. The adapters built in the chooser dialogs receive this fragment,
 * and the overridden select, edit and delete methods below act on the list position they are
 * given.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements DeltaERefListener {

    private final String TAG = "ReadSampleFragment";
    private TextView tvStepDescription;
    /**
     * Delta E references already stored in the database.
     * setDeltaEReferenceFromPastSessionButtonPressed reloads them each time the chooser opens. The
     * index passed to selectedPreviouslySavedDeltaERef, editPreviouslySavedDeltaERef and
     * deletePreviouslySavedDeltaERef is a position in this list, so the list must keep the same
     * order as the adapter that shows it.
     */
    private ArrayList<SampleRecord> previouslySelectedDeltaERefs = new ArrayList<>();
    /**
     * Samples parsed from the stored results of earlier color sessions, minus those already saved
     * as references. The list is rebuilt on a worker thread each time the past-session list is
     * opened, and selectedDeltaERefFromPastSession indexes into it.
     */
    private ArrayList<SampleRecord> previousSessionsSamples = new ArrayList<>();
    /**
     * One record per sample name of the current session, in sample-list order. Samples without a
     * color result yet carry -1 placeholders. selectedDeltaERefFromCurrentSession indexes into
     * this list.
     */
    private ArrayList<SampleRecord> currentSessionSamplesForDeltaRef = new ArrayList<>();
    /**
     * Dialog listing past-session samples; it is dismissed after a choice from it is saved.
     */
    private Dialog displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog;
    /**
     * Dialog listing current-session samples; it is dismissed after a choice from it is saved.
     */
    private Dialog displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog;
    /**
     * RecyclerView inside the chooser. The edit and delete flows reach its
     * PreviousDeltaERefAdapter through getAdapter(), and an adapter is set only when the saved
     * list is non-empty.
     */
    private RecyclerView previouslyDefinedDeltaERefs;
    /**
     * The main Delta E chooser. displaySelectDeltaERefDialog creates it anew each time, and most
     * choices dismiss it before doing their work.
     */
    private Dialog selectDeltaERefDialogBuilder;
    /**
     * Reference that every sample is compared against for Delta E; null means none is active. Its
     * database id is copied onto each named step result, and the reference is mirrored into the
     * root fragment and the sample list.
     */
    private SampleRecord refToBeUsedForAllSamplesInCurrentSession = null;
    /**
     * Whether Delta E mode is on. The activate and deactivate broadcasts set it, and recoverDeltaE
     * restores it from the root fragment.
     */
    private boolean isDeltaEModeActive = false;

    // ATTRIBUTES
    private int processedSamples = 0;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    /**
     * Spectrum type written into every StepResult that getOutputAnalysisData builds. It is not
     * reassigned here, so each result from this step carries NetworkCommUtils.spectrumTypeSample.
     */
    private String spectrumType = NetworkCommUtils.spectrumTypeSample;
    /**
     * Comma-separated raw spectrum of the latest delivered reading, including readings later
     * rejected by the 430 nm check. It is cleared when the block ends, and getOutputAnalysisData
     * returns null while it is empty.
     */
    private String readValues = "";

    /*
     * analysis parameters
     */
    private int samplesToProcess = 0;
    /**
     * The planned count is kept in samplesToProcess and the count of accepted readings in
     * processedSamples, both declared above. With this flag set, reaching the planned count keeps
     * the block open and lets the user add samples; without it, the block ends at that count.
     */
    private boolean undefinedSamplesNumber = false;

    /**
     * Each SendShootMessageTask creates a new one, so it is null until the first Next tap. Every
     * dismiss in the reply receiver sits in a try/catch, so a null there is caught and only
     * logged.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-cancelable wait dialog built in onCreateView. It is shown while a newly chosen Delta E
     * reference is applied to all samples.
     */
    private ProgressDialog progressDialogAT;
    /**
     * Turns raw touch streams into single taps. Every touch listener here acts only when
     * onTouchEvent reports a gesture; any other press and release only changes the button tint.
     */
    private GestureDetector gestureDetector;
    /**
     * Database access for the session, the current user and the Delta E references. It is created
     * in onCreateView, so methods that use it need the view to have been built.
     */
    private MainDbDataSource mDataSource;
    /**
     * Preferences file holding the LED, exposure, filter, average, gain and dark-refresh settings
     * read while computing and saving results.
     */
    private SharedPreferences sharedPref;
    private Button btEnd, btNext;
    private RelativeLayout step_container;
    private ReadSampleSampleListFragment readSampleSampleListFragment = null;
    /**
     * Handler on the main looper. Worker threads use it to post UI changes and log lines back to
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ReadSamplePlotFragment mRelativeReadSamplePlotFragment = null;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    /**
     * Board-error alert built once in onCreateView. It is shown again for each failed non-spectrum
     * command, unless it is already up.
     */
    private AlertDialog alert1;
    /**
     * Host activity, cast in onAttach. It supplies step results, session metadata and the
     * left-section Delta E panel.
     */
    private ExecutorActivity executorActivity;
    private ReadSamplePlotFragment readSamplePlotFragment;
    /**
     * Owner of the state shared between the read-sample views: plot, sample list, color results,
     * tags, optical path, sample ids, Delta E mode and reference, and saveState.
     */
    private ReadSampleRootFragment readSampleRootFragment = null;

    /**
     * Dark, reference and blank step results. computeColor finds them on its first call and keeps
     * them for all later calls.
     */
    private StepResult dark = null;
    private StepResult ref = null;
    private StepResult blank = null;

    /**
     * Raw dark, reference and blank-absorbance series. getOutputAnalysisData builds them once,
     * when all three are null, and reuses them for every later sample.
     */
    private ArrayList<Float> darkIntensities;
    private ArrayList<Float> refIntensities;
    private ArrayList<Float> blankAbsorbancies;
    /**
     * Mean of the raw dark series, set together with darkIntensities; it is -1 until then.
     * computeColor uses its own local mean, taken from the corrected series.
     */
    float darkAverageValue = -1.0f;
    /**
     * Reference to this fragment that anonymous classes pass to the list adapters.
     */
    private ReadSampleFragment readSampleFragment;
    private ProgressDialog pleaseWaitProgressDialog;
    /**
     * Requestor name attached to outgoing commands. The reply receiver handles a reply only when
     * the reply's requestor extra matches this name, ignoring case.
     */
    private String classId = "ReadSampleFragment";
    /**
     * savedDate rendered as day-month-year, or the raw timestamp if it does not parse.
     */
    private String formattedDate;
    /**
     * Timestamp taken once in saveData. It is the date of the history record and of every result
     * entry written by createFinalResults.
     */
    private String savedDate;
    /**
     * Counter incremented once for each sample handled by getOutputAnalysisData.
     */
    int indexForCurrentFile = 0;

    // Attributes to store data to save
    private Gson gson;
    /**
     * Holds the creation and execution timestamps and the experiment graph template. It is stored
     * as a string in the history record.
     */
    private JsonObject jsonContainer;
    /**
     * Category of the running experiment. saveData sets it before createFinalResults maps it to
     * the kind label.
     */
    private int selectedExperimentCategoryId;
    /**
     * Step results decoded from the JSON kept by the activity's connection state, then stored in
     * the history record.
     */
    private ArrayList<StepResult> mStepResults;
    /**
     * Analysis type names whose flag is true. createFinalResults adds the color or cielab section
     * to each sample only when that name is listed here.
     */
    private ArrayList<String> analysisTypesToBePerformed;
    /**
     * Serialized result JSON that createFinalResults builds and saveData writes into the history
     * record.
     */
    private String finalResults;

    /**
     * Android re-creates fragments through this public no-argument constructor. An instance made
     * this way has no root fragment, no listener and zero sample counts, yet most methods here
     * dereference readSampleRootFragment.
     */
    public ReadSampleFragment() {
        gson = new Gson();
    }

    /**
     * Fixes the planned sample count, whether more samples may be added once that count is
     * reached, and the root fragment whose shared state every later call reads.
     */
    @SuppressLint("ValidFragment")
    public ReadSampleFragment(AnalysisStepListener eventsListener, int samplesToProcess, boolean undefinedSamplesNumber, ReadSampleRootFragment readSampleRootFragment) {
        super(eventsListener);
        gson = new Gson();
        this.samplesToProcess = samplesToProcess;
        this.undefinedSamplesNumber = undefinedSamplesNumber;
        this.readSampleRootFragment = readSampleRootFragment;
    }

    /**
     * This fragment as a Fragment. The permission dialog's click handler calls requestPermissions
     * on it, so the result comes back to onRequestPermissionsResult here.
     */
    private Fragment fragment = null;

    /**
     * Caches the host as ExecutorActivity. A host of any other type makes the cast throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData experimentAnalysisData) {
        return null;
    }

    @Override
    public void setData(AnalysisOutputData analysisOutputData) {

    }

    /**
     * Receiver for MESSAGE_DELIVERED, registered in onStart. It handles three message types: a
     * spectrum reply, a command error and a communication error, each addressed to this requestor.
     * Only the spectrum branch changes the sample counts.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Get extra data included in the Intent
            String currentMessageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            // Only spectrum replies whose requestor is classId are handled here, so replies meant
            // for other screens on the same broadcast are ignored.
            if (currentMessageType.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Consume last message
                Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                FileLogger.debug(TAG, "readSampleRootFragment.getReReadingSampleIndex() = " + readSampleRootFragment.getReReadingSampleIndex());
                // Let's get last read values
                if (!AppConstants.demoMode) {
                    // Real readings come from the READ_VALUES extra as a comma-separated series of
                    // floats.
                    readValues = intent.getStringExtra("READ_VALUES");
                } else {
                    // nextInt(length) yields 0 to length - 1, so any of the stored demo spectra
                    // can be picked.
                    int randIndex = new Random().nextInt(AppConstants.sampleReadValues.length);
                    readValues = AppConstants.sampleReadValues[randIndex]; // Arbitrary demo data
                }
                FileLogger.debug(TAG, "SPECTRUM command delivered correctly. Received current sample read values: " + readValues);

                // Returns seven values in the order listed inside computeColor: chroma, hue, L, a,
                // b, and the values at positions 5 and 6 used for 430 and 700.
                ArrayList<Float> colorResults = computeColor(readValues);

                // Index 5 is the absorbance at 430 for a 10 mm path. Scaled back to the cuvette's
                // optical path it is the measured absorbance, compared with
                // absorbanceThreshold430. A reading above
                // the threshold is not counted: processedSamples stays as it is and the user is
                // told to dilute. Demo mode never takes this branch.
                FileLogger.debug(TAG, "CHECK_COLOR_ABSORBANCE_THRESHOLD: Checking if abs at 430 (" + colorResults.get(5) * readSampleRootFragment.getOpticalPathValue() / 10 + " > " + AppConstants.absorbanceThreshold430 + ")");
                // Check if the absorbance at 430 is > than an appropriate threshold
                if (!AppConstants.demoMode && colorResults.get(5) * readSampleRootFragment.getOpticalPathValue() / 10 > AppConstants.absorbanceThreshold430) {
                    // Example: a 10 mm value of 0.9 in a 5 mm cuvette gives 0.9 * 5 / 10 = 0.45.
                    // The reading is rejected only if that result exceeds absorbanceThreshold430.
                    FileLogger.error(TAG, "CHECK_COLOR_ABSORBANCE_THRESHOLD: Abs at 430 is > threshold. Displaying the error pop-up");
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred displaying the progress dialog");
                    }

                    // OK in the dilution alert re-enables Next and End, which SendShootMessageTask
                    // disabled. The count is unchanged, so the next reading fills the same sample
                    // slot.
                    AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                    builder.setMessage(R.string.dilution_is_ncessary)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    btNext.setEnabled(true);
                                    btEnd.setEnabled(true);

                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    FileLogger.debug(TAG, "CHECK_COLOR_ABSORBANCE_THRESHOLD: Abs at 700 is not > threshold.");
                    // The count rises before saveState, so the persisted state already includes
                    // this reading.
                    processedSamples++;
                    readSampleRootFragment.saveState();

                    // Update the UI
                    final String stepDescription = context.getString(R.string.read_sample_description,
                            context.getResources().getString(R.string.analysis_read_step_button),
                            processedSamples, samplesToProcess);
                    // The step text takes the button label, processedSamples and samplesToProcess
                    // as format arguments.
                    tvStepDescription.setText(stepDescription);

                    // The plot fragment is looked up from the root on every reading. If there is
                    // none, only the plot update is skipped.
                    readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
                    if (readSamplePlotFragment != null) {
                        readSamplePlotFragment.setCurrentSpectrumValues(context, readValues);
                    }

                    // Let's update the color shown on the ColorView
                    readSampleRootFragment.updateRGBColor(colorResults);

                    // Example with 3 planned samples: readings 1 and 2 take the else branch and
                    // prepare the next reading. Reading 3 ends the block, unless the count is
                    // undefined; then the block stays open and Next offers to add a sample.
                    if (processedSamples == samplesToProcess) {
                        if (undefinedSamplesNumber) {
                            prepareForNextAnalysis(context);
                            // goToNextStep(false) keeps the block open; the true form is used
                            // where the block ends.
                            goToNextStep(false);
                        } else {
                            // unregisters the BroadcastReceiver
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(deltaEButtonPressed);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);

                            // The receivers are removed before goToNextStep(true), so no reply
                            // arriving afterwards reaches this fragment. LocalBroadcastManager
                            // ignores an unregister for a receiver that is not registered, so the
                            // repeated calls in onStop and onDestroy have no effect. The results
                            // are saved first, as End does.
                            saveData();
                            goToNextStep(true);
                        }
                    } else {
                        prepareForNextAnalysis(context);
                        goToNextStep(false);
                    }

                    // Runs for every accepted reading, including the one that ended the block.
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred displaying the progress dialog");
                    }
                }
            } else if (currentMessageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Command error for this requestor. A failed spectrum is requested again at once,
                // with no retry count kept. Any other failed command shows the board-error alert.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                    if (command.equalsIgnoreCase("spectrum")) {
                        // Send spectrum command again
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        // Manage communication error here
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred displaying the progress dialog");
                        }
                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }

                        // Re-enabled so the user can retry or end after a failed command.
                        btNext.setEnabled(true);
                        btEnd.setEnabled(true);
                    }
                }
            } else if (currentMessageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Communication error for this requestor. LED-on and spectrum commands are sent
                // again; any other command shows a single shared communication-error dialog.
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (command.equalsIgnoreCase("led_management_on")) {
                        // Send LED turn on commands again
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // Each LED gets its own command, whose parameter_id is its index as text.
                        // With ledCount 3 that means three broadcasts carrying "0", "1" and "2".
                        String notSoMagicNumber = "parameter_id";
                        for (int i = 0; i < AppConstants.ledCount; i++) {
                            HashMap<String, String> additionalData = new HashMap<>();
                            additionalData.put(notSoMagicNumber, "" + i);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", additionalData, null, classId);
                        }
                    } else if (command.equalsIgnoreCase("spectrum")) {
                        // Send spectrum command again
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        // Manage communication error here
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred displaying the progress dialog");
                        }
                        // communicationErrorShown is a static flag on AppConstants, shared by
                        // every screen that reads it, so only one communication-error dialog is up
                        // at a time. Here it is cleared when the dialog is dismissed in any way.
                        if (!AppConstants.communicationErrorShown) {
                            AppConstants.communicationErrorShown = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppConstants.communicationErrorShown = false;
                                        }
                                    });
                            AlertDialog alert11 = builder.create();
                            alert11.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AppConstants.communicationErrorShown = false;
                                }
                            });
                            alert11.show();
                        }

                        // The buttons come back whether or not the dialog was shown, so a second
                        // error that arrives while a dialog is up still unlocks them.
                        btNext.setEnabled(true);
                        btEnd.setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * Receiver for DELTA_E_BUTTON_PRESSED; it loads the saved references and then opens the
     * chooser.
     */
    private BroadcastReceiver deltaEButtonPressed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDeltaEReferenceFromPastSessionButtonPressed();
        }
    };
    /**
     * Receiver for DELTA_E_ACTIVATED; it turns Delta E mode on.
     */
    private BroadcastReceiver deltaEActivated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDeltaEMode(true);
        }
    };
    /**
     * Receiver for DELTA_E_DEACTIVATED; it turns Delta E mode off, which also clears the active
     * reference.
     */
    private BroadcastReceiver deltaEDeactivated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDeltaEMode(false);
        }
    };

    /**
     * Builds the step view: the touch handlers for Next and End, the board-error alert, the Delta
     * E wait dialog and the first step text. readSampleRootFragment must already be set, because
     * the sample list and the recovery flag are read from it here. When a past analysis is being
     * recovered, the saved Delta E state is restored last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_read_sample_fragment, container, false);
        readSampleFragment = this;

        // SingleTapListener decides what counts as a tap for every touch listener in this
        // fragment.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Built from the application context rather than the activity.
        mDataSource = new MainDbDataSource(getActivity().getApplicationContext());

        step_container = (RelativeLayout) view.findViewById(R.id.step_container);
        // Built once here because the error handlers only show it. Its OK button does nothing
        // beyond closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alert1 = builder.create();

        fragment = this;
        // The user cannot cancel it; only dismissPleaseWaitDuringDeltaEComputation closes it.
        progressDialogAT = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogAT.setMessage(getString(R.string.please_wait_long));
        progressDialogAT.setIndeterminate(true);
        progressDialogAT.setCancelable(false);

        // Sample list fetched once. The Delta E updates and End use this cached reference, while
        // the add-sample dialog fetches the list again from the root.
        readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();

        tvStepDescription = (TextView) view.findViewById(R.id.tv_description);

        // Set description text view
        final String stepDescription = getString(R.string.read_sample_description,
                getResources().getString(R.string.analysis_read_step_button),
                processedSamples, samplesToProcess);
        // Starts from the constructor's counts, for example 0 of 4 for a new session.
        tvStepDescription.setText(stepDescription);


        // Next uses a touch listener rather than a click listener. The background is tinted on
        // press and cleared on release or cancel, and the action runs only on a detected tap.
        // Returning true consumes every event.
        btNext = view.findViewById(R.id.nextButton);
        btNext.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // A reading is requested unless the count is undefined and all planned samples
                    // are read. With 4 planned and 4 read under an undefined count, a dialog
                    // appears instead. It offers to add a sample or, at maxNumberOfSamples, only
                    // to acknowledge.
                    if (!undefinedSamplesNumber || samplesToProcess != processedSamples) {
                        // Collect read step data
                        FileLogger.debug(TAG, "onClick: Sending shoot message....");
                        // SendShootMessageTask locks the buttons and shows progress before the
                        // command goes out.
                        new SendShootMessageTask().execute();
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        LinearLayout containerLL = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams containerViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        containerLL.setOrientation(LinearLayout.VERTICAL);
                        containerLL.setLayoutParams(containerViewParams);
                        containerLL.setGravity(Gravity.CLIP_VERTICAL);
                        containerLL.setPadding(2, 2, 2, 2);

                        TextView infoMessageTextView = new TextView(getActivity());

                        // Below the maximum, the text invites the user to add a sample; at or
                        // above it, the text says the maximum has been reached.
                        if (samplesToProcess < AppConstants.maxNumberOfSamples) {
                            infoMessageTextView.setText(getResources().getString(R.string.all_samples_have_been_read_warning));
                        } else {
                            infoMessageTextView.setText(getResources().getString(R.string.all_samples_have_been_read_warning_max_number_reached));
                        }

                        infoMessageTextView.setPadding(20, 20, 20, 20);
                        infoMessageTextView.setTextSize(15);
                        infoMessageTextView.setTextColor(Color.BLACK);
                        infoMessageTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));
                        containerLL.addView(infoMessageTextView);

                        dialog.setView(containerLL);
                        dialog.setCancelable(false);

                        if (samplesToProcess < AppConstants.maxNumberOfSamples) {
                            dialog.setPositiveButton(getResources().getString(R.string.add_sample_no_params), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The list fragment is fetched again at click time, and
                                    // nothing is added if it is absent.
                                    ReadSampleSampleListFragment readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();
                                    if (readSampleSampleListFragment != null) {
                                        readSampleSampleListFragment.addSample(1, 0);
                                    }
                                }
                            });
                            dialog.setNeutralButton(getResources().getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                        } else {
                            dialog.setNeutralButton(getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                        }

                        Dialog dialogBuilder = dialog.create();
                        // A failed show is logged and otherwise ignored.
                        try {
                            dialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.debug(TAG, "Error showing AlertDialog.");
                        }
                    }
                }
                return true;
            }
        });

        // End uses the same tap and tint handling as Next.
        btEnd = view.findViewById(R.id.endButton);
        btEnd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    String message;

                    // Remaining is planned minus processed. For example, 5 planned and 3 read puts
                    // "2" into the interruption message, and zero remaining gives the plain end
                    // confirmation.
                    if (samplesToProcess - processedSamples == 0) {
                        message = getActivity().getResources().getString(R.string.end_experiment_confirm);
                    } else {
                        message = getActivity().getResources().getString(R.string.interruption_end_experiment_confirm, "" + (samplesToProcess - processedSamples));
                    }

                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(message)
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                // Confirming End removes the receivers first, so a late spectrum
                                // reply cannot count a sample. It then clears the left Delta E
                                // panel and readValues, hands each sample's id to the activity,
                                // and finally saves and ends. This save-then-end order is the same
                                // one used when the last planned sample is read.
                                public void onClick(DialogInterface dialog, int which) {
                                    // unregisters the BroadcastReceiver
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);

                                    executorActivity.resetLeftSection();
                                    readValues = "";

                                    // For each sample name in list order, the activity receives
                                    // the name together with the id the root fragment maps it to.
                                    for (int i = 0; i < readSampleSampleListFragment.getSamplesName().size(); i++) {
                                        String sampleName = readSampleSampleListFragment.getSamplesName().get(i);
                                        ((ExecutorActivity) getActivity()).setFragmentValues(sampleName, readSampleRootFragment.getSamplesIds().get(sampleName));
                                    }

                                    saveData();
                                    goToNextStep(true);
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                            .create();
                    dialog.show();
                }
                return true;
            }
        });

        setBroadcastReceiver(mMessageSentToBroker);

        // Runs after the views exist. When the saved mode was on, it also recomputes Delta E for
        // every named sample.
        if (readSampleRootFragment.isRecoverFromPastAnalysis()) {
            recoverDeltaE();
        }

        return view;
    }

    /**
     * Resets the step for the next reading: a toast, both buttons enabled and relabelled, and the
     * step text refreshed. The work is queued on the main looper, so it runs after the receiver
     * callback that called it has returned.
     */
    private void prepareForNextAnalysis(Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                btNext.setEnabled(true);
                btEnd.setEnabled(true);

                // Update the UI
                btNext.setText(R.string.analysis_read_step_button);
                btEnd.setText(R.string.end_chart_button);

                // Set description text view
                final String stepDescription = getString(R.string.read_sample_description,
                        context.getResources().getString(R.string.analysis_read_step_button),
                        processedSamples, samplesToProcess);
                tvStepDescription.setText(stepDescription);
            }
        };
        // Run the runnable on the UI thread
        mainHandler.post(myRunnable);
    }

    /**
     * Broadcasts the spectrum command with classId as the requestor; the board's answer comes back
     * through mMessageSentToBroker.
     */
    private void sendShootMessage() {
        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
    }

    /**
     * Function to save session data into database
     */
    public void saveData() {
        // Get the current session
        Session currentSession = mDataSource.getCurrentSession();
        /* CREATE A NEW PAST ANALYSIS RECORD */
        savedDate = AppConstants.timestamp();
        // Parses savedDate with the pattern yyyy-MM-dd HH:mm:ss and reformats it as dd-MM-yyyy. If
        // parsing fails, the raw timestamp is kept.
        DateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            formattedDate = myFormat.format(fromUser.parse(savedDate));
        } catch (Exception e) {
            e.printStackTrace();
            formattedDate = savedDate;
        }

        // The activity's connection state carries the experiment metadata. Without it, nothing is
        // saved: a toast is shown and finishActivityIntent is broadcast.
        ActivityState bleConnection = executorActivity.getBleConnection();

        if (bleConnection != null) {
            String template = bleConnection.getExperimentJson();
            String creationInfo = bleConnection.getExperimentName();

            selectedExperimentCategoryId = bleConnection.getCategoryId();
            long selectedExperimentId = bleConnection.getComposerExperimentId();
            String analysisTypes = bleConnection.getAnalysisTypes();
            String sessionResultsTitle = bleConnection.getMethodId();

            String stepResultsJson = bleConnection.getResultsJson();
            Type stepResultsType = new TypeToken<ArrayList<StepResult>>(){}.getType();
            // A TypeToken gives Gson the generic list type, so the JSON array is turned into
            // StepResult objects.
            mStepResults = new Gson().fromJson(stepResultsJson, stepResultsType);

            // analysisTypes is parsed as name:flag pairs separated by '|'; from
            // "color:true|cielab:false" only "color" is kept. Boolean.parseBoolean is true only
            // for "true" in any letter case, so any other flag text drops that type.
            analysisTypesToBePerformed = new ArrayList<>();
            for (int i = 0; i < analysisTypes.split("\\|").length; i++) {
                if (Boolean.parseBoolean(analysisTypes.split("\\|")[i].split(":")[1])) {
                    analysisTypesToBePerformed.add(analysisTypes.split("\\|")[i].split(":")[0]);
                }
            }

            // The creation and execution dates come from two separate timestamp calls.
            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", AppConstants.timestamp());
            jsonContainer.addProperty("executionDate", AppConstants.timestamp());
            jsonContainer.addProperty("graph", template);

            // Depends on selectedExperimentCategoryId and analysisTypesToBePerformed, both set
            // above, and on savedDate, set at the top of this method.
            finalResults = createFinalResults();

            // Split String in chunks of 1 kB and write it to LogCat
            FileLogger.debug(TAG, "****************** Logging finalResults ******************");
            // Logs the results in 1000-character chunks. A 2500-character string gives [0,1000),
            // [1000,2000) and [2000,2500); a length of exactly 2000 adds a third, empty chunk.
            for (int i = 0; i <= finalResults.length() / 1000; i++) {
                int start = i * 1000;
                int end = (i + 1) * 1000;
                end = end > finalResults.length() ? finalResults.length() : end;
                FileLogger.debug(TAG, finalResults.substring(start, end));
            }
            FileLogger.debug(TAG, "**********************************************************");

            // Produces {"state":{"currentStep":n}}, where n is the activity's sample count.
            JsonObject stateObject = new JsonObject();
            JsonObject stepObject = new JsonObject();
            stepObject.addProperty("currentStep", executorActivity.getSampleCount());
            stateObject.add("state", stepObject);

            // The arguments are positional: the descriptor's constructor fixes which activity
            // value lands in which field, so reordering any of them stores data under the wrong
            // field.
            AnalysisHistoryRecordDescriptor recordDescriptor = new AnalysisHistoryRecordDescriptor(
                    savedDate, currentSession.getmUserId(), selectedExperimentCategoryId, mStepResults, creationInfo, jsonContainer.toString(),
                    selectedExperimentId, analysisTypes, 0.0f, sessionResultsTitle,
                    AppConstants.diagnosticsId, executorActivity.getKitType(), AppConstants.getLatitude(), AppConstants.getLongitude(),
                    executorActivity.getCurrentAnalysis(), executorActivity.getReagentLot(), executorActivity.getSampleLot(),
                    executorActivity.getCalibrationCode(), executorActivity.getKitSerial(), executorActivity.getStepIndex(),
                    executorActivity.getLotCounter(), executorActivity.getFragmentCaption(), executorActivity.getFragmentWeight(),
                    executorActivity.getMeasuredValue(), 1, executorActivity.getFragmentTitle(), stateObject.toString(), executorActivity.getDeviceName(),
                    executorActivity.getCalibrationData(), executorActivity.getQrCodeContent(), "",finalResults, executorActivity.getStartTime(),
                    executorActivity.getEndTime(), executorActivity.getFragmentUnit(), executorActivity.getKitLevel(), executorActivity.getFragmentDetail(),
                    executorActivity.isFragmentReady(), executorActivity.getFragmentInfo(), executorActivity.getFragmentStatus(), executorActivity.getFragmentMode(),
                    executorActivity.getFragmentNote(), executorActivity.getFragmentLabel(), executorActivity.getFragmentLabelSecondary(), executorActivity.getFragmentName(),
                    executorActivity.getFragmentCode(), executorActivity.getFragmentTime(), executorActivity.getFragmentSignal(), executorActivity.getFragmentValue(),
                    executorActivity.getFragmentLimit(), executorActivity.getFragmentAlert(), executorActivity.getChannelCount(), "", 0);
            // Update the record ID
            recordDescriptor.setId(AppConstants.lastRecordId);

            // recordDescriptor carries the id lastRecordId, set just above, when it is handed
            // to the activity and to updateAnalysisHistoryRecord.
            executorActivity.setAnalysisRecord(recordDescriptor);

            FileLogger.debug(TAG, "LOCATION_UPDATED: location retrieved in NumericalAnalysisStep8Fragment.saveData(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());
            // The update result is only logged, on the main thread. A failed update does not stop
            // the callers from calling goToNextStep afterwards.
            AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(executorActivity);
            boolean res = analysisHistoryManager.updateAnalysisHistoryRecord(recordDescriptor);
            if (res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.debug(TAG, "Record updated");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.error(TAG, "An error occurred while updating the record");
                    }
                });
            }
        } else {
            FileLogger.error(TAG, "experimentResultsMetaData is null");
            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Builds the result JSON stored with the session, in which every field is a string. "results"
     * holds hand-built array text with one entry per color result; each entry's name, color and
     * cielab sections, tags and date come from the root fragment's parallel lists. Gson escapes
     * that text as a string value.
     */
    private String createFinalResults() {
        // Kind of analysis performed
        String extensionName = "";
        // Maps category id to kind label: 2 is WINE, 3 is OIL, 4 is BEER and 5 is STRESSED COWS;
        // any other id also gives BEER.
        if (selectedExperimentCategoryId == 2) {
            extensionName = "WINE";
        } else if (selectedExperimentCategoryId == 3) {
            extensionName = "OIL";
        } else if (selectedExperimentCategoryId == 4) {
            extensionName = "BEER";
        } else if (selectedExperimentCategoryId == 5) {
            extensionName = "STRESSED COWS";
        } else {
            extensionName = "BEER";
        }
        String analysisKind = extensionName;

        // Type of analysis performed
        String types = "";
        // Quotes the type names and joins them with ", ". [color, cielab] gives "color", "cielab",
        // and an empty list gives an empty string.
        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {
            types = types + "\"" + analysisTypesToBePerformed.get(i) + "\"";
            if (i < analysisTypesToBePerformed.size() - 1) {
                types = types + ", ";
            }
        }

        // Location in which the analysis was performed
        FileLogger.debug(TAG, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());
        String location = "lat: " + AppConstants.getLatitude() + ", lon: " + AppConstants.getLongitude();

        // LED parameters
        String led1 = sharedPref.getInt("led1", 0) + "";
        String led2 = sharedPref.getInt("led2", 0) + "";
        String led3 = sharedPref.getInt("led3", 0) + "";
        String led4 = sharedPref.getInt("led4", 0) + "";
        String led5 = sharedPref.getInt("led5", 0) + "";
        String led6 = sharedPref.getInt("led6", 0) + "";
        String led7 = sharedPref.getInt("led7", 0) + "";
        String led8 = sharedPref.getInt("led8", 0) + "";
        String led9 = sharedPref.getInt("led9", 0) + "";
        String led10 = sharedPref.getInt("led10", 0) + "";
        String led11 = sharedPref.getInt("led11", 0) + "";
        String led12 = sharedPref.getInt("led12", 0) + "";

        float expositionTime = sharedPref.getFloat(executorActivity.getResources().getString(R.string.exposition_shared_pref), 250f);
        int average = sharedPref.getInt(executorActivity.getResources().getString(R.string.average_shared_pref), 25);
        boolean outputGain = sharedPref.getBoolean(executorActivity.getResources().getString(R.string.gain_shared_pref), true);

        // Get the calibration coefficients
        ArrayList<Double> calibrationCoefficients = AppConstants.getCalibrationCoefficients(getActivity());
        String calibrationCoefficientsString = "";
        for (int i = 0; i < calibrationCoefficients.size(); i++) {
            calibrationCoefficientsString = calibrationCoefficientsString + calibrationCoefficients.get(i);
            if (i < calibrationCoefficients.size() - 1) {
                calibrationCoefficientsString = calibrationCoefficientsString + ", ";
            }
        }
        // type and params stay empty, so the calibration field reads type: "", params: [].
        String type = "";
        String params = "";

        // 1) Calibration params
        ArrayList<Float> wavelenghts = AppConstants.getLambdas(getActivity());
        String wsStr = "";
        for (int j = 0; j < wavelenghts.size(); j++) {
            wsStr = wsStr + wavelenghts.get(j);
            if (j < wavelenghts.size() - 1) {
                wsStr = wsStr + ", ";
            }
        }

        // QRCODE DATA CONTENT
        String qrcodeData = executorActivity.getKitSerial();
        // An empty kit serial is replaced by the current timestamp in the bestBefore slot.
        if ("".equals(qrcodeData)) {
            qrcodeData = AppConstants.timestamp();
        }
        // Produces text of the form type: "…", batch: "…", box: "…", bestBefore: "…", filled in
        // with the activity's values.
        String calibration = "type: \"" + executorActivity.getCurrentAnalysis() + "\", batch: \"" + executorActivity.getReagentLot() + "\", box: \"" + executorActivity.getCalibrationCode()+ "\", bestBefore: \"" + qrcodeData + "\"";

        // Get results from readSampleRootFragment
        ArrayList<ArrayList<Float>> colorResultsLists = readSampleRootFragment.getColorResultsList();
        // Color results, tags and names are parallel lists indexed by sample, so the names list
        // must be at least as long as the results list.
        ArrayList<ArrayList<SampleTag>> tagsLists = readSampleRootFragment.getTags();
        ArrayList<String> samplesNames = readSampleRootFragment.getSamplesNames();

        String results = "";
        for (int i = 0; i < colorResultsLists.size(); i++) {
            // Retrieve tags
            ArrayList<SampleTag> tags = new ArrayList<>();
            // Tags are used only when both lists have the same length. Otherwise every sample is
            // written with an empty tag list and the mismatch is logged.
            if (tagsLists.size() == colorResultsLists.size()) {
                if (tagsLists.get(i) != null) {
                    tags = tagsLists.get(i);
                }
            } else {
                FileLogger.error(TAG, "graphDatas and tags have a different size");
            }

            String concatStr = "{\"name\": \"" + samplesNames.get(i) + "\"";

            ArrayList<Float> colorResult = colorResultsLists.get(i);

            ColorUtils.LABToColor(colorResult.get(2), colorResult.get(3), colorResult.get(4));
            ArrayList<Float> yValues1 = new ArrayList<>();
            ArrayList<Float> xValues1 = new ArrayList<>();

            // Filter and round values
            float chroma = AppConstants.roundToHundredths(colorResult.get(0));
            // Rounding: chroma, hue, a and b go to hundredths, L to tenths and the absorbances to
            // three decimals.
            float hue = AppConstants.roundToHundredths(colorResult.get(1));
            float lValue = AppConstants.roundToTenths(colorResult.get(2));
            float aValue = AppConstants.roundToHundredths(colorResult.get(3));
            float bValue = AppConstants.roundToHundredths(colorResult.get(4));
            float absorbance430 = AppConstants.roundToThreeDecimals(colorResult.get(5));
            float absorbance700 = AppConstants.roundToThreeDecimals(colorResult.get(6));
            // EBC and ASBC both scale the 430 value. A430 of 0.4 gives 10.0 and 5.1, since 0.4 ×
            // 12.7 = 5.08, rounded to tenths.
            float ebc = AppConstants.roundToTenths(25 * absorbance430);
            float asbc = AppConstants.roundToTenths(12.7f  * absorbance430);

            // Each section is written only if its type was flagged. A sample with neither section
            // has just its name, tags and date.
            if (analysisTypesToBePerformed.indexOf("color") != -1) {
                concatStr = concatStr + ", \"color\": { \"A430\": \"" + absorbance430 + "\", \"A700\": \"" + absorbance700 + "\", \"ebc\": \"" + ebc + "\", \"asbc\": \"" + asbc + "\"}";
            }

            if (analysisTypesToBePerformed.indexOf("cielab") != -1) {
                // Truncate luminosity value
                if (lValue > 100) {
                    // L is clamped to 0..100 in the cielab output only, so 101.3 becomes 100.
                    lValue = 100;
                } else if (lValue < 0) {
                    lValue = 0;
                }
                concatStr = concatStr + ", \"cielab\": { \"chroma\": \"" + chroma + "\", \"hue\": \"" + hue + "\", \"L\": \"" + lValue  + "\", \"a\": \"" + aValue + "\", \"b\": \"" + bValue + "\"}";
            }

            // Tags become {"key": …, "value": …} objects joined by ", ".
            String tagsStr = "";
            for (SampleTag tag : tags) {
                String key = tag.getKey();
                String value = tag.getValue();

                if (!"".equals(tagsStr)) {
                    tagsStr = tagsStr + ", ";
                }

                String tm = "{\"key\": \"" + key + "\", \"value\": \"" + value + "\"}";
                tagsStr = tagsStr + tm;
            }

            // Each entry is closed with its tag array and savedDate, so all entries from one save
            // share the same date.
            concatStr = concatStr + ", \"tags\": [" + tagsStr +"], \"date\": \"" + savedDate + "\"}";
            results = results + concatStr;

            if (i < colorResultsLists.size() - 1) {
                results = results + ", ";
            }
        }

        // The name field gets the device name, or a default string when that is empty; the place
        // field gets the kit type.
        String place = executorActivity.getDeviceName();
        if ("".equals(place)) {
            place = getString(R.string.analysis_name_default);
        }

        // The upper threshold comes from getMeasuredValue and the lower one from
        // getFragmentWeight.
        String thresholds = "upperThreshold: " + executorActivity.getMeasuredValue() + ", "
                + "lowerThreshold: " + executorActivity.getFragmentWeight();
        String operator = mDataSource.getCurrentUser().getmUsername();

        JsonObject finalResultGeneric = new JsonObject();
        finalResultGeneric.addProperty("name", place);
        finalResultGeneric.addProperty("place", executorActivity.getKitType());
        finalResultGeneric.addProperty("date", savedDate);
        finalResultGeneric.addProperty("operator", operator);
        finalResultGeneric.addProperty("kind", analysisKind);
        finalResultGeneric.addProperty("types", types);
        finalResultGeneric.addProperty("location", location);
        finalResultGeneric.addProperty("kit", calibration);
        finalResultGeneric.addProperty("calibration", "type: \"" + type + "\", params: [" + params + "]");
        finalResultGeneric.addProperty("thresholds", thresholds); // upperThreshold: <num1>, lowerThreshold: <num2>
        finalResultGeneric.addProperty("results", "[" + results + "]");

        // Because results is added as a string property, the saved JSON holds it as an escaped
        // string. The past-session loader therefore parses that string a second time.
        return gson.toJson(finalResultGeneric);
    }

    /**
     * Turns one comma-separated sample spectrum into color values. The dark, reference and blank
     * spectra are parsed and passed through computeCorrection. At each position, absorbance is
     * log10 of the dark-subtracted reference over the dark-subtracted sample, minus the blank's
     * absorbance there. The absorbances, with the root's optical path, feed computeColorMatrix and
     * computeLabValues. Without a blank step result the method returns null.
     */
    public ArrayList<Float> computeColor(final String readValues) {
        ArrayList<StepResult> stepResults = executorActivity.getStepResults();
        // The three spectra are looked up only while dark is unset; after that, newer step results
        // are not consulted.
        if (dark == null) {
            for (int i = 0; i < stepResults.size(); i++) {
                StepResult v = stepResults.get(i);
                String spectrumType = v.getX();
                String values = v.getReadValues();

                // Spectra are matched by getX against the type constants. If several results share
                // a type, the last one wins.
                if (spectrumType.equals(NetworkCommUtils.spectrumTypeDark)) {
                    FileLogger.debug(TAG, "**************************************\nSpectrum DARK: (" + spectrumType + ") values: " + values + "\n**************************************");
                    dark = v;
                } else if (spectrumType.equals(NetworkCommUtils.spectrumTypeRef)) {
                    FileLogger.debug(TAG, "**************************************\nSpectrum REF: (" + spectrumType + ") values: " + values + "\n**************************************");
                    ref = v;
                } else if (spectrumType.equals(NetworkCommUtils.spectrumTypeBlank)) {
                    FileLogger.debug(TAG, "**************************************\nSpectrum BLANK: (" + spectrumType + ") values: " + values + "\n**************************************");
                    blank = v;
                }
            }
        }

        // The values must be plain comma-separated floats; any other token makes Float.parseFloat
        // throw NumberFormatException.
        String[] darkStrings = dark.getReadValues().split(",");
        ArrayList<Float> darks = new ArrayList<>();
        float darkMax = 0.0f;
        for (String dStr : darkStrings) {
            darks.add(Float.parseFloat(dStr));
            if (Float.parseFloat(dStr) > darkMax) {
                darkMax = Float.parseFloat(dStr);
            }
        }
        // Each raw series goes through computeCorrection, and only element [1] of the
        // returned array is used. All later arithmetic runs on these corrected series, indexed by
        // the positions of the corrected dark series.
        ArrayList<Float> darkInterpolatedArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), darks)[1];

        // Calculate the dark average
        float darkTotalValue = 0.0f;
        for (int i = 0; i < darkInterpolatedArray.size(); i++) {
            darkTotalValue = darkTotalValue + darkInterpolatedArray.get(i);
        }
        // Mean of the corrected dark series; for example, corrected values 10, 12 and 14 give 12.
        // This local hides the field of the same name.
        float darkAverageValue = darkTotalValue / darkInterpolatedArray.size();

        String[] refStrings = ref.getReadValues().split(",");
        ArrayList<Float> refs = new ArrayList<>();
        float refMax = 0.0f;
        for (String rStr : refStrings) {
            refs.add(Float.parseFloat(rStr));
            if (Float.parseFloat(rStr) > refMax) {
                refMax = Float.parseFloat(rStr);
            }
        }
        ArrayList<Float> refInterpolatedArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), refs)[1];

        ArrayList<Float> blanks = new ArrayList<>();
        float blankMax = 0.0f;

        ArrayList<Float> blankInterpolatedArray;
        ArrayList<Float> blankAbsorbencies = new ArrayList<>();

        if (blank != null) {
            String[] blankStringsLoc = blank.getReadValues().split(",");
            for (String bStr : blankStringsLoc) {
                blanks.add(Float.parseFloat(bStr));
                if (Float.parseFloat(bStr) > blankMax) {
                    blankMax = Float.parseFloat(bStr);
                }
            }
            blankInterpolatedArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), blanks)[1];

            // Blank absorbance at each position, iterating over the corrected dark's length. For
            // example, reference minus dark of 1000 and blank minus dark of 800 give log10(1.25) ≈
            // 0.097.
            for (int idx = 0; idx < darkInterpolatedArray.size(); idx++) {
                float val1 = 0.0f;
                float val2 = 0.0f;

                // The dark-refresh preference selects dark subtraction position by position. When
                // it is off, the mean dark is subtracted everywhere.
                if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                    val1 = refInterpolatedArray.get(idx) - darkInterpolatedArray.get(idx);
                    val2 = blankInterpolatedArray.get(idx) - darkInterpolatedArray.get(idx);
                } else {
                    val1 = refInterpolatedArray.get(idx) - darkAverageValue;
                    val2 = blankInterpolatedArray.get(idx) - darkAverageValue;
                }

                float blankAbs = 0.0f;
                // A non-positive difference gives 0 instead of taking the log of a non-positive
                // ratio.
                if (val1 > 0 && val2 > 0) {
                    blankAbs = (float) Math.log10(val1 / val2);
                }

                blankAbsorbencies.add(blankAbs);
            }
        }

        // Parse the read values string as a float array
        String[] samplesStringsLoc = readValues.split(",");
        // The parameter hides the readValues field, so callers can pass a stored step result's
        // values instead of the latest reading.
        ArrayList<Float> samplesFloatList = new ArrayList<>();
        for (String eStr : samplesStringsLoc) {
            samplesFloatList.add(Float.parseFloat(eStr));
        }

        // Apply the spectrum correction to the sample intensities
        ArrayList<Float> samplesInterpolatedArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), samplesFloatList)[1];
        ArrayList<Float> absorbances = new ArrayList<>();

        // The running max and min start at 0 and track finite absorbances only.
        float finalResultMax = 0.0f;
        float finalResultMin = 0.0f;

        float finalResult = 0.0f;

        if (blank != null) {
            // Absorbance of the sample against the reference, corrected by the blank absorbance
            for (int index = 0; index < samplesInterpolatedArray.size(); index++) {
                float val1 = 0.0f;
                float val2 = 0.0f;

                if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                    val1 = refInterpolatedArray.get(index) - darkInterpolatedArray.get(index);
                    val2 = samplesInterpolatedArray.get(index) - darkInterpolatedArray.get(index);
                } else {
                    val1 = refInterpolatedArray.get(index) - darkAverageValue;
                    val2 = samplesInterpolatedArray.get(index) - darkAverageValue;
                }

                float res = 0.0f;

                // Example: reference minus dark of 1000 and sample minus dark of 100 give
                // log10(10) = 1. With a blank absorbance of 0.097 the stored value is 0.903.
                if (val1 > 0 && val2 > 0) {
                    if (blank != null) {
                        res = (float) Math.log10(val1 / val2) - (Float) blankAbsorbencies.get(index);
                    } else {
                        res = (float) Math.log10(val1 / val2);
                    }
                }

                if (res > finalResultMax && res != Double.POSITIVE_INFINITY && res != Double.NEGATIVE_INFINITY) {
                    finalResultMax = res;
                }

                if (res < finalResultMin && res != Double.POSITIVE_INFINITY && res != Double.NEGATIVE_INFINITY) {
                    finalResultMin = res;
                }

                // An infinite result is replaced by the running max or min reached so far; for
                // example, +∞ after a peak of 1.2 becomes 1.2. At the first position that value is
                // 0.
                if (res == Double.POSITIVE_INFINITY) {
                    finalResult = finalResultMax;
                } else if (res == Double.NEGATIVE_INFINITY) {
                    finalResult = finalResultMin;
                } else {
                    finalResult = res;
                }

                absorbances.add(finalResult);
            }

            // Return an ordered list with:
            // 0: chroma
            // 1: hue
            // 2: lValue
            // 3: aValue
            // 4: bValue
            // 5: absorbance at 430
            // 6: absorbance at 700
            ArrayList<Float> initArray = new ArrayList<>();
            // Both color calls take the absorbance list, the root's optical path and the
            // wavelength list.
            ArrayList<ArrayList<Double>> cubicMatrix = AppConstants.computeColorMatrix(getActivity(), absorbances, readSampleRootFragment.getOpticalPathValue(), AppConstants.getLambdas(getActivity()));
            ArrayList<Float> rgbColorResultsList = AppConstants.calculateColorResults(cubicMatrix, initArray);

            float[] labValues = AppConstants.computeLabValues(getActivity(), absorbances, readSampleRootFragment.getOpticalPathValue(), AppConstants.getLambdas(getActivity()));

            // The two values from computeLabValues are appended after whatever
            // calculateColorResults returns. Callers read the list by the index layout listed
            // above.
            rgbColorResultsList.add(labValues[0]);
            rgbColorResultsList.add(labValues[1]);

            return rgbColorResultsList;
        }

        // Reached only when no blank step result exists.
        return null;
    }

    /**
     * processedSamples counts accepted readings. It rises only when the 430 nm check passes, and
     * it falls in deletedSample when an already-read sample is removed. getOutputAnalysisData
     * treats processedSamples - 1 as the index of the latest sample.
     */
    public int getProcessedSamples() {
        return processedSamples;
    }

    /**
     * While a past analysis is being recovered, the count is set without saving state; otherwise
     * it is persisted at once.
     */
    public void setProcessedSamples(int processedSamples) {
        this.processedSamples = processedSamples;
        if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
            // Update saved state
            readSampleRootFragment.saveState();
        }
    }

    /**
     * Also updates the root's copy, so both copies agree before any save.
     */
    public void setSamplesToProcess(int samplesToProcess) {
        this.samplesToProcess = samplesToProcess;
        readSampleRootFragment.setSamplesToProcess(samplesToProcess);
        if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
            // Update saved state
            readSampleRootFragment.saveState();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * onPreExecute runs on the UI thread; doInBackground sends the command from a worker thread.
     * Nothing is done on completion, because the reply arrives separately through the receiver.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Both buttons stay disabled until the reply handling re-enables them, whether the
            // reading succeeds, is rejected or ends in an error.
            btNext.setEnabled(false);
            btEnd.setEnabled(false);
            // Each reading creates a new dialog and replaces the field, so only the newest dialog
            // can be dismissed through it.
            progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            // Show the progress dialog unless the activity is finishing
            if (!executorActivity.isFinishing()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Send the command to shoot
            sendShootMessage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * A denied or cancelled storage request (a cancelled one has empty result arrays) shows a
     * dialog whose OK finishes the activity. A granted request does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    String message = getActivity().getResources().getString(R.string.read_and_write_storage_permission);
                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(message)
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Registers the four receivers under their action strings; onStop removes them, so broadcasts
     * arrive only while the fragment is started. When storage permission is needed and either read
     * or write access is missing, a dialog leads the user to the system request.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                new IntentFilter("MESSAGE_DELIVERED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEButtonPressed,
                new IntentFilter("DELTA_E_BUTTON_PRESSED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEActivated,
                new IntentFilter("DELTA_E_ACTIVATED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEDeactivated,
                new IntentFilter("DELTA_E_DEACTIVATED"));

        if (!AppConstants.isStoragePermissionNotNeeded()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.storage_permission)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            // The request is made on the fragment, so the result reaches
                            // onRequestPermissionsResult here.
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * Mirrors the registrations made in onStart. The second unregister of the message receiver has
     * no effect.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
    }

    @Override
    public void onDestroy() {
        // Performs the same removals before the base class tears down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
        super.onDestroy();
    }

    public void setmRelativeReadSamplePlotFragment(ReadSamplePlotFragment fragment) {
        mRelativeReadSamplePlotFragment = fragment;
    }

    @Override
    public void recoverPartialAnalysis(String analysisTypes) {
        super.recoverPartialAnalysis(analysisTypes);
    }

    /**
     * Restores Delta E state from the root fragment. With the mode off, the left panel is cleared
     * and hidden. With it on, the saved reference is shown and Delta E is recomputed for every
     * name in the root's list, synchronously on the calling thread.
     */
    private void recoverDeltaE() {
        // Restore the Delta E state saved in the root fragment
        isDeltaEModeActive = readSampleRootFragment.getDeltaEMode();
        refToBeUsedForAllSamplesInCurrentSession = readSampleRootFragment.getRefForDeltaEForAllSamples();

        if (!isDeltaEModeActive) {
            executorActivity.clearLeftSectionView();
            executorActivity.setLeftSectionVisible(false);
        } else {
            setRefToBeUsedForAllSamplesInCurrentSession(refToBeUsedForAllSamplesInCurrentSession, readSampleRootFragment.getSampleNamesList());
            executorActivity.setLeftSectionVisible(true);
        }
    }

    /**
     * Builds the StepResult for the latest sample, at index processedSamples - 1. When file saving
     * is enabled it also writes six text files of raw, corrected, absorbance and filtered data. It
     * then sends the filtered absorbances to the plot and logs Delta E. Absorbance here uses the
     * raw dark, reference and blank series, not the corrected ones used by computeColor. Any
     * exception, or an empty readValues, gives null.
     */
    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        FileLogger.debug(TAG, "Analysis of current sample ended");
        try {
            AnalysisOutputData experimentAnalysisData = null;
            if (!"".equals(readValues)) {
                if (readValues.split(",").length == 2) {
                    // Solve the problem that, for instance, 3,42 is interpreted as an array of two values (3 and 42)
                    // instead of what should be interpreted as a float number
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }
                String sampleName = "not defined";

                // Without a list fragment, the name stays "not defined".
                if (readSampleSampleListFragment != null) {
                    // With processedSamples at 0 the index is -1, so get throws and the outer
                    // catch returns null.
                    sampleName = readSampleSampleListFragment.getSamplesName().get(processedSamples - 1);
                    FileLogger.debug(TAG, "getOutputAnalysisData: sampleName = " + sampleName);
                }

                float opticalPathValue = readSampleRootFragment.getOpticalPathValue();

                // Tags for the latest sample; the root's tag list must have an entry at that
                // index.
                ArrayList<SampleTag> tags = readSampleRootFragment.getTags().get(processedSamples - 1);
                // The block id and the READ_SAMPLE_BLOCK label tie the result to this block. The
                // timestamp is taken in milliseconds at this call.
                StepResult stepResultData = new StepResult(spectrumType, readValues, sampleName, readSampleRootFragment.getBlockId(),
                        "READ_SAMPLE_BLOCK", "",
                        "", opticalPathValue,
                        "", "",
                        -1, System.currentTimeMillis(),
                        "", AppConstants.DEFAULT_RESULT_STATUS, "",
                        AppConstants.DEFAULT_RESULT_TYPE, -1, -1);

                if (refToBeUsedForAllSamplesInCurrentSession != null) {
                    // The active reference's id is stored on the result, and
                    // computeDeltaEForSample reads it back below.
                    stepResultData.setRefForDeltaEId(refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb());
                }

                // The root's tags for this sample are copied onto the result.
                if (tags != null) {
                    for (SampleTag tag : tags) {
                        stepResultData.addTag(tag);
                    }
                }

                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + readSampleRootFragment.getBlockId());

                // Log file beginning
                File myExternalFile;
                // Output goes under the app folder's samples directory. Both folders are created
                // only when file saving is enabled.
                File subFile = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER);
                File myExternalFileFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.samplesDirectory + "/");

                SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // Defaults used when a setting was never stored: exposition 250, filter 1, average
                // 25 and gain on.
                float defaultExpositionTime = 250.0f;
                int defaultFilter = 1;
                int defaultAverage = 25;
                boolean defaultOutputGain = true;

                float expositionTime = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), defaultExpositionTime);
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), defaultFilter);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), defaultAverage);
                boolean outputGain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), defaultOutputGain);

                // LED parameters
                String led1 = sharedPref.getInt("led1", 0) + "";
                String led2 = sharedPref.getInt("led2", 0) + "";
                String led3 = sharedPref.getInt("led3", 0) + "";
                String led4 = sharedPref.getInt("led4", 0) + "";
                String led5 = sharedPref.getInt("led5", 0) + "";
                String led6 = sharedPref.getInt("led6", 0) + "";
                String led7 = sharedPref.getInt("led7", 0) + "";
                String led8 = sharedPref.getInt("led8", 0) + "";
                String led9 = sharedPref.getInt("led9", 0) + "";
                String led10 = sharedPref.getInt("led10", 0) + "";
                String led11 = sharedPref.getInt("led11", 0) + "";
                String led12 = sharedPref.getInt("led12", 0) + "";

                // Header written at the top of every output file: one key: value line per setting,
                // ending with the sample name.
                String logHeader = "experiment name: " + executorActivity.getFragmentId() +
                        "\nexposition: " + expositionTime +
                        "\nfilter: " + filter +
                        "\naverage: " + average +
                        "\ngain: " + outputGain +
                        "\nled1: " + led1 +
                        "\nled2: " + led2 +
                        "\nled3: " + led3 +
                        "\nled4: " + led4 +
                        "\nled5: " + led5 +
                        "\nled6: " + led6 +
                        "\nled7: " + led7 +
                        "\nled8: " + led8 +
                        "\nled9: " + led9 +
                        "\nled10: " + led10 +
                        "\nled11: " + led11 +
                        "\nled12: " + led12 + "\n" +
                        "Name: " + sampleName + "\n";

                if (AppConstants.SAVE_FILES_ENABLED) {
                    if (!subFile.exists()) {
                        subFile.mkdirs();
                    }

                    if (!myExternalFileFolder.exists()) {
                        myExternalFileFolder.mkdirs();
                    }
                }

                indexForCurrentFile++;

                // File names are a prefix plus the sample name with spaces turned into
                // underscores; "Sample 2" gives <prefix>_Sample_2.txt. A file that already exists
                // is truncated when its stream opens.
                String rawSpectrumFilename = AppConstants.firstFilePrefix + "_" + sampleName.replace(" ", "_");
                String rawAbsorbanceFilename = AppConstants.secondFilePrefix + "_" + sampleName.replace(" ", "_");

                OutputStreamWriter spectrumWriter = null, absorbanceWriter = null;

                // Get currently read values
                String spectrumString = stepResultData.getReadValues();
                // The same values as readValues, after the two-token merge above.
                String[] splitData = spectrumString.split(",");
                ArrayList<Float> yValues = new ArrayList<>();

                for (String s : splitData) {
                    yValues.add(Float.parseFloat(s));
                }

                if (AppConstants.SAVE_FILES_ENABLED) {
                    // The first two files receive the raw spectrum and its computeCorrection
                    // output, one value per line.
                    myExternalFile = new File(myExternalFileFolder, rawSpectrumFilename + ".txt");
                    File myExternalFile2 = new File(myExternalFileFolder, rawAbsorbanceFilename + ".txt");

                    FileOutputStream spectrumStream = null;
                    FileOutputStream absorbanceStream = null;
                    try {
                        myExternalFile = new File(myExternalFileFolder, rawSpectrumFilename + ".txt");
                        myExternalFile.createNewFile();
                        myExternalFile2 = new File(myExternalFileFolder, rawAbsorbanceFilename + ".txt");
                        myExternalFile2.createNewFile();

                        spectrumStream = new FileOutputStream(myExternalFile);
                        spectrumWriter = new OutputStreamWriter(spectrumStream);
                        absorbanceStream = new FileOutputStream(myExternalFile2);
                        absorbanceWriter = new OutputStreamWriter(absorbanceStream);

                        // Log header
                        spectrumWriter.append(logHeader);
                        absorbanceWriter.append(logHeader);

                        for (int i = 0; i < yValues.size(); i++) {
                            spectrumWriter.append(yValues.get(i) + "\n");
                        }

                        // Write corrected values for each wavelength to file
                        ArrayList<Float> interpolatedSpectrum = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), yValues)[1];

                        for (int i = 0; i < interpolatedSpectrum.size(); i++) {
                            absorbanceWriter.append(interpolatedSpectrum.get(i) + "\n");
                        }

                        // The streams are closed inside the try and again in finally; closeQuietly
                        // covers the paths where the try threw.
                        spectrumWriter.close();
                        spectrumStream.close();

                        absorbanceWriter.close();
                        absorbanceStream.close();

                        FileLogger.debug(TAG,"--- Created " + myExternalFile.getAbsolutePath() + " and " + myExternalFile2.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(spectrumWriter);
                        AppConstants.closeQuietly(spectrumStream);
                        AppConstants.closeQuietly(absorbanceWriter);
                        AppConstants.closeQuietly(absorbanceStream);
                    }
                }

                ArrayList<Float> filteredAbsorbances = new ArrayList<>();

                // The three raw series are built only when all of them are null, so the first
                // sample handled by this fragment instance fixes them for every later sample.
                if (darkIntensities == null && refIntensities == null && blankAbsorbancies == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    blankAbsorbancies = new ArrayList<>();
                    String values;
                    String[] points;

                    ArrayList<Float> blankIntensities = new ArrayList<>();

                    // Matching step results are appended in order, so a second result of the same
                    // type would extend its series.
                    for (StepResult stepResult : ((ExecutorActivity) getActivity()).getStepResults()) {
                        if (stepResult.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                            values = stepResult.getReadValues();

                            points = values.split(",");
                            for (String point : points) {
                                darkIntensities.add(Float.parseFloat(point));
                            }
                        } else if (stepResult.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                            values = stepResult.getReadValues();
                            points = values.split(",");
                            for (String point : points) {
                                float f = Float.parseFloat(point);
                                refIntensities.add(f);
                            }
                        } else if (stepResult.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {
                            values = stepResult.getReadValues();
                            points = values.split(",");
                            for (String point : points) {
                                float f = Float.parseFloat(point);
                                blankIntensities.add(f);
                            }
                        }
                    }

                    // Calculate dark average
                    float darkTotalValue = 0.0f;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkTotalValue = darkTotalValue + darkIntensities.get(i);
                    }
                    // Mean of the raw dark series; for example, 10, 12 and 14 give 12. With no
                    // dark result this is 0 / 0, which is NaN.
                    darkAverageValue = darkTotalValue / darkIntensities.size();

                    // Calculate absorbance points
                    float val1;
                    float val2;

                    // Blank absorbance per position uses the dark series' length, so the reference
                    // and blank series need at least that many values.
                    for (int idx = 0; idx < darkIntensities.size(); idx++) {
                        float ref = refIntensities.get(idx);
                        float blank = blankIntensities.get(idx);
                        float dark = darkIntensities.get(idx);

                        if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                            val1 = ref - dark;
                            val2 = blank - dark;
                        } else {
                            val1 = ref - darkAverageValue;
                            val2 = blank - darkAverageValue;
                        }

                        float absorbance;
                        if (val1 > 0 && val2 > 0) {
                            absorbance = (float) Math.log10(val1 / val2);
                        } else {
                            absorbance = 0.0f;
                        }
                        blankAbsorbancies.add(absorbance);
                    }
                }

                ArrayList<Float> absorbanceArray = new ArrayList<>();

                // Let's consider darkIntensities.size() which must be the same as refIntensities.size()
                for (int idx = 0; idx < darkIntensities.size(); idx++) {
                    float val1;
                    float val2;
                    float dark = darkIntensities.get(idx);
                    // The sample series must hold at least as many values as the dark series.
                    float sample = yValues.get(idx);
                    float ref = refIntensities.get(idx);

                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                        val1 = ref - dark;
                        val2 = sample - dark;
                    } else {
                        val1 = ref - darkAverageValue;
                        val2 = sample - darkAverageValue;
                    }

                    float absorbance;
                    if (val1 > 0 && val2 > 0) {
                        // Example: reference minus dark of 1000, sample minus dark of 100 and a
                        // blank absorbance of 0.1 give 1 - 0.1 = 0.9. Any non-positive difference
                        // gives 0.
                        absorbance = (float) Math.log10(val1 / val2) - blankAbsorbancies.get(idx);
                    } else {
                        absorbance = 0.0f;
                    }
                    absorbanceArray.add(absorbance);
                }

                if (AppConstants.SAVE_FILES_ENABLED) {
                    // The third and fourth files hold the absorbances and their corrected form.
                    String filteredSpectrumFilename = AppConstants.thirdFilePrefix + "_" + sampleName.replace(" ", "_");
                    String filteredAbsorbanceFilename = AppConstants.fourthFilePrefix + "_" + sampleName.replace(" ", "_");
                    OutputStreamWriter spectrumWriter2 = null, absorbanceWriter2 = null;

                    myExternalFile = new File(myExternalFileFolder, filteredSpectrumFilename + ".txt");
                    File myExternalFile3 = new File(myExternalFileFolder, filteredAbsorbanceFilename + ".txt");

                    FileOutputStream spectrumStream2 = null;
                    FileOutputStream absorbanceStream2 = null;
                    try {
                        myExternalFile = new File(myExternalFileFolder, filteredSpectrumFilename + ".txt");
                        myExternalFile.createNewFile();
                        myExternalFile3 = new File(myExternalFileFolder, filteredAbsorbanceFilename + ".txt");
                        myExternalFile3.createNewFile();

                        spectrumStream2 = new FileOutputStream(myExternalFile);
                        spectrumWriter2 = new OutputStreamWriter(spectrumStream2);
                        absorbanceStream2 = new FileOutputStream(myExternalFile3);
                        absorbanceWriter2 = new OutputStreamWriter(absorbanceStream2);

                        // Log header
                        spectrumWriter2.append(logHeader);
                        absorbanceWriter2.append(logHeader);

                        // Write values to file
                        for (int idx = 0; idx < absorbanceArray.size(); idx++) {
                            spectrumWriter2.append(absorbanceArray.get(idx) + "\n");
                        }

                        ArrayList<Float> interpolatedAbsorbanceArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), absorbanceArray)[1];
                        for (int idx = 0; idx < interpolatedAbsorbanceArray.size(); idx++) {
                            absorbanceWriter2.append(interpolatedAbsorbanceArray.get(idx) + "\n");
                        }

                        spectrumWriter2.close();
                        spectrumStream2.close();

                        absorbanceWriter2.close();
                        absorbanceStream2.close();

                        FileLogger.debug(TAG, "--- Created " + myExternalFile.getAbsolutePath() + " and " + myExternalFile3.getAbsolutePath() + " file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(spectrumWriter2);
                        AppConstants.closeQuietly(spectrumStream2);
                        AppConstants.closeQuietly(absorbanceWriter2);
                        AppConstants.closeQuietly(absorbanceStream2);
                    }
                }

                // The absorbances pass through filterSpectrum. Its result is what the plot shows
                // and what the last two files store.
                filteredAbsorbances = AppConstants.filterSpectrum(getActivity(), absorbanceArray);

                readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
                if (readSamplePlotFragment != null) {
                    readSamplePlotFragment.setCurrentSpectrumFilteredAbsorbances(filteredAbsorbances);
                }

                if (AppConstants.SAVE_FILES_ENABLED) {
                    // The fifth and sixth files hold the filtered absorbances and their corrected
                    // form.
                    String resultSpectrumFilename = AppConstants.fifthFilePrefix + "_" + sampleName.replace(" ", "_");
                    String resultAbsorbanceFilename = AppConstants.sixthFilePrefix + "_" + sampleName.replace(" ", "_");

                    OutputStreamWriter spectrumWriter3 = null, absorbanceWriter3 = null;

                    myExternalFile = new File(myExternalFileFolder, resultSpectrumFilename + ".txt");
                    File myExternalFile4 = new File(myExternalFileFolder, resultAbsorbanceFilename + ".txt");

                    FileOutputStream spectrumStream3 = null;
                    FileOutputStream absorbanceStream3 = null;
                    try {
                        myExternalFile = new File(myExternalFileFolder, resultSpectrumFilename + ".txt");
                        myExternalFile.createNewFile();
                        myExternalFile4 = new File(myExternalFileFolder, resultAbsorbanceFilename + ".txt");
                        myExternalFile4.createNewFile();

                        spectrumStream3 = new FileOutputStream(myExternalFile);
                        spectrumWriter3 = new OutputStreamWriter(spectrumStream3);
                        absorbanceStream3 = new FileOutputStream(myExternalFile4);
                        absorbanceWriter3 = new OutputStreamWriter(absorbanceStream3);

                        // Log header
                        spectrumWriter3.append(logHeader);
                        absorbanceWriter3.append(logHeader);

                        // Write values to file
                        for (int idx = 0; idx < filteredAbsorbances.size(); idx++) {
                            spectrumWriter3.append(filteredAbsorbances.get(idx) + "\n");
                        }

                        ArrayList<Float> filteredAbsorbancesArray = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), filteredAbsorbances)[1];
                        for (int idx = 0; idx < filteredAbsorbancesArray.size(); idx++) {
                            absorbanceWriter3.append(filteredAbsorbancesArray.get(idx) + "\n");
                        }

                        spectrumWriter3.close();
                        spectrumStream3.close();

                        absorbanceWriter3.close();
                        absorbanceStream3.close();

                        FileLogger.debug(TAG, "--- Created " + myExternalFile.getAbsolutePath() + " and " + myExternalFile4.getAbsolutePath() + " file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(spectrumWriter3);
                        AppConstants.closeQuietly(spectrumStream3);
                        AppConstants.closeQuietly(absorbanceWriter3);
                        AppConstants.closeQuietly(absorbanceStream3);
                    }
                }

                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();

                // Compute Delta E
                computeDeltaEForSample(stepResultData);

                // The StepResult is returned as the AnalysisOutputData that this method declares.
                return stepResultData;
            }

            // Still null here, which happens only when readValues is empty.
            return experimentAnalysisData;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Logs Delta E for one sample against its stored reference. Only a reference id above 0
     * counts, so the -1 set by setDeltaEMode and the 0 set when a reference is deleted both skip
     * the computation. The values are only logged, not stored.
     */
    private void computeDeltaEForSample(StepResult stepResultData) {
        long refForDeltaEId = stepResultData.getRefForDeltaEId();
        if (refForDeltaEId > 0) {
            // Loads the reference record from the database by its id.
            SampleRecord refForDeltaERecord = mDataSource.getDeltaERefById(refForDeltaEId);

            // Color is recomputed from the stored values. The hue from index 1 and the values at
            // indices 5 and 6 go into a temporary record that is passed to computeDeltaE.
            ArrayList<Float> labColorResult = computeColor(stepResultData.getReadValues());

            float chroma = labColorResult.get(0);
            float hue = labColorResult.get(1);
            float lValue = labColorResult.get(2);
            float aValue = labColorResult.get(3);
            float bValue = labColorResult.get(4);

            SampleRecord sampleRecord = new SampleRecord(-1, -1, "", "", "", labColorResult.get(5)  + "", labColorResult.get(6) + "", "", "", chroma, hue, lValue, aValue, bValue, "", "");

            // The returned array is read as ΔL, Δa, Δb, ΔChroma, ΔE and ΔH at positions 0 to 5.
            float[] deltaEValues = AppConstants.computeDeltaE(refForDeltaERecord, sampleRecord);
            FileLogger.debug(TAG, "In computeDeltaEForSample: computing DeltaE for sample " + stepResultData.getSampleName() + " : " +
                    "ΔL = " + deltaEValues[0] +
                    " ; Δa = " + deltaEValues[1] +
                    " ; Δb = " + deltaEValues[2] +
                    " ; ΔChroma = " + deltaEValues[3] +
                    " ; ΔE = " + deltaEValues[4] +
                    " ; ΔH = " + deltaEValues[5]
            );
        } else {
            FileLogger.debug(TAG, "In computeDeltaEForSample: no DeltaE ref set for sample " + stepResultData.getSampleName());
        }
    }

    /**
     * Shows a wait dialog, reloads all saved references on a worker thread, then opens the chooser
     * on the UI thread.
     */
    private void setDeltaEReferenceFromPastSessionButtonPressed() {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog getPreviousColorSessionProgressDialog;

            @Override
            protected void onPreExecute() {
                getPreviousColorSessionProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                getPreviousColorSessionProgressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                getPreviousColorSessionProgressDialog.setIndeterminate(true);
                getPreviousColorSessionProgressDialog.setCancelable(false);

                if (!getPreviousColorSessionProgressDialog.isShowing()) {
                    try {
                        getPreviousColorSessionProgressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Compute in worker thread
                previouslySelectedDeltaERefs.clear();
                // clear empties the previous list object before the field points at the new one,
                // so an adapter still holding the old list sees it as empty.
                previouslySelectedDeltaERefs = mDataSource.getAllDeltaERefs();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getPreviousColorSessionProgressDialog.isShowing()) {
                    try {
                        getPreviousColorSessionProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                displaySelectDeltaERefDialog();
            }
        }.execute();
    }

    /**
     * Builds and shows the chooser: a close button, manual entry, the past-session and
     * current-session choices, and either the saved-reference list or an empty-list message. The
     * dialog is not cancelable, so one of its buttons has to close it.
     */
    private void displaySelectDeltaERefDialog() {
        selectDeltaERefDialogBuilder = new Dialog(getActivity());
        selectDeltaERefDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        selectDeltaERefDialogBuilder.setContentView(R.layout.choose_ref_dialog);
        selectDeltaERefDialogBuilder.setCancelable(false);

        ImageButton btCloseDialog = (ImageButton) selectDeltaERefDialogBuilder.findViewById(R.id.closeButton);
        Button btInsertValues = (Button) selectDeltaERefDialogBuilder.findViewById(R.id.insertValuesButton);
        Button btChoosePreviousAnalysisSample = (Button) selectDeltaERefDialogBuilder.findViewById(R.id.choosePreviousAnalysisSampleButton);
        Button btChooseCurrentAnalysisSample = (Button) selectDeltaERefDialogBuilder.findViewById(R.id.chooseCurrentAnalysisSampleButton);
        previouslyDefinedDeltaERefs = (RecyclerView) selectDeltaERefDialogBuilder.findViewById(R.id.previouslyDefinedDeltaERefs);
        TextView noPreviouslyDefinedDeltaERefs = (TextView) selectDeltaERefDialogBuilder.findViewById(R.id.noDeltaESamplePreviouslyDefined);
        ScrollView scrollView = (ScrollView) selectDeltaERefDialogBuilder.findViewById(R.id.containerSV);

        Display dm = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dm.getSize(size);
        int maxWidth = size.x;
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        // The scroll area is 70% of the screen width; 1080 px gives 756.
        params2.width = (int)(maxWidth * 0.7);
        scrollView.setLayoutParams(params2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        previouslyDefinedDeltaERefs.setLayoutManager(layoutManager);
        previouslyDefinedDeltaERefs.setHasFixedSize(true);

        // An empty list hides the RecyclerView and shows the message; no adapter is set in that
        // case.
        if (previouslySelectedDeltaERefs.size() == 0) {
            // We must hide the RecyclerView
            previouslyDefinedDeltaERefs.setVisibility(View.GONE);
            // We must show the empty list TextView
            noPreviouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
        } else {
            PreviousDeltaERefAdapter deltaERefAdapter = new PreviousDeltaERefAdapter(readSampleFragment, executorActivity, previouslySelectedDeltaERefs);
            previouslyDefinedDeltaERefs.setAdapter(deltaERefAdapter);

            // We must make the empty list TextView invisible and render visible the RecyclerView
            noPreviouslyDefinedDeltaERefs.setVisibility(View.GONE);
            previouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
        }

        btCloseDialog.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        // Opens a form for a reference typed in by hand, then closes the chooser. The form itself
        // closes only on a successful save or on Cancel.
        btInsertValues.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.manually_create_new_delta_e_ref_description);

                    final EditText deltaERefSampleName = (EditText) dialog.findViewById(R.id.deltaERefSampleName);
                    final EditText deltaERefL = (EditText) dialog.findViewById(R.id.deltaERefL);
                    final EditText deltaERefA = (EditText) dialog.findViewById(R.id.deltaERefA);
                    final EditText deltaERefB = (EditText) dialog.findViewById(R.id.deltaERefB);
                    final EditText deltaERefChroma = (EditText) dialog.findViewById(R.id.deltaERefChroma);
                    final EditText deltaERefHue = (EditText) dialog.findViewById(R.id.deltaERefHue);

                    final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);
                    // The name and description go through the app's input filter.
                    deltaERefSampleName.setFilters(new InputFilter[]{AppConstants.createInputFilter()});
                    deltaERefDescription.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

                    Button btOk = (Button) dialog.findViewById(R.id.okButton);
                    Button btCancel = (Button) dialog.findViewById(R.id.cancelButton);
                    btOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String sampleName = deltaERefSampleName.getText().toString();
                            String strL = deltaERefL.getText().toString();
                            String strA = deltaERefA.getText().toString();
                            String strB = deltaERefB.getText().toString();
                            String strChroma = deltaERefChroma.getText().toString();
                            String strHue = deltaERefHue.getText().toString();

                            // Name, L, a and b are required; chroma and hue may be left empty and
                            // are then derived.
                            if ("".equals(sampleName) || "".equals(strL) || "".equals(strA) || "".equals(strB)) {
                                Toast.makeText(getActivity(), getString(R.string.fulfill_all_fields), Toast.LENGTH_SHORT).show();
                            } else {
                                float lValue = Float.parseFloat(strL);
                                float aValue = Float.parseFloat(strA);
                                float bValue = Float.parseFloat(strB);

                                // An empty chroma is computed as the length of (a, b), so a = 3
                                // and b = 4 give 5.
                                float chroma = "".equals(strChroma) ? (float) Math.sqrt(Math.pow(aValue, 2) + Math.pow(bValue, 2)) : Float.parseFloat(strChroma);

                                // Hue is kept in radians: an empty hue is derived as atan2(b, a)
                                // (a = 0 and b = 1 give about 1.571), a typed one is in degrees.
                                float hueAngle = "".equals(strHue) ? (float) Math.atan2(bValue, aValue) : (float) Math.toRadians(Float.parseFloat(strHue));

                                String description = deltaERefDescription.getText().toString();

                                // A hand-entered record has a timestamp and a name, but no
                                // absorbances and no sample id.
                                SampleRecord sampleRecord = new SampleRecord(-1, -1, "", AppConstants.timestamp(), sampleName, "", "", "", "", chroma, hueAngle, lValue, aValue, bValue, description, "");
                                // insertDeltaERef returns the new row id, or -1 when the insert
                                // fails.
                                long id = mDataSource.insertDeltaERef(sampleRecord);
                                sampleRecord.setSampleIdInDb(id);

                                if (id != -1) {
                                    // Ensure the keyboard will be dismissed
                                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(getActivity(), getString(R.string.manual_delta_e_ref_saved), Toast.LENGTH_SHORT).show();

                                    // The saved record becomes the reference for every sample in
                                    // this session.
                                    newRefForDeltaEChosenForAllSamples(sampleRecord);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    btCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ensure the keyboard will be dismissed
                            ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                            dialog.dismiss();
                        }
                    });
                    // The chooser is closed after the form has been shown.
                    dialog.show();

                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        // Select previous sample
        btChoosePreviousAnalysisSample.setOnTouchListener(new View.OnTouchListener() {
            // Closes the chooser, then on a worker thread collects every sample from non-custom
            // color sessions that is not yet a reference, and shows the result in a list.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }

                    new AsyncTask<Void, Void, Void>() {
                        private ProgressDialog getPreviousColorSessionProgressDialog;

                        @Override
                        protected void onPreExecute() {
                            getPreviousColorSessionProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                            getPreviousColorSessionProgressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                            getPreviousColorSessionProgressDialog.setIndeterminate(true);
                            getPreviousColorSessionProgressDialog.setCancelable(false);

                            if (!getPreviousColorSessionProgressDialog.isShowing()) {
                                try {
                                    getPreviousColorSessionProgressDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Compute in worker thread
                            ArrayList<AnalysisHistoryRecordDescriptor> colorResultsList = mDataSource.getColorResultsNotCustom();
                            previousSessionsSamples.clear();

                            for (AnalysisHistoryRecordDescriptor historyRecord : colorResultsList) {
                                long id = historyRecord.getId();
                                String laboratoryName = historyRecord.getExperimentName();
                                String color_sessionDateStr = historyRecord.getCreatedAt();

                                String mFinalResults = historyRecord.getFinalResults();
                                // Sessions with an empty stored result are skipped.
                                if ("".equals(mFinalResults)) {
                                    continue;
                                }

                                // createFinalResults stores results as a string, so it is read as
                                // a primitive, passed through decodeResults, and then parsed again
                                // as an array.
                                String s = new JsonParser().parse(mFinalResults).getAsJsonObject().get("results").getAsJsonPrimitive().getAsString();

                                s = AppConstants.decodeResults(s);

                                String results = s;

                                JsonParser jsonParser = new JsonParser();
                                JsonArray resultsArray = jsonParser.parse(results).getAsJsonArray();

                                for (JsonElement element : resultsArray) {
                                    JsonObject elementObject = element.getAsJsonObject();

                                    String name = elementObject.get("name").getAsString();
                                    // Reads both the color and the cielab section of every entry;
                                    // createFinalResults writes each of them only when its
                                    // analysis type was flagged.
                                    JsonObject color = elementObject.get("color").getAsJsonObject();
                                    JsonObject cielab = elementObject.get("cielab").getAsJsonObject();

                                    String a430 = color.get("A430").getAsString();
                                    String a700 = color.get("A700").getAsString();
                                    String ebc = color.get("ebc").getAsString();
                                    String asbc = color.get("asbc").getAsString();

                                    float chroma = Float.parseFloat(cielab.get("chroma").getAsString());
                                    float hue = Float.parseFloat(cielab.get("hue").getAsString());
                                    float lValue = Float.parseFloat(cielab.get("L").getAsString());
                                    float aValue = Float.parseFloat(cielab.get("a").getAsString());
                                    float bValue = Float.parseFloat(cielab.get("b").getAsString());

                                    FileLogger.debug(TAG, "Session " + id + " (" + color_sessionDateStr +") : " + name + " L = " + lValue + " , a = " + aValue + " , b = " +bValue);

                                    String sampleId = "";
                                    // The sample id comes from the first step result in that
                                    // session with the same name. It stays empty if that result
                                    // has no id.
                                    for (StepResult stepResult : mDataSource.getResultById(id).getStepResults()) {
                                        if (stepResult.getSampleName() != null && stepResult.getSampleName().equals(name)) {
                                            if (stepResult.getSampleId() != null && !"".equals(stepResult.getSampleId())) {
                                                sampleId = stepResult.getSampleId();
                                            }
                                            break;
                                        }
                                    }

                                    SampleRecord sampleRecord = new SampleRecord(-1, id, laboratoryName, color_sessionDateStr, name, a430, a700, ebc, asbc, chroma, hue, lValue, aValue, bValue, "", sampleId);
                                    // Samples already stored as references are left out, so the
                                    // past-session list shows only new candidates.
                                    if (!mDataSource.deltaERefExists(sampleRecord)) {
                                        previousSessionsSamples.add(sampleRecord);
                                    }
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (getPreviousColorSessionProgressDialog.isShowing()) {
                                try {
                                    getPreviousColorSessionProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            displayPreviousColorAnalysisSamplesToSelectDeltaERef();
                        }
                    }.execute();
                }
                return true;
            }
        });

        // Select current sample
        btChooseCurrentAnalysisSample.setOnTouchListener(new View.OnTouchListener() {
            // Builds one record per sample name in this session and shows them in a list; with no
            // samples yet, a toast is shown instead. The chooser is closed in both cases.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (readSampleRootFragment.getSampleNamesList().size() > 0) {
                        currentSessionSamplesForDeltaRef = new ArrayList<>();

                        for (int i = 0; i < readSampleRootFragment.getSampleNamesList().size(); i++) {
                            String current_name = readSampleRootFragment.getSampleNamesList().get(i);
                            SampleRecord sampleRecord;
                            // Name i counts as read when a color result exists at index i, which
                            // assumes the results are stored in sample-list order.
                            if (i < readSampleRootFragment.getColorResultsList().size()) {
                                ArrayList<Float> colorResults = readSampleRootFragment.getColorResultsList().get(i);

                                // Rounded the same way as in createFinalResults, so a record
                                // matches what a saved session would hold.
                                float chroma = AppConstants.roundToHundredths(colorResults.get(0));
                                float hue = AppConstants.roundToHundredths(colorResults.get(1));
                                float lValue = AppConstants.roundToTenths(colorResults.get(2));
                                float aValue = AppConstants.roundToHundredths(colorResults.get(3));
                                float bValue = AppConstants.roundToHundredths(colorResults.get(4));
                                float a430 = AppConstants.roundToThreeDecimals(colorResults.get(5));
                                float a700 = AppConstants.roundToThreeDecimals(colorResults.get(6));
                                float ebc = AppConstants.roundToTenths(25 * a430);
                                float asbc = AppConstants.roundToTenths(12.7f * a430);

                                // The device name labels the record; when it is empty, the
                                // fragment id is used instead.
                                String laboratoryName = ((ExecutorActivity) getActivity()).getDeviceName();
                                if ("".equals(laboratoryName)) {
                                    laboratoryName = ((ExecutorActivity) getActivity()).getFragmentId();
                                }

                                String sampleId = "";
                                for (StepResult stepResult : executorActivity.getStepResults()) {
                                    if (stepResult.getSampleName() != null && stepResult.getSampleName().equals(current_name)) {
                                        if (stepResult.getSampleId() != null && !"".equals(stepResult.getSampleId())) {
                                            sampleId = stepResult.getSampleId();
                                        }
                                        break;
                                    }
                                }

                                // A read sample is tied to lastRecordId and stamped with the
                                // current time.
                                sampleRecord = new SampleRecord(-1, AppConstants.lastRecordId, laboratoryName, AppConstants.timestamp(), current_name, a430 + "", a700 + "", ebc + "", asbc + "", chroma, hue, lValue, aValue, bValue, "", sampleId);
                            } else {
                                // ref to be used = "not read"
                                sampleRecord = new SampleRecord(-1, -1, "", "", current_name, "", "", "", "", -1f, -1f, -1f, -1f, -1f, "", "");
                            }
                            currentSessionSamplesForDeltaRef.add(sampleRecord);
                        }

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.current_color_sessions_list_to_choose_deltae_ref_alert);
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // The list dialog takes 80% of the screen, so 1080 × 1920 px gives 864 ×
                        // 1536.
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8), (int) (displayMetrics.heightPixels * 0.8));

                        RecyclerView recyclerView = (RecyclerView) displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        layoutManager.scrollToPosition(0);

                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);

                        CurrentSessionsAdapter sessionsAdapter = new CurrentSessionsAdapter(readSampleFragment, executorActivity, currentSessionSamplesForDeltaRef);
                        recyclerView.setAdapter(sessionsAdapter);

                        ImageButton btCloseDialog = (ImageButton) displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);
                        btCloseDialog.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ((ImageButton) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_DOWN: {
                                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    try {
                                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FileLogger.error(TAG, "Error dismissing Dialog");
                                    }
                                }
                                return true;
                            }
                        });
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_sample_created_yet), Toast.LENGTH_SHORT).show();
                    }

                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        // Shown only if it is not already up; a failed show is logged.
        if (!selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.error(TAG, "Error dismissing Dialog");
            }
        }
    }

    private void displayPreviousColorAnalysisSamplesToSelectDeltaERef() {
        // An empty result shows a toast instead of the list.
        if (previousSessionsSamples.size() > 0) {
            // Display list
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.previous_color_sessions_list_to_choose_deltae_ref_alert);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8), (int) (displayMetrics.heightPixels * 0.8));

            RecyclerView recyclerView = (RecyclerView) displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            PreviousSessionsListAdapter sessionsAdapter = new PreviousSessionsListAdapter(readSampleFragment, executorActivity, previousSessionsSamples);
            recyclerView.setAdapter(sessionsAdapter);

            ImageButton btCloseDialog = (ImageButton) displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);
            btCloseDialog.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ((ImageButton) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        try {
                            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }
                    return true;
                }
            });

            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_previous_color_session), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives a position in currentSessionSamplesForDeltaRef. Positions past the color results
     * are unread samples and only get a toast, and a record already stored as a reference gets a
     * different toast. Otherwise the user confirms and adds a description, and the record is
     * stored and made the active reference.
     */
    @Override
    public void selectedDeltaERefFromCurrentSession(final int index) {
        if (index < readSampleRootFragment.getColorResultsList().size()) {
            SampleRecord sampleRecord = currentSessionSamplesForDeltaRef.get(index);
            if (!mDataSource.deltaERefExists(sampleRecord)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                builder.setMessage(R.string.confirm_save_new_delta_e_ref)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.set_new_delta_e_ref_description);

                                final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);
                                deltaERefDescription.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

                                Button btOk = (Button) dialog.findViewById(R.id.okButton);
                                Button btCancel = (Button) dialog.findViewById(R.id.cancelButton);
                                btOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String description = deltaERefDescription.getText().toString();
                                        SampleRecord selectedRecord = currentSessionSamplesForDeltaRef.get(index);
                                        selectedRecord.setDescription(description);
                                        // The id from insertDeltaERef becomes the record's
                                        // database id, which later comparisons with the active
                                        // reference rely on.
                                        selectedRecord.setSampleIdInDb(mDataSource.insertDeltaERef(selectedRecord));
                                        newRefForDeltaEChosenForAllSamples(selectedRecord);

                                        try {
                                            dialog.dismiss();
                                            displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Ensure the keyboard will be dismissed
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                    }
                                });

                                btCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ensure the keyboard will be dismissed
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        });
                Dialog confirmDialog = builder.create();
                confirmDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                confirmDialog.show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.already_saved_as_delta_e_ref), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same save-and-apply flow as for current-session samples, but without the
     * already-stored check, because the past-session list was filtered when it was built.
     */
    @Override
    public void selectedDeltaERefFromPastSession(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
        builder.setMessage(R.string.confirm_save_new_delta_e_ref)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.set_new_delta_e_ref_description);

                        final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);
                        deltaERefDescription.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

                        Button btOk = (Button) dialog.findViewById(R.id.okButton);
                        Button btCancel = (Button) dialog.findViewById(R.id.cancelButton);
                        btOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String description = deltaERefDescription.getText().toString();
                                SampleRecord sampleRecord = previousSessionsSamples.get(index);
                                sampleRecord.setDescription(description);
                                sampleRecord.setSampleIdInDb(mDataSource.insertDeltaERef(sampleRecord));
                                newRefForDeltaEChosenForAllSamples(sampleRecord);

                                try {
                                    dialog.dismiss();
                                    displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Ensure the keyboard will be dismissed
                                ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                            }
                        });

                        btCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ensure the keyboard will be dismissed
                                ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
        Dialog confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        confirmDialog.show();
    }

    /**
     * Asks for confirmation and then applies an already stored reference; nothing is written to
     * the references table.
     */
    @Override
    public void selectedPreviouslySavedDeltaERef(int index) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getActivity().getResources().getString(R.string.confirm_use_as_ref_for_delta_e))
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SampleRecord sampleRecord = previouslySelectedDeltaERefs.get(index);
                        newRefForDeltaEChosenForAllSamples(sampleRecord);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    /**
     * Edits the description of a stored reference. On OK the chooser is closed, a wait dialog is
     * posted, and a single worker thread stores the text. The list, its adapter and, when this is
     * the active reference, the left panel are then updated back on the UI thread.
     */
    @Override
    public void editPreviouslySavedDeltaERef(final int index) {
        if (previouslySelectedDeltaERefs.size() > index) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.set_new_delta_e_ref_description);

            final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);

            deltaERefDescription.setText(previouslySelectedDeltaERefs.get(index).getDescription());
            deltaERefDescription.setFilters(new InputFilter[]{AppConstants.createInputFilter()});

            Button btOk = (Button) dialog.findViewById(R.id.okButton);
            Button btCancel = (Button) dialog.findViewById(R.id.cancelButton);
            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Ensure the keyboard will be dismissed
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);

                    // Dismissal of selectDeltaERefDialogBuilder
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error dismissing Dialog");
                        }
                    }

                    // A new single-thread executor is created for each click. Calling shutdown
                    // right after submitting lets the queued task finish and then ends the thread.
                    ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

                    // Display the ProgressDialog on the main/UI thread
                    handler.post(() -> {
                        // This post is queued before the worker starts, so the wait dialog is
                        // shown before the dismiss that the worker posts later.
                        pleaseWaitProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                        pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                        pleaseWaitProgressDialog.setIndeterminate(true);
                        pleaseWaitProgressDialog.setCancelable(false);
                        pleaseWaitProgressDialog.show();
                    });

                    // Background work
                    backgroundExecutor.execute(() -> {
                        String description = deltaERefDescription.getText().toString();
                        SampleRecord sampleRecord = previouslySelectedDeltaERefs.get(index);
                        sampleRecord.setDescription(description);
                        int result = mDataSource.updateDeltaERefDescription(sampleRecord);

                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // result is the updated row count; exactly one means the description was
                        // stored. The list and the adapter are then updated to match, and so is
                        // the left section when this is the active reference (on the UI thread).
                        handler.post(() -> {
                        if (result == 1) {
                            // Record updated
                            previouslySelectedDeltaERefs.set(index, sampleRecord);
                            ((PreviousDeltaERefAdapter) previouslyDefinedDeltaERefs.getAdapter()).updateDescription(index, description);

                            if (refToBeUsedForAllSamplesInCurrentSession != null) {
                                // The database ids decide whether the edited record is the active
                                // reference.
                                if (sampleRecord.getSampleIdInDb() == refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb()) {
                                    refToBeUsedForAllSamplesInCurrentSession.setDescription(description);
                                    executorActivity.setLeftSectionData(refToBeUsedForAllSamplesInCurrentSession);
                                }
                            }

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                        });

                        // Update the UI on the main/UI thread
                        handler.post(() -> {
                            pleaseWaitProgressDialog.dismiss();
                        });
                    });

                    backgroundExecutor.shutdown();
                }
            });

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ensure the keyboard will be dismissed
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes a stored reference after confirmation. A worker thread checks whether it is the
     * active one and posts the UI changes. It then sets the reference id to 0 on every stored step
     * result that pointed to it, saves the changed sessions, and finally deletes the reference
     * row.
     */
    @Override
    public void deletePreviouslySavedDeltaERef(final int index) {
        if (previouslySelectedDeltaERefs.size() > index) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.remove_saved_delta_e_ref_from_db))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialog box for selectDeltaERef must be dismissed
                            if (selectDeltaERefDialogBuilder.isShowing()) {
                                try {
                                    selectDeltaERefDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error(TAG, "Error dismissing Dialog");
                                }
                            }

                            // The executor and the wait dialog follow the same pattern as the edit
                            // flow.
                            ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

                            // Display the ProgressDialog on the main/UI thread
                            handler.post(() -> {
                                pleaseWaitProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                                pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                                pleaseWaitProgressDialog.setIndeterminate(true);
                                pleaseWaitProgressDialog.setCancelable(false);
                                pleaseWaitProgressDialog.show();
                            });

                            // Background work
                            backgroundExecutor.execute(() -> {
                                SampleRecord selectedRefForDeltaE = previouslySelectedDeltaERefs.get(index);
                                // Check if the selected reference is the one used in the current session
                                final boolean activeRefDeleted = refToBeUsedForAllSamplesInCurrentSession != null && refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb() == selectedRefForDeltaE.getSampleIdInDb();
                                // The views and the adapter change on the UI thread
                                handler.post(() -> {
                                // Deleting the active reference switches Delta E off, which also
                                // clears the reference in the root fragment and the sample list.
                                if (activeRefDeleted) {
                                    // Delta E mode must be switched off
                                    setDeltaEMode(false);
                                }

                                // Removal of the DeltaERef from the adapter
                                ((PreviousDeltaERefAdapter) previouslyDefinedDeltaERefs.getAdapter()).removeItem(index);
                                });
                                // Remove this reference from all the stored analyses
                                ArrayList<AnalysisHistoryRecordDescriptor> colorResults = mDataSource.getColorResults();

                                for (AnalysisHistoryRecordDescriptor historyRecord : colorResults) {
                                    long colorResultsId = historyRecord.getId();
                                    ArrayList<StepResult> stepResults = historyRecord.getStepResults();

                                    boolean modified = false;
                                    for (StepResult stepResult : stepResults) {
                                        // Every step result that points at the deleted id gets 0,
                                        // which the Delta E code treats as no reference, since it
                                        // requires an id above 0.
                                        if (stepResult.getRefForDeltaEId() == selectedRefForDeltaE.getSampleIdInDb()) {
                                            stepResult.setRefForDeltaEId(0);
                                            modified = true;
                                        }
                                    }

                                    // If any of the analysis has been modified, then the new stepResults must be stored in the database
                                    if (modified) {
                                        FileLogger.debug(TAG, "Updating stepResults for session " + historyRecord.getCreatedAt());
                                        // Only sessions with at least one changed result are
                                        // written back.
                                        mDataSource.updateStepResults(stepResults, colorResultsId);
                                    }
                                }

                                // The reference row is deleted only after all sessions have been
                                // updated.
                                mDataSource.deleteDeltaERef(selectedRefForDeltaE.getSampleIdInDb());

                                // Update the UI on the main/UI thread
                                handler.post(() -> {
                                    pleaseWaitProgressDialog.dismiss();
                                });
                            });

                            backgroundExecutor.shutdown();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.create().show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the counts consistent after a sample is removed from the list. The processed count
     * drops only if the removed position was already read: with 3 of 5 read, removing position 1
     * gives 2 of 4, while removing position 4 gives 3 of 4. The planned count drops by one on
     * every call, and the state is saved.
     */
    public void deletedSample(int deletedIndexPosition) {
        if (deletedIndexPosition < processedSamples) {
            processedSamples = processedSamples - 1;
        }

        samplesToProcess = samplesToProcess - 1;
        readSampleRootFragment.setSamplesToProcess(samplesToProcess);
        // Update saved state
        readSampleRootFragment.saveState();
        // Update description text view
        final String stepDescription = executorActivity.getString(R.string.read_sample_description,
                executorActivity.getResources().getString(R.string.analysis_read_step_button),
                processedSamples, samplesToProcess);
        tvStepDescription.setText(stepDescription);
    }

    public void updateDescriptionTextView() {
        final String stepDescription = getString(R.string.read_sample_description,
                getResources().getString(R.string.analysis_read_step_button),
                processedSamples, samplesToProcess);
        tvStepDescription.setText(stepDescription);
    }

    /**
     * Requires an active reference; with none set, the call throws NullPointerException.
     */
    public void updateRefToBeUsedForAllSamplesInCurrentSessionName(String name) {
        refToBeUsedForAllSamplesInCurrentSession.setSampleName(name);
    }

    /**
     * Switching off clears the active reference in this fragment, in the activity panel, in the
     * sample list and in the root. Unless a recovery is under way, the mode, and any reference
     * still set, is saved in the root. In both directions every named step result then gets
     * reference id -1, so a new reference has to be chosen before Delta E is computed again.
     */
    public void setDeltaEMode(boolean deltaEMode) {
        this.isDeltaEModeActive = deltaEMode;
        if (!deltaEMode) {
            // No reference is used
            refToBeUsedForAllSamplesInCurrentSession = null;
            executorActivity.clearLeftSectionView();
            readSampleSampleListFragment.setDeltaRefInSamplesList(refToBeUsedForAllSamplesInCurrentSession);
            readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
        }

        if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
            // Update fragment state
            readSampleRootFragment.setDeltaEMode(deltaEMode);

            if (refToBeUsedForAllSamplesInCurrentSession != null) {
                readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
            }

            readSampleRootFragment.saveState();
        }

        // Update references from the StepResults
        ArrayList<StepResult> stepResults = executorActivity.getStepResults();
        for (StepResult sr : stepResults) {
            if (sr.getSampleName() != null) {
                sr.setRefForDeltaEId(-1L);
                // Called once for each named step result after its id changes.
                executorActivity.startFragmentAction();
            }
        }

        // Update the UI
        if (readSampleSampleListFragment != null) {
            readSampleSampleListFragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Dismisses the chooser and shows the wait dialog. Then, on the main thread, it stores the
     * reference in the field, the sample list and the root, saves state, and sets the reference id
     * on every named step result; Delta E is recomputed on a worker thread.
     */
    private void newRefForDeltaEChosenForAllSamples(final SampleRecord sampleRecord) {
        if (selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Show the progress dialog
        displayPleaseWaitDuringDeltaEComputation();

        // Runs on THREAD_POOL_EXECUTOR, so the recomputation does not wait behind other AsyncTasks
        // on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            private ArrayList<String> sampleNames;

            @Override
            protected void onPreExecute() {
                // Changed reference
                refToBeUsedForAllSamplesInCurrentSession = sampleRecord;
                readSampleSampleListFragment.setDeltaRefInSamplesList(sampleRecord);
                readSampleRootFragment.setRefForDeltaEForAllSamples(sampleRecord);
                readSampleRootFragment.saveState();

                long refToBeUsedByAllSamplesIdInDb = sampleRecord.getSampleIdInDb();
                ArrayList<StepResult> stepResults = executorActivity.getStepResults();
                for (StepResult sr : stepResults) {
                    if (sr.getSampleName() != null) {
                        sr.setRefForDeltaEId(refToBeUsedByAllSamplesIdInDb);
                        executorActivity.startFragmentAction();
                    }
                }
                // The names are copied on the UI thread, so the worker iterates a list that the UI
                // cannot change underneath it.
                sampleNames = new ArrayList<>(readSampleSampleListFragment.getSamplesName());
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs after all ids are set, so it sees all of them.
                recomputeAllDeltaE(sampleNames);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Update the UI once the background work is done
                dismissPleaseWaitDuringDeltaEComputation(sampleRecord);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown only if it is not already up, so repeated choices do not stack dialogs.
     */
    private void displayPleaseWaitDuringDeltaEComputation() {
        if (!progressDialogAT.isShowing()) {
            progressDialogAT.show();
        }
    }

    /**
     * Runs on the UI thread after the recomputation: it updates the left panel and the sample
     * list, then closes the wait dialog.
     */
    private void dismissPleaseWaitDuringDeltaEComputation(final SampleRecord sampleRecord) {
        executorActivity.setLeftSectionData(sampleRecord);
        updateListAdapter();

        if (progressDialogAT.isShowing()) {
            progressDialogAT.dismiss();
        }
    }

    public void updateListAdapter() {
        // Update the UI
        if (readSampleSampleListFragment != null) {
            readSampleSampleListFragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * For each name, the first step result with that name is used. A reference id above 0 loads
     * the reference, recomputes the sample's color from its stored values and logs the Delta E
     * components, which are only logged. This runs on whichever thread calls it: a worker thread
     * from newRefForDeltaEChosenForAllSamples, or the UI thread from
     * setRefToBeUsedForAllSamplesInCurrentSession.
     */
    private void recomputeAllDeltaE(ArrayList<String> ids) {
        ArrayList<StepResult> stepResults = ((ExecutorActivity) getActivity()).getStepResults();
        for (String sampleName : ids) {
            for (StepResult stepResult : stepResults) {
                if (stepResult.getSampleName() != null && sampleName.equals(stepResult.getSampleName())) {
                    long refForDeltaEId = stepResult.getRefForDeltaEId();
                    if (refForDeltaEId > 0) {
                        SampleRecord refForDeltaERecord = mDataSource.getDeltaERefById(refForDeltaEId);

                        ArrayList<Float> labColorResult = computeColor(stepResult.getReadValues());

                        float chroma = labColorResult.get(0);
                        float hueAngle = labColorResult.get(1);
                        float lValue = labColorResult.get(2);
                        float aValue = labColorResult.get(3);
                        float bValue = labColorResult.get(4);

                        // Using this sample ref data, let's create a SampleRecord of the type used so far
                        SampleRecord sampleRecord = new SampleRecord(-1, -1, "", "", "", labColorResult.get(5)  + "", labColorResult.get(6) + "", "", "", chroma, hueAngle, lValue, aValue, bValue, "", "");

                        float[] deltaEValues = AppConstants.computeDeltaE(refForDeltaERecord, sampleRecord);
                        FileLogger.debug(TAG, "In recomputeAllDeltaE: computing DeltaE for sample " + sampleName + " : " +
                                "ΔL = " + deltaEValues[0] +
                                " ; Δa = " + deltaEValues[1] +
                                " ; Δb = " + deltaEValues[2] +
                                " ; ΔChroma = " + deltaEValues[3] +
                                " ; ΔE = " + deltaEValues[4] +
                                " ; ΔH = " + deltaEValues[5]
                        );
                    } else {
                        FileLogger.debug(TAG, "In recomputeAllDeltaE: no DeltaE ref set for sample " + sampleName);
                    }
                    // Stops at the first match, so later results with the same name are ignored.
                    break;
                }
            }
        }
    }

    public SampleRecord getRefToBeUsedForAllSamplesInCurrentSession() {
        return refToBeUsedForAllSamplesInCurrentSession;
    }

    /**
     * A non-null reference is shown in the left panel, and Delta E is recomputed for the given
     * names on the calling thread. Passing null only clears the field.
     */
    public void setRefToBeUsedForAllSamplesInCurrentSession(SampleRecord refToBeUsedForAllSamplesInCurrentSession, ArrayList<String> sampleNames) {
        this.refToBeUsedForAllSamplesInCurrentSession = refToBeUsedForAllSamplesInCurrentSession;
        if (refToBeUsedForAllSamplesInCurrentSession != null) {
            executorActivity.setLeftSectionData(refToBeUsedForAllSamplesInCurrentSession);
            recomputeAllDeltaE(sampleNames);
        }
    }

    /**
     * Gives the same confirmation as End, but OK only removes the receivers, clears readValues and
     * ends the block, without saving. The dialog cannot be dismissed with back or by tapping
     * outside it.
     */
    private void confirmEndAnalysis() {
        String message;

        if (samplesToProcess - processedSamples == 0) {
            message = getActivity().getResources().getString(R.string.end_experiment_confirm);
        } else {
            message = getActivity().getResources().getString(R.string.interruption_end_experiment_confirm, "" + (samplesToProcess - processedSamples));
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(message)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // unregisters the BroadcastReceiver
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);

                        readValues = "";
                        goToNextStep(true);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }
}
