/*
 * Runs a timed series of spectrum readings and turns each reading into absorbance values saved to
 * text files. The user enters a wavelength, an interval and a total duration, and the OK handler
 * checks them, works out a sample count and calls getSpectrum. getSpectrum chains Handler posts
 * that each send one "spectrum" command through NetworkCommUtils, tagged with classId. Replies
 * come back as "MESSAGE_DELIVERED" local broadcasts to mMessageSentToBroker, which stores
 * readValues, advances the counters, asks the root fragment to save state and calls goToNextStep.
 * getOutputAnalysisData corrects readValues against stored dark, reference and blank results,
 * writes the files, appends the value at the chosen wavelength to a per-run temporal file and
 * broadcasts it. The counters, the flags stoppedMonitoring, monitoringOver and
 * receiverIsRegistered, and the Handler are shared by the touch handlers, the scheduled Runnable,
 * the receiver and the lifecycle callbacks.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.ActivityState;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;

/**
 * One fragment instance drives a whole monitoring session and may run several series in a row.
 * Only the two-argument constructor sets temporalReadingRootFragment, which onCreateView, the OK
 * handler, the receiver and getOutputAnalysisData all dereference without a null check, so that
 * constructor must be used before the view is created.
 */
public class TemporalReadingFragment extends ExperimentBlockFragment {
    /**
     * Log tag passed to every FileLogger call in this class.
     */
    private final String TAG = "TemporalReadingFragment";
    /**
     * Parent fragment that owns the chart, saves and restores the run state, reports whether a
     * recovery is under way and supplies the block id stored in each StepResult.
     */
    private TemporalReadingRootFragment temporalReadingRootFragment = null;
    private View rootView;
    /**
     * Block id returned by getBlockId; getOutputAnalysisData uses the root fragment's block id for
     * the StepResult itself and this one only in its log line.
     */
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private GestureDetector gestureDetector;
    private Locale locale;
    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that builds the
     * fragment, so every run posted by getSpectrum executes on that thread. onStop clears all of
     * its pending posts with removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler();
    private EditText timeIntervalEditText, totalDurationEditText, lambdaEditText;
    private LinearLayout progressBarOverlay;
    private Button okButtonTemporalReading, endButtonTemporalReading, endButtonTemporalReadingInProgress;
    private TextView progressTitle;
    private ProgressBar progressBar;
    /**
     * acquiredSpectra counts replies in the current series and the OK handler resets it to 0.
     * totalAcquiredSpectra is never reset in this class, so it keeps counting across series and
     * serves as the sample name in getOutputAnalysisData.
     */
    private int acquiredSpectra = 0, totalAcquiredSpectra = 0;
    /**
     * timeInterval and totalDuration hold the whole seconds typed by the user; the log lines and
     * the multiplication by 1000 in getSpectrum treat them as seconds. totalNumberOfSamples is
     * derived from the two, or restored through restartPartialAnalysis.
     */
    private long timeInterval, totalNumberOfSamples, totalDuration;
    /**
     * monitoringOver makes the next reply close the series and restore the form. stoppedMonitoring
     * keeps getSpectrum from posting another run.
     */
    private boolean monitoringOver = false, stoppedMonitoring = false;
    /**
     * Built fresh each time a series starts or is recovered. It is shown only from the in-progress
     * end button, while getSpectrum rewrites its message on every tick.
     */
    private ProgressDialog progressDialog;
    private File dir;
    private String dirName = "";
    private AlertDialog alertRecoverAnalysis = null;
    /**
     * temporalReadingFile and temporalReadingFileName name the per-run file in dir. The file gets
     * a "Lambda =" header line on each accepted OK press and one value line per processed sample.
     */
    private File temporalReadingFile;
    private boolean alreadyCheckedExistence=false;
    private String temporalReadingFileName = "";
    private ExecutorActivity executorActivity = null;
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    /**
     * Holds this fragment so the permission dialog's listener can call requestPermissions on it.
     */
    private Fragment fragment = null;
    /**
     * Last comma-separated value string received for this requestor. getOutputAnalysisData builds
     * a result only when it is non-empty, and the end button clears it so that no result is built.
     */
    private String readValues = "";
    private String spectrumType = NetworkCommUtils.spectrumTypeSample;
    /**
     * Dark, reference and blank-absorbance lists are filled together on the first call to
     * getOutputAnalysisData that gets past parsing. Once they are non-null the null test there
     * fails, so they are reused for every later sample of this instance.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    private ArrayList<Float> blankAbsorbancies = null;
    /**
     * Mean of darkIntensities, -1 until getOutputAnalysisData first computes it. It is used when
     * the preference for a per-bin dark is off.
     */
    float darkAverageValue = -1;
    /**
     * Guards LocalBroadcastManager registration so the receiver is registered at most once and
     * unregistered only when registered. onStop also reads it as the sign that a series is
     * running.
     */
    private boolean receiverIsRegistered = false;
    /**
     * Set by onStop when a series was running, and consumed by onStart to register the receiver
     * again and restart getSpectrum.
     */
    private boolean monitoringPausedOnStop = false;
    /**
     * Wavelength typed by the user or restored, -1 before either happens.
     */
    private float lambda = -1;
    /**
     * Position of lambda in the wavelength list, as found by AppConstants.findLambdaIndex. It
     * selects the single value written to the temporal file and broadcast for each sample.
     */
    private int lambdaIndex = 0;
    /**
     * Requestor tag attached to each command this class sends. The receiver ignores replies and
     * errors whose requestor field differs, case-insensitively, from it.
     */
    private String classId = "TemporalReadingFragment";

