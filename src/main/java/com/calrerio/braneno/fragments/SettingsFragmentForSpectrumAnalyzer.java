package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import analysis.AppLog;
import analysis.AppSettings;
import analysis.BoardCommands;
import broadcast.LocalBroadcastHelper;
import com.calrerio.braneno.R;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.google.android.material.snackbar.Snackbar;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

public class SettingsFragmentForSpectrumAnalyzer extends Fragment {
    private final String logTag = "SettingFrgForSpectrumAn";
    private View rootView;
    private RelativeLayout containerLayout;
    private GestureDetector gestureDetector;
    private ImageButton closeButton;
    SharedPreferences prefs;
    /**
     * Number of write_parameters answers expected for the current batch. A write batch finishes
     * when receivedAnswers reaches this value.
     */
    private int pendingCount = 0;
    /**
     * The write and read batches share this counter. It goes back to 0 only when a batch finishes,
     * so answers are counted across broadcasts until then.
     */
    private int receivedAnswers = 0;
    /**
     * Values from read_parameters answers, keyed by parameter id in ascending order. A repeated id
     * overwrites the earlier value instead of adding an entry.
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
    private ProgressDialog progressDialog;

    private String led1PreviousValue;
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
    private EditText readingModeInput;

    private ToggleButton newDarkForEachAnalysisToggle;
    private EditText expositionInput;
    private ToggleButton gainToggle;
    private EditText filterInput;
    private EditText userTypeInput;
    private Button saveUserTypeButton;
    private EditText requestUpdateFrequencyInput;
    private ToggleButton autoUploadToggle;

    /**
     * Sent as the requestor with every command from this fragment. Answers and errors whose
     * requestor differs from this tag are ignored, so commands from other screens do not change
     * these buttons or the dialog.
     */
    private String responseTag = "SettingsFragmentForSpectrumAnalyzer";
    // Handles the board's answers and errors for the commands sent by this fragment
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String deliveredMessageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            AppLog.debug(logTag, "---- RECEIVED MESSAGE : " + deliveredMessageType);
            // Message types are compared ignoring case, so "THERMO_CONTROL" and "thermo_control"
            // take the same branch.
            if (deliveredMessageType.equalsIgnoreCase("thermo_control")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // Only the thermostat answer asks for the stored last answer to a command to
                    // be reset. The other branches do not send this broadcast.
                    Intent intent2 = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastHelper.getInstance(context).sendBroadcast(intent2);
                    String message = intent.getStringExtra("content");
                    firstActionButton.setEnabled(true);

                    // Any failure while dismissing is only logged, so the snackbar below is still
                    // shown.
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    // With no container layout the confirmation is skipped, but the button above
                    // has already been re-enabled.
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, R.string.thermostatation_parameters_received_by_the_board, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.G();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.W();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("thermo_monitor")) {
                // let's do nothing here
            } else if (deliveredMessageType.equalsIgnoreCase("led_management_on")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {

                    // An LED-on answer re-enables all five LED and parameter buttons. An LED-off
                    // answer re-enables only the off button.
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
                        AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, getString((R.string.leds_updated)), Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.G();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.W();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("led_management_off")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {

                    turnLedsOffButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, context.getString(R.string.turned_leds_off), Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.G();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.W();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("write_parameters")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    // The buttons and the dialog stay as they are until the last expected answer.
                    // For example, with pendingCount 3 only the third answer re-enables them.
                    receivedAnswers = receivedAnswers + 1;
                    if (receivedAnswers == pendingCount) {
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
                            AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                        }

                        if (containerLayout != null) {
                            Snackbar snackbar = Snackbar.make(containerLayout, context.getString((R.string.parameters_written_on_the_board)), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.G();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.W();
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("read_parameters")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    receivedAnswers = receivedAnswers + 1;
                    String parameterValue = intent.getStringExtra("parameter_value");
                    // An answer without a parameter id is stored under key -1. It still counts
                    // toward the total below.
                    int parameterId = intent.getIntExtra("parameter_id", -1);
                    AppLog.debug(logTag, "-------- parameterId is " + parameterId+" ; parameterValue is "+parameterValue);
                    readParameterValues.put(parameterId, parameterValue);
                    // The batch is complete after PARAMETERS_COUNT answers, whether or not their
                    // ids were distinct. The values are saved before the counter resets and before
                    // the fields are refreshed.
                    if (receivedAnswers == BLEMessageDispatcherService.PARAMETERS_COUNT) {
                        AppSettings.saveParameters(context, readParameterValues);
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
                            AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        // Runs after saveParameters, so the fields are refreshed only once the
                        // whole batch has been stored.
                        populateFields();
                        if (containerLayout != null) {
                            Snackbar snackbar = Snackbar.make(containerLayout, context.getString((R.string.parameters_read_on_the_board)), Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.G();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.W();
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("info")) {
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if (requestor.equalsIgnoreCase(responseTag)) {
                    String content = intent.getStringExtra("content");
                    String host = intent.getStringExtra("fw_host");
                    String wifi = intent.getStringExtra("fw_wifi");
                    String ble = intent.getStringExtra("fw_ble");
                    firmwareVersionButton.setEnabled(true);
                    try {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){
                        AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if (containerLayout != null) {
                        // Each firmware part is joined into one line. A missing extra appears as
                        // "null" through string concatenation, for example "Host: 1.2 ; wifi :
                        // null ; BLE : 3.0".
                        Snackbar snackbar = Snackbar.make(containerLayout, "Host: " + host + " ; wifi : " + wifi + " ; BLE : " + ble, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.G();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.W();
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String errorCommandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                // Error broadcasts name their requestor under a different extra key than answers
                // do. Only errors for this fragment's own commands are handled.
                if (errorCommandRequestor.equalsIgnoreCase(responseTag)) {
                    // A failed LED-on is retried for every LED, not just the one that failed. For
                    // example, with ledCount 12 this sends 12 commands with parameter_id "0" to
                    // "11". The dialog and buttons are left unchanged while the retries are
                    // pending.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        AppLog.error(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < AppSettings.ledCount; i++) {
                            // let's send the LED-on command again for each LED
                            HashMap<String, String> messageExtras = new HashMap<>();
                            messageExtras.put("parameter_id", "" + i);
                            BoardCommands.broadcastNewCommand(getActivity(), "led_management_on", messageExtras, null, responseTag);
                        }
                    } else {
                        // Every other error ends the wait. The dialog is dismissed and the
                        // thermostat buttons are re-enabled, while the LED and parameter buttons
                        // stay disabled unless the branch below re-enables them.
                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        firstActionButton.setEnabled(true);
                        requestThermostatMonitoringButton.setEnabled(true);
                        // Only a failed write shows a dialog. It is posted to the main looper so
                        // it is built on the UI thread. The LED and parameter buttons come back
                        // only when the user closes it.
                        if (errorCommand.equalsIgnoreCase("write_parameters")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(getActivity())
                                            .r(getActivity().getResources().getString(R.string.analysis_back_title))
                                            .i(getActivity().getResources().getString(R.string.parameters_not_written_on_the_board))
                                            .o(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    turnLedsOnButton.setEnabled(true);
                                                    turnLedsOffButton.setEnabled(true);
                                                    updateLedValuesButton.setEnabled(true);
                                                    writeParamsButton.setEnabled(true);
                                                    readParamsButton.setEnabled(true);
                                                }
                                            }).a().show();

                                }
                            });
                        }
                    }
                }
            } else if (deliveredMessageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Communication errors use their own extra keys, separate from MESSAGE_TYPE_ERROR.
                String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                String errorCommandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                if (errorCommandRequestor.equalsIgnoreCase(responseTag)) {
                    // LED-on gets the same per-LED retry here as for board errors.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        AppLog.error(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < AppSettings.ledCount; i++) {
                            // let's send the LED-on command again for each LED
                            HashMap<String, String> messageExtras = new HashMap<>();
                            messageExtras.put("parameter_id", "" + i);
                            BoardCommands.broadcastNewCommand(getActivity(), "led_management_on", messageExtras, null, responseTag);
                        }
                    } else if (errorCommand.equalsIgnoreCase("spectrum")) {
                        AppLog.error(logTag, "The board could not get a spectrum. Sending the message again.");
                        BoardCommands.broadcastNewCommand(getActivity(), "spectrum", null, null, responseTag);
                    } else {
                        try {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){
                            AppLog.error(logTag, "An error occurred in dismissing the dialog.");
                        }
                        firstActionButton.setEnabled(true);
                        requestThermostatMonitoringButton.setEnabled(true);

                    }
                }
            }
        }
    };

    int lowerBoundIndex = 0;
    int upperBoundIndex = 65535;
    int stepCount = 1;

}
