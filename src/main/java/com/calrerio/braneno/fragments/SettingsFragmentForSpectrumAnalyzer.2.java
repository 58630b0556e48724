package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import com.calrerio.braneno.R;
import com.calrerio.braneno.services.BLEMessageDispatcherService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;

/**
 * Settings fragment where you can manage wavelengths coefficients, LEDs, thermostatation and
 * device parameters.
 */

public class SettingsFragmentForSpectrumAnalyzer extends Fragment {
    /**
     * This key carries the parameter or LED index for read, write and LED commands alike, not only
     * for writes.
     */
    private static final String WRITE_PARAMETERS_PARAM_KEY = "parameter_id";
    private EditText a1Input;
    private EditText b1Input;
    private EditText b2Input;
    private EditText b3Input;
    private EditText b4Input;
    private EditText b5Input;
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
    private EditText expositionInput;
    private EditText readingModeInput;
    private EditText correctionConstantInput;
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
    private EditText productSnInput;
    private EditText sensorSnInput;
    private EditText bleMacInput;
    private EditText wifiMacInput;
    private EditText productTypeInput;
    private EditText hwVersionInput;
    private EditText minAppVersionInput;
    private EditText firmwareVersionInput;
    private EditText internalPingIntervalInput;
    private ProgressDialog progressDialog;
    SharedPreferences prefs;
    private NavigableMap<Integer, String> ledPwmLabels;
    /**
     * Passed with every broadcast command from this fragment.
     */
    private String responseTag;
    /**
     * Assigned only by the write methods: PARAMETERS_COUNT - 5 for a full write and 1 for
     * parameter 32.
     */
    private int pendingCount;

    private void writeAllParameters(Context context) {
        // Posted to the main looper because dialogs may only be touched on the UI thread,
        // whichever thread calls this. The isShowing check lets requests that overlap share one
        // dialog instead of showing it again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // The counter starts five below PARAMETERS_COUNT, while the loop below broadcasts one
        // write for every index from 0 to PARAMETERS_COUNT - 1, so the two numbers are not equal.
        pendingCount = BLEMessageDispatcherService.PARAMETERS_COUNT - 5;
        for (int i = 0; i < BLEMessageDispatcherService.PARAMETERS_COUNT; i++) {
            HashMap<String, String> params = new HashMap<>();
            // The index goes out as a decimal string under this key. The loop covers 0 to
            // PARAMETERS_COUNT - 1.
            params.put(WRITE_PARAMETERS_PARAM_KEY, "" + i);
            NetworkCommUtils.broadcastNewCommand(
                    getActivity(),
                    "write_parameters",
                    params,
                    null,
                    responseTag);
        }
    }

    private void setButtonStyle(Button button, String text, int background_id) {
        button.setText(text);
        button.setBackgroundResource(background_id);
    }

    private void populateFields() {
        // The LED PWM values use literal keys "led1" to "led12", not string resources.
        // sendDiagnostics reads the same keys, so both places must change together.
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

        // The default array is indexed in the same order as the fields: 0 is a1 and 1 to 5 are b1
        // to b5. sendDiagnostics relies on that same order.
        a1Input.setText(prefs.getString(getString(R.string.a1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0]));
        b1Input.setText(prefs.getString(getString(R.string.b1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1]));
        b2Input.setText(prefs.getString(getString(R.string.b2_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2]));
        b3Input.setText(prefs.getString(getString(R.string.b3_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3]));
        b4Input.setText(prefs.getString(getString(R.string.b4_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4]));
        b5Input.setText(prefs.getString(getString(R.string.b5_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]));
        // The 250.0F default must match the one in sendDiagnostics, or the screen and the
        // diagnostics disagree when nothing is stored.
        expositionInput.setText(prefs.getFloat(getString(R.string.exposition_shared_pref), 250.0F) + "");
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
                getString(R.string.internal_ping_interval_shared_pref), AppConstants.DEFAULT_INTERNAL_PING_INTERVAL
        );
        // Radix 16 means a stored "3C" is shown as 60. A stored value that is not valid
        // hexadecimal throws NumberFormatException and stops populateFields at this point.
        String internalPingInterval = Integer.parseInt(internalPingIntervalTmp, 16) + "";

