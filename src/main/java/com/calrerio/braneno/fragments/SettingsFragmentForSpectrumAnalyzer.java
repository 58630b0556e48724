/*
 * Builds a settings panel for a spectrum-analyzer board. It shows values kept in one
 * SharedPreferences file and saves each edit back to that file, and most edits that affect the
 * board also refresh a diagnostics record through MainDbDataSource. Board actions (thermostat
 * control and monitoring, LED on and off, writing and reading the parameter set, firmware info) go
 * out through NetworkCommUtils.broadcastNewCommand tagged with responseTag, usually from a small
 * AsyncTask after the matching buttons are disabled. Answers and errors come back as
 * MESSAGE_DELIVERED local broadcasts, which messageReceiver accepts only for this tag: it
 * re-enables buttons, dismisses the shared progress dialog and shows a snackbar, and batched
 * writes and reads are counted in receivedAnswers until the expected total arrives. prefs must be
 * opened in onCreate before onCreateView fills the views, and the receiver is live only between
 * onStart and onStop.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.braneno.R;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.google.android.material.snackbar.Snackbar;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import java.util.ArrayList;
import com.calrerio.braneno.activities.SpectrumAnalyzerActivity;
import app.analysis.SingleTapListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Settings fragment where you can manage wavelengths coefficients, LEDs, thermostatation and
 * device parameters.
 */
public class SettingsFragmentForSpectrumAnalyzer extends Fragment {
    private final String logTag = "SettingFrgForSpectrumAn";
    private View rootView;
    private RelativeLayout containerLayout;
    private GestureDetector gestureDetector;
    private ImageButton closeButton;
    /**
     * Opened in onCreate from the file named by R.string.preference_file_key. Every view built in
     * onCreateView reads its starting value from here, and every listener writes back here, so it
     * must be set before the view is created.
     */
    SharedPreferences prefs;
    /**
     * Number of write_parameters answers the current write batch waits for. writeAllParameters
     * sets it to BLEMessageDispatcherService.numberOfParameters and writeParameter32 sets it to 1.
     * The write branch of the receiver finishes the batch when receivedAnswers reaches it. Read
     * batches compare against numberOfParameters directly and leave this value alone.
     */
    private int pendingCount = 0;
    /**
     * The write and read batches share this counter. It goes back to 0 when a batch finishes or an
     * error ends the wait, so answers are counted across broadcasts until then.
     */
    private int receivedAnswers = 0;
    /**
     * Values gathered by the current read batch, keyed by parameter id; the TreeMap keeps them in
     * ascending id order. readAllParameters clears it before sending, the receiver fills it, and
     * the whole map goes to AppConstants.saveParameters once every answer has come in. An answer
     * without an id is filed under -1, and a repeated id replaces the earlier value while still
     * counting toward the total.
     */
    private NavigableMap<Integer, String> readParameterValues = new TreeMap<>();

    private ToggleButton thermostatToggle;

    private EditText lowerSpectrumBoundsInput;
    private EditText upperSpectrumBoundsInput;
    private EditText scansInput;
    private ToggleButton colorOnlyToggle;

    private EditText a1Input;
    private EditText b1Input;
    private EditText a2Input;
    private EditText b2Input;
    private EditText b3Input;
    private EditText b4Input;
    private EditText b5Input;

    private Button firstActionButton;
    private Button requestThermostatMonitoringButton;

    private ToggleButton parallelAnalysisToggle;
    private EditText thermostatTemperatureInput;
    private EditText thermostatThresholdInput;
    private EditText warmUpInput;

    private EditText productTypeInput;
    private EditText productSnInput;
    private EditText sensorSnInput;
    private EditText wifiMacInput;
    private EditText bleMacInput;
    private EditText hwVersionInput;
    private EditText firmwareVersionInput;
    private EditText minAppVersionInput;

    private Button turnLedsOnButton;
    private Button turnLedsOffButton;
    private Button advancedLedsManagementButton;
    private Button firmwareVersionButton;

    private TextView led1Value;
    private TextView led2Value;
    private TextView led3Value;
    private TextView led4Value;
    private TextView led5Value;
    private TextView led6Value;
    private TextView led7Value;
    private TextView led8Value;
    private TextView led9Value;
    private TextView led10Value;
    private TextView led11Value;
    private TextView led12Value;

    private Button updateLedValuesButton;
    private Button writeParamsButton;
    private Button readParamsButton;
    /**
     * One non-cancelable, indeterminate dialog shared by every board command. The command helpers
     * show it by posting to the main looper, because they run on AsyncTask worker threads. Only
     * messageReceiver dismisses it, so it stays up until an answer or an error for this tag
     * arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Each ledNPreviousValue holds the PWM text an LED field had before its toggle in the advanced
     * LED dialog set it to "0", so the next tap can put it back. null means nothing is remembered;
     * the toggle then restores "0", and the dialog's Reset button sets all twelve back to null.
     */
    private String led1PreviousValue;
    /**
     * Each ledNButton opens a small dialog that edits only that LED's PWM and saves it under the
     * "ledN" preference; the led2 to led12 pairs below work the same way with their own keys.
     */
    private Button led1Button;
    private String led2PreviousValue;
    private Button led2Button;
    private String led3PreviousValue;
    private Button led3Button;
    private String led4PreviousValue;
    private Button led4Button;
    private String led5PreviousValue;
    private Button led5Button;
    private String led6PreviousValue;
    private Button led6Button;
    private String led7PreviousValue;
    private Button led7Button;
    private String led8PreviousValue;
    private Button led8Button;
    private String led9PreviousValue;
    private Button led9Button;
    private String led10PreviousValue;
    private Button led10Button;
    private String led11PreviousValue;
    private Button led11Button;
    private String led12PreviousValue;
    private Button led12Button;

    /**
     * The a, b and c fields of sets 1 to 4 accept either empty text or exactly 10 characters whose
     * first 3 and last 7 characters both parse as floats. correctionConstantInput has only the
     * length rule, with no numeric check.
     */
    private EditText aCorrectionConstantInput;
    private EditText bCorrectionConstantInput;
    private EditText cCorrectionConstantInput;
    private EditText aCorrectionConstant2Input;
    private EditText bCorrectionConstant2Input;
    private EditText cCorrectionConstant2Input;
    private EditText aCorrectionConstant3Input;
    private EditText bCorrectionConstant3Input;
    private EditText cCorrectionConstant3Input;
    private EditText aCorrectionConstant4Input;
    private EditText bCorrectionConstant4Input;
    private EditText cCorrectionConstant4Input;
    private EditText correctionConstantInput;
    /**
     * The reading mode text is stored exactly as typed. A whole number above 0 also switches
     * AppConstants.ledManagementEnabled on, and anything else switches it off.
     */
    private EditText readingModeInput;

    private ToggleButton newDarkForEachAnalysisToggle;
    private EditText expositionInput;
    /**
     * When checked, the toggle is stored as true, and sendDiagnostics then records the gain as 0.
     * When unchecked, the gain is recorded as 1.
     */
    private ToggleButton gainToggle;
    private EditText filterInput;
    private EditText userTypeInput;
    private Button saveUserTypeButton;
    /**
     * Edited in whole seconds but stored in milliseconds under R.string.request_update_interval.
     */
    private EditText requestUpdateFrequencyInput;
    private ToggleButton autoUploadToggle;

