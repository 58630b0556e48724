/*
 * Runs the first step of a photometer analysis. A form collects sample, location and container
 * details. After OK is tapped, the step drives the measuring board with commands sent through
 * NetworkCommUtils.broadcastNewCommand, each tagged with classId, until a reference spectrum or a
 * dark reading has been taken. Delivery and error notices come back as local MESSAGE_DELIVERED
 * broadcasts to mMessageSentToBroker, which moves the sequence on: LEDs off, then spectrum, then
 * LEDs on, or a single spectrum for color and cielab analyses. The shared flags refObtained,
 * noReagentsToBeWarmedUp and alreadyGoneToNextStep decide when goToNextStep runs, and
 * getOutputAnalysisData later turns the stored readValues into a StepResult and optional text
 * files.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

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
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import app.db.MainDbDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;

/**
 * Analysis block hosted by ExecutorActivity. The host must be that type, because onAttach casts
 * getActivity() to it and most methods call into it. The expected order is: constructor with the
 * block data, onAttach, onCreateView, then a tap on OK, board messages through the receiver, and
 * finally getOutputAnalysisData when the step's result is collected.
 */
public class InitializationFragment extends ExperimentBlockFragment {

    /**
     * Scroll view that starts hidden behind the form and is made visible when OK is tapped, at the
     * same time as initContent is hidden.
     */
    private ScrollView contentSV;
    /**
     * Comma-separated values from the last delivered spectrum message. An empty string means there
     * is no result, and getOutputAnalysisData then returns null outside test mode. The dark path
     * clears it again after showing the values as the title.
     */
    private String readValues = "";
    /**
     * Both of these fields get the sample-name input filter. On OK, the trimmed location text goes
     * to setKitType and the untrimmed name text goes to setDeviceName on the activity.
     */
    private EditText locationDescriptionEditText;
    private EditText analysisNameProvidedByTheUserEditText;

    /**
     * Form container shown before OK and set to GONE once the entered values have been handed to
     * the activity.
     */
    private ScrollView initContent;
    /**
     * Descriptive form fields. On OK, their text is read as typed and passed one by one to the
     * ExecutorActivity setters listed in the OK touch handler.
     */
    private EditText vineyardEditText, departmentEditText, farmEditText,  warehouseEditText,
            containerNameEditText, containerKindEditText, containerVolumeEditText, containerMaterialEditText,
            containerFillingDateEditText, contentStateEditText, contentColorEditText,
            contentKindEditText, contentVarietyEditText, contentQuantityEditText, contentYearEditText;

    /**
     * Summary string from getFragmentSummary, made of entries "name:flag" joined by '|'. For
     * example, "color:true|ph:false" holds two entries.
     */
    private String currentAnalysisTypes;

    /**
     * Names from currentAnalysisTypes whose flag parses as true. For "color:true|ph:false" this
     * list holds just "color". A "color" or "cielab" entry switches the step into its
     * single-spectrum, auto-advancing mode.
     */
    private ArrayList<String> analysisTypesToBePerformed;
    private Locale locale;
    /**
     * Host activity cached in onAttach. It is used by the receiver's background task, so it must
     * still be valid when that task runs.
     */
    private ExecutorActivity executorActivity;
    /**
     * Starts as NetworkCommUtils.spectrumTypeRef. It is passed to every StepResult, and when file
     * saving is on it decides whether the ref file name is used or the initialization error dialog
     * is shown.
     */
    private String spectrumType = NetworkCommUtils.spectrumTypeRef;
    /**
     * Board error dialog created in onCreateView. The receiver shows it when a MESSAGE_TYPE_ERROR
     * arrives for a command other than led_management_on or spectrum. While it is null, before the
     * view exists, that case shows nothing.
     */
    private AlertDialog alert2;
    /**
     * Request code checked in onRequestPermissionsResult. A result with any other code is ignored
     * there.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private Fragment fragment = null;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private RelativeLayout containerLL;
    /**
     * Two progress dialogs, neither cancelable by the user. The ref dialog covers the
     * single-spectrum path and the dark dialog covers the LEDs-off sequence. The receiver
     * dismisses both once the sequence ends or fails.
     */
    private ProgressDialog progressDialogDark, progressDialogRef;

    /**
     * Set to true when a spectrum message is handled, or at once when no new dark is requested.
     * The next-step button does nothing until this is true.
     */
    private boolean refObtained = false;
    private SharedPreferences sharedPref;

    /**
     * Guard set just before every goToNextStep call in this class, so the automatic paths and the
     * button cannot advance the analysis twice.
     */
    private boolean alreadyGoneToNextStep = false;
    /**
     * True when the analysis types include color or cielab. The step then moves on by itself as
     * soon as its sequence finishes, instead of waiting for the next-step button.
     */
    private boolean noReagentsToBeWarmedUp = false;
    private Button goToNextAnalysisStepButton, okButton;
    /**
     * Mirrors the receiver's registration state. Every register and unregister call in this class
     * checks and updates it, so the receiver is registered at most once at a time and is only
     * unregistered when it is registered.
     */
    private boolean broadcastReceiverIsregistered = false;
    /**
     * Requestor tag attached to every command sent from here. The receiver compares incoming
     * requestor extras with it to ignore messages meant for other steps. It is also the key looked
     * up in recoverPartialAnalysis.
     */
    private String classId = "InitializationFragment";
    /**
     * Block data given by the main constructor or the setters. id also becomes the block id inside
     * each StepResult.
     */
    private String id, params, graphicalParams, bgImageParams;

