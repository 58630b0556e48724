package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;

import listeners.AnalysisStepListener;
import app.analysis.AppConstants;
import utils.BoardCommands;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import utils.SampleTag;
import app.db.MainDbDataSource;
import broadcast.LocalBroadcastHelper;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for a photometer numerical-analysis block. It reacts to local broadcasts about board
 * commands, acquires the reference spectrum through LED and spectrum commands, tracks temperature
 * and battery ranges, and edits sample id, dilution factor and name through dialogs.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    private ProgressDialog progressDialog;
    private ExecutorActivity executorActivity;
    private MainDbDataSource datasource;
    private SharedPreferences sharedPref;
    private GestureDetector gestureDetector;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private AlertDialog alert1;
    private AlertDialog alert3;
    private boolean updatingRefDueToTemperature = false;
    /**
     * Range fields hold the raw strings from the broadcasts. "" means no value received yet.
     */
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";
    private String minBattery = "";
    private String maxBattery = "";
    /**
     * Both are "" until a reference is taken. The timestamp stays -1 until then.
     */
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";
    private long timestampWhenRefWasTaken = -1L;
    private long sampleStartingTimestamp = -1L;

    private boolean a2RefAcquiringNow = false;
    private CalibrationSample currentCalibrationSample = null;
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private int analyzedSamples = 0;
    private String currentSampleRefValues = "";
    private Fragment fragment = null;
    private String spectrumType = BoardCommands.defaultSpectrumType;
    /**
     * This tag marks the commands this fragment sends. Replies and errors are matched against it.
     */
    private String classId = "NumericalAnalysisRootFragment";
    private int reReadingSampleIndex = -1;
    /**
     * Starts true, so the first LED reply leads to a reference spectrum request.
     */
    private boolean requestingRef = true;
    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper.
     */
    private Handler handler = new Handler();
    private int interruptedAndResumed = 0;
    private ArrayList<SampleTag> currentCalibrationSampleTagsTemp = new ArrayList<>();
    private String oldSampleName = "";

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private AnalysisStepListener onExperimentStepCompletedListener;
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * The framework re-creates fragments through a no-argument constructor. The values passed here
     * are held only in fields, so that path does not restore them.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisRootFragment(AnalysisStepListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        // The listener is kept here as well as in the superclass.
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Any edit-dataset broadcast simply redraws the dataset view.
     */
    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };


    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageDelivered);
            // The intent must carry MESSAGE_TYPE_DELIVERED. The spectrum and LED branches also
            // need a requestor extra. Replies are matched to classId case-insensitively.
            if (messageDelivered.equalsIgnoreCase("thermo_monitor")) {
                if (AppConstants.thermoMonitorEnabled) {
                    String messageContent = intent.getStringExtra("content");

                    String temperature1 = intent.getStringExtra("temperature1");
                    String temperature2 = intent.getStringExtra("temperature2");


                    // Min and max are kept as strings, with "" meaning no reading yet. Example:
                    // max "21.5" and incoming "22.0" give compare < 0, so max becomes "22.0".
                    // Readings equal to the "not available" text are ignored. Any other value must
                    // parse as a float, or the receiver throws.
                    if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0) {
                            maxTemperature1 = temperature1;
                        }
                    }

                    if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0) {
                            minTemperature1 = temperature1;
                        }
                    }

                    if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0) {
                            maxTemperature2 = temperature2;
                        }
                    }

                    if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                        // T2 range tracking follows the same rules as T1 above.
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0) {
                            minTemperature2 = temperature2;
                        }
                    }

                    // The reference is refreshed only when both the T2 taken with the reference
                    // and the new T2 are real readings. Example: with 25.0 at reference time and
                    // 26.5 now, the delta is 1.5. If the threshold were 1.0, updateRef runs. A
                    // delta equal to the threshold does not trigger it, because the comparison is
                    // strictly greater.
                    if (!"".equals(temperatureT2WhenRefWasTaken)
                            && !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)
                            && !"".equals(temperature2)
                            && !getString(R.string.temperature_not_available).equals(temperature2)) {

                        Float temperatureT2WhenRefWasTakenFloat = Float.parseFloat(temperatureT2WhenRefWasTaken);
                        Float temperature2Float = Float.parseFloat(temperature2);
                        float delta = Math.abs(temperatureT2WhenRefWasTakenFloat.floatValue() - temperature2Float.floatValue());

                        if (Float.compare(delta, AppConstants.warmupTemperatureThreshold) > 0) {

                            FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temperature2 + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + delta + " and is bigger than the threshold " + AppConstants.warmupTemperatureThreshold + " so the ref has to be updated");
                            // the temperature has changed more than the threshold
                            updateRef();
                        }
                    } else {
                        // Only an empty T2 is logged. A "not available" reading, or a missing
                        // reference temperature, skips the check without any trace.
                        if ("".equals(temperature2)) {
                            FileLogger.error("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                        }
                    }


                }
            } else if (messageDelivered.equalsIgnoreCase("device_monitor")) {
                String messageContent = intent.getStringExtra("content");
                // update the battery data
                String batteryStatus = intent.getStringExtra("battery");
                // A missing battery extra leaves min and max unchanged. A present value must parse
                // as a float.
                if (batteryStatus != null) {
                    if ("".equals(maxBattery)) {
                        maxBattery = batteryStatus;
                    } else if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(batteryStatus)) < 0) {
                        maxBattery = batteryStatus;
                    }

                    if ("".equals(minBattery)) {
                        minBattery = batteryStatus;
                    } else if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(batteryStatus)) > 0) {
                        minBattery = batteryStatus;
                    }
                }
            } else if (messageDelivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // this message was sent by this fragment

                // remove the listener for an answer
                Intent removeListenerToExpectedAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // The pending answer is reset before the reply is processed, so a second spectrum
                // reply is not expected for this command.
                LocalBroadcastHelper.getInstance(context).sendBroadcast(removeListenerToExpectedAnswerIntent);

                // These values become the baseline for the warmup check above. Resetting them on
                // every reference makes the next delta measure drift from this reading, not from
                // an earlier one.
                temperatureT1WhenRefWasTaken = AppConstants.defaultTemperature1;
                temperatureT2WhenRefWasTaken = AppConstants.defaultTemperature2;

                timestampWhenRefWasTaken = System.currentTimeMillis();
                FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                // The session id is built once, from the first reference read, as "<serial>_<user
                // uuid>_<reference millis>". If no serial is stored, the id starts with "_". Later
                // references keep the existing id.
                if ("".equals(AppConstants.sessionId)) {
                    // the session id is built when the first ref is read
                    final String userUUID = datasource.getCurrentUser().getUuid();

                    AppConstants.sessionId = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "") + "_" + userUUID + "_" + timestampWhenRefWasTaken;
                    FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + AppConstants.sessionId);
                    // The new session id is persisted at once, so an interrupted analysis resumes
                    // with the same id.
                    saveState();
                } else {
                    FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + AppConstants.sessionId);
                }


                // save the current reference values
                currentSampleRefValues = intent.getStringExtra("READ_VALUES");

                // Exactly one comma is read as a decimal comma, so a single value such as "0,53"
                // becomes "0.53" before it is parsed. Any other count leaves the string as a
                // comma-separated list of values.
                String[] currentSampleRefValuesSplit = currentSampleRefValues.split(",");
                if (currentSampleRefValuesSplit.length == 2) {
                    currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                }

                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received the ref: " + currentSampleRefValues);

                // The backup report is written only when the LEDs are in use and backup is
                // enabled. It runs off the UI thread. Any failure while building or inserting it
                // is swallowed, so the analysis flow below never waits for it and never fails
                // because of it.
                if (!AppConstants.ledsDisabled && AppConstants.backupEnabled) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                int modeInt = executorActivity.getBleConnection().getMode();
                                String mode = "";
                                // Mode codes 0–5 map to fixed labels. Any other code is labelled
                                // "BEER", the same as code 4.
                                switch (modeInt) {
                                    case 0:
                                        mode = "CALIBRATION";
                                        break;
                                    case 1:
                                        mode = "GENERAL";
                                        break;
                                    case 2:
                                        mode = "WINE";
                                        break;
                                    case 3:
                                        mode = "OIL";
                                        break;
                                    case 4:
                                        mode = "BEER";
                                        break;
                                    case 5:
                                        mode = "STRESSED COWS";
                                        break;
                                    default:
                                        mode = "BEER";
                                        break;
                                }
                                ArrayList<Float> readRefValues = new ArrayList<Float>();
                                // Every part must parse as a float. One non-numeric part throws
                                // here, and the exception is caught, so no report is stored for
                                // this reference.
                                String[] currentSampleRefValuesSplitInto = currentSampleRefValues.split(",");
                                for (String aCurrentSampleRefValuesSplitInto : currentSampleRefValuesSplitInto) {
                                    readRefValues.add(Float.parseFloat(aCurrentSampleRefValuesSplitInto));
                                }
                                // Only element [1] of the computed result goes into the report.
                                ArrayList<Float> readValues = AppConstants.computeCorrectedValues(AppConstants.getCalibrationSettings(executorActivity), readRefValues)[1];
                                String readValuesString = "";
                                for (Float aReadValues : readValues) {
                                    readValuesString += aReadValues + ",";
                                }
                                // This strips the trailing separator: [0.1, 0.2] gives "0.1,0.2,"
                                // and then "0.1,0.2". An empty list gives "", and substring(0, -1)
                                // then throws, so no report is inserted.
                                readValuesString = readValuesString.substring(0, readValuesString.length() - 1);
                                String report = AppConstants.buildResultDescription(getActivity(), readValuesString, mode, executorActivity.getStepIndex(), executorActivity.getLotCounter(), executorActivity.getMeasuredValue(), executorActivity.getFragmentWeight(), executorActivity.getCurrentAnalysis(), executorActivity.getReagentLot(), executorActivity.getCalibrationCode(), executorActivity.getSampleLot(), executorActivity.getKitSerial(), executorActivity.getFragmentScore());

                                datasource.insertReport(report, AppConstants.reportType);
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
                // once the ref has been read, I can reset the leds
                FileLogger.debug("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");

                // The LEDs are reset as soon as the reference is in, before deciding whether they
                // are switched on again for the step check.
                AppConstants.resetLeds(executorActivity);

                // when the step check is running the LEDs are turned on again, otherwise the analysis goes on
                if (AppConstants.skipStepCheck || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.stepCheckAnalysisName)) {


                    // Each LED, from 0 to ledCount - 1, gets its own command, so this fragment
                    // receives one led_management_on reply per LED.
                    for (int parameterId = 0; parameterId < AppConstants.ledCount; parameterId++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", parameterId + "");

                        BoardCommands.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);

                    }

                } else {
                    try {
                        // Failure to dismiss the dialog is only logged, so the steps below still
                        // run.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }
                    // updatingRefDueToTemperature is not cleared here, so alert3 appears after
                    // every reference read while it stays set.
                    if (updatingRefDueToTemperature) {
                        alert3.show();
                    }

                    // In serial mode, the sample for the current index is created on first use.
                    // analyzedSamples must be a valid index into currentCalibrationSampleNames, or
                    // get() throws.
                    if (isSerial()) {
                        if (currentCalibrationSample == null) {
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                        }
                        // When the A1 and A2 value lists differ in size, the A2 flag is cleared
                        // and the flow advances one step and one page.
                        if (currentCalibrationSample.getA1Values().size() != currentCalibrationSample.getA2Values().size()) {
                            a2RefAcquiringNow = false;
                            if (!isSerial()) {
                                incrementAnalyzedSamplesNumber();
                            }
                            goToNextStep(false);
                            goToNextPage();
                        }
                    }
                }

            } else if (messageDelivered.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // the leds have been turned on
                // I can now request the spectrum

                // remove the listener for an answer
                Intent removeListenerToExpectedAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastHelper.getInstance(context).sendBroadcast(removeListenerToExpectedAnswerIntent);

                FileLogger.debug("NumericalAnalysisRootFragment", "LEDs reset");
                // The first led_management_on reply, while requestingRef is still true, schedules
                // the reference spectrum. The flag is cleared only when the delayed runnable runs.
                // Any reply that arrives before then schedules one more spectrum request.
                if (requestingRef) {
                    // send the command to request the ref


                    // store the temperatures and the time of the ref
                    temperatureT1WhenRefWasTaken = AppConstants.defaultTemperature1;
                    temperatureT2WhenRefWasTaken = AppConstants.defaultTemperature2;

                    timestampWhenRefWasTaken = System.currentTimeMillis();

                    // task that requests the spectrum
                    Runnable acquireSampleRunnable = new Runnable() {
                        @Override
                        public void run() {
                            BoardCommands.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                            // After this, later LED replies take the else branch below instead of
                            // requesting another reference.
                            requestingRef = false;
                        }
                    };


                    FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + AppConstants.ledSettleDelayMs + " ms before requesting the spectrum...");


                    // wait before requesting a spectrum
                    handler.postDelayed(acquireSampleRunnable, AppConstants.ledSettleDelayMs);
                } else {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }
                    if (updatingRefDueToTemperature) {
                        alert3.show();
                    }

                    if (isSerial()) {
                        if (currentCalibrationSample == null) {
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                        }
                        if (currentCalibrationSample.getA1Values().size() != currentCalibrationSample.getA2Values().size()) {
                            a2RefAcquiringNow = false;
                            if (!isSerial()) {
                                incrementAnalyzedSamplesNumber();
                            }
                            goToNextStep(false);
                            goToNextPage();
                        }
                    }

                }
            } else if (messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // there has been an error for a board command
                String commandThatFailed = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // Board errors are handled only for commands this fragment sent. A failed spectrum
                // is re-requested at once with no retry count kept. Any other failed command
                // closes the progress dialog and shows alert1, but only if it exists and is not
                // already visible.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                    if (commandThatFailed.equalsIgnoreCase("spectrum")) {
                        // the spectrum could not be obtained
                        // request for a spectrum once again

                        FileLogger.error("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                        // This request uses the same requestor tag, so its reply comes back to
                        // this receiver.
                        BoardCommands.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                    } else {

                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        } catch (Exception e) {
                            FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }

                    }
                }

            } else if (messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                // there has been an error in sending a board command
                String commandThatFailed = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                // A failed LED command resends the on command to every LED, not just the one that
                // failed, so more replies than commands may arrive.
                if (commandThatFailed.equalsIgnoreCase("led_management_on")) {
                    // the leds could not be turned on
                    // request to turn the leds on once again

                    FileLogger.error("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");

                    for (int parameterId = 0; parameterId < AppConstants.ledCount; parameterId++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", parameterId + "");

                        BoardCommands.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);

                    }
                } else if (commandThatFailed.equalsIgnoreCase("spectrum")) {
                    // the spectrum could not be obtained
                    // request for a spectrum once again

                    FileLogger.error("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                    // A failed spectrum send is retried immediately, each time it fails, with no
                    // limit.
                    BoardCommands.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                } else {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }

                    // This global flag keeps several communication error dialogs from stacking,
                    // even across fragments. It is cleared only by the OK button.
                    if (!AppConstants.communicationErrorShown) {

                        AppConstants.communicationErrorShown = true;


                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder
                                .setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }

                }

            }

        }
    };

    int indexForCurrentFile = 0;

    /**
     * Shows the sample id dialog for currentCalibrationSample. If that sample is null, the
     * exception is caught by the outer try and no dialog appears.
     */
    private BroadcastReceiver editSampleId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception while building or showing this dialog is only printed.
            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                sampleIdEditText.setFilters(new InputFilter[]{AppConstants.getSampleIdInputFilter()});
                sampleIdEditText.setText(currentCalibrationSample.getSampleId());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                // All dialog buttons follow one pattern: tint on press, clear on release or
                // cancel, and act only when the gesture detector reports a completed gesture.
                // Returning true consumes every event, so no click listener would fire.
                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Removing the id asks for confirmation first. An empty id only shows
                            // a toast.
                            if (!"".equals(currentCalibrationSample.getSampleId())) {
                                // ask for confirmation before removing the sample id
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getActivity().getResources().getString(R.string.delete_sample_id))
                                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                currentCalibrationSample.setSampleId("");
                                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), "");
                                                executorActivity.setCurrentSampleId("");
                                                try {
                                                    if (numericalAnalysisStep8Fragment != null) {
                                                        numericalAnalysisStep8Fragment.updateView();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                                executorActivity.hideSoftKeyboard(cancelButton);
                                                if (alertDialogBuilder.isShowing()) {
                                                    try {
                                                        alertDialogBuilder.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                                        .create()
                                        .show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // This runs for every touch event on the button, including the press and a
                        // tap that was not recognised, not just after a confirmed removal.
                        executorActivity.setFragmentIndex(1);
                        return true;
                    }

                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        // Cancel only hides the keyboard and closes the dialog. It changes no
                        // data.
                        if (gestureDetector.onTouchEvent(event)) {
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }

                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // A double quote is rejected before anything else. An empty id is
                            // rejected too. In both cases the dialog stays open.
                            if (sampleIdEditText.getText().toString().contains("\"")) {

                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();

                            } else if (!sampleIdEditText.getText().toString().equals("")) {

                                // The same text goes to the sample, to the activity entry keyed by
                                // sample name, and to the current id. A failure refreshing step 8
                                // is swallowed, so the dialog still closes.
                                currentCalibrationSample.setSampleId(sampleIdEditText.getText().toString());
                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), sampleIdEditText.getText().toString());
                                executorActivity.setCurrentSampleId(sampleIdEditText.getText().toString());
                                try {
                                    if (numericalAnalysisStep8Fragment != null) {
                                        numericalAnalysisStep8Fragment.updateView();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                executorActivity.hideSoftKeyboard(okButton);
                                if (alertDialogBuilder.isShowing()) {
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                            }
                        }

                        executorActivity.setFragmentIndex(2);
                        return true;
                    }

                });

                alertDialogBuilder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver editDilutionFactor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText dilutionFactorEditText = (EditText) alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);
                dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        // Unlike the sample id, the dilution factor is removed without
                        // confirmation.
                        if (gestureDetector.onTouchEvent(event)) {
                            currentCalibrationSample.setDilutionFactor("");
                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), "");
                            executorActivity.setCurrentDilutionFactor("");
                            try {
                                if (numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }

                        executorActivity.setFragmentIndex(3);
                        return true;
                    }

                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        // Cancel leaves the dilution factor unchanged.
                        if (gestureDetector.onTouchEvent(event)) {
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }

                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // The text is accepted when Float.parseFloat accepts it. "2.5" is
                            // stored as "2.5", while "2,5" shows the invalid toast. The typed
                            // string is stored, not the parsed number.
                            if (!dilutionFactorEditText.getText().toString().equals("")) {
                                try {
                                    // the dilution factor has to be a number
                                    Float.parseFloat(dilutionFactorEditText.getText().toString());
                                    currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());
                                    executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());
                                    executorActivity.setCurrentDilutionFactor(dilutionFactorEditText.getText().toString());
                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            numericalAnalysisStep8Fragment.updateView();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    executorActivity.hideSoftKeyboard(okButton);
                                    if (alertDialogBuilder.isShowing()) {
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // As with the other buttons, the fragment index is set on every touch
                        // event.
                        executorActivity.setFragmentIndex(4);
                        return true;
                    }

                });

                alertDialogBuilder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver editSampleName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // This dialog uses executorActivity as its context, while the other dialogs use
                // getActivity().
                final Dialog alertDialogBuilder = new Dialog(executorActivity);
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                alertDialogBuilder.setCancelable(false);

                TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
                titleTextView.setText(executorActivity.getResources().getString(R.string.sample_name));

                final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                etSampleName.setFilters(new InputFilter[]{AppConstants.getSampleIdInputFilter()});

                // The suggestions are a snapshot of usedSampleNames taken when the dialog opens.
                // Names added later do not appear until it is reopened.
                String[] sampleNamesArray = AppConstants.usedSampleNames.toArray(new String[0]);
                ArrayAdapter<String> sampleNamesHistory = new ArrayAdapter<String>(executorActivity, R.layout.autocomplete_sample_names, sampleNamesArray);
                etSampleName.setAdapter(sampleNamesHistory);

                etSampleName.setText(currentCalibrationSample.getSampleName());

                alertDialogBuilder.setCancelable(false);

                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);
                // Only single-sample renaming is offered here.
                okAllButton.setVisibility(View.GONE);

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        // The keyboard is hidden only when the dialog is showing.
                        if (gestureDetector.onTouchEvent(event)) {

                            if (alertDialogBuilder.isShowing()) {
                                executorActivity.hideSoftKeyboard(cancelButton);
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }

                        }
                        return true;
                    }

                });


                okButton.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // background color changes on press
                                Button btnView = (Button) v;
                                btnView.getBackground().setColorFilter(AppConstants.buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                // background color changes on release
                                Button back = (Button) v;
                                back.getBackground().clearColorFilter();
                                back.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // The name is checked in this order: no double quote, then not empty,
                            // then not already in getCurrentCalibrationSampleNames. The last check
                            // is an exact, case-sensitive match.
                            if (etSampleName.getText().toString().contains("\"")) {

                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();

                            } else if (!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1) {

                                executorActivity.hideSoftKeyboard(okButton);

                                // The rename uses the sample's current name as the key, so it must
                                // run before anything else changes that name.
                                renameDatasetItem(currentCalibrationSample.getSampleName(), etSampleName.getText().toString());

                                if (alertDialogBuilder.isShowing()) {
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else if (etSampleName.getText().toString().equals("")) {
                                Toast.makeText(executorActivity, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(executorActivity, getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                            }

                        }

                        executorActivity.setFragmentIndex(5);
                        return true;
                    }

                });

                // A failure to show this dialog is logged as well as printed.
                try {
                    alertDialogBuilder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
