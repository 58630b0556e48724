package com.calrerio.braneno.fragments.composer_blocks.photometer;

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
import app.db.MainDbDataSource;
import broadcast.LocalBroadcastHelper;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import util.SampleTag;
import java.util.ArrayList;
import java.util.HashMap;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private AlertDialog alert1;
    private AlertDialog alert3;
    private MainDbDataSource datasource;
    private ExecutorActivity executorActivity;
    private GestureDetector gestureDetector;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPref;
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private boolean a2RefAcquiringNow = false;
    private Fragment fragment = null;
    private String spectrumType = NetworkCommUtils.spectrumTypeSample;
    int indexForCurrentFile = 0;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private int reReadingSampleIndex = -1;
    /**
     * Stays true until the delayed spectrum request has been sent. It decides how an
     * led_management_on reply is handled.
     */
    private boolean requestingRef = true;
    /**
     * Bound to the looper of the thread that builds the fragment. The delayed spectrum request
     * runs there.
     */
    private Handler handler = new Handler();
    /**
     * An empty string means no reference has been taken yet. The drift check is skipped until one
     * exists.
     */
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";
    /**
     * Stays -1 until the first reference reply arrives.
     */
    private long timestampWhenRefWasTaken = -1;
    private long sampleStartingTimestamp = -1;
    private boolean updatingRefDueToTemperature = false;
    /**
     * Min/max values are stored as strings, and "" means no valid reading yet. They are compared
     * only after parsing.
     */
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";
    private String minBattery = "";
    private String maxBattery = "";
    private CalibrationSample currentCalibrationSample = null;
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private int analyzedSamples = 0;
    /**
     * Raw reference values from the last spectrum reply, after the comma-to-dot conversion.
     */
    private String currentSampleRefValues = "";
    private int interruptedAndResumed = 0;

    /**
     * Tag sent with every command, matched against the requestor of each reply or error.
     */
    private String classId = "NumericalAnalysisRootFragment";

    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };

    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every delivery must carry MESSAGE_TYPE_DELIVERED; the comparisons below call methods
            // on it.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageType);
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                if (AppConstants.thermoMonitorEnabled) {
                    intent.getStringExtra("content");
                    String temp1 = intent.getStringExtra("temperature1");
                    String temp2 = intent.getStringExtra("temperature2");
                    // Readings equal to the "not available" text are skipped so they never reach
                    // Float.parseFloat. The first valid reading sets both min and max. For
                    // example, max "21.5" and reading "22.0" give compare < 0, so max becomes
                    // "22.0". The original string is kept, not the parsed float.
                    if (!getString(R.string.temperature_not_available).equals(temp1)) {
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temp1;
                        } else {
                            if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temp1)) < 0) {
                                maxTemperature1 = temp1;
                            }
                        }
                    }
                    if (!getString(R.string.temperature_not_available).equals(temp1)) {
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temp1;
                        } else {
                            if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temp1)) > 0) {
                                minTemperature1 = temp1;
                            }
                        }
                    }
                    if (!getString(R.string.temperature_not_available).equals(temp2)) {
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temp2;
                        } else {
                            if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temp2)) < 0) {
                                maxTemperature2 = temp2;
                            }
                        }
                    }
                    if (!getString(R.string.temperature_not_available).equals(temp2)) {
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temp2;
                        } else {
                            if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temp2)) > 0) {
                                minTemperature2 = temp2;
                            }
                        }
                    }
                    // Update the ref when T2 drifted too far from the value it had when the ref was taken
                    if (!"".equals(temperatureT2WhenRefWasTaken) && !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)
                            && !"".equals(temp2) && !getString(R.string.temperature_not_available).equals(temp2)) {
                        Float refTemperatureT2 = Float.parseFloat(temperatureT2WhenRefWasTaken);
                        Float temp2Float = Float.parseFloat(temp2);
                        float diff = Math.abs(refTemperatureT2 - temp2Float);

                        // Float.compare greater than zero means strictly above the threshold; a
                        // drift equal to it does not trigger. For example, ref 30.0 and current
                        // 31.5 give a diff of 1.5. updateRef is called on every reading over the
                        // threshold until the next spectrum reply replaces the T2 snapshot.
                        if (Float.compare(diff, AppConstants.temperatureDiffThreshold) > 0) {
                            FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temp2 + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + diff + " and is bigger than the threshold " + AppConstants.temperatureDiffThreshold + " so the ref has to be updated");
                            updateRef();
                        }
                    } else if ("".equals(temp2)) {
                        FileLogger.error("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                    }
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                // A null battery extra is ignored. Any non-null value must parse as a float.
                if (battery != null) {
                    if ("".equals(maxBattery)) {
                        maxBattery = battery;
                    } else {
                        if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                            maxBattery = battery;
                        }
                    }

                    if ("".equals(minBattery)) {
                        minBattery = battery;
                    } else {
                        if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                            minBattery = battery;
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("spectrum")) {
                // Only spectrum replies tagged with this fragment's classId are handled; replies
                // to other requestors are ignored. The requestor extra must be present.
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    Intent intentInternal = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastHelper.getInstance(context).sendBroadcast(intentInternal);

                    // The snapshot is taken when the reply arrives. T2 becomes the baseline for
                    // the drift check, and the timestamp seeds the session id.
                    temperatureT1WhenRefWasTaken = AppConstants.currentTemperatureT1;
                    temperatureT2WhenRefWasTaken = AppConstants.currentTemperatureT2;
                    timestampWhenRefWasTaken = System.currentTimeMillis();

                    FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                    // The session id is set once, from the first reference, as product serial +
                    // "_" + user uuid + "_" + timestamp (e.g. "SN1_abc_1234"). saveState runs only
                    // when it is newly set.
                    if ("".equals(AppConstants.sessionId)) {
                        String currentUserUuid = datasource.getCurrentUser().getUuid();
                        AppConstants.sessionId = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "") + "_" + currentUserUuid + "_" + timestampWhenRefWasTaken;

                        FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + AppConstants.sessionId);

                        saveState();
                    } else {
                        FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + AppConstants.sessionId);
                    }

                    currentSampleRefValues = intent.getStringExtra("READ_VALUES");
                    // A reply that splits into exactly two parts is treated as one value with a
                    // comma decimal separator, so "0,5" becomes "0.5". Replies with more commas
                    // are kept as a point list.
                    if (currentSampleRefValues.split(",").length == 2) {
                        currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                    }
                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received the ref: " + currentSampleRefValues);

                    // Reference spectra are stored only outside demo mode and when storeRefSpectra
                    // is on.
                    if (!AppConstants.demoMode && AppConstants.storeRefSpectra) {
                        // Parsing, interpolation and the database insert run off the main thread.
                        // The task reads currentSampleRefValues when it runs, not when it is
                        // created.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    int cuvetteType = executorActivity.getBleConnection().getCuvetteType();

                                    // Cuvette codes 0 to 5 map to fixed names. Any other code
                                    // falls back to "BEER", the same as code 4.
                                    String cuvetteTypeForComputation;
                                    if (cuvetteType == 1) {
                                        cuvetteTypeForComputation = "GENERAL";
                                    } else if (cuvetteType == 0) {
                                        cuvetteTypeForComputation = "CALIBRATION";
                                    } else if (cuvetteType == 2) {
                                        cuvetteTypeForComputation = "WINE";
                                    } else if (cuvetteType == 3) {
                                        cuvetteTypeForComputation = "OIL";
                                    } else if (cuvetteType == 4) {
                                        cuvetteTypeForComputation = "BEER";
                                    } else if (cuvetteType == 5) {
                                        cuvetteTypeForComputation = "STRESSED COWS";
                                    } else {
                                        cuvetteTypeForComputation = "BEER";
                                    }

                                    ArrayList<Float> inputFromBoard = new ArrayList<>();
                                    // Every comma-separated point must parse as a float. Otherwise
                                    // the catch below skips the report.
                                    for (String readPoint : currentSampleRefValues.split(",")) {
                                        inputFromBoard.add(Float.parseFloat(readPoint));
                                    }

                                    ArrayList<Float>[] interpolatedAndRemappedSpectrum = AppConstants.interpolateAndRemapSpectrum(AppConstants.getWavelengthCalibration(executorActivity), inputFromBoard);
                                    // Only element 1 of the returned pair goes into the report.
                                    ArrayList<Float> interpolatedSpectrum = interpolatedAndRemappedSpectrum[1];

                                    String interpolatedSpectrumString = "";
                                    for (Float item : interpolatedSpectrum) {
                                        interpolatedSpectrumString += item + ",";
                                    }
                                    // This drops the trailing comma: "1.0,2.0," becomes "1.0,2.0".
                                    // An empty list throws here, and no report is inserted.
                                    interpolatedSpectrumString = interpolatedSpectrumString.substring(0, interpolatedSpectrumString.length() - 1);

                                    String reportJson = AppConstants.buildSpectrumReport(getActivity(), interpolatedSpectrumString, cuvetteTypeForComputation, executorActivity.getStepIndex(), executorActivity.getLotCounter(), executorActivity.getMeasuredValue(), executorActivity.getFragmentWeight(), executorActivity.getCurrentAnalysis(), executorActivity.getReagentLot(), executorActivity.getCalibrationCode(), executorActivity.getSampleLot(), executorActivity.getKitSerial(), executorActivity.getFragmentScore());
                                    datasource.insertReport(reportJson, AppConstants.refSpectrumReportType);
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

                    FileLogger.debug("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");
                    AppConstants.resetLeds(executorActivity);

                    // In the LED path, the reference is not finished here. The step ends when the
                    // led_management_on replies come back. This path runs when LED management is
                    // enabled, or when the current analysis is the LED-managed one.
                    if (!AppConstants.ledManagementEnabled && !(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ledManagedAnalysis))) {
                        try {
                            // Any exception while dismissing is only logged, so the step still
                            // advances.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        // alert3 appears only when this reference was taken because of temperature
                        // drift.
                        if (updatingRefDueToTemperature) {
                            alert3.show();
                        }

                        if (isSerial()) {
                            // The sample is created lazily from the name at index analyzedSamples,
                            // which must be below the size of currentCalibrationSampleNames.
                            if (currentCalibrationSample == null)
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());

                            // The step advances only when the sample's readings and reference
                            // readings differ in count.
                            if (currentCalibrationSample.getReadings().size() != currentCalibrationSample.getRefReadings().size()) {
                                a2RefAcquiringNow = false;
                                if (!isSerial()) {
                                    incrementAnalyzedSamplesNumber();
                                }
                                goToNextStep(false);
                                goToNextPage();
                            }
                        }
                    } else {
                        // Turn the LEDs on one by one
                        for (int ledId = 0; ledId < AppConstants.ledCount; ledId++) {
                            // One command is sent per LED id, from 0 to ledCount - 1, each tagged
                            // with classId. Each reply comes back through the led_management_on
                            // branch.
                            HashMap<String, String> paramsToBeSet = new HashMap<>();
                            paramsToBeSet.put("parameter_id", "" + ledId);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", paramsToBeSet, null, classId);
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                Intent intentInternal = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastHelper.getInstance(context).sendBroadcast(intentInternal);

                FileLogger.debug("NumericalAnalysisRootFragment", "LEDs reset");

                // While requestingRef is true, an LED reply snapshots the temperatures and time
                // and schedules the spectrum request after the warm-up delay. Once that request is
                // sent, the flag is false. The spectrum reply then turns the LEDs on again, and
                // those replies take the else branch, which closes the reference step.
                if (requestingRef) {
                    temperatureT1WhenRefWasTaken = AppConstants.currentTemperatureT1;
                    temperatureT2WhenRefWasTaken = AppConstants.currentTemperatureT2;
                    timestampWhenRefWasTaken = System.currentTimeMillis();

                    Runnable rr = new Runnable() {
                        @Override
                        public void run() {
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                            // The flag is cleared only inside the delayed runnable, so LED replies
                            // arriving during the delay still see it as true.
                            requestingRef = false;
                        }
                    };
                    FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWarmupDelayMs + " ms before requesting the spectrum...");
                    // The delay gives the LEDs time to settle before the reference spectrum is
                    // read.
                    handler.postDelayed(rr, AppConstants.ledWarmupDelayMs);
                } else {
                    // Same completion as the path without LED management: close the progress
                    // dialog, show the drift alert if needed, then advance in serial mode.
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
                        if (currentCalibrationSample == null)
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());

                        if (currentCalibrationSample.getReadings().size() != currentCalibrationSample.getRefReadings().size()) {
                            a2RefAcquiringNow = false;
                            if (!isSerial()) {
                                incrementAnalyzedSamplesNumber();
                            }
                            goToNextStep(false);
                            goToNextPage();
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String messageTypeError = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String messageTypeErrorRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                // A failed spectrum is re-requested at once, with no retry limit. Any other failed
                // command closes the progress dialog and shows alert1, but only if alert1 has been
                // built and is not already showing.
                if (messageTypeErrorRequestor.equalsIgnoreCase(classId)) {
                    if (messageTypeError.equalsIgnoreCase("spectrum")) {
                        FileLogger.error("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null) {
                            if (!alert1.isShowing()) {
                                alert1.show();
                            }
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                String messageTypeErrorRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                // For LED commands, all LEDs are turned on again. A failed spectrum is requested
                // again. Any other command shows the shared communication error dialog.
                if (messageTypeErrorRequestor.equalsIgnoreCase(classId)) {
                    String collectionName = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (collectionName.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");
                        for (int ledId = 0; ledId < AppConstants.ledCount; ledId++) {
                            HashMap<String, String> paramsToBeSet = new HashMap<>();
                            paramsToBeSet.put("parameter_id", "" + ledId);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", paramsToBeSet, null, classId);
                        }
                    } else if (collectionName.equalsIgnoreCase("spectrum")) {
                        FileLogger.error("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        // Only one communication error dialog at a time
                        if (!AppConstants.communicationErrorDialogShown) {
                            // The flag lives in AppConstants and is shared with every screen that
                            // checks it. Only the OK button clears it.
                            AppConstants.communicationErrorDialogShown = true;
                            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder1.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AppConstants.communicationErrorDialogShown = false;
                                }
                            });
                            alertDialogBuilder1.create().show();
                        }
                    }
                }
            }
        }
    };

    /**
     * This dialog edits the current sample's notes and copies them into the activity's selection
     * and left label. It needs currentCalibrationSample to be set. Any exception while building it
     * is caught and nothing is shown.
     */
    private BroadcastReceiver editSampleId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText input = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                input.setFilters(new InputFilter[]{AppConstants.getSampleNameInputFilter()});
                input.setText(currentCalibrationSample.getNotes());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                // Tint on press and clear on release or cancel. The action runs only when
                // gestureDetector reports the event. The listener consumes every event.
                removeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        // Removal asks for confirmation only when notes are set. Otherwise a toast
                        // says there is nothing to remove.
                        if (gestureDetector.onTouchEvent(event)) {
                            if (!"".equals(currentCalibrationSample.getNotes())) {
                                new AlertDialog.Builder(getActivity()).setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        currentCalibrationSample.setNotes("");

                                        executorActivity.setFragmentSelection(currentCalibrationSample.getSampleId(), "");
                                        executorActivity.setLeftSectionLabel("");

                                        try {
                                            if (numericalAnalysisStep8Fragment != null) {
                                                numericalAnalysisStep8Fragment.updateView();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getNotes());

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
                                }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.delete_sample_id)).create().show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // This runs on every touch event the button gets, not only on a detected
                        // tap.
                        executorActivity.setFragmentIndex(1);
                        return true;
                    }
                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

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
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Names containing a double quote are refused before the empty check.
                            if (input.getText().toString().contains("\"")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else {
                                // Empty text is refused with a toast, and the dialog stays open.
                                if (!input.getText().toString().equals("")) {
                                    currentCalibrationSample.setNotes(input.getText().toString());

                                    executorActivity.setFragmentSelection(currentCalibrationSample.getSampleId(), input.getText().toString());
                                    executorActivity.setLeftSectionLabel(input.getText().toString());

                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            numericalAnalysisStep8Fragment.updateView();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getNotes());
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

    /**
     * This dialog edits the current sample's label and copies it into the activity's measurement
     * and left notes.
     */
    private BroadcastReceiver editDilutionFactor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText input = (EditText) alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);
                input.setText(currentCalibrationSample.getLabel());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                removeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Unlike the sample id dialog, removing the dilution factor asks for
                            // no confirmation.
                            currentCalibrationSample.setLabel("");

                            executorActivity.setFragmentMeasurement(currentCalibrationSample.getSampleId(), "");
                            executorActivity.setLeftSectionNotes("");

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
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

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
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if (!input.getText().toString().equals("")) {
                                try {
                                    // Rejects values that are not numbers
                                    Float.parseFloat(input.getText().toString());
                                    currentCalibrationSample.setLabel(input.getText().toString());

                                    executorActivity.setFragmentMeasurement(currentCalibrationSample.getSampleId(), input.getText().toString());
                                    executorActivity.setLeftSectionNotes(input.getText().toString());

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

    /**
     * Renames the current sample. Suggestions come from sampleNameSuggestions, and the "OK all"
     * button is hidden.
     */
    private BroadcastReceiver editSampleName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(executorActivity);
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                alertDialogBuilder.setCancelable(false);

                TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
                titleTextView.setText(executorActivity.getResources().getString(R.string.sample_name));

                final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                etSampleName.setFilters(new InputFilter[]{AppConstants.getSampleNameInputFilter()});

                String[] strarray = AppConstants.sampleNameSuggestions.toArray(new String[0]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(executorActivity, R.layout.autocomplete_sample_names, strarray);
                etSampleName.setAdapter(adapter);
                etSampleName.setText(currentCalibrationSample.getSampleId());

                alertDialogBuilder.setCancelable(false);

                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                ((Button) alertDialogBuilder.findViewById(R.id.okAllButton)).setVisibility(View.GONE);

                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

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
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if (etSampleName.getText().toString().contains("\"")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else {
                                // A new name must be non-empty and absent from
                                // getCurrentCalibrationSampleNames(). Keeping a name that is
                                // already listed there counts as a duplicate.
                                if (!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1) {
                                    executorActivity.hideSoftKeyboard(okButton);

                                    // The rename happens before the dialog closes, so a failed
                                    // dismiss does not undo it.
                                    renameDatasetItem(currentCalibrationSample.getSampleId(), etSampleName.getText().toString());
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
                        }
                        executorActivity.setFragmentIndex(5);
                        return true;
                    }
                });

                // Showing is wrapped on its own so a failure is logged rather than only printed.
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

    private ArrayList<SampleTag> currentCalibrationSampleTagsTemp = new ArrayList<>();

    private String oldSampleName = "";

    private String id;
}