    /**
     * Sent as the requestor with every command from this fragment. Answers and errors carry it
     * back, and the receiver ignores any broadcast whose requestor differs. Answers meant for
     * other screens therefore leave this panel's counters, dialog and buttons untouched.
     */
    private String responseTag = "SettingsFragmentForSpectrumAnalyzer";
    // Handles the board's answers and errors for the commands sent by this fragment
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Runs for every MESSAGE_DELIVERED broadcast and picks a branch by the delivered message
        // type, compared without regard to case. Each branch first checks the requestor against
        // responseTag. It then re-enables the buttons its command disabled, dismisses the progress
        // dialog and, when the layout exists, shows a snackbar with white text.
        // LocalBroadcastManager delivers on the main thread, so the views can be changed here
        // directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below depends on this type, and it is dereferenced without a null
            // check. Each sender of MESSAGE_DELIVERED is therefore expected to set
            // MESSAGE_TYPE_DELIVERED.
            final String deliveredMessageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(logTag, "---- RECEIVED MESSAGE : " + deliveredMessageType);
            if (deliveredMessageType.equalsIgnoreCase("thermo_control")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // A thermostat-control answer is announced again as a
                    // RESET_LAST_ANSWER_TO_COMMAND local broadcast with no extras, before this
                    // screen's own cleanup runs.
                    Intent intent2 = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                    String message = intent.getStringExtra("content");
                    // Only the send-thermostat button comes back here, because ThermoControlTask
                    // disabled only that one button.
                    firstActionButton.setEnabled(true);

                    // Any exception from isShowing or dismiss is logged and swallowed, so the
                    // snackbar below still appears even if the dialog could not be closed.
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    // The snackbar is anchored on containerLayout. When the layout is null, the
                    // buttons are still re-enabled but no message is shown.
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, R.string.thermostatation_parameters_received_by_the_board, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        // The snackbar's text view is looked up by its snackbar_text id only so
                        // that its colour can be forced to white.
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("thermo_monitor")) {
                // The screen's toolbar shows the temperatures; this ends the panel's wait. Board
                // notifications of a temperature come without a requestor.
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                // The tag is the object whose equalsIgnoreCase is called here. A temperature
                // notification with no requestor therefore compares as false instead of
                // dereferencing null.
                if (responseTag.equalsIgnoreCase(requestor)) {
                    // Only the monitoring button and the dialog are restored for this command; no
                    // snackbar is shown, because the temperatures appear elsewhere on the screen.
                    requestThermostatMonitoringButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("led_management_on")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {

                    // These five buttons are the ones disabled by the LED-on, Update LED values
                    // and advanced-dialog actions, so the LED-on answer brings back all of them
                    // together.
                    turnLedsOnButton.setEnabled(true);
                    turnLedsOffButton.setEnabled(true);
                    updateLedValuesButton.setEnabled(true);
                    writeParamsButton.setEnabled(true);
                    readParamsButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, getString((R.string.leds_updated)), Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("led_management_off")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {

                    // An LED-off answer dismisses the dialog and shows the turned-off message. Of
                    // the buttons disabled by the LED-off click, only this one is re-enabled by
                    // this branch.
                    turnLedsOffButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, context.getString(R.string.turned_leds_off), Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("write_parameters")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // Write answers are counted until they match pendingCount. For example, after
                    // a ping-interval change writeParameter32 sets pendingCount to 1, so the first
                    // answer completes the batch. writeAllParameters sets it to
                    // numberOfParameters, so the panel waits for that many answers before anything
                    // is re-enabled.
                    receivedAnswers = receivedAnswers + 1;
                    if (receivedAnswers == pendingCount) {
                        // The counter goes back to 0 before the buttons are re-enabled, so a batch
                        // started from those buttons counts its answers from zero.
                        receivedAnswers = 0;

                        // let's enable all buttons
                        turnLedsOnButton.setEnabled(true);
                        turnLedsOffButton.setEnabled(true);
                        updateLedValuesButton.setEnabled(true);
                        writeParamsButton.setEnabled(true);
                        readParamsButton.setEnabled(true);

                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                        }

                        if (containerLayout != null) {
                            Snackbar snackbar = Snackbar.make(containerLayout, context.getString((R.string.parameters_written_on_the_board)), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("read_parameters")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // Every read answer is counted and its value kept under its id. The batch ends
                    // when the count reaches numberOfParameters, which is the number of requests
                    // readAllParameters sent.
                    receivedAnswers = receivedAnswers + 1;
                    String parameterValue = intent.getStringExtra("parameter_value");
                    // -1 is the fallback when an answer has no parameter_id extra, so its value
                    // ends up under key -1 in the map that is saved.
                    int parameterId = intent.getIntExtra("parameter_id", -1);
                    FileLogger.debug(logTag, "-------- parameterId is " + parameterId+" ; parameterValue is "+parameterValue);
                    readParameterValues.put(parameterId, parameterValue);
                    if (receivedAnswers == BLEMessageDispatcherService.numberOfParameters) {
                        // The complete map is handed to AppConstants.saveParameters before
                        // populateFields runs below, so the save happens first and the refresh of
                        // the fields from prefs comes after it.
                        AppConstants.saveParameters(context, readParameterValues);
                        receivedAnswers = 0;
                        // let's enable all buttons
                        turnLedsOnButton.setEnabled(true);
                        turnLedsOffButton.setEnabled(true);
                        updateLedValuesButton.setEnabled(true);
                        writeParamsButton.setEnabled(true);
                        readParamsButton.setEnabled(true);
                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        // Reloads the LED values, coefficients, correction constants, identity
                        // fields and ping interval from prefs, so the panel reflects the
                        // preferences as they stand after the save.
                        populateFields();
                        if (containerLayout != null) {
                            Snackbar snackbar = Snackbar.make(containerLayout, context.getString((R.string.parameters_read_on_the_board)), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("info")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // The firmware versions for host, Wi-Fi and BLE arrive as separate extras. A
                    // missing extra shows as the text "null" in the snackbar, because Java string
                    // concatenation turns a null reference into that word.
                    String content = intent.getStringExtra("content");
                    String host = intent.getStringExtra("fw_host");
                    String wifi = intent.getStringExtra("fw_wifi");
                    String ble = intent.getStringExtra("fw_ble");
                    // Only the firmware button is restored here, because FirmwareVersionTask
                    // disabled only that button.
                    firmwareVersionButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, "Host: " + host + " ; wifi : " + wifi + " ; BLE : " + ble, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Board-side errors carry the failed command, its requestor and its parameters.
                // Only errors for commands sent with this fragment's tag are handled.
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String errorCommandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                if (errorCommandRequestor.equalsIgnoreCase(responseTag)) {
                    // A failed LED-on is retried for the LED that failed, with the parameters it
                    // was sent with. The dialog and buttons are left unchanged while the retry is
                    // pending.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        // The failed command's parameters come back as a serializable HashMap and
                        // are resent unchanged under the same tag, so the retry's answer or error
                        // returns to this receiver. Each further error of this kind triggers
                        // another resend, while the dialog and buttons stay as they are.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", (HashMap<?, ?>) intent.getSerializableExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS"), null, responseTag);
                    } else {
                        // Any other error ends the wait. The dialog closes, both thermostat
                        // buttons come back, and the shared answer counter is cleared so that a
                        // later batch starts from 0.
                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        firstActionButton.setEnabled(true);
                        requestThermostatMonitoringButton.setEnabled(true);
                        receivedAnswers = 0;
                        if (errorCommand.equalsIgnoreCase("write_parameters")) {
                            // onReceive already runs on the main thread for local broadcasts.
                            // Posting the alert to the main looper defers it until this branch has
                            // finished. The five board buttons stay disabled until the alert's
                            // close button re-enables them.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // getActivity supplies both the alert's context and its
                                    // strings, so the alert can only be built while the fragment
                                    // is still attached to its activity.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                            .setMessage(getActivity().getResources().getString(R.string.parameters_not_written_on_the_board))
                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    turnLedsOnButton.setEnabled(true);
                                                    turnLedsOffButton.setEnabled(true);
                                                    updateLedValuesButton.setEnabled(true);
                                                    writeParamsButton.setEnabled(true);
                                                    readParamsButton.setEnabled(true);
                                                }
                                            }).create().show();

                                }
                            });
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Communication errors carry their command, requestor and parameters under
                // COMMUNICATION_ERROR_ extras instead of the MESSAGE_TYPE_ERROR_ ones, but they
                // pass the same requestor check.
                String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                String errorCommandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                if (errorCommandRequestor.equalsIgnoreCase(responseTag)) {
                    // LED-on gets the same retry of the failed LED here as for board errors.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        FileLogger.error(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        // A failed LED-on is resent here with its own parameters, as in the
                        // board-error branch. The dialog and buttons wait for the retry's answer.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", (HashMap<?, ?>) intent.getSerializableExtra("COMMUNICATION_ERROR_COMMAND_PARAMS"), null, responseTag);
                    } else if (errorCommand.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(logTag, "The board could not get a spectrum. Sending the message again.");
                        // A failed spectrum request is resent with no parameters under this
                        // fragment's tag, so its outcome comes back to this receiver.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, responseTag);
                    } else {
                        // Other communication errors clean up the same way as board errors: the
                        // dialog is dismissed, the thermostat buttons return and the counter is
                        // reset. No write-failure alert is shown in this branch.
                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        firstActionButton.setEnabled(true);
                        requestThermostatMonitoringButton.setEnabled(true);
                        receivedAnswers = 0;

                    }
                }
            }
        }
    };

    /**
     * A PWM value is accepted only between minPwm and maxPwm inclusive, that is 0 to 65535. The
     * same two bounds fill the out-of-range message through getString formatting.
     */
    int minPwm = 0;
    int maxPwm = 65535;
    int pwmStep = 1;

    /**
     * Key for the parameter or LED index in write, read and LED commands. The index is sent as a
     * decimal string, for example "7".
     */
    private static final String WRITE_PARAMETERS_PARAM_KEY = "parameter_id";
    /**
     * Shows the ping interval in decimal, while prefs hold it as a hexadecimal string.
     */
    private EditText pingIntervalInput;

    /**
     * Sends one write_parameters command per parameter id, from 0 to numberOfParameters - 1. It is
     * called from WriteParametersTask.doInBackground, off the UI thread, so the progress dialog is
     * shown by posting to the main looper. The receiver ends the batch when the answers counted
     * reach pendingCount.
     */
    private void writeAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The isShowing check avoids calling show again when an earlier command has
                // already put the shared dialog up.
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // One answer is expected for every write the loop below broadcasts, index 0 to
        // PARAMETERS_COUNT - 1.
        pendingCount = BLEMessageDispatcherService.numberOfParameters;
        // pendingCount is set above before any command goes out, so no answer can be compared with
        // a count left over from an earlier batch. Example: with 3 parameters, the ids "0", "1"
        // and "2" are sent, and the third answer completes the batch.
        for (int i = 0; i < BLEMessageDispatcherService.numberOfParameters; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put(WRITE_PARAMETERS_PARAM_KEY, "" + i);
            NetworkCommUtils.broadcastNewCommand(
                    getActivity(),
                    "write_parameters",
                    params,
                    null,
                    responseTag);
        }
    }

    /**
     * Used by the advanced LED dialog toggles and by Reset to switch a button between its "ON" and
     * "OFF" labels, each with a matching drawable background.
     */
    private void setButtonStyle(Button button, String text, int background_id) {
        button.setText(text);
        button.setBackgroundResource(background_id);
    }

    /**
     * Returns whether Double.parseDouble accepts the text. For example, "1.5e-3" gives true and
     * "1,5" gives false. The coefficient listeners use it so that sendDiagnostics, which parses
     * the stored coefficients again, only ever finds text it can parse.
     */
    private boolean isParsableDouble(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Refreshes the panel from prefs after a completed parameter read, using the same keys and
     * defaults as onCreateView. It runs inside the receiver on the main thread, which is required
     * because it sets view text.
     */
    private void populateFields() {
        led1Value.setText(prefs.getInt("led1", 0) + "");
        led2Value.setText(prefs.getInt("led2", 0) + "");
        led3Value.setText(prefs.getInt("led3", 0) + "");
        led4Value.setText(prefs.getInt("led4", 0) + "");
        led5Value.setText(prefs.getInt("led5", 0) + "");
        led6Value.setText(prefs.getInt("led6", 0) + "");
        led7Value.setText(prefs.getInt("led7", 0) + "");
        led8Value.setText(prefs.getInt("led8", 0) + "");
        led9Value.setText(prefs.getInt("led9", 0) + "");
        led10Value.setText(prefs.getInt("led10", 0) + "");
        led11Value.setText(prefs.getInt("led11", 0) + "");
        led12Value.setText(prefs.getInt("led12", 0) + "");

        // The defaults come from DEFAULT_LAMBDA_COEFFICIENTS: index 0 for A1 and indices 1 to 5
        // for B1 to B5. onCreateView and sendDiagnostics use the same indices.
        a1Input.setText(prefs.getString(getString(R.string.a1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0]));
        b1Input.setText(prefs.getString(getString(R.string.b1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1]));
        b2Input.setText(prefs.getString(getString(R.string.b2_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2]));
        b3Input.setText(prefs.getString(getString(R.string.b3_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3]));
        b4Input.setText(prefs.getString(getString(R.string.b4_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4]));
        b5Input.setText(prefs.getString(getString(R.string.b5_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]));
        // Exposition is a float with default 250.0, so it is always shown with a decimal point,
        // for example "250.0".
        expositionInput.setText(prefs.getFloat(getString(R.string.exposition_shared_pref), 250.0F) + "");
        // Reading mode and all the correction constants default to empty text when nothing has
        // been stored.
        readingModeInput.setText(prefs.getString(getString(R.string.reading_mode_shared_pref), ""));
        correctionConstantInput.setText(prefs.getString(getString(R.string.correction_constant_shared_pref), ""));
        aCorrectionConstantInput.setText(prefs.getString(
                getString(R.string.a_correction_constant_shared_pref), ""
        ));
        bCorrectionConstantInput.setText(prefs.getString(
                getString(R.string.b_correction_constant_shared_pref), ""
        ));
        cCorrectionConstantInput.setText(prefs.getString(
                getString(R.string.c_correction_constant_shared_pref), ""
        ));

        aCorrectionConstant2Input.setText(prefs.getString(
                getString(R.string.a_correction_constant_shared_pref_2), ""
        ));
        bCorrectionConstant2Input.setText(prefs.getString(
                getString(R.string.b_correction_constant_shared_pref_2), ""
        ));
        cCorrectionConstant2Input.setText(prefs.getString(
                getString(R.string.c_correction_constant_shared_pref_2), ""
        ));

        aCorrectionConstant3Input.setText(prefs.getString(
                getString(R.string.a_correction_constant_shared_pref_3), ""
        ));
        bCorrectionConstant3Input.setText(prefs.getString(
                getString(R.string.b_correction_constant_shared_pref_3), ""
        ));
        cCorrectionConstant3Input.setText(prefs.getString(
                getString(R.string.c_correction_constant_shared_pref_3), ""
        ));

        aCorrectionConstant4Input.setText(prefs.getString(
                getString(R.string.a_correction_constant_shared_pref_4), ""
        ));
        bCorrectionConstant4Input.setText(prefs.getString(
                getString(R.string.b_correction_constant_shared_pref_4), ""
        ));
        cCorrectionConstant4Input.setText(prefs.getString(
                getString(R.string.c_correction_constant_shared_pref_4), ""
        ));

        productSnInput.setText(prefs.getString(
                getString(R.string.product_sn_shared_pref), ""
        ));

        sensorSnInput.setText(prefs.getString(
                getString(R.string.sensor_sn_shared_pref), ""
        ));

        bleMacInput.setText(prefs.getString(
                getString(R.string.ble_mac_shared_pref), ""
        ));

        wifiMacInput.setText(prefs.getString(
                getString(R.string.wifi_mac_shared_pref), ""
        ));

        productTypeInput.setText(prefs.getString(
                getString(R.string.product_type_shared_pref), ""
        ));

        hwVersionInput.setText(prefs.getString(
                getString(R.string.hw_version_shared_pref), ""
        ));

        minAppVersionInput.setText(prefs.getString(
                getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""
        ));

        firmwareVersionInput.setText(prefs.getString(
                getString(R.string.current_installed_fw_version_shared_pref), ""
        ));

        // The stored interval is hexadecimal; it is shown in decimal
        String internalPingIntervalTmp = prefs.getString(
                getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval
        );
        // Example: a stored "3c" is shown as "60". Text that is not hexadecimal makes
        // Integer.parseInt throw NumberFormatException out of this method.
        String internalPingInterval = Integer.parseInt(internalPingIntervalTmp, 16) + "";

        pingIntervalInput.setText(internalPingInterval);
    }

    /**
     * Starts a read batch. It shows the dialog by posting from the worker thread, clears the
     * previous values, and then requests each parameter id from 0 to numberOfParameters - 1.
     * pendingCount is not touched, because the read branch compares against numberOfParameters
     * directly.
     */
    private void readAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // Clearing first keeps values from an earlier batch out of the map that is saved when this
        // batch completes.
        readParameterValues.clear();
        for (int i = 0; i < BLEMessageDispatcherService.numberOfParameters; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put(WRITE_PARAMETERS_PARAM_KEY, "" + i);
            NetworkCommUtils.broadcastNewCommand(
                    getActivity(),
                    "read_parameters",
                    params,
                    null,
                    responseTag);
        }
    }