    /**
     * Public no-argument constructor, as Android needs to re-create fragments. It leaves
     * temporalReadingRootFragment null.
     */
    public TemporalReadingFragment() {
    }

    /**
     * Stores the block configuration strings and id and passes the listener to the base class. It
     * does not set temporalReadingRootFragment.
     */
    @SuppressLint("ValidFragment")
    public TemporalReadingFragment(AnalysisStepListener analysisStepListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(analysisStepListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Constructor used with a root fragment. It leaves params, id and the other configuration
     * strings null until the setters are called.
     */
    @SuppressLint("ValidFragment")
    public TemporalReadingFragment(AnalysisStepListener analysisStepListener, TemporalReadingRootFragment temporalReadingRootFragment) {
        super(analysisStepListener);
        this.temporalReadingRootFragment = temporalReadingRootFragment;
    }

    /**
     * Inflates the layout, wires the three buttons, asks for storage permission if needed and
     * chooses the temporal file. For a recovered analysis it also rebuilds the duration from the
     * restored sample count and offers to resume. temporalReadingRootFragment must be non-null
     * before this runs, and the recovery branch also relies on executorActivity, which onAttach
     * sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.analysis_block_temporal_read_sample_fragment, container, false);
        FileLogger.debug(TAG, "I am TemporalReadingFragment and params = " + params);

        // The anonymous permission dialog listener later calls requestPermissions through this
        // field.
        fragment = this;
        // Each touch listener below acts only when this detector's onTouchEvent returns true for
        // the event, so the pressed-colour code runs for every event while the action itself runs
        // once.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        // The connection state object supplies the wavelength shown in the field before the user
        // edits it.
        ActivityState aex = ((ExecutorActivity) getActivity()).getBleConnection();
        locale = getResources().getConfiguration().locale;

        okButtonTemporalReading = (Button) rootView.findViewById(R.id.okButtonTemporalReading);
        endButtonTemporalReading = (Button) rootView.findViewById(R.id.endButtonTemporalReading);
        timeIntervalEditText = (EditText) rootView.findViewById(R.id.timeIntervalEditText);
        totalDurationEditText = (EditText) rootView.findViewById(R.id.totalDurationET);
        lambdaEditText = (EditText) rootView.findViewById(R.id.lambdaEditText);
        progressBarOverlay = (LinearLayout) rootView.findViewById(R.id.progressBarOverlay);
        progressTitle = (TextView) rootView.findViewById(R.id.progressTitle);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        endButtonTemporalReadingInProgress = (Button) rootView.findViewById(R.id.endButtonTemporalReadingInProgress);

        lambdaEditText.setText("" + aex.getLambda());

        // Returning true from onTouch consumes every event on the button, so the colour filter and
        // the confirmation dialog are the button's only reactions.
        endButtonTemporalReading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        btn.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                    default:
                        break;
                }
                // Trigger the listener
                if (gestureDetector.onTouchEvent(event)) {

                    // Confirming ends the block without a series. readValues is cleared first, so
                    // getOutputAnalysisData finds it empty and returns null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.end_experiment_confirm)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    readValues = "";
                                    goToNextStep(true);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //do nothing
                                }
                            });
                    builder.create().show();
                }
                return true;
            }
        });

        // Stops a running series. Setting stoppedMonitoring keeps the scheduled Runnable from
        // posting again, and monitoringOver makes the next reply dismiss progressDialog, unlock
        // the form and unregister the receiver.
        endButtonTemporalReadingInProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        btn.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                    default:
                        break;
                }
                // Trigger the listener
                if (gestureDetector.onTouchEvent(event)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.end_experiment_confirm)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // progressDialog is non-null here because this button only
                                    // becomes reachable once a series has started and built the
                                    // dialog.
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    monitoringOver = true;
                                    stoppedMonitoring = true;
                                    progressBarOverlay.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //do nothing
                                }
                            });
                    builder.create().show();
                }
                return true;
            }
        });

        dirName = AppConstants.getSessionFolderName();

        // Starts a new series after checking the three fields. Each failed check shows a dialog
        // and returns without touching the Handler or the receiver.
        okButtonTemporalReading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        btn.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                    default:
                        break;
                }
                // Trigger the listener
                if (gestureDetector.onTouchEvent(event)) {

                    // A new series starts from zero replies and clears both stop flags left over
                    // from the previous series.
                    monitoringOver = false;
                    stoppedMonitoring = false;
                    acquiredSpectra = 0;
                    String timeIntervalText = timeIntervalEditText.getText().toString();
                    String totalDurationText = totalDurationEditText.getText().toString();
                    String lambdaText = lambdaEditText.getText().toString();

                    // An empty wavelength field shows the error dialog and nothing else happens
                    // for this tap.
                    if ("".equals(lambdaText)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.wrong_lambda)
                                .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //cancel the dialog
                                    }
                                });
                        builder.create().show();
                    } else {
                        // An unparsable wavelength shows the same dialog and returns at once, so
                        // lambda keeps its earlier value.
                        try {
                            lambda = Float.parseFloat(lambdaText);
                        } catch (NumberFormatException nfex) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.wrong_lambda)
                                    .setNegativeButton(R.string.dialog_ok, null);
                            builder.create().show();
                            return true;
                        }
                        // The index chosen here selects one entry of the corrected absorbance list
                        // for every sample of this series, and the activity receives lambda as its
                        // threshold.
                        lambdaIndex = AppConstants.findLambdaIndex(lambda);
                        ((ExecutorActivity) getActivity()).setFragmentThreshold(lambda);
                        FileLogger.debug(TAG, "IN TEMPORALREADINGFRAGMENT lambda = " + lambda + " ; lambdaIndex = " + lambdaIndex);
                        try {
                            // The header line holds the wavelength at lambdaIndex rather than the
                            // typed value. It is appended before the interval and duration checks,
                            // so every tap with a parsable wavelength adds a header line, even
                            // when the series is then refused. An IOException is only printed.
                            Writer output = new FileWriter(dir + "/" + temporalReadingFileName + ".txt", true);
                            output.write("Lambda = " + AppConstants.getWavelengths().get(lambdaIndex) + "\n");
                            output.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }

                        // An unparsable interval shows a dialog and leaves timeInterval at 0.
                        if (!"".equals(timeIntervalText)) {
                            try {
                                timeInterval = Long.parseLong(timeIntervalText);
                            } catch (NumberFormatException nfex) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.wrong_lambda)
                                        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //cancel the dialog
                                            }
                                        });
                                builder.create().show();
                                timeInterval = 0;
                            }
                        } else {
                            timeInterval = 0;
                        }

                        // The duration field follows the same rule: empty or unparsable gives 0.
                        if (!"".equals(totalDurationText)) {
                            try {
                                totalDuration = Long.parseLong(totalDurationText);
                            } catch (NumberFormatException nfex) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.dialog_error_number_temporal_analysis)
                                        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //cancel the dialog
                                            }
                                        });
                                builder.create().show();
                                totalDuration = 0;
                            }
                        } else {
                            totalDuration = 0;
                        }

                        // Fields left empty or not parsable have already been set to 0 here. Both
                        // values must reach AppConstants.minTimeValue, and the interval may not
                        // exceed the duration. Nothing is started unless all three hold.
                        if ((timeInterval < AppConstants.minTimeValue) || (totalDuration < AppConstants.minTimeValue) || (timeInterval > totalDuration)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(getString(R.string.dialog_error_number, AppConstants.minTimeValue))
                                    .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //cancel the dialog
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // Long division already drops the remainder, and the extra 1 counts
                            // the reading at time 0. For example, an interval of 10 and a duration
                            // of 65 give 65 / 10 = 6, plus 1, so 7 samples.
                            totalNumberOfSamples = (int) Math.floor(totalDuration / timeInterval) + 1;
                            // The chart axis runs to interval times samples, for example 10 * 7 =
                            // 70, which can be longer than the typed duration.
                            temporalReadingRootFragment.setChartXAxisMaxValue(timeInterval*totalNumberOfSamples);
                            ((ExecutorActivity) getActivity()).setStartTime(timeInterval);
                            ((ExecutorActivity) getActivity()).setEndTime(totalDuration);

                            FileLogger.debug(TAG, "Reading one sample each " + timeInterval + " s for " + totalDuration + " s = " + totalNumberOfSamples);

                            // acquiredSpectra was set to 0 above, so this holds whenever the
                            // computed count is positive. Otherwise the toast reports the series
                            // as already finished.
                            if (acquiredSpectra < totalNumberOfSamples) {
                                // Replies are only received while a series runs. The receiver
                                // unregisters itself when the series ends, and onStop unregisters
                                // it too.
                                if (!receiverIsRegistered) {
                                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                                            new IntentFilter("MESSAGE_DELIVERED"));
                                    receiverIsRegistered = true;
                                }
                                // The root fragment saves state here with the new settings, and
                                // again after the form is locked, right before the first shot.
                                temporalReadingRootFragment.saveState();

                                FileLogger.debug(TAG, "Starting monitoring. Getting a spectrum each " + timeInterval + " [s] for a total time of " + totalNumberOfSamples + " [s]");
                                // The title shows the number of the reading being waited for,
                                // acquiredSpectra + 1, so a new 7-sample series starts at "(1 /
                                // 7)".
                                progressTitle.setText(getString(R.string.analysis_in_progress) + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");
                                // The dialog is indeterminate and not cancelable. Only the
                                // in-progress end button shows it, and the receiver dismisses it
                                // when the series ends.
                                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                                progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                // The inputs and the start and end buttons stay disabled until the
                                // receiver sees monitoringOver and re-enables them. A failure here
                                // is only logged, and the series still starts.
                                try {
                                    progressBar.setProgress(0);
                                    progressBarOverlay.setVisibility(View.VISIBLE);
                                    okButtonTemporalReading.setEnabled(false);
                                    endButtonTemporalReading.setEnabled(false);
                                    timeIntervalEditText.setEnabled(false);
                                    totalDurationEditText.setEnabled(false);
                                    lambdaEditText.setEnabled(false);
                                } catch (Exception e) {
                                    FileLogger.error(TAG, "An error occurred in displaying the progress dialog");
                                }
                                temporalReadingRootFragment.saveState();
                                // Schedules the first shot with no delay. Later shots follow every
                                // timeInterval seconds.
                                getSpectrum();

                            } else {
                                Toast.makeText(getActivity(), R.string.sampleAnalysisAlreadyFinished, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                return true;
            }
        });

        // If either storage permission is missing, a dialog explains why and then requests both
        // through this fragment with ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID.
        if (!AppConstants.isStoragePermissionNotNeeded()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.storage_permission)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                            }
                        });
                builder.create().show();
            }
        }

        // When file saving is off, dir and temporalReadingFile stay null.
        if (AppConstants.SAVE_FILES_ENABLED) {
            dir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
            // A fresh analysis takes the first free name prefix_N. If prefix_1.txt and
            // prefix_2.txt exist, the loop tests 2, then 3, and keeps prefix_3.
            if (!temporalReadingRootFragment.isRecoveringAnalysis()) {
                boolean nameAccepted = false;
                int i = 2;
                try {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    temporalReadingFileName = AppConstants.temporalFilePrefix + "_1";
                    temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");

                    if (temporalReadingFile.exists()) {
                        alreadyCheckedExistence = true;
                        while (!nameAccepted) {
                            temporalReadingFileName = AppConstants.temporalFilePrefix + "_" + i;
                            temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");

                            if (!temporalReadingFile.exists()) {
                                nameAccepted = true;
                            } else {
                                ++i;
                                continue;
                            }
                        }
                    }
                    // used only in the first analysis
                    temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
                    // createNewFile makes an empty file only if none exists, so the header and
                    // sample lines written later always go to a file that exists on disk. An
                    // IOException is only printed.
                    temporalReadingFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A recovered analysis reuses the file name passed in through
                // restartPartialAnalysis and keeps appending to that file.
                temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
            }
        }
        // The recovery branch rebuilds totalDuration from the restored count instead of the typed
        // value. For example, 7 samples at 10 s give 70, not the 65 first entered.
        if (temporalReadingRootFragment.isRecoveringAnalysis()) {
            totalDuration = (int) Math.floor(totalNumberOfSamples * timeInterval);

            FileLogger.debug(TAG, "Reading one sample each " + timeInterval + " s for " + totalDuration + " s = " + totalNumberOfSamples);

            // If readings remain, the form is locked and the receiver registered as for a new
            // series, but getSpectrum waits for the user's choice in the dialog below.
            if (acquiredSpectra < totalNumberOfSamples) {
                if (!receiverIsRegistered) {
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                            new IntentFilter("MESSAGE_DELIVERED"));
                    receiverIsRegistered = true;
                }
                temporalReadingRootFragment.saveState();

                FileLogger.debug(TAG, "Starting monitoring. Getting a spectrum each " + timeInterval + " [s] for a total time of " + totalNumberOfSamples + " [s]");
                // The count is appended to the layout's existing title text rather than to a
                // freshly built string.
                progressTitle.setText(progressTitle.getText() + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    // The bar resumes from the restored count. For example, 3 of 7 readings gives
                    // 300 / 7 = 42 by long division.
                    progressBar.setProgress((int) Math.floor((acquiredSpectra * 100) / totalNumberOfSamples));
                    progressBarOverlay.setVisibility(View.VISIBLE);
                    okButtonTemporalReading.setEnabled(false);
                    endButtonTemporalReading.setEnabled(false);
                    timeIntervalEditText.setEnabled(false);
                    totalDurationEditText.setEnabled(false);
                    lambdaEditText.setEnabled(false);
                } catch (Exception e) {
                    FileLogger.error(TAG, "An error occurred in displaying the progress dialog");
                }

                // Start resumes the chain. Cancel asks whether to end: yes finishes the activity,
                // and no shows the same recovery dialog again through alertRecoverAnalysis.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(executorActivity);
                alertBuilder
                        .setMessage(getString(R.string.confirm_restart_temporal_analysis, getString(R.string.dialog_start)))
                        .setPositiveButton(R.string.dialog_start, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getSpectrum();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                                builder.setMessage(R.string.end_experiment_confirm)
                                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                getActivity().finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                alertRecoverAnalysis.show();
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                // The dialog is kept in a field so the nested No button can show it again and so
                // onStart does not restart getSpectrum while it is showing.
                alertRecoverAnalysis = alertBuilder.create();
                alertRecoverAnalysis.show();
            } else {
                Toast.makeText(getActivity(), R.string.sampleAnalysisAlreadyFinished, Toast.LENGTH_SHORT).show();
            }
        }
        return rootView;
    }

    /**
     * Caches the host as ExecutorActivity. The recovery dialogs, the receiver and getSpectrum use
     * this field instead of calling getActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();
    }

    /**
     * Resumes a series that onStop interrupted. stoppedMonitoring is rebuilt from monitoringOver
     * because onStop set it to true. A series that had already reached its last shot stays
     * stopped, but getSpectrum still sends one more command.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (monitoringPausedOnStop) {
            monitoringPausedOnStop = false;
            if (!receiverIsRegistered) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                receiverIsRegistered = true;
            }
            stoppedMonitoring = monitoringOver;
            // While the recovery dialog is showing, the restart is left to its Start button.
            if (alertRecoverAnalysis == null || !alertRecoverAnalysis.isShowing()) {
                getSpectrum();
            }
        }
    }

    @Override
    public void onStop() {
        // Unregistering here stops replies from reaching a stopped fragment. The pending run of
        // the schedule is removed, and onStart starts it again if a run was in progress.
        monitoringPausedOnStop = receiverIsRegistered;
        handler.removeCallbacksAndMessages(null);
        if (receiverIsRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            receiverIsRegistered = false;
        }
        // A Runnable already executing when this runs sees the flag and does not post again.
        // onStart restores the real value.
        stoppedMonitoring = true;
        super.onStop();
    }

    /**
     * Builds the step result for the last reply and derives every saved file from it: raw and
     * corrected intensities, absorbances and corrected absorbances, filtered and
     * filtered-corrected absorbances. The value at lambdaIndex goes to the temporal file and out
     * as a broadcast. It returns null when readValues is empty or when any exception escapes,
     * including a bad number in the reply.
     */
    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        FileLogger.debug(TAG, "Analysis of current sample ended");
        // The sample name is the running count across all series, so the fifth processed reply is
        // named "5" and its files carry that suffix.
        String currentSampleName = totalAcquiredSpectra + "";
        try {
            if (!"".equals(readValues)) {
                // A value with exactly one comma, such as "0,35", becomes "0.35". Strings with any
                // other number of commas are kept as they are and split into one value per comma
                // below.
                if (readValues.split(",").length == 2) { readValues = (readValues.split(","))[0] + "." + (readValues.split(","))[1]; } //handles case when board uses , as the decimal separator
                // The StepResult carries the sample spectrum type, the raw value string, the root
                // fragment's block id, the block type label and the current time in milliseconds.
                // The remaining arguments are fixed values.
                StepResult stepResult = new StepResult(spectrumType, readValues, currentSampleName, temporalReadingRootFragment.getBlockId(), "READ_SAMPLE_BLOCK", "", "", -1, "", "", -1, System.currentTimeMillis(), "", AppConstants.TEMPERATURE_T1_LABEL, "", AppConstants.temperature2, -1, -1);

                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for sample named " + currentSampleName + " of block having id " + getBlockId());

                // There are two directories: the app folder, and the session folder inside it
                // where all six sample files are written.
                String sPath = AppConstants.storageRootPath + AppConstants.appFolderPath;
                File dir = new File(sPath);

                String completeDirPath = AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/";
                File file = new File(completeDirPath);

                String experimentName;
                // experimentName to be written in the summary text inside the files
                experimentName = executorActivity.getFragmentId();

                SharedPreferences sharedPref;
                // Acquisition settings come from the app's private preferences. Missing keys fall
                // back to exposition 250, filter 1, average 25, gain on and 0 for each of the
                // twelve LEDs.
                sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String l1 = "" + sharedPref.getInt("led1", 0);
                String l2 = "" + sharedPref.getInt("led2", 0);
                String l3 = "" + sharedPref.getInt("led3", 0);
                String l4 = "" + sharedPref.getInt("led4", 0);
                String l5 = "" + sharedPref.getInt("led5", 0);
                String l6 = "" + sharedPref.getInt("led6", 0);
                String l7 = "" + sharedPref.getInt("led7", 0);
                String l8 = "" + sharedPref.getInt("led8", 0);
                String l9 = "" + sharedPref.getInt("led9", 0);
                String l10 = "" + sharedPref.getInt("led10", 0);
                String l11 = "" + sharedPref.getInt("led11", 0);
                String l12 = "" + sharedPref.getInt("led12", 0);
                // This header is written at the top of each of the six sample files, followed by
                // one value per line.
                String summary = "experiment name: " + experimentName + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: "  + filter + "\n" +
                        "average: " + average + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + l1 + "\n" +
                        "led2: " + l2 + "\n" +
                        "led3: " + l3 + "\n" +
                        "led4: " + l4 + "\n" +
                        "led5: " + l5 + "\n" +
                        "led6: " + l6 + "\n" +
                        "led7: " + l7 + "\n" +
                        "led8: " + l8 + "\n" +
                        "led9: " + l9 + "\n" +
                        "led10: " + l10 + "\n" +
                        "led11: " + l11 + "\n" +
                        "led12: " + l12 + "\n" +
                        "Name: " + currentSampleName + "\n";

                if (AppConstants.SAVE_FILES_ENABLED) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                // Names for the raw file and its corrected copy, with spaces in the sample name
                // turned into underscores.
                String currentSampleName_1 = AppConstants.SAMPLE_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");
                String currentSampleName_2 = AppConstants.SAMPLE_REF_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");

                ArrayList<Float> currentSampleIntensities = new ArrayList<>();
                // Every comma-separated entry must parse as a float. Otherwise
                // NumberFormatException reaches the outer catch and the method returns null.
                String[] s = stepResult.getReadValues().split(",");
                for (String s1 : s) {
                    currentSampleIntensities.add(Float.parseFloat(s1));
                }

                if (AppConstants.SAVE_FILES_ENABLED) {
                    FileOutputStream fOut = null;
                    FileOutputStream fOut2 = null;
                    OutputStreamWriter outputWriter = null;
                    OutputStreamWriter outputWriter2 = null;
                    try {
                        File root1 = new File(file, currentSampleName_1 + ".txt");
                        File root2 = new File(file, currentSampleName_2 + ".txt");

                        File newFile1;
                        File newFile2;

                        newFile1 = new File(file, currentSampleName_1 + ".txt");
                        // FileOutputStream on an existing file truncates it, so a repeated sample
                        // name overwrites the earlier files.
                        newFile1.createNewFile();
                        newFile2 = new File(file, currentSampleName_2 + ".txt");
                        newFile2.createNewFile();

                        fOut = new FileOutputStream(newFile1);
                        outputWriter = new OutputStreamWriter(fOut);
                        fOut2 = new FileOutputStream(newFile2);
                        outputWriter2 = new OutputStreamWriter(fOut2);

                        outputWriter.append(summary);
                        outputWriter2.append(summary);
                        for (int i = 0; i < currentSampleIntensities.size(); i++) {
                            outputWriter.append(currentSampleIntensities.get(i) + "\n");
                        }
                        // The second file receives element 1 of the array that computeCorrection
                        // returns for the device lambdas and the raw intensities.
                        ArrayList<Float> finalIntensities = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), currentSampleIntensities)[1];
                        for (int i = 0; i < finalIntensities.size(); i++) {
                            outputWriter2.append(finalIntensities.get(i) + "\n");
                        }

                        outputWriter.close();
                        fOut.close();
                        outputWriter2.close();
                        fOut2.close();
                        FileLogger.debug(TAG, "--- Created " + newFile1.getAbsolutePath() + " and " + newFile2.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(outputWriter);
                        AppConstants.closeQuietly(fOut);
                        AppConstants.closeQuietly(outputWriter2);
                        AppConstants.closeQuietly(fOut2);
                    }
                }

                // This block runs once per instance. It scans the activity's step results in
                // order: a later dark result replaces an earlier one, while every reference and
                // blank result is appended to its list.
                if ((darkIntensities == null) && (refIntensities == null) && (blankAbsorbancies == null)) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    blankAbsorbancies = new ArrayList<>();
                    ArrayList<Float> currentBlankIntensities = new ArrayList<>();

                    String sDark = NetworkCommUtils.spectrumTypeDark;
                    String sRef = NetworkCommUtils.spectrumTypeRef;
                    String sBlank = NetworkCommUtils.spectrumTypeBlank;
                    for (StepResult sr : ((ExecutorActivity) getActivity()).getStepResults()) {
                        if (sr.getX().equals(sDark)) {
                            darkIntensities.clear();
                            String[] s3 = sr.getReadValues().split(",");
                            for (String s4 : s3) {
                                darkIntensities.add(Float.parseFloat(s4));
                            }
                        } else if (sr.getX().equals(sRef)) {
                            String[] s3 = sr.getReadValues().split(",");
                            for (String s4 : s3) {
                                refIntensities.add(Float.parseFloat(s4));
                            }
                        } else if (sr.getX().equals(sBlank)) {
                            String[] s3 = sr.getReadValues().split(",");
                            for (String s4 : s3) {
                                currentBlankIntensities.add(Float.parseFloat(s4));
                            }
                        }
                    }
                    float darkAccumulator = 0;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkAccumulator += darkIntensities.get(i);
                    }
                    // The mean is taken over every dark bin. The loops below are bounded by the
                    // dark list's size, so the reference, blank and sample lists need at least
                    // that many entries.
                    darkAverageValue = darkAccumulator / darkIntensities.size();

                    // A blank absorbance is log10((ref − dark) / (blank − dark)) for each bin, or
                    // 0 if either difference is not positive. For example, ref 1000, dark 100 and
                    // blank 190 give log10(900 / 90) = 1. With no blank result the list stays
                    // empty.
                    if (currentBlankIntensities.size() > 0) {
                        for (int i = 0; i < darkIntensities.size(); i++) {
                            float v = 0; // blank absorbance value
                            float ref_minus_dark = 0;
                            float blank_minus_dark = 0;
                            // The preference chooses between subtracting each bin's own dark value
                            // and subtracting the single dark average. The same choice is made
                            // again for the sample below.
                            if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                                ref_minus_dark = refIntensities.get(i) - darkIntensities.get(i);
                                blank_minus_dark = currentBlankIntensities.get(i) - darkIntensities.get(i);
                            } else {
                                ref_minus_dark = refIntensities.get(i) - darkAverageValue;
                                blank_minus_dark = currentBlankIntensities.get(i) - darkAverageValue;
                            }
                            if ((ref_minus_dark > 0) && (blank_minus_dark > 0)) {
                                v = (float) Math.log10((ref_minus_dark / blank_minus_dark));
                            }
                            blankAbsorbancies.add(v);
                        }
                    }
                }