    private final String TAG = "InitializationFragment";
    /**
     * Last value passed to setUserVisibleHint. onCreateView attaches the OK button's touch
     * listener only if this is already true when the view is built.
     */
    private boolean isVisible = false;
    /**
     * Detects single taps with SingleTapListener. The touch handlers act only when onTouchEvent
     * returns true for an event, so presses that are not taps just change the button highlight.
     */
    private GestureDetector gestureDetector;

    /**
     * Handles every MESSAGE_DELIVERED broadcast while registered, dispatching on the
     * MESSAGE_TYPE_DELIVERED extra. Delivered spectrum, led_management_off and led_management_on
     * messages move the acquisition on. MESSAGE_TYPE_ERROR and COMMUNICATION_ERROR cause a resend
     * or an error dialog. The extras read here are expected to be present, since equalsIgnoreCase
     * is called on them directly.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(TAG, "---- RECEIVED MESSAGE : " + action);

            // Only a spectrum delivery requested by this step is handled here; spectra requested
            // by other blocks carry a different requestor and fall through.
            if (action.equalsIgnoreCase("spectrum") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // reset last_answer_to_command attribute first, otherwise it will be hold forever
                Intent localIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                // The raw delivered values replace any earlier ones. The following branches either
                // keep them for getOutputAnalysisData or clear them after use.
                readValues = intent.getStringExtra("READ_VALUES");
                // An empty current analysis selects the reference path: optionally store a report,
                // dismiss the dialogs, unregister and maybe advance. Any other value takes the
                // dark path, which shows the values as the fragment title and turns the LEDs back
                // on.
                if("".equals(executorActivity.getCurrentAnalysis())){
                    FileLogger.debug(TAG, "SPECTRUM command delivered correctly (unregistering broadcast receiver). Received REF read values: " + readValues);
                    // The report is stored on a background AsyncTask. Any exception inside it,
                    // such as a value that does not parse, is printed and only that report is
                    // lost; the reference flow below goes on regardless.
                    if(AppConstants.SAVE_COLOR_REPORT_IN_DB) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Void doInBackground(Void... param) {
                                try {
                                    MainDbDataSource dataSource = new MainDbDataSource(executorActivity);
                                    String analysisType;
                                    // Maps the connection's category id to the report's analysis
                                    // type: 0 CALIBRATION, 1 GENERAL, 2 WINE, 3 OIL, 4 BEER, 5
                                    // STRESSED COWS. Any other id also falls back to BEER.
                                    int n = executorActivity.getBleConnection().getCategoryId();

                                    if (n == 1)
                                        analysisType = "GENERAL";
                                    else if (n == 0) {
                                        analysisType = "CALIBRATION";
                                    } else if (n == 4)
                                        analysisType = "BEER";
                                    else if (n == 2)
                                        analysisType = "WINE";
                                    else if (n == 3)
                                        analysisType = "OIL";
                                    else if (n == 5)
                                        analysisType = "STRESSED COWS";
                                    else
                                        analysisType = "BEER";

                                    ArrayList<Float> datapointsFloat = new ArrayList<>();
                                    // Each comma-separated token must parse as a float. For
                                    // example, "12.5,13" gives [12.5, 13.0], while a token such as
                                    // "12.5a" throws and skips the insert through the catch below.
                                    String[] tokens = readValues.split(",");
                                    for (String token : tokens) {
                                        datapointsFloat.add(Float.parseFloat(token));
                                    }
                                    // computeCorrection is given the lambdas and the raw values,
                                    // and its second list is taken as the corrected values that go
                                    // into the report.
                                    ArrayList<Float>[] result = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), datapointsFloat);
                                    datapointsFloat = result[1];

                                    // Joins the corrected values with commas and then drops the
                                    // trailing comma. For example, [1.0, 2.5] becomes "1.0,2.5,"
                                    // and then "1.0,2.5".
                                    String datapoints = "";
                                    for (float v : datapointsFloat) {
                                        datapoints += v + ",";
                                    }
                                    datapoints = datapoints.substring(0, datapoints.length() - 1);


                                    // Builds the report from the activity's step index, lot
                                    // counter, measured value and fragment weight. The type is
                                    // tagged "COLOR", and -1f is passed where no value applies.
                                    dataSource.insertReport(AppConstants.buildResultDescription(getActivity(), datapoints, analysisType, executorActivity.getStepIndex(), executorActivity.getLotCounter(), executorActivity.getMeasuredValue(), executorActivity.getFragmentWeight(),
                                            "COLOR", "", "", "", "", -1f), AppConstants.ANALYSIS_REPORT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                            }
                        }.execute();
                    }

                    // Either dialog may be showing, depending on which path started the sequence.
                    // Failures while dismissing are only logged so that the unregister and advance
                    // steps below still run.
                    try {
                        if (progressDialogRef.isShowing()) {
                            progressDialogRef.dismiss();
                        }
                        if (progressDialogDark.isShowing()) {
                            progressDialogDark.dismiss();
                        }
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }

                    FileLogger.debug(TAG, "TESTING LED MANAGEMENT: Unregistering broadcast receiver.");
                    // Once the reference has arrived, the receiver is removed, so later deliveries
                    // for other steps cannot re-enter this handler.
                    if(broadcastReceiverIsregistered) {
                        FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onReceive()");
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                        broadcastReceiverIsregistered = false;
                    }
                    // Only color and cielab analyses advance here by themselves. Other analyses
                    // wait for the next-step button, which works once refObtained is set just
                    // below.
                    if(noReagentsToBeWarmedUp) {
                        if(!alreadyGoneToNextStep) {
                            // go directly to next analysis step
                            alreadyGoneToNextStep = true;
                            goToNextStep(true);
                        }
                    }
                }
                else {
                    FileLogger.debug(TAG, "TESTING LED MANAGEMENT: Received the dark");
                    // A reading of exactly two comma-separated parts is joined with a dot. For
                    // example, "12,5" becomes "12.5". Any other count of parts is shown unchanged.
                    if (readValues.split(",").length == 2)
                        readValues = readValues.split(",")[0]+"."+readValues.split(",")[1];
                    executorActivity.setFragmentTitle(readValues);
                    // Cleared after being shown, so getOutputAnalysisData returns null for a step
                    // that ended through the dark path.
                    readValues = "";
                    // Turning the LEDs back on is the last command of the dark sequence; its
                    // delivery is handled by the led_management_on branch.
                    new SendTurnLedsOnMessageTask(getContext()).execute();
                }
                // Set after either branch, which unlocks the next-step button.
                refObtained = true;
            }
            else if (action.equalsIgnoreCase("led_management_off") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: Getting the dark...");
                new SendShootMessageTask(getContext()).execute();
            }
            else if (action.equalsIgnoreCase("led_management_on") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                try {
                    if (progressDialogRef.isShowing()) {
                        progressDialogRef.dismiss();
                    }
                    if (progressDialogDark.isShowing()) {
                        progressDialogDark.dismiss();
                    }
                } catch (Exception ex) {
                    FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                }

                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: Unregistering broadcast receiver.");
                if(broadcastReceiverIsregistered) {
                    FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onReceive()");
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                    broadcastReceiverIsregistered = false;
                }
                if(noReagentsToBeWarmedUp) {
                    if(!alreadyGoneToNextStep) {
                        // go directly to next analysis step
                        alreadyGoneToNextStep = true;
                        goToNextStep(true);
                    }
                }
            }
            else if (action.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // if the message that has not been delivered has been sent by this startup step (and not by the previous one)
                String commandNotDelivered = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String requestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if(requestor.equalsIgnoreCase(classId)) {
                    if(commandNotDelivered.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // The on command is resent for every LED index from 0 to ledCount - 1, not
                        // only for the one that failed.
                        for(int i = 0; i<AppConstants.ledCount; i++) {
                            HashMap<String, String> parameterList = new HashMap<String, String>();
                            parameterList.put("parameter_id", "" + i);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameterList, null, classId);
                        }
                    }
                    else if(commandNotDelivered.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    }
                    else {
                        // Both dialogs are dismissed before alert2 is shown so it is not hidden
                        // behind a non-cancelable progress dialog. The isShowing check keeps
                        // repeated errors from stacking copies of it.
                        try {
                            if (progressDialogRef.isShowing()) {
                                progressDialogRef.dismiss();
                            }
                            if (progressDialogDark.isShowing()) {
                                progressDialogDark.dismiss();
                            }
                        } catch (Exception ex) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }
                        if (alert2 != null) {
                            if (!alert2.isShowing()) {
                                alert2.show();
                            }
                        }
                    }
                }
            }
            else if (action.equalsIgnoreCase("COMMUNICATION_ERROR") &&
                    intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                // if the message that has not been delivered has been sent by this startup step (and not by the previous one)
                String commandNotDelivered = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if(commandNotDelivered.equalsIgnoreCase("led_management_on")) {
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    for(int i = 0; i<AppConstants.ledCount; i++) {
                        HashMap<String, String> parameterList = new HashMap<String, String>();
                        parameterList.put("parameter_id", "" + i);
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameterList, null, classId);
                    }
                }
                else if(commandNotDelivered.equalsIgnoreCase("spectrum")) {
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                }
                else {
                    try {
                        if (progressDialogRef.isShowing()) {
                            progressDialogRef.dismiss();
                        }
                        if (progressDialogDark.isShowing()) {
                            progressDialogDark.dismiss();
                        }
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                    // The static flag stops a second communication error dialog from opening while
                    // one is shown. Dismissing it in any way clears the flag.
                    if (!AppConstants.communicationErrorShown) {
                        AppConstants.communicationErrorShown = true;
                        // The dialog is built on the activity so it can open while this fragment's
                        // own dialogs are closed.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(executorActivity);
                        builder2.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });
                        builder2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppConstants.communicationErrorShown = false;
                            }
                        });
                        builder2.create().show();
                    }
                }
            }
        }
    };

    /**
     * Empty constructor for the fragment framework, which needs one to recreate fragments. It
     * leaves id, params and the other block data null.
     */
    public InitializationFragment() {
    }

