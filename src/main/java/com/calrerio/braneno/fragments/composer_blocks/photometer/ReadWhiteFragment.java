/*
 * Runs one step of an experiment: it asks the board for a single spectrum and turns the reply into
 * a step result. A tap on the next button starts an AsyncTask that shows a progress dialog that
 * cannot be cancelled and broadcasts a "spectrum" command tagged with this class's id. The local
 * broadcast receiver is registered while the fragment's menu is visible. It takes the reply,
 * resends failed spectrum or LED commands, or shows an error dialog. On success it keeps the
 * comma-separated readings and moves on. getOutputAnalysisData later wraps those readings in a
 * StepResult. It also combines them with earlier dark and reference steps from the host activity
 * and writes raw, absorbance and concentration files.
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;

/**
 * The host activity must be an ExecutorActivity, because onAttach and getOutputAnalysisData cast
 * it to that type.
 */
public class ReadWhiteFragment extends ExperimentBlockFragment {

    private final String TAG = "ReadWhiteFragment";
    private Button bt_next;
    private String params;
    private String graphicalParams;
    /**
     * Block id handed in by the constructor or setBlockId, and copied into every StepResult this
     * fragment builds.
     */
    private String id = null;

    private ProgressDialog progressDialog;
    private AlertDialog alert1;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * Spectrum type stored on the StepResult; nothing in this class reassigns it.
     */
    private String spectrumType = NetworkCommUtils.spectrumTypeBlank;
    /**
     * Comma-separated readings from the last successful spectrum reply. While it is still empty,
     * getOutputAnalysisData returns null outside test mode.
     */
    private String readValues = "";
    /**
     * Holds -1 until getOutputAnalysisData stores the mean of all dark readings here; that method
     * then uses it when per-pixel dark subtraction is turned off.
     */
    float darkAverageValue = -1;
    /**
     * Requestor tag sent with every command. The receiver handles a broadcast only when its
     * requestor extra matches this value case-insensitively, so replies meant for other blocks are
     * ignored.
     */
    private String classId = "ReadWhiteFragment";
    /**
     * Request code that onRequestPermissionsResult matches to decide whether to show the
     * storage-permission dialog.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private GestureDetector gestureDetector;
    private Fragment fragment = null;
    private String bgImageParams;
    private TextView descriptionTextView;
    private ExecutorActivity executorActivity;

    /**
     * Listens for "MESSAGE_DELIVERED" broadcasts. It has three branches: a delivered spectrum, an
     * error message from the board, and a communication error. The branch is chosen by the
     * "MESSAGE_TYPE_DELIVERED" extra and, within each branch, by the command name.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String commandType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            // Success path: the spectrum command was answered for this class.
            if (commandType.equalsIgnoreCase("spectrum")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Broadcasts the reset before reading the values, so a later command does not see
                // this answer as its own.
                Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                readValues = intent.getStringExtra("READ_VALUES");
                FileLogger.debug(TAG, "SPECTRUM command delivered correctly. Received WHITE read values: " + readValues);
                // Unregisters at once, so repeated deliveries cannot call goToNextStep twice.
                // setMenuVisibility(true) registers the receiver again.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                if ( progressDialog != null) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }
                }

                // Re-enables the button that onPreExecute disabled, then hands control to
                // goToNextStep with true.
                bt_next.setEnabled(true);
                goToNextStep(true);
            } else if (commandType.equalsIgnoreCase("MESSAGE_TYPE_ERROR") && intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                String commandSentDelivered = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                if (commandSentDelivered.equalsIgnoreCase("spectrum")) {
                    FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                } else {
                    if (progressDialog != null) {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }
                    }
                    // alert1 exists only after onCreateView has run, and it is shown only if it is
                    // not already on screen.
                    if( alert1 != null && !alert1.isShowing()) {
                        alert1.show();
                    }
                    bt_next.setEnabled(true);
                }
            } else if (commandType.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                String commandSentDelivered = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if (commandSentDelivered.equalsIgnoreCase("led_management_on")) {
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    // Resends "led_management_on" once for each LED index from 0 to ledCount - 1,
                    // passing the index as a string "parameter_id". For example, with ledCount = 3
                    // it sends three commands with "0", "1" and "2".
                    for (int i = 0; i < AppConstants.ledCount; i++) {
                        HashMap<String, Object> params_ = new HashMap<>();
                        params_.put("parameter_id", "" + i);
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params_, null, classId);
                    }
                } else if (commandSentDelivered.equalsIgnoreCase("spectrum")) {
                    FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                } else {
                    if (progressDialog != null) {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }
                    }
                    // communicationErrorShown lives in AppConstants and is shared, so only one
                    // communication-error dialog is open at a time. It is cleared when the
                    // dialog is dismissed in any way.
                    if (!AppConstants.communicationErrorShown) {
                        AppConstants.communicationErrorShown = true;
                        // The OK handler and the dismiss listener both clear the shared flag.
                        // Closing the dialog by back press or an outside tap therefore also allows
                        // the next error dialog.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(executorActivity);
                        builder1.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                AppConstants.communicationErrorShown = false;
                                            }
                                        }
                                );
                        AlertDialog alertDialog1 = builder1.create();
                        alertDialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppConstants.communicationErrorShown = false;
                            }
                        });
                        alertDialog1.show();
                    }
                    bt_next.setEnabled(true);
                }
            }
        }
    };

    /**
     * No-argument constructor for when the framework re-creates the fragment; id, params and the
     * other fields stay null until their setters run.
     */
    public ReadWhiteFragment() {
    }