        internalPingIntervalInput.setText(internalPingInterval);
    }

    private void readAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // Cleared first so that entries from an earlier read do not mix with the ones from this
        // read. Unlike the writes, this method leaves pendingCount unchanged.
        ledPwmLabels.clear();
        for (int i = 0; i < BLEMessageDispatcherService.PARAMETERS_COUNT; i++) {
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
     * Takes no parameters; only the command name and responseTag go out.
     */
    private void requestInfo(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "info",
                null,
                null,
                responseTag
        );
    }

    /**
     * Like requestInfo, this sends a parameterless command under the shared responseTag.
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

    private void turnLedManagementOff(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // Sends one command per LED index, 0 to LED_COUNT - 1. It broadcasts through the passed
        // context, not getActivity().
        for (int i = 0; i < AppConstants.LED_COUNT; i++) {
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

    private void turnLedManagementOn(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        for (int i = 0; i < AppConstants.LED_COUNT; i++) {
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
     * Reads the current thermostatation settings from preferences, falling back to the
     * AppConstants defaults, and sends them in one command.
     */
    private void sendThermoControl() {
        boolean thermoEnable = prefs.getBoolean(
                getString(R.string.thermostatation_toggle_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_ENABLED);
        int thermoTarget = prefs.getInt(
                getString(R.string.thermostatation_temperature_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_TEMPERATURE);
        int thermoThreshold = prefs.getInt(
                getString(R.string.thermostatation_threshold_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_THRESHOLD);

        HashMap<String, String> params = new HashMap<>();
        // The device fields are sent as text: enable is "1" or "0", and target and threshold are
        // decimal integers.
        params.put("enable", thermoEnable ? "1" : "0");
        params.put("target", "" + thermoTarget);
        params.put("threshold", "" + thermoThreshold);

        // Preferences are read before the dialog is queued. The command is broadcast right after,
        // without waiting for the dialog to appear.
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
     * Gathers the stored calibration, LED, sensor and identity values and writes them to the local
     * diagnostics record. It does not broadcast a command.
     */
    private void sendDiagnostics() {
        // Built on the application context so the data source does not hold the activity.
        MainDbDataSource mainDbSource = new MainDbDataSource(
                getActivity().getApplicationContext());

        // Each stored coefficient is parsed and then printed again, so the text sent on is Java's
        // double form, for example "1.50" becomes "1.5". Stored text that is not a number throws
        // NumberFormatException before the database is touched. The six values keep the order a1,
        // b1, b2, b3, b4, b5.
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
                getString(R.string.thermostatation_toggle_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_ENABLED);
        int thermoTemperature = prefs.getInt(
                getString(R.string.thermostatation_temperature_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_TEMPERATURE);
        int thermoThreshold = prefs.getInt(
                getString(R.string.thermostatation_threshold_shared_pref), AppConstants.DEFAULT_THERMOSTATATION_THRESHOLD);
        // Thermostatation state stored as 1 or 0 for the database and the log.
        int d = thermoActive ? 1 : 0;

        // Twelve values, joined by commas in LED order, with 0 for any LED that has no stored
        // value.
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

        // Joins with commas and no trailing separator, so [450, 500] becomes "450,500" and an
        // empty list becomes "".
        ArrayList wavelengths = AppConstants.getWavelengths(getActivity());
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
                AppConstants.DEFAULT_HAMAMATSU);
        float exposition
                = prefs.getFloat(
                getActivity().getResources().getString(R.string.exposition_shared_pref),
                250.0F);
        // Defaults when nothing is stored: filter 1, and average 25 below.
        int filter
                = prefs.getInt(
                getActivity().getResources().getString(R.string.filter_shared_pref),
                1);
        int average
                = prefs.getInt(
                getActivity().getResources().getString(R.string.average_shared_pref),
                25);
        // The stored flag is inverted here: true, which is also the default, gives 0 and false
        // gives 1.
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
        // The interval is passed on as the raw stored hexadecimal string, not as the decimal form
        // that populateFields shows.
        String internalPingInterval = prefs.getString(
                getString(R.string.internal_ping_interval_shared_pref), AppConstants.DEFAULT_INTERNAL_PING_INTERVAL);

        // All arguments are positional and many are Strings, so a swap compiles without error.
        // Keep this order matched to updateDiagnostics.
        mainDbSource.updateDiagnostics(lambdasCoeff, d, thermoTemperature + "", thermoThreshold + "",
                AppConstants.dark, ledPWMs, hamamtsu, strWavelengths, exposition, filter, average, gain,
                productSn, sensorSn, bleMac, wifiMac, internalPingInterval);

        FileLogger.debug("SettingFrgForSpectrumAn", "------------ Updating diagnostics:\n"
                + "------------ lambdasCoefficients = " + lambdasCoeff + "\n"
                + "------------ thermostationStatus = " + d + "\n"
                + "------------ thermostatationTemperature = " + thermoTemperature + "\n"
                + "------------ thermostatationThreshold = " + thermoThreshold + "\n"
                + "------------ dark = " + AppConstants.dark + "\n"
                + "------------ ledsPWMs = " + ledPWMs + "\n"
                + "------------ Internal ping interval = " + internalPingInterval );

        // The toast is shown only after updateDiagnostics returns.
        Toast.makeText(getActivity(), getString(R.string.hamamatsu_toast),
                Toast.LENGTH_SHORT).show();
    }

    private void writeParameter32(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });

        // Only one write is sent here, so exactly one is counted.
        pendingCount = 1;

        HashMap<String, String> params = new HashMap<>();
        // Writes only parameter index 32, under the same key that the bulk write uses.
        params.put(WRITE_PARAMETERS_PARAM_KEY, "32");
        NetworkCommUtils.broadcastNewCommand(
                getActivity(),
                "write_parameters",
                params,
                null,
                responseTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method reads prefs, so none of them may run before onCreate. MODE_PRIVATE
        // limits the file to this app.
        prefs = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

}