                // Names for the absorbance file and its corrected copy.
                String currentSampleName_3 = AppConstants.RATIO_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");
                String currentSampleName_4 = AppConstants.RATIO_REF_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");

                // Sample absorbance per bin is log10((ref − dark) / (sample − dark)) minus the
                // blank absorbance of that bin when blanks exist. For example, ref 1000, dark 100
                // and sample 190 give 1, and with a blank of 0.2 the result is 0.8. A non-positive
                // difference gives 0.
                ArrayList<Float> currentSampleAbsorbancies = new ArrayList<>();
                float v;
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float ref_minus_dark;
                    float sample_minus_dark;
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                        ref_minus_dark = refIntensities.get(i) - darkIntensities.get(i);
                        sample_minus_dark = currentSampleIntensities.get(i) - darkIntensities.get(i);
                    } else {
                        ref_minus_dark = refIntensities.get(i) - darkAverageValue;
                        sample_minus_dark = currentSampleIntensities.get(i) - darkAverageValue;
                    }
                    if ((ref_minus_dark > 0) && (sample_minus_dark > 0)) {
                        if (blankAbsorbancies.size() > 0) {
                            v = (float) Math.log10((ref_minus_dark) / sample_minus_dark) - blankAbsorbancies.get(i);
                        } else {
                            v = (float) Math.log10((ref_minus_dark) / sample_minus_dark);
                        }

                    } else {
                        v = 0;
                    }
                    currentSampleAbsorbancies.add(v);
                }

                if (AppConstants.SAVE_FILES_ENABLED) {
                    FileOutputStream fOut3 = null;
                    FileOutputStream fOut4 = null;
                    OutputStreamWriter outputWriter3 = null;
                    OutputStreamWriter outputWriter4 = null;
                    try {
                        File root3 = new File(file, currentSampleName_3 + ".txt");
                        File root4 = new File(file, currentSampleName_4 + ".txt");

                        File newFile3;
                        File newFile4;

                        newFile3 = new File(file, currentSampleName_3 + ".txt");
                        newFile3.createNewFile();
                        newFile4 = new File(file, currentSampleName_4 + ".txt");
                        newFile4.createNewFile();

                        fOut3 = new FileOutputStream(newFile3);
                        outputWriter3 = new OutputStreamWriter(fOut3);
                        fOut4 = new FileOutputStream(newFile4);
                        outputWriter4 = new OutputStreamWriter(fOut4);

                        outputWriter3.append(summary);
                        outputWriter4.append(summary);
                        for (int i = 0; i < currentSampleAbsorbancies.size(); i++) {
                            outputWriter3.append(currentSampleAbsorbancies.get(i) + "\n");
                        }
                        // The corrected copy is element 1 of computeCorrection applied to the
                        // absorbances.
                        ArrayList<Float> finalAbsorbancies = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), currentSampleAbsorbancies)[1];
                        for (int i = 0; i < finalAbsorbancies.size(); i++) {
                            outputWriter4.append(finalAbsorbancies.get(i) + "\n");
                        }

                        outputWriter3.close();
                        fOut3.close();
                        outputWriter4.close();
                        fOut4.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String currentSampleName_5 = AppConstants.FIRST_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");
                String currentSampleName_6 = AppConstants.SECOND_FILE_PREFIX + "_" + currentSampleName.replace(" ", "_");
                // The filtered absorbances come from AppConstants.filterSpectrum. Their corrected
                // form is computed next and provides the single value kept for the temporal
                // series.
                ArrayList<Float> filteredAbsorbanceSample = AppConstants.filterSpectrum(getActivity(), currentSampleAbsorbancies);
                try {
                    ArrayList<Float> filteredInterpolatedCurrentSampleAbsorbancies = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), filteredAbsorbanceSample)[1];
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        FileOutputStream fOut5 = null;
                        FileOutputStream fOut6 = null;
                        OutputStreamWriter outputWriter5 = null;
                        OutputStreamWriter outputWriter6 = null;
                        File newFile5;
                        File newFile6;
                        File root5 = new File(file, currentSampleName_5 + ".txt");
                        File root6 = new File(file, currentSampleName_6 + ".txt");

                        newFile5 = new File(file, currentSampleName_5 + ".txt");
                        newFile5.createNewFile();
                        newFile6 = new File(file, currentSampleName_6 + ".txt");
                        newFile6.createNewFile();

                        fOut5 = new FileOutputStream(newFile5);
                        outputWriter5 = new OutputStreamWriter(fOut5);
                        fOut6 = new FileOutputStream(newFile6);
                        outputWriter6 = new OutputStreamWriter(fOut6);

                        outputWriter5.append(summary);
                        outputWriter6.append(summary);

                        for (int i = 0; i < filteredAbsorbanceSample.size(); i++) {
                            outputWriter5.append(filteredAbsorbanceSample.get(i) + "\n");
                        }
                        if (AppConstants.SAVE_FILES_ENABLED) {
                            for (int i = 0; i < filteredInterpolatedCurrentSampleAbsorbancies.size(); i++) {
                                outputWriter6.append(filteredInterpolatedCurrentSampleAbsorbancies.get(i) + "\n");
                            }

                            outputWriter5.close();
                            fOut5.close();
                            outputWriter6.close();
                            fOut6.close();

                            FileLogger.debug(TAG, "--- Created " + newFile5.getAbsolutePath() + " and " + newFile6.getAbsolutePath() + " file");
                        }

                        // temporal file to save temporal analysis data
                        String exp_root = this.dir + "/" + temporalReadingFileName + ".txt";
                        // Appends one line per processed sample, the filtered corrected absorbance
                        // at lambdaIndex, under the "Lambda =" header written when the series
                        // started. This line runs only when file saving is enabled.
                        FileWriter fw = new FileWriter(exp_root, true);
                        fw.write(filteredInterpolatedCurrentSampleAbsorbancies.get(lambdaIndex) + "\n");
                        fw.close();
                    }
                    // The size check guards only the broadcast. Local receivers of
                    // RECEIVED_NEW_READ_VALUE get the value as the float extra "readValue".
                    if (filteredInterpolatedCurrentSampleAbsorbancies.size() > lambdaIndex) {
                        Intent msgIntent = new Intent("RECEIVED_NEW_READ_VALUE");
                        msgIntent.putExtra("readValue", filteredInterpolatedCurrentSampleAbsorbancies.get(lambdaIndex));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(msgIntent);
                        FileLogger.debug(TAG, "----- filteredInterpolatedCurrentSampleAbsorbancies: " + filteredInterpolatedCurrentSampleAbsorbancies.get(lambdaIndex) + " ; filteredAbsorbanceSample = " + filteredAbsorbanceSample.get(lambdaIndex) + " ; refIntensities.get(lambdaIndex) = " + refIntensities.get(lambdaIndex) + " ; darkAverageValue = " + darkAverageValue +
                        " ; currentSampleIntensities.get(lambdaIndex) = " + currentSampleIntensities.get(lambdaIndex) + " ; lambda = "+lambda+" ; lambdaIndex = "+lambdaIndex);
                    } else {
                        FileLogger.error(TAG, "filteredInterpolatedCurrentSampleAbsorbancies is too short!");
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                return stepResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one "spectrum" command tagged with classId, so the reply and any error come back to
     * this fragment's receiver.
     */
    private void sendShootMessage(Context context) {
        NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, classId);
    }

    /**
     * Runs sendShootMessage from doInBackground, off the Handler's thread. The pre and post hooks
     * do nothing.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        Context context = null;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendShootMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Posts a Runnable at once. Each run updates the dialog text, sends one command and posts
     * itself again after timeInterval seconds while acquiredSpectra < totalNumberOfSamples − 1 and
     * stoppedMonitoring is false. With 7 samples, and each reply arriving before the next tick,
     * the seventh run sees 6 replies, sends the last command and sets monitoringOver.
     */
    private void getSpectrum() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The dialog shows the number of the reading being requested, one past the
                    // replies counted so far.
                    int currentSpectrumNumber = acquiredSpectra + 1;
                    progressDialog.setMessage(executorActivity.getString(R.string.waiting_for_monitoring_spectra, currentSpectrumNumber, totalNumberOfSamples));
                } catch (Exception e) {
                    FileLogger.error(TAG, "Error in changing message");
                    e.printStackTrace();
                }
                try {
                    (new SendShootMessageTask(executorActivity)).execute();
                    FileLogger.debug(TAG, "Checking if acquiredSpectra = " + acquiredSpectra + " < totalNumberOfSamples - 1 = " + (totalNumberOfSamples - 1));
                    if ((acquiredSpectra < totalNumberOfSamples - 1) && !stoppedMonitoring) {
                        // timeInterval is in seconds and postDelayed takes milliseconds, so 10 s
                        // becomes 10000 ms. Setting stoppedMonitoring from the in-progress end
                        // button, or onStop removing the pending run, breaks this chain early.
                        handler.postDelayed(this, timeInterval * 1000);
                    } else {
                        // The chain ends here, and the reply to the final command finds
                        // monitoringOver set and closes the series in the receiver.
                        monitoringOver = true;
                    }
                } catch (Exception e) {
                    //something went wrong
                    handler.postDelayed(this, timeInterval * 1000);
                    return;
                }
            }
        };
        handler.postDelayed(r, 0);
    }

    /**
     * Handles three message types and acts only when the requestor extra equals classId, ignoring
     * case. The requestor and message extras are read without null checks.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(TAG, "---- RECEIVED MESSAGE : " + messageType);
            String iClassId, message;
            if (messageType.equalsIgnoreCase("spectrum")) {
                iClassId = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (iClassId.equalsIgnoreCase(classId)) {
                    Intent msgIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

                    // Each matching reply replaces readValues and advances both counters before
                    // the UI is updated.
                    readValues = intent.getStringExtra("READ_VALUES");
                    ++acquiredSpectra;
                    ++totalAcquiredSpectra;
                    // The title moves to the next reading, so after the third of 7 replies it
                    // shows "(4 / 7)".
                    progressTitle.setText(getString(R.string.analysis_in_progress) + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");
                    FileLogger.debug(TAG, "Acquired spectrum n. " + acquiredSpectra + ". Received values: " + readValues);
                    // Long division gives the percentage, for example 3 * 100 / 7 = 42. Math.floor
                    // then has nothing left to drop.
                    int percentage = (int) Math.floor((acquiredSpectra * 100) / totalNumberOfSamples);
                    progressBar.setProgress(percentage);

                    temporalReadingRootFragment.saveState();
                    // monitoringOver is set by getSpectrum after the last command or by the
                    // in-progress end button. The reply that finds it set restores the form,
                    // unregisters the receiver and tells the user monitoring has ended.
                    if (monitoringOver) {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }

                        progressBarOverlay.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        okButtonTemporalReading.setEnabled(true);
                        endButtonTemporalReading.setEnabled(true);
                        timeIntervalEditText.setEnabled(true);
                        totalDurationEditText.setEnabled(true);
                        lambdaEditText.setEnabled(true);

                        if (receiverIsRegistered) {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                            receiverIsRegistered = false;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                        builder.setMessage(R.string.dialog_end_monitoring).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        });
                        builder.create().show();
                    }

                    // Every matching reply moves on to the next step with false, the last one of a
                    // series included.
                    goToNextStep(false);
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                iClassId = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if (iClassId.equalsIgnoreCase(classId)) {
                    message = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                    if (message.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");

                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                        builder.setMessage(R.string.board_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //do nothing
                                    }
                                });
                        builder.create().show();
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                iClassId = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                if (iClassId.equalsIgnoreCase(classId)) {
                    message = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (message.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < AppConstants.ledCount; i++) {
                            HashMap<String, String> additionalParams = new HashMap<>();
                            additionalParams.put("parameter_id", i + "");
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", additionalParams, null, classId);
                        }
                    } else if (message.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        // This flag is static in AppConstants, so only one communication-error
                        // dialog is shown at a time across all users of the flag. It is cleared
                        // again when the dialog is dismissed in any way.
                        if (!AppConstants.communicationErrorShown){
                            AppConstants.communicationErrorShown = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AppConstants.communicationErrorShown = false;
                                        }
                                    });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AppConstants.communicationErrorShown = false;
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
        }
    };

    /**
     * These getters expose the series state. restartPartialAnalysis accepts the same values back,
     * minus totalDuration, which onCreateView rebuilds.
     */
    public int getAcquiredSpectra() {
        return acquiredSpectra;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public long getTotalNumberOfSamples() {
        return totalNumberOfSamples;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public float getLambda() {
        return lambda;
    }

    public int getTotalAcquiredSpectra() {
        return totalAcquiredSpectra;
    }

    public String getTemporalReadingFileName() {
        return temporalReadingFileName;
    }

    /**
     * Restores a partly done series and recomputes lambdaIndex from lambda. It neither registers
     * the receiver nor schedules readings; onCreateView does that when the root fragment reports a
     * recovery, and it reuses temporalReadingFileName as the file to append to.
     */
    public void restartPartialAnalysis(long timeInterval, long totalNumberOfSamples, float lambda, int acquiredSpectra, int totalAcquiredSpectra, String temporalReadingFileName, Context context) {
        this.timeInterval = timeInterval;
        this.totalNumberOfSamples = totalNumberOfSamples;
        this.lambda = lambda;
        this.acquiredSpectra = acquiredSpectra;
        this.totalAcquiredSpectra = totalAcquiredSpectra;
        this.temporalReadingFileName = temporalReadingFileName;
        lambdaIndex = AppConstants.findLambdaIndex(lambda);
    }

    /**
     * Returns null, so no fragment is built from output data here.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData data) {
        return null;
    }

    /**
     * Incoming output data is ignored.
     */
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
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    /**
     * Sets the id returned by getBlockId. The StepResult built in getOutputAnalysisData takes its
     * block id from the root fragment instead.
     */
    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Returns null, so no title is supplied.
     */
    @Override
    public String getTitle() {
        return null;
    }
}