    /**
     * Stores the block configuration and passes the step listener to ExperimentBlockFragment.
     */
    @SuppressLint("ValidFragment")
    public ReadWhiteFragment(AnalysisStepListener listener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(listener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached so that the dialogs and the progress spinner can use the activity even inside
        // callbacks.
        executorActivity = (ExecutorActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_read_white_fragment, container, false);
        FileLogger.debug(TAG, "I am ReadWhiteFragment and params = " + params);

        // The detector decides which touch sequences count as a tap that sends the spectrum
        // command; SingleTapListener does the classification.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // The board-error dialog is built once here and reused by the receiver; its OK button only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
        alert1 = builder.create();

        fragment = this;

        // Recupero la description
        descriptionTextView = (TextView)view.findViewById(R.id.tv_description);
        // The description is always the blank-step string, whatever the params contain.
        String description = getString(R.string.blank_description);
        descriptionTextView.setText(description);

        bt_next = (Button)view.findViewById(R.id.nextButton);
        // Handles presses by hand: it tints the button on ACTION_DOWN and clears the tint on
        // ACTION_UP or ACTION_CANCEL, then passes every event to the gesture detector.
        bt_next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                // A new SendShootMessageTask starts only when the detector reports the event as
                // handled, so a long press or a drag sends no command.
                boolean tap = gestureDetector.onTouchEvent(event);
                if (tap) {
                    new SendShootMessageTask().execute();
                }
                // Consuming every event keeps the button's own click handling from running; taps
                // reach the board only through the detector above.
                return true;
            }
        });
        // Passes the receiver to the base class. The receiver is actually registered in
        // setMenuVisibility.
        setBroadcastReceiver(mMessageSentToBroker);
        return view;
    }

    /**
     * Runs the spectrum request off the UI thread, while the UI changes happen in onPreExecute.
     * The progress dialog and the disabled button stay as they are until the receiver gets a reply
     * or an error.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(final Void result) {

        }

        /**
         * Runs on the UI thread before doInBackground. The dialog is shown only if the activity is
         * not finishing, because showing a dialog on a finishing activity can fail.
         */
        @Override
        protected void onPreExecute() {
            // Disattivo il pulsante
            bt_next.setEnabled(false);

            //Diminuisco l'opacità dello sfondo e metto una rotella di caricamento
            progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            if( !executorActivity.isFinishing()) {
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            sendShootMessage();
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {

                // A grant needs no action. A denial or an empty result (a cancelled request) shows
                // a dialog whose OK button finishes the host activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // nothing to do

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return;
            }
        }
    }

    @Override
    public void setBlockId(String blockId) {
        id = blockId;
    }

    @Override
    public String getBlockId() {
        return id;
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
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    /**
     * Left empty: this block takes no input data.
     */
    @Override
    public void setData(AnalysisOutputData data) {

    }

    /**
     * Returns null because this block builds no follow-up fragment from data.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData data) {
        return null;
    }

    /**
     * Builds the StepResult for this step. Outside test mode it also computes and, if saving is
     * enabled, writes derived values. It returns null when no readings were received. Any
     * exception, for example a reading that will not parse as a float, is caught below and also
     * gives null.
     */
    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        FileLogger.debug(TAG, "White analysis ended");
        try {
            if( !AppConstants.TEST_MODE) {

                // Empty means no spectrum reply arrived for this fragment, so there is no result
                // to report.
                if (!"".equals(readValues)) {
                    // A reading with exactly two comma-separated parts is joined with a dot, so
                    // "12,5" becomes "12.5". A full spectrum such as "7454,7470,7529" has three or
                    // more parts and is left unchanged.
                    if (readValues.split(",").length == 2) {
                        readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                    }
                    // In live mode the result is labelled "READ_WHITE_BLOCK". Its timestamp comes
                    // from System.currentTimeMillis() at the moment of the call.
                    StepResult analysisData = new StepResult(spectrumType,
                            readValues,
                            null,
                            id,
                            "READ_WHITE_BLOCK",
                            "",
                            "",
                            -1,
                            "",
                            "",
                            -1,
                            System.currentTimeMillis(),
                            "",
                            AppConstants.TEMPERATURE_T1_LABEL,
                            "",
                            AppConstants.temperature2,
                            -1,
                            -1);
                    FileLogger.debug(TAG, "Creating ExperimentAnalysisData for read white block having id " + id);

                    // Creation of output folder
                    File analysisRootDir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath);
                    File analysisReadingsDir = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + AppConstants.currentFilesFolder + "/");
                    // Private preferences supply the acquisition settings that are copied into
                    // every file header below.
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    // Gather experiment parameters from shared preferences
                    float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
                    // Defaults used when a setting was never stored: exposition 250, filter 1,
                    // average 25, gain true.
                    int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                    int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                    boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                    // LED settings are read from fixed keys "led1" to "led12", defaulting to 0,
                    // and are turned into strings only for the header.
                    String led1 = "" + sharedPref.getInt("led1", 0);
                    String led2 = "" + sharedPref.getInt("led2", 0);
                    String led3 = "" + sharedPref.getInt("led3", 0);
                    String led4 = "" + sharedPref.getInt("led4", 0);
                    String led5 = "" + sharedPref.getInt("led5", 0);
                    String led6 = "" + sharedPref.getInt("led6", 0);
                    String led7 = "" + sharedPref.getInt("led7", 0);
                    String led8 = "" + sharedPref.getInt("led8", 0);
                    String led9 = "" + sharedPref.getInt("led9", 0);
                    String led10 = "" + sharedPref.getInt("led10", 0);
                    String led11 = "" + sharedPref.getInt("led11", 0);
                    String led12 = "" + sharedPref.getInt("led12", 0);

                    // Header shared by all six output files: one "key: value" line for each
                    // setting, ending with "Name: blank".
                    String header = "experiment name: " + executorActivity.getFragmentId() + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " +
                            average + "\ngain: " + gain + "\nled1: " + led1 + "\nled2: " + led2 + "\nled3: " + led3 + "\nled4: " + led4 + "\nled5: " + led5 + "\nled6: " + led6 + "\nled7: " + led7 +
                            "\nled8: " + led8 + "\nled9: " + led9 + "\nled10: " + led10 + "\nled11: " + led11  + "\nled12: " + led12 + "\nName: " + "blank" + "\n";

                    // The directories are created only when saving is enabled. The computations
                    // below run either way.
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        if (!analysisRootDir.exists()) {
                            analysisRootDir.mkdirs(); // if analysis root dir does not exist create it (so only at the first analysis)
                        }
                        if (!analysisReadingsDir.exists()) {
                            analysisReadingsDir.mkdirs(); // if analysis readings dir does not exist create it
                        }
                    }

                    // Base name for the raw-spectrum file; ".txt" is added when the file is
                    // opened.
                    String rawNameFile = AppConstants.rawFileName;

                    // Dark and reference readings are collected from all earlier step results. If
                    // several dark steps exist, their values are appended into one list in step
                    // order.
                    ArrayList<Float> mDarkValue = new ArrayList<>();
                    ArrayList<Float> mRefValue = new ArrayList<>();

                    for (StepResult stepAnalysis : ((ExecutorActivity)getActivity()).getStepResults()) {
                        if ( stepAnalysis.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                            String[] darkValues = stepAnalysis.getReadValues().split(",");
                            for (String v : darkValues) {
                                float f = Float.parseFloat(v);
                                mDarkValue.add(f);
                            }
                        } else if ( stepAnalysis.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                            String[] refValues = stepAnalysis.getReadValues().split(",");
                            for (String v : refValues) {
                                float f = Float.parseFloat(v);
                                mRefValue.add(f);
                            }
                        }
                    }

                    // Mean over every collected dark value. With no dark step the sum is 0 over a
                    // size of 0, giving NaN, but the absorbance loop below then runs zero times.
                    float meanDark = 0;
                    for ( int i = 0; i < mDarkValue.size(); i++) {
                        meanDark = meanDark + mDarkValue.get(i);
                    }
                    meanDark = meanDark / mDarkValue.size();

                    // Saved in the field so that the fixed-dark branch of the absorbance loop can
                    // subtract it from every pixel.
                    darkAverageValue = meanDark;

                    // Parses the readings of the result just built; these are the white values
                    // used for the files and the absorbance.
                    String[] finalValues = analysisData.getReadValues().split(",");
                    ArrayList<Float> mFinalValues = new ArrayList<>();

                    for ( String vf : finalValues) {
                        float f = Float.parseFloat(vf);
                        mFinalValues.add(f);
                    }

                    // Saving raw and corrected signals
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        File fileRaw = new File(analysisReadingsDir, rawNameFile + ".txt");
                        File fileProcessed = new File(analysisReadingsDir, AppConstants.processedFileName + ".txt");
                        try {
                            // Any old files are deleted and new empty ones created, so every run
                            // replaces the previous output instead of adding to it.
                            if (fileRaw.exists()) {
                                fileRaw.delete();
                            }
                            if (fileProcessed.exists()) {
                                fileProcessed.delete();
                            }

                            File sddirFileRaw = new File(analysisReadingsDir, rawNameFile + ".txt");
                            sddirFileRaw.createNewFile();
                            File sddirFileProcessed = new File(analysisReadingsDir, AppConstants.processedFileName + ".txt");
                            sddirFileProcessed.createNewFile();

                            FileOutputStream fosR = new FileOutputStream(sddirFileRaw);
                            OutputStreamWriter oswR = new OutputStreamWriter(fosR);
                            FileOutputStream fosP = new FileOutputStream(sddirFileProcessed);
                            OutputStreamWriter oswP = new OutputStreamWriter(fosP);
                            oswR.append(header);
                            oswP.append(header);

                            // The raw file has one float for each line, in the order the board
                            // sent them.
                            for (int j = 0; j < mFinalValues.size(); j++) {
                                oswR.append(mFinalValues.get(j) + "\n");
                            }

                            ArrayList<Float> common = AppConstants.getLambdas(executorActivity);
                            // The processed file holds the second list returned by
                            // computeCorrection, using the wavelength list from getLambdas and the
                            // raw values.
                            common = AppConstants.computeCorrection(common, mFinalValues)[1];

                            for (int j = 0; j < common.size(); j++) {
                                oswP.append(common.get(j) + "\n");
                            }

                            oswR.close();
                            fosR.close();
                            oswP.close();
                            fosP.close();

                            FileLogger.debug(TAG, "--- Created " + sddirFileRaw.getAbsolutePath() + " and " + sddirFileProcessed.getAbsolutePath() + " files");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The loop runs once for each dark value, so mRefValue and mFinalValues need
                    // at least that many entries. A shorter list throws IndexOutOfBoundsException,
                    // which the outer catch turns into null.
                    ArrayList<Float> absorbanceValues = new ArrayList<>();
                    for ( int i = 0; i < mDarkValue.size(); i++) {
                        float refwd, valwd;
                        // When the refresh preference is on (default
                        // AppConstants.defaultDarkRefresh), each pixel's own dark value is
                        // subtracted. Otherwise darkAverageValue is subtracted from every pixel.
                        if ( sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                            refwd = mRefValue.get(i) - mDarkValue.get(i);
                            valwd = mFinalValues.get(i) - mDarkValue.get(i);
                        } else {
                            refwd = mRefValue.get(i) - darkAverageValue;
                            valwd = mFinalValues.get(i) - darkAverageValue;
                        }
                        float abs = 0;
                        // Absorbance is log10 of reference over sample after the dark value is
                        // subtracted. For example, ref 1000, dark 100 and white 190 give 900 / 90
                        // = 10, so absorbance is 1. If either difference is zero or negative, the
                        // value is 0 so that log10 never gets an invalid ratio.
                        if ( refwd > 0 && valwd > 0) {
                            abs = (float)Math.log10(refwd / valwd);
                        }
                        absorbanceValues.add(abs);
                    }

                    // Saving raw and corrected signals
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        // Same delete, create and write sequence as above, applied to the
                        // absorbance values and their corrected form.
                        File fileRaw = new File(analysisReadingsDir, AppConstants.absorbanceFileName + ".txt");
                        File fileProcessed = new File(analysisReadingsDir, AppConstants.absorbanceCorrectedFileName + ".txt");
                        try {
                            if (fileRaw.exists()) {
                                fileRaw.delete();
                            }
                            if (fileProcessed.exists()) {
                                fileProcessed.delete();
                            }
                            File sddirFileRaw = new File(analysisReadingsDir, AppConstants.absorbanceFileName + ".txt");
                            sddirFileRaw.createNewFile();
                            File sddirFileProcessed = new File(analysisReadingsDir, AppConstants.absorbanceCorrectedFileName + ".txt");
                            sddirFileProcessed.createNewFile();

                            FileOutputStream fosR = new FileOutputStream(sddirFileRaw);
                            OutputStreamWriter oswR = new OutputStreamWriter(fosR);
                            FileOutputStream fosP = new FileOutputStream(sddirFileProcessed);
                            OutputStreamWriter oswP = new OutputStreamWriter(fosP);

                            oswR.append(header);
                            oswP.append(header);

                            for (int j = 0; j < absorbanceValues.size(); j++) {
                                oswR.append("" + absorbanceValues.get(j) + "\n");
                            }

                            ArrayList<Float> common = AppConstants.getLambdas(executorActivity);
                            common = AppConstants.computeCorrection(common, absorbanceValues)[1];
                            for (int j = 0; j < common.size(); j++) {
                                oswP.append(common.get(j) + "\n");
                            }
                            oswR.close();
                            fosR.close();
                            oswP.close();
                            fosP.close();

                            FileLogger.debug(TAG, "--- Created " + sddirFileRaw.getAbsolutePath() + " and " + sddirFileProcessed.getAbsolutePath() + " files");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Derived values computed from the absorbance list; they are written to the
                    // concentration files below.
                    ArrayList<Float> concentrationValues = AppConstants.calculateAbsorbances(getActivity(), absorbanceValues);


                    // Saving raw and corrected signals
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        // Third file pair: the concentration values and their corrected form, with
                        // the same header.
                        File fileRaw = new File(analysisReadingsDir, AppConstants.concentrationFileName + ".txt");
                        File fileProcessed = new File(analysisReadingsDir, AppConstants.concentrationCorrectedFileName + ".txt");
                        try {
                            if (fileRaw.exists()) {
                                fileRaw.delete();
                            }
                            if (fileProcessed.exists()) {
                                fileProcessed.delete();
                            }
                            File sddirFileRaw = new File(analysisReadingsDir, AppConstants.concentrationFileName + ".txt");
                            sddirFileRaw.createNewFile();
                            File sddirFileProcessed = new File(analysisReadingsDir, AppConstants.concentrationCorrectedFileName + ".txt");
                            sddirFileProcessed.createNewFile();

                            FileOutputStream fosR = new FileOutputStream(sddirFileRaw);
                            OutputStreamWriter oswR = new OutputStreamWriter(fosR);
                            FileOutputStream fosP = new FileOutputStream(sddirFileProcessed);
                            OutputStreamWriter oswP = new OutputStreamWriter(fosP);

                            oswR.append(header);
                            oswP.append(header);

                            for (int j = 0; j < concentrationValues.size(); j++) {
                                oswR.append(concentrationValues.get(j) + "\n");
                            }
                            ArrayList<Float> common = AppConstants.getLambdas(executorActivity);
                            common = AppConstants.computeCorrection(common, concentrationValues)[1];
                            for (int j = 0; j < common.size(); j++) {
                                oswP.append(common.get(j) + "\n");
                            }
                            oswR.close();
                            fosR.close();
                            oswP.close();
                            fosP.close();

                            FileLogger.debug(TAG, "--- Created " + sddirFileRaw.getAbsolutePath() + " and " + sddirFileProcessed.getAbsolutePath() + " files");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create ExperimentAnalysisData to return
                    return analysisData;
                } else {
                    // Live mode with no readings; the caller receives null instead of a result.
                    return null;
                }
            } else {
                // Test mode skips the board, the preferences and every file. It sets readValues
                // and the result to a fixed sample, labelled "INITIALIZATION_BLOCK" instead of
                // "READ_WHITE_BLOCK".
                readValues = "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681";
                StepResult analysisData = new StepResult( spectrumType,
                                                                        "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681",
                                                                        null,
                                                                        id,
                                                                        "INITIALIZATION_BLOCK",
                                                                        "",
                                                                        "",
                                                                        -1,
                                                                        "",
                                                                        "",
                                                                        -1,
                                                                        System.currentTimeMillis(),
                                                                        "",
                                                                        AppConstants.TEMPERATURE_T1_LABEL,
                                                                        "",
                                                                        AppConstants.temperature2,
                                                                        -1,
                                                                        -1);
                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);
                return analysisData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * Called from doInBackground. It sends the command tagged with classId, so that only this
     * fragment's receiver reacts to the reply.
     */
    private void sendShootMessage() {
        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisibility) {
        super.setMenuVisibility(menuVisibility);
        // The receiver is registered each time the fragment becomes visible. Because a successful
        // spectrum reply unregisters it, this also re-arms it for a later visit.
        if (menuVisibility) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageSentToBroker),
                    new IntentFilter("MESSAGE_DELIVERED")
            );
        }
    }

    @Override
    public void onStop() {
        // Unregisters when the fragment stops, so broadcasts that arrive while it is not visible
        // do not reach it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        super.onStop();
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Reads the saved status as a JSON object and looks for an entry under classId. This block
     * restores no state, so the lookup only decides which message is logged. A status that is not
     * a JSON object throws from getAsJsonObject.
     */
    @Override
    public void recoverPartialAnalysis(String status) {
        super.recoverPartialAnalysis(status);
        FileLogger.debug(TAG, "------------ Recovering status...");
        JsonParser parser = new JsonParser();
        JsonObject jStatus = parser.parse(status).getAsJsonObject();
        JsonObject statusParams = jStatus.getAsJsonObject(classId);
        if( statusParams != null) {
            FileLogger.debug(TAG, "------------------ Nothing to do.");
        } else{
            FileLogger.debug(TAG, "------------------ Status info not found for " + classId);
        }
    }
}