    /**
     * Sends one led_management_off command per LED, with parameter_id set to the index as text.
     * For example, with ledCount 3 the ids are "0", "1" and "2". Every delivery of these is
     * handled by the led_management_off branch of the receiver.
     */
    private void sendLedsOffMessage(Context context) {
        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> parameterList = new HashMap<String, String>();
            parameterList.put("parameter_id", "" + i);
            NetworkCommUtils.broadcastNewCommand(context, "led_management_off", parameterList, null, classId);
        }
    }

    /**
     * Same loop as sendLedsOffMessage, with the on command. Its deliveries reach the
     * led_management_on branch, and its failures are resent there.
     */
    private void sendLedsOnMessage(Context context) {
        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> parameterList = new HashMap<String, String>();
            parameterList.put("parameter_id", "" + i);
            NetworkCommUtils.broadcastNewCommand(context, "led_management_on", parameterList, null, classId);
        }
    }

    /**
     * A spectrum request carries no parameters; only the classId tag tells the receiver that it
     * belongs to this step.
     */
    private void sendShootMessage(Context context) {
        NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, classId);
    }

    /**
     * Runs sendLedsOnMessage on a background thread. The Context is the one passed at creation,
     * usually getContext() from the moment the task was started.
     */
    private class SendTurnLedsOnMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendTurnLedsOnMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendLedsOnMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Background wrapper around sendShootMessage, used both for the first spectrum on OK and for
     * the dark after the LEDs are off.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendShootMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Background wrapper around sendLedsOffMessage, started on OK when a new dark is requested.
     */
    private class SendTurnLedsOffMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendTurnLedsOffMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendLedsOffMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Builds this step's result from readValues. Outside test mode it returns null when no values
     * are held, and a StepResult otherwise, optionally also writing files. In test mode it uses a
     * fixed value list. Any exception thrown while building the result makes it return null.
     */
    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        // create analysis results for this startup step
        String FILENAME = "";
        FileLogger.debug(TAG, "Analysis of current step ended");
        StepResult stepResult = null;
        try {
            if(!AppConstants.TEST_MODE) {
                // Empty readValues means that no spectrum result is held, for example after the
                // dark path has shown and cleared it, so no StepResult is produced.
                if("".equals(readValues)) {
                    FileLogger.debug(TAG, "No results received (it means that no sample has been read and, instead, the LEDs have been turned on)");
                    return null;
                }
                else {
                    String[] values = readValues.split(",");
                    // Applies the same two-part rule as the receiver, so "12,5" is stored as
                    // "12.5" before the StepResult is built.
                    if (values.length == 2)
                        readValues = values[0] + "." + values[1];
                    // Passes the spectrum type, values, block id and the "INITIALIZATION_BLOCK"
                    // tag, plus the current time, the T1 label and temperature2. Empty strings and
                    // -1 are given for the other arguments.
                    stepResult = new StepResult(spectrumType, readValues, null, id, "INITIALIZATION_BLOCK", "", "",
                            -1, "", "", -1, System.currentTimeMillis(), "", AppConstants.TEMPERATURE_T1_LABEL, "",
                            AppConstants.temperature2, -1, -1);

                    FileLogger.debug(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);

                    // File output is optional. The acquisition settings are read from shared
                    // preferences, with defaults of exposition 250.0, filter 1, average 25, gain
                    // true, and 0 for each LED.
                    if(AppConstants.SAVE_FILES_ENABLED) {
                        float exposition = sharedPref.getFloat(getActivity().getResources().
                                getString(R.string.exposition_shared_pref), 250.0F);
                        int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                        int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                        boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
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
                        // Header written at the top of both result files: the fragment id, then
                        // one "key: value" line for every setting read above.
                        String note = "experiment name: " + executorActivity.getFragmentId() + "\n" +
                                "exposition: " + exposition + "\n" +
                                "filter: " + filter + "\n" +
                                "average: " + average + "\n" +
                                "gain: " + gain + "\n" +
                                "led1: " + led1 + "\n" +
                                "led2: " + led2 + "\n" +
                                "led3: " + led3 + "\n" +
                                "led4: " + led4 + "\n" +
                                "led5: " + led5 + "\n" +
                                "led6: " + led6 + "\n" +
                                "led7: " + led7 + "\n" +
                                "led8: " + led8 + "\n" +
                                "led9: " + led9 + "\n" +
                                "led10: " + led10 + "\n" +
                                "led11: " + led11 + "\n" +
                                "led12: " + led12 + "\n";

                        // create the result directories if they do not exist yet
                        File appResultsDir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath);
                        if (!appResultsDir.exists()) {
                            appResultsDir.mkdirs();
                        }
                        File appResultsGraphicalParamsDir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
                        if (!appResultsGraphicalParamsDir.exists()) {
                            appResultsGraphicalParamsDir.mkdirs();
                        }


                        // With the ref spectrum type, files use the THIRD_FILE_PREFIX name and the
                        // header gains a "Name: ref" line. Otherwise an error dialog opens whose
                        // OK runs runUnregisterTask, and FILENAME stays empty.
                        if(spectrumType.equalsIgnoreCase(NetworkCommUtils.spectrumTypeRef)) {
                            FILENAME = AppConstants.THIRD_FILE_PREFIX;
                            note += "Name: ref\n";
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.initialization_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            executorActivity.runUnregisterTask();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        // write the read values and their interpolation into files

                        String[] tokens = stepResult.getReadValues().split(",");
                        ArrayList<Float> datapointsFloat = new ArrayList<>();
                        for (String token : tokens) {
                            datapointsFloat.add(Float.parseFloat(token));
                        }
                        // Picks the second file's name from FILENAME: SAMPLE_FILE_NAME maps to the
                        // interpolated sample name, THIRD_FILE_PREFIX to the interpolated ref
                        // name, and any other prefix p to "interpolated_p".
                        File resultFile = new File(appResultsGraphicalParamsDir, FILENAME + ".txt");
                        File resultFile2 = null;
                        if (FILENAME.equals(AppConstants.SAMPLE_FILE_NAME))
                            resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_SAMPLE_FILE_NAME + ".txt");
                        else if (FILENAME.equals(AppConstants.THIRD_FILE_PREFIX))
                            resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_REF_FILE_NAME + ".txt");
                        else
                            resultFile2 = new File(appResultsGraphicalParamsDir, "interpolated_" + FILENAME + ".txt");
                        // Old files are deleted and then created again, so each run replaces the
                        // earlier contents instead of appending to them.
                        try {
                            if (resultFile.exists())
                                resultFile.delete();
                            if (resultFile2.exists())
                                resultFile2.delete();

                            resultFile = new File(appResultsGraphicalParamsDir, FILENAME + ".txt");
                            resultFile.createNewFile();
                            resultFile2 = null;
                            if (FILENAME.equals(AppConstants.SAMPLE_FILE_NAME))
                                resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_SAMPLE_FILE_NAME + ".txt");
                            else if (FILENAME.equals(AppConstants.THIRD_FILE_PREFIX))
                                resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_REF_FILE_NAME + ".txt");
                            else
                                resultFile2 = new File(appResultsGraphicalParamsDir, "interpolated_" + FILENAME + ".txt");
                            resultFile2.createNewFile();

                            // The try-with-resources block closes both writers even if a write
                            // fails. An IOException from it is caught below, and the StepResult is
                            // still returned.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(resultFile);
                                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                                 FileOutputStream fileOutputStream2 = new FileOutputStream(resultFile2);
                                 OutputStreamWriter outputStreamWriter2 = new OutputStreamWriter(fileOutputStream2)) {

                            outputStreamWriter.append(note);
                            outputStreamWriter2.append(note);

                            // The raw values go to the first file, one value per line under the
                            // header.
                            for (int i = 0; i < datapointsFloat.size(); i++) {
                                outputStreamWriter.append(datapointsFloat.get(i) + "\n");
                            }
                            // The second file gets the header and then the corrected values from
                            // computeCorrection, taken from the second list of its result, again
                            // one per line.
                            ArrayList<Float>[] result = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), datapointsFloat);
                            datapointsFloat = result[1];
                            for (int i = 0; i < datapointsFloat.size(); i++) {
                                outputStreamWriter2.append(datapointsFloat.get(i) + "\n");
                            }
                            outputStreamWriter.close();
                            fileOutputStream.close();
                            outputStreamWriter2.close();
                            fileOutputStream2.close();
                            }
                            FileLogger.debug(TAG, "--- Created " + resultFile.getAbsolutePath() + " and " + resultFile2.getAbsolutePath() + " files");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }
            else {
                // Test mode skips the board: a fixed value list is stored in readValues and in the
                // StepResult, and no files are written on this path.
                readValues = "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681";
                stepResult = new StepResult(spectrumType,
                        "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681",
                        null, id, "INITIALIZATION_BLOCK", "", "",
                        -1, "", "", -1, System.currentTimeMillis(), "", AppConstants.TEMPERATURE_T1_LABEL, "",
                        AppConstants.temperature2, -1, -1);

                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);

            }
        }
        catch (Exception e) {
            // Any failure, such as a value that does not parse, ends in null, the same result as
            // having no values.
            e.printStackTrace();
            return null;
        }
        return stepResult;
    }

    /**
     * Main constructor. It passes the listener to the base class and stores the block data. The
     * lint suppression is needed because a fragment with arguments in its constructor is not the
     * form the framework recreates.
     */
    @SuppressLint("ValidFragment")
    public InitializationFragment(AnalysisStepListener analysisStepListener, final String params,
                                  String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(analysisStepListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * These getters and setters only read and replace the stored block data.
     */
    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public void setBlockId(String id) { this.id = id; }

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

    /**
     * Returns null; nothing is built from analysisData in this block.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData analysisData) {
        return null;
    }

    /**
     * Does nothing; this block does not take in earlier analysis data.
     */
    @Override
    public void setData(AnalysisOutputData analysisData) { }

    /**
     * Returns null; this block gives no title of its own.
     */
    @Override
    public String getTitle() { return null; }

    /**
     * Caches the host after attaching. A host that is not an ExecutorActivity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();
    }

    /**
     * Inflates the form, works out the analysis mode, prepares the dialogs and input filters, and,
     * if already visible, wires the OK button. Every later step of the acquisition starts from
     * that button.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layoutView = inflater.inflate(
                R.layout.analysis_block_initialization_fragment, container, false);

        TextView setSampleNumberTV3 = (TextView) layoutView.findViewById(R.id.setSampleNumberTV3);
        goToNextAnalysisStepButton = (Button) layoutView.findViewById(R.id.skipTimerButton);

        // Every '|'-separated entry must contain a ':'. An entry without one throws
        // ArrayIndexOutOfBoundsException when index 1 is read, and a flag that is not "true" in
        // any letter case counts as false.
        currentAnalysisTypes = ((ExecutorActivity) getActivity()).getFragmentSummary();
        analysisTypesToBePerformed = new ArrayList<>();
        for(int i=0; i<currentAnalysisTypes.split("\\|").length; i++) {
            if(Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                analysisTypesToBePerformed.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
            }
        }
        // Color or cielab analyses advance by themselves. Showing "please wait" and hiding the
        // next-step button keeps the user from starting the next step by hand.
        if(analysisTypesToBePerformed.indexOf("color") != -1 || analysisTypesToBePerformed.indexOf("cielab") != -1) {
            noReagentsToBeWarmedUp = true;
            setSampleNumberTV3.setText(getString(R.string.please_wait));
            goToNextAnalysisStepButton.setVisibility(View.GONE);
        }

        // The board error dialog is made here so the receiver can show it later. Its OK button
        // only closes it.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(executorActivity);
        builder2.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert2 = builder2.create();

        fragment = InitializationFragment.this;

        // The shared preferences read here supply the acquisition settings written into the result
        // headers and the flag for taking a new dark.
        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Dialog for the single-spectrum path, shown on OK for color and cielab analyses until the
        // spectrum is handled.
        progressDialogRef = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogRef.setMessage(getString(R.string.please_wait_ref));
        progressDialogRef.setIndeterminate(true);
        progressDialogRef.setCancelable(false);

        // Dialog for the LEDs-off, dark and LEDs-on sequence, dismissed by the receiver when the
        // LEDs are back on.
        progressDialogDark = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogDark.setMessage(getString(R.string.please_wait));
        progressDialogDark.setIndeterminate(true);
        progressDialogDark.setCancelable(false);

        containerLL = (RelativeLayout) layoutView.findViewById(R.id.containerLL);
        initContent = (ScrollView) layoutView.findViewById(R.id.initContent);
        contentSV = (ScrollView) layoutView.findViewById(R.id.content);

        locationDescriptionEditText = (EditText) layoutView.findViewById(R.id.locationDescriptionEditText);
        locationDescriptionEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });

        analysisNameProvidedByTheUserEditText = (EditText) layoutView.findViewById(R.id.analysisNameProvidedByTheUserEditText);
        analysisNameProvidedByTheUserEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });

        vineyardEditText = (EditText) layoutView.findViewById(R.id.vineyardEditText);
        departmentEditText = (EditText) layoutView.findViewById(R.id.departmentEditText);
        farmEditText = (EditText) layoutView.findViewById(R.id.farmEditText);
        warehouseEditText = (EditText) layoutView.findViewById(R.id.warehouseEditText);
        containerNameEditText = (EditText) layoutView.findViewById(R.id.containerNameEditText);
        containerKindEditText = (EditText) layoutView.findViewById(R.id.containerKindEditText);
        containerVolumeEditText = (EditText) layoutView.findViewById(R.id.containerVolumeEditText);
        containerMaterialEditText = (EditText) layoutView.findViewById(R.id.containerMaterialEditText);
        containerFillingDateEditText = (EditText) layoutView.findViewById(R.id.containerFillingDateEditText);
        contentStateEditText = (EditText) layoutView.findViewById(R.id.contentStateEditText);
        contentColorEditText = (EditText) layoutView.findViewById(R.id.contentColorEditText);
        contentKindEditText = (EditText) layoutView.findViewById(R.id.contentKindEditText);
        contentVarietyEditText = (EditText) layoutView.findViewById(R.id.contentVarietyEditText);
        contentQuantityEditText = (EditText) layoutView.findViewById(R.id.contentQuantityEditText);
        contentYearEditText = (EditText) layoutView.findViewById(R.id.contentYearEditText);

        vineyardEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        departmentEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        farmEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        warehouseEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        containerNameEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        containerKindEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        containerVolumeEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        containerMaterialEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        containerFillingDateEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        contentStateEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        contentColorEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        contentKindEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        contentVarietyEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });
        contentQuantityEditText.setFilters(new InputFilter[] { AppConstants.getSampleNameFilter() });

        // One detector is shared by the OK and next-step handlers. It is used only to confirm a
        // single tap, while the handlers do their own press highlighting.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        okButton = (Button) layoutView.findViewById(R.id.okButton);
        // If the page was not visible when the view was built, the OK button gets no listener, and
        // the acquisition cannot be started from this view.
        if (isVisible) {
            okButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tints the button while pressed and clears the tint on release or cancel.
                    // This runs for every touch event, whether or not it turns out to be a tap.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // highlight the pressed button
                            ((Button) v).getBackground().setColorFilter(
                                    AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ((Button) v).getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // On a confirmed tap, OK is disabled first so that a second tap cannot send
                    // the values or start the board sequence again. The keyboard is then hidden if
                    // a view has focus.
                    if (gestureDetector.onTouchEvent(event)) {
                        okButton.setEnabled(false);
                        InputMethodManager inputMethodManager =
                                (InputMethodManager)
                                        executorActivity.getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                        if (executorActivity.getCurrentFocus() != null)
                            inputMethodManager.hideSoftInputFromWindow(
                                    executorActivity.getCurrentFocus()
                                            .getApplicationWindowToken(), 0);

                        // Only the location text is trimmed. The name and the other fields are
                        // passed exactly as typed.
                        final String locationDescription = locationDescriptionEditText.getText().toString().trim();
                        ((ExecutorActivity) getActivity()).setKitType(locationDescription);
                        final String analysisName = analysisNameProvidedByTheUserEditText.getText().toString();
                        ((ExecutorActivity) getActivity()).setDeviceName(analysisName);

                        String vineyard = vineyardEditText.getText().toString();
                        String department = departmentEditText.getText().toString();
                        String farm = farmEditText.getText().toString();
                        String warehouse = warehouseEditText.getText().toString();
                        String containerName = containerNameEditText.getText().toString();
                        String containerKind = containerKindEditText.getText().toString();
                        String containerVolume = containerVolumeEditText.getText().toString();
                        String containerMaterial = containerMaterialEditText.getText().toString();
                        String containerFillingDate = containerFillingDateEditText.getText().toString();
                        String contentState = contentStateEditText.getText().toString();
                        String contentColor = contentColorEditText.getText().toString();
                        String contentKind = contentKindEditText.getText().toString();
                        String contentVariety = contentVarietyEditText.getText().toString();
                        String contentQuantity = contentQuantityEditText.getText().toString();
                        String contentYear = contentYearEditText.getText().toString();

                        ((ExecutorActivity) getActivity()).setFragmentFooter(vineyard);
                        ((ExecutorActivity) getActivity()).setFragmentFlag(department);
                        ((ExecutorActivity) getActivity()).setFragmentHeader(farm);
                        ((ExecutorActivity) getActivity()).setFragmentInfo(warehouse);
                        ((ExecutorActivity) getActivity()).setFragmentLevel(containerName);
                        ((ExecutorActivity) getActivity()).setFragmentNotes(containerKind);
                        ((ExecutorActivity) getActivity()).setFragmentError(containerVolume);
                        ((ExecutorActivity) getActivity()).setFragmentColor(containerMaterial);
                        ((ExecutorActivity) getActivity()).setFragmentAnalysis(containerFillingDate);
                        ((ExecutorActivity) getActivity()).setFragmentSource(contentState);
                        ((ExecutorActivity) getActivity()).setFragmentWarning(contentColor);
                        ((ExecutorActivity) getActivity()).setFragmentHint(contentKind);
                        ((ExecutorActivity) getActivity()).setFragmentCode(contentVariety);
                        ((ExecutorActivity) getActivity()).setFragmentSummary(contentQuantity);
                        ((ExecutorActivity) getActivity()).setFragmentKey(contentYear);

                        // Swaps the form for the content view and the OK button for the next-step
                        // button. The next-step button stays inactive until refObtained is true.
                        contentSV.setVisibility(ScrollView.VISIBLE);
                        initContent.setVisibility(ScrollView.GONE);
                        okButton.setVisibility(Button.GONE);
                        goToNextAnalysisStepButton.setVisibility(Button.VISIBLE);

                        // Color or cielab analyses skip the dark: one spectrum is requested at
                        // once, and its delivery runs the reference path in the receiver.
                        if (analysisTypesToBePerformed.indexOf("color") != -1 || analysisTypesToBePerformed.indexOf("cielab") != -1) {
                            progressDialogRef.show();
                            new SendShootMessageTask(getContext()).execute();
                        } else {
                            // acquire a new dark only if enabled in the preferences
                            if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                    AppConstants.defaultDarkRefresh)) {
                                // The dark sequence is LEDs off, then a spectrum after the off
                                // delivery, then LEDs on after the spectrum delivery, each step
                                // started by the receiver.
                                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                                progressDialogDark.show();
                                new SendTurnLedsOffMessageTask(getContext()).execute();
                            } else {
                                // With no new dark requested, the step is ready at once, so the
                                // next-step button works straight away.
                                refObtained = true;
                                if (noReagentsToBeWarmedUp) {
                                    if(!alreadyGoneToNextStep) {
                                        // go directly to next analysis step
                                        alreadyGoneToNextStep = true;
                                        goToNextStep(true);
                                    }
                                }
                            }
                        }
                        // The next-step button is wired only after OK. A confirmed tap advances
                        // the analysis once, and only after the reference or dark has been
                        // handled.
                        goToNextAnalysisStepButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // highlight the pressed button
                                        ((Button) v).getBackground().setColorFilter(
                                                AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();

                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    if (refObtained) {
                                        if(!alreadyGoneToNextStep) {
                                            // go directly to next analysis step
                                            alreadyGoneToNextStep = true;
                                            goToNextStep(true);
                                        }
                                    }
                                }
                                return true;
                            }
                        });
                        // Writes the lambda files. If getFragmentScore is exactly 280 by
                        // Float.compare, each file holds just 280. Otherwise one file gets
                        // getLambdas and the other gets getWavelengths, one value per line.
                        if(AppConstants.SAVE_FILES_ENABLED) {
                            ArrayList<Float> lambdas = new ArrayList<>();
                            if(Float.compare(280, executorActivity.getFragmentScore()) == 0) {
                                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: inserting only 280 in lambdas.txt file");
                                lambdas.add(280f);
                            }
                            else {
                                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: inserting 256 lambdas in lambdas.txt file");
                                lambdas = AppConstants.getLambdas(getActivity());
                            }
                            File appResultsGraphicalParamsDir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
                            ArrayList<Float> interpolatedLambdas = new ArrayList<>();
                            if(Float.compare(280, executorActivity.getFragmentScore()) == 0) {
                                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: inserting only 280 in interpolatedLambdas.txt file");
                                interpolatedLambdas.add(280f);
                            }
                            else {
                                FileLogger.debug(TAG, "TESTING LED MANAGEMENT: inserting 256 lambdas in interpolatedLambdas.txt file");
                                interpolatedLambdas = AppConstants.getWavelengths();
                            }
                            // if the results directory doesn't exist yet, create it
                            if (!appResultsGraphicalParamsDir.exists()) {
                                appResultsGraphicalParamsDir.mkdirs();
                            }
                            File resultFile = new File(appResultsGraphicalParamsDir, AppConstants.LAMBDAS_FILE_NAME + ".txt");
                            File resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_LAMBDAS_FILE_NAME + ".txt");
                            // Both files are deleted and recreated, so they hold only this run's
                            // values. IOExceptions are printed and do not stop the step.
                            try {
                                if (resultFile.exists())
                                    resultFile.delete();
                                if (resultFile2.exists())
                                    resultFile2.delete();

                                resultFile = new File(appResultsGraphicalParamsDir, AppConstants.LAMBDAS_FILE_NAME + ".txt");
                                resultFile.createNewFile();
                                resultFile2 = new File(appResultsGraphicalParamsDir, AppConstants.INTERPOLATED_LAMBDAS_FILE_NAME + ".txt");
                                resultFile2.createNewFile();

                                FileOutputStream fileOutputStream = new FileOutputStream(resultFile);
                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                                FileOutputStream fileOutputStream2 = new FileOutputStream(resultFile2);
                                OutputStreamWriter outputStreamWriter2 = new OutputStreamWriter(fileOutputStream2);

                                for (int i = 0; i < lambdas.size(); i++) {
                                    outputStreamWriter.append(lambdas.get(i) + "\n");
                                }
                                for (int i = 0; i < interpolatedLambdas.size(); i++) {
                                    outputStreamWriter2.append(interpolatedLambdas.get(i) + "\n");
                                }
                                outputStreamWriter.close();
                                fileOutputStream.close();
                                outputStreamWriter2.close();
                                fileOutputStream2.close();
                                FileLogger.debug(TAG, "--- Created " + resultFile.getAbsolutePath() + " and " + resultFile2.getAbsolutePath() + " files");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Returning true consumes every touch event on OK, so the button's own click
                    // handling does not run.
                    return true;
                }
            });
        }
        return layoutView;
    }

    /**
     * Only the storage request code is handled. A grant does nothing more. A denial, or a
     * cancelled request with empty result arrays, shows a dialog whose OK closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    AlertDialog alert =
                            builder2.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Quit this activity
                                            getActivity().finish();
                                        }
                                    }).create();

                    alert.show();
                }
                return;

            }
        }
    }

    /**
     * Registers the receiver if needed and then broadcasts NOTIFY_LAST_ANSWER_TO_COMMAND tagged
     * with classId. This is the counterpart of the RESET_LAST_ANSWER_TO_COMMAND broadcast sent
     * after a spectrum is handled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN setUserVisibleHint()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;
            FileLogger.debug(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent localIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            localIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);
        }
    }

    /**
     * The receiver is removed before super.onStop(), so no delivery is handled while the fragment
     * is stopped. onResume registers it again.
     */
    @Override
    public void onStop() {
        if(broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }
        super.onStop();

    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * Tracks visibility for onCreateView. The receiver is registered when shown and unregistered
     * when hidden, but unlike onResume no last-answer request is broadcast here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        FileLogger.debug(TAG, "setUserVisibleHint: called.");
        isVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible) {
            FileLogger.debug(TAG, "setUserVisibleHint: Registering broadcast receiver.");
            if(!broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
        }
        else {
            if(broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * The input must be a JSON object, or parsing throws. A member under classId counts as already
     * run; otherwise nothing is found. Both cases only log, and no state of this fragment is
     * changed.
     */
    @Override
    public void recoverPartialAnalysis(String partialAnalysisInJson) {
        super.recoverPartialAnalysis(partialAnalysisInJson);
        FileLogger.debug(TAG, "------------ Recovering status...");
        JsonObject analysisJsonObject = new JsonParser().parse(partialAnalysisInJson).getAsJsonObject();
        // check if this analysis step has been already executed
        if((analysisJsonObject.getAsJsonObject(classId))!=null) {
            FileLogger.debug(TAG, "------------------ Nothing to do.");
        }
        else {
            FileLogger.debug(TAG, "------------------ Status info not found for " + classId);
        }
    }

}