    /**
     * Asks the board for its firmware info, with no parameters. The info branch of the receiver
     * shows the host, Wi-Fi and BLE versions and re-enables the firmware button.
     */
    private void requestInfo(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // The context argument is not used for the broadcast; the activity is passed instead, as
        // in most other helpers.
        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "info",
                null,
                null,
                responseTag
        );
    }

    /**
     * Requests thermostat monitoring, with no parameters. The thermo_monitor branch re-enables the
     * monitoring button and dismisses the dialog when an answer tagged for this fragment arrives.
     */
    private void requestThermoMonitor() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "thermo_monitor",
                null,
                null,
                responseTag
        );
    }

    /**
     * Sends one led_management_off command per LED index, from 0 to AppConstants.ledCount - 1.
     * Unlike the parameter helpers, it passes the task's context rather than getActivity() to the
     * broadcast.
     */
    private void turnLedManagementOff(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put(WRITE_PARAMETERS_PARAM_KEY, "" + i);
            NetworkCommUtils.broadcastNewCommand(
                    context,
                    "led_management_off",
                    params,
                    null,
                    responseTag);
        }
    }

    /**
     * Sends one led_management_on command per LED index, from 0 to ledCount - 1. Each command
     * carries only the index. The Update and advanced-dialog paths save the new PWM values to
     * prefs and call applyDiagnosticsSettings before they start this batch.
     */
    private void turnLedManagementOn(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put(WRITE_PARAMETERS_PARAM_KEY, "" + i);
            NetworkCommUtils.broadcastNewCommand(
                    context,
                    "led_management_on",
                    params,
                    null,
                    responseTag);
        }
    }

    /**
     * Builds the thermo_control command from prefs, not from the text fields, so a temperature or
     * threshold typed without pressing Enter or Done is not sent. Example: enabled, target 30 and
     * threshold 2 give the parameters enable "1", target "30" and threshold "2".
     */
    private void sendThermoControl() {
        boolean thermoEnable = prefs.getBoolean(
                getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT);
        int thermoTarget = prefs.getInt(
                getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT);
        int thermoThreshold = prefs.getInt(
                getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT);

        HashMap<String, String> params = new HashMap<>();
        // The enable flag is sent as "1" or "0" rather than as a Boolean string.
        params.put("enable", thermoEnable ? "1" : "0");
        params.put("target", "" + thermoTarget);
        params.put("threshold", "" + thermoThreshold);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "thermo_control",
                params,
                null,
                responseTag
        );
    }

    /**
     * Collects calibration and device settings from prefs and AppConstants and passes them to
     * MainDbDataSource.updateDiagnostics, then logs them and shows a toast. The listeners that
     * call it save their value first. Both commit and apply update the in-memory preferences
     * immediately, so the fresh value is read here either way.
     */
    private void sendDiagnostics() {
        MainDbDataSource mainDbSource = new MainDbDataSource(
                getActivity().getApplicationContext());

        // Each coefficient is parsed and joined with commas, which normalises its text. Example:
        // stored "2" and "0.5" become "2.0,0.5". A stored value that does not parse would throw
        // NumberFormatException; the isParsableDouble check in the coefficient listeners keeps
        // such text out of prefs.
        String lambdasCoeff = Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.a1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0]))
                + ","
                + Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.b1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1]))
                + ","
                + Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.b2_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2]))
                + ","
                + Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.b3_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3]))
                + ","
                + Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.b4_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4]))
                + ","
                + Double.parseDouble(prefs.getString(
                getActivity().getString(R.string.b5_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]));
        boolean thermoActive = prefs.getBoolean(
                getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT);
        int thermoTemperature = prefs.getInt(
                getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT);
        int thermoThreshold = prefs.getInt(
                getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT);
        // The thermostat flag is turned into 1 or 0 for updateDiagnostics.
        int d = thermoActive ? 1 : 0;

        // The twelve LED PWMs are joined in LED order with commas and no trailing comma, for
        // example "100,0,0,0,0,0,0,0,0,0,0,200".
        String ledPWMs =
                prefs.getInt("led1", 0) + "" + ","
                        + prefs.getInt("led2", 0) + "" + ","
                        + prefs.getInt("led3", 0) + "" + ","
                        + prefs.getInt("led4", 0) + "" + ","
                        + prefs.getInt("led5", 0) + "" + ","
                        + prefs.getInt("led6", 0) + "" + ","
                        + prefs.getInt("led7", 0) + "" + ","
                        + prefs.getInt("led8", 0) + "" + ","
                        + prefs.getInt("led9", 0) + "" + ","
                        + prefs.getInt("led10", 0) + "" + ","
                        + prefs.getInt("led11", 0) + "" + ","
                        + prefs.getInt("led12", 0) + "";

        // AppConstants.getLambdas returns a raw ArrayList. Its items are joined with commas in
        // their string form, and an empty list gives an empty string.
        ArrayList wavelengths = AppConstants.getLambdas(getActivity());
        String strWavelengths = "";
        for (int i = 0; i < wavelengths.size(); i++) {
            strWavelengths += wavelengths.get(i);
            if (i < wavelengths.size() - 1) {
                strWavelengths += ",";
            }
        }
        FileLogger.debug("SettingFrgForSpectrumAn", "lambdas = " + strWavelengths);
        String hamamtsu = prefs.getString(
                getActivity().getResources().getString(R.string.hamamtsu_shared_pref),
                AppConstants.HAMAMATSU_DEFAULT);
        // These values are read with the same keys and defaults that the fields use, so the record
        // matches what the panel shows: exposition 250.0, filter 1 and average 25.
        float exposition
                = prefs.getFloat(
                getActivity().getResources().getString(R.string.exposition_shared_pref),
                250.0F);
        int filter
                = prefs.getInt(
                getActivity().getResources().getString(R.string.filter_shared_pref),
                1);
        int average
                = prefs.getInt(
                getActivity().getResources().getString(R.string.average_shared_pref),
                25);
        // Gain is inverted: a checked gain toggle (true) is recorded as 0, and an unchecked one as
        // 1.
        int gain
                = prefs.getBoolean(
                getActivity().getResources().getString(R.string.gain_shared_pref),
                true) ? 0 : 1;
        String productSn = prefs.getString(
                getActivity().getResources().getString(R.string.product_sn_shared_pref),
                "");
        String sensorSn = prefs.getString(
                getActivity().getResources().getString(R.string.sensor_sn_shared_pref),
                "");
        String bleMac = prefs.getString(
                getActivity().getResources().getString(R.string.ble_mac_shared_pref),
                "");
        String wifiMac = prefs.getString(
                getActivity().getResources().getString(R.string.wifi_mac_shared_pref),
                "");
        // The ping interval goes into the record in its stored hexadecimal form, for example "3c",
        // not the decimal value shown in the field.
        String internalPingInterval = prefs.getString(
                getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval);

        // AppConstants.darkSpectrum is passed as it currently stands; this class never reads it
        // from prefs or stores it there.
        mainDbSource.updateDiagnostics(lambdasCoeff, d, thermoTemperature + "", thermoThreshold + "",
                AppConstants.darkSpectrum, ledPWMs, hamamtsu, strWavelengths, exposition, filter, average, gain,
                productSn, sensorSn, bleMac, wifiMac, internalPingInterval);

        FileLogger.debug("SettingFrgForSpectrumAn", "------------ Updating diagnostics:\n"
                + "------------ lambdasCoefficients = " + lambdasCoeff + "\n"
                + "------------ thermostationStatus = " + d + "\n"
                + "------------ thermostatationTemperature = " + thermoTemperature + "\n"
                + "------------ thermostatationThreshold = " + thermoThreshold + "\n"
                + "------------ dark = " + AppConstants.darkSpectrum + "\n"
                + "------------ ledsPWMs = " + ledPWMs + "\n"
                + "------------ Internal ping interval = " + internalPingInterval );

        Toast.makeText(getActivity(), getString(R.string.hamamatsu_toast),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a single parameter, id 32, after a ping-interval change. Setting pendingCount to 1
     * lets the receiver finish on the first write answer. It is called from
     * PingIntervalTask.doInBackground, so the dialog is shown by posting to the main looper.
     */
    private void writeParameter32(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // pendingCount is set before the command is sent, so the answer is compared against 1 and
        // not against a count left from a full write batch.
        pendingCount = 1;

        HashMap<String, String> params = new HashMap<>();
        params.put(WRITE_PARAMETERS_PARAM_KEY, "32");
        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "write_parameters",
                params,
                null,
                responseTag);
    }

    /**
     * Opens the preferences before the view is built. onCreateView reads every starting value from
     * prefs, and onCreate always runs before onCreateView in the fragment lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }


    /**
     * Disables the firmware button on the UI thread in onPreExecute, then sends the info request
     * from a worker thread. The receiver's info branch re-enables the button and shows the
     * versions, so onPostExecute has nothing left to do.
     */
    private class FirmwareVersionTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public FirmwareVersionTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            firmwareVersionButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... args) {

            requestInfo(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs turnLedManagementOn off the UI thread with the context given at construction. The click
     * handlers disable the board buttons themselves before executing it, so onPreExecute is empty.
     */
    private class LedsOnTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public LedsOnTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... args) {

            turnLedManagementOn(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs turnLedManagementOff off the UI thread. The LED-off click handler has already disabled
     * the board buttons, and the LED-off answer branch restores the LED-off button.
     */
    private class LedsOffTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public LedsOffTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... args) {

            turnLedManagementOff(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs writeAllParameters off the UI thread. The write button's click handler disables buttons
     * first, and the receiver re-enables them when the batch completes or the failure alert is
     * closed.
     */
    private class WriteParametersTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public WriteParametersTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... args) {

            writeAllParameters(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Started after a valid ping interval has been saved, it writes parameter 32 alone, with an
     * expected answer count of 1.
     */
    private class PingIntervalTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public PingIntervalTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... args) {

            writeParameter32(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs readAllParameters off the UI thread. The read branch re-enables the buttons, saves the
     * values and refreshes the fields once every parameter has answered.
     */
    private class ReadParametersTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public ReadParametersTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... args) {

            readAllParameters(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Inflates the layout, builds the shared progress dialog, and binds each control to its
     * preference key with the listener that saves it. Several handlers refer to buttons assigned
     * further down, such as turnLedsOnButton. This works because handlers run only after this
     * method has returned and every field is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings_for_spectrum_analyzer_details, container, false);
        // The single-tap detector decides when a touch counts as a press for the close button and
        // the advanced LED dialog buttons, which use touch listeners instead of click listeners.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.containerLL);
        closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        // Gives press feedback by tinting the background on down and clearing the tint on up or
        // cancel. Returning true claims every event, so the button's own click handling never runs
        // and the tap test below is the only trigger.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        ImageButton button = (ImageButton) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton button = (ImageButton) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                // A tap hides the panel through the host activity. The cast requires the host to
                // be a SpectrumAnalyzerActivity.
                if (gestureDetector.onTouchEvent(event)) {
                    ((SpectrumAnalyzerActivity) getActivity()).hideSettingsFragment();
                }
                return true;
            }
        });

        // Built once per view with setCancelable(false), so Back and outside taps cannot close it.
        // Only the dismiss calls in the receiver close it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getActivity().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        updateLedValuesButton = (Button) rootView.findViewById(R.id.updateLedValues);
        updateLedValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the twelve PWM values shown in the LED text views. If any of them is not
                // an integer, the catch shows the not-an-integer toast, and none of the steps
                // after the parsing run.
                try {

                    // These local ints shadow the TextView fields of the same names, so the views
                    // are reached through SettingsFragmentForSpectrumAnalyzer.this.
                    int led1Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led1Value.getText().toString());
                    int led2Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led2Value.getText().toString());
                    int led3Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led3Value.getText().toString());
                    int led4Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led4Value.getText().toString());
                    int led5Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led5Value.getText().toString());
                    int led6Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led6Value.getText().toString());
                    int led7Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led7Value.getText().toString());
                    int led8Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led8Value.getText().toString());
                    int led9Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led9Value.getText().toString());
                    int led10Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led10Value.getText().toString());
                    int led11Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led11Value.getText().toString());
                    int led12Value = Integer.parseInt(SettingsFragmentForSpectrumAnalyzer.this.led12Value.getText().toString());

                    // Every value must lie between minPwm and maxPwm inclusive. For example, 65535
                    // passes, while 65536 or -1 fails the whole set.
                    if ((led1Value >= minPwm && led1Value <= maxPwm) &&
                            (led2Value >= minPwm && led2Value <= maxPwm) &&
                            (led3Value >= minPwm && led3Value <= maxPwm) &&
                            (led4Value >= minPwm && led4Value <= maxPwm) &&
                            (led5Value >= minPwm && led5Value <= maxPwm) &&
                            (led6Value >= minPwm && led6Value <= maxPwm) &&
                            (led7Value >= minPwm && led7Value <= maxPwm) &&
                            (led8Value >= minPwm && led8Value <= maxPwm) &&
                            (led9Value >= minPwm && led9Value <= maxPwm) &&
                            (led10Value >= minPwm && led10Value <= maxPwm) &&
                            (led11Value >= minPwm && led11Value <= maxPwm) &&
                            (led12Value >= minPwm && led12Value <= maxPwm)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("led1", led1Value);
                        editor.putInt("led2", led2Value);
                        editor.putInt("led3", led3Value);
                        editor.putInt("led4", led4Value);
                        editor.putInt("led5", led5Value);
                        editor.putInt("led6", led6Value);
                        editor.putInt("led7", led7Value);
                        editor.putInt("led8", led8Value);
                        editor.putInt("led9", led9Value);
                        editor.putInt("led10", led10Value);
                        editor.putInt("led11", led11Value);
                        editor.putInt("led12", led12Value);
                        // commit writes synchronously, so the new values are on disk before
                        // applyDiagnosticsSettings and sendDiagnostics run.
                        editor.commit();
                        AppConstants.applyDiagnosticsSettings(getActivity());
                        sendDiagnostics();
                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }
                    updateLedValuesButton.setEnabled(false);
                    turnLedsOnButton.setEnabled(false);
                    turnLedsOffButton.setEnabled(false);
                    writeParamsButton.setEnabled(false);
                    readParamsButton.setEnabled(false);

                    // LedsOnTask sends one LED-on command per index; the LED-on answer branch
                    // re-enables the five buttons disabled just above.
                    LedsOnTask ledManagementOnTask = new SettingsFragmentForSpectrumAnalyzer.LedsOnTask((getContext()));
                    ledManagementOnTask.execute();


                } catch (Exception e) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_not_integer_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        writeParamsButton = (Button) rootView.findViewById(R.id.writeParamsOnTheBoard);
        writeParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // AppConstants.connectedToDevice gates the write. When it is false, only a
                // not-connected snackbar is shown and nothing is sent.
                if (AppConstants.connectedToDevice) {

                    // These stay disabled until the write branch of the receiver has seen the full
                    // batch, or until the write-failure alert is closed.
                    writeParamsButton.setEnabled(false);
                    updateLedValuesButton.setEnabled(false);
                    WriteParametersTask settingsTask = new SettingsFragmentForSpectrumAnalyzer.WriteParametersTask((getContext()));
                    settingsTask.execute();
                } else {

                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
        });

        readParamsButton = (Button) rootView.findViewById(R.id.readParamsOnTheBoard);
        readParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The read also requires a connection. The read branch re-enables all five board
                // buttons once numberOfParameters answers have arrived.
                if (AppConstants.connectedToDevice) {

                    writeParamsButton.setEnabled(false);
                    readParamsButton.setEnabled(false);
                    updateLedValuesButton.setEnabled(false);

                    ReadParametersTask getSettingsTask = new SettingsFragmentForSpectrumAnalyzer.ReadParametersTask((getContext()));
                    getSettingsTask.execute();

                } else {

                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
        });

        expositionInput = (EditText) rootView.findViewById(R.id.expositionEditText);
        expositionInput.setTextColor(Color.BLACK);
        // The default here is the int 250 widened to float, so a fresh install shows "250.0".
        expositionInput.setText("" + prefs.getFloat(getString(R.string.exposition_shared_pref), 250));

        expositionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Like every editor listener below, this one reacts to an Enter key event or the
                // Done action and ignores any other IME action. Returning false leaves the
                // editor's own handling of the action in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String expositionInputText = expositionInput.getText().toString();
                    if (!"".equals(expositionInputText)) {

                        float expositionValue = Float.parseFloat(expositionInputText);
                        // The accepted range is 100 to 2000 inclusive: for example, 99.5 is
                        // rejected and 2000 is accepted. The limits passed to the message are the
                        // same numbers as floats.
                        if (expositionValue >= 100 && expositionValue <= 2000) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat(getString(R.string.exposition_shared_pref), Float.parseFloat(expositionInputText));
                            editor.apply();
                            // Diagnostics are refreshed after apply, which has already updated the
                            // in-memory preferences, so the record shows the new exposition.
                            sendDiagnostics();
                            Toast.makeText(getActivity(), getString(R.string.exposition_toast), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.exposition_limits_wrong, 100f, 2000f), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        readingModeInput = (EditText) rootView.findViewById(R.id.readingModeEditText);
        readingModeInput.setTextColor(Color.BLACK);
        readingModeInput.setText(prefs.getString(getString(R.string.reading_mode_shared_pref), ""));

        readingModeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String readingModeInputText = readingModeInput.getText().toString();

                    // The text is saved and reported to diagnostics before it is parsed, so any
                    // text, including non-numeric text, is stored exactly as entered.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.reading_mode_shared_pref), readingModeInputText);
                    editor.apply();
                    sendDiagnostics();

                    try {
                        // A whole number above 0 turns ledManagementEnabled on. 0, negative
                        // numbers and non-numeric text such as "" or "a" turn it off; for example,
                        // "2" gives true and "0" gives false.
                        int mode = Integer.parseInt(readingModeInputText);
                        AppConstants.ledManagementEnabled = (mode > 0) ?  true : false;
                        FileLogger.debug("SettingFrgForSpectrumAn", "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + AppConstants.ledManagementEnabled);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppConstants.ledManagementEnabled = false;
                        FileLogger.debug("SettingFrgForSpectrumAn", "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + AppConstants.ledManagementEnabled);
                    }
                    FileLogger.debug("SettingFrgForSpectrumAn", "The reading mode is '" + readingModeInputText + "' so TURN_ONLY_SPECIFICS_LEDS_ON is " + AppConstants.ledManagementEnabled);
                    Toast.makeText(getActivity(), getString(R.string.reading_mode_toast), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        correctionConstantInput = (EditText) rootView.findViewById(R.id.correctionConstantEditText);
        correctionConstantInput.setTextColor(Color.BLACK);
        correctionConstantInput.setText(prefs.getString(getString(R.string.correction_constant_shared_pref), ""));

        correctionConstantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String correctionConstantInputText = correctionConstantInput.getText().toString();
                    // Empty text is accepted and stored, which clears the constant. Any other text
                    // must be exactly 10 characters; for example, "12345" is rejected with the
                    // wrong-constant toast and nothing is saved.
                    if ((!"".equals(correctionConstantInputText) && correctionConstantInputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.correction_constant_shared_pref), correctionConstantInputText);
                        editor.apply();
                        sendDiagnostics();

                        // The new text is also put into AppConstants.correctionConstant, so code
                        // reading that static field sees the same value as prefs.
                        AppConstants.correctionConstant = correctionConstantInputText;
                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        aCorrectionConstantInput = (EditText) rootView.findViewById(R.id.correctionConstantEditTextA);
        aCorrectionConstantInput.setTextColor(Color.BLACK);
        aCorrectionConstantInput.setText(prefs.getString(getString(R.string.a_correction_constant_shared_pref), ""));

        aCorrectionConstantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String aCorrectionConstantInputText = aCorrectionConstantInput.getText().toString();
                    // Same length rule as the plain constant. Empty text skips the numeric check
                    // below and is stored as it is.
                    if ((!"".equals(aCorrectionConstantInputText) && aCorrectionConstantInputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            // both parts must be numeric, otherwise the format is rejected
                            if (!"".equals(aCorrectionConstantInputText)) {
                                // Example: "0.51.23456" splits into "0.5" and "1.23456" and is
                                // accepted. "ab1.234567" fails on "ab1" and goes to the catch,
                                // which shows the wrong-format toast and saves nothing.
                                Float rVal = Float.parseFloat(aCorrectionConstantInputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(aCorrectionConstantInputText.substring(3, 10));
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.a_correction_constant_shared_pref), aCorrectionConstantInputText);
                            editor.apply();
                            sendDiagnostics();

                            // The static field takes the text only after the save, so prefs and
                            // AppConstants.aCorrectionConstant hold the same value after this
                            // branch.
                            AppConstants.aCorrectionConstant = aCorrectionConstantInputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        bCorrectionConstantInput = (EditText) rootView.findViewById(R.id.correctionConstantEditTextB);
        bCorrectionConstantInput.setTextColor(Color.BLACK);
        bCorrectionConstantInput.setText(prefs.getString(getString(R.string.b_correction_constant_shared_pref), ""));

        // Checks the b constant of set 1 exactly like the a constant: empty, or 10 characters
        // split 3 and 7 that both parse as floats. On success the value goes to prefs, to
        // diagnostics and to AppConstants.bCorrectionConstant.
        bCorrectionConstantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String bCorrectionConstantInputText = bCorrectionConstantInput.getText().toString();

                    if ((!"".equals(bCorrectionConstantInputText) && bCorrectionConstantInputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(bCorrectionConstantInputText)) {
                                // Float.parseFloat also accepts forms such as "1e2" or "NaN", so
                                // those pass the numeric check whenever they fill the 3- or
                                // 7-character slot.
                                Float rVal = Float.parseFloat(bCorrectionConstantInputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(bCorrectionConstantInputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.b_correction_constant_shared_pref), bCorrectionConstantInputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.bCorrectionConstant = bCorrectionConstantInputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        cCorrectionConstantInput = (EditText) rootView.findViewById(R.id.correctionConstantEditTextC);
        cCorrectionConstantInput.setTextColor(Color.BLACK);
        cCorrectionConstantInput.setText(prefs.getString(getString(R.string.c_correction_constant_shared_pref), ""));

        // The c constant of set 1 follows the same rules. A failed parse leaves both the stored
        // value and AppConstants.cCorrectionConstant unchanged.
        cCorrectionConstantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String cCorrectionConstantInputText = cCorrectionConstantInput.getText().toString();
                    if ((!"".equals(cCorrectionConstantInputText) && cCorrectionConstantInputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(cCorrectionConstantInputText)) {
                                Float rVal = Float.parseFloat(cCorrectionConstantInputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(cCorrectionConstantInputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.c_correction_constant_shared_pref), cCorrectionConstantInputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.cCorrectionConstant = cCorrectionConstantInputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        aCorrectionConstant2Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextA_2);
        aCorrectionConstant2Input.setTextColor(Color.BLACK);
        aCorrectionConstant2Input.setText(prefs.getString(getString(R.string.a_correction_constant_shared_pref_2), ""));

        // The a constant of set 2 is stored under a_correction_constant_shared_pref_2 and copied
        // to AppConstants.aCorrectionConstant2 after the same empty-or-10-character and two-part
        // float checks.
        aCorrectionConstant2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String aCorrectionConstant2InputText = aCorrectionConstant2Input.getText().toString();
                    if ((!"".equals(aCorrectionConstant2InputText) && aCorrectionConstant2InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(aCorrectionConstant2InputText)) {
                                Float rVal = Float.parseFloat(aCorrectionConstant2InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(aCorrectionConstant2InputText.substring(3, 10));
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.a_correction_constant_shared_pref_2), aCorrectionConstant2InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.aCorrectionConstant2 = aCorrectionConstant2InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        bCorrectionConstant2Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextB_2);
        bCorrectionConstant2Input.setTextColor(Color.BLACK);
        bCorrectionConstant2Input.setText(prefs.getString(getString(R.string.b_correction_constant_shared_pref_2), ""));

        // The b constant of set 2 is checked the same way. A 10-character text such as
        // "1234567890" passes, because both "123" and "4567890" parse as floats.
        bCorrectionConstant2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String bCorrectionConstant2InputText = bCorrectionConstant2Input.getText().toString();
                    if ((!"".equals(bCorrectionConstant2InputText) && bCorrectionConstant2InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(bCorrectionConstant2InputText)) {
                                Float rVal = Float.parseFloat(bCorrectionConstant2InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(bCorrectionConstant2InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.b_correction_constant_shared_pref_2), bCorrectionConstant2InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.bCorrectionConstant2 = bCorrectionConstant2InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        cCorrectionConstant2Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextC_2);
        cCorrectionConstant2Input.setTextColor(Color.BLACK);
        cCorrectionConstant2Input.setText(prefs.getString(getString(R.string.c_correction_constant_shared_pref_2), ""));

        // The c constant of set 2. The wrong-length toast and the wrong-format toast are different
        // messages, so the user can tell the two failures apart.
        cCorrectionConstant2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String cCorrectionConstant2InputText = cCorrectionConstant2Input.getText().toString();
                    if ((!"".equals(cCorrectionConstant2InputText) && cCorrectionConstant2InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(cCorrectionConstant2InputText)) {
                                Float rVal = Float.parseFloat(cCorrectionConstant2InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(cCorrectionConstant2InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.c_correction_constant_shared_pref_2), cCorrectionConstant2InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.cCorrectionConstant2 = cCorrectionConstant2InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        aCorrectionConstant3Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextA_3);
        aCorrectionConstant3Input.setTextColor(Color.BLACK);
        aCorrectionConstant3Input.setText(prefs.getString(getString(R.string.a_correction_constant_shared_pref_3), ""));

        // The a constant of set 3 is stored under a_correction_constant_shared_pref_3 and copied
        // to AppConstants.aCorrectionConstant3. Empty text clears both.
        aCorrectionConstant3Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String aCorrectionConstant3InputText = aCorrectionConstant3Input.getText().toString();
                    if ((!"".equals(aCorrectionConstant3InputText) && aCorrectionConstant3InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(aCorrectionConstant3InputText)) {
                                Float rVal = Float.parseFloat(aCorrectionConstant3InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(aCorrectionConstant3InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.a_correction_constant_shared_pref_3), aCorrectionConstant3InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.aCorrectionConstant3 = aCorrectionConstant3InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        bCorrectionConstant3Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextB_3);
        bCorrectionConstant3Input.setTextColor(Color.BLACK);
        bCorrectionConstant3Input.setText(prefs.getString(getString(R.string.b_correction_constant_shared_pref_3), ""));

        // The b constant of set 3 uses the same checks. Diagnostics are refreshed only when the
        // value is actually saved.
        bCorrectionConstant3Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String bCorrectionConstant3InputText = bCorrectionConstant3Input.getText().toString();
                    if ((!"".equals(bCorrectionConstant3InputText) && bCorrectionConstant3InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(bCorrectionConstant3InputText)) {
                                Float rVal = Float.parseFloat(bCorrectionConstant3InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(bCorrectionConstant3InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.b_correction_constant_shared_pref_3), bCorrectionConstant3InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.bCorrectionConstant3 = bCorrectionConstant3InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        cCorrectionConstant3Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextC_3);
        cCorrectionConstant3Input.setTextColor(Color.BLACK);
        cCorrectionConstant3Input.setText(prefs.getString(getString(R.string.c_correction_constant_shared_pref_3), ""));

        // The c constant of set 3. An 11-character text is refused by the length check before any
        // parsing is attempted.
        cCorrectionConstant3Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String cCorrectionConstant3InputText = cCorrectionConstant3Input.getText().toString();
                    if ((!"".equals(cCorrectionConstant3InputText) && cCorrectionConstant3InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(cCorrectionConstant3InputText)) {
                                Float rVal = Float.parseFloat(cCorrectionConstant3InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(cCorrectionConstant3InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.c_correction_constant_shared_pref_3), cCorrectionConstant3InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.cCorrectionConstant3 = cCorrectionConstant3InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        aCorrectionConstant4Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextA_4);
        aCorrectionConstant4Input.setTextColor(Color.BLACK);
        aCorrectionConstant4Input.setText(prefs.getString(getString(R.string.a_correction_constant_shared_pref_4), ""));

        // The a constant of set 4 is stored under a_correction_constant_shared_pref_4 and copied
        // to AppConstants.aCorrectionConstant4 after the usual checks.
        aCorrectionConstant4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String aCorrectionConstant4InputText = aCorrectionConstant4Input.getText().toString();
                    if ((!"".equals(aCorrectionConstant4InputText) && aCorrectionConstant4InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(aCorrectionConstant4InputText)) {
                                Float rVal = Float.parseFloat(aCorrectionConstant4InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(aCorrectionConstant4InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.a_correction_constant_shared_pref_4), aCorrectionConstant4InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.aCorrectionConstant4 = aCorrectionConstant4InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        bCorrectionConstant4Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextB_4);
        bCorrectionConstant4Input.setTextColor(Color.BLACK);
        bCorrectionConstant4Input.setText(prefs.getString(getString(R.string.b_correction_constant_shared_pref_4), ""));

        // The b constant of set 4 uses the same empty-or-10-character and two-part float rules as
        // every other a, b and c constant.
        bCorrectionConstant4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String bCorrectionConstant4InputText = bCorrectionConstant4Input.getText().toString();
                    if ((!"".equals(bCorrectionConstant4InputText) && bCorrectionConstant4InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(bCorrectionConstant4InputText)) {
                                Float rVal = Float.parseFloat(bCorrectionConstant4InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(bCorrectionConstant4InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.b_correction_constant_shared_pref_4), bCorrectionConstant4InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.bCorrectionConstant4 = bCorrectionConstant4InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        cCorrectionConstant4Input = (EditText) rootView.findViewById(R.id.correctionConstantEditTextC_4);
        cCorrectionConstant4Input.setTextColor(Color.BLACK);
        cCorrectionConstant4Input.setText(prefs.getString(getString(R.string.c_correction_constant_shared_pref_4), ""));

        // The c constant of set 4, the last of the twelve. Like the others, it is also refreshed
        // by populateFields after a parameter read.
        cCorrectionConstant4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String cCorrectionConstant4InputText = cCorrectionConstant4Input.getText().toString();
                    if ((!"".equals(cCorrectionConstant4InputText) && cCorrectionConstant4InputText.length()!=10)) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();

                    } else {

                        try {

                            if (!"".equals(cCorrectionConstant4InputText)) {
                                Float rVal = Float.parseFloat(cCorrectionConstant4InputText.substring(0, 3));
                                Float ghVal = Float.parseFloat(cCorrectionConstant4InputText.substring(3, 10));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.c_correction_constant_shared_pref_4), cCorrectionConstant4InputText);
                            editor.apply();
                            sendDiagnostics();

                            AppConstants.cCorrectionConstant4 = cCorrectionConstant4InputText;
                            Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                            Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        userTypeInput = (EditText) rootView.findViewById(R.id.userTypeEditText);
        userTypeInput.setTextColor(Color.BLACK);
        userTypeInput.setText(prefs.getString(getString(R.string.user_type_shared_pref), AppConstants.defaultUserType));

        saveUserTypeButton = (Button) rootView.findViewById(R.id.saveUserType);
        // The user type is saved only when non-empty, and without a diagnostics refresh. Its
        // default comes from AppConstants.defaultUserType.
        saveUserTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userTypeInputText = userTypeInput.getText().toString();
                if (!"".equals(userTypeInputText)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.user_type_shared_pref), userTypeInputText);
                    editor.apply();

                    Toast.makeText(getActivity(), getString(R.string.user_type_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });

        scansInput = (EditText) rootView.findViewById(R.id.scansEditText);
        scansInput.setTextColor(Color.BLACK);
        // The scans field is stored under the average key, which is the value sendDiagnostics
        // reports as average with default 25.
        scansInput.setText("" + prefs.getInt(getString(R.string.average_shared_pref), 25));

        scansInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String scansInputText = scansInput.getText().toString();
                    if (!"".equals(scansInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(getString(R.string.average_shared_pref), Integer.parseInt(scansInputText));
                        editor.apply();
                        // The diagnostics refresh runs after apply, so the record picks up the new
                        // average.
                        sendDiagnostics();
                        Toast.makeText(getActivity(), getString(R.string.scans_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        pingIntervalInput = (EditText) rootView.findViewById(R.id.pingIntervalEditText);
        pingIntervalInput.setTextColor(Color.BLACK);
        // the ping interval is stored as a hexadecimal string
        int pingIntervalCurrentValue = (int) Long.parseLong(prefs.getString(getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval), 16);
        pingIntervalInput.setText("" + pingIntervalCurrentValue);

        pingIntervalInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String pingIntervalInputText = pingIntervalInput.getText().toString();
                    if (!"".equals(pingIntervalInputText)) {

                        int pingIntervalIntValue = Integer.parseInt(pingIntervalInputText);
                        // Only 5 to 120 inclusive pass, since the test is > 4 and < 121. For
                        // example, 4 and 121 are rejected with the wrong-interval toast.
                        if (pingIntervalIntValue > 4 && pingIntervalIntValue < 121 ) {

                            // Integer.toHexString writes lowercase digits without padding: 60
                            // becomes "3c", 5 becomes "5" and 120 becomes "78".
                            String pingIntervalHexStringValue = Integer.toHexString(pingIntervalIntValue);
                            FileLogger.debug("SettingFrgForSpectrumAn", "pingIntervalIntValue = " + pingIntervalIntValue + " ; pingIntervalHexStringValue = " + pingIntervalHexStringValue);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.internal_ping_interval_shared_pref), pingIntervalHexStringValue);
                            editor.apply();
                            sendDiagnostics();

                            // After saving, the value is pushed to the board by PingIntervalTask
                            // as parameter 32, and its answer is counted against a pendingCount of
                            // 1.
                            PingIntervalTask settingsTask = new SettingsFragmentForSpectrumAnalyzer.PingIntervalTask((getContext()));
                            settingsTask.execute();

                            Toast.makeText(getActivity(), getString(R.string.internal_ping_interval_toast), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.wrong_internal_ping_interval_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        filterInput = (EditText) rootView.findViewById(R.id.filterEditText);
        filterInput.setTextColor(Color.BLACK);
        filterInput.setText("" + prefs.getInt(getString(R.string.filter_shared_pref), 1));

        filterInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String filterInputText = filterInput.getText().toString();
                    if (!"".equals(filterInputText)) {

                        int filterValue = Integer.parseInt(filterInputText);

                        // Only odd values are saved: 1, 3 and 5 pass, while 2 and 0 are rejected.
                        // A negative odd value also passes, because, for example, -3 % 2 is -1,
                        // which is not 0.
                        if (filterValue%2!=0) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(getString(R.string.filter_shared_pref), Integer.parseInt(filterInputText));
                            editor.apply();
                            sendDiagnostics();

                            Toast.makeText(getActivity(), getString(R.string.filter_toast), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.filter_odd_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        gainToggle = (ToggleButton) rootView.findViewById(R.id.toggleButtonGain);
        // The gain default is true, which sendDiagnostics records as 0.
        gainToggle.setChecked(prefs.getBoolean(getString(R.string.gain_shared_pref), true));
        gainToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                // The toggle's checked state has already changed when onClick runs, so isChecked
                // gives the new state to store.
                editor.putBoolean(getString(R.string.gain_shared_pref), gainToggle.isChecked());
                editor.apply();
                sendDiagnostics();
                Toast.makeText(getActivity(), getString(R.string.gain_toast), Toast.LENGTH_SHORT).show();
            }
        });

        String[] pwmLabels = new String[((maxPwm - minPwm) / pwmStep) + 1];
        for (int i = minPwm; i <= maxPwm; i += pwmStep) {
            pwmLabels[i / pwmStep] = String.valueOf(i);
        }

        // Each LED view starts from its "ledN" int preference, default 0. sendDiagnostics,
        // populateFields and the advanced dialog read the same keys.
        led1Value = (TextView) rootView.findViewById(R.id.tVLed1);
        led1Value.setText("" + prefs.getInt("led1", 0));

        led1Button = (Button) rootView.findViewById(R.id.led1);
        // A new pwm_editor dialog is built on every click. requestWindowFeature is called before
        // setContentView because Android accepts window features only before content is added.
        led1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            // The typed PWM must be an integer between minPwm and maxPwm. A
                            // non-integer and an out-of-range value both show the out-of-range
                            // toast and keep the dialog open. Example: "300" is saved, while "-5"
                            // and "70000" are refused.
                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led1", ledPwm);
                                // commit makes the value durable before applyDiagnosticsSettings
                                // and sendDiagnostics read it. The view is then refreshed from
                                // prefs rather than from the typed text, so "0300" is displayed as
                                // "300".
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led1Value.setText("" + prefs.getInt("led1", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led2Value = (TextView) rootView.findViewById(R.id.tVLed2);
        led2Value.setText("" + prefs.getInt("led2", 0));

        led2Button = (Button) rootView.findViewById(R.id.led2);
        // LED 2's editor applies the same integer and range rules, saves under "led2" and
        // refreshes led2Value only after a valid save.
        led2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led2", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led2Value.setText("" + prefs.getInt("led2", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led3Value = (TextView) rootView.findViewById(R.id.tVLed3);
        led3Value.setText("" + prefs.getInt("led3", 0));

        led3Button = (Button) rootView.findViewById(R.id.led3);
        // LED 3's editor is built fresh on each click, so a value typed and refused earlier does
        // not carry over to the next opening.
        led3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led3", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led3Value.setText("" + prefs.getInt("led3", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led4Value = (TextView) rootView.findViewById(R.id.tVLed4);
        led4Value.setText("" + prefs.getInt("led4", 0));

        led4Button = (Button) rootView.findViewById(R.id.led4);
        // LED 4's editor: a valid value is committed, applied to the diagnostics settings and
        // reported before led4Value is updated from prefs.
        led4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led4", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led4Value.setText("" + prefs.getInt("led4", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led5Value = (TextView) rootView.findViewById(R.id.tVLed5);
        led5Value.setText("" + prefs.getInt("led5", 0));

        led5Button = (Button) rootView.findViewById(R.id.led5);
        // LED 5's editor stays open after any refusal, so the user can correct the value without
        // reopening it.
        led5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led5", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led5Value.setText("" + prefs.getInt("led5", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led6Value = (TextView) rootView.findViewById(R.id.tVLed6);
        led6Value.setText("" + prefs.getInt("led6", 0));

        led6Button = (Button) rootView.findViewById(R.id.led6);
        // LED 6's editor: an empty field fails Integer.parseInt and shows the out-of-range toast,
        // the same message as a value outside the range.
        led6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led6", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led6Value.setText("" + prefs.getInt("led6", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led7Value = (TextView) rootView.findViewById(R.id.tVLed7);
        led7Value.setText("" + prefs.getInt("led7", 0));

        led7Button = (Button) rootView.findViewById(R.id.led7);
        // LED 7's editor writes only "led7"; the other eleven preferences are left untouched.
        led7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led7", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led7Value.setText("" + prefs.getInt("led7", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });


        led8Value = (TextView) rootView.findViewById(R.id.tVLed8);
        led8Value.setText("" + prefs.getInt("led8", 0));

        led8Button = (Button) rootView.findViewById(R.id.led8);
        // LED 8's editor uses the same minPwm and maxPwm fields as the bulk paths, so both kinds
        // of edit share one range.
        led8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led8", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led8Value.setText("" + prefs.getInt("led8", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led9Value = (TextView) rootView.findViewById(R.id.tVLed9);
        led9Value.setText("" + prefs.getInt("led9", 0));

        led9Button = (Button) rootView.findViewById(R.id.led9);
        // LED 9's editor: a value of exactly 0 is valid and is stored as 0.
        led9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led9", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led9Value.setText("" + prefs.getInt("led9", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led10Value = (TextView) rootView.findViewById(R.id.tVLed10);
        led10Value.setText("" + prefs.getInt("led10", 0));

        led10Button = (Button) rootView.findViewById(R.id.led10);
        // LED 10's editor refreshes its view from the saved preference, so the view always matches
        // what sendDiagnostics reports.
        led10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led10", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led10Value.setText("" + prefs.getInt("led10", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        led11Value = (TextView) rootView.findViewById(R.id.tVLed11);
        led11Value.setText("" + prefs.getInt("led11", 0));

        led11Button = (Button) rootView.findViewById(R.id.led11);
        // LED 11's editor: the dialog closes only after a successful save.
        led11Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led11", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led11Value.setText("" + prefs.getInt("led11", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });


        led12Value = (TextView) rootView.findViewById(R.id.tVLed12);
        led12Value.setText("" + prefs.getInt("led12", 0));

        led12Button = (Button) rootView.findViewById(R.id.led12);
        // LED 12's editor is the last of the twelve. Its key "led12" is also the last value in the
        // diagnostics PWM list.
        led12Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog settingsDialog = new Dialog(SettingsFragmentForSpectrumAnalyzer.this.getActivity());
                settingsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.pwm_editor);

                EditText ledPwmInput = (EditText) settingsDialog.findViewById(R.id.ledPWMEditText);

                Button okButton = (Button) settingsDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            int ledPwm = Integer.parseInt(ledPwmInput.getText().toString());
                            if (ledPwm >= minPwm && ledPwm <= maxPwm) {

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("led12", ledPwm);
                                editor.commit();
                                AppConstants.applyDiagnosticsSettings(getActivity());
                                sendDiagnostics();
                                led12Value.setText("" + prefs.getInt("led12", 0));
                                settingsDialog.dismiss();
                            } else {

                                Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                settingsDialog.show();
            }
        });

        productSnInput = (EditText) rootView.findViewById(R.id.productSNEditText);
        productSnInput.setText(prefs.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));
        // The product and sensor serials and both MAC addresses are saved only when non-empty, so
        // clearing one of these fields and pressing Done keeps the old value.
        productSnInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String productSnInputText = productSnInput.getText().toString();
                    if (!"".equals(productSnInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.product_sn_shared_pref), productSnInputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        sensorSnInput = (EditText) rootView.findViewById(R.id.sensorSNEditText);
        sensorSnInput.setText(prefs.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));
        // The sensor serial has the same non-empty rule and refreshes diagnostics, which records
        // it as sensorSn.
        sensorSnInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String sensorSnInputText = sensorSnInput.getText().toString();
                    if (!"".equals(sensorSnInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.sensor_sn_shared_pref), sensorSnInputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        bleMacInput = (EditText) rootView.findViewById(R.id.bleMacEditText);
        bleMacInput.setText(prefs.getString(getActivity().getString(R.string.ble_mac_shared_pref), ""));
        // The BLE MAC is kept as free text, with no format check, and is reported to diagnostics
        // as bleMac.
        bleMacInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String bleMacInputText = bleMacInput.getText().toString();
                    if (!"".equals(bleMacInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.ble_mac_shared_pref), bleMacInputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        wifiMacInput = (EditText) rootView.findViewById(R.id.wifiMacEditText);
        wifiMacInput.setText(prefs.getString(getActivity().getString(R.string.wifi_mac_shared_pref), ""));
        // The Wi-Fi MAC has the same non-empty rule as the BLE MAC and is reported as wifiMac.
        wifiMacInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String wifiMacInputText = wifiMacInput.getText().toString();
                    if (!"".equals(wifiMacInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.wifi_mac_shared_pref), wifiMacInputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        productTypeInput = (EditText) rootView.findViewById(R.id.productTypeEditText);
        productTypeInput.setText(prefs.getString(getActivity().getString(R.string.product_type_shared_pref), ""));
        // Unlike the serial and MAC fields, product type, hardware version, minimum app version
        // and firmware version are saved even when empty, so Done on an empty field clears the
        // stored value.
        productTypeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String productTypeInputText = productTypeInput.getText().toString();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.product_type_shared_pref), productTypeInputText);
                    editor.apply();
                    sendDiagnostics();
                }
                return false;
            }
        });

        hwVersionInput = (EditText) rootView.findViewById(R.id.hwVersionEditText);
        hwVersionInput.setText(prefs.getString(getActivity().getString(R.string.hw_version_shared_pref), ""));
        // The hardware version is stored as typed and followed by a diagnostics refresh.
        hwVersionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String hwVersionInputText = hwVersionInput.getText().toString();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.hw_version_shared_pref), hwVersionInputText);
                    editor.apply();
                    sendDiagnostics();
                }
                return false;
            }
        });

        minAppVersionInput = (EditText) rootView.findViewById(R.id.minAppVersionToInteractWithTheFirmwareEditText);
        minAppVersionInput.setText(prefs.getString(getActivity().getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""));
        // The minimum app version is stored as typed, with no comparison against the running app.
        minAppVersionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String minAppVersionInputText = minAppVersionInput.getText().toString();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), minAppVersionInputText);
                    editor.apply();
                    sendDiagnostics();
                }
                return false;
            }
        });

        firmwareVersionInput = (EditText) rootView.findViewById(R.id.currentInstalledFwVersionEditText);
        firmwareVersionInput.setText(prefs.getString(getActivity().getString(R.string.current_installed_fw_version_shared_pref), ""));
        // The firmware version field is stored as typed. The firmware button's info request shows
        // the board's versions separately, in a snackbar.
        firmwareVersionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String firmwareVersionInputText = firmwareVersionInput.getText().toString();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.current_installed_fw_version_shared_pref), firmwareVersionInputText);
                    editor.apply();
                    sendDiagnostics();
                }
                return false;
            }
        });

        // The advanced LED dialog is built once per view creation and reused for every show. Its
        // fields are filled from prefs here, so PWMs changed later through other controls appear
        // in it only after Reset.
        Dialog ledsParameterDialog = new Dialog(getActivity());
        ledsParameterDialog.setContentView(R.layout.advanced_leds_management);


        Button cancel = (Button) ledsParameterDialog.findViewById(R.id.cancelButton);
        Button reset = (Button) ledsParameterDialog.findViewById(R.id.resetButton);
        Button manageLeds = (Button) ledsParameterDialog.findViewById(R.id.manageLeds);

        EditText led1PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led1PwmStateA);
        EditText led2PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led2PwmStateA);
        EditText led3PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led3PwmStateA);
        EditText led4PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led4PwmStateA);
        EditText led5PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led5PwmStateA);
        EditText led6PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led6PwmStateA);
        EditText led7PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led7PwmStateA);
        EditText led8PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led8PwmStateA);
        EditText led9PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led9PwmStateA);
        EditText led10PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led10PwmStateA);
        EditText led11PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led11PwmStateA);
        EditText led12PwmA = (EditText) ledsParameterDialog.findViewById(R.id.led12PwmStateA);


        led1PwmA.setText("" + prefs.getInt("led1", 0));
        led2PwmA.setText("" + prefs.getInt("led2", 0));
        led3PwmA.setText("" + prefs.getInt("led3", 0));
        led4PwmA.setText("" + prefs.getInt("led4", 0));
        led5PwmA.setText("" + prefs.getInt("led5", 0));
        led6PwmA.setText("" + prefs.getInt("led6", 0));
        led7PwmA.setText("" + prefs.getInt("led7", 0));
        led8PwmA.setText("" + prefs.getInt("led8", 0));
        led9PwmA.setText("" + prefs.getInt("led9", 0));
        led10PwmA.setText("" + prefs.getInt("led10", 0));
        led11PwmA.setText("" + prefs.getInt("led11", 0));
        led12PwmA.setText("" + prefs.getInt("led12", 0));

        // Each safeLedNOp button switches its LED field between 0 and its remembered value. The
        // label becomes "ON" while the field holds 0 and "OFF" once the value is restored.
        Button safeLed1Op = (Button) ledsParameterDialog.findViewById(R.id.led1StateAOffButton);
        Button safeLed2Op = (Button) ledsParameterDialog.findViewById(R.id.led2StateAOffButton);
        Button safeLed3Op = (Button) ledsParameterDialog.findViewById(R.id.led3StateAOffButton);
        Button safeLed4Op = (Button) ledsParameterDialog.findViewById(R.id.led4StateAOffButton);
        Button safeLed5Op = (Button) ledsParameterDialog.findViewById(R.id.led5StateAOffButton);
        Button safeLed6Op = (Button) ledsParameterDialog.findViewById(R.id.led6StateAOffButton);
        Button safeLed7Op = (Button) ledsParameterDialog.findViewById(R.id.led7StateAOffButton);
        Button safeLed8Op = (Button) ledsParameterDialog.findViewById(R.id.led8StateAOffButton);
        Button safeLed9Op = (Button) ledsParameterDialog.findViewById(R.id.led9StateAOffButton);
        Button safeLed10Op = (Button) ledsParameterDialog.findViewById(R.id.led10StateAOffButton);
        Button safeLed11Op = (Button) ledsParameterDialog.findViewById(R.id.led11StateAOffButton);
        Button safeLed12Op = (Button) ledsParameterDialog.findViewById(R.id.led12StateAOffButton);

        safeLed1Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led1PwmA.getText().toString();

                    // A tap on a non-zero, non-empty field remembers its text and sets it to "0".
                    // Otherwise the remembered text is put back, or "0" when nothing is
                    // remembered. Example: "1200", tap, gives "0" with label ON; a second tap
                    // gives "1200" with label OFF. Only the exact text "0" counts as zero, so "00"
                    // is remembered and replaced.
                    if (!currentPWM.equals("0") && !"".equals(led1PwmA.getText().toString())) {
                        led1PreviousValue = led1PwmA.getText().toString();
                        led1PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led1PreviousValue == null) led1PreviousValue = "0";
                        led1PwmA.setText(led1PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }
                }
                return true;
            }
        });
        safeLed2Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led2PwmA.getText().toString();
                    // LED 2's toggle follows the same rules. An empty field also takes the restore
                    // path.
                    if (!currentPWM.equals("0") && !"".equals(led2PwmA.getText().toString())) {
                        led2PreviousValue = led2PwmA.getText().toString();
                        led2PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led2PreviousValue == null) led2PreviousValue = "0";
                        led2PwmA.setText(led2PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }
                }
                return true;
            }
        });
        safeLed3Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led3PwmA.getText().toString();

                    // LED 3's toggle: a value typed while the field shows 0 is remembered on the
                    // next tap, because the field is then non-zero.
                    if (!currentPWM.equals("0") && !"".equals(led3PwmA.getText().toString())) {
                        led3PreviousValue = led3PwmA.getText().toString();
                        led3PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led3PreviousValue == null) led3PreviousValue = "0";
                        led3PwmA.setText(led3PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed4Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led4PwmA.getText().toString();

                    // LED 4's toggle changes only the dialog's field text; nothing is saved until
                    // Manage is pressed.
                    if (!currentPWM.equals("0") && !"".equals(led4PwmA.getText().toString())) {
                        led4PreviousValue = led4PwmA.getText().toString();
                        led4PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led4PreviousValue == null) led4PreviousValue = "0";
                        led4PwmA.setText(led4PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }
                }
                return true;
            }
        });

        safeLed5Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led5PwmA.getText().toString();

                    // LED 5's toggle keeps its remembered value across shows of the dialog, until
                    // Reset clears it.
                    if (!currentPWM.equals("0") && !"".equals(led5PwmA.getText().toString())) {
                        led5PreviousValue = led5PwmA.getText().toString();
                        led5PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led5PreviousValue == null) led5PreviousValue = "0";
                        led5PwmA.setText(led5PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed6Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led6PwmA.getText().toString();

                    // LED 6's toggle compares the text, not a parsed number, so a field holding "
                    // 0" counts as non-zero.
                    if (!currentPWM.equals("0") && !"".equals(led6PwmA.getText().toString())) {
                        led6PreviousValue = led6PwmA.getText().toString();
                        led6PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led6PreviousValue == null) led6PreviousValue = "0";
                        led6PwmA.setText(led6PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed7Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led7PwmA.getText().toString();

                    // LED 7's toggle: the first restore with nothing remembered yields "0", and
                    // the remembered value becomes "0" as well.
                    if (!currentPWM.equals("0") && !"".equals(led7PwmA.getText().toString())) {
                        led7PreviousValue = led7PwmA.getText().toString();
                        led7PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led7PreviousValue == null) led7PreviousValue = "0";
                        led7PwmA.setText(led7PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed8Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led8PwmA.getText().toString();

                    // LED 8's toggle restyles the button that was touched, through setButtonStyle.
                    if (!currentPWM.equals("0") && !"".equals(led8PwmA.getText().toString())) {
                        led8PreviousValue = led8PwmA.getText().toString();
                        led8PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led8PreviousValue == null) led8PreviousValue = "0";
                        led8PwmA.setText(led8PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed9Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led9PwmA.getText().toString();

                    // LED 9's toggle keeps its own remembered value, independent of the other
                    // eleven.
                    if (!currentPWM.equals("0") && !"".equals(led9PwmA.getText().toString())) {
                        led9PreviousValue = led9PwmA.getText().toString();
                        led9PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led9PreviousValue == null) led9PreviousValue = "0";
                        led9PwmA.setText(led9PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed10Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led10PwmA.getText().toString();

                    // LED 10's toggle: the button background changes together with its label on
                    // each tap.
                    if (!currentPWM.equals("0") && !"".equals(led10PwmA.getText().toString())) {
                        led10PreviousValue = led10PwmA.getText().toString();
                        led10PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led10PreviousValue == null) led10PreviousValue = "0";
                        led10PwmA.setText(led10PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });

        safeLed11Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led11PwmA.getText().toString();

                    // LED 11's toggle uses the same tap detection as the close button, so a long
                    // press does not switch it.
                    if (!currentPWM.equals("0") && !"".equals(led11PwmA.getText().toString())) {
                        led11PreviousValue = led11PwmA.getText().toString();
                        led11PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led11PreviousValue == null) led11PreviousValue = "0";
                        led11PwmA.setText(led11PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });


        safeLed12Op.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    String currentPWM = led12PwmA.getText().toString();

                    // LED 12's toggle, the last of the twelve; Manage parses this field together
                    // with the others.
                    if (!currentPWM.equals("0") && !"".equals(led12PwmA.getText().toString())) {
                        led12PreviousValue = led12PwmA.getText().toString();
                        led12PwmA.setText("0");
                        setButtonStyle((Button) v, "ON", R.drawable.circle_button);
                    } else {
                        if (led12PreviousValue == null) led12PreviousValue = "0";
                        led12PwmA.setText(led12PreviousValue);
                        setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);
                    }

                }
                return true;
            }
        });


        reset.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                // Reset reloads all twelve fields from the saved "ledN" preferences, forgets every
                // remembered value and labels every toggle "OFF", which undoes any unsaved edits
                // in the dialog.
                if (gestureDetector.onTouchEvent(event)) {

                    led1PwmA.setText("" + prefs.getInt("led1", 0));
                    led2PwmA.setText("" + prefs.getInt("led2", 0));
                    led3PwmA.setText("" + prefs.getInt("led3", 0));
                    led4PwmA.setText("" + prefs.getInt("led4", 0));
                    led5PwmA.setText("" + prefs.getInt("led5", 0));
                    led6PwmA.setText("" + prefs.getInt("led6", 0));
                    led7PwmA.setText("" + prefs.getInt("led7", 0));
                    led8PwmA.setText("" + prefs.getInt("led8", 0));
                    led9PwmA.setText("" + prefs.getInt("led9", 0));
                    led10PwmA.setText("" + prefs.getInt("led10", 0));
                    led11PwmA.setText("" + prefs.getInt("led11", 0));
                    led12PwmA.setText("" + prefs.getInt("led12", 0));

                    led1PreviousValue = null;
                    led2PreviousValue = null;
                    led3PreviousValue = null;
                    led4PreviousValue = null;
                    led5PreviousValue = null;
                    led6PreviousValue = null;
                    led7PreviousValue = null;
                    led8PreviousValue = null;
                    led9PreviousValue = null;
                    led10PreviousValue = null;
                    led11PreviousValue = null;
                    led12PreviousValue = null;

                    setButtonStyle(safeLed1Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed2Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed3Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed4Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed5Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed6Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed7Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed8Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed9Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed10Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed11Op, "OFF", R.drawable.circle_button_red);
                    setButtonStyle(safeLed12Op, "OFF", R.drawable.circle_button_red);

                    Toast.makeText(getActivity(), (CharSequence) getString(R.string.reset_leds_values), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // Cancel cancels the dialog, which re-enables the board buttons disabled on open. Field
        // text and remembered values stay as they are for the next show.
        cancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    ledsParameterDialog.cancel();
                }
                return true;
            }
        });

        // Cancel, Back or a tap outside cancel the dialog and bring the buttons back.
        ledsParameterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                writeParamsButton.setEnabled(true);
                readParamsButton.setEnabled(true);
                turnLedsOnButton.setEnabled(true);
                turnLedsOffButton.setEnabled(true);
                updateLedValuesButton.setEnabled(true);
            }
        });

        manageLeds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {

                    // If any of the twelve fields is not an integer, the catch shows the
                    // not-an-integer toast and nothing is saved, sent or closed.
                    try {
                        int ledPwm1 = Integer.parseInt(led1PwmA.getText().toString());
                        int ledPwm2 = Integer.parseInt(led2PwmA.getText().toString());
                        int ledPwm3 = Integer.parseInt(led3PwmA.getText().toString());
                        int ledPwm4 = Integer.parseInt(led4PwmA.getText().toString());
                        int ledPwm5 = Integer.parseInt(led5PwmA.getText().toString());
                        int ledPwm6 = Integer.parseInt(led6PwmA.getText().toString());
                        int ledPwm7 = Integer.parseInt(led7PwmA.getText().toString());
                        int ledPwm8 = Integer.parseInt(led8PwmA.getText().toString());
                        int ledPwm9 = Integer.parseInt(led9PwmA.getText().toString());
                        int ledPwm10 = Integer.parseInt(led10PwmA.getText().toString());
                        int ledPwm11 = Integer.parseInt(led11PwmA.getText().toString());
                        int ledPwm12 = Integer.parseInt(led12PwmA.getText().toString());

                        // One value out of range rejects the whole set and keeps the dialog open;
                        // for example, eleven valid fields and one at 70000 save nothing.
                        if ((ledPwm1 >= minPwm && ledPwm1 <= maxPwm) &&
                                (ledPwm2 >= minPwm && ledPwm2 <= maxPwm) &&
                                (ledPwm3 >= minPwm && ledPwm3 <= maxPwm) &&
                                (ledPwm4 >= minPwm && ledPwm4 <= maxPwm) &&
                                (ledPwm5 >= minPwm && ledPwm5 <= maxPwm) &&
                                (ledPwm6 >= minPwm && ledPwm6 <= maxPwm) &&
                                (ledPwm7 >= minPwm && ledPwm7 <= maxPwm) &&
                                (ledPwm8 >= minPwm && ledPwm8 <= maxPwm) &&
                                (ledPwm9 >= minPwm && ledPwm9 <= maxPwm) &&
                                (ledPwm10 >= minPwm && ledPwm10 <= maxPwm) &&
                                (ledPwm11 >= minPwm && ledPwm11 <= maxPwm) &&
                                (ledPwm12 >= minPwm && ledPwm12 <= maxPwm)) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("led1", ledPwm1);
                            editor.putInt("led2", ledPwm2);
                            editor.putInt("led3", ledPwm3);
                            editor.putInt("led4", ledPwm4);
                            editor.putInt("led5", ledPwm5);
                            editor.putInt("led6", ledPwm6);
                            editor.putInt("led7", ledPwm7);
                            editor.putInt("led8", ledPwm8);
                            editor.putInt("led9", ledPwm9);
                            editor.putInt("led10", ledPwm10);
                            editor.putInt("led11", ledPwm11);
                            editor.putInt("led12", ledPwm12);
                            editor.commit();
                            AppConstants.applyDiagnosticsSettings(getActivity());
                            sendDiagnostics();

                            // The main panel's LED views are refreshed from prefs so they match
                            // the values just committed.
                            led1Value.setText("" + prefs.getInt("led1", 0));
                            led2Value.setText("" + prefs.getInt("led2", 0));
                            led3Value.setText("" + prefs.getInt("led3", 0));
                            led4Value.setText("" + prefs.getInt("led4", 0));
                            led5Value.setText("" + prefs.getInt("led5", 0));
                            led6Value.setText("" + prefs.getInt("led6", 0));
                            led7Value.setText("" + prefs.getInt("led7", 0));
                            led8Value.setText("" + prefs.getInt("led8", 0));
                            led9Value.setText("" + prefs.getInt("led9", 0));
                            led10Value.setText("" + prefs.getInt("led10", 0));
                            led11Value.setText("" + prefs.getInt("led11", 0));
                            led12Value.setText("" + prefs.getInt("led12", 0));

                            LedsOnTask ledManagementOnTask = new SettingsFragmentForSpectrumAnalyzer.LedsOnTask((getContext()));
                            ledManagementOnTask.execute();

                            // dismiss, unlike cancel, does not run the cancel listener, so the
                            // five board buttons stay disabled until the LED-on answer re-enables
                            // them.
                            ledsParameterDialog.dismiss();

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {

                        Toast.makeText(getActivity(), getString(R.string.pwm_not_integer_error), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        advancedLedsManagementButton = (Button) rootView.findViewById(R.id.advancedLedsManagement);
        advancedLedsManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opening the dialog requires a connection. The five board buttons stay disabled
                // while it is open and come back through the cancel listener or, after Manage,
                // through the LED-on answer.
                if (AppConstants.connectedToDevice) {

                    writeParamsButton.setEnabled(false);
                    readParamsButton.setEnabled(false);
                    turnLedsOnButton.setEnabled(false);
                    turnLedsOffButton.setEnabled(false);
                    updateLedValuesButton.setEnabled(false);
                    ledsParameterDialog.show();

                } else {

                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
        });

        lowerSpectrumBoundsInput = (EditText) rootView.findViewById(R.id.lowerSpectrumBoundsEditText);
        upperSpectrumBoundsInput = (EditText) rootView.findViewById(R.id.upperSpectrumBoundsEditText);

        // The spectrum bounds are only stored as floats; they are neither reported to diagnostics
        // nor sent to the board from here.
        lowerSpectrumBoundsInput.setText("" + prefs.getFloat(getString(R.string.lower_bound_shared_pref), AppConstants.defaultLowerBound));
        lowerSpectrumBoundsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String lowerSpectrumBoundsInputText = lowerSpectrumBoundsInput.getText().toString();
                    if (!"".equals(lowerSpectrumBoundsInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        // The text is parsed as a float before being stored, so the preference
                        // keeps a float even when the text is written as an integer.
                        editor.putFloat(getString(R.string.lower_bound_shared_pref), Float.parseFloat(lowerSpectrumBoundsInputText));
                        editor.apply();

                        Toast.makeText(getActivity(), getString(R.string.lower_bound_set), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        upperSpectrumBoundsInput.setText("" + prefs.getFloat(getString(R.string.upper_bound_shared_pref), AppConstants.defaultUpperBound));
        upperSpectrumBoundsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String upperSpectrumBoundsInputText = upperSpectrumBoundsInput.getText().toString();
                    if (!"".equals(upperSpectrumBoundsInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        // The upper bound is stored the same way, under its own key, with
                        // defaultUpperBound shown when nothing has been stored.
                        editor.putFloat(getString(R.string.upper_bound_shared_pref), Float.parseFloat(upperSpectrumBoundsInputText));
                        editor.apply();

                        Toast.makeText(getActivity(), getString(R.string.upper_bound_set), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        thermostatToggle = (ToggleButton) rootView.findViewById(R.id.thermostatationButton);
        // The thermostat toggle starts from AppConstants.THERMOSTATATION_ENABLED_DEFAULT and calls
        // sendDiagnostics on change.
        thermostatToggle.setChecked(prefs.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT));
        thermostatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The board gets the new state only when the send-thermostat button runs
                // sendThermoControl, which reads it from prefs.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.thermostatation_toggle_shared_pref), thermostatToggle.isChecked());
                editor.apply();
                sendDiagnostics();
                Toast.makeText(getActivity(), getString(R.string.thermostatation_toast), Toast.LENGTH_SHORT).show();
            }
        });

        colorOnlyToggle = (ToggleButton) rootView.findViewById(R.id.colorOnlyModeButton);
        // The color-only, parallel-analysis, auto-upload and new-dark toggles are stored and
        // confirmed with a toast, but they are neither reported to diagnostics nor sent to the
        // board.
        colorOnlyToggle.setChecked(prefs.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault));
        colorOnlyToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.color_mode_only_toggle_shared_pref), colorOnlyToggle.isChecked());
                editor.apply();
                Toast.makeText(getActivity(), getString(R.string.color_mode_only_toast), Toast.LENGTH_SHORT).show();
            }
        });

        parallelAnalysisToggle = (ToggleButton) rootView.findViewById(R.id.toggleButtonParallelAnalysis);
        parallelAnalysisToggle.setChecked(prefs.getBoolean(getString(R.string.enable_parallel_analysis_shared_pref), AppConstants.defaultParallelAnalysis));
        parallelAnalysisToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.enable_parallel_analysis_shared_pref), parallelAnalysisToggle.isChecked());
                editor.apply();
                Toast.makeText(getActivity(), getString(R.string.enable_parallel_analysis_toast), Toast.LENGTH_SHORT).show();
            }
        });

        autoUploadToggle = (ToggleButton) rootView.findViewById(R.id.toggleButtonAutoUploadToCloud);
        autoUploadToggle.setChecked(prefs.getBoolean(getString(R.string.enable_auto_upload_to_cloud_shared_pref), AppConstants.defaultAutoUpload));
        autoUploadToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.enable_auto_upload_to_cloud_shared_pref), autoUploadToggle.isChecked());
                editor.apply();
                Toast.makeText(getActivity(), getString(R.string.enable_auto_upload_to_cloud_toast), Toast.LENGTH_SHORT).show();
            }
        });

        newDarkForEachAnalysisToggle = (ToggleButton) rootView.findViewById(R.id.getANewDarkForEveryAnalysis);
        newDarkForEachAnalysisToggle.setChecked(prefs.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh));
        newDarkForEachAnalysisToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), newDarkForEachAnalysisToggle.isChecked());
                editor.apply();
                Toast.makeText(getActivity(), getString(R.string.enable_get_new_dark_for_every_analysis_toast), Toast.LENGTH_SHORT).show();
            }
        });

        thermostatTemperatureInput = (EditText) rootView.findViewById(R.id.thermostatationTemperatureValueEditText);
        thermostatTemperatureInput.setTextColor(Color.BLACK);
        // Stored as an int. sendThermoControl and sendDiagnostics read it back from prefs, so a
        // typed value counts only after Enter or Done.
        thermostatTemperatureInput.setText("" + prefs.getInt(getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT));
        thermostatTemperatureInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String thermostatTemperatureInputText = thermostatTemperatureInput.getText().toString();
                    if (!"".equals(thermostatTemperatureInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(getString(R.string.thermostatation_temperature_shared_pref), Integer.parseInt(thermostatTemperatureInputText));
                        editor.apply();
                        sendDiagnostics();

                        Toast.makeText(getActivity(), getString(R.string.thermostatation_temperature_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        thermostatThresholdInput = (EditText) rootView.findViewById(R.id.thermostatationTemperatureThresholdEditText);
        thermostatThresholdInput.setTextColor(Color.BLACK);
        // The threshold follows the same save-then-send rule as the target temperature.
        thermostatThresholdInput.setText("" + prefs.getInt(getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT));
        thermostatThresholdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String thermostatThresholdInputText = thermostatThresholdInput.getText().toString();
                    if (!"".equals(thermostatThresholdInputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(getString(R.string.thermostatation_threshold_shared_pref), Integer.parseInt(thermostatThresholdInputText));
                        editor.apply();
                        sendDiagnostics();

                        Toast.makeText(getActivity(), getString(R.string.thermostatation_threshold_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        firstActionButton = (Button) rootView.findViewById(R.id.sendThermostationParametersToTheBoard);
        // Sends the saved thermostat enable, target and threshold through ThermoControlTask, which
        // disables this button until the thermo_control answer or an error comes back.
        firstActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ThermoControlTask thermostatParametersTask = new ThermoControlTask((getContext()));
                thermostatParametersTask.execute();
            }
        });

        requestThermostatMonitoringButton = (Button) rootView.findViewById(R.id.requestThermostationMonitoringToTheBoard);
        // ThermoMonitorTask disables this button; the thermo_monitor answer or an error re-enables
        // it.
        requestThermostatMonitoringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ThermoMonitorTask thermostatMonitoringTask = new ThermoMonitorTask((getContext()));
                thermostatMonitoringTask.execute();
            }
        });

        firmwareVersionButton = (Button) rootView.findViewById(R.id.firmwareVersionButton);
        // FirmwareVersionTask disables the button in onPreExecute; the info answer re-enables it
        // and shows the three versions.
        firmwareVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirmwareVersionTask firmareTask = new SettingsFragmentForSpectrumAnalyzer.FirmwareVersionTask((getContext()));
                firmareTask.execute();
            }
        });

        turnLedsOnButton = (Button) rootView.findViewById(R.id.turnLedsOn);
        turnLedsOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All five board buttons are disabled before the batch; the LED-on answer branch
                // re-enables all five.
                turnLedsOnButton.setEnabled(false);
                turnLedsOffButton.setEnabled(false);
                writeParamsButton.setEnabled(false);
                readParamsButton.setEnabled(false);
                updateLedValuesButton.setEnabled(false);

                LedsOnTask ledManagementOnTask = new SettingsFragmentForSpectrumAnalyzer.LedsOnTask((getContext()));
                ledManagementOnTask.execute();
            }
        });

        turnLedsOffButton = (Button) rootView.findViewById(R.id.turnLedsOff);
        turnLedsOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same five buttons are disabled before the LED-off batch.
                turnLedsOnButton.setEnabled(false);
                turnLedsOffButton.setEnabled(false);
                writeParamsButton.setEnabled(false);
                readParamsButton.setEnabled(false);
                updateLedValuesButton.setEnabled(false);

                LedsOffTask ledManagementOffTask = new SettingsFragmentForSpectrumAnalyzer.LedsOffTask((getContext()));
                ledManagementOffTask.execute();
            }
        });


        warmUpInput = (EditText) rootView.findViewById(R.id.warmUpEditText);
        warmUpInput.setTextColor(Color.BLACK);
        // Default 900. Any value of 0 or more is saved, so 0 is accepted and -1 refused. The
        // warm-up value is not reported to diagnostics.
        warmUpInput.setText("" + prefs.getInt(getString(R.string.warmup_shared_pref), 900));
        warmUpInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String warmUpInputText = warmUpInput.getText().toString();
                    if (!"".equals(warmUpInputText)) {

                        int warmUpValue = Integer.parseInt(warmUpInputText);

                        if (warmUpValue>-1) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt(getString(R.string.warmup_shared_pref), Integer.parseInt(warmUpInputText));
                            editor.apply();
                            Toast.makeText(getActivity(), getString(R.string.warmup_toast), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.warmup_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });


        // The A1 and B1 to B5 fields are stored as raw strings once they parse as a number. Empty
        // or non-numeric text is ignored.
        a1Input = (EditText) rootView.findViewById(R.id.A1);

        b1Input = (EditText) rootView.findViewById(R.id.B1);
        b2Input = (EditText) rootView.findViewById(R.id.B2);
        b3Input = (EditText) rootView.findViewById(R.id.B3);
        b4Input = (EditText) rootView.findViewById(R.id.B4);
        b5Input = (EditText) rootView.findViewById(R.id.B5);

        a1Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String a1InputText = a1Input.getText().toString();
                    // The stored text keeps the form the user typed, for example "1.2e-3", while
                    // sendDiagnostics reports its parsed form, 0.0012.
                    if (!"".equals(a1InputText) && isParsableDouble(a1InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.a1_shared_pref), a1InputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        b1Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String b1InputText = b1Input.getText().toString();
                    // B1 corresponds to DEFAULT_LAMBDA_COEFFICIENTS[1] and to the second value in
                    // the diagnostics coefficient list.
                    if (!"".equals(b1InputText) && isParsableDouble(b1InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.b1_shared_pref), b1InputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        b2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String b2InputText = b2Input.getText().toString();
                    // B2 corresponds to index 2 and to the third value in the diagnostics list.
                    if (!"".equals(b2InputText) && isParsableDouble(b2InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.b2_shared_pref), b2InputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        b3Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String b3InputText = b3Input.getText().toString();
                    // B3 corresponds to index 3 and to the fourth value in the diagnostics list.
                    if (!"".equals(b3InputText) && isParsableDouble(b3InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.b3_shared_pref), b3InputText);
                        editor.apply();
                        sendDiagnostics();                    }
                }
                return false;
            }
        });

        b4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String b4InputText = b4Input.getText().toString();
                    // B4 corresponds to index 4 and to the fifth value in the diagnostics list.
                    if (!"".equals(b4InputText) && isParsableDouble(b4InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.b4_shared_pref), b4InputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        b5Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String b5InputText = b5Input.getText().toString();
                    // B5 corresponds to index 5 and to the last value in the diagnostics list.
                    if (!"".equals(b5InputText) && isParsableDouble(b5InputText)) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.b5_shared_pref), b5InputText);
                        editor.apply();
                        sendDiagnostics();
                    }
                }
                return false;
            }
        });

        a1Input.setTextColor(Color.BLACK);
        b1Input.setTextColor(Color.BLACK);
        b2Input.setTextColor(Color.BLACK);
        b3Input.setTextColor(Color.BLACK);
        b4Input.setTextColor(Color.BLACK);
        b5Input.setTextColor(Color.BLACK);
        // The saved coefficients are loaded after the listeners are attached. setText does not
        // fire editor actions, so loading them sends nothing.
        a1Input.setText(prefs.getString(getString(R.string.a1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0]));
        b1Input.setText(prefs.getString(getString(R.string.b1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1]));
        b2Input.setText(prefs.getString(getString(R.string.b2_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2]));
        b3Input.setText(prefs.getString(getString(R.string.b3_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3]));
        b4Input.setText(prefs.getString(getString(R.string.b4_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4]));
        b5Input.setText(prefs.getString(getString(R.string.b5_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]));


        requestUpdateFrequencyInput = (EditText) rootView.findViewById(R.id.requestUpdateFrequencyEditText);
        // DEFAULT_REQUEST_UPDATE_INTERVAL is floored to whole milliseconds so it can serve as the
        // long default.
        long requestUpdateLongValue = (long) Math.floor(AppConstants.DEFAULT_REQUEST_UPDATE_INTERVAL);
        // The stored interval is in milliseconds and is shown in whole seconds by integer
        // division; for example, 30000 shows "30" and 1500 shows "1".
        long updateFrequency = (prefs.getLong(getString(R.string.request_update_interval), requestUpdateLongValue)/1000);
        requestUpdateFrequencyInput.setTextColor(Color.BLACK);
        requestUpdateFrequencyInput.setText(updateFrequency + "");
        requestUpdateFrequencyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    String requestUpdateFrequencyInputText = requestUpdateFrequencyInput.getText().toString();

                    if (!"".equals(requestUpdateFrequencyInputText)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Typed seconds are stored as milliseconds, so "45" becomes 45000. This
                        // value gets no diagnostics refresh.
                        editor.putLong(getString(R.string.request_update_interval), (Long.parseLong(requestUpdateFrequencyInputText) * 1000));
                        editor.apply();
                        Toast.makeText(getActivity(), getString(R.string.requests_interval_for_update_set), Toast.LENGTH_SHORT).show();

                    }
                }
                return false;
            }
        });



        return rootView;
    }

    /**
     * The receiver is registered here and removed in onStop, so board answers are handled only
     * while the fragment is started; an answer broadcast while it is stopped does not reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    /**
     * Disables the send-thermostat button on the UI thread, then runs sendThermoControl off it.
     * sendThermoControl reads prefs and shows the dialog by posting to the main looper.
     */
    private class ThermoControlTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ThermoControlTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

            firstActionButton.setEnabled(false);

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            sendThermoControl();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Disables the monitoring button on the UI thread, then sends the monitoring request from a
     * worker thread. The thermo_monitor branch or an error re-enables the button.
     */
    private class ThermoMonitorTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ThermoMonitorTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

            requestThermostatMonitoringButton.setEnabled(false);

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            requestThermoMonitor();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
